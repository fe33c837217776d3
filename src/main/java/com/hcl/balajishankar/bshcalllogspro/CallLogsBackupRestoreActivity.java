/*
 * Backs up the device call log to one XML file at the root of external storage and restores call
 * log entries from that file. The Backup button leads through a call-type choice dialog and a
 * confirmation dialog to WriteXMLFile, which queries the call log provider and writes each row as
 * a LOG element on a worker thread. The Restore button offers a duplicate check, then ReadXMLFile
 * parses the file into callLogItemsList on the UI thread. InsertCallLogsAsync then inserts those
 * items on a worker thread and posts progress back through progressBarHandler. The theme saved in
 * preferences styles the activity and each of its dialogs.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds state shared by the dialogs and the worker threads: the parsed restore list, the restore
 * progress dialog and its counter, and the duplicate-check choice.
 */
public class CallLogsBackupRestoreActivity extends AppCompatActivity
{
    /**
     * Theme name read in onCreate; each of the three dialog builders below also checks it for Dark
     * to pick the gray dark dialog style.
     */
    private String mAppTheme = "Light";
    /**
     * Filled by ReadXMLFile, which clears it at the start of each parse, and iterated by the
     * restore worker thread.
     */
    private ArrayList<CallLogItem> callLogItemsList;
    /**
     * Restore progress dialog, created anew for each restore in InsertCallLogsAsync and updated
     * only from runnables posted to progressBarHandler.
     */
    ProgressDialog progressDialog;
    /**
     * Created in onCreate on the UI thread, so runnables that worker threads post to it run on the
     * UI thread where dialogs and toasts can be touched.
     */
    private Handler progressBarHandler;
    /**
     * Number of restore items handled so far; the worker thread writes it and each posted progress
     * runnable reads it when it runs, not when it was posted, so some values can be skipped on
     * screen.
     */
    private int progressBarStatus = 0;
    /**
     * Duplicate-check choice from the restore dialog, passed to ReadXMLFile when OK is pressed.
     */
    boolean mCheckDuplicates = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A missing preference file or key yields Light, the first case below.
        SharedPreferences sharedPreferences = getSharedPreferences("com.hcl.bshcalllogspro.theme", MODE_PRIVATE);
        mAppTheme = sharedPreferences.getString("AppTheme", "Light");
        // setTheme has to run before super.onCreate and setContentView so the inflated views pick
        // it up; a theme name matching no case leaves the default theme in place.
        switch (mAppTheme)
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
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Shows the Up arrow, whose press arrives in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.call_log_backup_restore);

        callLogItemsList = new ArrayList<>();
        progressBarHandler = new Handler();
    }

    /**
     * Routes by view id to the backup or restore flow; a view with any other id does nothing.
     */
    public void buttonClickEvent(View view)
    {
        if (view.getId() == R.id.btnBackup)
        {
            BackupCallLogs();
        }
        else if (view.getId() == R.id.btnRestore)
        {
            RestoreCallLogs();
        }
    }

    // Choose which call log type to backup
    private void BackupCallLogs()
    {
        // Index 4 is All calls, so the choice dialog opens with that option selected.
        final int defaultItem = 4;
        // Order matters: indices 0 to 3 map to call types in the OK handler below, and index 4
        // falls through to the all-types value 0.
        CharSequence[] arrCallTypes = new CharSequence[]{
                getString(R.string.missed_calls),
                getString(R.string.dialed_calls),
                getString(R.string.received_calls),
                getString(R.string.rejected_calls),
                getString(R.string.all_calls)
        };

        AlertDialog.Builder alertBuilder;
        if (mAppTheme.equals("Dark"))
        {
            alertBuilder = new AlertDialog.Builder(CallLogsBackupRestoreActivity.this, R.style.DarkAlertDialogGrayTheme);
        }
        else
        {
            alertBuilder = new AlertDialog.Builder(CallLogsBackupRestoreActivity.this);
        }
        alertBuilder.setTitle(getString(R.string.backup_call_logs));
        // No listener is given; the selection is read from the dialog's ListView when Backup is
        // pressed.
        alertBuilder.setSingleChoiceItems(arrCallTypes, defaultItem, null);
        alertBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.cancel();
            }
        });
        // One-element holder so the anonymous listener can assign the path; WriteXMLFile and
        // ReadXMLFile build the same root-level file name.
        final String[] filePath = new String[1];
        alertBuilder.setPositiveButton(getString(R.string.backup), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                AlertDialog.Builder confirmBuilder;
                filePath[0] = new File(Environment.getExternalStorageDirectory() +
                        File.separator + "BSHCallLogsPro.xml").getPath();
                if (mAppTheme.equals("Dark"))
                {
                    confirmBuilder = new AlertDialog.Builder(CallLogsBackupRestoreActivity.this, R.style.DarkAlertDialogGrayTheme);
                }
                else
                {
                    confirmBuilder = new AlertDialog.Builder(CallLogsBackupRestoreActivity.this);
                }
                confirmBuilder.setTitle(getString(R.string.backup_call_logs));
                confirmBuilder.setMessage(getString(R.string.backup_call_logs_to) + " " + filePath[0] + " ?");
                // Read from the choice dialog before the confirmation is shown, and made final so
                // the OK handler below can capture it.
                final int checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                confirmBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.cancel();
                    }
                });
                confirmBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // A CallLog.Calls type; 0 means all types
                        int callType = 0;
                        // For example, picking Received calls at index 2 sets INCOMING_TYPE, so
                        // only incoming rows are backed up; All calls at index 4 matches no branch
                        // and keeps 0.
                        if (checkedItem == 0)
                        {
                            callType = CallLog.Calls.MISSED_TYPE;
                        }
                        else if (checkedItem == 1)
                        {
                            callType = CallLog.Calls.OUTGOING_TYPE;
                        }
                        else if (checkedItem == 2)
                        {
                            callType = CallLog.Calls.INCOMING_TYPE;
                        }
                        else if (checkedItem == 3)
                        {
                            callType = CallLog.Calls.REJECTED_TYPE;
                        }
                        WriteXMLFile(callType);
                    }
                });
                confirmBuilder.create().show();
            }
        });
        alertBuilder.create().show();
    }

    // Choose whether to check duplicate records before restoring
    private void RestoreCallLogs()
    {
        // Reset because the checkbox always starts unchecked, so a value left from an earlier
        // dialog must not apply when the box shows unchecked.
        mCheckDuplicates = false;
        CharSequence[] manualRestoreOption = new CharSequence[]{getString(R.string.check_for_duplicates)};
        boolean[] checkedOption = new boolean[]{false};
        AlertDialog.Builder alertBuilder;
        if (mAppTheme.equals("Dark"))
        {
            alertBuilder = new AlertDialog.Builder(CallLogsBackupRestoreActivity.this, R.style.DarkAlertDialogGrayTheme);
        }
        else
        {
            alertBuilder = new AlertDialog.Builder(CallLogsBackupRestoreActivity.this);
        }
        alertBuilder.setTitle(getString(R.string.restore_call_logs));
        // Keeps the field in step with the single checkbox; which is always 0 because there is one
        // option.
        alertBuilder.setMultiChoiceItems(manualRestoreOption, checkedOption, new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked)
            {
                mCheckDuplicates = isChecked;
            }
        });
        alertBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.cancel();
            }
        });
        alertBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Parsing runs here on the UI thread; only the inserts move to a worker thread.
                ReadXMLFile(mCheckDuplicates);
            }
        });
        alertBuilder.create().show();
    }

    // Build the XML file
    private void WriteXMLFile(int type)
    {
        // Element names shared with ReadXMLFile, which matches start tags against the same
        // strings; renaming one here would leave that field unread on restore.
        final String where;
        final String[] whereArgs;
        final String call_logs_xml = "CALL_LOGS";
        final String log_xml = "LOG";
        final String name_xml = "CACHED_NAME";
        final String number_xml = "NUMBER";
        final String date_xml = "DATE";
        final String type_xml = "TYPE";
        final String duration_xml = "DURATION";

        // Checked first so nothing is queried when the file cannot be written.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            Toast.makeText(CallLogsBackupRestoreActivity.this, "Media not mounted...", Toast.LENGTH_SHORT).show();
            return;
        }
        // Backup all types of call logs
        if (type == 0)
        {
            where = null;
            // Null selection and arguments make the query return every call log row.
            whereArgs = null;
        }
        // Backup a specific type of call log
        else
        {
            where = "type = ?";
            // The provider binds the call type as a string argument to the single placeholder.
            whereArgs = new String[]{String.valueOf(type)};
        }
        Cursor cursor;
        try
        {
            // Newest rows first. The literal column names must match the CallLog.Calls constants
            // read in the loop, because getColumnIndex returns -1 for a column not in the
            // projection. Without call log permission the query throws SecurityException and the
            // backup ends without a message.
            cursor = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{"name", "number", "date", "type", "_id", "duration"},
                    where,
                    whereArgs,
                    CallLog.Calls.DATE + " DESC");
        }
        catch (SecurityException e)
        {
            return;
        }
        if (cursor == null)
        {
            return;
        }
        // Counted on the UI thread for the dialog message; an empty result closes the cursor here
        // because no worker thread is started to close it.
        final int records_count = cursor.getCount();
        if (records_count == 0)
        {
            cursor.close();
            Toast.makeText(CallLogsBackupRestoreActivity.this, getString(R.string.backup_no_records), Toast.LENGTH_SHORT).show();
            return;
        }
        // Create a progress dialog
        final ProgressDialog ringProgressDialog = new ProgressDialog(CallLogsBackupRestoreActivity.this);
        ringProgressDialog.setTitle(getString(R.string.backup));
        ringProgressDialog.setMessage(getString(R.string.backing_up) + " " + String.valueOf(records_count) + " " +
                getString(R.string.backing_up_call_logs));
        ringProgressDialog.setIndeterminate(true);
        ringProgressDialog.show();
        ringProgressDialog.setCancelable(false);

        // Backup on a separate thread
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        FileOutputStream fOut;
                        StringWriter writer;
                        String fileName;
                        XmlSerializer xmlSerializer;
                        fileName = Environment.getExternalStorageDirectory() +
                                File.separator + "BSHCallLogsPro.xml";

                        File backUpFile = new File(fileName);
                        try
                        {
                            // createNewFile returns false when the file already exists, which is
                            // fine here; in this step only an IOException stops the backup.
                            backUpFile.createNewFile();
                        }
                        catch (IOException e)
                        {
                            progressBarHandler.post(new Runnable()
                            {
                                public void run()
                                {
                                    Toast.makeText(CallLogsBackupRestoreActivity.this, "IOException...", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }

                        try
                        {
                            // Opening the stream truncates any earlier backup at this path. The
                            // document is built in memory in a StringWriter and reaches fOut only
                            // after the last record has been serialized.
                            fOut = new FileOutputStream(backUpFile);
                            xmlSerializer = Xml.newSerializer();
                            writer = new StringWriter();
                            xmlSerializer.setOutput(writer);
                            // Declares UTF-8 and standalone; the root element opened here is
                            // closed after the loop.
                            xmlSerializer.startDocument("UTF-8", true);
                            xmlSerializer.startTag(null, call_logs_xml);
                        }
                        catch (FileNotFoundException e)
                        {
                            progressBarHandler.post(new Runnable()
                            {
                                public void run()
                                {
                                    Toast.makeText(CallLogsBackupRestoreActivity.this, "FileNotFoundException...", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        catch (IllegalArgumentException e)
                        {
                            return;
                        }
                        catch (IllegalStateException e)
                        {
                            return;
                        }
                        catch (IOException e)
                        {
                            return;
                        }

                        // A do-while fits because moveToFirst already succeeded, so the first row
                        // is handled before moveToNext is called.
                        do
                        {
                            String call_log_name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                            if (call_log_name == null || call_log_name.isEmpty())
                            {
                                // Unsaved is the placeholder for a missing name; the restore
                                // thread turns exactly this string back into a null name.
                                call_log_name = "Unsaved";
                            }
                            String call_log_number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                            String call_log_date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
                            String call_log_duration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
                            String call_log_type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
                            // A null number is written as an empty element, which restore later
                            // stores as a null NUMBER.
                            if (call_log_number == null || call_log_number.isEmpty())
                            {
                                call_log_number = "";
                            }
                            try
                            {
                                // Child order matters to the reader: TYPE comes last because
                                // ReadXMLFile builds the item when it reaches TYPE's text.
                                // Serializer errors for one record are swallowed and the loop goes
                                // on to the next row.
                                xmlSerializer.startTag(null, log_xml);

                                xmlSerializer.startTag(null, name_xml);
                                xmlSerializer.text(call_log_name);
                                xmlSerializer.endTag(null, name_xml);

                                xmlSerializer.startTag(null, number_xml);
                                xmlSerializer.text(call_log_number);
                                xmlSerializer.endTag(null, number_xml);

                                xmlSerializer.startTag(null, date_xml);
                                xmlSerializer.text(call_log_date);
                                xmlSerializer.endTag(null, date_xml);

                                xmlSerializer.startTag(null, duration_xml);
                                xmlSerializer.text(call_log_duration);
                                xmlSerializer.endTag(null, duration_xml);

                                xmlSerializer.startTag(null, type_xml);
                                xmlSerializer.text(call_log_type);
                                xmlSerializer.endTag(null, type_xml);

                                xmlSerializer.endTag(null, log_xml);
                            }
                            catch (IllegalArgumentException e)
                            {
                            }
                            catch (IllegalStateException e)
                            {
                            }
                            catch (IOException e)
                            {
                            }
                            try
                            {
                                // Pauses 5 ms per record, so 1,000 records add at least 5 seconds
                                // to the backup.
                                Thread.sleep(5);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        } while (cursor.moveToNext());
                        try
                        {
                            // Closes the root element; flush then pushes the serializer output
                            // into writer before its text is encoded to bytes and written in one
                            // call.
                            xmlSerializer.endTag(null, call_logs_xml);
                            xmlSerializer.endDocument();
                            xmlSerializer.flush();
                            fOut.write(writer.toString().getBytes());
                        }
                        catch (IllegalArgumentException e)
                        {
                            return;
                        }
                        catch (IllegalStateException e)
                        {
                            return;
                        }
                        catch (IOException e)
                        {
                            progressBarHandler.post(new Runnable()
                            {
                                public void run()
                                {
                                    Toast.makeText(CallLogsBackupRestoreActivity.this, "IOException...", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        finally
                        {
                            try
                            {
                                // Runs on every exit from the try above, including the early
                                // returns from its catch blocks; fOut is always assigned by then
                                // because a failed open returned earlier.
                                fOut.close();
                            }
                            catch (IOException e)
                            {
                            }
                        }
                    }
                }
                finally
                {
                    // Close the cursor and the progress dialog
                    cursor.close();
                    // Also runs when moveToFirst finds no row or the thread returns early, so the
                    // dialog never stays on screen after the thread ends.
                    ringProgressDialog.dismiss();
                }
            }
        }).start();
    }

    // Read the XML file and add call logs to phone
    private void ReadXMLFile(boolean checkDuplicates)
    {
        // Reads the whole backup into memory, parses it with a pull parser on the calling thread,
        // fills callLogItemsList and hands off to InsertCallLogsAsync. Each caught I/O or parser
        // failure shows a toast and returns before anything is inserted.
        FileInputStream fIn = null;
        StringReader stringReader;
        StringBuilder contents = new StringBuilder();
        char[] buffer;
        final String name_xml = "CACHED_NAME";
        final String number_xml = "NUMBER";
        final String date_xml = "DATE";
        final String type_xml = "TYPE";
        final String duration_xml = "DURATION";

        // Same root-level path that the backup writes.
        File backUpFile = new File(Environment.getExternalStorageDirectory() +
                File.separator + "BSHCallLogsPro.xml");

        if (!backUpFile.exists())
        {
            Toast.makeText(CallLogsBackupRestoreActivity.this, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            fIn = new FileInputStream(backUpFile);
            InputStreamReader reader = new InputStreamReader(fIn);
            // Buffer sized from available(), and the characters read are appended in one call.
            buffer = new char[fIn.available()];
            contents.append(buffer, 0, reader.read(buffer));
            reader.close();
            fIn.close();
        }
        catch (FileNotFoundException e)
        {
            Toast.makeText(CallLogsBackupRestoreActivity.this, "FileNotFoundException...", Toast.LENGTH_SHORT).show();
            return;
        }
        catch (IOException e)
        {
            // fIn is not null here, since a failure in the constructor is caught above as
            // FileNotFoundException.
            try
            {
                fIn.close();
            }
            catch (IOException e1)
            {
            }
            Toast.makeText(CallLogsBackupRestoreActivity.this, "IOException...", Toast.LENGTH_SHORT).show();
            return;
        }

        XmlPullParserFactory factory;
        try
        {
            factory = XmlPullParserFactory.newInstance();
        }
        catch (XmlPullParserException e)
        {
            Toast.makeText(CallLogsBackupRestoreActivity.this, "XmlPullParserException...", Toast.LENGTH_SHORT).show();
            return;
        }
        // The backup writes no namespaces, so getName below returns the plain tag names that are
        // compared.
        factory.setNamespaceAware(true);
        XmlPullParser xmlPullParser;
        try
        {
            xmlPullParser = factory.newPullParser();
        }
        catch (XmlPullParserException e)
        {
            Toast.makeText(CallLogsBackupRestoreActivity.this, "XmlPullParserException...", Toast.LENGTH_SHORT).show();
            return;
        }
        try
        {
            stringReader = new StringReader(contents.toString());
            xmlPullParser.setInput(stringReader);
        }
        catch (XmlPullParserException e)
        {
            Toast.makeText(CallLogsBackupRestoreActivity.this, "XmlPullParserException...", Toast.LENGTH_SHORT).show();
            return;
        }

        int eventType;
        try
        {
            eventType = xmlPullParser.getEventType();
        }
        catch (XmlPullParserException e)
        {
            Toast.makeText(CallLogsBackupRestoreActivity.this, "XmlPullParserException...", Toast.LENGTH_SHORT).show();
            return;
        }

        // Accumulators for the current LOG; a value from one record stays until the next record
        // overwrites it.
        String name = "";
        String number = "";
        long date = 0;
        int duration = 0;
        int type = 0;
        // Most recent start tag; each TEXT event is stored in the field this tag names.
        String last_string_tag = "";
        callLogItemsList.clear();

        // For a LOG with name Unsaved, number 42, date 1000, duration 30 and type 3, the first
        // four TEXT events fill the accumulators, and the TYPE text adds one item with those
        // values and clears number.
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                last_string_tag = xmlPullParser.getName();
            }
            else if (eventType == XmlPullParser.TEXT)
            {
                if (last_string_tag.equals(name_xml))
                {
                    name = xmlPullParser.getText();
                }
                else if (last_string_tag.equals(number_xml))
                {
                    number = xmlPullParser.getText();
                }
                else if (last_string_tag.equals(date_xml))
                {
                    // Parsed as the millisecond value that the backup copied from the call log
                    // date column.
                    date = Long.parseLong(xmlPullParser.getText());
                }
                else if (last_string_tag.equals(duration_xml))
                {
                    duration = Integer.parseInt(xmlPullParser.getText());
                }
                else if (last_string_tag.equals(type_xml))
                {
                    // TYPE closes a record: the item is built from whatever the accumulators hold
                    // at this point.
                    type = Integer.parseInt(xmlPullParser.getText());
                    CallLogItem item = new CallLogItem();
                    item.SetName(name);
                    item.SetNumber(number);
                    item.SetDate(date);
                    item.SetDuration(duration);
                    item.SetType(type);
                    callLogItemsList.add(item);
                    // Only number is cleared. An empty NUMBER element yields no TEXT event, so
                    // without this the previous record's number would carry into the next item.
                    number = "";
                }
            }
            try
            {
                eventType = xmlPullParser.next();
            }
            catch (XmlPullParserException e)
            {
                Toast.makeText(CallLogsBackupRestoreActivity.this, "XmlPullParserException...", Toast.LENGTH_SHORT).show();
                return;
            }
            catch (IOException e)
            {
                Toast.makeText(CallLogsBackupRestoreActivity.this, "XmlPullParserException...", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // If xml file doesn't contain call logs
        if (callLogItemsList.size() > 0)
        {
            // Restore starts only when at least one LOG was parsed.
            InsertCallLogsAsync(checkDuplicates);
        }
        else
        {
            Toast.makeText(CallLogsBackupRestoreActivity.this, getString(R.string.xml_no_records), Toast.LENGTH_SHORT).show();
        }
    }

    // Check if call log is already in phone's call log
    private boolean CheckDuplicates(CallLogItem callLogItem)
    {
        // Looks up existing rows with the same date, then compares number, type and duration of
        // the first row returned; further rows with that date are not examined. For example, an
        // item with date 1000, type 3 and duration 30 is a duplicate only if the first row dated
        // 1000 has the same number, type 3 and duration 30.
        String sNumber = callLogItem.GetNumber();
        long lDate = callLogItem.GetDate();
        int nType = callLogItem.GetType();
        int nDuration = callLogItem.GetDuration();

        Cursor cursor;
        String[] projection = new String[]{
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.TYPE,
                CallLog.Calls.DURATION
        };
        String where = "date = ?";
        String[] whereArgs = new String[]{String.valueOf(lDate)};
        // A missing permission or a null cursor counts as not a duplicate, so the caller goes on
        // to insert the item.
        try
        {
            cursor = CallLogsBackupRestoreActivity.this.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    projection,
                    where,
                    whereArgs,
                    null);
        }
        catch (SecurityException e)
        {
            return false;
        }
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                // Read as int and widened to long for comparison with the item's int type and
                // duration.
                long type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                long duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                if ((sNumber.equals(number)) && (lDate == date) && (nType == type) && (nDuration == duration))
                {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }

    // Start a new thread to import call logs from xml file
    private void InsertCallLogsAsync(final boolean check_duplicates)
    {
        // Sizes a horizontal progress bar to the item count; for example, 250 parsed items give a
        // maximum of 250 and one step per item.
        int total = callLogItemsList.size();
        progressDialog = new ProgressDialog(CallLogsBackupRestoreActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getString(R.string.import_call_logs));
        progressDialog.setMessage(getString(R.string.import_in_progress));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(total);
        progressDialog.show();
        // Reset for each restore; the worker adds one per item, including items skipped as
        // duplicates.
        progressBarStatus = 0;

        // Import call logs on a new thread
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Iterates the list that ReadXMLFile built; a new parse clears and refills this
                // same list.
                for (CallLogItem callLogItem : callLogItemsList)
                {
                    progressBarStatus = progressBarStatus + 1;
                    if (check_duplicates)
                    {
                        boolean duplicate = CheckDuplicates(callLogItem);
                        if (!duplicate)
                        {
                            ContentValues values = new ContentValues();
                            // Reverses the backup's placeholders: the Unsaved name and an empty
                            // number are stored as null columns.
                            if (callLogItem.GetName().equals("Unsaved"))
                            {
                                values.putNull(CallLog.Calls.CACHED_NAME);
                            }
                            else
                            {
                                values.put(CallLog.Calls.CACHED_NAME, callLogItem.GetName());
                            }
                            if (callLogItem.GetNumber().isEmpty())
                            {
                                values.putNull(CallLog.Calls.NUMBER);
                            }
                            else
                            {
                                values.put(CallLog.Calls.NUMBER, callLogItem.GetNumber());
                            }
                            values.put(CallLog.Calls.DATE, callLogItem.GetDate());
                            values.put(CallLog.Calls.DURATION, callLogItem.GetDuration());
                            values.put(CallLog.Calls.TYPE, callLogItem.GetType());
                            try
                            {
                                CallLogsBackupRestoreActivity.this.getContentResolver().
                                        insert(CallLog.Calls.CONTENT_URI, values);
                            }
                            catch (SecurityException e)
                            {
                                // A SecurityException stops the whole loop; the remaining items
                                // are skipped, but the dialog is still dismissed below.
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Same values and insert as the duplicate-checked branch, without the
                        // lookup.
                        ContentValues values = new ContentValues();
                        if (callLogItem.GetName().equals("Unsaved"))
                        {
                            values.putNull(CallLog.Calls.CACHED_NAME);
                        }
                        else
                        {
                            values.put(CallLog.Calls.CACHED_NAME, callLogItem.GetName());
                        }
                        if (callLogItem.GetNumber().isEmpty())
                        {
                            values.putNull(CallLog.Calls.NUMBER);
                        }
                        else
                        {
                            values.put(CallLog.Calls.NUMBER, callLogItem.GetNumber());
                        }
                        values.put(CallLog.Calls.DATE, callLogItem.GetDate());
                        values.put(CallLog.Calls.DURATION, callLogItem.GetDuration());
                        values.put(CallLog.Calls.TYPE, callLogItem.GetType());
                        try
                        {
                            CallLogsBackupRestoreActivity.this.getContentResolver()
                                    .insert(CallLog.Calls.CONTENT_URI, values);
                        }
                        catch (SecurityException e)
                        {
                            break;
                        }
                    }

                    // Update the progress status
                    progressBarHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            progressDialog.setProgress(progressBarStatus);
                        }
                    });
                }
                try
                {
                    // Keeps the dialog on screen one more second after the last item before
                    // dismissing it.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow acts like Back; any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }
}
