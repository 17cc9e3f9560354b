/*
 * Keeps one UDP file receiver per call ID and drives its whole life. startReceiving builds a
 * FileReceiver, binds its socket on a background thread, starts its threads and records a pending
 * message in the database. The receiver's callback later reports the outcome: it updates the
 * message's delivery status, removes the call and the map entry, and releases the Wi-Fi lock taken
 * at start. Both startReceiving and the callbacks guard the map with this object's monitor.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Timer;

public final class FileReceiveManager 
{
	/**
	 * Receivers keyed by call ID. An entry lives from startReceiving until the matching callback
	 * removes it, so a second start for the same call is ignored in between.
	 */
	HashMap<String, FileReceiver> receivers = new HashMap<String, FileReceiver>();
	SIPProvider sipProvider;
	boolean receiving = false;
	/**
	 * Full-mode Wi-Fi lock held while a transfer runs. Either callback releases it, and so does a
	 * failure during setup.
	 */
	WifiManager.WifiLock wifiLock;

	public FileReceiveManager(SIPProvider sipProvider) 
	{
		this.sipProvider = sipProvider;
		wifiLock=((WifiManager)sipProvider.dialerService.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "DialerPref");
	}
	
	public final synchronized boolean hasReceiver(String callId)
	{
		return receivers.containsKey(callId);
	}
	
	/**
	 * Does nothing when destAddress is null or the call already has a receiver. The method runs
	 * under the monitor, so a concurrent start for the same call ID sees the earlier entry.
	 */
	public final synchronized void startReceiving(final FileInfo fileInfo, final int localPort, final InetSocketAddress destAddress, final String number, final String callId, final String subject)
	{
        Log.e("file is being ", "received");
		if (destAddress != null && receivers.get(callId) == null)
		{
			Log.i("FileReceiverQueue", "File receiving started :  CallID: " + callId + " Subject : " + subject);
			receiving=true;
			try
			{
				// A failed acquire is only logged, and the transfer goes on without the lock.
				wifiLock.acquire();
			} catch (Exception e)
			{
				Log.e("DialerPref", "WifiLock: ", e);
			}
            try
            {
                // The receiver is put in the map before its socket exists, so both the callbacks
                // and the setup thread below can find it by call ID.
                receivers.put(callId, new FileReceiver(fileInfo, localPort, destAddress, new FileReceiver.Callback()
                {

                    @Override
                    public void onComplete()
                    {
                        Log.i("FileReceiverQueue", "onFileReceived :  CallID: " + callId);
                        try
                        {
                            receiving = false;
                            FileReceiver receiver;
                            // The monitor is held only for the map lookup and the removal, so
                            // stopping the receiver and the database work do not block
                            // startReceiving.
                            synchronized (FileReceiveManager.this)
                            {
                                receiver = receivers.get(callId);
                            }

                            if (receiver != null)
                            {
                                receiver.stop();
                                new File(receiver.getFilePath());
                                sipProvider.dialerService.stopDialogues();
                                DataHelper dh = DataHelper.getInstance(sipProvider.dialerService);
                                dh.updateMessageDeliveryStatus(callId, 200);
                                synchronized (FileReceiveManager.this) { receivers.remove(callId); }
                                sipProvider.removeCall(callId);

                                sipProvider.dialerService.showNotification(number, "You have received a file.", "", 0, 0, false, -1);
                            }

                            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure()
                    {
                        Log.i("FileReceiverQueue", "onFileTransferFailed :  CallID: " + callId);
                        try
                        {
                            receiving = false;
                            FileReceiver receiver;
                            synchronized (FileReceiveManager.this)
                            {
                                receiver = receivers.get(callId);
                            }

                            if (receiver != null)
                            {
                                receiver.stop();
                                new File(receiver.getFilePath());
                                sipProvider.dialerService.stopDialogues();
                                DataHelper dh = DataHelper.getInstance(sipProvider.dialerService);
                                dh.updateMessageDeliveryStatus(callId, 404);
                                dh.deleteMessage(number, callId);
                                synchronized (FileReceiveManager.this) { receivers.remove(callId); }
                                sipProvider.removeCall(callId);
                            }
                            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }));


                // Read back from the map so the thread below works on the same instance the
                // callbacks will look up.
                final FileReceiver receiver = receivers.get(callId);

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Log.d("FileReceiver", "Creating and connecting socket");
                            receiver.socket = null;
                            int portOffset = 0;
                            // For a non-negative seed the first port lies in 30000–30999. A seed
                            // of 4321 tries 30321, then 30322, and so on until one binds.
                            int basePort = NetworkUtil.getPortSeed() % 1000 + 30000;
                            // Tries consecutive ports until one can be bound
                            while (receiver.socket == null)
                            {
                                try
                                {
                                    receiver.socket = new DatagramSocket(basePort + portOffset++);
                                    // The one-second timeout paces the packet thread: each timeout
                                    // resends the dummy packet and counts toward its 30-timeout
                                    // limit.
                                    receiver.socket.setSoTimeout(1000);
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            Log.i("FileReceiver", "Socket Created at : " + receiver.socket.getLocalSocketAddress().toString());
                            // receiving must be true before socketThread starts, or its loop exits
                            // at once. The timer then stops that loop after 5 seconds if no packet
                            // has arrived first.
                            receiver.receiving = true;
                            receiver.socketThread.start();
                            receiver.timer = new Timer();
                            receiver.timer.schedule(new TimeoutTask(receiver), 5 * 1000);
                            receiver.receiverThread = new Thread(receiver.new PacketReceiver(receiver.file));
                            receiver.receiverThread.start();
                        } catch (Exception e)
                        {
                            Log.e("FileReceiver", "Socket exeption inside Start receiving function");
                            e.printStackTrace();
                        }
                    }
                }).start();

                // Records the incoming file as a message with delivery status 150 until a callback
                // sets 200 or 404. It is saved without waiting for the socket thread above.
                MessageEntry msg = new MessageEntry();
                msg.time = System.currentTimeMillis();
                msg.number = number;
                msg.groupId = "";
                msg.content = "sendFILE:{{{" + receivers.get(callId).getFilePath() + ":::::" + subject + "}}}";
                msg.filePath = receivers.get(callId).getFilePath();
                msg.type = 1;
                msg.callerId = callId;
                msg.deliveryStatus = 150;
                DataHelper.getInstance(sipProvider.dialerService).saveMessage(msg, true);
            }
        catch (Exception e)
            {
                e.printStackTrace();
                // Reached, for example, when the receiver's constructor cannot parse the file
                // size; in that case nothing was put in the map.
                if (wifiLock.isHeld()) wifiLock.release();
            }
	   }
	}
}
