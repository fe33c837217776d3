/*
 * Stands in for the phone's own contacts system provider (authority "com.android.contacts"),
 * which Robolectric does not have. It is a stand-in for the tests and the start, not part of the
 * app. Contacts, raw contacts and data rows live in an in-memory SQLite database; views give each
 * URI the column names the app asks for:
 *   contacts, contacts/#           _id, display_name, starred, times_contacted,
 *                                  last_time_contacted, has_phone_number
 *   contacts/#/photo               the contact's photo data row (data15 is Photo.PHOTO)
 *   contacts/#/display_photo       no file: opening it throws FileNotFoundException
 *   data, data/phones, data/emails _id, raw_contact_id, contact_id, mimetype, data1..data3,
 *                                  data15, is_primary, is_super_primary, account_type,
 *                                  account_name and the contact's columns above
 *   raw_contacts                   _id, contact_id, account_type, account_name
 *   phone_lookup/<number>          _id (the contact), display_name, starred, has_phone_number,
 *                                  number, type, label - rows whose phone number
 *                                  PhoneNumberUtils.compare matches
 * Inserting a raw contact without contact_id makes its contact, as the real provider does, and a
 * name data row (data1, or data2 and data3) sets the contact's display_name.
 */
package com.hcl.balajishankar.bshcalllogspro.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {

    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int CONTACT_DISPLAY_PHOTO = 4;
    private static final int DATA = 5;
    private static final int PHONES = 6;
    private static final int EMAILS = 7;
    private static final int RAW_CONTACTS = 8;
    private static final int PHONE_LOOKUP = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTHORITY, "contacts/#/display_photo", CONTACT_DISPLAY_PHOTO);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so every run starts with no contacts.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " starred INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
                        + " last_time_contacted INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT,"
                        + " data3 TEXT, data15 BLOB, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0)");
                // has_phone_number is 1 when one of the contact's raw contacts has a phone row.
                db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.display_name AS display_name,"
                        + " c.starred AS starred, c.times_contacted AS times_contacted,"
                        + " c.last_time_contacted AS last_time_contacted,"
                        + " EXISTS (SELECT 1 FROM raw_contacts r JOIN data d ON d.raw_contact_id = r._id"
                        + " WHERE r.contact_id = c._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')"
                        + " AS has_phone_number FROM contacts c");
                db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                        + " r.contact_id AS contact_id, d.mimetype AS mimetype, d.data1 AS data1,"
                        + " d.data2 AS data2, d.data3 AS data3, d.data15 AS data15, d.is_primary AS is_primary,"
                        + " d.is_super_primary AS is_super_primary, r.account_type AS account_type,"
                        + " r.account_name AS account_name, c.display_name AS display_name,"
                        + " c.starred AS starred, c.times_contacted AS times_contacted,"
                        + " c.last_time_contacted AS last_time_contacted, c.has_phone_number AS has_phone_number"
                        + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                        + " JOIN view_contacts c ON c._id = r.contact_id");
                db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, _id AS data_id,"
                        + " display_name, starred, has_phone_number, data1 AS number, data2 AS type,"
                        + " data3 AS label FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String view;
        String mine = null;
        String[] mineArgs = {};
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                view = "view_contacts";
                break;
            case CONTACT_ID:
                view = "view_contacts";
                mine = "_id = ?";
                mineArgs = new String[] {uri.getLastPathSegment()};
                break;
            case CONTACT_PHOTO:
                view = "view_data";
                mine = "contact_id = ? AND mimetype = ?";
                mineArgs = new String[] {uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE};
                break;
            case DATA:
                view = "view_data";
                break;
            case PHONES:
                view = "view_data";
                mine = "mimetype = ?";
                mineArgs = new String[] {Phone.CONTENT_ITEM_TYPE};
                break;
            case EMAILS:
                view = "view_data";
                mine = "mimetype = ?";
                mineArgs = new String[] {Email.CONTENT_ITEM_TYPE};
                break;
            case RAW_CONTACTS:
                view = "raw_contacts";
                break;
            case PHONE_LOOKUP:
                view = "view_phone_lookup";
                mineArgs = phoneRowsMatching(uri.getLastPathSegment());
                mine = "data_id IN (" + placeholders(mineArgs.length) + ")";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (mine != null)
            selection = selection == null || selection.isEmpty() ? mine : mine + " AND (" + selection + ")";
        Cursor cursor = mHelper.getReadableDatabase().query(view, projection, selection,
                concat(mineArgs, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    // The ids of the phone rows whose number PhoneNumberUtils.compare finds equal to number.
    private String[] phoneRowsMatching(String number) {
        ArrayList<String> ids = new ArrayList<String>();
        Cursor cursor = mHelper.getReadableDatabase().query("view_phone_lookup",
                new String[] {"data_id", "number"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            if (PhoneNumberUtils.compare(cursor.getString(1), number))
                ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids.toArray(new String[ids.size()]);
    }

    private static String placeholders(int count) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++)
            marks.append(i == 0 ? "?" : ", ?");
        return marks.toString();
    }

    private static String[] concat(String[] first, String[] second) {
        if (second == null)
            return first;
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        values = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                id = db.insertOrThrow("contacts", "display_name", values);
                break;
            case RAW_CONTACTS:
                // Like the real provider, a new raw contact gets a contact of its own.
                if (!values.containsKey(ContactsContract.RawContacts.CONTACT_ID))
                    values.put(ContactsContract.RawContacts.CONTACT_ID, db.insertOrThrow("contacts", "display_name", new ContentValues()));
                id = db.insertOrThrow("raw_contacts", null, values);
                break;
            case DATA:
                id = db.insertOrThrow("data", null, values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
                    setDisplayName(db, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    // The name row's DISPLAY_NAME (data1), else its given and family names, names the contact.
    private static void setDisplayName(SQLiteDatabase db, ContentValues name) {
        String displayName = name.getAsString(StructuredName.DISPLAY_NAME);
        if (displayName == null) {
            String given = name.getAsString(StructuredName.GIVEN_NAME);
            String family = name.getAsString(StructuredName.FAMILY_NAME);
            displayName = given == null ? family : family == null ? given : given + " " + family;
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
        db.update("contacts", values, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                new String[] {name.getAsString(ContactsContract.Data.RAW_CONTACT_ID)});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                count = mHelper.getWritableDatabase().update("contacts", values, selection, selectionArgs);
                break;
            case CONTACT_ID:
                count = mHelper.getWritableDatabase().update("contacts", values, "_id = ?",
                        new String[] {uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // The app deletes no contacts.
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    // Only thumbnails are kept, so there is never a display photo file: openContactPhotoInputStream
    // then falls back to the photo row, as it does for a contact without a large photo.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("No display photo for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
