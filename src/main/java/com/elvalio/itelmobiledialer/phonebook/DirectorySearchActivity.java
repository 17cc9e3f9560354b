package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Searches the switch's directory for app users by number or name, starting with the query that
 * the contact list hands over in EXTRA_QUERY. The search runs in DialerService, whose answers
 * gather in searchResults; a tap on a user opens the details screen, from which they are called
 * or written to.
 */
public class DirectorySearchActivity extends BaseActivity {
    public static final String EXTRA_QUERY = "EXTRA_QUERY";
    /** Broadcast when an answer (or the timeout, with "timeout" true) came for EXTRA_QUERY. */
    public static final String ACTION_RESULTS = "DIRECTORY_SEARCH_RESULTS";
    public static final List<SearchContactUtil.Contact> searchResults = new CopyOnWriteArrayList<>();

    EditText searchText;
    TextView statusText;
    ArrayAdapter<SearchContactUtil.Contact> adapter;
    /** The query whose answer is awaited; answers to other queries are left out. */
    String query;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (query == null || !query.equals(intent.getStringExtra(EXTRA_QUERY))) return;
            adapter.clear();
            adapter.addAll(searchResults);
            statusText.setVisibility(searchResults.isEmpty() ? View.VISIBLE : View.GONE);
            statusText.setText(R.string.no_user_found);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory_search);
        searchText = findViewById(R.id.searchText);
        statusText = findViewById(R.id.tv_status);
        adapter = new ArrayAdapter<SearchContactUtil.Contact>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                SearchContactUtil.Contact contact = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(contact.name.isEmpty() ? contact.number : contact.name);
                ((TextView) view.findViewById(android.R.id.text2)).setText(contact.number);
                return view;
            }
        };
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            SearchContactUtil.Contact contact = adapter.getItem(position);
            Intent intent = new Intent(this, ShowDetailsActivity.class);
            intent.putExtra("isSubscriber", true);
            intent.putExtra("name", contact.name.isEmpty() ? contact.number : contact.name);
            intent.putExtra("number", contact.number);
            startActivity(intent);
        });
        findViewById(R.id.back_arrow_button).setOnClickListener(v -> finish());
        findViewById(R.id.btn_search).setOnClickListener(v -> search(searchText.getText().toString()));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter(ACTION_RESULTS));
        String extra = getIntent().getStringExtra(EXTRA_QUERY);
        if (extra != null) {
            searchText.setText(extra);
            search(extra);
        }
    }

    private void search(String text) {
        text = text.trim();
        // the directory finds nobody by an empty query, so none is asked
        if (text.isEmpty()) {
            ToastUtil.showToast(getString(R.string.enter_search_text));
            return;
        }
        query = text;
        adapter.clear();
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.searching);
        Intent intent = new Intent("GET_CONTACT_SEARCH_LIST_ACTION");
        intent.putExtra("CONTACT_SEARCH_QUERY_NAME", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }
}
