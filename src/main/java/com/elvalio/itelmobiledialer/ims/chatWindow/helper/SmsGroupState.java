package com.elvalio.itelmobiledialer.ims.chatWindow.helper;

import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;

/**
 * The conversation the chat window shows, as the rows and menus read it. The chat window sets it
 * when it opens.
 */
public final class SmsGroupState {
    /** The contact's number, or the group id. */
    public static String currentNumber;
    /** The group id of a group chat, else the contact's number; message rows are deleted under it. */
    public static String chatId;
    /** The number an SMS from a one-to-one chat goes to. */
    public static String recipientNumber;
    /** Null unless a group chat is open. */
    public static Group currentGroup;
}
