package com.oppo.activation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;

/** Plays the phone's part under Robolectric: SIM, IMEI, IMSI and storage, and the system's delivery of broadcasts, services and activities. */
class Phone {
    static final String IMEI = "861234567890123";

    final Application app = RuntimeEnvironment.getApplication();
    final File storage = new File(app.getFilesDir(), "storage");

    Phone(String imsi) {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setSubscriberId(imsi);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("internal", storage, "internal", android.os.Process.myUserHandle(), "mounted").build());
        ActivationActivity.mbIsReceiverRegister = false;
    }

    SharedPreferences preferences() {
        return app.getSharedPreferences(Utils.REGIST, Context.MODE_PRIVATE);
    }

    /** Delivers a broadcast as the system would, and waits for BootReceiver's thread to end. */
    void broadcast(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            while (thread.getClass().getEnclosingClass() == BootReceiver.class && thread.isAlive()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                thread.join(50);
            }
        }
        idle();
    }

    /** Runs the service that the app started last, and binds the app's later bindService calls to it. */
    ActivationService runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        ActivationService service = Robolectric.buildService(ActivationService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ActivationService.class), service.onBind(intent));
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Opens the activity that the app started last, or returns null where it started none. */
    Activity openStartedActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A click on an item of the activation screen's option menu bar. */
    static void click(Activity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
