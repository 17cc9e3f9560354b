/*
 * Swaps the video views when the peer's media stream arrives: the remote video takes the main view
 * and the local camera moves to the small overlay view.
 */
package com.elvalio.revechatsdk.ui;

import android.util.Log;

import org.webrtc.MediaStream;

public final class RemoteMediaArrivedRunnable implements Runnable {
    final VideoCallFragment fragment;
    final MediaStream stream;

    public RemoteMediaArrivedRunnable(VideoCallFragment fragment, MediaStream stream) {
        this.fragment = fragment;
        this.stream = stream;
    }

    @Override
    public void run() {
        Log.d("TAG", "remote media arrived");
        // Static flag, visible through the fragment class to any code.
        VideoCallFragment.remoteMediaArrived = true;
        // A stream without video leaves the local camera in the main view.
        if (stream.videoTracks.size() > 0) {
            // localPreviewSink and localRenderer are the same main view, so the local track is
            // detached before the remote track is drawn there.
            fragment.webRtcHandler.localVideoTrack.removeSink(fragment.localPreviewSink);
            stream.videoTracks.get(0).addSink(fragment.localRenderer);
            fragment.webRtcHandler.localVideoTrack.addSink(fragment.pipRenderer);
        }
    }
}
