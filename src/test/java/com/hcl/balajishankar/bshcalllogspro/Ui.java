package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/** What the tests do as a person would: wait for the screen, pick a menu item, find a view. */
class Ui {
    /** Runs the main looper until the background work (loaders, AsyncTasks, threads) gives the condition. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A picked menu item: its id and, for a context menu, the row it was opened on. */
    static MenuItem item(int id, ContextMenu.ContextMenuInfo info) {
        return (MenuItem) Proxy.newProxyInstance(Ui.class.getClassLoader(), new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id
                        : method.getName().equals("getMenuInfo") ? info
                        : method.getReturnType() == boolean.class ? false : null);
    }

    /** The first view of the type below root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
