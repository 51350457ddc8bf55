/*
 * Decides, on each start, whether the phone should be asked to activate, and carries out the
 * answer from the activation screen. onStartCommand stops the service when the phone is registered
 * or the app is closed; otherwise it opens ActivationActivity. Activities bind through LocalBinder
 * to reach this instance and call sendData, sendMessageFromActivation or noLongerToRegister. Those
 * methods either send the registration SMS through Utils.sendMessage or record a decline. All
 * state is kept in the Utils.REGIST preferences, where isHasStart is true from onCreate until
 * onDestroy.
 */
package com.oppo.activation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class ActivationService extends Service {
    private static final String TAG = "ActivationService";

    private final IBinder mBinder = new LocalBinder();
    private SharedPreferences mPreference;

    /**
     * Works only for clients in the same process, which receive this service object itself rather
     * than a remote proxy.
     */
    public class LocalBinder extends Binder {
        ActivationService getService() {
            return ActivationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPreference = getSharedPreferences(Utils.REGIST, Context.MODE_PRIVATE);
        mPreference.edit().putBoolean("isHasStart", true).commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String registPath = Utils.getRegistFilePath(this) + Utils.registerSuccessFile;
        // A registered phone is found from the preference or from the success file on the storage
        // volume. Either case, or a closed app, ends the service without opening a screen.
        if (Utils.getRegisterMessage(mPreference, registPath) || Utils.isAppClosed(this)) {
            Log.v(TAG, "registered or closed, stop");
            stopSelf();
        } else if (intent != null && intent.getBooleanExtra(Utils.IS_TOTAL_WEEK_TIME__LATER_UN_REGIST, false)) {
            registWeekThread();
        } else {
            startActivation(false);
        }
        // The system does not recreate the service if it kills it; the next start comes from a new
        // broadcast.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mPreference.edit().putBoolean("isHasStart", false).commit();
        super.onDestroy();
    }

    public void registWeekThread() {
        startActivation(true);
    }

    private void startActivation(boolean fromWeekTimeLong) {
        Intent intent = new Intent(this, ActivationActivity.class);
        // This flag is required because the start comes from a Service context, not an Activity;
        // Android rejects the call without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Utils.IS_FROM_WEEK_TIME_LONG_START, fromWeekTimeLong);
        startActivity(intent);
    }

    public void sendData(int type, boolean fromSetting) {
        Log.v(TAG, "sendData type=" + type + " fromSetting=" + fromSetting);
        // Any type other than NumAndIMEI or IMEI does nothing, and fromSetting is only logged.
        if (type == ActivationActivity.NumAndIMEI) {
            Utils.sendMessage(this);
        } else if (type == ActivationActivity.IMEI) {
            recordDecline();
        }
    }

    public void sendMessageFromActivation(boolean send) {
        if (send) {
            Utils.sendMessage(this);
        }
    }

    public void noLongerToRegister() {
        recordDecline();
        stopSelf();
    }

    // BootReceiver asks again once Utils.IS_WEEK_TOTAL_TIME is three days old.
    private void recordDecline() {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putBoolean("no_longer_regist_for_message_cancel", true);
        // The value is in seconds since boot, so an elapsedRealtime of 7,500 ms is stored as 7.
        editor.putLong(Utils.IS_WEEK_TOTAL_TIME, SystemClock.elapsedRealtime() / 1000);
        // commit writes synchronously, so the decline is on disk before noLongerToRegister calls
        // stopSelf.
        editor.commit();
    }
}
