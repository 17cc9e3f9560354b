/*
 * Creates and migrates the app's SQLite schema for call logs, SMS logs, subscribers, chat and
 * group messages, top-up and mobile-money logs, and later tables. onCreate builds the base tables
 * and then replays onUpgrade from 0, so a fresh file and an old file both reach the final layout
 * through the same numbered steps. onUpgrade walks one version at a time and records each finished
 * step with setVersion. Steps that restructure a table go through recreateTable or
 * recreateTableWithColumnAt, which copy rows through a "_temp" table. clearAllTables is a static
 * helper that empties a fixed set of tables on a database handed in by the caller.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.PreferenceStore;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper subclass whose version number 45 appears twice, as the literal passed to super
 * and as DATABASEVERSION; a new migration step needs a new case in onUpgrade and both numbers
 * raised together.
 */
public final class DialerDatabaseHelper extends SQLiteOpenHelper {

    private String logTag = "DataBaseOpenHelper";
    /**
     * Written into the schema as the literal DEFAULT of burn_message_info.burn_timer_index when
     * step 5 creates that table, so changing it later only affects databases that have not yet run
     * step 5.
     */
    int burnTimerIndex = 1073741820;
    /**
     * Target version for the onUpgrade call made from onCreate; it must match the literal 45 given
     * to super in the constructor, or a fresh database would be migrated to a different version
     * than the one the framework records.
     */
    private int DATABASEVERSION = 45;
    private String databaseName;

    /**
     * The name is handed to SQLiteOpenHelper, which opens or creates the file of that name; the
     * null argument selects the default cursor factory.
     */
    public DialerDatabaseHelper(Context context, String DATABASENAME) {
        super(context, DATABASENAME, null, 45);
        databaseName = DATABASENAME;
    }

    /**
     * Called by SQLiteOpenHelper only when the stored version is 0, meaning the file has no schema
     * yet.
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
        Log.e(logTag, "onCreate DB Version: " + database.getVersion());
        // All eight statements use "if not exists", so running them over a database that already
        // holds these tables leaves existing rows alone; tables such as contacts,
        // burn_message_info or block are created only by the migration steps below.
        database.execSQL("create table if not exists log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)");
        database.execSQL("create table if not exists sms_log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, content text not null)");
        database.execSQL("create table if not exists subscriber(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text, subscriberimagehash text)");
        database.execSQL("create table if not exists messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
        database.execSQL("create table if not exists topuplog(_id integer primary key autoincrement, topupid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");
        database.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
        database.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
        database.execSQL("create table if not exists mobilemoneylog(_id integer primary key autoincrement, transactionid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");
        // On a fresh file the framework reports version 0 here, so this branch replays the whole
        // migration history on top of the base tables just created.
        if (database.getVersion() == 0) {
            Log.i(logTag, "onCreate user is using a very old version... he needs to upgrade to the latest version");
            // With oldVersion 0 and DATABASEVERSION 45 the loop runs newVersion 1 through 45; step
            // 1 has no case and only records version 1, and steps 2 to 45 add the columns and
            // tables the statements above lack.
            onUpgrade(database, 0, DATABASEVERSION);
        }

    }

    /**
     * Delegates to SQLiteOpenHelper, which returns the name passed to the constructor; final keeps
     * subclasses from changing it.
     */
    @Override
    public final String getDatabaseName() {
        return super.getDatabaseName();
    }

    /**
     * Applies each numbered step between oldVersion and currentVersion in ascending order. Each
     * step assumes the schema left by every earlier step, so steps must never be reordered, and a
     * new change belongs in a new case rather than an edited old one.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int currentVersion) {
        Log.i(logTag, "onUpgrade oldVersion: " + oldVersion + " newVersion: " + currentVersion);
        // Shared by several steps as parallel name and type lists; index i of ColumnList pairs
        // with index i of ColumnTypeList, so both lists must always be filled in lockstep.
        ArrayList<String> ColumnList = null;
        ArrayList<String> ColumnTypeList = null;
        // A call with currentVersion equal to or below oldVersion does nothing here.
        if (currentVersion > oldVersion) {
            // Example: oldVersion 38 and currentVersion 45 give seven iterations with newVersion
            // 39, 40, 41, 42, 43, 44 and 45.
            for (int i = oldVersion; i < currentVersion; i++) {
                int newVersion = i + 1;
                try {
                    // Skips a step whose number is already stored in the file, so a step that has
                    // run and been recorded by setVersion is not applied twice when the loop
                    // covers it again.
                    if (database.getVersion() < newVersion) {
                        switch (newVersion) {
                            // Renames the time column of log, sms_log and topuplog to date. Each
                            // table is first rebuilt with "time" in its layout, then rebuilt again
                            // with the column at a given index renamed.
                            case 2:
                                Log.i(logTag, "migrating to version 2");
                                // Column order here becomes the column order of the rebuilt log
                                // table; index 3 is "time", which the second rebuild of log below
                                // renames.
                                ColumnList = new ArrayList<String>();
                                ColumnTypeList = new ArrayList<String>();

                                ColumnList.add("_id");
                                ColumnTypeList.add("integer primary key autoincrement");
                                ColumnList.add("number");
                                ColumnTypeList.add("text not null");
                                ColumnList.add("type");
                                ColumnTypeList.add("integer not null");
                                ColumnList.add("time");
                                ColumnTypeList.add("integer not null");
                                ColumnList.add("duration");
                                ColumnTypeList.add("integer not null");
                                // Copies the rows by column name, so every name in ColumnList must
                                // exist in the current log table; any column of log that is not
                                // listed disappears in the rebuild.
                                recreateTable(database, "log", ColumnList, ColumnTypeList);

                                // The default is written into the SQL as is, so "0" fills the new
                                // NOT NULL type column on existing sms_log rows; SQLite requires a
                                // non-null default when adding a NOT NULL column.
                                addColumn(database, "sms_log", "type", "integer not null", "0");

                                // The lists are cleared rather than replaced, so each rebuild
                                // below starts with empty lists and fills both again in the same
                                // order.
                                ColumnList.clear();
                                ColumnTypeList.clear();
                                ColumnList.add("_id");
                                ColumnTypeList.add("integer primary key autoincrement");
                                ColumnList.add("number");
                                ColumnTypeList.add("text not null");
                                ColumnList.add("type");
                                ColumnTypeList.add("integer not null");
                                ColumnList.add("time");
                                ColumnTypeList.add("integer not null");
                                ColumnList.add("duration");
                                ColumnTypeList.add("integer not null");
                                // Index 3 is "time": the new log table declares "date integer not
                                // null" at that position, and the copy selects old time into new
                                // date, for example "SELECT _id, number, type, time, duration"
                                // into "(_id, number, type, date, duration)".
                                recreateTableWithColumnAt(database, "log", ColumnList, ColumnTypeList, 3, "date");

                                ColumnList.clear();
                                ColumnTypeList.clear();
                                ColumnList.add("_id");
                                ColumnTypeList.add("integer primary key autoincrement");
                                ColumnList.add("number");
                                ColumnTypeList.add("text not null");
                                ColumnList.add("time");
                                ColumnTypeList.add("integer not null");
                                ColumnList.add("content");
                                ColumnTypeList.add("text not null");
                                ColumnList.add("type");
                                ColumnTypeList.add("integer not null");
                                // Here index 2 is "time", so sms_log's third column becomes date
                                // while content and type keep their names and order.
                                recreateTableWithColumnAt(database, "sms_log", ColumnList, ColumnTypeList, 2, "date");

                                ColumnList.clear();
                                ColumnTypeList.clear();
                                ColumnList.add("_id");
                                ColumnTypeList.add("integer primary key autoincrement");
                                ColumnList.add("topupid");
                                ColumnTypeList.add("integer not null");
                                ColumnList.add("number");
                                ColumnTypeList.add("text not null");
                                ColumnList.add("amount");
                                ColumnTypeList.add("text not null default 0");
                                ColumnList.add("status");
                                ColumnTypeList.add("integer not null");
                                ColumnList.add("time");
                                ColumnTypeList.add("integer not null");
                                // Index 5 is the last entry "time", so topuplog gets date as its
                                // final column while the other five columns are copied under their
                                // own names.
                                recreateTableWithColumnAt(database, "topuplog", ColumnList, ColumnTypeList, 5, "date");
                                break;
                            case 3:
                                Log.i(logTag, "migrating to version 3");
                                // The default "''" is passed with its quotes because addColumn
                                // inserts it into the SQL unchanged; existing subscriber rows get
                                // an empty name.
                                addColumn(database, "subscriber", "name", "text", "''");
                                try {
                                    // Own try block: if received cannot be added, the exception is
                                    // only printed and the step goes on to rebuild messages.
                                    database.execSQL("ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;");
                                    // Copies each row's date into received so existing messages
                                    // get a real timestamp rather than the 0 default from the line
                                    // above.
                                    database.execSQL("UPDATE messages SET received = date;");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // New lists replace those of step 2; the nine names below are both
                                // the new messages layout and the columns copied from the old
                                // table, so each must already exist there.
                                ColumnList = new ArrayList<String>();
                                ColumnTypeList = new ArrayList<String>();
                                ColumnList.add("callerid");
                                ColumnTypeList.add("text primary key");
                                ColumnList.add("_id");
                                ColumnTypeList.add("integer default 100");
                                ColumnList.add("number");
                                ColumnTypeList.add("text not null");
                                ColumnList.add("messagetype");
                                ColumnTypeList.add("integer not null default 2");
                                ColumnList.add("deliverystatus");
                                ColumnTypeList.add("integer not null default 1");
                                ColumnList.add("date");
                                ColumnTypeList.add("integer not null");
                                ColumnList.add("messagecontent");
                                ColumnTypeList.add("text not null");
                                ColumnList.add("notification");
                                ColumnTypeList.add("integer");
                                ColumnList.add("received");
                                ColumnTypeList.add("integer not null");
                                recreateTable(database, "messages", ColumnList, ColumnTypeList);
                                break;
                            case 4:
                                Log.i(logTag, "migrating to version 4");
                                // Same statements as onCreate uses, guarded by "if not exists", so
                                // a database already holding these group tables keeps its rows.
                                database.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
                                database.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
                                // temp_sub has the same columns as subscriber plus
                                // subscriberimagehash; the old table is copied into it, dropped,
                                // and temp_sub takes its name.
                                database.execSQL("create table temp_sub(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)");
                                // subscriberimagehash is not in the column list, so every copied
                                // row has it null.
                                database.execSQL("INSERT INTO temp_sub (_id, number, name, lookup_key, presencestate, presencenote) SELECT _id, number, name, lookup_key, presencestate, presencenote from subscriber");
                                database.execSQL("DROP TABLE subscriber");
                                database.execSQL("ALTER TABLE temp_sub RENAME TO subscriber");

                                ColumnList = new ArrayList<String>();
                                ColumnTypeList = new ArrayList<String>();
                                ColumnList.add("_id");
                                ColumnTypeList.add("integer");
                                ColumnList.add("number");
                                ColumnTypeList.add("text primary key not null");
                                ColumnList.add("name");
                                ColumnTypeList.add("text");
                                ColumnList.add("lookup_key");
                                ColumnTypeList.add("text not null");
                                ColumnList.add("presencestate");
                                ColumnTypeList.add("integer not null default 4");
                                ColumnList.add("presencenote");
                                ColumnTypeList.add("text");
                                ColumnList.add("subscriberimagehash");
                                ColumnTypeList.add("text");
                                // Rebuilds subscriber again with the same seven columns through
                                // the "_temp" copy, so the result is a table with exactly this
                                // layout and the rows copied above.
                                recreateTable(database, "subscriber", ColumnList, ColumnTypeList);
                                break;
                            case 5:
                                Log.i(logTag, "migrating to version 5");
                                // burnTimerIndex is concatenated into the statement, so its
                                // current value becomes the stored column default.
                                database.execSQL("create table if not exists burn_message_info (_id integer primary key autoincrement, number text not null, entry_type integer default 0, burn_entry_time integer default 0, burn_time integer default 0, burn_timer_index integer default "
                                        + burnTimerIndex + ")");
                                database.execSQL("create table if not exists contacts(_id integer primary key autoincrement, number text not null, name text, lookup_key text not null, contact_id text not null, photo_uri text default null, processed_number text , is_favourite integer)");
                                database.execSQL("create table if not exists groups(_id integer primary key autoincrement, groupname text not null)");
                                database.execSQL("create table if not exists group_contact(_id integer primary key autoincrement, groupid integer not null, number text not null)");
                                // Adds editcount and futuresendtime to group_messages by copying
                                // into a new table and renaming it; copied rows take the defaults
                                // 0 for both.
                                database.execSQL("create table if not exists group_messages_temp (callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null, editcount integer default 0, futuresendtime integer default 0)");
                                // Explicit column lists on both sides keep each value in its own
                                // column even though the new table has two more columns than the
                                // old one.
                                database.execSQL("INSERT INTO group_messages_temp (callerid, _id, groupid, number, messagetype, deliverystatus, date, messagecontent, notification, received) SELECT callerid, _id, groupid, number, messagetype, deliverystatus, date, messagecontent, notification, received from group_messages");
                                database.execSQL("DROP TABLE group_messages");
                                database.execSQL("ALTER TABLE group_messages_temp  RENAME TO group_messages");
                                // Also for single chat
                                database.execSQL("create table if not exists messages_temp (callerid text  primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null, editcount integer default 0, futuresendtime integer default 0)");
                                // Copies the nine old columns; editcount and futuresendtime start
                                // at 0 on every existing message.
                                database.execSQL("INSERT INTO messages_temp (callerid, _id, number, messagetype, deliverystatus, date, messagecontent, notification, received) SELECT callerid, _id, number, messagetype, deliverystatus, date, messagecontent, notification, received from messages");
                                database.execSQL("DROP TABLE messages");
                                database.execSQL("ALTER TABLE messages_temp  RENAME TO messages");
                                database.execSQL("create table if not exists block(_id integer primary key autoincrement, number text not null)");
                                break;
                            case 6:
                                Log.i(logTag, "migrating to version 6");
                                // Seen time entries are added for group and single chat
                                database.execSQL("create table if not exists messages_temp (callerid text  primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null, editcount integer default 0, futuresendtime integer default 0, seentime integer default 0)");
                                database.execSQL("INSERT INTO messages_temp (callerid, _id, number, messagetype, deliverystatus, date, messagecontent, notification, received, editcount, futuresendtime) SELECT callerid, _id, number, messagetype, deliverystatus, date, messagecontent, notification, received, editcount, futuresendtime from messages");
                                database.execSQL("DROP TABLE messages");
                                database.execSQL("ALTER TABLE messages_temp  RENAME TO messages");
                                // The group_messages rebuild mirrors the messages rebuild above,
                                // with groupid as the extra column.
                                database.execSQL("create table if not exists group_messages_temp (callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null, editcount integer default 0, futuresendtime integer default 0, seentime integer default 0)");
                                database.execSQL("INSERT INTO group_messages_temp (callerid, _id, groupid, number, messagetype, deliverystatus, date, messagecontent, notification, received, editcount, futuresendtime) SELECT callerid, _id, groupid, number, messagetype, deliverystatus, date, messagecontent, notification, received, editcount, futuresendtime from group_messages");
                                database.execSQL("DROP TABLE group_messages");
                                database.execSQL("ALTER TABLE group_messages_temp  RENAME TO group_messages");
                                break;
                            case 7:
                                Log.i(logTag, "migrating to version 7");
                                // Plain ALTER TABLE from here on: existing rows take the given
                                // default, and no data is copied.
                                database.execSQL("ALTER TABLE group_table ADD COLUMN creator_number text default '';");
                                break;
                            case 8:
                                Log.i(logTag, "migrating to version 8");
                                database.execSQL("ALTER TABLE group_table ADD COLUMN group_type integer default 1;");
                                // block is dropped without copying, so every blocked number stored
                                // before step 8 is gone; the new table makes number the primary
                                // key, so the same number cannot be inserted twice.
                                database.execSQL("DROP TABLE block");
                                database.execSQL("create table if not exists block(_id integer default 1, number text primary key not null)");

                                break;
                            case 9:
                                Log.i(logTag, "migrating to version 9");
                                // Adds two columns to log; rows already present read calltype 0
                                // and callRate 0.0.
                                database.execSQL("ALTER TABLE log ADD COLUMN calltype number default 0;");
                                database.execSQL("ALTER TABLE log ADD COLUMN callRate REAL default 0.0;");


                                break;
                            case 10:
                                Log.i(logTag, "migrating to version 10");
                                database.execSQL("ALTER TABLE log ADD COLUMN processed_number text default '';");


                                break;
                            case 11:
                                Log.i(logTag, "migrating to version 11");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN file_path text default '';");
                                database.execSQL("ALTER TABLE messages ADD COLUMN file_path text default '';");


                                break;
                            case 12:
                                Log.i(logTag, "migrating to version 12");
                                database.execSQL("ALTER TABLE log ADD COLUMN native_call_id text default '';");
                                break;
                            case 13:
                                Log.i(logTag, "migrating to version 13");
                                database.execSQL("ALTER TABLE messages ADD COLUMN query_id text default '';");
                                break;
                            case 14:
                                Log.i(logTag, "migrating to version 14");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN query_id text default '';");
                                break;
                            case 15:
                                Log.i(logTag, "migrating to version 15");
                                database.execSQL("ALTER TABLE log ADD COLUMN call_recorded_file_path text default '';");
                                break;
                            case 16:
                                Log.i(logTag, "migrating to version 16");
                                database.execSQL("ALTER TABLE log ADD COLUMN is_video_call integer default 0;");
                                break;
                            case 17:
                                Log.i(logTag, "migrating to version 17");
                                database.execSQL("ALTER TABLE burn_message_info ADD COLUMN callerid text default '';");
                                database.execSQL("ALTER TABLE burn_message_info ADD COLUMN messagetype integer default 0;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN burn_time text default '';");
                                database.execSQL("ALTER TABLE messages ADD COLUMN burn_time text default '';");
                                // Created with "if not exists", so it is safe to reach on a
                                // database that already has table_file_retry.
                                database.execSQL("create table if not exists table_file_retry ( _id integer primary key autoincrement, number text not null, callerid text default '' , retry_time_gap integer default 0, retry_time text default '', message_type integer default 0, retry_count integer default 0 ) ");
                                database.execSQL("ALTER TABLE messages ADD COLUMN key_thread_id text default '';");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN key_thread_id text default '';");
                                break;
                            case 18:
                                Log.i(logTag, "migrating to version 18");
                                database.execSQL("ALTER TABLE messages ADD COLUMN send_original_timestamp_flag integer default 1;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN send_original_timestamp_flag integer default 1;");
                                break;

                            case 19:
                                Log.i(logTag, "migrating to version 19");
                                database.execSQL("ALTER TABLE group_table ADD COLUMN key_group_image_path text default '';");
                                database.execSQL("ALTER TABLE group_table ADD COLUMN key_group_image_name text default '';");
                                database.execSQL("ALTER TABLE messages ADD COLUMN original_file_path text default '';");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN original_file_path text default '';");
                                break;
                            case 20:
                                Log.i(logTag, "migrating to version 20");
                                database.execSQL("ALTER TABLE subscriber ADD COLUMN buddy_public_key text default '';");
                                database.execSQL("ALTER TABLE subscriber ADD COLUMN buddy_seed text default '';");
                                break;
                            case 21:
                                Log.i(logTag, "migrating to version 21");
                                database.execSQL("ALTER TABLE messages ADD COLUMN is_encrypted integer default 0;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN is_encrypted integer default 0;");
                                break;
                            case 22:
                                Log.i(logTag, "migrating to version 22");
                                database.execSQL("ALTER TABLE group_table ADD COLUMN buddy_public_key text default '';");
                                database.execSQL("ALTER TABLE group_table ADD COLUMN buddy_seed text default '';");
                                database.execSQL("ALTER TABLE group_table ADD COLUMN group_private_key text default '';");
                                database.execSQL("ALTER TABLE group_table ADD COLUMN is_encrypted_group integer default 0;");
                                break;
                            case 23:
                                Log.i(logTag, "migrating to version 23");
                                database.execSQL("ALTER TABLE messages ADD COLUMN is_decrypted integer default 1;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN is_decrypted integer default 1;");

                                break;
                            case 24:
                                Log.i(logTag, "migrating to version 24");
                                database.execSQL("ALTER TABLE messages ADD COLUMN broadcast_id integer default -1;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN broadcast_id integer default -1;");

                                break;
                            case 25:
                                Log.i(logTag, "migrating to version 25");
                                // number and groupid are both nullable here, while pin_code is
                                // required on every row.
                                database.execSQL("create table if not exists hidden_messages (_id integer primary key autoincrement, number text, groupid text," +
                                        " is_group_chat integer default 0, is_encrypted integer default 0, pin_code text not null)");

                                break;
                            case 26:
                                Log.i(logTag, "migrating to version 26");
                                database.execSQL("ALTER TABLE messages ADD COLUMN is_emo_only integer default 0;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN is_emo_only integer default 0;");

                                break;
                            case 27:
                                Log.i(logTag, "migrating to version 27");
                                database.execSQL("ALTER TABLE messages ADD COLUMN mime_type text;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN mime_type text;");

                                // Existing rows get a null mime_type; alongside the new columns,
                                // step 27 stores true under NEED_MIME_TYPE_UPDATE in
                                // PreferenceStore, a key nothing in this class reads.
                                PreferenceStore.putBoolean("NEED_MIME_TYPE_UPDATE", true);

                                break;
                            case 28:
                                Log.d("migrating to version ", "28");
                                // Created here and dropped again in step 34, with its two columns
                                // from steps 31 and 32 going with it.
                                database.execSQL("create table if not exists confide_message_table(callerid text primary key," +
                                        " number text not null, messagetype integer not null default 0, deliverystatus integer not null default -1," +
                                        " received_time integer not null, messagecontent text not null, notification integer default 1," +
                                        " filepath text default '', is_decrypted integer default 0, mime_type text)");
                                break;
                            case 29:
                                Log.d("migrating to version ", "29");
                                database.execSQL("ALTER TABLE messages ADD COLUMN ocid text default null;");
                                database.execSQL("ALTER TABLE messages ADD COLUMN qcid text default null;");
                                database.execSQL("ALTER TABLE messages ADD COLUMN quote_preview_content text default null;");
                                database.execSQL("ALTER TABLE messages ADD COLUMN quote_from_user text default null;");
                                database.execSQL("ALTER TABLE messages ADD COLUMN quote_file_path text default null;");
                                database.execSQL("ALTER TABLE messages ADD COLUMN quote_mime_type text default null;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN ocid text default null;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN qcid text default null;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN quote_preview_content text default null;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN quote_from_user text default null;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN quote_file_path text default null;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN quote_mime_type text default null;");

                                break;
                            case 30:
                                Log.i(logTag, "migrating to version 17");
                                // Stores message parts with multipart_number and total_parts;
                                // from_tag is added to this table in step 38.
                                database.execSQL("CREATE TABLE if not exists multipartmessages(callerid text primary key, calleridlocal text, _id integer default 100," +
                                        " number text not null, date integer not null, groupid text, multipart_number int default 1, is_decrypted int default 0, " +
                                        "total_parts int default 1, is_outgoing int default 0, futuresendtime integer default 0, " +
                                        "burn_time text default null, editcount integer default 0, messagecontent text not null)");
                                break;
                            case 31:
                                Log.i(logTag, "migrating to version 31");
                                database.execSQL("ALTER TABLE messages ADD COLUMN long_message text default null;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN long_message  text default null;");
                                database.execSQL("ALTER TABLE messages ADD COLUMN is_im_ready_for_view int default 1;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN is_im_ready_for_view int default 1;");
                                database.execSQL("ALTER TABLE confide_message_table ADD COLUMN long_message text default null;");
                                database.execSQL("ALTER TABLE confide_message_table ADD COLUMN is_im_ready_for_view int default 1;");
                                break;
                            case 32:
                                Log.i(logTag, "migrating to version 32");
                                database.execSQL("ALTER TABLE confide_message_table ADD COLUMN server_file_path text default null;");
                                break;
                            case 33:
                                Log.i(logTag, "migrating to version 33");
                                database.execSQL("ALTER TABLE messages ADD COLUMN true_timestamp int default 0;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN true_timestamp  int default 0;");
                                break;
                            case 34:
                                Log.i(logTag, "migrating to version 34");
                                database.execSQL("ALTER TABLE messages ADD COLUMN is_confide int default 0;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN is_confide  int default 0;");
                                // Drops confide_message_table and every row in it; "IF EXISTS"
                                // keeps the statement from failing when the table is absent.
                                database.execSQL("DROP TABLE IF EXISTS confide_message_table");
                                break;
                            case 35:
                                Log.i(logTag, "migrating to version 35");
                                // Step 42 later drops this table and creates it again with a
                                // different layout.
                                database.execSQL("CREATE TABLE if not exists messageHistoryTimeline(id integer primary key," +
                                        " _id integer default 100, group_or_user text not null, from_date integer not null, to_date integer not null,is_group_chat integer default 0)");

                                // The UNIQUE constraint on id allows one row per setting key.
                                database.execSQL("CREATE TABLE if not exists persistant_settings(id text not null UNIQUE," +
                                        " value text not null)");
                                database.execSQL("ALTER TABLE messages ADD COLUMN is_confide int default 0;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN is_confide  int default 0;");
                                database.execSQL("DROP TABLE IF EXISTS confide_message_table");
                                break;
                            case 36:
                                Log.i(logTag, "migrating to version 35");
                                // callerid is the primary key, so each message has at most one
                                // eligible-count row.
                                database.execSQL("create table if not exists group_message_eligible_table( callerid text primary key not null," +
                                        "  groupid text not null,  eligibleCount integer default 0)");

                                // Composite primary key (callerid, number): one delivery and seen
                                // record per message and recipient.
                                database.execSQL("create table if not exists message_status_table( callerid text not null," +
                                        " number text not null," +
                                        "delivery_time integer default 0," +
                                        "seen_time integer default 0," +
                                        "PRIMARY KEY (callerid, number) )");
                                break;
                            case 37:
                                Log.i(logTag, "migrating to version 35");
                                database.execSQL("ALTER TABLE subscriber ADD COLUMN last_online_time integer default 0;");
                                break;
                            case 38:
                                Log.i(logTag, "migrating to version 35");
                                database.execSQL("ALTER TABLE messages ADD COLUMN from_tag text default '';");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN from_tag text default '';");
                                database.execSQL("ALTER TABLE multipartmessages ADD COLUMN from_tag text default '';");
                                break;
                            case 39:
                                Log.i(logTag, "migrating to version 39");
                                database.execSQL("ALTER TABLE log ADD COLUMN groupid text default '';");
                                break;
                            case 40:
                                Log.i(logTag, "migrating to version 40");
                                database.execSQL("create table if not exists deleted_CallerId( _id integer primary key autoincrement, callerid text not null)");
                                break;
                            case 41:
                                Log.i(logTag, "migrating to version 41");
                                database.execSQL("ALTER TABLE contacts ADD COLUMN searchString text default '';");
                                database.execSQL("ALTER TABLE subscriber ADD COLUMN searchString text default '';");
                                break;
                            case 42:
                                Log.i(logTag, "migrating to version 42");
                                // Unlike most creates here, this has no "if not exists", so it
                                // throws if chat_exit_time already exists; the outer catch then
                                // ends the step without recording version 42.
                                database.execSQL("CREATE TABLE chat_exit_time(target TEXT PRIMARY KEY, last_exit_time INTEGER)");
                                // Rows of the older messageHistoryTimeline are discarded; the new
                                // table keys entries by target instead of group_or_user.
                                database.execSQL("DROP TABLE IF EXISTS messageHistoryTimeline");
                                database.execSQL("CREATE TABLE messageHistoryTimeline(_id INTEGER PRIMARY KEY AUTOINCREMENT, target TEXT NOT NULL, from_date INTEGER, to_date INTEGER)");
                                break;
                            case 43:
                                Log.i(logTag, "migrating to version 43");
                                database.execSQL("ALTER TABLE messages ADD COLUMN original_timestamp integer default 0;");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN original_timestamp integer default 0;");
                                break;
                            case 44:
                                Log.i(logTag, "migrating to version 44");
                                database.execSQL("ALTER TABLE messages ADD COLUMN confide_file_name TEXT default '';");
                                database.execSQL("ALTER TABLE group_messages ADD COLUMN confide_file_name TEXT default '';");
                                break;
                            case 45:
                                Log.i(logTag, "migrating to version 40");
                                // Primary key (number, is_encrypted) allows two rows per number,
                                // one with is_encrypted 0 and one with 1.
                                database.execSQL("create table if not exists deleted_time(number text not null, is_encrypted integer default 0, date integer not null, PRIMARY KEY (number, is_encrypted))");
                                break;
                            // Reached for newVersion 1 and for any number above 45; no schema
                            // change is made but setVersion below still records the number.
                            default:
                                break;
                        }
                        // Records the step as soon as its branch finishes; if a statement inside
                        // the switch threw, this line is skipped and the file keeps the previous
                        // number.
                        database.setVersion(newVersion);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Rebuilds tableName with the layout in the two lists, giving the column at index columnNo the
     * name columnName while copying the old column at that index into it. Both lists must have
     * equal length; a columnNo outside 0..size-1 leaves every name unchanged.
     */
    private void recreateTableWithColumnAt(SQLiteDatabase database, String tableName, ArrayList<String> ColumnList, ArrayList<String> ColumnTypeList, int columnNo, String columnName) {
        // The old table is renamed to this name, so a table called tableName + "_temp" must not
        // already exist when this runs.
        String TempTableName = tableName + "_temp";
        String columnDefs = "";
        String insertColumns = "";
        String selectColumns = "";
        // Builds three comma-separated strings: the definitions for the new table, the target
        // column names and the source column names. Example: names [a, b] with columnNo 1 and
        // columnName c give "a T1,c T2", "a, c" and "a, b".
        for (int i = 0; i < ColumnList.size(); i++) {

            if (i != 0) {
                columnDefs += ",";
                insertColumns += ", ";
                selectColumns += ", ";
            }
            // Only the new side uses columnName; selectColumns keeps the old name so the data is
            // read from the column that still exists in the temp table.
            if (i == columnNo) {
                columnDefs += columnName + " " + ColumnTypeList.get(i);
                insertColumns += columnName;
                selectColumns += ColumnList.get(i);
            } else {
                columnDefs += ColumnList.get(i) + " " + ColumnTypeList.get(i);
                insertColumns += ColumnList.get(i);
                selectColumns += ColumnList.get(i);
            }
        }
        // Order matters: the rename frees the name, the create reuses it with the new layout, and
        // the INSERT ... SELECT moves rows from the renamed table into it.
        try {
            database.execSQL("ALTER TABLE " + tableName + " RENAME TO " + TempTableName + ";");
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + columnDefs + ");");
            database.execSQL("INSERT INTO " + tableName + "(" + insertColumns + ") SELECT " + selectColumns + " FROM " + TempTableName + ";");
        } catch (SQLiteException e) {
            Log.e(logTag, "Could not create or Open the database");
        } finally {
            // Runs whether or not the three statements succeeded, so the temp table is always
            // dropped; if the rename failed there is no temp table and the resulting exception is
            // only logged.
            try {
                database.execSQL("DROP TABLE " + TempTableName + ";");
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
            }
        }
    }

    /**
     * Rebuilds tableName with exactly the listed columns and types, copying rows under the same
     * names. Every listed name must exist in the old table for the copy to work, and any old
     * column left out of the lists is dropped.
     */
    private void recreateTable(SQLiteDatabase database, String tableName, ArrayList<String> ColumnList, ArrayList<String> ColumnTypeList) {
        String TempTableName = tableName + "_temp";
        String columnDefs = "";
        String columnNames = "";
        // Example: names [x, y] with types [T1, T2] give columnDefs "x T1,y T2" and columnNames
        // "x, y", the second string used on both sides of the copy.
        for (int i = 0; i < ColumnList.size(); i++) {

            if (i != 0) {
                columnDefs += ",";
                columnNames += ", ";
            }
            columnDefs += ColumnList.get(i) + " " + ColumnTypeList.get(i);
            columnNames += ColumnList.get(i);
        }
        try {
            String sql = "ALTER TABLE " + tableName + " RENAME TO " + TempTableName + ";";
            Log.i(logTag, "recreateTable- SQl: " + sql);
            database.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + columnDefs + ");";
            Log.i(logTag, "recreateTable- SQl: " + sql);
            database.execSQL(sql);
            // The same name list is used for INSERT and SELECT, so values land by name and the old
            // column order does not matter.
            sql = "INSERT INTO " + tableName + "(" + columnNames + ") SELECT " + columnNames + " FROM " + TempTableName + ";";
            Log.i(logTag, "recreateTable- SQl: " + sql);
            database.execSQL(sql);
        } catch (SQLiteException e) {
            Log.e(logTag, "Could not create or Open the database");
        } finally {
            // The temp table is dropped here even when the copy above failed, and any exception
            // from the drop is only logged.
            try {
                database.execSQL("DROP TABLE " + TempTableName + ";");
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
            }
        }
    }

    /**
     * Adds one column through ALTER TABLE. defaultValue goes into the SQL text unquoted, so
     * callers pass text defaults with their own quotes, such as "''", and numbers as digits.
     */
    private void addColumn(SQLiteDatabase database, String tableName, String columnName, String type, String defaultValue) {

        String sql;
        try {
            // For a "not null" type SQLite needs a non-null default here, since existing rows must
            // be given a value.
            sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type + " DEFAULT " + defaultValue + ";";

            database.execSQL(sql);
        } catch (SQLiteException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row of fourteen listed tables and keeps their structure; tables such as
     * hidden_messages, multipartmessages and message_status_table are not in the list and keep
     * their rows.
     */
    public static void clearAllTables(SQLiteDatabase dialerDatabase) {
        // All deletes share one try, so the first statement that throws, for example on a table
        // the database does not have, stops every delete after it while earlier ones stay done.
        try {
            dialerDatabase.execSQL("DELETE FROM contacts where 1=1;");
            dialerDatabase.execSQL("DELETE FROM log where 1=1;");
            dialerDatabase.execSQL("DELETE FROM sms_log where 1=1;");
            dialerDatabase.execSQL("DELETE FROM subscriber where 1=1;");
            dialerDatabase.execSQL("DELETE FROM messages where 1=1;");
            dialerDatabase.execSQL("DELETE FROM group_messages where 1=1;");
            dialerDatabase.execSQL("DELETE FROM group_table where 1=1;");
            dialerDatabase.execSQL("DELETE FROM burn_message_info where 1=1;");
            dialerDatabase.execSQL("DELETE FROM table_file_retry where 1=1;");
            dialerDatabase.execSQL("DELETE FROM topuplog where 1=1;");
            dialerDatabase.execSQL("DELETE FROM mobilemoneylog where 1=1;");
            dialerDatabase.execSQL("DELETE FROM groups where 1=1;");
            dialerDatabase.execSQL("DELETE FROM group_contact where 1=1;");
            dialerDatabase.execSQL("DELETE FROM block where 1=1;");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
