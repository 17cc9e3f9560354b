package com.elvalio.itelmobiledialer.ims;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowLauncher;
import com.elvalio.itelmobiledialer.util.ImageUtil;

/**
 * A chat head: a bubble over other apps for the chat a message came in on. A tap opens that chat
 * and the bubble goes away; a newer message moves the bubble to its own chat.
 */
public class ChatHeadService extends Service {
    private ImageView bubble;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String groupId = intent.getStringExtra("group_id");
        final boolean isGroup = !TextUtils.isEmpty(groupId);
        final String chatId = isGroup ? groupId : intent.getStringExtra("number");
        final boolean isBroadcast = intent.getIntExtra("broadcastId", -1) >= 0;
        final boolean isEncrypted = intent.getIntExtra("e2e", 0) == 1;
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (bubble == null) {
            bubble = new ImageView(this);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(144, 144,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            windowManager.addView(bubble, params);
        }
        ImageUtil.loadImage(isGroup ? null : PhotoCache.resolvePhotoPath(chatId), bubble, isGroup ? R.drawable.ic_default_group_image : R.drawable.person_icon);
        bubble.setOnClickListener(v -> {
            ChatWindowLauncher.openChatWindowFromBubble(this, chatId, isGroup, isBroadcast, isEncrypted);
            stopSelf();
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (bubble != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(bubble);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
