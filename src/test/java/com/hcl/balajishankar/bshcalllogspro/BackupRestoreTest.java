package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;

import com.hcl.balajishankar.bshcalllogspro.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Backup and restore, opened from the main menu: the call log to and from BSHCallLogsPro.xml on external storage. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private final long now = System.currentTimeMillis();
    private CallLogsBackupRestoreActivity screen;
    private File file;

    @Before
    public void setUp() {
        Phone.install();
        Phone.addCall("5550101", "Anna Lee", CallLog.Calls.MISSED_TYPE, now - 60000, 0);
        Phone.addCall("5550202", null, CallLog.Calls.OUTGOING_TYPE, now - 120000, 42);
        Phone.addCall("5550303", "Carl Ames", CallLog.Calls.MISSED_TYPE, now - 180000, 0);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onOptionsItemSelected(Ui.item(R.id.backup_restore, null));
        screen = Robolectric.buildActivity(CallLogsBackupRestoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        file = new File(Environment.getExternalStorageDirectory(), "BSHCallLogsPro.xml");
    }

    private static android.support.v7.app.AlertDialog dialog() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Backs up the calls of the chosen type (0 missed .. 4 all), confirmed, and waits for the file. */
    private void backUp(int choice) {
        screen.findViewById(R.id.btnBackup).performClick();
        dialog().getListView().performItemClick(null, choice, choice);
        ok();
        ok();
        Ui.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void restore(boolean checkDuplicates) {
        screen.findViewById(R.id.btnRestore).performClick();
        if (checkDuplicates)
            dialog().getListView().performItemClick(null, 0, 0);
        ok();
        Ui.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The call log: number, name, type and duration of each call, newest first. */
    private String calls() {
        Cursor cursor = screen.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {"number", "name", "type", "duration"}, null, null, "date DESC");
        StringBuilder calls = new StringBuilder();
        while (cursor.moveToNext())
            calls.append(cursor.getString(0)).append(' ').append(cursor.getString(1)).append(' ')
                    .append(cursor.getInt(2)).append(' ').append(cursor.getInt(3)).append('\n');
        cursor.close();
        return calls.toString();
    }

    private static String log(String name, String number, long date, int duration, int type) {
        return "<LOG><CACHED_NAME>" + name + "</CACHED_NAME><NUMBER>" + number + "</NUMBER><DATE>" + date
                + "</DATE><DURATION>" + duration + "</DURATION><TYPE>" + type + "</TYPE></LOG>";
    }

    @Test
    public void backupOfOneTypeHoldsExactlyThoseCalls() throws Exception {
        backUp(0);
        assertEquals("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><CALL_LOGS>"
                + log("Anna Lee", "5550101", now - 60000, 0, 3) + log("Carl Ames", "5550303", now - 180000, 0, 3)
                + "</CALL_LOGS>", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void restoreAddsTheFilesCallsSkippingDuplicatesWhenAsked() {
        backUp(4);
        String all = calls();
        screen.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "type = ?", new String[] {"2"});
        restore(true);
        assertEquals(all, calls());
        restore(false);
        assertEquals(all.replaceAll("(.*\n)", "$1$1"), calls());   // each call twice
    }

    @Test
    public void restoreSaysWhenThereIsNoFileOrNoCallInIt() throws Exception {
        restore(false);
        assertEquals("No backup file found", ShadowToast.getTextOfLatestToast());
        Files.write(file.toPath(), "<CALL_LOGS></CALL_LOGS>".getBytes("UTF-8"));
        restore(false);
        assertEquals("The backup file holds no call logs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCallWithoutANumberIsRestoredWithoutOne() {
        Phone.addCall("", null, CallLog.Calls.MISSED_TYPE, now - 240000, 0);
        backUp(4);
        screen.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        restore(false);
        assertEquals("5550303 Carl Ames 3 0\nnull null 3 0\n", calls().substring(calls().indexOf("5550303")));
    }

    @Test
    public void aBackupWhoseFileCannotBeOpenedSaysSo() {
        file.mkdir();   // a folder where the file would be
        backUp(4);
        assertEquals("FileNotFoundException...", ShadowToast.getTextOfLatestToast());
    }
}
