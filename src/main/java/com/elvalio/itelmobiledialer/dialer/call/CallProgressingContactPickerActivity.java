/*
 * Lets the user, during a call in progress, choose a contact from a searchable list or type a
 * number on a dialpad, then sends that number as a local broadcast, either as a transfer request
 * or as an add-call request, and closes the screen. Contacts arrive through loader 0: its cursor
 * is swapped into ContactAdapter, and any change to the trimmed search text restarts the loader.
 * The dialpad fills a NumberView, playing a tone for each key, and a long press on that view opens
 * a popup for copy, digits-only paste and select-all. A local receiver, registered in onCreate and
 * unregistered in onDestroy, closes the screen on request and keeps a call-duration label up to
 * date. The shared fields searchQuery, selectedNumber and selectionPosition connect the watcher,
 * the loader, the adapter and the popup buttons.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DtmfTonePlayer;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class CallProgressingContactPickerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

    DtmfTonePlayer tonePlayer;
    /**
     * Clipboard text read by the paste button. It is a field so that the inner click listener can
     * assign it.
     */
    String pastedNumber;
    /**
     * Cursor position that the popup's dismiss listener restores into numberView. Opening the
     * popup and each popup button set it before the popup closes.
     */
    int selectionPosition;
    private boolean multipleSelection;
    private boolean callTransfer;
    private boolean callAdd;
    private ContactAdapter adapter = null;
    /**
     * Set and cleared by the row checkbox listeners in ContactAdapter, and placed by the done
     * button. It is null until a row is checked.
     */
    String selectedNumber;
    private RecyclerView memberList = null;
    private RecyclerView.LayoutManager layoutManager;
    RelativeLayout contactListContainer;
    LinearLayout dialpadContainer;
    Button dialpadButton;
    ImageButton addContactButton;
    ImageView cancelButton;
    ImageView doneButton;
    EditText searchText;
    /**
     * Trimmed search text, or null when the box is blank. The loader reads it to choose its query,
     * and getItemCount reads it to decide whether an empty result shows a row.
     */
    String searchQuery;
    NumberView numberView;
    ImageButton deleteButton;
    TextView durationView;
    /**
     * Replaced in onCreate by the "callID" extra, which can be null if the extra is missing. It is
     * copied unchanged into every outgoing broadcast.
     */
    String callId = "";

    /**
     * Handles the two local actions registered in onCreate. The finish action closes the screen.
     * The dialer action carries "display_duration", which is formatted into the touch-to-return
     * label.
     */
    private BroadcastReceiver callFinishReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("CALL_PROGRESSING_PAGE_FINISH_INTENT"
                    .equals(intentAction)) {
                finish();
            } else if ("com.elvalio.dialer.broadcastfromdialer".equals(intentAction)) {
                String time = intent.getStringExtra("display_duration");
                // Skips the update when the label has not been bound yet or when the broadcast has
                // no duration extra.
                if (durationView != null && time != null) {
                    durationView.setText(String.format(getString(R.string.touch_to_return_to_call), time));
                }
            }
        }

    };

    /**
     * Only loader id 0 exists. Its cursor goes straight to the adapter, which redraws every row.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor dataCursor = (Cursor) data;

        if (loader.getId() == 0) {
            adapter.swapCursor(dataCursor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_progressing_contact_picker);
        // The keyboard starts hidden so that the contact list or the dialpad stays fully visible
        // until the search box is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Defaults to true. It decides whether the row checkboxes toggle independently or act as a
        // single choice.
        multipleSelection = getIntent().getBooleanExtra("multiple_selection", true);

        // When call_transfer is true, placeCall sends a transfer request. Otherwise it sends an
        // add-call request.
        callTransfer = getIntent().getBooleanExtra("call_transfer", false);
        callAdd = getIntent().getBooleanExtra("call_add", false);
        callId = getIntent().getStringExtra("callID");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CALL_PROGRESSING_PAGE_FINISH_INTENT");
        intentFilter.addAction("com.elvalio.dialer.broadcastfromdialer");
        // Registered before any views are looked up, and unregistered in onDestroy, so the
        // receiver covers the whole life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(callFinishReceiver, intentFilter);

        contactListContainer = (RelativeLayout) findViewById(R.id.contact_list_container);
        dialpadContainer = (LinearLayout) findViewById(R.id.dialpad_container);

        dialpadButton = (Button) findViewById(R.id.dialpad_button);
        // Swaps the contact list for the dialpad. Back and exit swap them back.
        dialpadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactListContainer.setVisibility(View.GONE);
                dialpadContainer.setVisibility(View.VISIBLE);
            }
        });

        addContactButton = (ImageButton) findViewById(R.id.add_contact);
        addContactButton.setVisibility(View.GONE);
        cancelButton = (ImageView) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        doneButton = (ImageView) findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Places whatever row was last checked. If nothing is checked, placeCall gets
                // null, sends nothing and still closes the screen.
                placeCall(selectedNumber, false);
            }
        });

        searchText = (EditText) findViewById(R.id.searchText);
        searchText.addTextChangedListener(new SearchTextWatcher());

        memberList = (RecyclerView) findViewById(R.id.member_list);
        layoutManager = new LinearLayoutManager(this);
        memberList.setLayoutManager(layoutManager);
        adapter = new ContactAdapter(multipleSelection);
        memberList.setAdapter(adapter);
        // Starts loader 0 with this activity as callbacks. onCreateLoader builds it, and results
        // arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);

        numberView = (NumberView) findViewById(R.id.tvNumber);
        // Shows the delete button only while the number has non-whitespace text. deleteButton is
        // bound later in onCreate, before any typing can trigger this listener.
        numberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable input) {
                if (input != null && input.toString().trim().length() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence inputSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence inputSequence, int start, int before, int count) {

            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Returning false from onCreateActionMode stops the system text-selection action bar,
            // so the custom popup below is the only copy/paste menu on this field.
            numberView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {

                }
            });
        }
        numberView.setLongClickable(true);
        // Reads the clipboard, then opens a tooltip popup under the number with copy, paste and
        // select-all buttons. Returning true consumes the long press.
        numberView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final EditText text = numberView;
                final Context context = getApplicationContext();
                String clipboardText;
                // On newer API levels only the first clip item is read. A missing clip or an item
                // without text counts as empty.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboardmanager = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardText = clipboardmanager.getText().toString();
                } else {
                    android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipdata = clipboardManager.getPrimaryClip();

                    if (clipdata != null) {
                        clipboardText = clipdata.getItemAt(0).getText() != null ? clipdata.getItemAt(0).getText().toString() : "";
                    } else {
                        clipboardText = "";
                    }
                }
                /**
                 *** If both the text field and the clipboard are empty there is
                 *** nothing to copy or paste, so no popup is shown.
                 */
                if (text.getText().length() == 0 && clipboardText.length() == 0) {
                    return true;
                }


                // Built from the application context. It is focusable so that it takes input while
                // it is shown.
                final PopupWindow window = new PopupWindow(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View layout;
                layout = inflater.inflate(R.layout.tooltip_layout, null);


                /***** Set height, width, focus of popupWindow ******/
                window.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
                window.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
                window.setFocusable(true);


                window.setContentView(layout);

                /****** Sets background of popup window ***********/
                window.setBackgroundDrawable(new BitmapDrawable());

                /**** Shows the popup horizontally centered over the long-pressed view **********/
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                Rect anchorRect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
                // The layout has to be measured before it is shown, because its width and height
                // are needed to centre it.
                layout.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int windowHeight = layout.getMeasuredHeight();
                int windowWidth = layout.getMeasuredWidth();
                // The popup is centred horizontally on the view, and its top sits 20 px below the
                // view's vertical centre. Example: view at x=100, y=500, size 400x80, popup 200
                // wide: left = 300-100 = 200, top = 580-(40-20) = 560.
                window.showAtLocation(v, Gravity.NO_GRAVITY, anchorRect.centerX() - (windowWidth / 2), anchorRect.bottom - ((anchorRect.height() / 2) - 20));
                // Length captured when the popup opens. The button listeners compare against it,
                // not against the current text.
                final int length = text.getText().length();
                // If the popup is dismissed without pressing a button, dismissal puts the cursor
                // back where it was.
                selectionPosition = text.getSelectionEnd();


                /**** set copy button and recall the int start and end values ****/
                Button copy_button = (Button) layout.findViewById(R.id.copy_button);
                copy_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Empty field: the cursor goes to 0. Empty selection: nothing is copied.
                        // Otherwise the selected substring is copied and a toast confirms it.
                        // Clipboard errors are printed and the popup still closes.
                        if (length > 0) {
                            int start = text.getSelectionStart();
                            int end = text.getSelectionEnd();
                            selectionPosition = end;
                            if (end == start) {
                                //Do nothing
                            } else {
                                String selectedText = text.getText().toString().substring(start, end);
                                try {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                        android.text.ClipboardManager clipboardmanager = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboardmanager.setText(selectedText); //Storing the copied text in the clipboard
                                    } else {
                                        android.content.ClipboardManager clipboardmanager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboardmanager.setPrimaryClip(ClipData.newPlainText("Copied Text", selectedText));//Storing the copied text in the clipboard
                                    }
                                    ToastUtil.show(AppContextHolder.appContext.getString(R.string.text_copied_to_clipboard));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            selectionPosition = 0;
                        }
                        // Dismissing triggers the dismiss listener, which applies the
                        // selectionPosition just set.
                        window.dismiss();
                    }
                });

                final Button paste_button = (Button) layout.findViewById(R.id.paste_button);

                // Paste is enabled only if the clipboard had text when the popup opened. The
                // clipboard is read again on click, and any failure while reading it simply closes
                // the popup.
                if (clipboardText.length() > 0) {
                    paste_button.setEnabled(true);
                    paste_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    android.text.ClipboardManager clipboardmanager = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    pastedNumber = clipboardmanager.getText().toString();
                                } else {
                                    android.content.ClipboardManager clipboardmanager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = clipboardmanager.getPrimaryClip();

                                    if (clip == null) {
                                        window.dismiss();
                                        return;
                                    }

                                    ClipData.Item item = clip.getItemAt(0);
                                    pastedNumber = item.getText().toString();
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                window.dismiss();
                                return;
                            }

                            // Only an all-digit paste is accepted. For example, "+49 123" or an
                            // empty string fails the pattern and shows a toast, leaving the text
                            // unchanged.
                            if (pastedNumber.matches("[0-9]+")) {
                                int start = text.getSelectionStart();
                                int end = text.getSelectionEnd();

                                // A selection spanning the whole captured length replaces the
                                // text. An empty field with the cursor at 0 also takes this
                                // branch, because 0-0 equals length 0.
                                if ((end - start) == length) {
                                    text.setText(pastedNumber);
                                }
                                /**
                                 *** Otherwise the pasted text replaces the current
                                 *** selection, or is inserted at the cursor position
                                 *** when nothing is selected
                                 */
                                else {
                                    // Example: text "12345", selection 1..3, paste "99". This
                                    // gives "1" + "99" + "45" = "19945", and the cursor then goes
                                    // to 1+2 = 3.
                                    CharSequence sequence = text.getText().subSequence(0, length);
                                    StringBuilder n = new StringBuilder("");
                                    n.append(sequence.subSequence(0, start));
                                    n.append(pastedNumber);
                                    n.append(sequence.subSequence(end, length));
                                    text.setText(n);
                                }

                                // Puts the cursor just after the pasted digits once the popup is
                                // dismissed.
                                selectionPosition = start + pastedNumber.length();
                            } else {
                                ToastUtil.show(AppContextHolder.appContext.getString(R.string.non_numeric_characters));
                            }
                            window.dismiss();
                        }
                    });
                } else {
                    // With an empty clipboard the button stays disabled and has no listener. The
                    // cursor will be restored to the end of the current selection.
                    paste_button.setEnabled(false);
                    selectionPosition = text.getSelectionEnd();
                }

                Button select_all_button = (Button) layout.findViewById(R.id.select_all_button);
                select_all_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Select-all leaves the popup open, so copy can follow. On an empty field
                        // it closes the popup with the cursor at 0.
                        if (length > 0) {
                            text.selectAll();
                        } else {
                            selectionPosition = 0;
                            window.dismiss();
                        }
                    }
                });

                // Every way the popup closes ends here, so the cursor is always set back from
                // selectionPosition.
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        text.setSelection(selectionPosition);
                    }
                });

                return true;
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.delete);
        deleteButton.setVisibility(View.GONE);
        // A long press clears the whole number. setNumber then puts the cursor at position 0.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setNumber("");
                return false;
            }
        });

        tonePlayer = new DtmfTonePlayer();

        findViewById(R.id.button_0).setLongClickable(true);
        // Long-pressing 0 plays the 0 tone and enters "+". Like a short press, it first clears a
        // whole-text selection.
        findViewById(R.id.button_0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                playDigitTone(0);
                clearSelectionIfAll();
                appendDigit("+");
                return true;
            }
        });

        durationView = (TextView) findViewById(R.id.tv_call_duration);
        // Tapping the duration label closes the picker and goes back to the call screen.
        durationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The paid-call label is hidden whenever the layout contains it.
        View tvPaidCall = findViewById(R.id.tvPaidCall);
        if (tvPaidCall != null) {
            tvPaidCall.setVisibility(View.GONE);
        }
    }

    /**
     * While the dialpad is showing, back returns to the contact list instead of closing the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (dialpadContainer.getVisibility() == View.VISIBLE) {
            dialpadContainer.setVisibility(View.GONE);
            contactListContainer.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callFinishReceiver);
    }

    /**
     * Builds the contact loader. searchQuery is read when the load runs: null or empty loads all
     * contacts, anything else runs searchContacts. An SQLException leaves the cursor null, so the
     * adapter falls back to its empty state.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Loader<Cursor> cursor = new ContactCursorLoader(this) {
            @Override
            public final Object loadInBackground() {
                return loadCursor();
            }

            @Override
            public final Cursor loadCursor() {
                Cursor cursor = null;
                try {
                    if (searchQuery == null || searchQuery.length() == 0) {
                        cursor = DataHelper.getInstance(CallProgressingContactPickerActivity.this).getAllContacts();
                    } else {
                        cursor = DataHelper.getInstance(CallProgressingContactPickerActivity.this).searchContacts(searchQuery);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    Log.e("count", " " + cursor.getCount());
                    // Each non-null cursor is passed, with DataHelper.subscriberUri, to the
                    // loader's registerCursorObserver.
                    registerCursorObserver(cursor, DataHelper.subscriberUri);
                }

                return cursor;
            }
        };
        return cursor;
    }

    /**
     * Drops the adapter's cursor reference when the loader resets, so rows stop reading from it.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == 0) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Does the same as back on the dialpad: it returns to the contact list, and does nothing when
     * the dialpad is already hidden.
     */
    public void exit(View view) {
        if (dialpadContainer.getVisibility() == View.VISIBLE) {
            dialpadContainer.setVisibility(View.GONE);
            contactListContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches dialpad presses by view id. Digits use tone indexes 0-9, star uses 10 and hash
     * uses 11. Each key clears a whole-text selection before inserting its character. Call places
     * the typed number as a paid call only when it is non-empty. Focus always returns to the
     * number field.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_0:
                playDigitTone(0);
                clearSelectionIfAll();
                appendDigit("0");
                break;
            case R.id.button_1:
                playDigitTone(1);
                clearSelectionIfAll();
                appendDigit("1");
                break;
            case R.id.button_2:
                playDigitTone(2);
                clearSelectionIfAll();
                appendDigit("2");
                break;
            case R.id.button_3:
                playDigitTone(3);
                clearSelectionIfAll();
                appendDigit("3");
                break;
            case R.id.button_4:
                playDigitTone(4);
                clearSelectionIfAll();
                appendDigit("4");
                break;
            case R.id.button_5:
                playDigitTone(5);
                clearSelectionIfAll();
                appendDigit("5");
                break;
            case R.id.button_6:
                playDigitTone(6);
                clearSelectionIfAll();
                appendDigit("6");
                break;
            case R.id.button_7:
                playDigitTone(7);
                clearSelectionIfAll();
                appendDigit("7");
                break;
            case R.id.button_8:
                playDigitTone(8);
                clearSelectionIfAll();
                appendDigit("8");
                break;
            case R.id.button_9:
                playDigitTone(9);
                clearSelectionIfAll();
                appendDigit("9");
                break;
            case R.id.button_star:
                playDigitTone(10);
                clearSelectionIfAll();
                appendDigit("*");
                break;
            case R.id.button_hash:
                playDigitTone(11);
                clearSelectionIfAll();
                appendDigit("#");
                break;
            case R.id.delete:
                deleteDigit();
                break;
            case R.id.call:
                if (numberView.getText() != null && numberView.getText().toString().length() > 0) {
                    placeCall(getNumber(), true);
                }
                break;
            default:
                break;

        }
        numberView.requestFocus();
    }

    private void playDigitTone(int digit) {
        tonePlayer.playTone(digit);
    }

    /**
     * Replaces the whole number and moves the cursor to its end, so "123" leaves the cursor at 3.
     */
    public final synchronized void setNumber(String number) {
        numberView.setText(number);
        numberView.setSelection(number.length());
    }

    /**
     * Removes one character through NumberView.deleteChar and hides the delete button once the
     * field is empty.
     */
    private synchronized void deleteDigit() {
        numberView.deleteChar();
        if (numberView.length() == 0) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    private synchronized String getNumber() {
        return numberView.getText().toString();
    }

    /**
     * Inserts through NumberView.insertText and makes sure the delete button is visible after any
     * input.
     */
    final synchronized void appendDigit(String number) {
        numberView.insertText(number);
        if (deleteButton.getVisibility() != View.VISIBLE) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties the field only when the selection covers all of the text. Example: "123" selected
     * 0..3 is cleared, so the next key replaces it. A plain cursor at 3..3 is kept, because start
     * equals end.
     */
    final void clearSelectionIfAll() {
        int editTextLength = numberView.getText().length();
        int selectionStart = numberView.getSelectionStart();
        int selectionEnd = numberView.getSelectionEnd();
        if (selectionStart == 0 && selectionEnd == editTextLength && selectionStart != selectionEnd) {
            numberView.setText("");
        }
    }

    /**
     * Chooses the broadcast from callTransfer. isPaidCall is sent only with add-call requests. A
     * null number sends nothing, but the screen is always finished.
     */
    final void placeCall(String number, boolean isPaidCall) {
        if (number != null) {
            if (callTransfer) {
                sendCallActionIntent("transfercall", number, callId);
            } else {
                sendPaidCallIntent("addcall", number, callId, isPaidCall);
            }
        }
        finish();
    }

    /**
     * The extra's key names the requested action ("transfercall"), and its value is the number.
     * The intent is delivered only inside the app through LocalBroadcastManager.
     */
    private void sendCallActionIntent(String intentExtra, String number, String cid) {
        Intent outboundIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        outboundIntent.putExtra(intentExtra, number);
        outboundIntent.putExtra("callID", cid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outboundIntent);
    }

    /**
     * Same as the transfer broadcast but keyed by the given action ("addcall" here), with an extra
     * isPaidCall flag: true from the dialpad, false from contact rows and the done button.
     */
    private void sendPaidCallIntent(String intentExtra, String number, String cid, boolean isPaidCall) {
        Intent outboundIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        outboundIntent.putExtra(intentExtra, number);
        outboundIntent.putExtra("callID", cid);
        outboundIntent.putExtra("isPaidCall", isPaidCall);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outboundIntent);
    }

    /**
     * Normalises the search box to a trimmed query, or null when blank, and restarts loader 0 only
     * when that value changes.
     */
    final class SearchTextWatcher implements TextWatcher {
        private SearchTextWatcher() {
        }

        @Override
        public final void onTextChanged(CharSequence inputText, int start, int before, int count) {
            String oldQuery = searchQuery;
            searchQuery = searchText.getText().toString().trim();

            if (TextUtils.isEmpty(searchQuery)) {
                searchQuery = null;
            }

            // An unchanged query does nothing. For example, typing a trailing space after "ann"
            // still trims to "ann", so no reload happens.
            if ((oldQuery == null && searchQuery == null) || (oldQuery != null && oldQuery.equals(searchQuery)))
                ;
            else {
                getSupportLoaderManager().restartLoader(0, null, CallProgressingContactPickerActivity.this);
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }

    }

    /**
     * Shows one row per cursor row, or a single empty-description row. Checked rows are tracked by
     * contact _id so that state survives view recycling.
     */
    final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * -1 means no single-choice selection.
         */
        long selectedId = -1l;
        boolean multiSelect;
        Cursor cursor;
        /**
         * Keys are the checked contact ids. Values are always true; only the presence of a key
         * matters.
         */
        HashMap<Long, Boolean> selectedIds = new HashMap<Long, Boolean>();

        public ContactAdapter(boolean multiSelect) {
            this.multiSelect = multiSelect;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            int layoutId;
            // view type 10 is the empty-list row
            if (viewType == 10) {
                layoutId = R.layout.list_empty_description;
                View root = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                return new EmptyViewHolder(root);
            } else {
                layoutId = R.layout.call_progressing_contact_member_row;
            }

            View root = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new ContactViewHolder(root);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            try {
                if (holder instanceof ContactViewHolder) {
                    ContactViewHolder viewHolder = (ContactViewHolder) holder;

                    if (cursor != null) {
                        try {
                            // Positions the cursor at this holder's row before reading its
                            // columns.
                            cursor.moveToPosition(viewHolder.getAdapterPosition());
                            final String nameText = cursor.getString(cursor.getColumnIndex("name"));
                            final String numberText = cursor.getString(cursor.getColumnIndex("number"));
                            String processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
                            String subscribedNumber = cursor.getString(cursor.getColumnIndex("subscribed_number"));
                            int presenceState = cursor.getInt(cursor.getColumnIndex("presencestate"));

                            String homeCountry = "";
                            String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                            String dialableNumber = "";

                            // On Lollipop and later the number is formatted for the default
                            // locale's country. Earlier versions use the single-argument
                            // formatter.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                homeCountry = Locale.getDefault().getCountry();
                                dialableNumber = PhoneNumberUtils.formatNumber(numberText, homeCountry);
                            } else {
                                dialableNumber = PhoneNumberUtils.formatNumber(numberText);
                            }

                            viewHolder.numberText.setText(dialableNumber);
                            viewHolder.nameText.setText(nameText);
                            String photo_uri = cursor.getString(cursor.getColumnIndex("photo_uri"));

                            long id = cursor.getLong(cursor.getColumnIndex("_id"));

                            // The checked state is reset from selectedIds on every bind, because
                            // holders are reused across rows. The box is then hidden.
                            if (selectedIds.containsKey(id)) {
                                viewHolder.checkBox.setChecked(true);
                            } else {
                                viewHolder.checkBox.setChecked(false);
                            }
                            viewHolder.checkBox.setVisibility(View.GONE);

                            // The profile picture stored for the processed number takes priority.
                            // It is keyed by the file's last-modified time so that a replaced file
                            // is loaded again. Next comes the contact photo URI, and otherwise a
                            // placeholder.
                            boolean isValidImage = ProfileManager.isValidImage(CallProgressingContactPickerActivity.this, processedNumber);
                            if (isValidImage) {
                                File profilePictureFile = ProfileManager.getProfilePictureFile(CallProgressingContactPickerActivity.this, processedNumber);
                                String file_path = profilePictureFile.getAbsolutePath();

                                Glide.with(CallProgressingContactPickerActivity.this)
                                        .load(file_path)
                                        .centerCrop()
                                        .thumbnail(0.25f)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .signature(new StringSignature(String.valueOf(profilePictureFile.lastModified()))).into(viewHolder.contactImage);
                            } else if (photo_uri != null && photo_uri.length() > 0) {
                                Glide.with(CallProgressingContactPickerActivity.this)
                                        .load(photo_uri)
                                        .centerCrop()
                                        .thumbnail(0.1f)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .into(viewHolder.contactImage);
                            } else {
                                viewHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                            }


                            // Subscribers get the user icon. Everyone else gets the out-call icon.
                            if (subscribedNumber != null && subscribedNumber.length() > 0) {
                                viewHolder.subscriberIcon.setImageResource(R.drawable.bt_user_icon);
                            } else {
                                viewHolder.subscriberIcon.setImageResource(R.drawable.ic_out_call);
                            }


                            // Only subscribers show a status, in this priority: blocked, then
                            // online (presence 1), then busy.
                            if (subscribedNumber != null && subscribedNumber.length() > 0) {
                                viewHolder.statusIcon.setVisibility(View.VISIBLE);
                                if (CommonData.blockedNumbers.contains(processedNumber)) {
                                    viewHolder.statusIcon.setImageResource(R.drawable.ic_block);
                                } else if (presenceState == 1) {
                                    viewHolder.statusIcon.setImageResource(R.drawable.online);
                                } else {
                                    viewHolder.statusIcon.setImageResource(R.drawable.busy);
                                }
                            } else {
                                viewHolder.statusIcon.setVisibility(View.GONE);
                            }

                            // A row tap dials the processed number, not the formatted text shown
                            // in the row.
                            final String finalProcessedNumber = processedNumber;
                            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    placeCall(finalProcessedNumber, false);
                                }
                            });

                            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Single choice. Example: checking id 5 with nothing selected
                                    // stores 5. Tapping 5 again clears it. Tapping 7 then removes
                                    // 5 and stores 7. A full redraw then unchecks the old row.
                                    if (!multiSelect) {
                                        if (selectedId == -1l) {
                                            selectedId = id;
                                            selectedIds.put(id, true);
                                            selectedNumber = finalProcessedNumber;
                                        } else if (selectedId == id) {
                                            selectedId = -1l;
                                            selectedIds.remove(id);
                                            selectedNumber = null;
                                        } else {
                                            selectedIds.remove(selectedId);
                                            selectedId = id;
                                            selectedIds.put(id, true);
                                            selectedNumber = finalProcessedNumber;
                                        }
                                        notifyDataSetChanged();
                                    } else {
                                        // Multiple choice. Checking adds the id and makes it
                                        // selectedNumber. Unchecking removes the id and clears
                                        // selectedNumber, even if other rows stay checked.
                                        CheckBox cb = (CheckBox) view;
                                        boolean isChecked = cb.isChecked();
                                        if (isChecked) {
                                            selectedIds.put(id, true);
                                            selectedNumber = finalProcessedNumber;
                                        } else {
                                            selectedIds.remove(id);
                                            selectedNumber = null;
                                        }
                                    }
                                }
                            });

                        } catch (Exception e) {
                            // A failure while reading the cursor is logged, and the rest of this
                            // row's binding is skipped.
                            Log.e("ContactsFragment", "Error: " + e.getMessage());
                        }
                    }
                } else if (holder instanceof EmptyViewHolder) {
                    EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
                    emptyHolder.emptyText.setText(R.string.empty_contact_list);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        /**
         * While a search is active, an empty or missing result still counts as one row, so the
         * empty message shows. Without a search the list is simply empty. Example: search "zz"
         * with 0 matches gives 1, and no search with 0 contacts gives 0.
         */
        @Override
        public final int getItemCount() {
            try {
                if (searchQuery != null && !searchQuery.equals("")) {

                    if (cursor == null) {
                        return 1;
                    } else if (cursor.getCount() == 0) {
                        return 1;
                    }

                    return cursor.getCount();
                }

                if (cursor == null) {
                    return 0;
                } else if (cursor.getCount() == 0) {
                    return 0;
                }

                return cursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Returns 10 whenever the cursor is null or empty, which selects the empty-description
         * layout. Otherwise it returns the default type.
         */
        @Override
        public final int getItemViewType(int position) {
            if (cursor == null) {
                return 10;
            } else if (cursor.getCount() == 0) {
                return 10;
            }

            return super.getItemViewType(position);
        }

        /**
         * Replaces the cursor and redraws every row.
         */
        public final void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        /**
         * The row layout's root must be a LinearLayout, because it is cast directly and receives
         * the row click listener.
         */
        public final class ContactViewHolder extends RecyclerView.ViewHolder {
            LinearLayout root;
            ImageView statusIcon;
            ImageView contactImage;
            ImageView subscriberIcon;
            AppCompatCheckBox checkBox;
            TextView nameText;
            TextView numberText;

            public ContactViewHolder(View itemView) {
                super(itemView);
                root = (LinearLayout) itemView;

                statusIcon = (ImageView) itemView.findViewById(R.id.contact_person_status_icon);
                contactImage = (ImageView) itemView.findViewById(R.id.contact_image);
                subscriberIcon = (ImageView) itemView.findViewById(R.id.subscriber_icon);
                checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.check_box);
                nameText = (TextView) itemView.findViewById(R.id.contact_name);
                numberText = (TextView) itemView.findViewById(R.id.contact_number);
            }
        }

        /**
         * Holds the single text view used to show the empty-contact-list message.
         */
        public final class EmptyViewHolder extends RecyclerView.ViewHolder {

            public TextView emptyText;

            public EmptyViewHolder(View itemView) {
                super(itemView);
                emptyText = (TextView) itemView.findViewById(R.id.empty_description);
            }
        }

    }

}
