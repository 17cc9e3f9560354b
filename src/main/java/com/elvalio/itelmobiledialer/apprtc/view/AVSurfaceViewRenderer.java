package com.elvalio.itelmobiledialer.apprtc.view;

import android.content.Context;

import org.webrtc.SurfaceViewRenderer;

/**
 * The view that shows one participant's video in a conference; the conference screen makes one per
 * member and releases it when the member leaves.
 */
public class AVSurfaceViewRenderer extends SurfaceViewRenderer {
    public AVSurfaceViewRenderer(Context context) {
        super(context);
    }
}
