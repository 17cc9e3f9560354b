package com.elvalio.itelmobiledialer.ims.chatWindow.stickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.HttpApiServer;

/**
 * J28 as far as the chat window's pickers reach: a bundled sticker and a GIF found by the GIF
 * search (the stand-in's) go to the open chat as the messages the other side draws.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerAndGifTest {
    private final ArrayList<Intent> commands = new ArrayList<>();
    private HttpApiServer server;

    @Before
    public void setUp() throws Exception {
        server = new HttpApiServer(0);
        PreferenceStore.putString("GIF_SEARCH_URL", server.baseUrl() + "/gif");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        ChatController.getInstance().open("79001112233", false, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Shows the picker and taps its first item once the item is there. */
    private static void tapFirst(Fragment picker, int listId) throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < 100 && (list.findViewHolderForAdapterPosition(0) == null || !list.findViewHolderForAdapterPosition(0).itemView.hasOnClickListeners()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStickerAndASearchedGifGoToTheOpenChat() throws Exception {
        tapFirst(StaticStickerFragment.getInstance(), R.id.rvStickers);
        assertArrayEquals(new String[]{"79001112233", "static_sticker:{{b32}}", "", "0"}, commands.get(0).getStringArrayExtra("outgoingmessage"));

        tapFirst(TenorGifFragment.getInstance(), R.id.rvGifList);
        String gif = commands.get(1).getStringArrayExtra("outgoingmessage")[1];
        assertEquals("animated_gif:{{w=64;h=48;LINK=" + server.baseUrl() + "/gif/files/hello.gif}}", gif);
        assertEquals(2, commands.size());
    }
}
