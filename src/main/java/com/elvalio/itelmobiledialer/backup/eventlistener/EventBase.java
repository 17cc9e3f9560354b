/*
 * Empty common supertype for event payloads such as BackupStatusData.
 */
package com.elvalio.itelmobiledialer.backup.eventlistener;

public abstract class EventBase {
}
