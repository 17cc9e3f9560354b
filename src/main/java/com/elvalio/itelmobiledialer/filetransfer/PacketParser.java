/*
 * Decodes the packets built by PacketBuilder. getPayloadType and getPayloadLength read the 3-byte
 * header, and the length they return is what the per-type parsers take as payLen. The parsers stay
 * within the array and, for the field-walking ones, within the smaller of payLen and the array
 * size. Missing or malformed parts yield defaults (0, null or a shorter array) instead of
 * exceptions. 4-byte sequence ids go through readSequenceId, with the high-bit marker set by
 * TransferConfig.useHighBitMarker, except in ACK_DATA, where the marker is always expected.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

public final class PacketParser
{
    public static boolean logEnabled = true;

    /**
     * Returns the unsigned first byte when it is a known type from 1 to 6, or -101 for an empty
     * array or any other value; the switch below only chooses a log label.
     */
    public static int getPayloadType(byte[] data)
    {
        if (data.length == 0)
        {
            return -101;
        }

        int payloadType = 0xFF & data[0];

        // isInvalid is true exactly for unknown types, which take the -101 branch.
        boolean isInvalid = !(payloadType == 1 || payloadType == 2 ||
            payloadType == 3 || payloadType == 4 ||
            payloadType == 5 || payloadType == 6);

        if (isInvalid)
        {
            if (logEnabled)
            {
                Log.d("Rlee", "Payload type not valid");
            }
            return -101;
        }

        if (logEnabled)
        {
            String payload = null;
            switch (payloadType)
            {
                case 1:
                    payload = "PAYLOAD_TYPE_DATA";
                    break;
                case 2:
                    payload = "PAYLOAD_TYPE_ACK_DATA";
                    break;
                case 3:
                    payload = "PAYLOAD_TYPE_ASK";
                    break;
                case 4:
                    payload = "PAYLOAD_TYPE_ECHO";
                    break;
                case 5:
                    payload = "PAYLOAD_TYPE_CONFIRMATION";
                    break;
                case 6:
                    payload = "PAYLOAD_TYPE_ACK_CONFIRMAIION";
                    break;
                default:
                    break;
            }
            Log.d("Rlee", "Payload type :" + payload);
        }

        return payloadType;
    }

    /**
     * Reads bytes 1 and 2 as an unsigned big-endian length from 0 to 65535; the array needs at
     * least three bytes or indexing throws. Example: 0x00 0x6F gives 111.
     */
    public static int getPayloadLength(byte[] data)
    {
        int len = (0xFF & data[1]) << 8;
        len |= 0xFF & data[2];

        if (logEnabled)
        {
            Log.d("Rlee", "Payload Length : " + len);
        }

        return len;
    }

    /**
     * Walks the fields after the 3-byte header. A field that is left out keeps its default, so the
     * chunk may hold sequence 0, a null message or null data, and a repeated field overwrites the
     * earlier value.
     */
    public static FileReceiver.Chunk parseDataPacket(int payLen, byte[] dataBytes)
    {
	    if (logEnabled)
	    {
		    Log.d("Rlee", "*******************Parsing DATA Packet********************");
	    }

        int seqId = 0;
	    String md5String = null;
        byte[] data = null;
        int i = 3;
        // Bounding by both the declared length and the array size keeps a truncated buffer, or one
        // with trailing bytes, from being read out of range.
        int end = Math.min(payLen, dataBytes.length);

        while(i + 3 <= end)
        {
            int ptype = 0xFF & dataBytes[i++];
            int tfLen = (0xFF & dataBytes[i++]) << 8;
            tfLen |= 0xFF & dataBytes[i++];
            // A field whose body would run past the end stops the walk, so that field and anything
            // after it are dropped.
            if (i + tfLen > end)
            {
                break;
            }
            if (ptype == 1)
            {
                if (tfLen == 2)
                {
                    seqId = (0xFF & dataBytes[i++]) << 8;
                    seqId |= 0xFF & dataBytes[i++];
                }
                else if (tfLen == 4)
                {
	                seqId =readSequenceId(TransferConfig.useHighBitMarker, dataBytes, i);
                    i += 4;
                }

                if (logEnabled)
                {
                    Log.d("Rlee", "Data packet sequence ID : " + seqId);
                }
            }
            else if (ptype == 3)
            {
		        // Decoded with the platform default charset.
		        md5String = new String(dataBytes, i, tfLen);
                i += tfLen;

                if (logEnabled)
                {
                    Log.d("Rlee", "Data packet  MD5 String : " + md5String);
                }
            }
            else if (ptype == 2)
            {
                data = new byte[tfLen];
                System.arraycopy(dataBytes, i, data, 0, tfLen);
                i += tfLen;

                if (logEnabled)
                {
                    Log.d("Rlee", "Data packet  Data length : " + tfLen);
                }
            }
        }

        FileReceiver.Chunk chunk = new FileReceiver.Chunk();
        chunk.sequence = seqId;
        chunk.message = md5String;
        chunk.data = data;

        return chunk;
    }

    /**
     * ACK_DATA holds bare ids back to back, so a first pass only sizes the result. An id whose
     * first byte has its top bit set takes 4 bytes, otherwise 2, and an id cut off by the limit is
     * not counted. The second pass then decodes exactly count ids.
     */
    public static int[] parseAckDataPacket(int payLen, byte[] dataBytes)
    {
        int i = 3;
        int count = 0;
        int length = 3;

        int limit = Math.min(payLen, dataBytes.length);

        while (length < limit)
        {
            int size;
            ///High bit set: 4-byte sequence id
            if (((dataBytes[length] >>> 7) & 1) == 1)
            {
                size = 4;
            } else///otherwise 2-byte sequence id
            {
                size = 2;
            }
            if (length + size > limit)
            {
                break;
            }
            length += size;
            count++;
        }
        int[] sequenceIds = new int[count];

        if (logEnabled)
        {
            Log.d("Rlee", "******************Parsing ACK_DATA Packet******************");
            Log.d("Rlee", "Number of ack data sequenceId received " + count);
        }

        for (int j=0; j<count; ++j)
        {
            ///High bit set: 4-byte sequence id
            if (((dataBytes[i] >>> 7) & 1) == 1)
            {
                // Always decodes with the marker, matching buildAckDataPacket, which always uses
                // encodeSequenceId. Example: bytes 00 0A 80 01 11 70 give ids 10 and 70000.
                sequenceIds[j] = readSequenceId(true, dataBytes, i);
                i += 4;
            }
            else///otherwise 2-byte sequence id
            {
                sequenceIds[j] = (0xFF & dataBytes[i++]) << 8;
                sequenceIds[j] |= 0xFF & dataBytes[i++];
            }

            if (logEnabled)
            {
                Log.d("Rlee", "Received Ack data sequenceID " + sequenceIds[j]);
            }
        }

        return sequenceIds;
    }

    /**
     * Takes the id width from payLen (5 bytes means a 2-byte id, 7 bytes a 4-byte one) and decodes
     * it only for logging. Nothing is returned, and any other width leaves the id at 0.
     */
    public static void parseAskPacket(int payLen, byte[] dataBytes)
    {
        int seqLen = payLen - 3;
        int seqId = 0;

        if (seqLen == 2 && dataBytes.length >= 5)
        {
            seqId = (0xFF & dataBytes[3]) << 8;
            seqId |= 0xFF & dataBytes[4];
        }
        else if (seqLen == 4 && dataBytes.length >= 7)
        {
	        seqId = readSequenceId(TransferConfig.useHighBitMarker, dataBytes, 3);
        }

        if (logEnabled)
        {
            Log.d("Rlee37", "*****************Parsing ASK Packet*******************");
            Log.d("Rlee37", "Received Ask packet sequenceId length :" + seqLen + "\nAsk packet sequenceId :" + seqId);
        }
    }

    /**
     * Same decoding as parseAskPacket, but returns the id. A result of 0 means either a real id 0
     * or an unexpected width or short buffer.
     */
    public static int parseConfirmationPacket(int payLen, byte[] dataBytes)
    {
        int seqLen = payLen - 3;
        int seqId = 0;

        if (seqLen == 2 && dataBytes.length >= 5)
        {
            seqId = (0xFF & dataBytes[3]) << 8;
            seqId |= 0xFF & dataBytes[4];
        } else if (seqLen == 4 && dataBytes.length >= 7)
        {
	        seqId = readSequenceId(TransferConfig.useHighBitMarker, dataBytes, 3);
        }

        if (logEnabled)
        {
            Log.d("Rlee37", "**************Parsing CONFIRMATION Packet****************");
            Log.d("Rlee37", "Confirmation packet sequenceId length :" + seqLen + "\nConfirmation packet sequenceId :" + seqId);
        }

        return seqId;
    }

	/**
	 * Identical to parseConfirmationPacket apart from the log text.
	 */
	public static int parseAckConfirmationPacket(int payLen, byte[] dataBytes)
	{
		int seqLen = payLen - 3;
		int seqId = 0;

		if (seqLen == 2 && dataBytes.length >= 5)
		{
			seqId = (0xFF & dataBytes[3]) << 8;
			seqId |= 0xFF & dataBytes[4];
		} else if (seqLen == 4 && dataBytes.length >= 7)
		{
			seqId = readSequenceId(TransferConfig.useHighBitMarker, dataBytes, 3);
		}

		if (logEnabled)
		{
			Log.d("Rlee37", "*************Parsing ACK_CONFIRMATION Packet**************");
			Log.d("Rlee37", "Ack Confirmation packet sequenceId length :" + seqLen + "\nAck Confirmation packet sequenceId :" + seqId);
		}

		return seqId;
	}

	// reads a big-endian 4-byte sequence id, dropping the high-bit marker when hasMarker is set
	private static int readSequenceId(boolean hasMarker, byte[] data, int i) {
		// Shifts in four big-endian bytes. With the marker, the top byte keeps only 7 bits, so the
		// result is never negative (80 00 01 00 gives 256). Without it, a set top bit yields a
		// negative int.
		int result;
		if (hasMarker) {
			result = ((0x7F & data[i++]) << 8);
			result = (result | (0xFF & data[i++])) << 8;
			result = (result | (0xFF & data[i++])) << 8;
			result = (result | (0xFF & data[i++]));
		}
		else {
			result = ((0xFF & data[i++]) << 8);
			result = (result | (0xFF & data[i++])) << 8;
			result = (result | (0xFF & data[i++])) << 8;
			result = (result | (0xFF & data[i++]));
		}

		return result;
	}
}
