/*
 * Two constants naming broadcast receiver kinds: MESSAGE and SIGNAL.
 */
package com.elvalio.itelmobiledialer.braodcast;

public enum  BroadCastReceiverType
{
    MESSAGE,SIGNAL
}
