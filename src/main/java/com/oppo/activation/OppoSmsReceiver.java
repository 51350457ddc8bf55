/*
 * Handles the PendingIntent result of the registration SMS. A RESULT_OK sets isRegist, writes
 * Utils.messageSendSuccess to the success file on the registration volume, then broadcasts
 * REGISTER_SUCESS_RECEIVER to update an open activation screen. Any other result code records
 * nothing.
 */
package com.oppo.activation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Receives the sent-result of Utils.sendMessage's SMS and records the registration. */
public class OppoSmsReceiver extends BroadcastReceiver {
    private static final String TAG = "OppoSmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive resultCode=" + getResultCode());
        if (getResultCode() != Activity.RESULT_OK) {
            return;
        }
        context.getSharedPreferences(Utils.REGIST, Context.MODE_PRIVATE)
                .edit().putBoolean("isRegist", true).commit();
        String path = Utils.getRegistFilePath(context);
        // getRegistFilePath gives null when there is no non-removable volume; then only the
        // preference records the registration.
        if (path != null) {
            File file = new File(path + Utils.registerSuccessFile);
            file.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(Utils.messageSendSuccess);
            } catch (IOException e) {
                // A failed write is only logged; the preference is already set and the success
                // broadcast still goes out.
                Log.e(TAG, "can not write " + file + ": " + e);
            }
        }
        context.sendBroadcast(new Intent(ActivationActivity.REGISTER_SUCESS_RECEIVER));
    }
}
