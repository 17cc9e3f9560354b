/*
 * A Runnable bound to a DialerService that only asks ChatHeadService to refresh its chat heads.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.ims.ChatHeadService;

final class DialerService$33 implements Runnable {

    final DialerService this$0;


    DialerService$33(DialerService service) {
        this.this$0 = service;
    }

    @Override
    public final void run() {
        ChatHeadService.refreshChatHeads();

    }
}
