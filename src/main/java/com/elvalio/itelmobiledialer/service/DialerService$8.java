package com.elvalio.itelmobiledialer.service;

import android.content.Intent;

final class DialerService$8 implements Runnable {

    final DialerService this$0;
    final Intent intent;


    DialerService$8(DialerService service, Intent intent) {
        this.this$0 = service;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // Starting an activity from a service context requires the intent to carry
        // FLAG_ACTIVITY_NEW_TASK. It is not added here.
        this.this$0.startActivity(intent);
    }
}
