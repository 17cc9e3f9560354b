package com.elvalio.itelmobiledialer.service;

import android.content.Intent;
import android.media.session.MediaSession;

final class DialerService$11 extends MediaSession.Callback {

    final DialerService this$0;

    DialerService$11(DialerService service) {
        super();
        this.this$0 = service;
    }

    /**
     * Counts every media button event in a shared static counter, then keeps the platform's
     * default handling and result.
     */
    @Override
    public final boolean onMediaButtonEvent(Intent intent) {
        DialerService.mediaButtonEventCount++;

        return super.onMediaButtonEvent(intent);
    }
}
