package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.ToastUtil;

public final class DialerService$17 implements Runnable {
    final DialerService service;
    final String message;

    public DialerService$17(DialerService service, String message) {
        this.service = service;
        this.message = message;
    }

    /**
     * Shows the message captured at construction as a toast.
     */
    @Override
    public final void run() {
        ToastUtil.show(this.message);
    }
}
