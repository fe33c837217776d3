/*
 * Shows the call history and statistics for one phone number, with a round contact photo and
 * buttons and menu items to call, message, email, share or open the contact. onCreate applies the
 * saved theme, reads the name, number and id extras, loads the photo, fills the email list when
 * the number matches a contact, and puts the history fragment in the container. Tab selection
 * swaps between two fragments that both receive the number. A call log CursorLoader acts only as a
 * change signal: after its first result, each new result refreshes whichever fragment is showing.
 * contactId, contactName and mContactEmails are shared state that the actions read and that
 * onActivityResult rewrites after the contacts app adds, edits or deletes the contact.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Implements the loader callbacks itself, so the same instance both builds the call log loader and
 * reacts when its results change.
 */
public class CallLogsDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Loader id for the call log loader; onCreateLoader builds a loader only for this id and
     * returns null for any other.
     */
    private static final int GRID_ID = 2001;
    private Menu mAppmenu;
    private ImageView imgContactPhoto;
    private GridView mGridView;
    private ArrayList<String> mHeadingList;
    private ArrayList<String> mSubHeadingList;
    private GridViewBaseAdapter mGridViewAdapter;
    /**
     * Written by the tab listener on each selection; RefreshActiveFragment asks the TabLayout for
     * the selected position instead of reading this field.
     */
    private int mTabPosition;
    private TabLayout mTabLayout;
    /**
     * Latest instances created by ReplaceFragment, kept so RefreshActiveFragment can tell the
     * visible one to reload; each tab switch replaces the reference with a new fragment.
     */
    private CallLogsHistoryFragment mCallLogsHistoryFragment;
    private CallLogsStatisticsFragment mCallLogsStatisticsFragment;
    /**
     * Theme key from the theme preferences; besides choosing the activity style, "Dark" picks the
     * dark style for the email chooser dialog.
     */
    private String mAppTheme = "Light";
    /**
     * Name, number and contacts id of the shown entry, first taken from the launching intent. An
     * empty contactId means the number is not a saved contact, which turns the view_contact menu
     * item into an add action.
     */
    private String contactName = "";
    private String contactPhone = "";
    private String contactId = "";
    /**
     * Request codes for the contacts app, matched in onActivityResult to tell an add from a view
     * or edit.
     */
    final int MENU_ADD_CONTACT = 400;
    final int MENU_VIEW_CONTACT = 401;
    /**
     * Result code handed back to the caller together with a Contact_Name extra whenever the
     * contact was added, edited or deleted here.
     */
    final int MENU_CALL_LOG_DETAIL = 110;
    /**
     * True only between onCreate and the loader's first result, so that first result does not
     * refresh fragments that were just created.
     */
    private boolean mDataLoaded = false;
    /**
     * Email addresses of the contact, rebuilt by GetContactEmail; the email button branches on how
     * many it holds.
     */
    ArrayList<String> mContactEmails;
    /**
     * When true the copy_dial item opens the system dialer, otherwise the app's own
     * DialerActivity.
     */
    private boolean mUseStockDialer;
    /**
     * Data MIME types of the WhatsApp rows; each is used both as the query filter in GetWhatsAppId
     * and as the intent type when opening that row.
     */
    private String mWhatsAppMessage = "vnd.android.cursor.item/vnd.com.whatsapp.profile";
    private String mWhatsAppCall = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";

    /**
     * Four preloaded placeholder photos, one picked at random when the contact has no photo or the
     * number has no contact.
     */
    private Bitmap mDefaultBitmap1 = null;
    private Bitmap mDefaultBitmap2 = null;
    private Bitmap mDefaultBitmap3 = null;
    private Bitmap mDefaultBitmap4 = null;
    /**
     * Size in pixels of the placeholder photos; the contact photo decode uses its own target of
     * 100 by 100.
     */
    private int mBitmapWidth = 100;
    private int mBitmapHeight = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the theme and layout so the copy_dial menu choice is known for the whole
        // life of the screen.
        mUseStockDialer = PreferenceManager.getDefaultSharedPreferences(CallLogsDetailActivity.this).getBoolean("pref_key_dialpad_use_stock_dialer",false);

        // The theme lives in its own private preferences file, separate from the default
        // preferences read above.
        SharedPreferences pref_theme = getSharedPreferences("com.hcl.bshcalllogspro.theme", MODE_PRIVATE);
        mAppTheme = pref_theme.getString("AppTheme", "Light"); // getting String

        // setTheme must run before super.onCreate and setContentView so the views are inflated
        // with the chosen style; a value not listed keeps the theme declared for the activity.
        switch (mAppTheme) {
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
        // Shows the up arrow, which onOptionsItemSelected handles as a back press.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.calllog_detail2);


        String Title = "";
        // The title falls back to the number when the name extra is empty, for example when the
        // caller is not a saved contact.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contactName = extras.getString("Contact_Name");
            contactPhone = extras.getString("Phone_Number");
            contactId = extras.getString("Contact_Id");
            if (!contactName.isEmpty())
                Title = contactName;
            else
                Title = contactPhone;
        }

        setTitle(Title);


        // All four placeholders are decoded and scaled once here so GetRandomBitmap only has to
        // pick one.
        mDefaultBitmap1 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.photo_mustard),mBitmapWidth,mBitmapHeight,true);
        mDefaultBitmap2 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.photo_green),mBitmapWidth,mBitmapHeight,true);
        mDefaultBitmap3 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.photo_blue),mBitmapWidth,mBitmapHeight,true);
        mDefaultBitmap4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.photo_grey),mBitmapWidth,mBitmapHeight,true);

        imgContactPhoto = (ImageView) findViewById(R.id.imgContactPhoto);

        // This local contactId shadows the field. It comes from a fresh number lookup and only
        // steers photo loading and the email check below; the field keeps the intent value used
        // later by GetContactEmail, GetWhatsAppId and the menu.
        String contactId = GetContactIdFromNumberEx(contactPhone);

        if (contactId.length() > 0) {
            //Decode with an optimized sample size, then stream it back.
            int sdkVersion = Build.VERSION.SDK_INT;
            // Below API 14 the full-size display photo is not available, so the older thumbnail
            // stream is used; from API 14 on, the display photo is opened, which is null when the
            // contact has none.
            InputStream inputStream = sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? GetContactDisplayPhotoLarge2(Long.parseLong(contactId)) : GetContactDisplayPhotoLarge(Long.parseLong(contactId));
            if ((inputStream!= null)) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the image size into options without allocating pixels, so
                // the sample size can be picked before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);

                // Target size for the sample size; for a 400x300 photo CalculateInSampleSize
                // returns 2, so the decode below yields about 200x150 pixels.
                int requiredHeight = 100;
                int requiredWidth = 100;
                options.inSampleSize = CalculateInSampleSize(options, requiredWidth, requiredHeight);

                //The bounds-only stream is consumed, so close it and open a new one.
                try {
                    // The bounds pass has already read the stream to its end, so it is closed and
                    // a second stream is opened for the pixel decode.
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reopened with the same API level choice as above, so both passes read the same
                // photo.
                inputStream = sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? GetContactDisplayPhotoLarge2(Long.parseLong(contactId)) : GetContactDisplayPhotoLarge(Long.parseLong(contactId));

                options.inJustDecodeBounds = false;
                // inJustDecodeBounds is reset so this pass returns a bitmap, scaled down by
                // inSampleSize.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (bitmap!=null){
                    // A null bitmap from a failed decode leaves the image view with whatever the
                    // layout sets.
                    Bitmap roundedOrig = GetCircleBitmap(bitmap);
                    imgContactPhoto.setImageBitmap(roundedOrig);
                }
            } else {
                //inputStream is null because No HR version available, so let's look for a lesser res version
                Bitmap bitmap = LoadContactThumbnailPhoto(contactId);
                // The thumbnail is decoded at its stored size without sampling.
                if (bitmap != null) {
                    Bitmap roundedOrig = GetCircleBitmap(bitmap);
                    imgContactPhoto.setImageBitmap(roundedOrig);
                } else {
                    //Range 1 to 4
                    //Set default picture
                    Bitmap defaultBitmap = GetRandomBitmap();
                    // Reached when the contact has neither a display photo nor a thumbnail.
                    Bitmap roundDefaultBitmap = GetCircleBitmap(defaultBitmap);
                    imgContactPhoto.setImageBitmap(roundDefaultBitmap);
                }
            }
        } else {
            //Range 1 to 4
            //Set default picture
            Bitmap defaultBitmap = GetRandomBitmap();
            // Reached when the number has no matching contact at all.
            Bitmap roundDefaultBitmap = GetCircleBitmap(defaultBitmap);
            imgContactPhoto.setImageBitmap(roundDefaultBitmap);
        }

        // Set just before the loader starts, so onLoadFinished can skip the redundant refresh on
        // its first result.
        mDataLoaded = true;

        // The list is created even for unknown numbers so the email button can always check its
        // size.
        mContactEmails = new ArrayList<>();
        if (contactId.length() > 0)
            GetContactEmail();

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The first tab is added already selected; the listener is attached only afterwards, so no
        // event fires for it and ReplaceFragment(0) below loads that tab explicitly.
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.calllogdetail_tab1)), true);
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.calllogdetail_tab2)));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Hides any open soft keyboard on every tab change, whichever fragment was
                // showing.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mTabLayout.getApplicationWindowToken(), 0);

                switch (tab.getPosition()) {
                    case 0:
                        mTabPosition = 0;
                        ReplaceFragment(0);
                        break;
                    case 1:
                        mTabPosition = 1;
                        ReplaceFragment(1);
                        break;
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab unselectedTab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // Loads the history tab to match the tab selected above.
        ReplaceFragment(0);

        // If a loader with this id already exists, for example after a configuration change, it is
        // restarted so it queries again; otherwise a new one is created.
        LoaderManager lm = this.getSupportLoaderManager();
        Loader<Cursor> loader = lm.getLoader(GRID_ID);
        if (loader != null)
            lm.restartLoader(GRID_ID, null, this);
        else
            lm.initLoader(GRID_ID, null, this);
    }

    /**
     * Each call builds a new fragment that receives the number as its Phone_Number argument and
     * replaces whatever is in frame_container; positions other than 0 and 1 do nothing.
     */
    public void ReplaceFragment(int position){
        if (position == 0) {
            Bundle data = new Bundle();
            data.putString("Phone_Number", contactPhone);
            mCallLogsHistoryFragment = new CallLogsHistoryFragment();
            mCallLogsHistoryFragment.setArguments(data);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame_container, mCallLogsHistoryFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        } else if (position == 1) {
            Bundle data = new Bundle();
            data.putString("Phone_Number", contactPhone);
            mCallLogsStatisticsFragment = new CallLogsStatisticsFragment();
            mCallLogsStatisticsFragment.setArguments(data);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame_container, mCallLogsStatisticsFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }
    /**
     * Handles clicks for the call, message, WhatsApp and email buttons by view id; clicks from any
     * other view fall through the switch and are ignored.
     */
    public void buttonClickEvent(View view) {
        int id = view.getId();
        switch (id){
            case R.id.btnCall:
                // ACTION_CALL dials at once and needs the call permission; a missing permission
                // raises SecurityException, caught here together with a missing handler, and both
                // show the same toast.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + contactPhone));
                try {
                    startActivity(intent);
                } catch (SecurityException|ActivityNotFoundException e) {
                    Toast.makeText(CallLogsDetailActivity.this, "No default activity found to call.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnMessage:
                // The smsto scheme opens a messaging app with the number as recipient and no text.
                String uri = "smsto:" + contactPhone;
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
                try {
                    startActivity(smsIntent);
                } catch (ActivityNotFoundException  e) {
                    Toast.makeText(CallLogsDetailActivity.this, "No default activity found to send message.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnWhatsApp:
                // An empty id means no WhatsApp message row for this contact matches the number,
                // so an error toast is shown instead of an intent.
                String msgWhatsAppId = GetWhatsAppId(mWhatsAppMessage);
                if (msgWhatsAppId.isEmpty()) {
                    Toast.makeText(this, R.string.whatsapp_error, Toast.LENGTH_SHORT).show();
                } else {
                    String msgContentUri = "content://com.android.contacts/data/" + msgWhatsAppId;
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(Intent.ACTION_VIEW);
                    // The intent points at the contacts data row found above and carries its MIME
                    // type, limited to the WhatsApp package.
                    msgIntent.setDataAndType(Uri.parse(msgContentUri), mWhatsAppMessage);
                    msgIntent.setPackage("com.whatsapp");
                    try {
                        startActivity(msgIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, "No default activity found to send message.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btnEmail:
                // With no addresses a toast is shown, with one the mail app opens directly, and
                // with two or more the user picks one from a dialog.
                int totalMails = mContactEmails.size();
                if (totalMails == 0) {
                    Toast.makeText(this, R.string.no_emails_message, Toast.LENGTH_SHORT).show();
                } else if (totalMails == 1) {
                    SendContactEmail(mContactEmails.get(0));
                } else if (totalMails > 1) {
                    final String[] arrEmails = mContactEmails.toArray(new String[totalMails]);

                    AlertDialog.Builder alertDialog;
                    if (mAppTheme.equals("Dark")) {
                        alertDialog = new AlertDialog.Builder(this, R.style.DarkAlertDialogGrayTheme);
                    } else {
                        alertDialog = new AlertDialog.Builder(this);
                    }

                    alertDialog.setTitle(R.string.choose_email);

                    // The first address starts checked; tapping any item sends to it at once and
                    // closes the dialog, so there is no confirm button.
                    alertDialog.setSingleChoiceItems(arrEmails, 0,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    SendContactEmail(arrEmails[item]);
                                    dialog.cancel();
                                }
                            });
                    alertDialog.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertDialog.create().show();
                }
                break;
        }
    }

    /**
     * Opens a chooser of mail apps for a mailto address; a missing handler gives a toast rather
     * than a crash.
     */
    private void SendContactEmail(String strEmail) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + strEmail));
        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.email_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds mContactEmails from the contacts email rows that belong to the contactId field;
     * does nothing when that field is empty.
     */
    private void GetContactEmail() {
        if (contactId.isEmpty()) {
            return;
        }

        String[] projection = {
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
        };

        // The id is bound as a selection argument instead of being joined into the SQL text.
        String[] parameters = new String[] {contactId};

        Cursor cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                parameters,
                null
        );

        if (cursor != null) {
            // Cleared only after a successful query, so a null cursor keeps the previous list;
            // clearing avoids duplicates when this runs again after an edit.
            mContactEmails.clear();

            if (cursor.moveToFirst()) {
                String strEmail;
                do {
                    strEmail = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    // Empty address values are skipped so they never show up in the chooser.
                    if (!strEmail.isEmpty())
                        mContactEmails.add(strEmail);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    private Bitmap GetRandomBitmap() {
        // nextInt(4) gives 0 to 3, so the number is 1 to 4 and each case maps to one preloaded
        // placeholder.
        int rndNumber = new Random().nextInt(4) + 1;
        Bitmap bitmap = null;
        switch (rndNumber) {
            case 1: bitmap = mDefaultBitmap1; break;
            case 2: bitmap = mDefaultBitmap2; break;
            case 3: bitmap = mDefaultBitmap3; break;
            case 4: bitmap = mDefaultBitmap4; break;
        }
        return bitmap;
    }

    /**
     * Returns a new ARGB bitmap of the same size with pixels kept only inside the ellipse that
     * fills its bounds; a square input gives a circle, a 200x100 input an ellipse. The input
     * bitmap is not changed.
     */
    private Bitmap GetCircleBitmap(Bitmap inputBitmap) {
        Bitmap output = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0,0, inputBitmap.getWidth(), inputBitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The output starts fully transparent, so the corners outside the oval stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The oval acts as a mask; its red colour never shows because SRC_IN keeps the colour of
        // the drawn bitmap and only the alpha of the mask.
        canvas.drawOval(rectF, paint);

        // SRC_IN draws the source only where the destination is already opaque, which is inside
        // the oval.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(inputBitmap, rect, rect, paint);
        return output;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == GRID_ID) {
            String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls._ID};
            return new CursorLoader(
                    this,
                    CallLog.Calls.CONTENT_URI, // URI
                    projection,             // Projection
                    null,             // Selection
                    null,          // Selection args
                    CallLog.Calls.DATE + " DESC" );     // Sort
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        //Loader<Cursor> is generic, and we pass in a Cursor because
        //that's what we're loading here.
        if (data != null) {
            if(mDataLoaded) {
                mDataLoaded = false;
            } else {
                RefreshActiveFragment();
            }
        }
    }
    /**
     * Fills the sub-heading list as total, incoming, outgoing and missed plus rejected. For 3
     * incoming, 2 outgoing, 1 missed and 1 rejected the entries are 7, 3, 2 and 2, and the adapter
     * is told to redraw.
     */
    private void RefreshGridView() {
        int iCountIncoming = GetCallCountByPhoneNumber(CallLog.Calls.INCOMING_TYPE);
        int iCountOutgoing = GetCallCountByPhoneNumber(CallLog.Calls.OUTGOING_TYPE);
        int iCountMissed = GetCallCountByPhoneNumber(CallLog.Calls.MISSED_TYPE);
        int iCountRejected = GetCallCountByPhoneNumber(CallLog.Calls.REJECTED_TYPE);

        mSubHeadingList.clear();
        mSubHeadingList.add(String.valueOf(iCountIncoming + iCountOutgoing + iCountMissed + iCountRejected)); //Total
        mSubHeadingList.add(String.valueOf(iCountIncoming)); //Incoming
        mSubHeadingList.add(String.valueOf(iCountOutgoing)); //Outgoing
        mSubHeadingList.add(String.valueOf(iCountMissed + iCountRejected)); //Missed/Rejected
        mGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Only the fragment of the selected tab is refreshed, and only if it exists and is visible, so
     * a refresh never reaches a fragment that has been replaced.
     */
    private void RefreshActiveFragment() {
        int iPosition = mTabLayout.getSelectedTabPosition();
        if (iPosition == 0) {
            if ((mCallLogsHistoryFragment != null) && (mCallLogsHistoryFragment.isVisible())) {
                mCallLogsHistoryFragment.RefreshHistory();
            }
        } else if (iPosition == 1) {
            if ((mCallLogsStatisticsFragment != null) && (mCallLogsStatisticsFragment.isVisible())) {
                mCallLogsStatisticsFragment.RefreshStatistics();
            }
        }
    }

    /**
     * Works in two steps. It finds this contact's raw contacts under the account type given in the
     * query, then their data rows of MIME type strMimeType. It returns the _ID of the first row
     * whose DATA3 number matches contactPhone, or "" if none does. strMimeType is mWhatsAppMessage
     * or mWhatsAppCall.
     */
    private String GetWhatsAppId(String strMimeType) {
        String msgWhatsAppId = "";
        String strWAContactId = "";

        // The raw contacts are limited to the WhatsApp account type and the contactId field, so an
        // empty contactId finds none and the method returns an empty string.
        Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "= ? AND " + ContactsContract.RawContacts.CONTACT_ID + " = ?",
                new String[]{"com.whatsapp", contactId}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                strWAContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));

                if (!strWAContactId.isEmpty()) {
                    Cursor dataCursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data._ID, ContactsContract.Data.DATA3},
                            ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? ",
                            new String[]{strMimeType, strWAContactId}, null);

                    if (dataCursor != null) {
                        while (dataCursor.moveToNext()) {
                            String whatsappContactNumber = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.DATA3));
                            // PhoneNumberUtils.compare matches numbers even when they are
                            // formatted differently, for example with or without spaces and
                            // dashes.
                            if (PhoneNumberUtils.compare(whatsappContactNumber, contactPhone)) {
                                msgWhatsAppId = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data._ID));
                                // Stops at the first matching data row of this raw contact.
                                break;
                            }
                        }
                        dataCursor.close();
                    }
                }

                // Once a match has been found, the remaining raw contacts are not searched.
                if (!msgWhatsAppId.isEmpty()) {
                    break;
                }
            }
            cursor.close();
        }

        return msgWhatsAppId;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.call_logs_detail, menu);
        // Keeps the inflated menu for later use.
        mAppmenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            // The up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.view_contact:
                // The same menu item adds the number as a new contact when contactId is empty and
                // otherwise opens the saved contact; the request codes let onActivityResult tell
                // the two apart.
                if (contactId.isEmpty()) {
                    Intent contactAddIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    contactAddIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    contactAddIntent.putExtra(ContactsContract.Intents.Insert.PHONE, contactPhone);
                    contactAddIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    // Asks the contacts editor to finish and return here once the contact is
                    // saved, so the result reaches onActivityResult.
                    contactAddIntent.putExtra("finishActivityOnSaveCompleted", true);

                    try {
                        startActivityForResult(contactAddIntent, MENU_ADD_CONTACT);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, "No default activity found to add contact.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Intent contactViewIntent = new Intent(Intent.ACTION_VIEW);
                    contactViewIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));
                    try {
                        startActivityForResult(contactViewIntent, MENU_VIEW_CONTACT);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, "No default activity found to view contact.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.copy_dial:
                // The preference read in onCreate decides between the system dialer and the app's
                // own dialer; both get the number so the user can edit it before calling.
                if (mUseStockDialer) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse("tel:" + contactPhone));
                    try {
                        startActivity(dialIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(CallLogsDetailActivity.this, "No default activity found to start dialler.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent dialerIntent = new Intent(this, DialerActivity.class);
                    dialerIntent.putExtra("Phone_Number", contactPhone);
                    try {
                        startActivity(dialerIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(CallLogsDetailActivity.this, "Unable to start dialer.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.whatsapp_call:
                // With no WhatsApp call row for this number, the item does nothing and shows no
                // message.
                String callWhatsAppId = GetWhatsAppId(mWhatsAppCall);
                if (!callWhatsAppId.isEmpty()) {
                    String callContentUri = "content://com.android.contacts/data/" + callWhatsAppId;
                    Intent callIntent = new Intent();
                    callIntent.setAction(Intent.ACTION_VIEW);
                    callIntent.setDataAndType(Uri.parse(callContentUri), mWhatsAppCall);
                    callIntent.setPackage("com.whatsapp");
                    try {
                        startActivity(callIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, "No default activity found to send message.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.copy_clip:
                // Copies the name and number on two lines, or the number alone when there is no
                // name.
                String strTemp = contactName.isEmpty() ? contactPhone : contactName + "\n" + contactPhone;
                CopyToClipboard(this, strTemp);
                Toast.makeText(CallLogsDetailActivity.this, R.string.copied_to_clip, Toast.LENGTH_SHORT).show();
                break;
            case R.id.share_number:
                String strShare = contactName.isEmpty() ? contactPhone : contactName + "\n" + contactPhone;
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, strShare);
                shareIntent.setType("text/plain");
                try {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_number)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(CallLogsDetailActivity.this, "No default activity found to share call log.", Toast.LENGTH_SHORT).show();
                }
                break;
        }

        // Handled items also fall through to the superclass, which does not stop the action
        // already taken.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,  Intent data) {
        // Updates this screen after the contacts app returns and passes the new name back to the
        // caller through setResult, so the calling list can refresh its entry.
        super.onActivityResult(requestCode, resultCode, data);

        //User came back from add contact menu
        if (requestCode == MENU_ADD_CONTACT) {
            if(resultCode == RESULT_OK){
                // A lookup by number fills contactId and contactName for the newly saved contact;
                // the emails are reloaded only when a name was found.
                UpdateContactNameFromNumber();
                if (!contactName.isEmpty()) {
                    setTitle(contactName);
                    GetContactEmail();
                }

                // The result is set even when the lookup found no name, in which case the caller
                // gets an empty Contact_Name.
                Intent resultIntent= new Intent();
                resultIntent.putExtra("Contact_Name", contactName);
                setResult(MENU_CALL_LOG_DETAIL, resultIntent);
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.contact_creation_cancelled, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == MENU_VIEW_CONTACT) {
            // Viewing a contact usually ends with RESULT_CANCELED when the user backs out, so that
            // code is the signal to check whether the contact was edited or deleted.
            if(resultCode == RESULT_CANCELED){
                //Contact may have been deleted or edited here
                String strName = GetContactName(contactId);
                //Contact deleted, so update to number
                if (strName.isEmpty()) {
                    // An empty name means the contact no longer exists for this number, so the
                    // screen goes back to showing the number and forgets the id, name and emails.
                    contactId = "";
                    contactName = "";
                    mContactEmails.clear();
                    setTitle(contactPhone);

                    Intent resultIntent = new Intent();
                    // The literal DELETED in Contact_Name tells the caller that the contact was
                    // removed.
                    resultIntent.putExtra("Contact_Name", "DELETED"); //DELETED
                    setResult(MENU_CALL_LOG_DETAIL, resultIntent);
                } else {
                    //Contact Name is edited or no change
                    contactName = strName;
                    setTitle(contactName);
                    GetContactEmail();

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("Contact_Name", strName); //Edited
                    setResult(MENU_CALL_LOG_DETAIL, resultIntent);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the item switches between add and view as contactId
        // changes after returning from the contacts app.
        if (contactId.isEmpty()) {
            menu.findItem(R.id.view_contact).setTitle(R.string.add_to_contacts);
        } else {
            menu.findItem(R.id.view_contact).setTitle(R.string.view_contact);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks up the number and, on a match, overwrites contactId and contactName with the first
     * result; with no match both fields keep their old values.
     */
    private void UpdateContactNameFromNumber() {
        //Search for Contact and update the contact name to display here...
        String[] projection = {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID};
        Uri uriSearch = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactPhone));
        Cursor cursor = null;

        if( uriSearch != null) {
            cursor = getContentResolver().query(uriSearch, projection, null, null, null);
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID)); // Used in whatsApp
                    contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                }
                cursor.close();
            }
        }
    }

    //Return Name using ContactId
    private String GetContactName(String ContactId) {
        // Returns the display name only if the contact with this id still exists and is still the
        // first lookup match for contactPhone; otherwise it returns an empty string, which the
        // caller treats as a deletion.
        String strDisplayName = "";
        String strContactId = "";

        String[] projection1 = new String[]{Phone._ID, Phone.DISPLAY_NAME};

        // Phone._ID and Phone.DISPLAY_NAME hold the same column names as the Contacts table, so
        // this reads the contact row by its id.
        Cursor cursorQry1 = getContentResolver().query(Contacts.CONTENT_URI,
                projection1, Phone._ID + " = ?", new String[] { ContactId }, null);

        if (cursorQry1.moveToFirst()) {
            strDisplayName = cursorQry1.getString(cursorQry1.getColumnIndex(Phone.DISPLAY_NAME));
            strContactId = cursorQry1.getString(cursorQry1.getColumnIndex(Phone._ID));
        }
        cursorQry1.close();

        //Contact Name not deleted here so check further using number
        if(!strDisplayName.isEmpty()) {
            strDisplayName = "";
            //Verify if contact for same number exists and has same id also
            String[] projection2 = { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID};
            Uri uriSearch = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactPhone));
            Cursor cursor = null;
            if( uriSearch != null) {
                cursor = getContentResolver().query(uriSearch, projection2, null, null, null);
                if(cursor != null) {
                    if (cursor.moveToFirst()) {
                        String strTempId = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
                        if (strTempId.equals(strContactId)) {
                            strDisplayName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                        }
                    }
                    cursor.close();
                }
            }
        }

        return strDisplayName;
    }

    /**
     * Places the text on the clipboard as plain text and returns false if anything throws; the
     * caller ignores the result and always shows the copied toast.
     */
    public boolean CopyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("bshCallLogsPro_Clip", text);
            clipboardManager.setPrimaryClip(clipData);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the contact id of the first lookup match for the number. It returns "" when there is
     * no match, the query returns null or reading the contacts is not permitted.
     */
    private String GetContactIdFromNumberEx(String contactPhone) {
        String contactId = "";
        String[] projection = {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID};

        // Uri.encode escapes characters such as + and # so the whole number forms one path segment
        // of the lookup URI.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactPhone));
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    uri,
                    projection,
                    null,
                    null,
                    null);
        } catch (SecurityException ex) {
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactId = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
            }
            cursor.close();
        }
        return contactId;
    }


    /**
     * Returns the largest power of two that keeps both halved dimensions above the targets. For
     * 400x300 with a 100x100 target, halfHeight is 150 and halfWidth 200; 150/1 and 200/1 exceed
     * 100, so the size becomes 2, then 150/2 is 75 and the loop stops at 2. Images no larger than
     * the target get 1.
     */
    public static int CalculateInSampleSize (BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;
        int inSampleSize = 1;
        if (rawHeight > requiredHeight || rawWidth > requiredWidth) {
            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;
            // Both halved dimensions must stay above the target, so the decoded image never falls
            // below the requested size on either side.
            while ((halfHeight / inSampleSize) > requiredHeight && (halfWidth / inSampleSize) > requiredWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Opens the contact's photo through the older helper, which gives the thumbnail or null when
     * there is none.
     */
    public InputStream GetContactDisplayPhotoLarge2(long contactId) {
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), person);
    }

    /**
     * Returns a stream of the full-size display photo, or null when opening it throws an
     * IOException, as when the contact has no display photo; the null makes onCreate fall back to
     * the thumbnail.
     */
    public InputStream GetContactDisplayPhotoLarge(long contactId) {
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

        Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        try {
            AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(photoUri, "r");
            return fd.createInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the thumbnail blob from the contact's photo row and decodes it at full size; returns
     * null when the query fails, there is no row or the blob is empty.
     */
    private Bitmap LoadContactThumbnailPhoto(String contactId)
    {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        Bitmap thePhoto = null;
        Cursor cursor = getContentResolver().query(photoUri,new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            if(cursor.moveToFirst()){
                // Column 0 is the only projected column, the PHOTO blob.
                byte[] data = cursor.getBlob(0);
                if(data != null){
                    thePhoto = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        }
        finally {
            // The cursor is closed in finally so a failing decode does not leave it open.
            cursor.close();
        }
        return thePhoto;
    }

    /**
     * Counts call log rows of type iCallType whose number matches contactPhone. The match is done
     * in Java with PhoneNumberUtils.compare because stored numbers can be formatted differently, so
     * the whole log of that type is scanned. A SecurityException from the query leaves the cursor
     * null and the count 0.
     */
    private int GetCallCountByPhoneNumber(int iCallType) {
        String strCallNumber;
        String selection = CallLog.Calls.TYPE + " = ?";
        String[] projection = {CallLog.Calls._ID, CallLog.Calls.NUMBER};
        // The call type constant is passed as a string argument and compared against the TYPE
        // column.
        String[] selectionArgs = {String.valueOf(iCallType)};
        Cursor cursor = null;
        int iCount = 0;
        try {
            cursor = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
            );
        } catch (SecurityException ex) {
        }

        // An empty result fails moveToFirst and the count stays 0.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                strCallNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                if (PhoneNumberUtils.compare(strCallNumber, contactPhone))
                    iCount++;
            } while (cursor.moveToNext());
            cursor.close();
        }

        return iCount;
    }
}
