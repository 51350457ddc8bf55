/*
 * Reacts to boot, connectivity, statistics and start/stop broadcasts by updating the shared
 * registration preferences and deciding whether ActivationService should run. All work happens on
 * a new thread, which first treats the device as registered if the isRegist preference or the
 * registration file says so. Start and stop store isAppClosed and show a toast; boot resets the
 * IMEI flags. A final chain then stores statistics flags, calls registWeekThread on a running
 * service or starts one, or ends the process with System.exit.
 */
package com.oppo.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = "BootReceiver";
	private SharedPreferences mSharedPreferences;
	private static final boolean DEBUG = true;

	private ActivationService mLocalService;
	private IBinder service;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		final String intentAction = intent.getAction();
		final boolean isActivateStatistics = intent.getBooleanExtra(
				"isActivateStatistics", false);
		new Thread() {
			public void run() {
				mSharedPreferences = context.getSharedPreferences(
						"com.oppo.android.regist", Context.MODE_PRIVATE);
				boolean regist = mSharedPreferences.getBoolean("isRegist",false);
				boolean noLongerRegist = mSharedPreferences.getBoolean("no_longer_regist_for_message_cancel", false);
				long largeTimes = mSharedPreferences.getLong("large_number", 0);
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				String registPath = Utils.getRegistFilePath(context) + "/Android/.regist.text";
				Log.e(TAG,"regist =  " + regist);
				Log.e(TAG,"registPath =  " + registPath);
				if(registPath != null){
					File file = new File(registPath);
					// An existing registration file counts as registered even when the preference
					// says otherwise.
					if(file.exists()){
						regist = true;
					}
				}else{
					Log.e(TAG,"storage can not be used.");
				}
				boolean simState = Utils.getSIMState(context);
				if(DEBUG) {
					Log.d(TAG, "BootReceiver regist =" + regist + " largeTimes =" + largeTimes);
					Log.d(TAG, "simState =  " + simState);
				}
				
				if (intentAction
						.equals("com.oppo.activation.action.START_ACTIVATION")
						|| intentAction
								.equals("com.oppo.activation.action.STOP_ACTIVATION")) {

					// Toast needs a Looper on this thread; it is prepared here, looped for 5000 ms
					// so the toast can show, then quit by the posted runnable so the thread goes
					// on to the checks below.
					Looper.prepare();
					// store on/off message to preference
					if (intentAction.equals("com.oppo.activation.action.START_ACTIVATION")) {
						Log.i("chengjun", intentAction);
						editor.putBoolean("isAppClosed", false);
						editor.commit();
						Toast.makeText(context, "start activation", Toast.LENGTH_SHORT).show();
					} else if (intentAction.equals("com.oppo.activation.action.STOP_ACTIVATION")) {
						Log.i("chengjun", intentAction);
						editor.putBoolean("isAppClosed", true);
						editor.commit();
						Toast.makeText(context, "stop activation", Toast.LENGTH_SHORT).show();
					}

					// quit the looper after five seconds
					new Handler().postDelayed(new Runnable() {
							public void run() {
								Looper.myLooper().quit();
							}
					}, 5000);
					Looper.loop();
				}

				// After this, boot falls into the chain below like any other action and reaches
				// the start-service branch or the exit.
				if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
					Log.i("chengjun", "---" + intentAction);
					editor.putBoolean("numIMEI", false);
					if (Utils.isForISP(context)) {
						// isForISP == true
						editor.putBoolean("IMEI", true);
					} else {
						// isForISP == false
						editor.putBoolean("IMEI", false);
					}
					editor.commit();
				}
				
				// Exactly one branch of this chain runs per broadcast; start, stop and boot reach
				// only the last two.
				if ("android.intent.action.ACTIVATE_STATISTICS".equals(intentAction)) {
					if (DEBUG) {
						Log.d(TAG, "android.intent.action.ACTIVATE_STATISTICS is receive ! " + isActivateStatistics);
					}
					editor.putBoolean("isActivate_Statistic_intent", true);
					editor.putBoolean("isActivateStatistics", isActivateStatistics);
					editor.commit();	
				}else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction) && !regist){
					if (DEBUG) {
						Log.v(TAG,"BootReceiver " + intentAction);
					}
					boolean messageCancelCancel = mSharedPreferences.getBoolean("no_longer_regist_for_message_cancel", false);
                    // Elapsed seconds; when absent it defaults to now, giving an interval near 0
                    // so only largeTimes can pass the time test.
                    long isWeekTimeLater = mSharedPreferences.getLong("is_week_total_time",SystemClock.elapsedRealtime() / 1000);
                    long testWeekTime = mSharedPreferences.getLong(Utils.testWeekTime,0);
					long current = SystemClock.elapsedRealtime() / 1000;
					long interval = current - isWeekTimeLater;
					// A positive Utils.testWeekTime overrides the default 259200. Example: stored
					// 1000, now 300000 gives interval 299000, above the default, so the time test
					// passes.
					long waitTime = (testWeekTime > 0)?testWeekTime:259200L;
					if (DEBUG) {
						Log.v(TAG, "BootReceiver messageCancelCancel= " + messageCancelCancel
												+ "isWeekTimeLater= " + isWeekTimeLater);
						Log.v(TAG, "BootReceiver interval= " + interval);
						Log.v(TAG, "BootReceiver waitTime= " + waitTime + "largeTimes =" + largeTimes
                                    + "Utils.testWeekTime= " + testWeekTime);
                        Log.v(TAG, "boolean1= " + messageCancelCancel + " boolean2=" + (regist == false && largeTimes >= 2000L));
                        Log.v(TAG," Net= " + Utils.getNetType(context) + " Utils.getSIMState(context)=" + Utils.getSIMState(context));
					}
					// Needs network and SIM, plus the wait elapsed or largeTimes at least 2000,
					// plus the no-longer flag or largeTimes at least 2000; largeTimes 2500 meets
					// both alone. On failure nothing more happens.
					if((interval > waitTime || largeTimes >= 2000L) && Utils.getNetType(context) && Utils.getSIMState(context) && (messageCancelCancel || (largeTimes >= 2000L))){
						Intent mIntentRegist = new Intent();
						mIntentRegist.setClass(context, ActivationService.class);
						// peekService returns a binder only for a service already bound and never
						// starts one; otherwise the service is started with un_regist_receiver
						// set.
						service = peekService(context, mIntentRegist);
						if (service != null)
							mLocalService = ((ActivationService.LocalBinder) service).getService();
						if (mLocalService != null) {
							mLocalService.registWeekThread();
							if (DEBUG) {
								Log.v(TAG, "BootReceiver registWeekTimeLater ");
							}
						} else {
							Intent mIntent = new Intent();
							mIntent.setClass(context, ActivationService.class);
							mIntent.putExtra("un_regist_receiver", true);
							context.startService(mIntent);
							if (DEBUG) {
								Log.v(TAG, "BootReceiver startService  ");
							}
						}
					}
					
				}else if (!regist && largeTimes < 2000L && !noLongerRegist) {
					Intent mIntentRegist = new Intent();
                    mIntentRegist.setClass(context, ActivationService.class);
					service = peekService(context, mIntentRegist);
					if (service == null) {
						if(DEBUG){
							Log.v(TAG,"BootReceiver start Activation Service");
							Log.v(TAG,"BootReceivertimer =" + SystemClock.elapsedRealtime()/1000);
						}
						editor.putInt("ten_time_string", 1);
						editor.putLong("timer",SystemClock.elapsedRealtime() / 1000);
						editor.putLong("weekTimeLong",0);
						editor.commit();
						Intent mIntent = new Intent();
						mIntent.setClass(context, ActivationService.class);
						context.startService(mIntent);
					}else{
						if(DEBUG){
							Log.v(TAG,"Service is alive");
						}
					}
				} else {
					if (DEBUG) {
						Log.d(TAG, "System.exit(0)");
					}
					System.exit(0);
				}
			}
		}.start();
	}
}
