/*
 * Copies the device address book into a local contacts table and serves search cursors over it.
 * open() must run first, because it takes the read and write handles from DialerDatabase.dbHelper
 * and creates the logger that every method here uses. ContactTableBuilder fills a contacts_temp
 * table from the email and phone content providers in chunks. It buffers rows in the shared
 * contactModels list and lookupToNames map, then swaps the new table in for contacts by renaming.
 * Some ContactQuery methods return a cursor already on its first row, or null when nothing
 * matched, while others return the cursor unmoved.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressWarnings("all")
public final class ContactDatabase {

    /**
     * Both handles come from the same helper in open(). Queries read through readDatabase and the
     * table rebuild writes through writeDatabase.
     */
    static SQLiteDatabase readDatabase;
    static SQLiteDatabase writeDatabase;
    static XLogger logger;

    /**
     * Row buffer shared by the two chunk readers. collectEmailChunk creates it and adds email
     * rows, and insertContactChunk adds phone rows, writes everything buffered, then clears it.
     */
    static ArrayList<ContactModel> contactModels;

    // lookup key -> "name/number/..." text stored as searchString
    static HashMap<String, String> lookupToNames;

    /**
     * Must be called before any other member, since every method uses these statics. Calling it
     * again replaces them.
     */
    static void open() {
        readDatabase = DialerDatabase.dbHelper.getReadableDatabase();
        writeDatabase = DialerDatabase.dbHelper.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XContact", XLogger.LogLevel.INFO);
    }

    /**
     * Builds the list only from numbers[0], so numbers needs at least one element, and a null
     * element becomes the text 'null' through String.valueOf. The caller gets a cursor on its
     * first row and must close it, or null if no contact matched.
     */
    public static Cursor queryByProcessedNumbers(String[] numbers) {
        StringBuilder sb = new StringBuilder();
        sb.append(" IN (");
        // only the first number is used
        for (int i = 0; i <= 0; i++) {
            String number = numbers[0];
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(number))).append(",");
        }
        // Drops the trailing comma left by the loop. For "123", the text goes from " IN ('123',"
        // to " IN ('123'", and " ) " is appended next.
        sb.deleteCharAt(sb.length() - 1);
        String qry = "SELECT * FROM contacts WHERE processed_number" + sb.append(" ) ")
                .toString() + " GROUP BY processed_number";
        Cursor _cursor = readDatabase.rawQuery(qry, null, null);
        // An empty cursor is closed here, so the caller gets either null or a cursor positioned on
        // a row.
        if (_cursor != null && _cursor.moveToFirst())
            return _cursor;
        if (_cursor != null)
            _cursor.close();
        return null;
    }

    public final static class ContactQuery {
        /**
         * Lists contacts that also appear in subscriber and whose name or raw number contains
         * prefix, minus any processedNumbers, one row per number, sorted by name. A null prefix
         * becomes empty, which gives LIKE '%%' and matches every non-null value. The cursor is
         * returned unmoved, and it is null if the SQL throws.
         */
        public static Cursor queryContactsFiltered(String prefix, String[] processedNumbers) {
            String query = "";
            if (prefix == null)
                prefix = "";
            // Numbers are escaped with sqlEscapeString and inlined. For example, {"111","222"}
            // yields " AND contacts.processed_number NOT IN ('111','222') ".
            if (processedNumbers != null && processedNumbers.length > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(" NOT IN (");
                for (String number : processedNumbers) {
                    sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(number))).append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
                query = " AND contacts.processed_number" + sb.append(") ").toString();
            }
            Cursor cursor = null;
            try {
                // The name and lookup_key checks drop subscriber rows that the LEFT JOIN left
                // without a matching contact, because their contact columns are null.
                query = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?) AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null" + query;
                query = "SELECT contacts.name AS name, contacts.number AS number, contacts._id AS _id, contacts.processed_number AS processed_number, contacts.lookup_key AS lookup_key, contacts.photo_uri AS photo_uri from subscriber LEFT JOIN contacts ON subscriber.number = contacts.processed_number" + query + " GROUP BY contacts.number";
                query += " ORDER BY contacts.name COLLATE LOCALIZED ASC";
                Log.e("Query", query);
                String likeArg = "%" + prefix + "%";
                cursor = readDatabase.rawQuery(query, new String[]{likeArg, likeArg});
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return cursor;
        }

        /**
         * Empty or null text skips the WHERE clause and returns every contact. Otherwise text is
         * matched as a substring of name, processed_number or number. Rows are grouped per
         * processed_number and sorted by name, and the cursor is on its first row, or null when
         * empty or when the query throws.
         */
        public static Cursor queryContactsByText(String text) {
            String selection = "";
            String[] selectionArgs = null;
            if (!TextUtils.isEmpty(text)) {
                selection = " where name like ? OR processed_number like ? OR number like ?";
                String likeArg = "%" + text + "%";
                selectionArgs = new String[]{likeArg, likeArg, likeArg};
            }

            Cursor cursor = null;
            try {
                String sql = "SELECT * FROM contacts" + selection + " group by processed_number"
                        + " ORDER BY contacts.name COLLATE LOCALIZED ASC";
                cursor = readDatabase.rawQuery(sql, selectionArgs);
            } catch (Exception ex) {
                logger.log(ex.getMessage());
            }

            if (cursor != null && cursor.moveToFirst())
                return cursor;
            if (cursor != null)
                cursor.close();
            return null;
        }

        /**
         * Substring match against the searchString column, which the rebuild fills with joined
         * "name/number/..." text per lookup key. One term can therefore hit a name or any of a
         * contact's numbers, and grouping by contact_id keeps one row per contact.
         */
        public static Cursor queryContactsBySearchString(String searchString) {
            String selection = " searchString like ? ";

            Cursor cursor = null;
            try {
                String sql = "SELECT * FROM contacts where" + selection + " group by contact_id"
                        + " ORDER BY contacts.name COLLATE LOCALIZED ASC";
                cursor = readDatabase.rawQuery(sql, new String[]{"%" + searchString + "%"});
            } catch (Exception ex) {
                logger.log(ex.getMessage());
            }

            if (cursor != null && cursor.moveToFirst())
                return cursor;
            if (cursor != null)
                cursor.close();
            return null;
        }

        /**
         * Favourites are rows whose is_favourite holds the provider's STARRED value of 1. Optional
         * text narrows the result by name or processed_number. No exception is caught here, so an
         * SQL error reaches the caller.
         */
        public static Cursor queryFavouriteContacts(String text) {
            String selection = "";
            String[] selectionArgs = null;
            if (!TextUtils.isEmpty(text)) {
                selection = " AND (name like ? OR processed_number like ? )";
                String likeArg = "%" + text + "%";
                selectionArgs = new String[]{likeArg, likeArg};
            }

            Cursor cursor = readDatabase.rawQuery("SELECT * FROM contacts where is_favourite=1 " + selection + " group by contact_id " +
                    " ORDER BY contacts.name COLLATE LOCALIZED ASC", selectionArgs);
            if (cursor != null && cursor.moveToFirst())
                return cursor;
            if (cursor != null)
                cursor.close();
            return null;
        }


        /**
         * With text, matches it in searchString and drops subscribers that have no contact row.
         * Without text, keeps rows whose contacts.number is not empty; an unmatched subscriber has
         * a null number, and null <> '' is not true in SQL, so it is dropped too. Returns the
         * unmoved cursor, or null if the query throws.
         */
        public static Cursor querySubscriberSearch(String query) {
            Cursor cursor = null;
            try {
                String qry = null;
                String[] selectionArgs = null;
                if (!TextUtils.isEmpty(query)) {
                    qry = " WHERE (contacts.searchString LIKE ? ) AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null";
                    selectionArgs = new String[]{"%" + query + "%"};
                } else {
                    qry = " WHERE contacts.number<> ''";
                }
                qry = "SELECT contacts.name AS name, contacts.number AS number, contacts._id AS _id, contacts.is_favourite AS is_favourite, contacts.contact_id AS contact_id, contacts.processed_number AS processed_number, contacts.lookup_key AS lookup_key, contacts.photo_uri AS photo_uri from subscriber LEFT JOIN contacts ON subscriber.number = contacts.processed_number" + qry + " group by processed_number";
                qry += " ORDER BY contacts.name COLLATE LOCALIZED ASC";
                cursor = readDatabase.rawQuery(qry, selectionArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return cursor;
        }
    }


    public final static class ContactTableBuilder {
        /**
         * Synchronized on the class, so two rebuilds cannot interleave their writes to
         * contacts_temp and the shared buffers. Email rows are only buffered and are written by
         * the first phone chunk, so the two imports must run in this order.
         */
        public synchronized static void rebuildContactsTable() {
            // Rows go into a staging table first. The unique (lookup_key, processed_number)
            // constraint makes a repeated pair fail on insert, so a contact keeps one row per
            // number.
            writeDatabase.execSQL("create table if not exists contacts_temp(_id integer primary key autoincrement, number text not null, name text, lookup_key text not null, contact_id text not null, photo_uri text default null, processed_number text , is_favourite integer , searchString text,unique (lookup_key, processed_number))");

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String strDate = "Current Time : " + sdf.format(cal.getTime());
            logger.log("CONTACTS_TABLE strDate :" + strDate);

            importEmailContacts();
            importPhoneContacts();

            try {
                // Swaps the tables: the live table is renamed aside, the staging table takes its
                // name, and then the old one is dropped. If any step throws, the remaining steps
                // are skipped and the error is only printed.
                writeDatabase.execSQL("ALTER TABLE contacts RENAME TO contacts_temp_t;");
                writeDatabase.execSQL("ALTER TABLE contacts_temp RENAME TO contacts;");
                writeDatabase.execSQL("DROP TABLE contacts_temp_t;");

                String finishDate = "Current Time : " + sdf.format(Calendar.getInstance().getTime());
                logger.log("CONTACTS_TABLE finishDate :" + finishDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads every email data row and walks the cursor in windows through collectEmailChunk
         * until a call returns 0, which happens once moveToPosition runs past the end. Listeners
         * are notified after each non-empty chunk, and a full 2000-row chunk is followed by a 10
         * ms pause.
         */
        private static void importEmailContacts() {
            try {
                logger.log("processContactsWithEmails" + " tid = " + Long.toHexString(Thread.currentThread().getId()));
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY, ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.STARRED, ContactsContract.CommonDataKinds.Email.PHOTO_URI};
                Cursor _cursor_email = DialerDatabase.contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, null);
                logger.log("cursorcount : emails" + " = " + _cursor_email.getCount());
                if (_cursor_email == null) return;

                // With 2500 rows, the first call reads rows 0-1999 and startFrom becomes 2000. The
                // second call reads the remaining 500, and the third cannot move to 2500, so it
                // returns 0 and the loop ends.
                int endAt, startFrom;
                endAt = 2000;
                startFrom = 0;
                int cursorCount = 0;

                do {
                    try {
                        cursorCount = collectEmailChunk(_cursor_email, startFrom, endAt);
                        startFrom += cursorCount;
                        endAt = startFrom + 2000;
                        if (cursorCount != 0) {
                            XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
                            if (cursorCount % 2000 == 0)
                                Thread.sleep(10);
                        }
                    } catch (Exception ex) {
                        logger.log(ex.getLocalizedMessage());
                    }
                }
                while (cursorCount != 0);

                if (!_cursor_email.isClosed())
                    _cursor_email.close();

            } catch (Exception ex) {
                logger.log(ex.getLocalizedMessage());
            }
        }

        /**
         * Same chunked walk as importEmailContacts, over phone rows with HAS_PHONE_NUMBER = 1 in
         * 1000-row windows. Here each chunk is written to contacts_temp by insertContactChunk.
         */
        private static void importPhoneContacts() {
            try {
                logger.log("processContacts" + " tid = " + Long.toHexString(Thread.currentThread().getId()));

                String[] projection = new String[]{Phone.NUMBER, Phone.DISPLAY_NAME, Phone.LOOKUP_KEY, Phone.CONTACT_ID, Phone.STARRED, Phone.PHOTO_URI};
                String selection = Phone.HAS_PHONE_NUMBER + "=?";
                String[] selectionArgs = new String[]{"1"};

                Cursor _cursor = DialerDatabase.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
                logger.log("cursorcount : number" + " = " + _cursor.getCount());
                if (_cursor == null) return;

                int endAt, startFrom;
                endAt = 1000;
                startFrom = 0;
                int cursorCount = 0;

                do {
                    try {
                        cursorCount = insertContactChunk(_cursor, startFrom, endAt);
                        startFrom += cursorCount;
                        endAt = startFrom + 1000;
                        if (cursorCount != 0) {

                            XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
                            if (cursorCount % 1000 == 0)
                                Thread.sleep(10);
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getLocalizedMessage());
                    }
                }
                while (cursorCount != 0);

                if (!_cursor.isClosed())
                    _cursor.close();

            } catch (Exception ex) {
                logger.log(ex.getLocalizedMessage());
            }
        }

        /**
         * Reads rows from startFrom until the cursor ends or rowCount reaches endAt, and turns
         * each row into a ContactModel. It then inserts everything in contactModels, including
         * email rows left by collectEmailChunk, with one compiled statement. It relies on
         * collectEmailChunk having created the shared buffers, and it returns the number of cursor
         * rows read, which the caller adds to startFrom.
         */
        private static int insertContactChunk(Cursor _cursor, int startFrom, int endAt) {
            int j = 0;
            int rowCount = 0;
            logger.log("processContactChunk: startFrom = " + startFrom + " endAt = " + endAt);
            SQLiteStatement statement;

            String sql = "INSERT INTO contacts_temp (number, name, lookup_key, contact_id, photo_uri, is_favourite, processed_number, searchString) VALUES (?, ?, ?, ?, ?, ?, ?,?)";

            statement = writeDatabase.compileStatement(sql);
            ContactModel xContactModel = new ContactModel();
            if (_cursor.moveToPosition(startFrom)) {
                do {
                    try {
                        String contactPhoneNumber = _cursor.getString(_cursor.getColumnIndex(Phone.NUMBER));
                        String contactName = _cursor.getString(_cursor.getColumnIndex(Phone.DISPLAY_NAME));
                        String contact_lookup_key = _cursor.getString(_cursor.getColumnIndex(Phone.LOOKUP_KEY));
                        String contactId = _cursor.getString(_cursor.getColumnIndex(Phone.CONTACT_ID));
                        int starred = _cursor.getInt(_cursor.getColumnIndex(Phone.STARRED));
                        String hiResImageURI = _cursor.getString(_cursor.getColumnIndex(Phone.PHOTO_URI));

                        if (contactPhoneNumber != null && contactPhoneNumber.contains("160137"))
                            logger.log(" >>>>>>>>>>>>>>>>>>> number found" + contactPhoneNumber);

                        // A null number becomes empty so that the model and the later
                        // bindString(1) get a string. Only numbers accepted by
                        // NetworkUtil.isPhoneNumber are reformatted; any other number keeps its
                        // raw text as processed_number.
                        if (contactPhoneNumber == null)
                            contactPhoneNumber = "";
                        String processed_number = contactPhoneNumber;
                        if (NetworkUtil.isPhoneNumber(contactPhoneNumber))
                            processed_number = NetworkUtil.formatNumber(contactPhoneNumber);

                        xContactModel = new ContactModel();

                        xContactModel.number = contactPhoneNumber;
                        xContactModel.processedNumber = processed_number;
                        xContactModel.displayName = contactName;
                        xContactModel.contactId = contactId;
                        xContactModel.lookupKey = contact_lookup_key;
                        xContactModel.starred = starred;
                        xContactModel.photoUri = hiResImageURI;
                        contactModels.add(xContactModel);

                        // Builds the searchString text per lookup key: the first row gives
                        // "name/number" and later rows with the same key append "/number", for
                        // example "Ann/111" and then "Ann/111/222". The map is cleared at the end
                        // of each chunk, so only rows read in the same chunk are joined.
                        if (lookupToNames.containsKey(xContactModel.lookupKey))
                            lookupToNames.put(xContactModel.lookupKey, lookupToNames.get(xContactModel.lookupKey) + "/" + xContactModel.number);
                        else
                            lookupToNames.put(xContactModel.lookupKey, xContactModel.displayName + "/" + xContactModel.number);

                        logger.log(" xContactModel " + xContactModel.number);
                    } catch (Exception ex) {
                        logger.error(ex.getLocalizedMessage());
                    }
                    // Counted even when the row threw, so a bad row still advances the caller's
                    // window.
                    rowCount++;
                } while (_cursor.moveToNext() && rowCount < endAt);
            } else {
                logger.error("moving to " + startFrom + " has been failed");
            }
            logger.log(" xContactModel" + " xContactModelArrayList.size() begin : " + contactModels.size());

            // Insertion pass over the whole buffer. bindString rejects null with
            // IllegalArgumentException, so a row with a null name, lookup key or contact id is
            // skipped through the catch, as is a row that breaks the unique constraint.
            for (j = 0; j < contactModels.size(); j++) {
                try {

                    String processed_number = contactModels.get(j).processedNumber;
                    String contactPhoneNumber = contactModels.get(j).number;
                    String contactName = contactModels.get(j).displayName;
                    String contact_lookup_key = contactModels.get(j).lookupKey;
                    String contactId = contactModels.get(j).contactId;
                    int starred = contactModels.get(j).starred;
                    String hiResImageURI = contactModels.get(j).photoUri;

                    statement.bindString(1, contactPhoneNumber);
                    statement.bindString(2, contactName);
                    statement.bindString(3, contact_lookup_key);
                    statement.bindString(4, contactId);
                    // photo_uri is stored as an empty string, not NULL, when the provider has no
                    // photo.
                    if (hiResImageURI == null)
                        statement.bindString(5, "");
                    else
                        statement.bindString(5, hiResImageURI);

                    statement.bindLong(6, starred);
                    // Email models never set processedNumber, so they store the address itself as
                    // processed_number.
                    statement.bindString(7, processed_number != null ? processed_number : contactPhoneNumber);
                    // The map is complete before this loop starts, so every row of one lookup key
                    // in the chunk gets the same joined text; for example, both numbers of "Ann"
                    // store "Ann/111/222".
                    statement.bindString(8, lookupToNames.get(contact_lookup_key));


                    statement.execute();
                    // Clearing the bindings lets the next row reuse the compiled statement without
                    // inheriting values.
                    statement.clearBindings();
                } catch (Exception ex) {
                    logger.error(ex.getLocalizedMessage());
                }
            }

            statement.close();
            // Emptying both buffers keeps the next chunk from inserting these rows again.
            contactModels.clear();
            lookupToNames.clear();
            return rowCount;
        }

        /**
         * Only buffers rows, creating both buffers on the first call. It keeps only non-empty
         * values that NetworkUtil.isEmail accepts. rowCount counts every row read, so skipped rows still
         * advance the caller.
         */
        private static int collectEmailChunk(Cursor _cursor, int startFrom, int endAt) {
            int rowCount = 0;
            logger.log("processContactChunk: startFrom = " + startFrom + " endAt = " + endAt);

            ContactModel xContactModel = new ContactModel();
            if (contactModels == null) {
                contactModels = new ArrayList<>();
                lookupToNames = new HashMap<>();
            }

            if (_cursor.moveToPosition(startFrom)) {
                do {
                    try {
                        String contactPhoneNumber = _cursor.getString(_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                        String contactName = _cursor.getString(_cursor.getColumnIndex(Phone.DISPLAY_NAME));
                        String contact_lookup_key = _cursor.getString(_cursor.getColumnIndex(Phone.LOOKUP_KEY));
                        String contactId = _cursor.getString(_cursor.getColumnIndex(Phone.CONTACT_ID));
                        int starred = _cursor.getInt(_cursor.getColumnIndex(Phone.STARRED));
                        String hiResImageURI = _cursor.getString(_cursor.getColumnIndex(Phone.PHOTO_URI));

                        if (!TextUtils.isEmpty(contactPhoneNumber) && NetworkUtil.isEmail(contactPhoneNumber)) {
                            xContactModel = new ContactModel();

                            xContactModel.number = contactPhoneNumber;
                            xContactModel.displayName = contactName;
                            xContactModel.contactId = contactId;
                            xContactModel.lookupKey = contact_lookup_key;
                            xContactModel.starred = starred;
                            xContactModel.photoUri = hiResImageURI;

                            contactModels.add(xContactModel);

                            if (lookupToNames.containsKey(xContactModel.lookupKey))
                                lookupToNames.put(xContactModel.lookupKey, lookupToNames.get(xContactModel.lookupKey) + "/" + xContactModel.number);
                            else
                                lookupToNames.put(xContactModel.lookupKey, xContactModel.displayName + "/" + xContactModel.number);
                        }
                        // For a skipped row, this logs the number of the last kept model, or null
                        // if no row has been kept yet in this chunk.
                        logger.log("xContactModel emails : " + xContactModel.number);
                    } catch (Exception ex) {
                        logger.error(ex.getLocalizedMessage());
                    }
                    rowCount++;
                } while (_cursor.moveToNext() && rowCount < endAt);
            } else {
                logger.error("moving to " + startFrom + " has been failed");
            }
            return rowCount;
        }
    }
}
