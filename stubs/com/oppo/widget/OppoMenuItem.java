/*
 * Stand-in for the phone maker's option menu item (com.oppo.widget), which can't be had here:
 * one item of OppoOptionMenuBar, shown as a button with the menu item's id and title.
 */
package com.oppo.widget;

import android.content.Context;
import android.widget.Button;

public class OppoMenuItem extends Button {
    OppoMenuItem(Context context, int id, CharSequence title) {
        super(context);
        setId(id);
        setText(title);
    }

    public int getItemId() {
        return getId();
    }
}
