package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.ims.IMSBackgroundSelector;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowLauncher;
import com.elvalio.itelmobiledialer.notification.NotificationAndRingtoneSettingsActivity;
import com.elvalio.itelmobiledialer.notification.NotificationKeys;
import com.elvalio.itelmobiledialer.notification.PreferenceStore;
import com.elvalio.itelmobiledialer.theme.Theme;
import com.elvalio.itelmobiledialer.theme.ThemeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

import standin.Accounts;

/** A chosen chat wallpaper, ringtone and theme are kept, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String USER = "79001115566", PASSWORD = "8888";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        Accounts.put(USER, PASSWORD);
        host.app.getSharedPreferences("DialerPref", 0).edit().putString("username", USER).putString("password", PASSWORD).commit();
        host.grantAll().launch();
        host.waitUntil("the main screen", () -> host.top() != null && host.top().getParent() instanceof RootActivity, 30000);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private void openSettings() throws Exception {
        host.tab(host.app.getString(R.string.tab_profile));
        host.waitFor(ProfileActivity.class, 10000);
        host.tap("rl_settings");
        host.waitFor(SettingsActivity.class, 20000);
    }

    /** Picks the item at position in the list dialog on top. */
    private void choose(int position) {
        // getChildAt counts only the rows the list has laid out, so position must be a row
        // currently shown.
        ListView list = ((AlertDialog) host.dialog()).getListView();
        // The row view, its position and an id equal to the position are reported to the list's
        // click listener; run(100) lets the app act before the test reads the result.
        list.performItemClick(list.getChildAt(position), position, position);
        host.run(100);
    }

    @Test
    public void aChosenRingtoneIsKept() throws Exception {
        // The device's tones (the host's media): the notification tone, the ringtone, and the one picked.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Each URI the screen may play gets media info in ShadowMediaPlayer, so a player set to
        // any of them has an entry to open.
        for (Uri uri : new Uri[]{Settings.System.DEFAULT_NOTIFICATION_URI, Settings.System.DEFAULT_RINGTONE_URI, tone})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, uri), new ShadowMediaPlayer.MediaInfo());
        openSettings();
        host.tap("settings_notifications");
        NotificationAndRingtoneSettingsActivity screen = host.waitFor(NotificationAndRingtoneSettingsActivity.class, 20000);
        host.tap(host.app.getString(R.string.ringtone));
        // The first entry of the ringtone dialog is picked before the picker's answer is delivered
        // below.
        choose(0);
        // The system's ringtone picker is outside the app: it answers with the tone picked there.
        screen.onActivityResult(12, android.app.Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The picked URI is stored as a string under the ringtone key of a NotificationKeys built
        // from two empty strings.
        assertEquals(tone.toString(), PreferenceStore.getString(new NotificationKeys("", "").ringtoneKey, null));
    }

    @Test
    public void aChosenThemeIsKeptAndTheAppRestartsWithIt() throws Exception {
        openSettings();
        host.tap("settings_theme");
        // Kept from before the choice, so the wait below can see this very Settings activity
        // destroyed by the restart.
        Activity settings = host.top();
        choose(2);
        // The index of the picked entry is what gets stored.
        assertEquals(2, com.elvalio.itelmobiledialer.data.PreferenceStore.getInt("APPLICATION_THEME_INDEX", 0));
        // the app ends its process; the phone starts it again
        host.waitUntil("the main screen again", () -> settings.isDestroyed() && host.top() != null && host.top().getParent() instanceof RootActivity, 30000);
        // The restarted screen's accent colour is resolved from its theme attributes and must be
        // the chosen theme's; the array is recycled after reading.
        TypedArray accent = host.top().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.colorAccent});
        assertEquals(0xFF546E7A, accent.getColor(0, 0));
        accent.recycle();
        // the new process reads the theme again (the old one had it cached)
        assertEquals(Theme.Graphite, ThemeManager.getTheme());
    }

    @Test
    public void aChosenChatWallpaperIsKeptForThatChat() throws Exception {
        // Opened from the main screen with the chat's number and three false flags.
        ChatWindowLauncher.openChatWindow(host.top(), "79001117788", false, false, false);
        host.waitFor(ChatWindowActivity.class, 10000);
        host.tap("btnMenu");
        host.tap("changeBackground");
        IMSBackgroundSelector selector = host.waitFor(IMSBackgroundSelector.class, 20000);
        GridView grid = selector.findViewById(R.id.gv_menu);
        // Wallpapers load into the grid, so at least four children must exist before the fourth is
        // clicked.
        host.waitUntil("the wallpapers", () -> grid.getChildCount() > 3, 20000);
        // The fourth wallpaper's icon is clicked, which leaves the selector for the chat window.
        grid.getChildAt(3).findViewById(R.id.menu_icon).performClick();
        ChatWindowActivity chat = host.waitFor(ChatWindowActivity.class, 20000);
        // The chosen drawable is stored as an int in DialerPref under a key that begins with the
        // chat's number.
        assertEquals(R.drawable._3, host.app.getSharedPreferences("DialerPref", 0).getInt("79001117788010101010", 0));
        View messages = chat.findViewById(R.id.rvMessages);
        host.waitUntil("the wallpaper", () -> messages.getBackground() != null, 20000);
        // The message list's background must come from that same drawable, read through its
        // shadow.
        assertEquals(R.drawable._3, shadowOf(messages.getBackground()).getCreatedFromResId());
    }
}
