/*
 * Orders Message objects by timestamp. When timestamps are equal and both messages are multipart,
 * it compares the number before the slash in multiPartNumber, so "2/3" sorts before "3/3". Any
 * other tie counts as equal.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import java.util.Comparator;

public final class MessageComparator implements Comparator {

    public final int compare(Object o1, Object o2){

        Message m1 = (Message)o1;
        Message m2 = (Message)o2;
        if(m1.timeStamp!=m2.timeStamp)
        {
            return Long.compare(m1.timeStamp, m2.timeStamp);
        }
        else if(m1.isMultiPart()&& m2.isMultiPart())
        {
            int seq1 = Integer.parseInt(m1.multiPartNumber.split("/")[0]);
            int seq2=Integer.parseInt(m2.multiPartNumber.split("/")[0]);
            if(seq1 == seq2)
                return 0;
            else
                return seq1 - seq2;

        }
        else
            return 0;
    }
}
