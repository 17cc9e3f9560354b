/*
 * Fires 5 seconds after setup: it stops the receiver's dummy-packet loop by clearing receiving,
 * then cancels and drops the timer.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask 
{

	final FileReceiver receiver;
	
	TimeoutTask(FileReceiver receiver) 
	{
		this.receiver = receiver;
	}

	@Override
	public final void run() 
	{
		receiver.receiving = false;

		if(receiver.timer!=null)
        {
            receiver.timer.cancel();
            receiver.timer=null;
        }
		
	}

}
