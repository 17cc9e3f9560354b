package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The sending side of a peer-to-peer file transfer (FileReceiver is the other side). The offer
 * goes to the peer through the switch with this side's UDP port; the peer's receiver then sends
 * small packets there, which give its own address.
 *
 * Sends the file segment by segment in data packets (type 1) of MAX_DATA_SIZE bytes. The
 * receiver acks them (2) and confirms a whole segment (5), which is answered with an
 * ack-confirm (6). What is still not acked after a pass is sent again.
 */
public final class FileSender extends FileTransfer implements Runnable
{
	public volatile boolean complete = false;

	public final int getLocalPort()
	{
		return port;
	}

	public FileSender(File file) throws IOException
	{
		this.file = file;
		this.fileName = file.getName();
		this.socket = new DatagramSocket();
		this.socket.setSoTimeout(300);
		this.port = socket.getLocalPort();
		this.chunkSizes = computeSegments(file.length());
		this.tracker = new SequenceTracker(0, chunkSizes[0]);
	}

	@Override
	public final void run()
	{
		byte[] buffer = new byte[MAX_PACKET_SIZE];
		DatagramPacket in = new DatagramPacket(buffer, buffer.length);
		try (RandomAccessFile source = new RandomAccessFile(file, "r"))
		{
			String md5 = md5(file);
			// the receiver's first packets tell where it is; it gives up after 30 seconds
			for (int idle = 0; running && address == null && idle < 100; )
			{
				try
				{
					socket.receive(in);
					address = (InetSocketAddress) in.getSocketAddress();
				}
				catch (SocketTimeoutException e)
				{
					idle++;
				}
			}
			for (; running && address != null && currentSegment < chunkSizes.length; currentSegment++)
			{
				tracker.resize(currentSegment, chunkSizes[currentSegment]);
				int first = currentSegment * MAX_FRAGMENT, stalled = 0;
				boolean confirmed = false;
				while (!confirmed)
				{
					int remaining = tracker.getRemaining();
					if (!running || stalled++ >= 30) return;
					tracker.rewind();
					boolean sent = false;
					for (int i = tracker.getHead(); i >= 0; i = tracker.advance())
					{
						if (tracker.isReceived(first + i)) continue;
						sendChunk(source, first + i, md5);
						sent = true;
					}
					// all acked: the last one again draws the receiver's confirmation
					if (!sent) sendChunk(source, first + chunkSizes[currentSegment] - 1, md5);
					confirmed = readReplies(in);
					if (tracker.getRemaining() < remaining) stalled = 0;
				}
			}
			complete = address != null && currentSegment == chunkSizes.length;
		}
		catch (Exception e)
		{
			Log.e("FileSender", "transfer of " + fileName + " stopped", e);
		}
		finally
		{
			Log.i("FileSender", fileName + (complete ? " sent" : " not sent"));
			socket.close();
		}
	}

	private void sendChunk(RandomAccessFile source, int sequence, String md5) throws IOException
	{
		byte[] data = new byte[(int) Math.min(MAX_DATA_SIZE, file.length() - (long) sequence * MAX_DATA_SIZE)];
		source.seek((long) sequence * MAX_DATA_SIZE);
		source.readFully(data);
		byte[] packet = PacketBuilder.buildDataPacket(sequence, data.length, md5, data);
		sendPacket(new DatagramPacket(packet, packet.length, address));
	}

	/** Reads acks and confirmations until the line is quiet; true when this segment is confirmed. */
	private boolean readReplies(DatagramPacket in) throws IOException
	{
		boolean confirmed = false;
		try
		{
			while (true)
			{
				socket.receive(in);
				byte[] data = Arrays.copyOf(in.getData(), in.getLength());
				int type = PacketParser.getPayloadType(data);
				if (type < 0 || data.length < 3) continue;
				int length = PacketParser.getPayloadLength(data);
				if (type == 2)
				{
					for (int id : PacketParser.parseAckDataPacket(length, data))
						if (id / MAX_FRAGMENT == currentSegment && !tracker.isReceived(id)) tracker.markReceived(id);
				}
				else if (type == 3)
				{
					PacketParser.parseAskPacket(length, data);
				}
				else if (type == 5)
				{
					int id = PacketParser.parseConfirmationPacket(length, data);
					byte[] reply = PacketBuilder.buildAckConfirmationPacket(id);
					sendPacket(new DatagramPacket(reply, reply.length, address));
					if (id / MAX_FRAGMENT == currentSegment) confirmed = true;
				}
			}
		}
		catch (SocketTimeoutException e)
		{
			return confirmed;
		}
	}

	private static String md5(File file) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
