/*
 * Receives one file over UDP in segments of up to 32768 chunks of 1024 bytes, writing each chunk
 * at its offset in a local file. Until data arrives, a helper thread sends a small dummy packet to
 * the sender every 50 ms, and the first received packet or a 5-second timer stops it. The
 * PacketReceiver thread acknowledges data chunks in batches of up to ten and confirms each
 * completed segment. It moves to the next segment when the sender confirms it, and reports success
 * or failure through the Callback when its loop ends. The socket, timer and packet thread are
 * assigned by FileReceiveManager's setup thread.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;

public final class FileReceiver extends FileTransfer
{
    private static final int      PACKET_SIZE = FileTransfer.MAX_PACKET_SIZE;

    private long                  fileSize;
    public boolean                complete = false;
    private double                receivedChunks = 0;
    private int                   lastProgress = 0;
    private Callback              listener;

    Thread            receiverThread = null;
    private byte[]    ackBytes = new byte[]{0,0};
    private byte[]    buffer = new byte[FileTransfer.MAX_PACKET_SIZE + 120];
    /**
     * Counts consecutive receive timeouts. Every received packet resets it, and the loop gives up
     * at 30.
     */
    private int       timeoutCount = 0;

    /**
     * Volatile because the packet thread and TimeoutTask's timer thread clear it while
     * socketThread polls it.
     */
    volatile boolean  receiving = true;
    Timer timer=null;
    // Keeps sending the dummy packet until data arrives or the timer stops it
    Thread socketThread = new Thread(new Runnable()
    {
        @Override
        public void run()
        {
            while (receiving)
            {
                try
                {
                    // dataPacket is the two-byte packet built in the constructor. sendPacket skips
                    // it while the socket is still null.
                    sendPacket(dataPacket);
                    Thread.sleep(50);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    });

    public FileReceiver(FileInfo fileInfo, int localPort, InetSocketAddress destAddress, Callback callback)
    {
        this.listener = callback;

        // A non-numeric size throws here, which aborts startReceiving before the receiver is
        // stored.
        this.fileSize = Long.parseLong(fileInfo.fileSize);
        this.fileName = fileInfo.fileName;
        File dir = new File(Environment.getExternalStorageDirectory(), "SampleDialer" + File.separator + "files");
        if(!dir.exists()) dir.mkdirs();
        // Only the last path component of the sender's name is kept, so "a/b/c.txt" is saved as
        // c.txt.
        String localName = new File(fileInfo.fileName).getName();
        if (dir.isDirectory())
        {
            this.file = new File(dir, localName);
        }
        else
        {
            this.file = new File(Environment.getExternalStorageDirectory(), localName);
        }
        Log.d("FileReceiver", "Receiving file path: " + this.file.getAbsolutePath());
        this.port = localPort;
        this.address = destAddress;
        // dataPacket carries the two zero bytes of ackBytes to the sender. Both socketThread and
        // the receive-timeout path send it as the dummy packet.
        this.dataPacket = new DatagramPacket(this.ackBytes, this.ackBytes.length);
        this.dataPacket.setSocketAddress(this.address);
        this.ackPacket = new DatagramPacket(this.buffer, this.buffer.length);
        this.chunkSizes=FileTransfer.computeSegments(this.fileSize);
        // The tracker is sized for segment 0, the largest segment, because only the last one can
        // be shorter. Later resize calls therefore always fit.
        this.tracker = new SequenceTracker(this.currentSegment, this.chunkSizes[this.currentSegment]);

        Log.d("FileReceiver", "filereceiver bound port " + localPort + " dest address " + destAddress);
    }

    public final String getFilePath()
    {
        if (this.file != null) return this.file.getAbsolutePath();
        return null;
    }

    public final void updateProgress()
    {
        // Rounds up to a whole percent: with 200 chunks in total and 13 received, 100 × 13 / 200 =
        // 6.5 gives 7.
        double percent= Math.ceil(100.0 * (this.receivedChunks / FileTransfer.chunkCount(fileSize)));
        Log.d("FileReceiver", "progress percentage "+percent);

        // lastProgress moves only on a jump of more than 5 points, or at 100. From 7, a reading of
        // 12 is skipped but 13 is stored.
        if(percent-lastProgress>5 || percent==100)
        {
            lastProgress = (int) percent;
        }
    }

    @Override
    public void stop()
    {
        super.stop();
        running = false;
        // The loop sees running false only after its current receive returns or times out, which
        // takes at most about a second.
        if (this.receiverThread != null)this.receiverThread.interrupt();
    }

    public interface Callback
    {
        void onComplete();
        void onFailure();
    }

    public static final class Chunk
    {
        public int sequence=0;
        public byte[] data;
        public String message=null;
    }

    final class PacketReceiver implements Runnable
    {
        private RandomAccessFile   randomAccessFile;
        private File destFile;
        private int index=0;
        /**
         * Holds the sequences for the next batch acknowledgement. index is the next free slot and
         * wraps at 10.
         */
        private int[] ackSequences = new int[10];

        public PacketReceiver(File file)
        {
            destFile = file;
            try 
            {
                randomAccessFile = new RandomAccessFile(file, "rw");
                // Truncates any existing file of the same name. If opening fails, randomAccessFile
                // stays null, and run ends on its first pass and reports failure.
                randomAccessFile.setLength(0);
            } 
            catch (Exception e)
            {
                Log.w("FileReceiver", "Could not create destination file : "+e.getMessage());
                e.printStackTrace();
            }
        }

        public final void run()
        {
            int lastSegment=0;
            byte buffer[] = new byte[PACKET_SIZE];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            
            try
            {
                while (running && !complete)
                {
                	// With the one-second socket timeout, this ends the transfer after about 30
                	// seconds with no packet at all.
                	if(timeoutCount>=30)
	           			break;
                    if(randomAccessFile == null)
                	{
                        if(complete)
                            listener.onComplete();

                        receiving= false;

                        if(timer!=null)
                        {
                            timer.cancel();
                            timer=null;
                        }

                        Log.d("FileReceiver","mRandDestFile is null. Stopping file receiving.");
                		break;
                	}

                    // The type-6 branch advances currentSegment. The tracker is reset here, before
                    // the next receive, to the new segment's chunk count.
                    if((lastSegment<currentSegment) && currentSegment<chunkSizes.length)
                    {
                        tracker.resize(currentSegment, chunkSizes[currentSegment]);
                        lastSegment = currentSegment;
                    }

                    try
                    {
                        Log.d("FileReceiver", "Waiting for receiving data");
                        socket.receive(packet);

                        // Any packet, data or not, stops the dummy-packet thread and cancels the
                        // 5-second timer.
                        receiving = false;
                        if(timer!=null)
                        {
                            timer.cancel();
                            timer=null;
                        }
                        timeoutCount=0;
                    }
                    catch (SocketTimeoutException e)
                    {
                        try
                        {
                            timeoutCount++;
                            // Each timeout resends the dummy packet here, so the sender keeps
                            // getting it even after socketThread has stopped.
                            sendPacket(dataPacket);
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }
                        Log.e("FileReceiver", "FileReceiver sending dummy data - "+e.getMessage());
                        continue;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        Log.e("FileReceiver", "FileReceiver PacketReceiver Socket receive function - "+e.getMessage());
                        continue;
                    }

                    int payloadType = PacketParser.getPayloadType(packet.getData());
                    int length = PacketParser.getPayloadLength(packet.getData());

                    switch(payloadType)
                    {
                        case 1:
                        {
                            if (currentSegment < chunkSizes.length)
                            {
                                Chunk chunk = PacketParser.parseDataPacket(length, packet.getData());

                                // Chunks from other segments are neither acknowledged nor written.
                                // With MAX_FRAGMENT at 32768, sequence 40000 belongs to segment 1.
                                if (currentSegment == chunk.sequence/FileTransfer.MAX_FRAGMENT)
                                {
                                    ackSequences[index] = chunk.sequence;

                                    // The tenth collected sequence triggers a full batch of 10
                                    // acknowledgements.
                                    if (index == 9)
                                    {
                                        try
                                        {
                                            byte[] ack = PacketBuilder.buildAckDataPacket(ackSequences, 10);
                                            ackPacket.setData(ack);
                                            ackPacket.setLength(ack.length);
                                            ackPacket.setSocketAddress(address);
                                            sendPacket(ackPacket);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    else if (tracker.getRemaining() <= (index + 1))
                                    {
                                        try
                                        {
                                            byte[] ack = PacketBuilder.buildAckDataPacket(ackSequences, index+1);
                                            ackPacket.setData(ack);
                                            ackPacket.setLength(ack.length);
                                            ackPacket.setSocketAddress(address);
                                            sendPacket(ackPacket);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Pre-increment, then modulo: 9 becomes 10 and wraps to 0,
                                    // matching the batch size of 10.
                                    index = ++index % 10;
                                    // A duplicate is still acknowledged and rewritten but counted
                                    // once, since markReceived lowers the remaining count on every
                                    // call.
                                    if (!tracker.isReceived(chunk.sequence))
                                    {
                                        tracker.markReceived(chunk.sequence);
                                        receivedChunks++;
                                        updateProgress();
                                    }

                                    try
                                    {
                                        if (randomAccessFile != null)
                                        {
                                            // Each chunk lands at sequence × 1024, so sequence 3
                                            // is written from byte 3072.
                                            randomAccessFile.seek((long) chunk.sequence * FileTransfer.MAX_DATA_SIZE);
                                            randomAccessFile.write(chunk.data);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        Log.e("FileReceiver", "Unable to write file "+e.getMessage());
                                        // Rethrowing ends the loop, so a write error reports
                                        // failure through the finally block.
                                        throw e;
                                    }
                                }

                                // Checked after every data packet, so while the segment stays
                                // full, each further packet resends the confirmation.
                                if (tracker.getRemaining() == 0)
                                {
                                    // Last global sequence of the segment. For segment 1 holding
                                    // 6295 chunks, 32768 + 6295 − 1 = 39062.
                                    int currentSequence = ((currentSegment * FileTransfer.MAX_FRAGMENT) + chunkSizes[currentSegment]) - 1;
                                    try
                                    {
                                        byte[] ack = PacketBuilder.buildConfirmationPacket(currentSequence);
                                        ackPacket.setData(ack);
                                        ackPacket.setLength(ack.length);
                                        ackPacket.setSocketAddress(address);
                                        sendPacket(ackPacket);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    try
                                    {
                                        // On the final segment, complete ends the loop, and the
                                        // confirmation goes out three more times at gaps of 20, 40
                                        // and 80 ms.
                                        if(currentSegment==chunkSizes.length-1)
                                        {
                                            complete=true;
                                            Thread.sleep(20);
                                            sendPacket(ackPacket);
                                            Thread.sleep(40);
                                            sendPacket(ackPacket);
                                            Thread.sleep(80);
                                            sendPacket(ackPacket);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        }
                        case 6:
                        {
                            // Only a confirmation for the current segment moves on to the next
                            // one. Moving past the last segment marks the transfer complete.
                            int sequence = PacketParser.parseAckConfirmationPacket(length, packet.getData());
                            int segNum = sequence/FileTransfer.MAX_FRAGMENT;
                            if(segNum==currentSegment)
                            {
                                currentSegment+=1;
                                if(currentSegment>chunkSizes.length-1)
                                {
                                    Log.d("FileReceiver","File receive complete");
                                    complete = true;
                                    running = false;
                                }
                            }

                            break;
                        }
                        case 3:
                        case 4:
                        case 5:
                        {
                            break;
                        }
                    }

                }
            }
            catch (Exception e)
            {
            	Log.e("FileReceiver","Exception inside while loop of receive : "+e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // The listener runs on this thread before the file and socket are closed. The
                    // manager's callbacks call stop on this receiver from here.
                    if(complete)
                        listener.onComplete();
                    else
                        listener.onFailure();
                    if (this.randomAccessFile != null) this.randomAccessFile.close();
                    if (socket != null)
                    {
                        socket.close();
                        socket = null;
                    }
                    Log.i("FileReceiver", "File receiver thread stopped");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
    }
}
