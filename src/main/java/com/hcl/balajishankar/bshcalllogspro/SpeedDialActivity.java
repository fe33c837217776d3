/*
 * Shows a speed-dial grid of nine slots and keeps each slot's phone number in the "speeddial"
 * shared preferences under the key "speed_dial_" plus the slot index. onCreate applies the saved
 * theme and gives every slot placeholder text, an empty number and a random default picture. Then,
 * for each stored number, it looks up the contact and fills in the name and photo. Tapping a slot,
 * or choosing pick from its context menu, opens the system contact picker. onActivityResult then
 * passes the picked contact to LoadPhoneNumbersFromId, which, after a choice dialog if the contact
 * has several numbers, calls SetContactSpeedDial to fill the slot and save the number.
 * mGridItemposition is the shared state that carries the chosen slot from the tap to the result,
 * and it is kept across recreation.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Random;

public class SpeedDialActivity extends AppCompatActivity {

    /**
     * Theme name read in onCreate; LoadPhoneNumbersFromId later checks it for "Dark" to pick the
     * dialog style.
     */
    private String mAppTheme = "Light";

    private GridView mGridView;
    /**
     * These lists and mContactImages run in parallel: index i holds the name, number and picture
     * of slot i. The same objects go to the adapter and are later changed in place, followed by
     * notifyDataSetChanged.
     */
    private ArrayList<String> mContactNameList,mContactPhoneList;
    private Bitmap[] mContactImages = null;
    /**
     * Request code that ties the startActivityForResult calls to the branch in onActivityResult.
     */
    private static final int RESULT_PICK = 602;

    final int MENU_PICK_CONTACT = 600;
    final int MENU_REMOVE_CONTACT = 601;
    /**
     * Slot that the current pick or removal applies to. It is set by a tap or a context-menu
     * choice and read when the picker result arrives.
     */
    int mGridItemposition = 0;

    /**
     * Four placeholder pictures, decoded once in onCreate, that GetRandomBitmap chooses from.
     */
    private Bitmap mDefaultBitmap1 = null;
    private Bitmap mDefaultBitmap2 = null;
    private Bitmap mDefaultBitmap3 = null;
    private Bitmap mDefaultBitmap4 = null;


    private GridViewBaseAdapter mGridViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView so that views are
        // inflated with it. A stored name that matches no case leaves the activity's default theme
        // in place.
        SharedPreferences sharedPreferences = getSharedPreferences("com.hcl.bshcalllogspro.theme", MODE_PRIVATE);
        mAppTheme = sharedPreferences.getString("AppTheme", "Light");
        switch(mAppTheme)
        {
            case "Light":
                setTheme(R.style.LightTheme);
                break;
            case "Dark":
                setTheme(R.style.DarkTheme);
                break;
            case "Light_Teal":
                setTheme(R.style.LightTheme_Teal);
                break;
            case "Light_Purple":
                setTheme(R.style.LightTheme_Purple);
                break;
            case "Light_Pink":
                setTheme(R.style.LightTheme_Pink);
                break;
            case "Light_Indigo":
                setTheme(R.style.LightTheme_Indigo);
                break;

        }

        super.onCreate(savedInstanceState);

        // The slot tapped before the contact picker opened survives a recreation, e.g. a rotation.
        if(savedInstanceState != null)
            mGridItemposition = savedInstanceState.getInt("mGridItemposition");

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.dailer_speed_dial);

        // Load default bitmaps from app resources
        mDefaultBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.photo_mustard);
        mDefaultBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.photo_green);
        mDefaultBitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.photo_blue);
        mDefaultBitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.photo_grey);

        // Get a reference to widget
        mGridView = (GridView) findViewById(R.id.gridView1);

        // Add placeholder text for each item
        mContactNameList = new ArrayList<>();
        mContactPhoneList = new ArrayList<>();

        // The grid has a fixed nine slots. The lists are sized here and only ever changed with set
        // afterwards, so indexes 0 to 8 always exist.
        for (int i = 0; i < 9; i++) {
            mContactNameList.add(getString(R.string.speed_dial_add_contact));
            mContactPhoneList.add("");
        }

        mContactImages = new Bitmap[9];

        // The default bitmaps are decoded above, before these calls; without them GetRandomBitmap
        // would return null.
        mContactImages[0] = GetRandomBitmap();
        mContactImages[1] = GetRandomBitmap();
        mContactImages[2] = GetRandomBitmap();
        mContactImages[3] = GetRandomBitmap();
        mContactImages[4] = GetRandomBitmap();
        mContactImages[5] = GetRandomBitmap();
        mContactImages[6] = GetRandomBitmap();
        mContactImages[7] = GetRandomBitmap();
        mContactImages[8] = GetRandomBitmap();

        // An empty stored value means the slot is unused, because RemoveSpeedDialEntry writes an
        // empty string rather than deleting the key. This runs before the adapter is created, so
        // no refresh is needed here.
        SharedPreferences preferences = getSharedPreferences("com.hcl.bshcalllogspro.speeddial", MODE_PRIVATE);
        for (int i = 0; i < 9; i++) {
            String sContactNumber = preferences.getString("speed_dial_" + String.valueOf(i), "");
            if(!sContactNumber.isEmpty())
                LoadSpeedDialContact(sContactNumber, i);
        }

        // Create the adapter and set it on the GridView
        mGridViewAdapter = new GridViewBaseAdapter(this,mContactNameList,mContactPhoneList,mContactImages);
        mGridView.setAdapter(mGridViewAdapter);

        // implement setOnItemClickListener event on GridView
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The slot is recorded before the picker starts so that onActivityResult knows
                // where to put the chosen contact.
                mGridItemposition = position;

                // Add contact to speed dial
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // If no app can handle ACTION_PICK, a toast is shown; an IllegalStateException is
                // ignored. In both cases the slot stays unchanged.
                try {
                    startActivityForResult(intent, RESULT_PICK);
                }catch(android.content.ActivityNotFoundException ex)
                {
                    Toast.makeText(SpeedDialActivity.this, "No default activity found to pick a contact.", Toast.LENGTH_SHORT).show();
                }
                catch(java.lang.IllegalStateException ex) {}
            }

        });

        // A long press on a grid item opens the menu from onCreateContextMenu, and its menu info
        // carries the item's position.
        registerForContextMenu(mGridView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore near the start of onCreate.
        outState.putInt("mGridItemposition", mGridItemposition);
    }

    /**
     * Looks the stored number up through the PhoneLookup filter URI and takes the id and name of
     * the first matching contact. Only when an id is found does slot nPosition get that name and
     * number. The photo replaces the random picture only if the contact has one. A number that
     * matches no contact leaves the slot as a placeholder.
     */
    private void LoadSpeedDialContact(String sNumber, int nPosition)
    {
        final String[] projection = new String[] {
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID};

        String sContactId = "";
        String sContactName = "";

        // Uri.encode escapes characters such as '+' or '#' before the number becomes a path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(sNumber));

        if (uri != null)
        {
            Cursor cursor = getContentResolver().query(uri,projection, null, null, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst()) {
                    sContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    sContactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                }
                cursor.close();
            }
        }

        if(!sContactId.isEmpty())
        {
            mContactNameList.set(nPosition, sContactName);
            mContactPhoneList.set(nPosition, sNumber);

            Bitmap bPhoto = LoadContactThumbnailPhoto(sContactId);

            if (bPhoto != null)
                mContactImages[nPosition] = bPhoto;
        }
    }

    /**
     * nextInt(4) gives 0 to 3, and adding 1 gives 1 to 4, so each call returns one of the four
     * defaults; for example 3 gives mDefaultBitmap3. The default branch is never reached. A new
     * Random is created on each call.
     */
    private Bitmap GetRandomBitmap()
    {
        Bitmap bPhoto = null;

        Random random = new Random();
        int nVal = random.nextInt(4) + 1;

        switch (nVal) {
            case 1:
                bPhoto = mDefaultBitmap1;
                break;
            case 2:
                bPhoto = mDefaultBitmap2;
                break;
            case 3:
                bPhoto = mDefaultBitmap3;
                break;
            case 4:
                bPhoto = mDefaultBitmap4;
                break;
            default:
                break;
        }

        return(bPhoto);
    }

    //This is the creation of the context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.speed_dial_contact));
        menu.add(Menu.NONE, MENU_PICK_CONTACT, 0, R.string.speed_dial_pick_contact);
        menu.add(Menu.NONE, MENU_REMOVE_CONTACT, 0, R.string.speed_dial_remove_contact);
    }

    //This is the menu item selected section
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The position comes from the long-pressed grid item and is stored like a tap, so both
        // menu actions apply to that slot.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        mGridItemposition = menuInfo.position;

        switch (item.getItemId()) {
            case MENU_PICK_CONTACT:
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                try {
                    startActivityForResult(intent, RESULT_PICK);
                }catch(android.content.ActivityNotFoundException ex)
                {
                    Toast.makeText(SpeedDialActivity.this, "No default activity found to pick a contact.", Toast.LENGTH_SHORT).show();
                }
                catch(java.lang.IllegalStateException ex) {}
                return true;
            case MENU_REMOVE_CONTACT:
                RemoveSpeedDialEntry();
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Resets slot mGridItemposition to placeholder text, an empty number and a new random picture,
     * then refreshes the grid. It stores an empty string, which onCreate treats as no entry.
     * commit writes synchronously.
     */
    void RemoveSpeedDialEntry()
    {
        mContactNameList.set(mGridItemposition,getString(R.string.speed_dial_add_contact));
        mContactPhoneList.set(mGridItemposition,"");
        mContactImages[mGridItemposition] = GetRandomBitmap();

        mGridViewAdapter.notifyDataSetChanged();

        SharedPreferences preferences = this.getSharedPreferences("com.hcl.bshcalllogspro.speeddial", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putString("speed_dial_" + String.valueOf(mGridItemposition), "");
        prefEditor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The Up button behaves like Back.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick or any other request code leaves every slot unchanged.
        if (requestCode == RESULT_PICK) {
            if (resultCode == RESULT_OK) {

                // Now get the selected contact
                Uri uri = data.getData();
                if (uri != null) {

                    // Reads the id and display name of the first row for the picked contact; these
                    // are passed on to collect its phone numbers.
                    final String[] projection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};

                    Cursor cursor = getContentResolver().query(uri, projection,  null, null, null);
                    if(cursor != null && cursor.moveToFirst()) {
                        String sId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String sName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        LoadPhoneNumbersFromId(sId,sName);
                    }
                    // The cursor is closed whether or not a row was read.
                    if(cursor != null)
                        cursor.close();

                }
            }
        }
    }

    /**
     * Queries the phone-number rows whose CONTACT_ID equals the picked id and collects each NUMBER
     * in cursor order. With no numbers nothing happens. With one number the slot is set directly.
     * With several, a single-choice dialog opens with the first number preselected; tapping a
     * number saves it, and Cancel closes the dialog without any change.
     */
    private void LoadPhoneNumbersFromId(String contactId, String displayName) {

        // Load all phone numbers for the selected contact
        ArrayList<String> phoneNumberList = new ArrayList<String>();
        final String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER };

        if(contactId != null) {

            // The id is passed as a selection argument to the "?" placeholder rather than joined
            // into the query text.
            Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            if (phoneCursor != null) {
                if (phoneCursor.moveToFirst()) {
                    do {
                        String sPhoneNum = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phoneNumberList.add(sPhoneNum);
                    } while (phoneCursor.moveToNext());
                }

                phoneCursor.close();
            }

            int nSize = phoneNumberList.size();

            if(nSize == 1)
            {
                // Only one phone number. No need to display alert
                SetContactSpeedDial(contactId,displayName,phoneNumberList.get(0));
            }
            else if(nSize > 1)
            {
                // Converted to a final array so the click listener can index it with the tapped
                // position.
                final String [] arrPhoneNumbers = phoneNumberList.toArray(new String[phoneNumberList.size()]);

                AlertDialog.Builder builder;

                // Dark themes get the dark dialog style so the list stays readable.
                if(mAppTheme.contains("Dark")) {
                    builder = new AlertDialog.Builder(this, R.style.DarkAlertDialogGrayTheme);
                }
                else
                    builder = new AlertDialog.Builder(this);

                builder.setTitle(getString(R.string.select_phone_number));
                builder.setSingleChoiceItems(arrPhoneNumbers, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Tapping a number saves it at once and closes the dialog; the
                                // slot used is mGridItemposition as it stands at that moment.
                                SetContactSpeedDial(contactId,displayName,arrPhoneNumbers[item]);
                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Fills slot mGridItemposition with the contact's photo, or a random default if it has none,
     * plus its name and the chosen number, and refreshes the grid. Only the number is saved. On
     * the next start the name and photo are looked up again from that number by
     * LoadSpeedDialContact.
     */
    void SetContactSpeedDial(String sContactId, String sDisplayName, String sNumber)
    {
        Bitmap bPhoto = LoadContactThumbnailPhoto(sContactId);

        if (bPhoto != null)
            mContactImages[mGridItemposition] = bPhoto;
        else
            mContactImages[mGridItemposition] = GetRandomBitmap();

        // Set selected contact into grid view
        mContactNameList.set(mGridItemposition, sDisplayName);
        mContactPhoneList.set(mGridItemposition, sNumber);
        mGridViewAdapter.notifyDataSetChanged();

        SharedPreferences preferences = this.getSharedPreferences("com.hcl.bshcalllogspro.speeddial", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();

        prefEditor.putString("speed_dial_" + String.valueOf(mGridItemposition), sNumber);
        prefEditor.commit();
    }

    /**
     * Builds the contact's photo URI from its numeric id, reads the PHOTO blob of the first row
     * and decodes it. It returns null when there is no cursor, no row, a null blob, or data that
     * cannot be decoded. A non-numeric id makes Long.parseLong throw a NumberFormatException.
     */
    private Bitmap LoadContactThumbnailPhoto(String sContactId)
    {
        Bitmap originalBitmap = null;

        Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(sContactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = getContentResolver().query(uri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null)
            return null;

        try
        {
            if (cursor.moveToFirst())
            {
                byte[] data = cursor.getBlob(0);
                if (data != null)
                    originalBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            }
        }
        finally
        {
            // The finally block closes the cursor even if reading or decoding throws.
            cursor.close();
        }

        return originalBitmap;
    }
}
