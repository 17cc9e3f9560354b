/*
 * Creates the shared database helper once and then runs every table helper's setup in this
 * package. Those helpers read dbHelper and contentResolver in their own init methods. So both
 * fields are set before anything else: XUriChangeNotifier.init copies contentResolver, and the
 * table classes open handles from dbHelper. The nested classes pass caller-id message queries on
 * to MessageDatabase and GroupMessageDatabase.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.database.DialerDatabaseHelper;

public final class DialerDatabase {

    static DialerDatabaseHelper dbHelper;

    public static ContentResolver contentResolver;

    public DialerDatabase() {

    }

    public static void init(Context context) {
        // Later calls do nothing, even with a different Context.
        if (dbHelper == null) {
            dbHelper = new DialerDatabaseHelper(context, "mobiledialer.db");
            contentResolver = context.getContentResolver();

            XReloader.init(context);
            XUriChangeNotifier.init();

            MessageDatabase.initialize();
            ContactDatabase.open();
            GroupMessageDatabase.open();
            GroupDatabase.open();
            SubscriberDatabase.initialize();
            CallLogDb.init();
            BlockContacts.init();
            CompositeDb.init();
            XBroadcaster.init(context);
            ConfideDb.init();
            MessageStatusDatabase.initialize();
            GroupMessageEligibilityDatabase.open();
        }
    }

    public static final class NumberQueries {

        public NumberQueries() {
        }

        public static final class NumberCursors {
            public NumberCursors() {
            }

            /**
             * Reads single-chat messages for the caller id.
             */
            public static Cursor queryMessagesByCaller(String callerId) {
                return MessageDatabase.MessageQuery.getMessagesByCaller(callerId);
            }
        }
    }

    public static final class ContactQueries {
        public ContactQueries() {
        }

        public static final class ContactCursors {
            public ContactCursors() {
            }

            /**
             * Reads group messages for the caller id.
             */
            public static Cursor queryMessagesByCaller(String callerId) {
                return GroupMessageDatabase.GroupMessageQuery.queryMessagesByCaller(callerId);
            }
        }
    }
}
