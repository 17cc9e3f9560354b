/*
 * Copies rows from the device call log into the app's log table and reads that table back newest
 * first. init, called from DialerDatabase.init, sets the shared handles and logger and must come
 * first. copyCallLogChunk walks a cursor supplied by the caller. It starts at a given position and
 * handles at most a given number of rows. Each row is converted and then inserted with one
 * compiled statement. The return value is the number of rows visited, so startFrom plus that
 * number is where the next chunk begins.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.CallLog;

import com.elvalio.itelmobiledialer.util.NetworkUtil;

/**
 * Handles call log related queries.
 */
public final class CallLogDb {

    public static SQLiteDatabase writeDb;
    public static XLogger logger;
    static SQLiteDatabase readDb;

    static void init() {
        readDb = DialerDatabase.dbHelper.getReadableDatabase();
        writeDb = DialerDatabase.dbHelper.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XCallLog", XLogger.LogLevel.INFO);
    }

    public static final class CallLogQueries {

        public CallLogQueries() {

        }

        /**
         * Grouping by _id leaves one row per entry; rows come sorted by date descending.
         */
        public static Cursor queryAllCalls() {
            return CallLogDb.readDb.query("log", null, null, null, "_id",
                    null, "date desc");
        }

        /**
         * The filter compares type with the platform's outgoing constant, passed as text.
         */
        public static Cursor queryOutgoingCalls() {
            return CallLogDb.readDb.query("log", null, "type=?",
                    new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)},
                    "_id", null, "date desc");
        }
    }

    /**
     * Copies specific number of entries from device db based on starting point.
     */
    public static final class CallLogWriter {

        public CallLogWriter() {

        }

        /**
         * Copies numbers from device database
         *
         * @param callLogCursor the cursor to iterate through
         * @param startFrom     the position to start
         * @param iterateCount  count
         * @return iterated count
         */
        public static int copyCallLogChunk(Cursor callLogCursor, int startFrom, int iterateCount) {
            logger.log("processCallLogChunk: startFrom = " + startFrom + " endAt = " + iterateCount);
            int iterated = 0;
            // One statement is compiled per chunk and rebound for each row; it is closed only when
            // the start position was valid.
            SQLiteStatement insertCall = CallLogDb.writeDb.compileStatement(
                    "INSERT INTO log (number,type,duration,date,callType,processed_number,native_call_id) VALUES (?, ?, ?, ?, ?,?,?)");

            // If startFrom is negative or past the end, nothing is inserted and 0 is returned.
            if (callLogCursor.moveToPosition(startFrom)) {
                do {
                    try {
                        String number = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls.NUMBER));
                        String date = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls.DATE));
                        /* Multiply by 1000 to insert as millisecond */
                        String duration = "" + Long.parseLong(callLogCursor.getString(
                                callLogCursor.getColumnIndex(CallLog.Calls.DURATION))) * 1000;
                        int type = callLogCursor.getInt(callLogCursor.getColumnIndex(CallLog.Calls.TYPE));
                        String callIdFromDeviceLog = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls._ID));
                        /* Map device call types to the app's log types, others are kept */
                        if (type == CallLog.Calls.INCOMING_TYPE) {
                            // Incoming becomes 1, outgoing 0 and missed 2; any other platform type
                            // is stored unchanged.
                            type = 1;
                        } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                            type = 0;
                        } else if (type == CallLog.Calls.MISSED_TYPE) {
                            type = 2;
                        }

                        insertCall.bindString(1, number);
                        insertCall.bindString(2, String.valueOf(type));
                        insertCall.bindString(3, duration);
                        insertCall.bindString(4, date);
                        // Every row copied by this method gets callType "2".
                        insertCall.bindString(5, "2");


                        // bindString rejects null, so an invalid number or a null result is stored
                        // as an empty string; a null raw number throws at bindString(1) and the
                        // row is skipped.
                        String processedNumber = null;
                        if (NetworkUtil.isValidNumber(number)) {
                            processedNumber = NetworkUtil.getProcessedNumber(number);
                        }

                        if (processedNumber == null) {
                            processedNumber = "";
                        }
                        insertCall.bindString(6, processedNumber);
                        // String.valueOf turns a null device id into the text "null" instead of
                        // failing the bind.
                        insertCall.bindString(7, String.valueOf(callIdFromDeviceLog));
                        insertCall.execute();
                        insertCall.clearBindings();
                    } catch (Exception e) {
                        // A failing row, for example a duration that is not a number, is only
                        // logged, and it still counts toward iterated.
                        logger.log(e.getLocalizedMessage());
                    }

                    ++iterated;
                    // Every 500 rows, other threads waiting on the database may take it; this has
                    // an effect only while a transaction is open.
                    if (iterated % 500 == 0) {
                        CallLogDb.writeDb.yieldIfContendedSafely();
                    }
                } while (callLogCursor.moveToNext() && iterated < iterateCount);
                insertCall.close();
            } else {
                logger.log("moving to " + startFrom + " has been failed");
            }
            // The count includes rows that failed. For example, startFrom 1000 and iterateCount
            // 500 visit positions 1000 to 1499 and return 500 when that many rows exist.
            return iterated;
        }
    }
}
