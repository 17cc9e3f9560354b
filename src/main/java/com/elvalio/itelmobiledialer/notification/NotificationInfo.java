/*
 * Holds one notification's visibility, active flag, tone URI string and vibration pattern, all set
 * through the constructor.
 */
package com.elvalio.itelmobiledialer.notification;

public final class NotificationInfo {

    public boolean visible = true;
    private boolean active = true;
    public String tone = null;
    public long[] vibratePattern;

    public NotificationInfo(boolean visible, boolean active, String tone, long[] vibratePattern) {
        this.visible = visible;
        this.active = active;
        this.tone = tone;
        this.vibratePattern = vibratePattern;
    }
}
