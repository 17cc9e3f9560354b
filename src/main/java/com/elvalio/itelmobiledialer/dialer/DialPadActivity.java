/*
 * Dial pad screen: keypad buttons and hardware keys play a DTMF tone and insert a character into
 * the number field. The call button hands the number to the call helper, or, when the alwaysask
 * preference is 1, to a routing dialog that asks the parent RootActivity to place the call. A long
 * press on the field opens a popup whose copy, paste and select-all listeners share the
 * cursorPosition and clipboardText fields with this activity. Other components drive the screen
 * through local broadcasts caught by messageReceiver, and contact picks come back through
 * onActivityResult, possibly via the contact-number dialog. Numbered dialogs are built on demand
 * in onCreateDialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.LoaderInitializer;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.itelmobiledialer.util.DtmfTonePlayer;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.wrappres.CallHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation for GUI for Android platform.
 *
 */
public class DialPadActivity extends BaseActivity implements View.OnLongClickListener {
    /**
     * Last value received through an update_balance broadcast; it is static, so it is kept at
     * class level rather than per instance.
     */
    public static String balance;
    public NumberView numberView;
    public Handler handler;
    public SharedPreferences prefs;
    DtmfTonePlayer dtmfPlayer;
    View callButton;
    /**
     * Operator code typed into dialog 3; OpCodeOkListener sets it and also saves it under op_code.
     */
    String opCode;
    /**
     * Cursor index shared with the popup listeners: they write it, and PopupDismissListener moves
     * the field's selection there when the popup closes.
     */
    int cursorPosition;
    /**
     * Clipboard text as last read by PasteTextListener, reduced to dialable characters.
     */
    String clipboardText;
    /**
     * Set when the no-network dialog sends the user to Wi-Fi settings, so the next onResume shows
     * progress once and clears it.
     */
    private boolean refreshPending = false;
    private ImageButton addContactButton;
    /**
     * Numbers from the last contact pick; element 0 is the dialog title and the rest are numbers.
     * It is saved across recreation in onSaveInstanceState.
     */
    private List<String> contactNumbers;
    private View zeroButton;
    private ImageButton deleteButton;
    /**
     * Handles local broadcasts on the dial pad filter; keys are checked in a fixed order and only
     * the first key present is acted on.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    DialPadActivity.updateBalanceTitle(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                    Log.d("iTelMobileDialerGUI", "called update blance: " + extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    DialPadActivity.this.setDialedNumber(extras.getString("com.elvalio.itelmobiledialer.message.update_number"));
                } else if (!extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    if (extras.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
                        DialPadActivity activity = DialPadActivity.this;
                        boolean enabled = extras.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button");
                        activity.callButton.setEnabled(enabled);
                        return;
                    } else if (extras.containsKey("rate_duration")) {
                        DialPadActivity activity = DialPadActivity.this;
                        String rate = extras.getString("rate_duration");
                        if (rate.equalsIgnoreCase(activity.getString(R.string.undefined))) {
                            return;
                        }
                        float minutes = 0.0f;
                        float seconds = 0.0f;
                        try {
                            // Minutes of talk the current balance buys; e.g. balance 10 and rate 4
                            // give 2.5, split into 2 minutes and 30 seconds and logged as 2:30. A
                            // value that fails to parse leaves both at zero, logged as 0:00.
                            float duration = Float.parseFloat(SIPProvider.balance) / Float.parseFloat(rate);
                            Log.i("Rate", "Balance: " + SIPProvider.balance + " Rate: " + rate + " Duration: " + duration);
                            minutes = (int) duration;
                            seconds = (duration - minutes) * 60.0f;
                            Log.i("Rate", "Duration: " + duration + " Min: " + minutes + " Sec: " + seconds);
                        } catch (NumberFormatException e) {
                        }
                        Log.i("Rate", "Duration: " + (int) minutes + ":" + (seconds < 10.0f ? "0" : "") + ((int) seconds) + " min");
                        activity.numberView.getText().length();
                        return;
                    } else if (extras.containsKey("startcall")) {
                        String number = extras.getString("startcall");
                        DialPadActivity.this.dialNumber(number);
                    }
                }
            }
        }
    };

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A recreated activity rebuilds an open dialog 4 from the numbers it saved.
        if (bundle != null) {
            this.contactNumbers = bundle.getStringArrayList("contactNumbers");
        }
        // Handler bound to the main thread's looper, so work posted to it runs on the UI thread.
        this.handler = new Handler(getMainLooper());
        this.dtmfPlayer = new DtmfTonePlayer();
        LoaderInitializer.init(this, getSupportLoaderManager());
        getSystemService(Context.KEYGUARD_SERVICE);
        Thread.currentThread().setName("GUI Thread");
        // Preferences read later: alwaysask for call routing, and username and password after a
        // cancelled request 1; op_code is written by dialog 3.
        this.prefs = getApplicationContext().getSharedPreferences("DialerPref", MODE_PRIVATE);
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.messageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        setContentView(R.layout.dial_pad_activity);
        findViewById(R.id.tvPaidCall).setSelected(true);
        this.deleteButton = (ImageButton) findViewById(R.id.delete);
        this.addContactButton = (ImageButton) findViewById(R.id.add_contact);
        this.deleteButton.setOnLongClickListener(this);
        Configuration configuration = getResources().getConfiguration();
        // Hides the on-screen keypad when a hardware keyboard is present and the device is in
        // landscape.
        if (configuration.keyboard != Configuration.KEYBOARD_NOKEYS && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.keypad).setVisibility(View.GONE);
        }
        this.callButton = findViewById(R.id.call);
        this.numberView = (NumberView) findViewById(R.id.tvNumber);
        this.numberView.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            // The add-contact and delete buttons are shown only while the field holds
            // non-whitespace text, so whitespace-only text counts as empty.
            public final void afterTextChanged(Editable editable) {
                if (editable != null && editable.toString().trim().length() > 0) {
                    DialPadActivity.this.addContactButton.setVisibility(View.VISIBLE);
                    DialPadActivity.this.deleteButton.setVisibility(View.VISIBLE);
                    return;
                }
                DialPadActivity.this.addContactButton.setVisibility(View.GONE);
                DialPadActivity.this.deleteButton.setVisibility(View.GONE);
            }
        });
        this.zeroButton = findViewById(R.id.button_0);
        this.zeroButton.setLongClickable(true);
        // A long press on 0 plays the 0 tone but inserts + instead of 0.
        this.zeroButton.setOnLongClickListener(new View.OnLongClickListener() {
            public final boolean onLongClick(View view) {
                DialPadActivity.this.playDtmf(0);
                DialPadActivity.this.clearSelectionIfAll();
                DialPadActivity.this.appendDigit("+");
                return true;
            }
        });
        // Returning false from onCreateActionMode stops the system selection toolbar, so the popup
        // built below is the only copy and paste menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.numberView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    return false;
                }

                public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                public final void onDestroyActionMode(ActionMode actionMode) {
                }

                public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }
            });
        }
        this.numberView.setLongClickable(true);
        this.numberView.setOnLongClickListener(new View.OnLongClickListener() {
            public final boolean onLongClick(View view) {
                EditText editText = DialPadActivity.this.numberView;
                Context applicationContext = DialPadActivity.this.getApplicationContext();
                String pastedText;
                // Clipboard text is read up front because it decides whether the popup is shown at
                // all and whether paste is enabled.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    pastedText = ((ClipboardManager) applicationContext.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
                } else {
                    ClipData primaryClip = ((android.content.ClipboardManager) applicationContext.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                    // Only the first clip item is read; an empty clipboard or a clip without text yields an empty string.
                    pastedText = primaryClip != null && primaryClip.getItemAt(0).getText() != null ? primaryClip.getItemAt(0).getText().toString() : "";
                }
                // With nothing to copy and nothing to paste, no popup is shown; returning true
                // still consumes the long press.
                if (editText.getText().length() == 0 && pastedText.length() == 0) {
                    return true;
                }
                PopupWindow popupWindow = new PopupWindow(applicationContext);
                View tooltipView = ((LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tooltip_layout, null);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setContentView(tooltipView);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
                tooltipView.measure(-2, -2);
                tooltipView.getMeasuredHeight();
                int measuredWidth = tooltipView.getMeasuredWidth();
                // NO_GRAVITY places the popup at absolute screen coordinates. Example: field at
                // x=100, 400 wide, top 50, 80 high, popup 200 wide. Left is 300-100=200 and top is
                // 130-(40-20)=110, i.e. 20px below the field's vertical centre.
                popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, rect.centerX() - (measuredWidth / 2), rect.bottom - ((rect.height() / 2) - 20));
                // Length snapshot shared by all three listeners, so they work against the text as
                // it was when the popup opened.
                int length = editText.getText().length();
                // The default restore point is the current selection end, so dismissing without an
                // action leaves the cursor where it was.
                DialPadActivity.this.cursorPosition = editText.getSelectionEnd();
                ((Button) tooltipView.findViewById(R.id.copy_button)).setOnClickListener(new CopyTextListener(DialPadActivity.this, length, editText, applicationContext, popupWindow));
                Button button = (Button) tooltipView.findViewById(R.id.paste_button);
                // Paste stays disabled on an empty clipboard, which can only reach here when the
                // field has text.
                if (pastedText.length() > 0) {
                    button.setEnabled(true);
                    button.setOnClickListener(new PasteTextListener(DialPadActivity.this, applicationContext, popupWindow, editText, length));
                } else {
                    button.setEnabled(false);
                    DialPadActivity.this.cursorPosition = editText.getSelectionEnd();
                }
                ((Button) tooltipView.findViewById(R.id.select_all_button)).setOnClickListener(new SelectAllListener(DialPadActivity.this, length, editText, popupWindow));
                // Each dismissal of the popup ends here, so the field's selection is reset from
                // cursorPosition.
                popupWindow.setOnDismissListener(new PopupDismissListener(DialPadActivity.this, editText));
                return true;
            }
        });
        this.numberView.requestFocus();
    }

    /**
     * Delegates to the hosting RootActivity; getParent() returns null when the activity is not
     * embedded, so callers need that parent.
     */
    final synchronized void showProgress() {
        ((RootActivity) getParent()).showProgress();
    }

    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.messageReceiver);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.contactNumbers != null) {
            // putStringArrayList needs an ArrayList, so the list is copied into one whatever its
            // runtime type.
            outState.putStringArrayList("contactNumbers", new ArrayList<>(this.contactNumbers));
        }
    }

    public final synchronized String getDialedNumber() {
        return this.numberView.getText().toString();
    }

    /**
     * Leaves the cursor after the last character. A null number throws at length().
     */
    public final synchronized void setDialedNumber(String number) {
        this.numberView.setText(number);
        this.numberView.setSelection(number.length());
    }

    /**
     * Only stores and logs the value; no view is updated here.
     */
    public static void updateBalanceTitle(String newBalance) {
        balance = newBalance;
        Log.d("iTelMobileDialerGUI", "called updateBalanceTitle: " + String.valueOf(newBalance));
    }

    public void onResume() {
        super.onResume();
        ActivityHelper.notifyResumed();
        // One-shot: the flag is cleared so later resumes do not show progress again.
        if (this.refreshPending) {
            showProgress();
            this.refreshPending = false;
        }
    }

    /**
     * Makes a keypress replace the whole text when all of it is selected; e.g. "123" selected from
     * 0 to 3 becomes empty, and the next insert leaves just the new digit. An empty field, a
     * partial selection or a bare cursor leaves the text alone.
     */
    private void clearSelectionIfAll() {
        int length = this.numberView.getText().length();
        int selectionStart = this.numberView.getSelectionStart();
        int selectionEnd = this.numberView.getSelectionEnd();
        if (selectionStart == 0 && selectionEnd == length && selectionStart != selectionEnd) {
            this.numberView.setText("");
        }
    }

    /**
     * Click handler for the keypad and action buttons; each keypad button plays its tone, then
     * clears a whole-text selection before inserting.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.call:
                dialNumber(getDialedNumber());
                break;
            case R.id.add_contact:
                // Newer platforms open the insert-or-edit contact screen; older ones insert
                // through the legacy People provider with the number only.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                    Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
                    intent.setType("vnd.android.cursor.item/contact");
                    String number = getDialedNumber();
                    // Any letter makes the text an email extra; e.g. "bob@host" goes as email and
                    // "+123" as phone.
                    if (number.matches(".*[a-zA-Z]+.*")) {
                        intent.putExtra("email", number);
                    } else {
                        intent.putExtra("phone", number);
                    }
                    startActivity(intent);
                    break;
                } else {
                    Intent insertIntent = new Intent("android.intent.action.INSERT");
                    insertIntent.setData(Contacts.People.CONTENT_URI);
                    insertIntent.putExtra("number", getDialedNumber());
                    startActivity(insertIntent);
                    break;
                }
            case R.id.delete:
                deleteDigit();
                break;
            case R.id.button_0:
                playDtmf(0);
                clearSelectionIfAll();
                appendDigit("0");
                break;
            case R.id.button_1:
                playDtmf(1);
                clearSelectionIfAll();
                appendDigit("1");
                break;
            case R.id.button_2:
                playDtmf(2);
                clearSelectionIfAll();
                appendDigit("2");
                break;
            case R.id.button_3:
                playDtmf(3);
                clearSelectionIfAll();
                appendDigit("3");
                break;
            case R.id.button_4:
                playDtmf(4);
                clearSelectionIfAll();
                appendDigit("4");
                break;
            case R.id.button_5:
                playDtmf(5);
                clearSelectionIfAll();
                appendDigit("5");
                break;
            case R.id.button_6:
                playDtmf(6);
                clearSelectionIfAll();
                appendDigit("6");
                break;
            case R.id.button_7:
                playDtmf(7);
                clearSelectionIfAll();
                appendDigit("7");
                break;
            case R.id.button_8:
                playDtmf(8);
                clearSelectionIfAll();
                appendDigit("8");
                break;
            case R.id.button_9:
                playDtmf(9);
                clearSelectionIfAll();
                appendDigit("9");
                break;
            // Star and hash use tone indexes 10 and 11, the same as the hardware-key path in
            // onKeyDown.
            case R.id.button_star:
                playDtmf(10);
                clearSelectionIfAll();
                appendDigit("*");
                break;
            case R.id.button_hash:
                playDtmf(11);
                clearSelectionIfAll();
                appendDigit("#");
                break;
        }
        // Focus returns to the number field after any click, including ones no case matches.
        this.numberView.requestFocus();
    }

    private void playDtmf(int key) {
        dtmfPlayer.play(key);
    }

    private void dialNumber(String number) {
        // Numbers over 22 characters are rejected with a toast; exactly 22 is accepted.
        if (number.length() > 22) {
            ToastUtil.show(getString(R.string.dialed_number_too_long));
        } else if (number.length() == 0) {
            // An empty number recalls the last logged number
            String lastLogNumber = DataHelper.getInstance(this).getLastLogNumber();
            // The recalled number is formatted and filled in only if it passes the validity check;
            // it is not dialled, so a second press places the call.
            if (lastLogNumber.length() != 0 && !lastLogNumber.isEmpty()) {
                String formatted = NetworkUtil.formatNumber(lastLogNumber);
                if (!NetworkUtil.isInvalidNumber(formatted)) {
                    setDialedNumber(formatted);
                }
            }
        } else {
            // With alwaysask set to 1 the user chooses the route in dialog 14; any other value
            // places a paid call directly.
            if (this.prefs.getInt("alwaysask", 0) == 1) {
                showDialog(14);
            } else {
                CallHelper.makePaidCall(number);
            }
        }
    }

    /**
     * Hides the add-contact and delete buttons once the field is empty; the TextWatcher in
     * onCreate reacts to the same change.
     */
    private synchronized void deleteDigit() {
        this.numberView.deleteChar();
        if (this.numberView.length() == 0) {
            findViewById(R.id.add_contact).setVisibility(View.GONE);
            findViewById(R.id.delete).setVisibility(View.GONE);
        }
    }

    /**
     * Shows both buttons when add-contact is hidden; they are always switched together, so
     * checking one is enough.
     */
    private synchronized void appendDigit(String digit) {
        this.numberView.insertText(digit);
        if (findViewById(R.id.add_contact).getVisibility() != View.VISIBLE) {
            findViewById(R.id.add_contact).setVisibility(View.VISIBLE);
            findViewById(R.id.delete).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request 0 is a contact pick, 15 closes the
     * activity, and 2 carries a number in its extras.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                this.contactNumbers = ContactPicker.getInstance().getNumbers(this, intent.getData());
                int size = this.contactNumbers.size();
                // The picker's list carries the title first, so size 2 means exactly one number,
                // which is filled in with non-digits removed; e.g. "+1 (23) 45" becomes "12345". A
                // smaller list means no number was found.
                if (size < 2) {
                    ToastUtil.showNotice(AppContextHolder.context.getString(R.string.no_number_found));
                } else if (size == 2) {
                    setDialedNumber(this.contactNumbers.get(1).replaceAll("\\D", ""));
                } else {
                    // removeDialog drops the dialog cached for id 4, so showDialog rebuilds it
                    // from the new list instead of showing the previous pick's numbers.
                    removeDialog(4);
                    showDialog(4);
                }
            } else if (requestCode == 15) {
                finish();
            } else if (requestCode == 2) {
                Object number = intent.getExtras().get("number");
                if (number != null) {
                    setDialedNumber(number.toString());
                }
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == 1) {
            // A cancelled request 1 with no stored username or password opens dialog 13, whose
            // negative button or cancel closes the screen.
            if (this.prefs.getString("username", "").length() == 0 || this.prefs.getString("password", "").length() == 0) {
                showDialog(13);
            }
        }
    }

    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Operator code prompt: input is numeric, OK saves through OpCodeOkListener, and
            // cancel finishes the activity through OpCodeCancelListener.
            case 3:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.mipmap.ic_launcher).setTitle(R.string.operator_code);
                final EditText editText = new EditText(this);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setHint(R.string.operator_code_hint);
                builder.setPositiveButton(android.R.string.ok, new OpCodeOkListener(this, editText));
                builder.setOnCancelListener(new OpCodeCancelListener(this));
                AlertDialog dialog = builder.create();
                dialog.setView(editText);
                return dialog;
            case 4:
                // Element 0 is the title and the rest are the items, so item "which" is element
                // which + 1. The list is left whole, so a rebuild of dialog 4 shows the same items.
                String title = this.contactNumbers.get(0);
                return new AlertDialog.Builder(this).setTitle(title).setIcon(R.mipmap.ic_launcher).setItems(this.contactNumbers.subList(1, this.contactNumbers.size()).toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        DialPadActivity.this.setDialedNumber("");
                        DialPadActivity.this.setDialedNumber(DialPadActivity.this.contactNumbers.get(which + 1).replaceAll("\\D", ""));
                    }
                }).create();
            // Exit confirmation; the negative button has no listener and only dismisses.
            case 7:
                return new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        DialPadActivity.this.finish();
                    }
                }).setNegativeButton(R.string.no_button, null).create();
            case 12:
                // The no-network alert cannot be cancelled, so the user must pick Wi-Fi settings
                // or exit.
                return new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setMessage(R.string.no_network_alert).setTitle(R.string.no_network_title).setCancelable(false).setPositiveButton(R.string.connect_button, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        DialPadActivity.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        DialPadActivity.this.refreshPending = true;
                    }
                }).setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        DialPadActivity.this.finish();
                    }
                }).create();
            case 13:
                // The positive button's empty listener only dismisses the dialog, while declining
                // or cancelling finishes the activity.
                return new AlertDialog.Builder(this).setTitle(R.string.empty_credential_title).setIcon(R.mipmap.ic_launcher).setMessage(R.string.empty_credential_alert).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        DialPadActivity.this.finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        DialPadActivity.this.finish();
                    }
                }).create();
            case 14:
                // Both routing buttons pass the field's number to the parent with a different
                // route code, 13 or 14, then clear the field.
                return new AlertDialog.Builder(this).setTitle(R.string.call_routing_title).setIcon(R.mipmap.ic_launcher).setMessage(R.string.call_routing_message).setPositiveButton(R.string.call_routing_voip, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        ((RootActivity) DialPadActivity.this.getParent()).placeCall(DialPadActivity.this.getDialedNumber(), 13);
                        DialPadActivity.this.setDialedNumber("");
                    }
                }).setNegativeButton(R.string.call_routing_callthrough, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        ((RootActivity) DialPadActivity.this.getParent()).placeCall(DialPadActivity.this.getDialedNumber(), 14);
                        DialPadActivity.this.setDialedNumber("");
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        DialPadActivity.this.dismissDialog(14);
                    }
                }).create();
            default:
                return null;
        }
    }

    /**
     * Hardware keys: getNumber gives the character the key types as a number on that device's
     * keyboard. Digits, * and # use the same tone indexes as the on-screen keypad, but without
     * first clearing a whole-text selection.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        char unicodeChar = KeyCharacterMap.load(keyEvent.getDeviceId()).getNumber(keyCode);
        if (unicodeChar >= '0' && unicodeChar <= '9') {
            playDtmf(unicodeChar - '0');
            appendDigit(Character.toString(unicodeChar));
        } else if (unicodeChar == '*') {
            playDtmf(10);
            appendDigit(Character.toString(unicodeChar));
        } else if (unicodeChar == '#') {
            playDtmf(11);
            appendDigit(Character.toString(unicodeChar));
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteDigit();
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
            // The call key dials directly, bypassing dialNumber's length checks and the alwaysask
            // routing dialog.
            CallHelper.makePaidCall(getDialedNumber());
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            ((RootActivity) getParent()).endCall();
        } else if (keyCode != KeyEvent.KEYCODE_BACK) {

            // Unhandled keys return false so default key handling still runs; handled keys and
            // back return true.
            return false;
        } else {
            finish();
        }
        return true;
    }

    public void exit(View view) {
        finish();
    }

    /**
     * Registered only on the delete button in onCreate, so a long press there clears the whole
     * number.
     */
    public boolean onLongClick(View view) {
        setDialedNumber("");
        return true;
    }

}
