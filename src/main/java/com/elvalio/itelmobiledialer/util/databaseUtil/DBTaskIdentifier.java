package com.elvalio.itelmobiledialer.util.databaseUtil;

/**
 * The reads DbTaskRunner runs: a group's row by its id, a message by its ocid.
 */
public enum DBTaskIdentifier {
    ReadGroupById,
    ReadMessageByOCID
}
