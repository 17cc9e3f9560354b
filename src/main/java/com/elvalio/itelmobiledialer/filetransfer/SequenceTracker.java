/*
 * Tracks which chunks of the current segment are still missing. It keeps a doubly linked list of
 * unreceived offsets, in ascending order, threaded through a fixed array of nodes. markReceived
 * unlinks an offset and lowers the remaining count, and resize reuses the array for the next
 * segment. Incoming sequences are global; subtracting segmentIndex × MAX_FRAGMENT converts them to
 * offsets.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

public final class SequenceTracker
{
	private int mSegmentIndex;
	private int mCapacity;
	/**
	 * Allocated once at construction, so every later segment must fit in it.
	 */
	private Node[] mBuffer = null;
	private int mHead;
	private int mTail;
	private int mTraverser;
	private int mRemaining;


	public SequenceTracker(int index, int size)
	{
		mBuffer = new Node[size];
		for(int i=0; i<mBuffer.length; i++) mBuffer[i] = new Node();
		reset(index, size);
	}

	public final synchronized void resize(int index, int length) throws ArrayIndexOutOfBoundsException
	{
		if(length>mBuffer.length) throw new ArrayIndexOutOfBoundsException("The new size must be less or equal to the initialized one");
		reset(index, length);
	}

	private synchronized void reset(int index, int size)
	{
		mSegmentIndex = index;
		mHead = 0;
		mTail = size-1;
		mTraverser = 0;
		mRemaining = size;
		mCapacity = size;


		// A single-node list: prev -1 marks the head and next -2 marks the tail.
		if(size==1)
		{
			mBuffer[0].prev = -1;
			mBuffer[0].next = -2;
			mBuffer[0].received = false;
			return;
		}
		for(int i=0; i<size; i++)
		{
			mBuffer[i].received = false;
			if(i == mHead)
			{
				mBuffer[i].prev = -1;
				mBuffer[i].next = (i+1);
			}
			else if(i == mTail)
			{
				mBuffer[i].prev = (i-1);
				mBuffer[i].next = -2;
			}
			else
			{
				mBuffer[i].prev = (i-1);
				mBuffer[i].next = (i+1);
			}
		}
	}

	public final synchronized void markReceived(int sequence) throws ArrayIndexOutOfBoundsException
	{
		// Sequences from earlier segments are ignored. Callers check isReceived first, because
		// each call lowers mRemaining even for an offset already marked.
		if ((sequence/FileTransfer.MAX_FRAGMENT) < mSegmentIndex)
		{
			Log.d("Jdoe","SequenceId from old segment so returning. The id :"+sequence);
			return;
		}
		// Converts a global sequence to a local offset: in segment 1, sequence 32770 becomes 2.
		sequence = sequence-(mSegmentIndex*FileTransfer.MAX_FRAGMENT);

		mRemaining--;
		mBuffer[sequence].received = true;
		// Removing the only node leaves head and tail pointing at it, with mRemaining at 0.
		if(sequence == mHead && sequence == mTail) return;
		if(sequence == mHead)
		{
			mBuffer[mBuffer[sequence].next].prev = -1;
			mHead = mBuffer[sequence].next;
		}
		else if(sequence == mTail)
		{
			mBuffer[mBuffer[sequence].prev].next = -2;
			mTail = mBuffer[sequence].prev;
		}
		else
		{
			if(sequence>mHead || sequence<mTail)
			{
				// With 0 ↔ 1 ↔ 2, marking 1 links 0 directly to 2.
				mBuffer[mBuffer[sequence].next].prev =  mBuffer[sequence].prev;
				mBuffer[mBuffer[sequence].prev].next =  mBuffer[sequence].next;
			}
		}
	}

	public final synchronized int getHead()
	{
		return mHead;
	}

	public final synchronized void rewind()
	{
		mTraverser = mHead;
	}

	public final synchronized int advance() throws ArrayIndexOutOfBoundsException
	{
		// Returns -2 once it moves past the tail.
		mTraverser = mBuffer[mTraverser].next;
		return mTraverser;
	}

	public final synchronized int getRemaining()
	{
		return mRemaining;
	}

	public final synchronized boolean isReceived(int sequence) throws ArrayIndexOutOfBoundsException
	{
		if ((sequence/FileTransfer.MAX_FRAGMENT) < mSegmentIndex)
		{
			Log.d("Jdoe","SequenceId from old segment so returning. The id :"+sequence);
			return true;
		}
		sequence = sequence - (mSegmentIndex*FileTransfer.MAX_FRAGMENT);
		// Offsets outside the segment count as received, so callers skip them.
		if(sequence>=0 && sequence<getCapacity())
			return mBuffer[sequence].received;
		Log.d("Jdoe","This sequenceId should not yet been received :| ");
		return true;
	}

	private synchronized int getCapacity()
	{
		return mCapacity;
	}

	final class Node
	{
		public boolean received = false;
		public int next = 0;
		public int prev = 0;
	}
}
