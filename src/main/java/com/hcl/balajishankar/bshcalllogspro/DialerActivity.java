/*
 * Drives a dialpad screen: each key press edits the number field, can play a DTMF tone, and starts
 * a background search of the device's contact phone numbers, whose matches fill the list above the
 * keypad. A CursorLoader reads all contact phone rows into baseContactListOrig, with duplicates
 * removed. ContactsLoaderTask searches a copy of that list by T9 letters or by digits and appends
 * each match to baseContactList, the adapter's backing list; FilterDataAsync cancels any search
 * still running before starting the next. Long presses on keys 2 to 9 call a speed-dial number
 * kept in shared preferences or, when none is stored, open a contact picker whose result is
 * written to the slot recorded in mSpeedDialPosition, a value kept across recreation. The call
 * button dials the field's number, or refills the last call-log number when the field is empty,
 * and a number passed in the launching intent is applied once the contacts have loaded.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Long clicks on the dialpad keys and the contacts loader both call back into this activity,
 * dispatched by view id and loader id.
 */
public class DialerActivity extends AppCompatActivity implements View.OnLongClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id used by the init/restart in onCreate and checked in onCreateLoader; any other id
     * gets a null loader there.
     */
    private static final int LIST_ID = 4005;
    /**
     * Request code for the contact picker opened from the speed-dial assignment dialog;
     * onActivityResult routes on it.
     */
    private static final int RESULT_PICK = 702;

    private EditTextEx mEditPhoneNo;
    private ListView mListView;
    /**
     * The adapter's backing list, holding only the current search's matches; it is cleared before
     * each search and grown one contact at a time from onProgressUpdate.
     */
    private ArrayList<BaseListItem> baseContactList;
    /**
     * Every deduplicated phone row from the last contacts load; it is not shown directly, and each
     * search task works on its own copy of it.
     */
    private ArrayList<BaseListItem> baseContactListOrig;
    private ContactSearchAdapter customAdapter;
    private static boolean bViewRefreshed = true;
    /**
     * Digit-to-letters table for keys 2 to 9, read by IsMatch; 0 and 1 have no entry.
     */
    HashMap<String, String> mKeyMap;
    private FloatingActionButton mFabCall;
    private ImageButton mBtnDel, mBtnZero;
    private ToneGenerator mToneGenerator;
    /**
     * Nine speed-dial slots; keys 2 to 9 read slots 1 to 8, while key 1 calls voicemail instead of
     * reading its slot.
     */
    private String[] mSpeedDialNumbers;
    private String mAppTheme = "Light";
    private FloatingActionButton mShowDialer;
    private View mDialerView;
    /**
     * Tracks whether the dialpad panel is showing, so the scroll listener hides it only once per
     * scroll.
     */
    private boolean mDialerViewVisible = true;

    /**
     * Request codes for the create-contact and add-to-contact editors; onActivityResult handles
     * both the same way.
     */
    final int MENU_NEW_CONTACT = 600;
    final int MENU_ADD_TO_CONTACT = 601;

    private boolean mbPlayKeypadTone;
    /**
     * When true, a digit search against phone numbers needs at least 3 typed characters; when
     * false, 1 is enough.
     */
    private boolean mbT9PhoneSearchChars;
    /**
     * The most recently started search; FilterDataAsync checks its status to decide whether to
     * cancel it.
     */
    private ContactsLoaderTask mContactsLoaderTask = null;
    /**
     * Number of the newest call-log entry, refreshed on every onResume and used to refill an empty
     * field when the call button is pressed.
     */
    private String mLastCallNumber = "";
    /**
     * Number waiting to be put into the field once contacts have loaded; onLoadFinished applies it
     * and resets it to empty.
     */
    private String mPhoneNumberFromIntent = "";
    /**
     * Speed-dial slot chosen by the last long press; SetContactSpeedDial writes to it when the
     * picker returns, so it must survive recreation.
     */
    private int mSpeedDialPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both dialpad preferences default to true when never set.
        mbPlayKeypadTone = sharedPref.getBoolean("pref_key_dialpad_sound", true);
        mbT9PhoneSearchChars = sharedPref.getBoolean("pref_key_dialpad_t9_min_phone_length", true);


        //Retrieve the theme stored in the shared preference file

        mAppTheme = getSharedPreferences("com.hcl.bshcalllogspro.theme", MODE_PRIVATE)
                .getString("AppTheme", "Light");
        // setTheme has to run before super.onCreate and setContentView for the style to apply; a
        // theme name outside these six sets no theme here.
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

        // Get speed dial numbers

        mSpeedDialNumbers = new String[9];
        // Slots are stored under keys speed_dial_0 to speed_dial_8; a missing key yields an empty
        // string, which OnLongClickSpeedDial treats as unassigned.
        SharedPreferences speedDialPref = getSharedPreferences("com.hcl.bshcalllogspro.speeddial",
                MODE_PRIVATE);
        for (int index = 0; index < 9; ++index) {
            String pos = String.valueOf(index);
            String phoneNumber = speedDialPref.getString("speed_dial_" + pos, "");
            mSpeedDialNumbers[index] = phoneNumber;
        }


        // Called only after setTheme so the chosen style is in place when the window is set up.
        super.onCreate(savedInstanceState);

        // The slot chosen before the contact picker opened survives a recreation, e.g. a rotation.
        if (savedInstanceState != null) {
            mSpeedDialPosition = savedInstanceState.getInt("mSpeedDialPosition");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is handled in onOptionsItemSelected, where it acts as back.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Each theme has its own layout; the names match those in the setTheme switch above.
        switch (mAppTheme) {
            case "Light":
                setContentView(R.layout.dialer_main_light);
                break;

            case "Dark":
                setContentView(R.layout.dialer_main_dark);
                break;

            case "Light_Teal":
                setContentView(R.layout.dialer_main_light_teal);
                break;

            case "Light_Purple":
                setContentView(R.layout.dialer_main_light_purple);
                break;

            case "Light_Pink":
                setContentView(R.layout.dialer_main_light_pink);
                break;

            case "Light_Indigo":
                setContentView(R.layout.dialer_main_light_indigo);
                break;
        }


        // Only IsMatch reads this table; ContactsLoaderTask builds its own letter classes.
        mKeyMap = new HashMap<>();
        mKeyMap.put("2", "abc");
        mKeyMap.put("3", "def");
        mKeyMap.put("4", "ghi");
        mKeyMap.put("5", "jkl");
        mKeyMap.put("6", "mno");
        mKeyMap.put("7", "pqrs");
        mKeyMap.put("8", "tuv");
        mKeyMap.put("9", "wxyz");

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels;

        FrameLayout dialerView = (FrameLayout) findViewById(R.id.dialerView);
        ViewGroup.LayoutParams params = dialerView.getLayoutParams();
        // Gives the dialpad panel 60% of the screen height; for example 1920 pixels gives 1152.
        params.height = (int) (height * 0.6);
        dialerView.setLayoutParams(params);

        // Same view as dialerView above, kept in a field so listeners can show and hide it.
        mDialerView = findViewById(R.id.dialerView);

        mListView = (ListView) findViewById(R.id.lvSearchContacts);

        baseContactList = new ArrayList<BaseListItem>();
        baseContactListOrig = new ArrayList<BaseListItem>();
        customAdapter = new ContactSearchAdapter(DialerActivity.this, baseContactList);
        mListView.setAdapter(customAdapter);

        // After a recreation the LoaderManager can still hold this loader; restartLoader then
        // forces a fresh query instead of reusing the last result, while initLoader creates it the
        // first time.
        LoaderManager loaderManager = getSupportLoaderManager();
        Loader<Cursor> existingLoader = loaderManager.getLoader(LIST_ID);
        if(existingLoader!=null){
            loaderManager.restartLoader(LIST_ID, null, DialerActivity.this);
        } else {
            loaderManager.initLoader(LIST_ID, null, DialerActivity.this);
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a scroll driven by the user's finger hides the panel, which frees the
                // screen for the results list; flings and other scroll states leave it as is.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    if (mDialerViewVisible) {
                        mDialerViewVisible = false;
                        mDialerView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every item the search adds is a BaseContact, so this cast holds for the shown
                // list.
                BaseContact contact = (BaseContact) mListView.getItemAtPosition(position);
                String phoneNum = contact.GetPrimaryPhone();

                // Brings the panel back if scrolling hid it, then puts the tapped contact's number
                // in the field and narrows the list to it.
                if (mDialerView.getVisibility() != View.VISIBLE) {
                    mDialerViewVisible = true;
                    mDialerView.setVisibility(View.VISIBLE);
                }

                mEditPhoneNo.setText(phoneNum);
                mEditPhoneNo.setSelection(phoneNum.length());

                FilterDataAsync(phoneNum);

            }
        });

        // Show the soft keypad only when user presses the text area.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Make a tone to be played on dialpad press.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Ties the tone volume to the ring volume; for example a ring volume of 5 gives a tone
        // volume of 15 on the music stream.
        int ringVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ringVolume * 3);


        mEditPhoneNo = (EditTextEx) findViewById(R.id.edtPhoneNumber);
        mEditPhoneNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Key presses hide the cursor; tapping the field shows it again so the caret can
                // be placed for insertion or deletion.
                mEditPhoneNo.setCursorVisible(true);
            }
        });
        // On API 21 and later this keeps the system keyboard from opening on focus, leaving the
        // dialpad as the only input.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEditPhoneNo.setShowSoftInputOnFocus(false);
        }

        // When EditTextEx reports an update, the text is reduced to digits with a leading '+' kept
        // before searching; for example "+1 (555) 010-2000" becomes "+15550102000" and "(555) 010"
        // becomes "555010", while an empty field searches with an empty pattern.
        mEditPhoneNo.addListener(new EditTextEx.EditTextExListener() {
            @Override
            public void onUpdate() {
                String phoneNum = mEditPhoneNo.getText().toString();
                if (!phoneNum.isEmpty()) {
                    char chr = phoneNum.charAt(0);
                    if (chr == '+') {
                        phoneNum = phoneNum.replaceAll("[\\D]", "");
                        phoneNum = "+" + phoneNum;
                    } else {
                        phoneNum = phoneNum.replaceAll("[\\D]", "");
                    }
                }

                FilterDataAsync(phoneNum);
            }
        });

        // Set onLongClick listeners for dialpad
        mBtnDel = (ImageButton) findViewById(R.id.btnDel);
        // All dialpad keys share onLongClick, which tells them apart by view id.
        mBtnDel.setOnLongClickListener(this);

        mBtnZero = (ImageButton)findViewById(R.id.btnZero);
        mBtnZero.setOnLongClickListener(this);

        ((ImageButton) findViewById(R.id.btnOne))
                .setOnLongClickListener(this);
        ((ImageButton) findViewById(R.id.btnTwo))
                .setOnLongClickListener(this);
        ((ImageButton) findViewById(R.id.btnThree))
                .setOnLongClickListener(this);
        ((ImageButton) findViewById(R.id.btnFour))
                .setOnLongClickListener(this);
        ((ImageButton) findViewById(R.id.btnFive))
                .setOnLongClickListener(this);
        ((ImageButton) findViewById(R.id.btnSix))
                .setOnLongClickListener(this);
        ((ImageButton) findViewById(R.id.btnSeven))
                .setOnLongClickListener(this);
        ((ImageButton) findViewById(R.id.btnEight))
                .setOnLongClickListener(this);
        ((ImageButton) findViewById(R.id.btnNine))
                .setOnLongClickListener(this);

        // Reshows the dialpad panel after a touch scroll hid it.
        mShowDialer = (FloatingActionButton) findViewById(R.id.fabShowDialer);
        mShowDialer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialerViewVisible = true;
                mDialerView.setVisibility(View.VISIBLE);
            }
        });

        mFabCall = (FloatingActionButton) findViewById(R.id.fabCall);
        mFabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The results list is cleared before the call is placed, since an empty pattern
                // starts no search.
                mEditPhoneNo.setCursorVisible(false);
                FilterDataAsync("");
                String number = mEditPhoneNo.getText().toString();
                // A field holding only spaces counts as empty and falls to the refill branch.
                if (!number.trim().isEmpty()) {
                    mEditPhoneNo.setText("");
                    // '#' is encoded so service codes reach the dialer intact.
                    Uri uri = USSDToCallableUri(number);
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(uri);

                    try {
                        startActivity(intent);
                    } catch (SecurityException e) {
                        Toast.makeText(DialerActivity.this, "No default activity found to start dialer.",
                                Toast.LENGTH_SHORT).show();
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(DialerActivity.this, "No default activity found to start dialer",
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // With an empty field and a known last number, the first press only refills
                    // the field; a second press then dials it.
                    if (!mLastCallNumber.isEmpty()) {
                        mEditPhoneNo.setText(mLastCallNumber);
                        mEditPhoneNo.setSelection(mLastCallNumber.length());

                        FilterDataAsync(mLastCallNumber);
                    }
                }
            }
        });

        // Get the Intent that started this Activity
        Intent intent = getIntent();

        // Supports extended data
        Bundle extras = intent.getExtras();

        // The extra is held until onLoadFinished so the search it triggers runs against loaded
        // contacts.
        if (extras != null) {
            // Phone Number extra data
            mPhoneNumberFromIntent = extras.getString("Phone_Number");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialer, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // All three menu actions use the field's text as typed, without the digit normalization
        // used for searching.
        String phoneNum = mEditPhoneNo.getText().toString();
        Intent intent;

        switch (id) {
            case R.id.send_message:
                // The smsto scheme opens a message composer addressed to the number.
                String outUri = "smsto:" + phoneNum;
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(outUri));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(DialerActivity.this, "No default activity found to send message."
                            , Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.add_contact:
                // Opens the editor for a new contact with the number prefilled as a mobile number.
                intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNum);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                // Asks the contacts editor to finish after saving so control and a result come
                // back to onActivityResult.
                intent.putExtra("finishActivityOnSaveCompleted", true);
                try {
                    startActivityForResult(intent, MENU_NEW_CONTACT);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(DialerActivity.this, "No default activity found to create contact."
                            , Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.add_to_contacts:
                // INSERT_OR_EDIT lets the user choose an existing contact to add the number to, or
                // create a new one.
                intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNum);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                intent.putExtra("finishActivityOnSaveCompleted", true);
                try {
                    startActivityForResult(intent, MENU_ADD_TO_CONTACT);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(DialerActivity.this, "No default activity found to add contact."
                            , Toast.LENGTH_SHORT).show();
                }
                break;

            case android.R.id.home:
                // The up arrow behaves like the back key.
                onBackPressed();
                return true;
        }

        // Items handled above except home still fall through to the superclass after their break.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rereads the call log on every resume, so a call placed from this screen is the last
        // number when the user comes back.
        new CallLogsAsync(this).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a contact pick that returns after a rotation still writes to the slot the user
        // long-pressed.
        outState.putInt("mSpeedDialPosition", mSpeedDialPosition);
    }

    @Override
    protected void onDestroy() {
        // Frees the tone generator's native resources; it cannot play tones after this.
        mToneGenerator.release();
        super.onDestroy();
    }

    /**
     * Dispatches a dialpad tap by view id: character keys insert at the caret through
     * onCharacterPressed, and the delete key removes one character or the selected range, then the
     * search reruns.
     */
    public void buttonClickEvent(View view) {

        String phoneNum = mEditPhoneNo.getText().toString();
        // Each key press hides the cursor; a tap on the field brings it back.
        mEditPhoneNo.setCursorVisible(false);

        CharSequence currentText;

        switch (view.getId()) {
            case R.id.btnOne: {
                onCharacterPressed('1', ToneGenerator.TONE_DTMF_1);
                break;
            }

            case R.id.btnTwo: {
                onCharacterPressed('2', ToneGenerator.TONE_DTMF_2);
                break;
            }

            case R.id.btnThree: {
                onCharacterPressed('3', ToneGenerator.TONE_DTMF_3);
                break;
            }

            case R.id.btnFour: {
                onCharacterPressed('4', ToneGenerator.TONE_DTMF_4);
                break;
            }

            case R.id.btnFive: {
                onCharacterPressed('5', ToneGenerator.TONE_DTMF_5);
                break;
            }

            case R.id.btnSix: {
                onCharacterPressed('6', ToneGenerator.TONE_DTMF_6);
                break;
            }

            case R.id.btnSeven: {
                onCharacterPressed('7', ToneGenerator.TONE_DTMF_7);
                break;
            }

            case R.id.btnEight: {
                onCharacterPressed('8', ToneGenerator.TONE_DTMF_8);
                break;
            }

            case R.id.btnNine: {
                onCharacterPressed('9', ToneGenerator.TONE_DTMF_9);
                break;
            }

            case R.id.btnAsterisk: {
                // The star and pound keys use the dedicated star and pound DTMF tones.
                onCharacterPressed('*', ToneGenerator.TONE_DTMF_S);
                break;
            }

            case R.id.btnHash: {
                onCharacterPressed('#', ToneGenerator.TONE_DTMF_P);
                break;
            }

            case R.id.btnZero: {
                onCharacterPressed('0', ToneGenerator.TONE_DTMF_0);
                break;
            }

            case R.id.btnDel:

                // The delete key does nothing on an empty field.
                if (phoneNum != null && (phoneNum.length() > 0)) {
                    CharSequence editText = mEditPhoneNo.getText();
                    int startPos = mEditPhoneNo.getSelectionStart();
                    int endPos = mEditPhoneNo.getSelectionEnd();

                    //Delete a character one at a time
                    if (startPos == endPos) {
                        // With the caret at the start and nothing selected nothing is removed,
                        // though the search below still reruns.
                        if (startPos != 0) { // Cursor is not at first position
                            // Removes the character before the caret; for example "5551234" with
                            // the caret at 4 becomes "555234" with the caret at 3.
                            int newCursorPos = startPos - 1;
                            currentText = editText.subSequence(0, newCursorPos).toString()
                                    + editText.subSequence(startPos, editText.length()).toString();

                            mEditPhoneNo.setText(currentText);
                            mEditPhoneNo.setSelection(newCursorPos);

                            if (currentText.length() == 0) {
                                mEditPhoneNo.setCursorVisible(false);
                            }

                        }
                    } else {

                        //Delete a range of selected characters
                        currentText = editText.subSequence(0, startPos).toString() +
                                editText.subSequence(endPos, editText.length()).toString();

                        mEditPhoneNo.setText(currentText);
                        // The expression reduces to startPos, so the caret lands where the removed
                        // range began.
                        mEditPhoneNo.setSelection(startPos + (endPos - startPos) - (endPos - startPos));

                        if (currentText.length() == 0) {
                            mEditPhoneNo.setCursorVisible(false);
                        } else {
                            mEditPhoneNo.setCursorVisible(true);
                        }

                    }

                    // Refilters the list with whatever text remains.
                    if (mEditPhoneNo != null) {
                        currentText = mEditPhoneNo.getText();
                        FilterDataAsync(currentText.toString());
                    }
                }
                break;
        }
    }

    /**
     * Replaces the current selection, or inserts at the caret, with one dialpad character,
     * optionally plays its tone, and restarts the search with the whole new text.
     */
    private void onCharacterPressed(char dialChar, int tone) {
        if (mbPlayKeypadTone) {
            // Plays the tone for 100 ms; startTone returns without waiting for it to end.
            mToneGenerator.startTone(tone, 100);
        }

        CharSequence editText = mEditPhoneNo.getText();
        int startPos = mEditPhoneNo.getSelectionStart();
        int endPos = mEditPhoneNo.getSelectionEnd();
        int strLen = editText.length();
        int newCursorPos = 0;

        // Typing the first character into an empty field keeps the cursor hidden.
        if (editText.length() == 0) {
            mEditPhoneNo.setCursorVisible(false);
        }

        // Splices the character over the selection; for example "5551234" with positions 3 to 5
        // selected and 9 pressed becomes "555934", and the caret moves to 4.
        editText = editText.subSequence(0, startPos).toString() + dialChar +
                editText.subSequence(endPos, strLen).toString();


        mEditPhoneNo.setText(editText);
        newCursorPos = startPos + 1;
        mEditPhoneNo.setSelection(newCursorPos);

        FilterDataAsync(editText.toString());
    }

    /**
     * Scans the shown list for an entry whose name matches ignoring case and whose number
     * PhoneNumberUtils.compare accepts, stopping at the first hit; an empty list returns false.
     */
    private boolean IsDuplicateContact(String displayName, String phoneNum) {
        boolean isDuplicate = false;
        BaseContact baseContact;

        int totalItems = baseContactList.size();
        for (int index = 0; index < totalItems; ++index) {
            baseContact = (BaseContact) baseContactList.get(index);

            isDuplicate = baseContact.GetName().equalsIgnoreCase(displayName)
                    && PhoneNumberUtils.compare(baseContact.GetPrimaryPhone(), phoneNum);

            if (isDuplicate) {
                break;
            }
        }

        return isDuplicate;
    }

    /**
     * Builds a tel: URI from a typed number or service code, so that ACTION_CALL receives every
     * character.
     */
    private Uri USSDToCallableUri(String ussd) {
        String uriString = "";

        // Input already starting with "tel:" is not prefixed a second time.
        if (!ussd.startsWith("tel:"))
            uriString += "tel:";

        for (char c : ussd.toCharArray()) {
            // A raw '#' would start the URI fragment and be cut from the number, so it is
            // percent-encoded; for example "*123#" becomes "tel:*123%23".
            if (c == '#')
                uriString += Uri.encode("#");
            else
                uriString += c;
        }

        return Uri.parse(uriString);
    }

    /**
     * Tells whether a lowercase letter is on the given dialpad key using mKeyMap; the key must be
     * 2 to 9, since other characters have no entry in the table.
     */
    private boolean IsMatch(char alphabet, char number) {
        boolean isAlphaMatch = false;
        char char1, char2, char3, char4;
        String mapVal = mKeyMap.get(String.valueOf(number));

        // Keys carry three letters, except 7 and 9 with four; any other length gives false.
        if (mapVal.length() == 3) {
            char1 = mapVal.charAt(0);
            char2 = mapVal.charAt(1);
            char3 = mapVal.charAt(2);

            isAlphaMatch = (alphabet == char1 || alphabet == char2 || alphabet == char3);
        } else {
            if (mapVal.length() == 4) {
                char1 = mapVal.charAt(0);
                char2 = mapVal.charAt(1);
                char3 = mapVal.charAt(2);
                char4 = mapVal.charAt(3);

                isAlphaMatch = (alphabet == char1 || alphabet == char2 || alphabet == char3
                        || alphabet == char4);
            }

        }

        return isAlphaMatch;
    }

    /**
     * Finds the first whitespace-separated word whose leading letters match the typed keys one by
     * one through IsMatch and returns that word's index in the string, or -1 when none matches.
     */
    private int GetWordMatchStartPosition(String pattern, String strOrigin) {
        String matchWord = "";
        int patternLen = pattern.length();
        List<String> strWords = Arrays.asList(strOrigin.split("\\s+"));

        for (String word : strWords) {
            // Words shorter than the pattern cannot match and are skipped.
            if (word.length() >= patternLen) {

                boolean isMatch = true;
                for (int i = 0; i < patternLen; ++i) {
                    char alphabet = word.charAt(i);
                    isMatch = IsMatch(alphabet, pattern.charAt(i));
                    if (!isMatch) {
                        break;
                    }
                }

                if (isMatch) {
                    matchWord = word;
                    break;
                }
            }

        }

        // indexOf gives the first occurrence of the word's text, which can sit inside an earlier
        // word; for example "joann ann" with keys 266 matches "ann" but returns 2.
        return !matchWord.isEmpty() ? strOrigin.indexOf(matchWord) : -1;
    }

    /**
     * Starts a new contact search for the pattern, first emptying the shown list: a running search
     * is cancelled and its onCancelled clears the list, otherwise the list is cleared here.
     */
    private void FilterDataAsync(String pattern) {
        if (mContactsLoaderTask != null && mContactsLoaderTask.getStatus() != AsyncTask.Status.FINISHED) {
            mContactsLoaderTask.cancel(true);
        } else {
            baseContactList.clear();
        }

        // A new task is created each time because an AsyncTask instance can only be executed once.
        mContactsLoaderTask = new ContactsLoaderTask(DialerActivity.this, mbT9PhoneSearchChars);
        mContactsLoaderTask.execute(pattern);
    }

    /**
     * Long presses: delete clears the text before the caret, 0 inserts '+', 1 calls voicemail, and
     * 2 to 9 call or assign speed-dial numbers; returning true consumes the press so the normal
     * click does not also fire.
     */
    @Override
    public boolean onLongClick(View v) {

        CharSequence editText = mEditPhoneNo.getText();
        int startPos = mEditPhoneNo.getSelectionStart();
        int endPos = mEditPhoneNo.getSelectionEnd();

        switch (v.getId()) {
            case R.id.btnDel:
                // Keeps only the text after the caret or selection end; for example "5551234" with
                // the caret at 3 becomes "1234".
                editText = editText.subSequence(endPos, editText.length());
                mEditPhoneNo.setText(editText);

                if (editText.length() == 0) {
                    mEditPhoneNo.setCursorVisible(false);
                    // An empty result clears the list; otherwise the list is filtered by what is
                    // left.
                    FilterDataAsync("");
                } else {
                    FilterDataAsync(editText.toString());
                    mEditPhoneNo.setCursorVisible(true);
                }

                return true;

            case R.id.btnZero:
                // '+' replaces the selection or goes in at the caret; an empty field becomes "+"
                // with the caret after it.
                editText = editText.subSequence(0, startPos) + "+" +
                        editText.subSequence(endPos, editText.length());
                mEditPhoneNo.setText(editText);
                mEditPhoneNo.setSelection(startPos + 1);

                FilterDataAsync(mEditPhoneNo.getText().toString());
                return true;

            case R.id.btnOne:
                // Slot 0 is recorded, though the voicemail path below neither reads nor assigns a
                // speed-dial number.
                mSpeedDialPosition = 0;

                TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String voiceMailNumber = null;
                try {
                    // getVoiceMailNumber needs the phone-state permission and throws
                    // SecurityException without it; the toast shows, the number stays null, and
                    // the second toast below follows.
                    voiceMailNumber = tMgr.getVoiceMailNumber();
                } catch (SecurityException e) {
                    Toast.makeText(this, "SecurityException. Unable to get voicemail number",
                            Toast.LENGTH_SHORT).show();
                }

                // A null number, either none configured or the lookup failed, shows the voicemail
                // hint string instead of calling.
                if (voiceMailNumber == null) {
                    String strVoiceMail = getString(R.string.speed_dial_voicemail_number);
                    Toast.makeText(this, strVoiceMail, Toast.LENGTH_SHORT).show();
                } else {
                    Uri uri = USSDToCallableUri(voiceMailNumber);
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(uri);

                    try {
                        startActivity(intent);
                    } catch (SecurityException e) {
                        Toast.makeText(DialerActivity.this, "No default activity found to start dialer.",
                                Toast.LENGTH_SHORT).show();
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(DialerActivity.this, "No default activity found to start dialer",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                return true;

            case R.id.btnTwo: {
                // The slot is recorded before the call so that, if the slot is empty, the
                // assignment flow writes the picked number here.
                mSpeedDialPosition = 1;
                String speedDialPhone = mSpeedDialNumbers[mSpeedDialPosition];
                OnLongClickSpeedDial(speedDialPhone);
                return true;
            }

            case R.id.btnThree: {
                mSpeedDialPosition = 2;
                String speedDialPhone = mSpeedDialNumbers[mSpeedDialPosition];
                OnLongClickSpeedDial(speedDialPhone);
                return true;
            }

            case R.id.btnFour: {
                mSpeedDialPosition = 3;
                String speedDialPhone = mSpeedDialNumbers[mSpeedDialPosition];
                OnLongClickSpeedDial(speedDialPhone);
                return true;
            }

            case R.id.btnFive: {
                mSpeedDialPosition = 4;
                String speedDialPhone = mSpeedDialNumbers[mSpeedDialPosition];
                OnLongClickSpeedDial(speedDialPhone);
                return true;
            }

            case R.id.btnSix: {
                mSpeedDialPosition = 5;
                String speedDialPhone = mSpeedDialNumbers[mSpeedDialPosition];
                OnLongClickSpeedDial(speedDialPhone);
                return true;
            }

            case R.id.btnSeven: {
                mSpeedDialPosition = 6;
                String speedDialPhone = mSpeedDialNumbers[mSpeedDialPosition];
                OnLongClickSpeedDial(speedDialPhone);
                return true;
            }

            case R.id.btnEight: {
                mSpeedDialPosition = 7;
                String speedDialPhone = mSpeedDialNumbers[mSpeedDialPosition];
                OnLongClickSpeedDial(speedDialPhone);
                return true;
            }

            case R.id.btnNine: {
                mSpeedDialPosition = 8;

                String speedDialPhone = mSpeedDialNumbers[mSpeedDialPosition];
                OnLongClickSpeedDial(speedDialPhone);
                return true;
            }
        }

        // Other views are not consumed, so their default handling continues.
        return false;
    }

    /**
     * Dials the given speed-dial number, or for an empty one offers a dialog whose assign button
     * opens the contact picker.
     */
    void OnLongClickSpeedDial(String speedDialNumber) {
        if (speedDialNumber.isEmpty()) {
            AlertDialog.Builder builder;
            // Of the six theme names, only "Dark" contains "Dark", and it gets the gray dialog
            // style.
            if (mAppTheme.contains("Dark")) {
                builder = new AlertDialog.Builder(this, R.style.DarkAlertDialogGrayTheme);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(R.string.speed_dial_assign_contact_title);
            builder.setMessage(R.string.speed_dial_assign_contact_message);
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setPositiveButton(R.string.assign,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The picker's answer arrives in onActivityResult under RESULT_PICK
                            // and is written to the slot in mSpeedDialPosition.
                            ShowContactPicker();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            Uri uri = USSDToCallableUri(speedDialNumber);
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(uri);

            try {
                startActivity(intent);
            } catch (SecurityException e) {
                Toast.makeText(DialerActivity.this, "No default activity found to start dialer.",
                        Toast.LENGTH_SHORT).show();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(DialerActivity.this, "No default activity found to start dialer",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the system contact list for picking; failures end in a toast or are ignored rather
     * than crashing.
     */
    void ShowContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        try {
            startActivityForResult(intent, RESULT_PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No default activity found to pick a contact."
                    , Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String id;

        // Picker results resolve the chosen contact's phone numbers; editor results only update
        // the pending number or show a toast.
        if (requestCode == RESULT_PICK) {
            if (resultCode == RESULT_OK) {
                // retrieve contact id
                Uri uri = data.getData();
                if (uri != null) {
                    // Both columns are queried, but only _ID is read below.
                    final String[] projection = new String[]{
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME};
                    final ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(uri, projection, null/*selection*/, null/*selectionArgs*/,
                            null/*sortOrder*/);
                    // Only the first row is used; the cursor is closed afterwards whether or not
                    // it had rows.
                    if (cursor != null && cursor.moveToFirst()) {
                        int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                        id = cursor.getString(idIndex);

                        // show phone list
                        LoadPhoneNumbersFromId(id);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            }

        } else if (requestCode == MENU_NEW_CONTACT || requestCode == MENU_ADD_TO_CONTACT) {
            if (resultCode == RESULT_OK) {
                // Stores the field's text as pending so the next onLoadFinished puts it back and
                // reruns the search against the updated contacts.
                mPhoneNumberFromIntent = mEditPhoneNo.getText().toString();
            } else if (resultCode == RESULT_CANCELED) {
                String messageString = getString(R.string.contact_creation_cancelled);
                Toast.makeText(this, messageString, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads every phone number of one contact and assigns it to the current speed-dial slot: a
     * single number is assigned at once, several are offered in a chooser, and none leads to
     * nothing.
     */
    private void LoadPhoneNumbersFromId(String id) {
        final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};

        ArrayList<String> phoneNumbers = new ArrayList<String>();

        // A null id does nothing.
        if (id != null) {
            // Query phone numbers for selected contact id
            Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{id}, null);

            if (phoneCursor != null) {
                if (phoneCursor.moveToFirst()) {
                    do {
                        phoneNumbers.add(phoneCursor.getString(phoneCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    } while (phoneCursor.moveToNext());
                }
                phoneCursor.close();
            }

            int countPhoneNumbers = phoneNumbers.size();
            // Zero numbers fall through both branches, so no slot changes and no dialog appears.
            if (countPhoneNumbers == 1) {
                // Assign the only phone number to the speed dial
                SetContactSpeedDial(phoneNumbers.get(0));
            } else if (countPhoneNumbers > 1) {
                final String[] arrPhoneNumbers = phoneNumbers.toArray(new String[phoneNumbers.size()]);
                AlertDialog.Builder builder;
                if (mAppTheme.contains("Dark")) {
                    builder = new AlertDialog.Builder(this, R.style.DarkAlertDialogGrayTheme);
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder.setTitle(R.string.select_phone_number);
                // The first entry is preselected, but only tapping an entry assigns it; cancel
                // leaves the slot unchanged.
                builder.setSingleChoiceItems(arrPhoneNumbers, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                SetContactSpeedDial(arrPhoneNumbers[item]);
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Writes the number into the in-memory slot and its preference key so later onCreate calls
     * reload it.
     */
    void SetContactSpeedDial(String phoneNumber) {
        mSpeedDialNumbers[mSpeedDialPosition] = phoneNumber;

        SharedPreferences speedDialPref = getSharedPreferences("com.hcl.bshcalllogspro.speeddial",
                MODE_PRIVATE);
        SharedPreferences.Editor speedDialEditor = speedDialPref.edit();
        String pos = String.valueOf(mSpeedDialPosition);
        speedDialEditor.putString("speed_dial_" + pos, phoneNumber);
        // commit writes the preference file before returning, on the UI thread.
        speedDialEditor.commit();

        Toast.makeText(this, R.string.speed_dial_assign_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Slides the view down or up by its own height over 500 ms.
     */
    public void AnimateView(View v, boolean downAnim) {
        TranslateAnimation animation = null;
        if (downAnim) {
            animation = new TranslateAnimation(0, 0, 0, v.getHeight());
        } else {
            animation = new TranslateAnimation(0, 0, 0, -v.getHeight());
        }

        animation.setDuration(500);
        // fillAfter keeps the view drawn at its end point; its layout position and touch area stay
        // where they were.
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    /**
     * Builds the loader over all contact phone rows, one row per stored number.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> cursorLoader = null;

        if (loaderId == LIST_ID) {
            final String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
            };

            cursorLoader = new CursorLoader(DialerActivity.this,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    null,
                    null,
                    "UPPER(DISPLAY_NAME) ASC");
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor changes nothing: the old list stays and a pending number waits
        // for a later load.
        if (cursor != null && cursor.getCount() > 0) {
            if (bViewRefreshed) {
                bViewRefreshed = false;
            }

            // Refills baseContactListOrig and empties the shown list, so the notify shows no
            // results until the next search.
            LoadListFromCursor(cursor);

            // Notify the data set change
            customAdapter.notifyDataSetChanged();

            // The pending number is applied only after contacts exist so its search has data; it
            // is normalized like typed input and then reset so later reloads do not apply it
            // again.
            if (!mPhoneNumberFromIntent.isEmpty()) {
                String rawNumber = mPhoneNumberFromIntent;
                if (rawNumber.charAt(0) == '+') {
                    rawNumber = rawNumber.replaceAll("[\\D]", "");
                    rawNumber = "+" + rawNumber;
                } else {
                    rawNumber = rawNumber.replaceAll("[\\D]", "");
                }

                mEditPhoneNo.setText(rawNumber);
                mEditPhoneNo.setSelection(rawNumber.length());
                FilterDataAsync(rawNumber);
                mPhoneNumberFromIntent = "";
            }
        }
    }

    /**
     * Copies each usable phone row into baseContactListOrig with a readable type label and a
     * digit-only number, skipping repeats of the same name and number; the shown list is only
     * cleared here.
     */
    private void LoadListFromCursor(Cursor cursor) {
        baseContactList.clear();

        baseContactListOrig.clear();
        String contactId, displayName, phoneNum, phoneType, rawNumber;
        int labelType;
        BaseContact baseContact;

        Set<ContactMatch> addedContacts = new HashSet<ContactMatch>();

        if (cursor.moveToFirst()) {
            do {
                contactId = cursor.getString(cursor.getColumnIndex
                        (ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                displayName = cursor.getString(cursor.getColumnIndex
                        (ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                phoneNum = cursor.getString(cursor.getColumnIndex
                        (ContactsContract.CommonDataKinds.Phone.NUMBER));

                labelType = cursor.getInt(cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.TYPE));

                // Rows missing a name, id or number are skipped.
                if (displayName != null && contactId != null && phoneNum != null) {
                    baseContact = new BaseContact(displayName);
                    baseContact.SetId(contactId);

                    // Known phone types get their own label; any other type, including custom
                    // ones, is labelled "other".
                    switch (labelType) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            phoneType = getString(R.string.phone_type_home);
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            phoneType = getString(R.string.phone_type_mobile);
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            phoneType = getString(R.string.phone_type_work);
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                            phoneType = getString(R.string.phone_type_work_fax);
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                            phoneType = getString(R.string.phone_type_home_fax);
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                            phoneType = getString(R.string.phone_type_pager);
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                            phoneType = getString(R.string.phone_type_other);
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                            phoneType = getString(R.string.phone_type_callback);
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                            phoneType = getString(R.string.phone_type_work_mobile);
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                            phoneType = getString(R.string.phone_type_work_pager);
                            break;

                        default:
                            phoneType = getString(R.string.phone_type_other);
                    }

                    // The number keeps a leading '+' and its digits only; for example "(555)
                    // 010-2000" becomes "5550102000". The first character is read directly, so the
                    // number must not be empty.
                    char chr = phoneNum.charAt(0);
                    if (chr == '+') {
                        rawNumber = phoneNum.replaceAll("[\\D]", "");
                        rawNumber = "+" + rawNumber;
                    } else {
                        rawNumber = phoneNum.replaceAll("[\\D]", "");
                    }

                    // Names are compared in lower case; for example "Anna" with "555-0102" and
                    // "ANNA" with "(555) 0102" both give ("anna", "5550102"), so only the first
                    // row, with its phone type, is kept.
                    ContactMatch contactMatch = new ContactMatch(displayName.toLowerCase(), rawNumber);
                    if (addedContacts.contains(contactMatch)) {
                        continue;
                    }

                    addedContacts.add(contactMatch);
                    // The number is stored in normalized form so the digit search can use contains
                    // on it.
                    baseContact.SetPrimaryPhone(rawNumber);

                    baseContact.SetPhoneType(phoneType);


                    // Only the full list is filled; searches copy it when they start.
                    baseContactListOrig.add(baseContact);
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Keeps only the ASCII digits of the input, dropping '+' too; for example "+1 (555) 010" gives
     * "1555010", and an empty input gives an empty string.
     */
    public static String NormalizeNumber(String in) {
        StringBuilder out = new StringBuilder();
        int len = in.length();
        for (int i = 0; i < len; i++) {
            char c = in.charAt(i);
            switch (c) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    out.append(c);
                    continue;

                default:
                    continue;
            }
        }

        return (out.toString());
    }

    /**
     * Nothing to release: LoadListFromCursor copies every value out of the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Searches a copy of baseContactListOrig off the UI thread for the typed keys and publishes each
     * match as a new BaseContact carrying the match span; onProgressUpdate appends it to the shown
     * list.
     */
    private class ContactsLoaderTask extends AsyncTask<String, BaseContact, String> {
        String phoneNum = "";
        Context context = null;
        /**
         * Shortest input that is searched against phone numbers, set by the constructor from the
         * preference.
         */
        int minPhoneSearchChars = 3;
        boolean bT9PhoneSearchChars = true;
        ArrayList<BaseListItem> contactList;

        public ContactsLoaderTask(Context context, boolean bT9PhoneSearchChars) {
            this.context = context;
            this.bT9PhoneSearchChars = bT9PhoneSearchChars;
            // Copied here on the UI thread, so a contacts reload that refills baseContactListOrig
            // while the search runs does not change the list being searched.
            this.contactList = new ArrayList<BaseListItem>(baseContactListOrig);

            // For example an input of "55" is checked against numbers when the preference is off,
            // but only against names when it is on.
            if (this.bT9PhoneSearchChars) {
                minPhoneSearchChars = 3;
            } else {
                minPhoneSearchChars = 1;
            }
        }

        /**
         * Returns the index in the name where the first word beginning with the pattern's letters
         * starts, or -1; for example "anna kowalski" with "[jkl][mno]" returns 5.
         */
        private int GetPattenMatchStartPosition(String pattern, String strOrigin) {
            String matchWord = "";
            pattern = "\\b" + pattern + ".*";

            Pattern r = Pattern.compile(pattern);
            List<String> strWords = Arrays.asList(strOrigin.split("\\s+"));

            // The start of each word is found from the end of the word before, so a matched word
            // that also appears inside an earlier word gets its own position.
            int wordStart = 0;
            for (String word : strWords) {
                wordStart = strOrigin.indexOf(word, wordStart);
                Matcher m = r.matcher(word);
                if (m.matches()) {
                    matchWord = word;
                    break;
                }
                wordStart += word.length();
            }
            // wordStart still holds the matched word's start because the loop broke before adding
            // its length.
            return !matchWord.isEmpty() ? wordStart : -1;
        }

        @Override
        protected String doInBackground(String... params) {

            // Only the first parameter is read; FilterDataAsync always passes exactly one pattern.
            phoneNum = params[0];
            // An empty pattern publishes nothing, leaving the cleared list empty.
            if (!phoneNum.isEmpty()) {
                int strLen = phoneNum.length();
                char chr;
                String regex = "";
                boolean bT9MapSuccess = true;
                for (int i = 0; i < strLen; ++i) {
                    chr = phoneNum.charAt(i);

                    // Keys without letters rule out a name search and stop the loop; for example
                    // "20" builds "[abc]" but only the digit search runs.
                    switch (chr) {
                        case '0':
                        case '1':
                        case '*':
                        case '#':
                        case '+':
                            bT9MapSuccess = false;
                            break;

                        case '2':
                            regex += "[abc]";
                            break;

                        case '3':
                            regex += "[def]";
                            break;

                        case '4':
                            regex += "[ghi]";
                            break;

                        case '5':
                            regex += "[jkl]";
                            break;

                        case '6':
                            regex += "[mno]";
                            break;

                        case '7':
                            regex += "[pqrs]";
                            break;

                        case '8':
                            regex += "[tuv]";
                            break;

                        case '9':
                            regex += "[wxyz]";
                            break;
                    }

                    if (!bT9MapSuccess) {
                        break;
                    }
                }

                // Accepts a name in which some word boundary is followed by the typed letters; for
                // example "56" gives ".*\b[jkl][mno].*", which matches "anna kowalski". It is
                // compiled even when only the digit search runs, and then left unused.
                Pattern pattern = Pattern.compile(".*\\b" + regex + ".*");

                String contactName = "";
                for (int position = 0; position < contactList.size(); position++) {
                    // Checked for each contact so a cancel stops the work quickly; a cancelled
                    // task gets onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        return null;
                    }

                    BaseListItem baseListItem = contactList.get(position);
                    // Section items are skipped; only contacts are searched.
                    if (!baseListItem.isSection()) {
                        BaseContact baseContact = (BaseContact) baseListItem;
                        contactName = baseContact.GetName();

                        String id = baseContact.GetId();
                        // Lowercased because the letter classes are lowercase.
                        String pContactName = contactName.toLowerCase();
                        String primaryPhone = baseContact.GetPrimaryPhone();
                        String phoneType = baseContact.GetPhoneType();

                        if (bT9MapSuccess) {
                            Matcher matcher = pattern.matcher(pContactName);
                            boolean bMatchContactName = matcher.matches();

                            // A name match takes precedence and the number is then not tested, so
                            // each contact is published at most once.
                            if (bMatchContactName) {
                                int matchStart = GetPattenMatchStartPosition(regex, pContactName);
                                // -1 comes back when the boundary fell inside a word, for example
                                // the 'k' of "mary-kate" for key 5, and that contact is skipped.
                                if (matchStart != -1) {
                                    // One letter per key, so the highlighted span is as long as
                                    // the input; for "anna kowalski" and "56" it runs from 5 to 7
                                    // and covers "ko".
                                    int matchEnd = matchStart + phoneNum.length();
                                    // A new object carries the match span, so entries in the
                                    // copied full list are never changed.
                                    BaseContact newContact = new BaseContact(contactName);
                                    newContact.SetId(id);
                                    newContact.SetPrimaryPhone(primaryPhone);
                                    newContact.SetPhoneType(phoneType);
                                    newContact.SetMatchStartPosition(matchStart);
                                    newContact.SetMatchEndPosition(matchEnd);
                                    newContact.SetMatchContactName(true);

                                    publishProgress(newContact);
                                }

                            } else if (strLen >= minPhoneSearchChars) // Search by phone once the input reaches the minimum length
                            {
                                // The first occurrence is highlighted; for example "555" in
                                // "+15550102000" gives 2 to 5.
                                if (primaryPhone.contains(phoneNum)) {
                                    int matchStart = primaryPhone.indexOf(phoneNum);
                                    int matchEnd = matchStart + phoneNum.length();
                                    BaseContact newContact = new BaseContact(contactName);
                                    newContact.SetId(id);
                                    newContact.SetPrimaryPhone(primaryPhone);
                                    newContact.SetPhoneType(phoneType);
                                    newContact.SetMatchStartPosition(matchStart);
                                    newContact.SetMatchEndPosition(matchEnd);
                                    newContact.SetMatchContactName(false);
                                    publishProgress(newContact);

                                }
                            }
                        } else {
                            // Search by phone once the input reaches the minimum length
                            if (strLen >= minPhoneSearchChars && primaryPhone.contains(phoneNum)) {
                                // For example "0102" in "+15550102000" gives 5 to 9.
                                int matchStart = primaryPhone.indexOf(phoneNum);
                                int matchEnd = matchStart + phoneNum.length();
                                BaseContact newContact = new BaseContact(contactName);
                                newContact.SetId(id);
                                newContact.SetPrimaryPhone(primaryPhone);
                                newContact.SetPhoneType(phoneType);
                                newContact.SetMatchStartPosition(matchStart);
                                newContact.SetMatchEndPosition(matchEnd);
                                newContact.SetMatchContactName(false);

                                publishProgress(newContact);
                            }
                        }
                    }

                }
            }

            // The result only reaches onPostExecute, which ignores it.
            return phoneNum;
        }

        @Override
        protected void onProgressUpdate(BaseContact... values) {

            // publishProgress is always called with one contact, so only the first value is read.
            if (values != null) {
                BaseContact baseContact = values[0];
                // Runs on the UI thread, where the adapter's list may be changed; every match
                // refreshes the list as it arrives.
                baseContactList.add(baseContact);
                customAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            // Empties the shown list on the UI thread so a cancelled search leaves none of its
            // matches behind.
            baseContactList.clear();
        }

        @Override
        protected void onPostExecute(String s) {
            // Final refresh once all matches have been appended.
            customAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the newest call-log entry's number off the UI thread and stores it in mLastCallNumber.
     */
    private class CallLogsAsync extends AsyncTask<Void, Void, String> {
        Context mContext = null;

        public CallLogsAsync(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {

            String strLastCallNumber = "";
            Cursor calllogCursor = null;
            final String[] projection = new String[]{
                    CallLog.Calls.DATE,
                    CallLog.Calls.NUMBER
            };

            try {
                // Queries all columns, newest first; without call-log permission the
                // SecurityException is caught, the cursor stays null and the result is empty.
                calllogCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
                calllogCursor.getCount();
            } catch (SecurityException e) {
                // security exception
            }

            if (calllogCursor != null) {
                // The first row is the most recent call; an empty log returns an empty string.
                if (calllogCursor.moveToFirst()) {
                    strLastCallNumber = calllogCursor.getString(calllogCursor.getColumnIndex
                            (CallLog.Calls.NUMBER));
                }
                calllogCursor.close();
            }

            return strLastCallNumber;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result keeps whatever number was stored before.
            if (s != null && !s.isEmpty()) {
                mLastCallNumber = s;
            }
        }
    }

    /**
     * Deduplication key for LoadListFromCursor: a lowercased name paired with a normalized number.
     */
    private class ContactMatch {
        public final String contactName;
        public final String phoneNumber;

        public ContactMatch(String contactName, String phoneNumber) {
            this.contactName = contactName;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public int hashCode() {
            // Sums the two string hashes, so pairs with identical name and number strings always
            // share a hash and HashSet.contains reaches equals for them.
            return contactName.hashCode() + phoneNumber.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof ContactMatch)) {
                return false;
            }

            ContactMatch contactMatch = (ContactMatch) obj;

            // Names must match exactly, already lowercased by the caller, while numbers are
            // compared with PhoneNumberUtils.compare, which can accept numbers that differ in
            // form.
            return this.contactName.equals(contactMatch.contactName) &&
                    PhoneNumberUtils.compare(this.phoneNumber, contactMatch.phoneNumber);
        }
    }
}
