package com.elvalio.itelmobiledialer.service;

public final class DialerService$16 implements Runnable {
    final DialerService service;

    public DialerService$16(DialerService service) {
        this.service = service;
    }

    /**
     * Does nothing when run, so posting it has no effect.
     */
    @Override
    public final void run() {
        // Nothing to do.
    }
}
