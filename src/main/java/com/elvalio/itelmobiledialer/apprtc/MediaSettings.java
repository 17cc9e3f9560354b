/*
 * Plain holder of media options: enable flag, frame size, codec, loopback and start bitrate.
 */
package com.elvalio.itelmobiledialer.apprtc;

public final class MediaSettings {
    public boolean enabled;
    public int width;
    public int height;
    public String codecName;
    public boolean loopback;
    public int startBitrate;
}
