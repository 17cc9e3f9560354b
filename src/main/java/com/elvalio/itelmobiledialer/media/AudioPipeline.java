package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.RtpSession;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ShortBuffer;

/**
 * The receiving half of a call's voice (RtpSession.videoPipeline): reads the call's socket, takes
 * the first packet from a remote candidate as proof of the media path, and plays G.711 u-law RTP
 * packets on the voice-call stream; what it plays of a recorded call goes to the sender's recording.
 * Keep-alive packets and anything that is not RTP version 2 are skipped.
 */
public final class AudioPipeline implements Runnable {
    private final RtpSession rtp;
    private final Thread thread;
    private volatile boolean running = true;
    private AudioTrack player;
    /** The peer's voice for a recording, a second at most. */
    private final ShortBuffer heard = ShortBuffer.allocate(8000);

    public AudioPipeline(SIPProvider provider, RtpSession rtp) {
        this.rtp = rtp;
        thread = new Thread(this, "RtpAudioReceiver");
        thread.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        try {
            while (running) {
                DatagramSocket socket = rtp.socket;
                if (socket == null) {
                    // The session binds its socket while it is made; wait for it.
                    Thread.sleep(20);
                    continue;
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                rtp.markRemoteConfirmed(packet.getSocketAddress());
                int length = packet.getLength();
                if (length <= 12 || (buffer[0] & 0xC0) != 0x80 || (buffer[1] & 0x7F) != 0) continue;
                rtp.receivingAudio = true;
                play(buffer, 12, length - 12);
            }
        } catch (Exception e) {
            // The socket closes when the call ends; that ends the receiver.
        } finally {
            rtp.receivingAudio = false;
        }
    }

    private void play(byte[] data, int offset, int count) {
        if (player == null) {
            int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
            player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            player.play();
        }
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) samples[i] = G711.decode(data[offset + i]);
        player.write(samples, 0, count);
        // A recorded call keeps the peer's voice until the sender mixes it with its own (mixHeard).
        if (rtp.session.outputStream == null) return;
        synchronized (heard) {
            if (heard.remaining() >= count) heard.put(samples);
        }
    }

    /** Adds the peer's voice played since the last call to frame, as far as it goes. */
    public void mixHeard(short[] frame) {
        synchronized (heard) {
            heard.flip();
            for (int i = 0; i < frame.length && heard.hasRemaining(); i++)
                frame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, frame[i] + heard.get()));
            heard.compact();
        }
    }

    public void stop() {
        running = false;
        thread.interrupt();
    }

    /** Waits for the receiver to finish, then frees the player. */
    public void release() {
        try {
            thread.join(500);
        } catch (InterruptedException ignored) {
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
