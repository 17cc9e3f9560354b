/*
 * Shows one call log entry passed in through intent extras (contact picture, name, formatted
 * number, date, duration, call type and the contact's presence note) and lets the user play,
 * share, email or unlink the call's recording. onCreate reads the extras, wires the buttons and
 * builds an AudioPlaybackState for the recording path. The inner AudioPlayer and the seek bar
 * listener share that state, along with the isPaused flag and progressTimer. The play/pause button
 * instead routes playback through the chat's shared player. A loader watches the presence note,
 * onStop pauses the inner player, and onDestroy releases both players and the timer.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.calllog.model.CallLogType;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.InviteSubscriberContactPickerActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.audio.AudioMessage;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.theme.Theme;
import com.elvalio.itelmobiledialer.theme.ThemeManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.FileHelper;
import com.elvalio.itelmobiledialer.util.GenericFileProvider;
import com.elvalio.itelmobiledialer.util.MessageDialog;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener only for the back button, and as the loader callbacks for loader id
 * 1, which drives the presence status line.
 */
public class CallHistoryDetailsActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    ImageView contactImage;
    TextView nameText;
    TextView pinText;
    TextView dateTimeText;
    TextView durationText;
    /**
     * Epoch milliseconds from the call_date_time extra, 0 when the extra is absent; formatted once
     * into dateTimeText.
     */
    Long callDateTime;
    private String number;
    private TextView statusText;
    ImageView backButton;
    private ImageView playPauseButton;
    private AppCompatSeekBar seekBar;
    private TextView timerText;
    private LinearLayout audioPlayLayout;
    private ImageButton cancelAudioButton;
    private ImageView shareButton;
    private ImageView emailButton;
    private ImageView othersButton;
    private Handler handler = null;
    /**
     * Plain player kept beside AudioPlayer; its completion listener clears isPaused and restores
     * the play icon, and onDestroy releases it.
     */
    MediaPlayer mediaPlayer;
    /**
     * Ticks every 100 ms during inner-player playback to move the seek bar; startPlayback cancels
     * any previous one before creating a new one, so only one runs at a time.
     */
    CountDownTimer progressTimer = null;
    /**
     * Recording path from the file_path extra; null or empty hides the audio and sharing controls.
     */
    String filePath = "";
    public Context hostContext;
    /**
     * Position, duration and views of the single recording, shared by the seek bar listener,
     * AudioPlayer and onStop.
     */
    AudioPlaybackState audioState;
    /**
     * Row id in the log table, used by the delete-recording update and passed to the menu dialog;
     * 0 when the _id extra is missing or empty.
     */
    long callLogId = -1;
    private ImageView menuButton;
    private ImageView callTypeIcon;
    private String nativeCallId;
    /**
     * Drawable ids picked from the theme at the end of onCreate; they hold 0 until that point.
     */
    private int playIconRes = 0;
    private int pauseIconRes = 0;
    /**
     * Flipped by the seek bar release handler and cleared when playback completes; read when a
     * drag starts or ends.
     */
    boolean isPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history_details);
        audioPlayer = new AudioPlayer();
        hostContext = this;
        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        dateTimeText = (TextView) findViewById(R.id.tv_date_time);
        durationText = (TextView) findViewById(R.id.tv_duration);
        pinText = (TextView) findViewById(R.id.tvPIN);
        nameText = (TextView) findViewById(R.id.tv_name);
        statusText = (TextView) findViewById(R.id.tv_status);
        playPauseButton = (ImageView) findViewById(R.id.imageViewPlayPause_me);
        timerText = (TextView) findViewById(R.id.tv_timer_me);
        seekBar = (AppCompatSeekBar) findViewById(R.id.seekBar_me);
        audioPlayLayout = (LinearLayout) findViewById(R.id.rl_audio_play_me);
        cancelAudioButton = (ImageButton) findViewById(R.id.imageButtonCancelAudio_me);
        shareButton = findViewById(R.id.iv_share);
        emailButton = findViewById(R.id.iv_email);
        othersButton = findViewById(R.id.iv_others);
        menuButton = findViewById(R.id.imageViewMenu);
        Intent intent = getIntent();
        handler = new Handler();
        contactImage = (ImageView) findViewById(R.id.iv_contact_image);
        number = intent.getStringExtra("number");
        String callLogIdStr = intent.getStringExtra("_id");
        // A missing or empty _id falls back to 0; a non-numeric value makes Long.parseLong throw
        // NumberFormatException and aborts onCreate.
        if (callLogIdStr != null && !callLogIdStr.isEmpty()) {
            callLogId = Long.parseLong(callLogIdStr);
        } else {
            callLogId = 0;
        }
        Log.e("number", number);
        // The app's stored profile picture takes priority over the contact photo URI. The file's
        // last-modified time is the Glide signature, so a replaced picture gets a new cache key
        // and is loaded again. Disk caching is off for both sources.
        if (ProfileManager.isValidImage(this, number)) {
            File imageFile = ProfileManager.getProfilePictureFile(this, number);
            String imagePath = imageFile.getAbsolutePath();
            Glide.with(this)
                    .load(imagePath)
                    .centerCrop()
                    .thumbnail(0.25f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .signature(new StringSignature(String.valueOf(imageFile.lastModified())))
                    .into(contactImage);
        } else {
            String photoUri = intent.getStringExtra("photo_uri");
            if (photoUri != null && photoUri.length() > 0) {
                Glide.with(this)
                        .load(photoUri)
                        .centerCrop()
                        .thumbnail(0.1f)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(contactImage);
            } else {
                // Placeholder when there is neither a valid profile picture nor a non-empty
                // photo_uri extra.
                contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            }
        }

        if (intent.getStringExtra("duration") != null) {
            durationText.setText(intent.getStringExtra("duration"));
        }

        durationText.setText(intent.getStringExtra("duration"));

        // This local shadows the field with the same extra. An entry whose number is the literal
        // "Text" shows the name in the number line instead of a formatted number. A null number
        // extra throws a NullPointerException at equalsIgnoreCase.
        String number = intent.getStringExtra("number");
        if (!number.equalsIgnoreCase("Text")) {
            pinText.setText(NetworkUtil.getFormattedNumber(number));
        } else {
            pinText.setText(intent.getStringExtra("name"));
        }

        nameText.setText(intent.getStringExtra("name"));
        callDateTime = intent.getLongExtra("call_date_time", 0);
        // Month abbreviation, two-digit day, four-digit year and 24-hour time in the device
        // locale; a missing extra formats time 0.
        SimpleDateFormat dateFormatConverter = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
        dateTimeText.setText(dateFormatConverter.format(callDateTime));

        filePath = intent.getExtras().getString("file_path");
        Log.e("file_path", " " + filePath);
        // The controls are set INVISIBLE, not GONE, so the layout keeps their space.
        if (filePath == null || filePath.length() == 0) {
            audioPlayLayout.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
            emailButton.setVisibility(View.INVISIBLE);
            othersButton.setVisibility(View.INVISIBLE);
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a file Uri of the recording to the in-app contact picker with INTENT_TYPE
                // 2, which does the sending from there.
                Uri path = Uri.fromFile(new File(filePath));
                Intent cmIntent = new Intent(CallHistoryDetailsActivity.this, InviteSubscriberContactPickerActivity.class);
                cmIntent.putExtra("INTENT_TYPE", 2);
                cmIntent.putExtra("INTENT_VALUES", path);
                startActivity(cmIntent);
            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(filePath);
                Uri uri = Uri.fromFile(file);

                // The authority is the package name plus a fixed suffix and has to match the
                // authority declared for GenericFileProvider; the resulting content Uri replaces
                // the file Uri above.
                String PROVIDER = AppContextHolder.getInstance().context.getPackageName() + ".my.package.name.provider";

                uri = GenericFileProvider.getUriForFile(AppContextHolder.getInstance().context, PROVIDER, file);

                PackageManager packageManager = getPackageManager();
                // Asks which apps handle mailto: so only mail clients are offered, then builds one
                // explicit ACTION_SEND intent per client carrying the content Uri, subject and
                // body.
                Intent testIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.GET_RESOLVED_FILTER);
                List<LabeledIntent> intentList = new ArrayList<>();
                for (ResolveInfo resInfo : list) {
                    String packageName = resInfo.activityInfo.packageName;
                    Intent intent = new Intent();
                    intent.setPackage(packageName);
                    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.call_record_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.call_record_text));
                    intent.putExtra(Intent.EXTRA_STREAM, uri); // Add the URI to the Intent.
                    intentList.add(new LabeledIntent(intent, packageName, resInfo.loadLabel(packageManager), resInfo.icon));
                }
                try {
                    // The last labeled intent becomes the chooser's main target and the rest are
                    // passed as initial intents. With no mail client the list is empty, remove(-1)
                    // throws, and the catch shows the could-not-send toast.
                    Intent openInChooser = Intent.createChooser(intentList.remove(intentList.size() - 1), AppContextHolder.context.getString(R.string.share_via));
                    openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
                    startActivity(openInChooser);
                } catch (Exception e) {
                    ToastUtil.showToast(getString(R.string.could_not_send_via_email));
                }
            }
        });
        othersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File file = new File(filePath);
                Uri uri = Uri.fromFile(file);
                ArrayList<Uri> uris = new ArrayList<>();
                // Above API 23 (Android 7.0 and later) a content Uri from GenericFileProvider is
                // sent with a read grant; at 23 and below the raw file Uri goes through a chooser.
                if (Build.VERSION.SDK_INT > 23) {
                    String PROVIDER = AppContextHolder.getInstance().context.getPackageName() + ".my.package.name.provider";
                    uris.add(GenericFileProvider.getUriForFile(AppContextHolder.getInstance().context, PROVIDER, new File(uri.getPath())));
                } else {
                    uris.add(uri);
                }

                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE); // Initialize the Intent.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); // Add the URI to the Intent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.call_record_text));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.call_record_subject));
                intent.setType("audio/*");
                if (Build.VERSION.SDK_INT > 23) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    startActivity(Intent.createChooser(intent, AppContextHolder.context.getString(R.string.share_via)));
                }
            }
        });
        // Loader id 1 ends in onLoadFinished, which fills statusText with the presence note.
        getSupportLoaderManager().initLoader(1, null, this);
        // Reading the duration here opens the file through MediaMetadataRetriever; a missing or
        // unreadable path leaves durationMs at 0, so the seek bar max becomes 0.
        audioState = new CallHistoryDetailsActivity.AudioPlaybackState(filePath);
        audioState.playIcon = playPauseButton;
        audioState.playIcon.setImageResource(playIconRes);
        audioState.timerText = timerText;
        // Shows the total length in brackets before any playback, for example a 125000 ms
        // recording shows (2:05).
        audioState.timerText.setText("   (" + audioState.loadDurationText(audioState.path) + ")   ");
        audioState.progressBar = seekBar;
        audioState.progressBar.setMax((int) audioState.durationMs);
        audioState.progressBar.setProgress(0);
        audioState.progressBar.setEnabled(true);

        audioState.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("AudioVisualization", "i :" + progress + " b :" + fromUser);
                // Only drags by the user (fromUser true) are handled here. The progress updates from the
                // timer arrive with fromUser false.
                if (fromUser) {
                    // Seeking needs the inner player to be playing; when it is not, the thumb goes
                    // back to 0.
                    if(audioPlayer.isPlaying()) audioPlayer.seekTo(seekBar.getProgress());
                    else {
                        seekBar.setProgress(0);
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("AudioVisualization", "onStartTrackingTouch isPaused :" + isPaused);
                // startPlayback is a toggle: it pauses if the inner player is already playing, and
                // otherwise starts from audioState's saved position. So touching the bar while
                // isPaused is false flips the current playback state.
                if (!isPaused) {
                    isPaused = false;
                    audioPlayer.startPlayback(audioState);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("AudioVisualization", "onStopTrackingTouch isPaused :" + isPaused);
                // The drop point is saved as the start position before the toggle. Each release
                // flips isPaused and calls startPlayback, which pauses or resumes depending on
                // whether the player is playing at that moment.
                audioState.setPosition(seekBar.getProgress());
                if (isPaused) {
                    isPaused = false;
                    audioPlayer.startPlayback(audioState);
                } else {
                    isPaused = true;
                    audioPlayer.startPlayback(audioState);
                }
            }
        });

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isPaused = false;
                playPauseButton.setImageResource(playIconRes);
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback from this button goes through the chat's shared AudioPlayer with the
                // same seek bar, timer and button views, not through audioPlayer.
                if (filePath != null) {
                    // A path that is set but not on disk gives a toast instead of playback; an
                    // empty path also fails exists() and gets the toast.
                    if (new File(filePath).exists()) {
                        AudioMessage audioMessage = new AudioMessage("", filePath,
                                seekBar, timerText, playPauseButton);
                        com.elvalio.itelmobiledialer.ims.chatWindow.audio.AudioPlayer.getInstance().onAudioClick(audioMessage);
                    } else {
                        ToastUtil.showToast(AppContextHolder.context.getString(R.string.file_does_not_exist));
                    }
                }
            }
        });

        cancelAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(hostContext);
                alertDialogBuilder.setMessage(getString(R.string.aryYouSureToDeleteSelectedCallRecord))
                        .setTitle(getString(R.string.confirm))
                        .setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the recording path column of this "log" row is blanked, and
                                // the file on disk is not touched here. Observers of logUri
                                // are notified so the list reloads. The buttons are hidden even if
                                // the update throws.
                                DataHelper dataHelper = DataHelper.getInstance(CallHistoryDetailsActivity.this);
                                // Clear the stored recording path of this call log entry
                                try {
                                    ContentValues values = new ContentValues();
                                    values.put("call_recorded_file_path", "");
                                    dataHelper.dbHelper.getWritableDatabase().update("log", values, "_id= " + callLogId, null);
                                    dataHelper.context.getContentResolver().notifyChange(DataHelper.logUri, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                audioPlayLayout.setVisibility(View.INVISIBLE);
                                shareButton.setVisibility(View.INVISIBLE);
                                shareButton.setVisibility(View.INVISIBLE);
                                emailButton.setVisibility(View.INVISIBLE);
                                othersButton.setVisibility(View.INVISIBLE);
                            }
                        })
                        .setNegativeButton(getString(R.string.no_button), null);
                alertDialogBuilder.show();
            }
        });

        callTypeIcon = (ImageView) findViewById(R.id.iv_call_type);
        // The extra is compared by reference with the enum constants, which works because Java
        // enum deserialization yields the same constants. A missing or other value leaves the call
        // type icon as the layout set it.
        Serializable callLogType = getIntent().getSerializableExtra("callLogType");
        nativeCallId = getIntent().getExtras().getString("native_call_id");
        Log.d("Pavel", "callLogType "+ callLogType);
        if (callLogType == CallLogType.OUTGOING) {
            callTypeIcon.setImageResource(R.drawable.ic_outgoing_call);
        } else if (callLogType == CallLogType.MISSED) {
            callTypeIcon.setImageResource(R.drawable.ic_missed_call);
        } else if (callLogType == CallLogType.INCOMING) {
            callTypeIcon.setImageResource(R.drawable.ic_incoming_call);
        }

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids go to the dialog as strings; a null nativeCallId becomes the text "null"
                // through concatenation.
                new MessageDialog(CallHistoryDetailsActivity.this).showDialog(number, callLogId+"",nativeCallId+"");
            }
        });

        // Chooses the play and pause icons per theme: one theme value has its own pair and all
        // others share the black pair. AudioPlaybackState reads these fields at each icon switch,
        // so later toggles also use them.
        final Theme theme = ThemeManager.getTheme();
        switch (theme) {
            case Bounty:
                playIconRes = R.drawable.ic_play_bounty;
                pauseIconRes = R.drawable.ic_pause_bounty;
                break;
            default:
                playIconRes = R.drawable.ic_play_black;
                pauseIconRes = R.drawable.ic_pause_black;
                break;
        }
        playPauseButton.setImageResource(playIconRes);
    }

    /**
     * Holds one recording's path, its duration (read once at construction), the last known
     * position and the three views that show them. Being an inner class, it reads the activity's
     * current icon ids whenever it switches icons.
     */
    final class AudioPlaybackState {
        String path;
        ImageView playIcon;
        TextView timerText;
        SeekBar progressBar;
        long currentPosition = 0,
                durationMs;
        boolean isPlaying = false;

        public AudioPlaybackState(String path) {
            this.path = path;
            this.durationMs = readDurationMs(this.path);
        }

        /**
         * Returns the duration in ms from the file's metadata. It returns 0 when the data source
         * is rejected, when the key is missing (parseLong of null throws and is caught), or at API
         * 9 and below.
         */
        private long readDurationMs(String path) {
            try {
                String duration = "";

                if (Build.VERSION.SDK_INT > 9) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(CallHistoryDetailsActivity.this, FileHelper.getUri(path));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        mmr.release();
                        return 0;
                    }
                    duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Log.d("Milo", "Duration before parsing - " + duration);

                    mmr.release();

                    return Long.parseLong(duration);
                } else {
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        public final void showPlayingIcon() {
            isPlaying = true;
            playIcon.setImageResource(CallHistoryDetailsActivity.this.pauseIconRes);
        }

        public final void showPausedIcon() {
            isPlaying = false;
            playIcon.setImageResource(CallHistoryDetailsActivity.this.playIconRes);
        }

        /**
         * Formats ms as minutes and zero-padded seconds, with no hour field. For example, 65432 ms
         * gives 65432 % 60000 = 5432, sec 5, min 1, so "1:05". Zero or negative input gives
         * "0:00".
         */
        private static String formatTime(long millis) {
            if (millis <= 0) return "0:00";
            String duration = "00:00";
            int temp = (int) (millis % (1000 * 60));
            int sec = temp / 1000;
            int min = ((int) millis / 1000) / 60;
            String secString = sec < 10 ? "0" + sec : "" + sec;
            duration = min + ":" + secString;
            Log.d("Milo", "Duration after parsing - " + duration);
            return duration;
        }

        /**
         * Converts the stored position to int exactly; intValueExact throws ArithmeticException
         * outside int range, which startPlayback catches, and playback is then not started.
         */
        public final int getPosition() throws ArithmeticException {
            return new BigDecimal(currentPosition).intValueExact();
        }

        /**
         * Keeps the saved position and the timer label in step; callers pass milliseconds.
         */
        public final void setPosition(long position) {
            currentPosition = position;
            updateTimerText(position);
        }


        /**
         * Builds the m:ss text from the same metadata as readDurationMs, returning "00:00" on a
         * rejected data source or any other failure. For example, 3723000 ms gives 3723 s, 3723 %
         * 60 = 3 and 62 minutes, so "62:03".
         */
        final String loadDurationText(String audioPath) {
            try {
                String duration = "00:00";
                long durMsec = 0;
                int seconds = 0;

                if (Build.VERSION.SDK_INT > 9) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(CallHistoryDetailsActivity.this, FileHelper.getUri(audioPath));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        mmr.release();
                        return duration;
                    }
                    duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    mmr.release();
                    Log.d("Milo", "Duration before parsing - " + duration);

                    durMsec = Long.parseLong(duration);
                    seconds = (int) (durMsec / 1000) % 60;
                    long minutes = (int) (durMsec / 1000) / 60;
                    duration = minutes + ":" + (seconds < 10 ? "0" + seconds : seconds);
                    Log.d("Milo", "Duration after parsing - " + duration);
                    return duration;
                } else {
                    return "00:00";
                }
            } catch (Exception e) {
                return "00:00";
            }
        }

        /**
         * Used for the live position during playback and, on completion, for the full duration.
         */
        public final void updateTimerText(long currentPosition) {
            timerText.setText(formatTime(currentPosition));
        }
    }

    /**
     * MediaPlayer subclass that drives audioState. Every start sets the data source again and
     * every pause resets the player, so resuming means preparing again and seeking to the saved
     * position.
     */
    final class AudioPlayer extends MediaPlayer {
        CallHistoryDetailsActivity.AudioPlaybackState currentTrack = null;

        public AudioPlayer() {
            super();

            setScreenOnWhilePlaying(true);
            // Plays recordings on the music stream.
            setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        /**
         * When already playing, this pauses the current track and returns. Otherwise it loads the
         * track, prepares synchronously, seeks to the saved position, starts, and replaces the
         * progress timer. setDataSource needs an idle player, which pausePlayback and the
         * completion listener provide by calling reset.
         */
        public final void startPlayback(final CallHistoryDetailsActivity.AudioPlaybackState track) {
            try {
                if (this.isPlaying()) {
                    pausePlayback(this.currentTrack);
                    return;
                }
                this.currentTrack = track;

                this.setDataSource(CallHistoryDetailsActivity.this, FileHelper.getUri(track.path));
                this.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Reset returns the player to idle so the next startPlayback can set the
                        // data source again. Position, icon, seek bar and isPaused go back to the
                        // start, while the timer label shows the full length.
                        AudioPlayer.this.reset();
                        track.setPosition(0);
                        track.showPausedIcon();
                        track.updateTimerText(track.durationMs);
                        track.progressBar.setProgress(0);
                        isPaused = false;
                    }
                });

                CallHistoryDetailsActivity.this.audioPlayer.prepare();
                int startPosition = track.getPosition();
                CallHistoryDetailsActivity.this.audioPlayer.seekTo(startPosition);
                CallHistoryDetailsActivity.this.audioPlayer.start();

                if (progressTimer != null) progressTimer.cancel();
                final CallHistoryDetailsActivity.AudioPlaybackState finalTrack = track;
                // Counts down the remaining time in 100 ms ticks, for example a 10000 ms file
                // resumed at 4000 runs 6000 ms, about 60 ticks. The seek bar follows elapsedMs,
                // which adds 100 per tick, while the timer label takes the player's real position.
                progressTimer = new CountDownTimer(track.durationMs - startPosition, 100) {
                    long elapsedMs = startPosition;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        elapsedMs += 100;
                        finalTrack.setPosition(AudioPlayer.this.getCurrentPosition());
                        finalTrack.progressBar.setProgress((int) (elapsedMs));
                    }

                    @Override
                    public void onFinish() {

                    }
                }.start();

                // Switching to the pause icon also sets isPlaying, which onStop checks.
                track.showPlayingIcon();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ArithmeticException e) {
                e.printStackTrace();
            }
        }

        /**
         * Saves the player's position before reset clears it, so the next startPlayback resumes
         * there. progressTimer is non-null here because the player only plays after a start that
         * created the timer.
         */
        public final void pausePlayback(final CallHistoryDetailsActivity.AudioPlaybackState track) {
            track.setPosition(this.getCurrentPosition());
            this.pause();
            this.reset();
            track.isPlaying = false;
            track.showPausedIcon();
            progressTimer.cancel();
        }
    }

    CallHistoryDetailsActivity.AudioPlayer audioPlayer;

    @Override
    public void onClick(View v) {
        // Only the back button uses the activity as its listener; the other views have their own
        // anonymous listeners.
        switch (v.getId()) {
            case R.id.btn_back:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ContactCursorLoader(this) {
            @Override
            public Object loadInBackground() {
                return loadCursor();
            }

            @Override
            public final Cursor loadCursor() {
                // Counting the cursor runs its query here in the background rather than later on
                // the main thread; the cursor is then passed to registerObserver with
                // subscriberUri.
                Cursor cursor = DataHelper.getInstance(CallHistoryDetailsActivity.this).getPresenceNoteCursor(number);
                if (cursor != null) {
                    cursor.getCount();
                    registerObserver(cursor, DataHelper.subscriberUri);
                }
                return cursor;

            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loaded cursor is not read; the note is fetched again by number, and String.valueOf
        // turns a null note into the text "null".
        String statusTxt = DataHelper.getInstance(this).getPresenceNote(number);
        statusText.setText(String.valueOf(statusTxt));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onStop() {
        // Only the inner player is paused, saving its position; playback started from the play
        // button goes through the chat's shared player and is not touched here.
        super.onStop();
        if (audioState != null) {
            if (audioState.isPlaying) audioPlayer.pausePlayback(audioState);
        }
    }

    @Override
    public void onDestroy() {
        // Stops and releases the plain player, cancels the progress timer and releases the inner
        // player; neither player may be used after this.
        super.onDestroy();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (progressTimer != null) progressTimer.cancel();
        if (mediaPlayer != null) mediaPlayer.release();
        if (audioPlayer != null) audioPlayer.release();
    }
}
