/*
 * Robolectric tests that drive the app through Phone, the way the system would: boot and other
 * broadcasts, the started service, and the opened activities. They then check the screen's views,
 * the SMS captured by ShadowSmsManager, the Utils.REGIST preferences, the success file on the fake
 * volume, notifications and broadcasts. setUp gives each test a fresh Phone with a China Mobile
 * IMSI. It also clears the last SMS, so a null last SMS means the current test sent none.
 */
package com.oppo.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * The prefix 46000 selects Utils.specialCMNumber as the SMS destination in
     * sureSendsImeiToTheOperatorOfTheImsi.
     */
    private static final String CHINA_MOBILE_IMSI = "460001234567890";
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone(CHINA_MOBILE_IMSI);
        sms().clearLastSentTextMessageParams();
    }

    /**
     * Follows the boot path: BootReceiver starts ActivationService, the service's onStartCommand
     * starts the activity, and the activity is opened. The assert makes a missing service start
     * fail here instead of as a null activity later.
     */
    private Activity bootPrompt() throws Exception {
        phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull("BootReceiver started no service", phone.runStartedService());
        return phone.openStartedActivity();
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private static String tipText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.regist_tip_info_tv)).getText().toString();
    }

    /**
     * The registered state shows the success label and text and hides both menu items, so the
     * screen offers neither send nor decline.
     */
    private void assertRegisteredScreen(Activity screen) {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_regist_sucess).getVisibility());
        assertEquals(phone.app.getString(R.string.activationSucessInform), tipText(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.menu_sure).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.menu_cancel).getVisibility());
    }

    @Test
    public void bootAsksUnregisteredPhoneAndHoldsTheKeys() throws Exception {
        Activity screen = bootPrompt();

        assertEquals(ActivationActivity.class, screen.getClass());
        assertEquals(phone.app.getString(R.string.activationInform), tipText(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.menu_sure).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.menu_cancel).getVisibility());
        List<Intent> broadcasts = shadowOf(phone.app).getBroadcastIntents();
        // Taking the last broadcast assumes the key-lock broadcast is the final one sent while the
        // prompt opens.
        Intent keyLock = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.oppo.intent.action.KEY_LOCK_MODE", keyLock.getAction());
        assertEquals(3, keyLock.getIntExtra("KeyLockMode", -1));
        // Back is consumed (onKeyUp returns true) and the prompt stays open, so the owner must
        // answer.
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());
        // A default of true means a missing key fails the test; the screen must write both flags
        // as false.
        assertFalse(phone.preferences().getBoolean("numIMEI", true));
        assertFalse(phone.preferences().getBoolean("IMEI", true));
    }

    @Test
    public void sureSendsImeiToTheOperatorOfTheImsi() throws Exception {
        Phone.click(bootPrompt(), R.id.menu_sure);

        assertEquals(Utils.specialCMNumber, sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("sp" + Phone.IMEI, sms().getLastSentTextMessageParams().getText());
        // No log line may contain the IMEI or the IMSI; ActivationService.sendData logs only the
        // type and the flag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(Phone.IMEI) || item.msg.contains(CHINA_MOBILE_IMSI));
        }
    }

    @Test
    public void operatorNumberFollowsImsiPrefix() {
        TelephonyManager tm = phone.app.getSystemService(TelephonyManager.class);
        // Each case maps an IMSI prefix to an operator number: 46007 to CM, 46001 to CU, 46003 to
        // CT. The last IMSI must send no SMS at all.
        String[][] cases = {{"460071234567890", Utils.specialCMNumber}, {"460011234567890", Utils.specialCUNumber},
                {"460031234567890", Utils.specialCTNumber}, {"310260123456789", null}};
        for (String[] c : cases) {
            shadowOf(tm).setSubscriberId(c[0]);
            // Clearing the last SMS per case stops an earlier case's send from answering the null
            // case.
            sms().clearLastSentTextMessageParams();
            Utils.sendMessage(phone.app);
            ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
            // The IMSI is the assertion message, which names the failing case.
            assertEquals(c[0], c[1], sent == null ? null : sent.getDestinationAddress());
        }
    }

    @Test
    public void sentResultRegistersPhoneAndNotifies() throws Exception {
        phone.app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // refuses world-writable preferences
        Activity screen = bootPrompt();
        Phone.click(screen, R.id.menu_sure);

        // Sending the SMS's sent PendingIntent with RESULT_OK stands for the radio reporting
        // success. OppoSmsReceiver gets it, and idle then delivers the success broadcast to the
        // open screen.
        sms().getLastSentTextMessageParams().getSentIntent().send(phone.app, Activity.RESULT_OK, null);
        Phone.idle();

        assertTrue(phone.preferences().getBoolean("isRegist", false));
        // The success file sits under the root of Phone's storage volume, which getRegistFilePath
        // returns.
        File file = new File(phone.storage, "Android/.regist.text");
        assertEquals(Utils.messageSendSuccess, new String(Files.readAllBytes(file.toPath())));
        assertRegisteredScreen(screen);
        NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(SucessInfoActivity.class.getName(), open.getComponent().getClassName());
        // A fresh SucessInfoActivity also shows the registered screen, which it gets from the
        // state written by OppoSmsReceiver.
        assertRegisteredScreen(Robolectric.buildActivity(SucessInfoActivity.class, open).setup().get());
    }

    @Test
    public void failedSendRecordsNothing() throws Exception {
        Phone.click(bootPrompt(), R.id.menu_sure);
        // Only broadcasts caused by the failed result are left for the loop below to check.
        shadowOf(phone.app).clearBroadcastIntents();

        sms().getLastSentTextMessageParams().getSentIntent()
                .send(phone.app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        Phone.idle();

        assertFalse(phone.preferences().getBoolean("isRegist", false));
        assertFalse(new File(phone.storage, "Android/.regist.text").exists());
        for (Intent sent : shadowOf(phone.app).getBroadcastIntents()) {
            assertFalse(ActivationActivity.REGISTER_SUCESS_RECEIVER.equals(sent.getAction()));
        }
    }

    @Test
    public void cancelRecordsTheDeclineAndStartsTheWait() throws Exception {
        Phone.click(bootPrompt(), R.id.menu_cancel);

        assertTrue(phone.preferences().getBoolean("no_longer_regist_for_message_cancel", false));
        // The fake clock moves only when idleFor is called, so the click and this line read the
        // same seconds since boot.
        assertEquals(SystemClock.elapsedRealtime() / 1000, phone.preferences().getLong(Utils.IS_WEEK_TOTAL_TIME, -1));
        assertFalse(phone.preferences().getBoolean(Utils.IS_CHOOSE_REGIST_OR_NOT, true));
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void networkChangeAsksAgainOnlyAfterThreeDays() throws Exception {
        Phone.click(bootPrompt(), R.id.menu_cancel);
        shadowOf(phone.app).clearStartedServices(); // Robolectric records the bind as a start

        // A network change straight after the decline starts no service.
        phone.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(phone.app).getNextStartedService());

        // This is one second more than three days (3 × 86,400 = 259,200 s) on the fake clock,
        // which is read by SystemClock.elapsedRealtime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(259201));
        phone.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(phone.runStartedService());
        Activity screen = phone.openStartedActivity();
        // The re-ask goes through registWeekThread, so the screen is flagged as the week-time
        // start, and pressing sure still sends the SMS.
        assertTrue(screen.getIntent().getBooleanExtra(Utils.IS_FROM_WEEK_TIME_LONG_START, false));
        Phone.click(screen, R.id.menu_sure);
        assertEquals("sp" + Phone.IMEI, sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void settingsShowsTheStatusOfARegisteredPhone() {
        // Only the preference is set, with no success file, and the Settings entry opened by the
        // ACTIVATION action still shows the registered state.
        phone.preferences().edit().putBoolean("isRegist", true).commit();

        assertRegisteredScreen(Robolectric.buildActivity(ActivationActivity.class,
                new Intent("android.intent.action.ACTIVATION")).setup().get());
    }

    @Test
    public void settingsSureWithoutNetworkSaysWhatIsMissing() throws Exception {
        // With no active network while the SIM is present, sure opens SIMAndNetworkActivity naming
        // only the network, and no SMS is sent.
        shadowOf(phone.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity screen = Robolectric.buildActivity(ActivationActivity.class,
                new Intent("android.intent.action.ACTIVATION")).setup().get();

        Phone.click(screen, R.id.menu_sure);

        Activity missing = phone.openStartedActivity();
        assertEquals(SIMAndNetworkActivity.class, missing.getClass());
        // SIMAndNetworkActivity sets a bare TextView as its content view, so the text is the first
        // child of android.R.id.content.
        TextView text = (TextView) ((ViewGroup) missing.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(phone.app.getString(R.string.noNetwork), text.getText().toString());
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void closedIspPhoneIsNotAsked() throws Exception {
        shadowOf(phone.app.getSystemService(TelephonyManager.class)).setSimOperator("46692");

        // STOP_ACTIVATION sets isAppClosed, so onStartCommand stops the service and no screen
        // opens. START_ACTIVATION then lets the prompt appear again.
        phone.broadcast(new Intent("com.oppo.activation.action.STOP_ACTIVATION"));
        assertTrue(phone.preferences().getBoolean("isAppClosed", false));
        phone.runStartedService();
        assertNull(phone.openStartedActivity());

        phone.broadcast(new Intent("com.oppo.activation.action.START_ACTIVATION"));
        phone.runStartedService();
        assertEquals(ActivationActivity.class, phone.openStartedActivity().getClass());
    }

    @Test
    public void statisticsBroadcastRecordsItsExtra() throws Exception {
        // One broadcast records two things: that a statistics intent arrived, and the value of its
        // extra.
        phone.broadcast(new Intent(Utils.ACTION_ACTIVATE_STATISTICS).putExtra(Utils.EXTRA_ACTIVATE_STATISTICS, true));

        assertTrue(phone.preferences().getBoolean(Utils.IS_ACTIVATION_STATISTIC_INTENT, false));
        assertTrue(phone.preferences().getBoolean(Utils.EXTRA_ACTIVATE_STATISTICS, false));
    }
}
