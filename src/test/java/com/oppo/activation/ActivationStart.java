package com.oppo.activation;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: a phone with a SIM boots, the app asks to be activated,
 * and the activation screen is printed. Run by the README's start command; its name keeps it
 * out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationStart {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone("460001234567890");
        phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.runStartedService();
        Activity screen = phone.openStartedActivity();

        StringBuilder out = new StringBuilder("\n=== " + screen.getTitle() + " ===\n");
        out.append(((TextView) screen.findViewById(R.id.regist_tip_info_tv)).getText()).append("\n");
        ViewGroup menuBar = (ViewGroup) screen.findViewById(R.id.oppo_option_menu_bar);
        for (int i = 0; i < menuBar.getChildCount(); i++) {
            View item = menuBar.getChildAt(i);
            if (item.getVisibility() == View.VISIBLE) {
                out.append("[ ").append(((TextView) item).getText()).append(" ]  ");
            }
        }
        System.out.println(out.append("\n"));
    }
}
