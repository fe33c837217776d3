/*
 * Gives a Robolectric run the parts of a phone the app reads that Robolectric does not have: the
 * call-log and contacts system providers (the stand-ins CallLogProvider and ContactsProvider) and
 * mounted external storage for the backup file. For the tests and the start, not part of the app.
 * addContact and addCall put a phone's contents in through the ContentResolver, as other apps do.
 */
package com.hcl.balajishankar.bshcalllogspro.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class Phone {

    // Call once per test (or once at the start), after Robolectric has set up the application.
    public static void install() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    // A contact with a name and mobile numbers, starred or not; returns its contact id.
    public static long addContact(String name, boolean starred, String... numbers) {
        long rawId = ContentUris.parseId(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        addData(rawId, StructuredName.CONTENT_ITEM_TYPE, name, null);
        for (String number : numbers)
            addData(rawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        long contactId = contactIdOf(rawId);
        if (starred) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.STARRED, 1);
            resolver().update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), values, null, null);
        }
        return contactId;
    }

    // A data row (name, phone, email...) of a raw contact; addContact gives each contact one raw
    // contact, and while a test adds no other raw contacts first, its id is the contact id.
    public static Uri addData(long rawContactId, String mimeType, String data1, Integer data2) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, data1);
        values.put(ContactsContract.Data.DATA2, data2);
        return resolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private static long contactIdOf(long rawContactId) {
        android.database.Cursor cursor = resolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts.CONTACT_ID}, "_id = ?",
                new String[] {String.valueOf(rawContactId)}, null);
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    // A call of a CallLog.Calls type; name is the cached name, or null when unsaved.
    public static Uri addCall(String number, String name, int type, long date, int duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        return resolver().insert(CallLog.Calls.CONTENT_URI, values);
    }
}
