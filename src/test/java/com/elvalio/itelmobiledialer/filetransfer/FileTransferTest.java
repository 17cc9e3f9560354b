/*
 * Runs the UDP file transfer over loopback sockets: a FileSender streams a temp file to a
 * FileReceiver set up by startReceiver. In one test the transfer goes through a relay that drops
 * one data packet, and in another the receiver talks to a socket that never answers. The first
 * test checks that the dropped packet is sent again and that the saved file matches the source
 * byte for byte. The second checks how often the receiver sends to a silent peer. The last test
 * round-trips each packet kind through PacketBuilder and PacketParser and checks SequenceTracker
 * across a segment boundary.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /** Starts a receiver as FileReceiveManager does, sending to dest. */
    static FileReceiver startReceiver(File source, InetSocketAddress dest, CountDownLatch done) throws Exception {
        FileInfo info = new FileInfo();
        info.fileName = "received-" + source.getName();
        // The size is passed as the decimal text of the source's length, for example "153677" for
        // the first test's file.
        info.fileSize = "" + source.length();
        FileReceiver receiver = new FileReceiver(info, 0, dest, new FileReceiver.Callback() {
            public void onComplete() { done.countDown(); }
            public void onFailure() { }
        });
        // Port 0 lets the system pick a free loopback port, and the one-second timeout stops a
        // receive on this socket from blocking forever. The socket is assigned before socketThread
        // and receiverThread are started.
        receiver.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        receiver.socket.setSoTimeout(1000);
        receiver.socketThread.start();
        receiver.timer = new Timer();
        // TimeoutTask is scheduled five seconds after setup, and the silent-peer test places its
        // counting windows around that mark.
        receiver.timer.schedule(new TimeoutTask(receiver), 5000);
        receiver.receiverThread = new Thread(receiver.new PacketReceiver(receiver.file));
        receiver.receiverThread.start();
        return receiver;
    }

    @Test
    public void aFileArrivesWholeAndALostPacketIsSentAgain() throws Exception {
        // 150 KiB plus 77 bytes, which is not a whole number of KiB; Random(7) produces the same
        // bytes on every run.
        byte[] content = new byte[150 * 1024 + 77];
        new Random(7).nextBytes(content);
        File source = File.createTempFile("p2p", ".bin");
        Files.write(source.toPath(), content);
        FileSender sender = new FileSender(source);
        // The relay tells the sender's packets from the receiver's by comparing each source
        // address with this one.
        InetSocketAddress senderAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), sender.socket.getLocalPort());

        // between the two a relay on 127.0.0.1 that loses the first data packet 3
        DatagramSocket relay = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        AtomicInteger sent3 = new AtomicInteger();
        Thread relayThread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            InetSocketAddress receiverAddress = null;
            while (!relay.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    relay.receive(p);
                    // A packet from any other address is taken as the receiver's. Its address is
                    // kept so the sender's packets can be passed on, and the packet itself goes to
                    // the sender.
                    if (!p.getSocketAddress().equals(senderAddress)) {
                        receiverAddress = (InetSocketAddress) p.getSocketAddress();
                        relay.send(new DatagramPacket(p.getData(), p.getLength(), senderAddress));
                    } else if (receiverAddress != null) {
                        // A first byte of 1 is taken as a data packet, and only then is its
                        // sequence parsed from the buffer.
                        boolean is3 = buffer[0] == 1 && PacketParser.parseDataPacket(p.getLength(), buffer).sequence == 3;
                        // sent3 counts every sighting of sequence 3. The first sighting is dropped
                        // and the rest are forwarded, so a count of 2 or more means the sender
                        // resent it.
                        if (is3 && sent3.incrementAndGet() == 1) continue;
                        relay.send(new DatagramPacket(p.getData(), p.getLength(), receiverAddress));
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        });
        relayThread.start();

        CountDownLatch done = new CountDownLatch(1);
        FileReceiver receiver = startReceiver(source, (InetSocketAddress) relay.getLocalSocketAddress(), done);
        Thread senderThread = new Thread(sender);
        senderThread.start();
        // The latch is released by the receiver callback's onComplete, and the whole transfer gets
        // thirty seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        senderThread.join(10000);
        // Closing the relay makes its blocked receive throw; the loop then sees isClosed and ends.
        relay.close();

        assertTrue(sender.complete);
        assertTrue(sent3.get() >= 2);
        assertArrayEquals(content, Files.readAllBytes(new File(receiver.getFilePath()).toPath()));
    }

    /**
     * Counts the datagrams that reach socket within the window. The caller must set a socket
     * timeout (100 ms in the test) so that receive returns now and then and the clock gets
     * checked. Longer datagrams are cut to 64 bytes but are still counted.
     */
    private static int packetsWithin(DatagramSocket socket, long millis) throws Exception {
        int count = 0;
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            try {
                socket.receive(new DatagramPacket(new byte[64], 64));
                count++;
            } catch (java.net.SocketTimeoutException e) {
                // quiet
            }
        }
        return count;
    }

    @Test
    public void aReceiverWhoseSenderIsSilentCallsItLessOftenAfterFiveSeconds() throws Exception {
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        silent.setSoTimeout(100);
        File source = File.createTempFile("p2p", ".bin");
        Files.write(source.toPath(), new byte[10]);
        FileReceiver receiver = startReceiver(source, (InetSocketAddress) silent.getLocalSocketAddress(), new CountDownLatch(1));
        // The windows cover roughly 0–1 s, 1–5.5 s (discarded) and 5.5–7.5 s after setup, so the
        // last one lies wholly past the five-second mark. The test expects at least 10 packets in
        // the first second and at most 3 in the last two seconds.
        int early = packetsWithin(silent, 1000);
        packetsWithin(silent, 4500);
        int late = packetsWithin(silent, 2000);
        receiver.stop();
        silent.close();
        assertTrue(early >= 10);
        assertTrue(late <= 3);
    }

    @Test
    public void sequenceIdsPastTwoBytesTakeTheMarkedFourByteForm() {
        byte[] data = {1, 2, 3};
        // 70000 is above 65535, the largest two-byte value, so this id needs the four-byte form;
        // getPayloadLength must agree with the built length.
        byte[] packet = PacketBuilder.buildDataPacket(70000, 3, "", data);
        assertEquals(packet.length, PacketParser.getPayloadLength(packet));
        FileReceiver.Chunk chunk = PacketParser.parseDataPacket(packet.length, packet);
        assertEquals(70000, chunk.sequence);
        assertArrayEquals(data, chunk.data);

        byte[] ack = PacketBuilder.buildAckDataPacket(new int[]{5, 0x7FFF, 0x8000, 40000}, 4);
        // A 3-byte header, then 5 and 0x7FFF in two bytes each, then 0x8000 and 40000 in four
        // bytes each: 3+2+2+4+4 = 15. So ids up to 0x7FFF keep the short form, and ids from 0x8000
        // upward take the long one.
        assertEquals(3 + 2 + 2 + 4 + 4, ack.length);
        assertArrayEquals(new int[]{5, 0x7FFF, 0x8000, 40000}, PacketParser.parseAckDataPacket(ack.length, ack));
        byte[] confirm = PacketBuilder.buildConfirmationPacket(65535);
        assertEquals(65535, PacketParser.parseConfirmationPacket(confirm.length, confirm));
        byte[] ackConfirm = PacketBuilder.buildAckConfirmationPacket(12);
        assertEquals(6, PacketParser.getPayloadType(ackConfirm));
        assertEquals(12, PacketParser.parseAckConfirmationPacket(ackConfirm.length, ackConfirm));
        assertEquals(-101, PacketParser.getPayloadType(new byte[]{0, 0}));

        // the second segment's ids start at MAX_FRAGMENT; older ones count as received
        SequenceTracker tracker = new SequenceTracker(1, 3);
        // After one id of this segment is marked, isReceived is true for that id and for 5, which
        // is below MAX_FRAGMENT. It is false for the next unmarked id, and two ids remain.
        tracker.markReceived(FileTransfer.MAX_FRAGMENT + 1);
        assertTrue(tracker.isReceived(5));
        assertTrue(tracker.isReceived(FileTransfer.MAX_FRAGMENT + 1));
        assertFalse(tracker.isReceived(FileTransfer.MAX_FRAGMENT + 2));
        assertEquals(2, tracker.getRemaining());
        tracker.rewind();
        assertEquals(2, tracker.advance());
    }
}
