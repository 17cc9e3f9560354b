/*
 * Collects the parts of multipart messages under their timestamp until all have arrived. put
 * stores each part and remembers the first call ID seen for that timestamp. getMessage joins the
 * current edit's parts in sequence order. checkCompletion clears both maps once the part count
 * matches. Because a successful checkCompletion removes the parts, getMessage for that timestamp
 * has to run before it.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.MultiMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MultiPartMessages implements Serializable
{
    public MultiMap <Long, MyMessage> map;
    private HashMap<Long, String> timeStampToCallIDMap;
    public MultiPartMessages()
    {
        map = new MultiMap<Long, MyMessage>();
        timeStampToCallIDMap = new HashMap<>();
    }
    public void put (Long timeStamp, int sequenceNumber, ByteArray message, String callID, int editCount)
    {
        MyMessage msg = new MyMessage(sequenceNumber, message, callID, editCount);
        map.put(timeStamp, msg);
        // The first part's call ID is kept, and later parts carrying other IDs do not replace it.
        if(!timeStampToCallIDMap.containsKey(timeStamp))
        {
            timeStampToCallIDMap.put(timeStamp, callID);
        }
    }
    public boolean isAvailable(Long timeStamp)
    {
        return map.containsKey(timeStamp);
    }
    public ByteArray getMessage(Long timeStamp, int editCount)
    {
        ByteArray message;
        List<MyMessage> l = map.get(timeStamp);

        // drop parts from older edits
        for(int i=(l.size()-1);i>=0;i--)
        {
            if(l.get(i).editCount < editCount)
            {
                l.remove(i);
            }
        }

        // Sorts by MyMessage.compareTo, so parts with sequences 3, 1 and 2 are joined as 1, 2, 3.
        Collections.sort(l);
        message = new ByteArray(l.size()*1024);
        for (MyMessage myMsg : l)
        {
            message.append(myMsg.message);
        }
        return message;
    }
    public String getCallId(String tempCallId, long timeStamp)
    {
        List<MyMessage> l = map.get(timeStamp);
        // With no stored parts, the temporary ID is recorded, replacing any earlier one, and is
        // returned again for later calls while that timestamp has an entry.
        if(l == null || l.size() == 0)
        {
            timeStampToCallIDMap.put(timeStamp, tempCallId);
            return tempCallId;
        }
        else if(timeStampToCallIDMap.containsKey(timeStamp))
        {
            return timeStampToCallIDMap.get(timeStamp);
        }
        else
        {
            return l.get(0).callId;
        }
    }

    public boolean checkCompletion(Long timeStamp,int numberOfSMS)
    {
        if(map.get(timeStamp).size() == numberOfSMS)
        {
            map.remove(timeStamp);
            Log.i("MultipartTest","From Map removed for timestamp "+timeStamp);
            if(timeStampToCallIDMap.containsKey(timeStamp))
            {
                timeStampToCallIDMap.remove(timeStamp);
                Log.i("MultipartTest","From timeStampToCallIDMap removed for timestamp "+timeStamp);
            }
            return true;
        }
        else return false;
    }

    /**
     * One received part: its sequence number within the message, its bytes, its call ID and the
     * edit it belongs to.
     */
    class MyMessage implements Serializable,Comparable<MyMessage>
    {
        int sequence, editCount;
        ByteArray message;
        String callId;

        MyMessage(int sequence,ByteArray message,String callId, int editCount)
        {
            this.sequence = sequence;
            this.message = message;
            this.callId = callId;
            this.editCount = editCount;
        }
        public int compareTo(MyMessage o) {
            return this.sequence - o.sequence;
        }
    }
}
