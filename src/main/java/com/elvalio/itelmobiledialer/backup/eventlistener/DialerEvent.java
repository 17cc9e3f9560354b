/*
 * Kinds of event passed through EventDispatcher; the backup code here sends only
 * BackUpOperationStatus.
 */
package com.elvalio.itelmobiledialer.backup.eventlistener;

public enum DialerEvent
{
    MuteOrUnMuteChangeEvent,
    BlockStatusChangeEvent,
    SubscriberUpdatedEvent,
    SubscriberTableLoaded,
    BackUpOperationStatus,
    Message200OkFoundFromServer,
}
