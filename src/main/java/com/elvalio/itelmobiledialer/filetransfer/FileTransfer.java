/*
 * Holds the state and helpers shared by file transfer endpoints: the socket, the packets, the peer
 * address and the per-segment chunk counts. It splits a file size into 1024-byte chunks grouped
 * into segments of at most 32768 chunks. sendPacket sends on the shared socket and logs errors
 * instead of throwing them.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

abstract public class FileTransfer 
{
	/**
	 * MAX_FRAGMENT is the number of chunks per segment and MAX_DATA_SIZE the number of bytes per
	 * chunk.
	 */
	static final int MAX_FRAGMENT = 32768, MAX_PACKET_SIZE=1280, MAX_DATA_SIZE = 1024;
	protected File file;
	protected String fileName;
	protected DatagramSocket socket;
	protected DatagramPacket ackPacket;
	protected DatagramPacket dataPacket;
	protected int[] chunkSizes;
	protected SequenceTracker tracker;
	protected int currentSegment = 0;
	protected InetSocketAddress address;
	public boolean running=true;
	protected int port;


	protected static double chunkCount(long totalBytes)
	{
		// Rounds up and never returns less than 1: 2500 bytes give 3 chunks, and 0 bytes give 1.
		double chunks = Math.ceil((double) totalBytes / MAX_DATA_SIZE);
		if(chunks == 0.0) chunks = 1.0;
		return chunks;
	}
	
	protected static int[] computeSegments(long totalBytes)
	{
		Log.d("FileProcessor", "Length "+totalBytes);
		double chunks = chunkCount(totalBytes);

		Log.d("FileProcessor", "Number of total chunks "+chunks);
		double segments = Math.ceil(chunks / MAX_FRAGMENT);
		if(segments == 0.0) segments = 1.0;
		
		int[] segLength = new int[(int) segments];

		for(int i=0; i<segments; i++)
		{
			// The last segment takes the remainder. 40,000,000 bytes give 39063 chunks, split into
			// [32768, 6295].
			if(i==segments-1) segLength[i] = (int) (chunks - (segments-1)*MAX_FRAGMENT);
			else segLength[i] = MAX_FRAGMENT;
			Log.d("FileProcessor","segment number : "+i+"  segment size : "+segLength[i]);
		}
		
		return segLength;
	}

    protected final void sendPacket(DatagramPacket packet)
    {
        // Nothing is sent when the packet or socket is null. IOExceptions are logged, not passed
        // to the caller.
        if (packet != null && this.socket != null)
        {
            try
            {
                Log.i("FileProcessor", "Local Socket:" + this.socket.getLocalSocketAddress() + " & Remote Address: " + packet.getSocketAddress().toString() + " PacketLength: " + packet.getLength());
                if (this.socket != null)
                {
                    this.socket.send(packet);
                }
                else
                {
                    Log.e("FileProcessor", "Socket  null");
                }
            }
            catch (IOException e)
            {
                Log.e("FileProcessor", "Exeption in sendData " + e);
                e.printStackTrace();
            }
        }
        else
        {
            Log.w("FileProcessor", "sendData: packet is null || mSocket is null");
        }
    }
    
    public void stop()
    {
    	running = false;
    }
}
