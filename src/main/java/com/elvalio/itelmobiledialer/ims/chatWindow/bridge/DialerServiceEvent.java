/*
 * The kinds of change the dialer service broadcasts through DialerEventBus.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.bridge;

public enum DialerServiceEvent {
    GroupInfoUpdate,
    GroupLeftOrJoined,
    CallRecordInfoUpdated
}
