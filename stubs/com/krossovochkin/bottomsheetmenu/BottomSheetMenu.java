// Stand-in for the BottomSheetMenu library (not served by any registry here): lets the listener
// fill a real Menu, then lists the visible items in a plain AlertDialog.
package com.krossovochkin.bottomsheetmenu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetMenu {
    public interface BottomSheetMenuListener {
        void onCreateBottomSheetMenu(MenuInflater inflater, Menu menu);

        void onBottomSheetMenuItemSelected(MenuItem item);
    }

    // SearchListAdapter assigns "new BottomSheetMenu.Builder(...)" to a BottomSheetMenu variable
    // and calls show() on it, so the Builder is itself a BottomSheetMenu.
    public static class Builder extends BottomSheetMenu {
        public Builder(Context context, BottomSheetMenuListener listener) {
            super(context, listener);
        }
    }

    private final Context context;
    private final BottomSheetMenuListener listener;

    private BottomSheetMenu(Context context, BottomSheetMenuListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        Menu menu = new MenuBuilder(context);
        listener.onCreateBottomSheetMenu(new MenuInflater(context), menu);

        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.add(item);
            }
        }
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).getTitle();
        }

        new AlertDialog.Builder(context)
                .setItems(titles, (dialog, which) -> {
                    dialog.dismiss();
                    listener.onBottomSheetMenuItemSelected(items.get(which));
                })
                .show();
    }
}
