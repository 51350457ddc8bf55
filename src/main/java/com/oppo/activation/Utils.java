/*
 * Static helpers for a phone activation flow that report network and SIM readiness, read the
 * device ID and IMSI, and send an SMS carrying the device ID to a number chosen by IMSI prefix.
 * Where the package manager reports either dual-SIM feature, device ID, IMSI and SIM state are
 * read per slot through ColorOSTelephonyManager, preferring slot 0 and falling back to slot 1.
 * State is shared through the SharedPreferences file named by REGIST, which holds "sendTime",
 * "isAppClosed" and "isRegist". Other helpers pick a storage volume path, test region and operator
 * properties, and shift the bytes of a string by nibbles of an int key.
 */
package com.oppo.activation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.telephony.ColorOSTelephonyManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class Utils {
	private static final String TAG = "phoneActivationUtils";
    public  static final boolean DEBUG=true;
    public static final String specialCMNumber = "1065000000000001";
    public static final String specialCTNumber = "1065000000000000003";
    public static final String specialCUNumber = "106500000000002";
    static final String messageSendSuccess = "this file create by the registed message!";
    public static final String URINUMBER = "2012";
    public static final String ACTION_SMS_SEND = "com.android.mms.transaction.MESSAGE_SENT";
    public static final String BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED";
    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String AUTOACTIVITY = "AutoStartActivity";
    /**
     * Name of the private SharedPreferences file that sendMessage, isAppClosed and (through the
     * caller's pref) the registration flag are kept in.
     */
    public static final String REGIST = "com.oppo.android.regist";
    public static final String TIMER = "timer";
    public static final String LARGENUM = "large_number";
    public static final int TEN_TIME_TO_SEND_MESSAGE = 10;
    public static final String NO_SHOW_MESSAGE_TIME_LATER = "no_show_message_time_later";
    public static final String TEN_TIME_STRING = "ten_time_string";
    public static final String IS_CHOOSE_REGIST_OR_NOT = "is_choose_registor_not";
    /**
     * Slot indices passed to the ColorOSTelephonyManager per-slot getters; slot 0 is always tried
     * first and wins when it yields a value.
     */
    public static final int GEMINI_SIM_1 = 0;
    public static final int GEMINI_SIM_2 = 1;
    public static final String RECORD_FROM_SETTING_FLAG = "record_from_srtting_flag";
    public static final String IS_TOTAL_WEEK_TIME__LATER_UN_REGIST = "un_regist_receiver";
    public static final boolean USER_EXPERIENCE_PLAN_DEFAULT_VALUE                          = false;
    public static final String OPPO_MANUFACTURER = "OPPO";
    public static final String ONEPLUS_MANUFACTURER = "ONEPLUS";
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static String testWeekTime = "testWeekTime";
    public static int KEY = -158612060;
    public static final String ACTION_ACTIVATE_STATISTICS = "android.intent.action.ACTIVATE_STATISTICS";
    public static final String WEEK_TIME_LONG = "weekTimeLong";
    public static final String IS_ACTIVATION_STATISTIC_INTENT = "isActivate_Statistic_intent";
    public static final String IS_WEEK_TOTAL_TIME = "is_week_total_time";
    public static final String IS_TOTAL_WEEK_TIME__LATER = "is_total_time_later_show_dialog";
    public static final String EXTRA_ACTIVATE_STATISTICS = "isActivateStatistics";
    public static final String IS_FROM_WEEK_TIME_LONG_START = "isFromWeekTimeLongStart";

    public final static long times = 2000;
    
    /**
     * Returns true only when a ConnectivityManager exists and its active network reports
     * connected; no active network yields false.
     */
    public static boolean getNetType(Context context) {

        boolean isConnect = false;
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conn != null) {
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            if (networkInfo != null) {
                isConnect = networkInfo.isConnected();
            }
        }
        return isConnect;
    }

    public static boolean getSIMState(Context context) {
        boolean simstate = false;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PackageManager pm = context.getPackageManager();
        if (tm != null) {
            int state = TelephonyManager.SIM_STATE_UNKNOWN;
            // Starts at -1 so that on single-SIM devices, where it is never read from a slot, it
            // can never match SIM_STATE_READY.
            int state2 = -1;
            if (pm.hasSystemFeature("oppo.qualcomm.gemini.support")
                    || pm.hasSystemFeature("mtk.gemini.support")) {
            	state = ColorOSTelephonyManager.getDefault(context).getSimStateGemini(Utils.GEMINI_SIM_1);
            	state2 = ColorOSTelephonyManager.getDefault(context).getSimStateGemini(Utils.GEMINI_SIM_2);
            } else {
                state = tm.getSimState();
            }
            Log.v(TAG, "state =" + state + "  state2 =" + state2);
            // Either slot being ready is enough, so a phone with only the second slot filled still
            // counts as having a usable SIM.
            if (TelephonyManager.SIM_STATE_READY == state) {
                simstate = true;
            } else if (TelephonyManager.SIM_STATE_READY == state2) {
                simstate = true;
            }
        }

        return simstate;
    }

    public static void sendMessage(Context context) {
        Log.v(TAG, "sendMessage....");
        SharedPreferences pre = context.getSharedPreferences(REGIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        SmsManager smsManager = SmsManager.getDefault();
        // The sent-status broadcast is addressed explicitly to OppoSmsReceiver with
        // ACTION_SMS_SEND, so the result of the send is delivered there.
        Intent intent = new Intent(ACTION_SMS_SEND, Uri.parse("content://sms/" + URINUMBER),
                context, OppoSmsReceiver.class);
        PendingIntent sendPI = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The body is "sp" followed by getDeviceId, which already applies the slot 1 fallback.
        String phoneActivationMessage = "sp" + getDeviceId(context);
        String scAddress = null;
        String imsi = getIMSI(context);
        // The checked prefixes are distinct five-digit strings, so at most one branch sends; an
        // IMSI such as "46001..." goes only to specialCUNumber, and a null or unmatched IMSI sends
        // nothing.
        if (imsi != null) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
                Log.v(TAG, "china mobile");
                smsManager.sendTextMessage(specialCMNumber, scAddress, phoneActivationMessage, sendPI,
                        null);
                // "sendTime" is set only when a message was handed to SmsManager; the commit below
                // still runs when nothing was sent, writing no change.
                editor.putInt("sendTime", 1);
            }

            if (imsi.startsWith("46001")) {
                Log.v(TAG, "china unicom");
                smsManager.sendTextMessage(specialCUNumber, scAddress, phoneActivationMessage, sendPI,
                        null);
                editor.putInt("sendTime", 1);
            }

            if (imsi.startsWith("46003")) {
                smsManager.sendTextMessage(specialCTNumber, scAddress, phoneActivationMessage, sendPI,
                        null);
                editor.putInt("sendTime", 1);
            }
        }
        editor.commit();
    }

    public static String getDeviceId(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        String deviceId2 = null;
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature("oppo.qualcomm.gemini.support")
                || pm.hasSystemFeature("mtk.gemini.support")) {
        	// Exceptions from either per-slot call are swallowed, leaving that ID null so the
        	// fallback below decides the result.
        	try {
        	deviceId = ColorOSTelephonyManager.getDefault(context).getDeviceIdGemini(Utils.GEMINI_SIM_1);
        	deviceId2 = ColorOSTelephonyManager.getDefault(context).getDeviceIdGemini(Utils.GEMINI_SIM_2);
        	} catch (Exception e) {}
        } else {
        	deviceId = mTelephonyManager.getDeviceId();
        }
        Log.e(TAG, "phone has  deviceId=" + (deviceId != null)+" deviceId2= "+(deviceId2 != null));
        // Result is slot 0's ID, else slot 1's, else null; callers must handle null.
        if(deviceId == null){
        	if(deviceId2!=null){
        		deviceId = deviceId2;
        	}else{
        		Log.e(TAG, "phone has no deviceId");
        	}
        }
		return deviceId;
    }

    private static String getIMSI(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = null;
        String imsi2 = null;
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature("oppo.qualcomm.gemini.support")
                || pm.hasSystemFeature("mtk.gemini.support")) {
        	try {
            imsi = ColorOSTelephonyManager.getDefault(context).getSubscriberIdGemini(Utils.GEMINI_SIM_1);
            imsi2 = ColorOSTelephonyManager.getDefault(context).getSubscriberIdGemini(Utils.GEMINI_SIM_2);
        	} catch (Exception e) {}
        } else {
        	if(mTelephonyManager != null)
            imsi = mTelephonyManager.getSubscriberId();
        }
        Log.e(TAG, "phone has  imsi=" + (imsi != null)+" imsi2= "+(imsi2 != null));
        // A blank or whitespace-only IMSI is treated like a missing one, so the method returns
        // either a non-blank IMSI or null, never an empty string.
        if(imsi == null||imsi.trim().isEmpty()){
        	if(imsi2!=null&&!imsi2.trim().isEmpty()){
        		imsi = imsi2;
        	}else{
        		Log.e(TAG, "phone has no imsi");
        		imsi = null;
        	}
        }
        return imsi;
    }
    private static final int ZEROSTORAGE = 0;
    private static final int ONESTORAGE = 1;
    private static final int TWOSTORAGE = 2;
    static final String registerSuccessFile = "/Android/.regist.text";
    static final String registerMessageFile = "/Android/regist.text";

    // Returns the path of the first non-removable storage volume, or null if none is found.
    public static String getRegistFilePath(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] svList = sm.getVolumeList();
        int length;
        String mSDCardPath = null;
        if (svList != null) {
            length = svList.length;
            if (length < ZEROSTORAGE) {
                length = ZEROSTORAGE;
            }
            if (Utils.DEBUG)
                Log.e(TAG, "getRegistFilePath, length = " + length);
            // One volume returns it as is, two volumes return the first unless it is removable,
            // and three or more return the first non-removable one; with three or more and all
            // removable the result stays null.
            switch (length) {
                case ZEROSTORAGE:
                    if (Utils.DEBUG) {
                        Log.e(TAG, "there is no sdcard in the device");
                    }
                    break;
                case ONESTORAGE: {
                    mSDCardPath = svList[0].getPath();
                    break;
                }
                case TWOSTORAGE: {
                    if (svList[0].isRemovable()) {
                    	
                        mSDCardPath = svList[1].getPath();
                    } else {
                        mSDCardPath = svList[0].getPath();
                    }
                    break;
                }
                default: {
                    if (Utils.DEBUG) {
                        Log.e(TAG, "there are more than three sdcard in the device");
                    }
                    for (int i = 0; i < length; ++i) {
                        if (!svList[i].isRemovable()) {
                            mSDCardPath = svList[i].getPath();
                            if (Utils.DEBUG)
                                Log.d(TAG, "volumes i = " + i);
                            break;
                        }
                    }
                    break;
                }
            }
        } else {
            if (Utils.DEBUG) {
                Log.e(TAG, "there is no sdcard in the device");
            }
        }
        return mSDCardPath;
    }
    
    /**
     * The stored "isAppClosed" flag is consulted only when isForISP is true; elsewhere the method
     * returns false whatever the preference holds.
     */
    public static boolean isAppClosed(Context context) {
        boolean appClosed = false;
        if (isForISP(context)) {
            SharedPreferences pre = context.getSharedPreferences(REGIST, Context.MODE_PRIVATE);
            appClosed = pre.getBoolean("isAppClosed", false);
            Log.i("devtrace", "isAppClosed==" + appClosed);
        }
        return appClosed;
    }

    public static boolean isForISP(Context context) {
        // Region defaults to "CN" when the property is unset, so only an explicit "MX" region
        // matches below.
        String mOppoOperator = SystemProperties.get("ro.oppo.operator", "");
        String region = SystemProperties.get("persist.sys.oppo.region", "CN");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Log.i("devtrace", "tm.getSimOperator()==" + tm.getSimOperator());
        // True when any one holds: region "MX", operator property "SINGTEL", or a SIM operator
        // code starting with "466" or "525"; comparisons of region and operator ignore case.
        boolean isForISP = (region.equalsIgnoreCase("MX") || mOppoOperator
                .equalsIgnoreCase("SINGTEL") || tm.getSimOperator().startsWith("466") || tm
                .getSimOperator().startsWith("525"));
        return isForISP;
    }

    public static boolean isForMXISP() {
        String region = SystemProperties.get("persist.sys.oppo.region", "CN");
        return region.equalsIgnoreCase("MX");
    }

    // Shifts every byte by a nibble of the key, repeated (key & 0xFF) times.
	public static String encrypt(int key, String src) {
        byte[] tmp = null;
		try {
			if (src != null) {
				tmp = src.getBytes("UTF-8");
				// Runs (key & 0xFF) rounds over the whole array; when the low byte of key is 0 no
				// shifting happens and the input comes back after a UTF-8 round trip.
				for (int j = 0; j < (key & 0xFF); j++) {
					for (int i = 0; i < tmp.length; i++) {
						// Each byte gets one 4-bit nibble of key added, the nibble chosen from its
						// position across all rounds; e.g. length 5, round j=1, i=4 gives index 9,
						// offset 4, the second-lowest nibble.
						tmp[i] = getByte(tmp[i]
								+ ((key >> getKeyOffSet(tmp.length * j + i)) & 0xF));
					}
				}
				return new String(tmp, 0, tmp.length, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
    
    /**
     * Maps a running index to a shift of 0, 4, ..., 28, cycling every eight positions so all eight
     * nibbles of the 32-bit key are used in turn.
     */
    private static int getKeyOffSet(int i){
    	return 4*(i%8);
    }
    
    /**
     * Folds a sum back into 0..127: 130 becomes 2, -5 becomes 123, and 0..127 stays put, so after
     * any shift every byte is non-negative.
     */
    private static byte getByte(int a){
    	if(a>127){
    		a = a -128;
    	}else if(a < 0){
    		a = a + 128;
    	}
    	return (byte)a;
    }
    
    /**
     * A stored true is returned without touching the file system; a null path just returns the
     * stored flag.
     */
    public static boolean getRegisterMessage(SharedPreferences pref , String filePath) {
        boolean isRegisted = pref.getBoolean("isRegist", false);
        if(null != filePath && !isRegisted){
			File file = new File(filePath);
			// When the file exists the flag is persisted, so later calls return true from
			// preferences even if the file is removed.
			if (file.exists()) {
				isRegisted = true;
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("isRegist", true);
				edit.commit();
			}
        }
		Log.d(TAG, "getRegisterMessage regist= "+isRegisted);
        return isRegisted;
    }
}
