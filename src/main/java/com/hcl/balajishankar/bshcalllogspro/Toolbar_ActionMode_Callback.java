/*
 * Runs the contextual action bar for selected call-log rows. It inflates the menu, shows the
 * select-all and delete items according to SDK level, and sends their clicks to the shared adapter
 * and fragment. Delete asks for confirmation in a dialog styled by the saved theme. Ending the
 * mode clears the adapter's selections and calls the fragment's SetNullActionMode.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class Toolbar_ActionMode_Callback implements ActionMode.Callback {
    private Context context;
    private CustomExpandableBaseAdapter listView_adapter;
    private CallLogsFragment listView_fragment;
    private String mAppTheme = "Light";

    public Toolbar_ActionMode_Callback(Context context, CustomExpandableBaseAdapter listView_adapter, CallLogsFragment listView_fragment) {
        this.context = context;
        this.listView_adapter = listView_adapter;
        this.listView_fragment = listView_fragment;
        // The theme is read once here, so a theme change made while this callback exists does not
        // reach the delete dialog.
        SharedPreferences themePreferences = this.context.getSharedPreferences("com.hcl.bshcalllogspro.theme", Context.MODE_PRIVATE);
        mAppTheme = themePreferences.getString("AppTheme", "Light");
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.call_logs_action, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        @SuppressWarnings("deprecation")
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Below Honeycomb both items go through MenuItemCompat and stay in the overflow menu; from
        // Honeycomb on they always show in the bar.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_select_all), MenuItemCompat.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_delete), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        } else {
            menu.findItem(R.id.action_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:
                // The fragment is updated after every row is checked so that its status reflects
                // the new selection count.
                listView_adapter.CheckAllRows();
                listView_fragment.UpdateActionModeStatus();
                break;
            case R.id.action_delete:
                // The count is taken when the dialog is built. For 3 selected rows the message is
                // the delete text, a space, "3" and " log(s)".
                int selectedNumberOfRows = listView_adapter.getSelectedCount();
                AlertDialog.Builder alert;
                // Only the exact value "Dark" gets the dark dialog style; every other theme,
                // including "Light_Teal", uses the default builder.
                if (mAppTheme.equals("Dark")) {
                    alert = new AlertDialog.Builder(context, R.style.DarkAlertDialogGrayTheme);
                } else {
                    alert = new AlertDialog.Builder(context);
                }
                String questionText = context.getString(R.string.delete) + " " + String.valueOf(selectedNumberOfRows) + " log(s)";
                alert.setTitle(R.string.delete);
                alert.setMessage(questionText);
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only dismisses the dialog; the selections and the action mode
                        // stay active.
                        dialog.cancel();
                    }
                });
                alert.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows are deleted before finish(), because finishing runs
                        // onDestroyActionMode, which clears the selections the deletion relies on.
                        listView_fragment.DeleteMultipleRows();
                        actionMode.finish();
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
                break;
            default:
                break;
        }
        return false;
    }

    //On Exit Action Mode
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        //Action Mode Stopped, hence clear saved selections
        listView_adapter.removeSelections();
        listView_fragment.SetNullActionMode();
    }
}
