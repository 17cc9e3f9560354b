/*
 * Shows the operator's menu page by page in one list. onCreate asks MenuLoader for the menu on a
 * worker thread, and onMenuLoaded, called back on the UI thread, keeps the menu and shows the
 * first Div. showDiv swaps the adapter's items for a page's items and redraws the list. Each row's
 * click goes either to a DivItemClickListener or, for Input items, to a number dialog whose answer
 * is sent through ServiceCommandClient. A completed request brings the list back to the first
 * page.
 */
package com.elvalio.itelmobiledialer.dialer.ussd;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo.Div;
import com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo.DivItem;
import com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo.UssdMenu;
import com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo.OperationResult;
import com.elvalio.itelmobiledialer.soap.ServiceCommandClient;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.util.ArrayList;

/**
 * The operator's menu as pages: each Div of the menu's Body is a page whose items open another
 * page, open a web page, or ask for a value and send it as an operator command.
 */
public class AdvancedUSSDMenuActivity extends BaseActivity {
    /**
     * Both are set only in onMenuLoaded, and the screen closes if the menu has no pages, so
     * parsedMenu and its first Div exist whenever submitInput reads them.
     */
    OperationResult menuData;
    UssdMenu parsedMenu;
    /**
     * Built with the field, before onCreate, with an empty item list, so the list stays blank
     * until the menu arrives.
     */
    private final DivAdapter adapter = new DivAdapter(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ussd_command);
        findViewById(R.id.button_back).setOnClickListener(v -> onBackPressed());
        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        MenuLoader.getInstance();
        // The callback is posted to the main looper, so onMenuLoaded can change the adapter and
        // views directly.
        MenuLoader.fetchMenu(this::onMenuLoaded);
    }

    private void onMenuLoaded(OperationResult result) {
        menuData = result;
        parsedMenu = result == null ? null : result.menu;
        // A null result, a menu without a Body, or a Body with no Div pages all end the screen
        // with a toast, so the code after this check can take divs.get(0).
        if (parsedMenu == null || parsedMenu.body == null || parsedMenu.body.divs.isEmpty()) {
            ToastUtil.show(getString(R.string.ussed_not_available));
            finish();
            return;
        }
        // The first Div is the start page; submitInput returns to it as well.
        showDiv(parsedMenu.body.divs.get(0));
    }

    /**
     * Hands the page's own list to the adapter, not a copy, and redraws every row; called with the
     * start page from onMenuLoaded and after a completed input.
     */
    final void showDiv(Div div) {
        adapter.items = div.items;
        adapter.notifyDataSetChanged();
    }

    /** Rows of the page shown; Input items get an InputHolder, the others a DivItemHolder. */
    final class DivAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final AdvancedUSSDMenuActivity activity;
        ArrayList<DivItem> items = new ArrayList<>();

        DivAdapter(AdvancedUSSDMenuActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks Input items; every other item gets 0, including one whose type stayed
            // null because its attribute was unknown.
            return items.get(position).type == DivItem.Type.Input ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ussd_item_list_row, parent, false);
            // Both holders inflate the same row layout; only the click behaviour set in
            // onBindViewHolder differs between them.
            return viewType == 1 ? new InputHolder(view, this) : new DivItemHolder(view, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DivItem item = items.get(position);
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(item.title);
            // The listener goes on the inner row view, not itemView, and is set again on each bind
            // because holders are reused for other positions.
            View row = holder.itemView.findViewById(R.id.ll_ussd_item);
            if (holder instanceof InputHolder) {
                row.setOnClickListener(v -> ((InputHolder) holder).askInput(item));
            } else {
                row.setOnClickListener(new DivItemClickListener((DivItemHolder) holder, item));
            }
        }

        final class DivItemHolder extends RecyclerView.ViewHolder {
            final DivAdapter menu;

            DivItemHolder(View view, DivAdapter menu) {
                super(view);
                this.menu = menu;
            }
        }

        final class InputHolder extends RecyclerView.ViewHolder {
            final DivAdapter menu;

            InputHolder(View view, DivAdapter menu) {
                super(view);
                this.menu = menu;
            }

            /**
             * The dialog's field accepts digits only; OK goes to InputConfirmListener with this
             * holder, the field and the item's key, and Cancel goes to InputCancelListener.
             */
            void askInput(DivItem item) {
                EditText input = new EditText(menu.activity);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                new AlertDialog.Builder(menu.activity)
                        .setTitle(item.title)
                        .setView(input)
                        .setPositiveButton(R.string.ok_button, new InputConfirmListener(this, input, item.key))
                        .setNegativeButton(R.string.button_cancel, new InputCancelListener(this))
                        .show();
            }

            /** Sends the value as the operation key; once answered, the menu goes back to its first page. */
            void submitInput(String key, String input) {
                // A new client for each submission; its callback goes back to the first page only
                // when completed is true, and on false the current page stays.
                ServiceCommandClient client = new ServiceCommandClient(menu.activity);
                client.ussdCallback = completed -> {
                    if (completed) menu.activity.showDiv(menu.activity.parsedMenu.body.divs.get(0));
                };
                // The username saved in DialerPref, or an empty string without one, is sent
                // together with the item's key and the typed value.
                client.sendRequest(menu.activity.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("username", ""), key, input, true);
            }
        }
    }
}
