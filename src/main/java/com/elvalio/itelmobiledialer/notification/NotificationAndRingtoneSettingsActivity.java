/*
 * Screen for editing per-chat notification and ringtone settings: notification tone, chat
 * vibration, heads-up popups, call ringtone and call vibration. Each value is read from the target
 * chat's keys, then from the global default keys, then from a hard-coded default, and is always
 * written to the target's keys. Choices come from single-choice dialogs or the system ringtone
 * picker, whose result returns through onActivityResult. After every change refreshLabels redraws
 * all five labels. A MediaPlayer previews the bundled app ringtones; it is released when the
 * screen pauses or stops and recreated when it starts or resumes.
 */
package com.elvalio.itelmobiledialer.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.AudioHelper;
import com.elvalio.itelmobiledialer.util.NotificationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationAndRingtoneSettingsActivity extends BaseActivity {


    TextView ringtoneView;
    TextView notificationToneView;
    TextView vibrateChatView;
    TextView vibrateCallView;
    TextView headsUpView;
    /**
     * targetKeys names the settings of the chat being edited; defaultKeys, built from empty id and
     * domain, names the global settings that act as the fallback.
     */
    NotificationKeys targetKeys, defaultKeys;
    Context context;

    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Maps indexes 0 to 7 to raw resource names; index + 1 gives the "Ringtone N" label, and
     * showRingtoneName reverses that mapping.
     */
    final HashMap<Integer, String> ringtoneNames = new HashMap<Integer, String>() {
        {
            put(0, "ringtone_one");
            put(1, "ringtone_two");
            put(2, "ringtone_three");
            put(3, "ringtone_four");
            put(4, "ringtone_five");
            put(5, "ringtone_six");
            put(6, "ringtone_seven");
            put(7, "ringtone_eight");
        }
    };
    private boolean isGroup = false;

    /**
     * Static, so it is built when the class loads; AppContextHolder must already hold a context by
     * then.
     */
    private static final String RAW_URI_PREFIX = "android.resource://"
            + AppContextHolder.getInstance().context.getPackageName() + "/raw";

    /**
     * The order matches the stored vibration type values 0 to 3, so a dialog index is saved
     * directly as the type.
     */
    CharSequence[] vibrateOptions = new CharSequence[]{
            AppContextHolder.context.getString(R.string.off_camel),
            AppContextHolder.context.getString(R.string.default_camel),
            AppContextHolder.context.getString(R.string.short_camel),
            AppContextHolder.context.getString(R.string.long_camel)
    };

    /**
     * onCreate requires both the target and domain extras and finishes otherwise.
     */
    public static void launch(Context context, String targetId, String targetDomain, boolean isGroup) {
        Intent intent = new Intent(context, NotificationAndRingtoneSettingsActivity.class);
        intent.putExtra("KEY_TARGET", targetId);
        intent.putExtra("KEY_E2E", targetDomain);
        intent.putExtra("KEY_IS_GROUP", isGroup);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_and_ringtone_settings);
        if (getIntent().hasExtra("KEY_TARGET") && getIntent().hasExtra("KEY_E2E")) {
            String targetId = getIntent().getStringExtra("KEY_TARGET");
            String targetDomain = getIntent().getStringExtra("KEY_E2E");

            isGroup = getIntent().getBooleanExtra("KEY_IS_GROUP", false);

            targetKeys = new NotificationKeys(targetId, targetDomain); // for selected user or group that to-be-customized notification
            defaultKeys = new NotificationKeys("", "");             // for default notification
        } else {
            finish();
        }
        context = NotificationAndRingtoneSettingsActivity.this;

        notificationToneView = findViewById(R.id.tvNotificationTone);
        vibrateChatView = findViewById(R.id.tvVibrateTypeForChat);
        headsUpView = findViewById(R.id.tvHeadsUpNotificationType);

        ringtoneView = findViewById(R.id.tvRingTone);
        vibrateCallView = findViewById(R.id.tvVibrateTypeForCall);

        // Groups have no call ringtone settings, so that section is hidden for them.
        findViewById(R.id.callRingToneSettingsLayout).setVisibility(isGroup ? View.GONE : View.VISIBLE);

        refreshLabels();
    }

    /**
     * Each setting is a nested lookup. For example, if the target has no heads-up key and the
     * default key holds false, the result is false and "no heads-up" is shown; if neither key
     * exists, true is used.
     */
    private void refreshLabels() {
        showNotificationToneName();
        showRingtoneName();
        boolean popupVisible = PreferenceStore.getBoolean(targetKeys.headsUpKey, PreferenceStore.getBoolean(defaultKeys.headsUpKey, true));
        headsUpView.setText(getString(popupVisible ? R.string.always_show_heads_up : R.string.no_heads_up));

        int vibrateTypeForChat = PreferenceStore.getInt(targetKeys.vibrateChatKey, PreferenceStore.getInt(defaultKeys.vibrateChatKey, 1));
        vibrateChatView.setText(vibrateTypeName(vibrateTypeForChat));

        int vibrateTypeForCall = PreferenceStore.getInt(targetKeys.vibrateCallKey, PreferenceStore.getInt(defaultKeys.vibrateCallKey, 1));
        vibrateCallView.setText(vibrateTypeName(vibrateTypeForCall));
    }

    /**
     * Any value outside 0 to 3 yields an empty label.
     */
    private String vibrateTypeName(int type) {
        if (type == 0) {
            return getString(R.string.off_camel);
        } else if (type == 1) {
            return getString(R.string.default_camel);
        } else if (type == 2) {
            return getString(R.string.short_camel);
        } else if (type == 3) {
            return getString(R.string.long_camel);
        }
        return "";
    }

    private void showNotificationToneName() {
        String toneUri = PreferenceStore.getString(targetKeys.notificationToneKey, PreferenceStore.getString(defaultKeys.notificationToneKey, NotificationHelper.getDefaultNotificationToneUri()));
        Uri notification = Uri.parse(toneUri);
        Ringtone tone = RingtoneManager.getRingtone(context, notification);
        notificationToneView.setText(tone.getTitle(context));
    }

    /**
     * For a bundled ringtone URI such as ".../raw/ringtone_three", the text after the last '/' is
     * "ringtone_three", which maps to key 2 and shows "Ringtone 3". A raw name that is not in the
     * map leaves the label unchanged. Any other URI shows the system ringtone title.
     */
    private void showRingtoneName() {
        String uriStr = PreferenceStore.getString(targetKeys.ringtoneKey, PreferenceStore.getString(defaultKeys.ringtoneKey, AudioHelper.getDefaultRingtone()));
        Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uriStr));
        String title = ringtone.getTitle(context);
        if (uriStr.startsWith(RAW_URI_PREFIX)) {
            String rawId = uriStr.substring(uriStr.lastIndexOf('/') + 1, uriStr.length());
            for (Map.Entry<Integer, String> ringtoneEntry : ringtoneNames.entrySet()) {
                if (ringtoneEntry.getValue().equals(rawId)) {
                    ringtoneView.setText("Ringtone " + Integer.toString(ringtoneEntry.getKey() + 1));
                }
            }
        } else {
            ringtoneView.setText(title);
        }
    }

    /**
     * Opens the system notification-sound picker with the current tone preselected; request code
     * 18 routes the result in onActivityResult.
     */
    public void handleNotificationTone(View view) {
        Intent tonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        tonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        tonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.selectNotificationTone));
        Uri uri = Uri.parse(PreferenceStore.getString(targetKeys.notificationToneKey, PreferenceStore.getString(defaultKeys.notificationToneKey, NotificationHelper.getDefaultNotificationToneUri())));
        tonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        tonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        tonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // keeps the existing URI put above
        tonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);

        startActivityForResult(tonePickerIntent, 18);
    }

    public void handleVibrateType(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog preselects the current effective chat vibration type.
        builder.setSingleChoiceItems(vibrateOptions, PreferenceStore.getInt(targetKeys.vibrateChatKey, PreferenceStore.getInt(defaultKeys.vibrateChatKey, 1)), this::onVibrateTypeChosen);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.vibration);
        builder.show();
    }

    /**
     * Writes only the target key, so the global default stays as the fallback for other chats.
     */
    private void onVibrateTypeChosen(DialogInterface dialog, int which) {
        PreferenceStore.putInt(targetKeys.vibrateChatKey, which);
        refreshLabels();
        dialog.dismiss();
    }

    public void handlePopupNotification(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        boolean popupVisible = PreferenceStore.getBoolean(targetKeys.headsUpKey, PreferenceStore.getBoolean(defaultKeys.headsUpKey, true));
        // Index 0 means show heads-up and index 1 means hide it; onHeadsUpChosen maps index 0 back
        // to true.
        builder.setSingleChoiceItems(new CharSequence[]{getString(R.string.always_show_heads_up), getString(R.string.no_heads_up)}, popupVisible ? 0 : 1, this::onHeadsUpChosen);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.headsUpNotification);
        builder.show();
    }

    private void onHeadsUpChosen(DialogInterface dialog, int which) {
        PreferenceStore.putBoolean(targetKeys.headsUpKey, which == 0);
        refreshLabels();
        dialog.dismiss();
    }

    public void handleRingtone(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Item 0 opens the system ringtone picker; item 1 opens the list of bundled ringtones.
        builder.setItems(new CharSequence[]{getString(R.string.phone_ringtone), getString(R.string.app_ringtone)}, this::onRingtoneSourceChosen);
        builder.show();
    }

    private void onRingtoneSourceChosen(DialogInterface dialog, int which) {
        if (which == 0) {
            Intent tonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            String uriStr = PreferenceStore.getString(targetKeys.ringtoneKey, PreferenceStore.getString(defaultKeys.ringtoneKey, AudioHelper.getDefaultRingtone()));
            Uri uri = Uri.parse(uriStr);
            tonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            tonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            tonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            // Request code 12 routes the picked ringtone to the ringtone key in onActivityResult.
            startActivityForResult(tonePickerIntent, 12);
            return;
        }
        // showInternalRingtoneDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Labels are built from the map size, so each list index equals its map key.
        CharSequence[] tones = new CharSequence[ringtoneNames.size()];
        for (int loop = 0; loop < ringtoneNames.size(); loop++) {
            tones[loop] = "Ringtone " + Integer.toString(loop + 1);
        }
        builder.setTitle(getString(R.string.select_app_Ringtone));

        // Shared by the preview and save listeners: every tapped index is appended, and the last
        // entry is the current choice.
        ArrayList<Integer> selectedRingtones = new ArrayList<>();
        // -1 starts the list with no item selected.
        builder.setSingleChoiceItems(tones, -1, (dialog1, which1) -> previewAppRingtone(selectedRingtones, dialog1, which1));
        builder.setPositiveButton(getString(R.string.ok_button), (dialog1, which1) -> saveAppRingtone(selectedRingtones, dialog1, which1));
        builder.setOnDismissListener(this::onPreviewDismissed);
        builder.setOnCancelListener(this::onPreviewCancelled);
        builder.show();
    }

    /**
     * stopPreview resets the player first, because setDataSource is only accepted in the idle
     * state. The index is recorded before prepare, so a tone that fails to prepare can still be
     * saved. An IOException is only logged.
     */
    private void previewAppRingtone(ArrayList<Integer> selectedRingtones, DialogInterface dialog, int which) {
        try {
            stopPreview();
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + this.ringtoneNames.get(which)));
            selectedRingtones.add(which);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveAppRingtone(ArrayList<Integer> selectedRingtones, DialogInterface dialog, int which) {
        stopPreview();

        // If nothing was tapped before OK, the stored ringtone is left unchanged.
        if (selectedRingtones.size() > 0) {
            PreferenceStore.putString(targetKeys.ringtoneKey, "android.resource://" + getPackageName() + "/raw/" + this.ringtoneNames.get(selectedRingtones.get(selectedRingtones.size() - 1)));
        }
        refreshLabels();
    }

    /**
     * Dismissing or cancelling the dialog stops any preview that is still playing.
     */
    private void onPreviewDismissed(DialogInterface dialog) {
        stopPreview();
    }

    private void onPreviewCancelled(DialogInterface dialog) {
        stopPreview();
    }

    /**
     * stop followed by reset returns the player to idle so that the next preview can set a new
     * source. The null check covers the period after onPause or onStop has released it.
     */
    private void stopPreview() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    public void handleVibrateTypeForCall(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(vibrateOptions, PreferenceStore.getInt(targetKeys.vibrateCallKey, PreferenceStore.getInt(defaultKeys.vibrateCallKey, 1)), this::onVibrateCallChosen);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.vibration);
        builder.show();
    }

    private void onVibrateCallChosen(DialogInterface dialog, int which) {
        PreferenceStore.putInt(targetKeys.vibrateCallKey, which);
        refreshLabels();
        dialog.dismiss();
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Code 12 stores the call ringtone and code 18 stores the notification tone. A cancelled pick
     * or a null URI leaves the setting unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    String ringtone = uri.toString();
                    PreferenceStore.putString(targetKeys.ringtoneKey, ringtone);
                    refreshLabels();
                }
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    String ringtone = uri.toString();
                    PreferenceStore.putString(targetKeys.notificationToneKey, ringtone);
                    refreshLabels();
                }
            }
        }
    }

    /**
     * The player is released and set to null here; onStop then finds it null and skips a second
     * release.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * Recreates the player released in onStop, so previews work after the screen returns.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
    }
}
