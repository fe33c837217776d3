package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void speedDialShowsNineSlots() {
        SpeedDialActivity activity = Robolectric.setupActivity(SpeedDialActivity.class);
        GridView grid = activity.findViewById(R.id.gridView1);
        assertEquals(9, grid.getAdapter().getCount());
    }

    @Test
    public void backupRestoreOpensUnderDarkTheme() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.hcl.bshcalllogspro.theme", Context.MODE_PRIVATE)
                .edit().putString("AppTheme", "Dark").commit();
        CallLogsBackupRestoreActivity activity = Robolectric.setupActivity(CallLogsBackupRestoreActivity.class);
        assertNotNull(activity.findViewById(R.id.btnBackup));
        android.util.TypedValue primary = new android.util.TypedValue();
        activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDarkTheme), primary.data);
    }
}
