package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.RtpSession;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The sending half of a call's voice (RtpSession.audioPipeline): every 20 ms it reads 160 samples
 * from the microphone and sends them as one G.711 u-law RTP packet (payload type 0) from the call's
 * socket to the remote address that the SDP gave. Nothing is sent before the call is answered,
 * while it is held, or before a remote address is known; muted sends silence.
 */
public final class VideoPipeline implements Runnable {
    public static volatile boolean muted;
    private final RtpSession rtp;
    private final Thread thread;
    private final WebRTCEchoCanceller echoCanceller = new WebRTCEchoCanceller();
    private volatile boolean running = true;
    private AudioRecord recorder;

    public VideoPipeline(SIPProvider provider, RtpSession rtp) {
        this.rtp = rtp;
        thread = new Thread(this, "RtpAudioSender");
        thread.start();
    }

    @Override
    public void run() {
        short[] samples = new short[160];
        byte[] packet = new byte[12 + samples.length];
        try {
            while (running) {
                Thread.sleep(20);
                DatagramSocket socket = rtp.socket;
                InetSocketAddress to = rtp.remoteAddress;
                if (socket == null) continue;
                rtp.sendKeepAliveIfDue();
                CallSession session = rtp.session;
                if (to == null || to.getPort() == 0 || !SIPProvider.isVoiceRunning || session.hold) {
                    rtp.sendingAudio = false;
                    continue;
                }
                int read = readMicrophone(samples);
                for (int i = 0; i < samples.length; i++) {
                    if (muted || i >= read) samples[i] = 0;
                    packet[12 + i] = G711.encode(samples[i]);
                }
                record(session, samples);
                writeHeader(packet);
                DatagramPacket datagram = new DatagramPacket(packet, packet.length, to);
                socket.send(datagram);
                rtp.sendingAudio = true;
                rtp.packetCount++;
                rtp.byteCount += packet.length;
            }
        } catch (Exception e) {
            // The socket closes when the call ends; that ends the sender.
        } finally {
            rtp.sendingAudio = false;
        }
    }

    /** Fills samples from the microphone; the recorder starts with the first frame. */
    private int readMicrophone(short[] samples) {
        if (recorder == null || WebRTCEchoCanceller.audioRouteChanged) {
            if (recorder == null) {
                int size = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
                recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                recorder.startRecording();
            }
            echoCanceller.attach(recorder.getAudioSessionId());
        }
        return recorder.read(samples, 0, samples.length);
    }

    /** A recorded call keeps both sides, what is sent mixed with what was heard, as 16-bit PCM. */
    private void record(CallSession session, short[] frame) {
        OutputStream recording = session.outputStream;
        if (recording == null) return;
        rtp.videoPipeline.mixHeard(frame);
        ByteBuffer pcm = ByteBuffer.allocate(2 * frame.length).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(frame);
        try {
            recording.write(pcm.array());
        } catch (IOException e) {
            // The recording stopped meanwhile.
        }
    }

    /** RTP version 2, payload type 0; sequence and timestamp are shared by the call's streams. */
    private void writeHeader(byte[] packet) {
        int sequence = RtpSession.sharedSequence++;
        int timestamp = RtpSession.sharedTimestamp;
        RtpSession.sharedTimestamp += 160;
        int ssrc = CallSession.randomId;
        packet[0] = (byte) 0x80;
        packet[1] = 0;
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
    }

    public void stop() {
        running = false;
        thread.interrupt();
    }

    /** Waits for the sender to finish, then frees the microphone. */
    public void release() {
        try {
            thread.join(500);
        } catch (InterruptedException ignored) {
        }
        echoCanceller.release();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
