/*
 * Handler that, while paused is true, queues copies of incoming messages in pendingMessages
 * instead of handing them to the subclass along with activity.
 */
package com.elvalio.revechatsdk.Utility;

import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import java.util.Vector;

public abstract class PausableHandler extends Handler {
    public FragmentActivity activity = null;
    public boolean paused;
    public final Vector<Message> pendingMessages = new Vector<>();

    @Override
    public final void handleMessage(final Message message) {
        if (paused) {
            // A copy is kept because the Looper recycles the original Message once handleMessage
            // returns. Nothing here replays or clears the queue, so the owner must drain it.
            final Message copy = new Message();
            copy.copyFrom(message);
            pendingMessages.add(copy);
        } else {
            this.handleActivityMessage(activity, message);
        }
    }

    protected abstract void handleActivityMessage(final FragmentActivity activity, final Message msg);

}
