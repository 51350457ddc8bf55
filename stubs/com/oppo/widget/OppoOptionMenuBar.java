/*
 * Stand-in for the phone maker's option menu bar (com.oppo.widget), which can't be had here:
 * a row of one button for each item of a menu resource.
 */
package com.oppo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

public class OppoOptionMenuBar extends LinearLayout {
    public interface OnOptionsItemSelectedListener {
        boolean onOptionsItemSelected(OppoMenuItem item);
    }

    private OnOptionsItemSelectedListener mListener;

    public OppoOptionMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuItems(int menuResId, boolean unused) {
        removeAllViews();
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuResId);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            final OppoMenuItem item = new OppoMenuItem(getContext(), menuItem.getItemId(), menuItem.getTitle());
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onOptionsItemSelected(item);
                    }
                }
            });
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnOptionsItemSelectedListener(OnOptionsItemSelectedListener listener) {
        mListener = listener;
    }

    public void setMenuItemEnabled(int id, boolean enabled) {
        findViewById(id).setEnabled(enabled);
    }

    public void setMenuItemVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? VISIBLE : GONE);
    }

    public void invalidateOptionMenuBar() {
        requestLayout();
        invalidate();
    }
}
