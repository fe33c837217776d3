package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.hcl.balajishankar.bshcalllogspro.stubs.ContactsProvider;
import com.hcl.balajishankar.bshcalllogspro.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** The detail screen of a number, opened as the call log opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogDetailTest {
    private long anna;

    @Before
    public void setUp() {
        CallLogsTest.seed();
        anna = 1;
    }

    private CallLogsDetailActivity open(String name, String number, String contactId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallLogsDetailActivity.class)
                .putExtra("Contact_Name", name).putExtra("Phone_Number", number).putExtra("Contact_Id", contactId);
        return Robolectric.buildActivity(CallLogsDetailActivity.class, intent).setup().get();
    }

    private static int shownColour(CallLogsDetailActivity detail) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.imgContactPhoto)).getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private static Intent press(CallLogsDetailActivity detail, int button) {
        detail.findViewById(button).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    private static Intent menu(CallLogsDetailActivity detail, int item) {
        detail.onOptionsItemSelected(Ui.item(item, null));
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void showsTheContactsPhotoOrAPlaceholder() {
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, anna);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png.toByteArray());
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        CallLogsDetailActivity detail = open("Anna Lee", "5550101", "1");
        assertEquals("Anna Lee", detail.getTitle().toString());
        assertEquals(Color.RED, shownColour(detail));

        CallLogsDetailActivity unsaved = open("", "5550909", "");
        assertEquals("5550909", unsaved.getTitle().toString());
        int placeholder = shownColour(unsaved);
        assertTrue(placeholder == 0xFFE1AD01 || placeholder == 0xFF43A047 || placeholder == 0xFF1E88E5 || placeholder == 0xFF757575);
    }

    @Test
    public void historyDeletesOneCallOrAllOfTheNumber() {
        CallLogsDetailActivity detail = open("Anna Lee", "5550101", "1");
        ListView history = detail.findViewById(R.id.lvCallData);
        open("", "5550909", ""); // another number's detail screen over this one
        assertEquals(2, history.getAdapter().getCount());
        CallLogsHistoryFragment fragment = (CallLogsHistoryFragment) detail.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        ContextMenuBuilder menu = new ContextMenuBuilder(detail);
        fragment.onCreateContextMenu(menu, history, null);
        assertEquals("Delete this log", menu.getItem(0).getTitle().toString());

        fragment.onContextItemSelected(Ui.item(menu.getItem(0).getItemId(), new android.widget.AdapterView.AdapterContextMenuInfo(history, 0, 0)));
        CallLogsTest.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals(4, count(detail, null));

        fragment.onContextItemSelected(Ui.item(menu.getItem(1).getItemId(), new android.widget.AdapterView.AdapterContextMenuInfo(history, 0, 0)));
        CallLogsTest.press(AlertDialog.BUTTON_POSITIVE);
        Ui.waitUntil(() -> count(detail, "5550101") == 0);
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(3, count(detail, null));
    }

    private static int count(Context context, String number) {
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                number == null ? null : "number = ?", number == null ? null : new String[] {number}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The contacts provider of a phone on which the app may read the call log but not the contacts. */
    public static class ContactsDenied extends ContactsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new SecurityException("Permission Denial: reading contacts");
        }
    }

    @Test
    public void statisticsShowTheNumberWhenTheContactsMayNotBeRead() {
        Robolectric.setupContentProvider(ContactsDenied.class, ContactsContract.AUTHORITY);
        CallLogsDetailActivity detail = open("", "5550202", "");
        ((TabLayout) detail.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Ui.waitUntil(() -> detail.findViewById(R.id.listView2) != null);
        ListView longest = detail.findViewById(R.id.listView2);
        String incoming = (String) ((java.util.Map<?, ?>) longest.getAdapter().getItem(1)).get("LongestCallDetail");
        assertTrue(incoming.startsWith("5550202\n"));
    }

    @Test
    public void buttonsCallMessageWhatsAppOrEmail() {
        CallLogsDetailActivity detail = open("Anna Lee", "5550101", "1");
        Intent call = press(detail, R.id.btnCall);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550101", call.getDataString());
        assertEquals("smsto:5550101", press(detail, R.id.btnMessage).getDataString());
        press(detail, R.id.btnWhatsApp);
        assertEquals(detail.getString(R.string.whatsapp_error), ShadowToast.getTextOfLatestToast());
        press(detail, R.id.btnEmail);
        assertEquals(detail.getString(R.string.no_emails_message), ShadowToast.getTextOfLatestToast());

        ContentValues whatsApp = new ContentValues();
        whatsApp.put(ContactsContract.RawContacts.CONTACT_ID, anna);
        whatsApp.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.whatsapp");
        long raw = android.content.ContentUris.parseId(detail.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, whatsApp));
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        row.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.whatsapp.profile");
        row.put(ContactsContract.Data.DATA3, "555-0101");
        long rowId = android.content.ContentUris.parseId(detail.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row));
        row.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.whatsapp.voip.call");
        long callRowId = android.content.ContentUris.parseId(detail.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row));
        Phone.addData(1, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "anna@example.org", null);

        detail = open("Anna Lee", "5550101", "1");
        Intent message = press(detail, R.id.btnWhatsApp);
        assertEquals("content://com.android.contacts/data/" + rowId, message.getDataString());
        assertEquals("com.whatsapp", message.getPackage());
        assertEquals("content://com.android.contacts/data/" + callRowId, menu(detail, R.id.whatsapp_call).getDataString());
        Intent email = press(detail, R.id.btnEmail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:anna@example.org", email.getDataString());
    }

    @Test
    public void eachButtonLabelFitsOnOneLine() {
        CallLogsDetailActivity detail = open("Anna Lee", "5550101", "1");
        Ui.waitUntil(() -> true);
        for (int button : new int[] {R.id.btnCall, R.id.btnMessage, R.id.btnWhatsApp, R.id.btnEmail})
            assertEquals(1, ((android.widget.Button) detail.findViewById(button)).getLineCount());
    }

    @Test
    public void menuViewsOrAddsTheContactCopiesAndShares() {
        CallLogsDetailActivity detail = open("Anna Lee", "5550101", "1");
        MenuBuilder menu = new MenuBuilder(detail);
        detail.onCreateOptionsMenu(menu);
        detail.onPrepareOptionsMenu(menu);
        assertEquals("View contact", menu.findItem(R.id.view_contact).getTitle().toString());
        assertEquals("content://com.android.contacts/contacts/1", menu(detail, R.id.view_contact).getDataString());
        assertEquals("5550101", menu(detail, R.id.copy_dial).getStringExtra("Phone_Number"));
        menu(detail, R.id.copy_clip);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Anna Lee\n5550101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent share = menu(detail, R.id.share_number).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Anna Lee\n5550101", share.getStringExtra(Intent.EXTRA_TEXT));

        CallLogsDetailActivity unsaved = open("", "5550909", "");
        unsaved.onPrepareOptionsMenu(menu);
        assertEquals("Add to contacts", menu.findItem(R.id.view_contact).getTitle().toString());
        Intent add = menu(unsaved, R.id.view_contact);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("5550909", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}
