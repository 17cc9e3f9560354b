/*
 * Serializes file-transfer packets into byte arrays: each begins with a one-byte packet type and a
 * two-byte big-endian length that counts the whole packet, header included. Data packets hold
 * type-length-value fields made by buildField, while the acknowledgement and confirmation packets
 * put bare sequence ids right after the header. Ids up to TransferConfig.maxShortSequenceId take
 * two bytes, and larger ones take four bytes via encodeSequenceId. The static logEnabled flag
 * gates most of the debug logging.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * PacketBuilder, creates the different types of packets used to transport files.
 */
public final class PacketBuilder
{
    public static boolean logEnabled = true;

    /**
     * Field layout: one type byte (only the low 8 bits of type are kept), a big-endian 16-bit
     * length, then the first dataLen bytes of data; data shorter than dataLen makes arraycopy
     * throw.
     */
    private static byte[] buildField(short type, short dataLen, byte[] data)
    {
        byte[] field = new byte[3 + dataLen];

        field[0] = (byte) ((type) & 0xFF);
        field[1] = (byte) (dataLen >> 8 & 0xFF);
        field[2] = (byte) (dataLen & 0xFF);

        System.arraycopy(data, 0, field, 3, dataLen);
        return field;
    }

    public static byte[] buildDataPacket(int seqId, int dataLen, String md5, byte[] data)
    {
        // Example: seqId 5 with 100 data bytes gives 2+6+100+3 = 111, the 6 being the two 3-byte
        // field headers. Totals must stay below 32768, or the short cast goes negative and
        // allocate throws.
        int seqLen = (seqId <= TransferConfig.maxShortSequenceId) ? 2 : 4;

        // total length: packet header, sequence id field and data field
        short payLenth = (short)(seqLen + 6 + dataLen + 3);
        // Only seqId 0 carries the md5 field, so only then are its header and bytes counted; a
        // 32-character md5 adds 3+32 and turns 111 into 146.
        if (seqId == 0) ///When sending first data packet
        {
            payLenth += (3 + md5.getBytes().length);
        }

        ByteBuffer bb = ByteBuffer.allocate(payLenth);

        ///add data packet type
        bb.put((byte) 1);

        ///add payload length
        bb.putShort(payLenth);

        ///add sequence Id
        if (seqLen == 2) {
            short seqShort = (short)seqId;

            byte[] sqBytes = new byte[2];
            sqBytes[1] = (byte) ((seqShort) & 0xFF);
            sqBytes[0] = (byte) ((seqShort >>> 8) & 0xFF);

            bb.put(buildField((short) 1, (short)2, sqBytes));
        } else {
            bb.put(buildField((short) 1, (short)4, encodeSequenceId(seqId)));
        }

        ///Add Data
        bb.put(buildField((short) 2, (short)dataLen, data));

        ///If this is the first data packet, add md5
        if (seqId == 0) {
            bb.put(buildField((short) 3, (short)32, md5.getBytes()));
        }

        return bb.array();
    }

    /**
     * ACK_DATA (type 2) lists the first seqLen ids with no field headers. Large ids use the marked
     * 4-byte form and others are plain shorts, so a short id must leave its top bit clear for the
     * parser to size it. One short and one long id give 3+2+4 = 9 bytes.
     */
    public static byte[] buildAckDataPacket(int[] seqIds, int seqLen)
    {
        int payLenLen = 3;///payload type + payload length

        if (logEnabled)
        {
            Log.d("Rlee", "****************Creating ACK_DATA Packet****************");
        }

        int ackDataLen = 0;
        for (int i=0; i<seqLen; ++i)
        {
            ackDataLen += (seqIds[i] > TransferConfig.maxShortSequenceId) ? 4 : 2;
            // Truncates the running total to signed 16-bit range on each step, since the packet
            // length is written as a short.
            ackDataLen = (short)ackDataLen;
        }

        Log.d("Rlee", "Calculated ack data length " + ackDataLen);
        payLenLen += ackDataLen;


        short adpLen = (short)payLenLen;

        ByteBuffer bb = ByteBuffer.allocate(adpLen);

        bb.put((byte) 2);
        bb.putShort(adpLen);

        for (int i=0; i<seqLen; ++i)
        {
            if (seqIds[i] > TransferConfig.maxShortSequenceId)
            {
                bb.put(encodeSequenceId(seqIds[i]));
            } else
            {
                bb.putShort((short)seqIds[i]);
            }

            if (logEnabled)
            {
                Log.d("Rlee", "Sequenece Id :" + seqIds[i] + " length: " + bb.array().length);
            }
        }

        return bb.array();
    }

    /**
     * CONFIRMATION (type 5) is the header plus one bare id, 5 or 7 bytes in all. For 4-byte ids
     * TransferConfig.useHighBitMarker picks the marked form or a plain int, and the parser must
     * read with the same setting.
     */
    public static byte[] buildConfirmationPacket(int seqId)
    {
	    int seqLen = (seqId <= TransferConfig.maxShortSequenceId) ? 2 : 4;
	    int payLenLen = seqLen + 3;

        ByteBuffer bb = ByteBuffer.allocate(payLenLen);
        bb.put((byte) 5);
        bb.putShort((short)payLenLen);

	    if (seqLen == 2)
	    {
		    bb.putShort((short)seqId);
	    } else
	    {
		    if (TransferConfig.useHighBitMarker) {
			    bb.put(encodeSequenceId(seqId));
		    } else {
			    bb.putInt(seqId);
		    }
	    }

        if (logEnabled)
        {
            Log.d("Rlee37", "****************Creating CONFIRMATION Packet****************");
            Log.d("Rlee37", "CONFIRMATION Packet sequence Id :" + seqId);
        }

        return bb.array();
    }

	/**
	 * Same layout and marker rule as buildConfirmationPacket; only the type byte differs.
	 */
	public static byte[] buildAckConfirmationPacket(int seqId)
	{
		int seqLen = (seqId <= TransferConfig.maxShortSequenceId) ? 2 : 4;
		int payLenLen = seqLen + 3;

		ByteBuffer bb = ByteBuffer.allocate(payLenLen);

		bb.put((byte) 6);
		bb.putShort((short)payLenLen);
		if (seqLen == 2)
		{
			bb.putShort((short)seqId);
		} else
		{
			if (TransferConfig.useHighBitMarker) {
				bb.put(encodeSequenceId(seqId));
			} else {
				bb.putInt(seqId);
			}
		}

		if (logEnabled)
		{
			Log.d("Rlee37", "****************Creating ACK_CONFIRMATION Packet****************");
			Log.d("Rlee37", "ACK_CONFIRMATION Packet sequence Id :" + seqId);
		}

		return bb.array();
	}

	// big-endian 4-byte sequence id with the high bit set to mark the long form
	private static byte[] encodeSequenceId(int seqId)
	{
		byte[] seqBytes =  new byte[4];

		seqBytes[3] = (byte) ((seqId) & 0xFF);
		seqBytes[2] = (byte) ((seqId >>> 8) & 0xFF);
		seqBytes[1] = (byte) ((seqId >>> 16) & 0xFF);
		seqBytes[0] = (byte) (((seqId >>> 24) & 0xFF) | 0x80);
		return seqBytes;
	}
}
