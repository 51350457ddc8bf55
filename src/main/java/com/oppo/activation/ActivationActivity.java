/*
 * Shows the device registration prompt and turns the user's confirm or cancel choice into one
 * request to ActivationService. onCreate reads the stored start flag and the launch intent, then
 * updateOptionMenuBarStatus picks between the prompt and the success view; a broadcast receiver
 * reruns it when registration succeeds. Each button binds the service through its own
 * ServiceConnection, whose callback sends one request and finishes the activity, after which
 * onDestroy unbinds the connections whose flags are set. While unregistered, a key-lock broadcast
 * goes out on resume and back presses are swallowed.
 */
package com.oppo.activation;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

public class ActivationActivity extends Activity {
    private static final String TAG = "ActivationActivity";
    private static final boolean DEBUG = true;

    private boolean mFromSettingFlag = false;
    private boolean mIsClick = false;

    private boolean finishFlag = false;
    private ActionBar mActionBar = null;
    private AlertDialog.Builder mAlertDialog;
	private ActivationService mLocalService;
    private SharedPreferences preference;
	/**
	 * Action StatusReceiver listens for; each such broadcast makes the screen re-check
	 * registration and redraw.
	 */
	public static final String REGISTER_SUCESS_RECEIVER = "android.intent.action.REGISTER_SUCESS";
	private StatusReceiver mStatusReceiver;
	/**
	 * Static, so shared by all instances in the process: an instance created while another still
	 * holds the receiver skips registering, leaving its own mStatusReceiver null.
	 */
	public static boolean mbIsReceiverRegister = false;
	/**
	 * Launch action that sets mFromSettingFlag; only then are network and SIM checked and the
	 * service restarted before binding.
	 */
	private static final String SETTING_TOACTION = "android.intent.action.ACTIVATION";
    private OppoOptionMenuBar mOptionMenuBar;
    private TextView mHasRegisterText;
    private TextView mRegistTipInfoText;
    private String mActivationSucessInform;
    private String mActivationInform;
    private Intent mIntent;
    private Context mContext;

    /**
     * Copied from the isHasStart preference; true makes the link methods stop the service before
     * starting it again, and lets onDestroy stop it once registered.
     */
    private boolean mIsServiceStart;
	/**
	 * Request codes for ActivationService.sendData: confirm sends NumAndIMEI, cancel sends IMEI.
	 */
	static final int NumAndIMEI =  1;
	static final int IMEI =  2;
	private boolean mIsStartFromWeekTimeLong = false;
    private String registPath = null;
	/**
	 * These four flags are set just before the matching bindService call so onDestroy unbinds only
	 * connections that were bound, since unbinding an unbound connection throws
	 * IllegalArgumentException.
	 */
	private boolean mRegisterSureBound = false;
	private boolean mRegisterCancelBound = false;
	private boolean sendMessage = false;
	private boolean  noLonger = false;
	/**
	 * Set on a resume while unregistered and never cleared, so every later pause sends the release
	 * broadcast.
	 */
	private boolean mIsKeyLockMode = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	   Log.v(TAG, "onCreate");
        setContentView(R.layout.activation_main_layout);
	   mContext = this;
	   // Same preference file BootReceiver reads and writes, so values stored here sit beside its
	   // counters.
	   preference = getSharedPreferences("com.oppo.android.regist",Context.MODE_PRIVATE );
        mIsServiceStart = preference.getBoolean("isHasStart",false);
	   registPath = Utils.getRegistFilePath(mContext) + "/Android/.regist.text";
	   mIntent = getIntent();
	   mIsStartFromWeekTimeLong = mIntent.getBooleanExtra("isFromWeekTimeLongStart",false);
	   registerStatusReceiver();

        mActionBar = getActionBar();
        if(mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            mActionBar.setTitle(R.string.app_name);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }
		mHasRegisterText = (TextView)findViewById(R.id.tv_regist_sucess);
		mRegistTipInfoText = (TextView)findViewById(R.id.regist_tip_info_tv);
		mOptionMenuBar = (OppoOptionMenuBar) findViewById(R.id.oppo_option_menu_bar);
		mOptionMenuBar.setMenuItems(R.menu.oppo_activation_menu_bar, false);
		// Must run before updateOptionMenuBarStatus, which puts these strings into the tip text.
		initActivationStr();
		updateOptionMenuBarStatus();
		mOptionMenuBar.setOnOptionsItemSelectedListener(new OppoOptionMenuBar.OnOptionsItemSelectedListener() {
            @Override
            public boolean onOptionsItemSelected(OppoMenuItem item) {
                
                switch (item.getItemId()) {
                    case R.id.menu_sure:
				Log.v(TAG,"onCreate ----mIsStartFromWeekTimeLong=" + mIsStartFromWeekTimeLong);
				if (mIsStartFromWeekTimeLong) {
					linkServiceForSendMessage();
				} else {
					activationRegisterSure();
				}
				recordRegistForWeekLater(true);
                        break;
                    case R.id.menu_cancel:
				Log.v(TAG,"onCreate ----mIsStartFromWeekTimeLong=" + mIsStartFromWeekTimeLong);
				if (mIsStartFromWeekTimeLong) {
					activationNoLongerToregister();
				} else {
					activationRegisterCancel();
				}
                        break;
                    default:
                        break;
                }

                return true;
            }
        });
    }

	/**
	 * Re-reads registration and redraws; called from onCreate and StatusReceiver. For a given
	 * state both launch branches build the same views, registered hiding both buttons and showing
	 * the success text, unregistered the reverse; they differ only in setting mFromSettingFlag,
	 * which every click handler reads. Being registered also sends KeyLockMode 0.
	 */
	private void updateOptionMenuBarStatus(){
		boolean regist = Utils.getRegisterMessage(preference, registPath);
		if(regist){
			Intent setKeyLockMode = new Intent("com.oppo.intent.action.KEY_LOCK_MODE");
			setKeyLockMode.putExtra("ProcessName", "com.oppo.bootreg");
			setKeyLockMode.putExtra("KeyLockMode", 0);
	        	sendBroadcast(setKeyLockMode);
		}
		mOptionMenuBar.setMenuItemEnabled(R.id.menu_sure, true);
		if (SETTING_TOACTION.equals(mIntent.getAction())) {
			mFromSettingFlag = true;
			if(regist){
				finishFlag = true;
				mOptionMenuBar.setMenuItemVisible(R.id.menu_sure, false);
				mOptionMenuBar.setMenuItemVisible(R.id.menu_cancel, false);
				mHasRegisterText.setVisibility(View.VISIBLE);
				mRegistTipInfoText.setText(mActivationSucessInform);
			}else{
				mOptionMenuBar.setMenuItemVisible(R.id.menu_sure, true);
				mOptionMenuBar.setMenuItemVisible(R.id.menu_cancel, true);
				mHasRegisterText.setVisibility(View.GONE);
				mRegistTipInfoText.setText(mActivationInform);
			}
		}else{
			if (regist) {
				finishFlag = true;
				mOptionMenuBar.setMenuItemVisible(R.id.menu_sure, false);
				mOptionMenuBar.setMenuItemVisible(R.id.menu_cancel, false);
				mHasRegisterText.setVisibility(View.VISIBLE);
				mRegistTipInfoText.setText(mActivationSucessInform);
			}else{
				mOptionMenuBar.setMenuItemVisible(R.id.menu_sure, true);
				mOptionMenuBar.setMenuItemVisible(R.id.menu_cancel, true);
				mHasRegisterText.setVisibility(View.GONE);
				mRegistTipInfoText.setText(mActivationInform);
			}
		}
		mOptionMenuBar.invalidateOptionMenuBar();
	}
	
	/**
	 * commit writes synchronously, so the choice is stored before a following finish.
	 */
	private void recordRegistForWeekLater(boolean registerSure) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("is_choose_registor_not", registerSure);
		editor.commit();
	}

	/**
	 * Repeat-prompt cancel: records false, then binds so the callback can tell the service to stop
	 * prompting.
	 */
	private void activationNoLongerToregister() {
		Log.v(TAG, "activationNoLongerToregister");
		recordRegistForWeekLater(false);
		noLonger = true;
		bindService(new Intent(mContext, ActivationService.class), noLongerToregister, ActivationActivity.BIND_AUTO_CREATE);
	}

	/**
	 * Repeat-prompt confirm. From settings, the service is stopped if started and started again so
	 * it keeps running after this activity unbinds; the bind then delivers
	 * sendMessageFromActivation(true).
	 */
	private void linkServiceForSendMessage() {
		if (mFromSettingFlag) {
			Intent serviceIntent = new Intent(mContext, ActivationService.class);
			if (mIsServiceStart) {
				stopService(serviceIntent);
			}
			startService(serviceIntent);
		}
		sendMessage = true;
		bindService(new Intent(mContext, ActivationService.class), sendMessageRegisterForWeekTime, ActivationActivity.BIND_AUTO_CREATE);
	}
	
	/**
	 * From settings, a missing network or SIM opens SIMAndNetworkActivity and leaves this screen
	 * open; any other launch skips the checks and binds directly.
	 */
	private void activationRegisterSure(){
		Log.d(TAG, "activationRegisterSure" + Utils.getNetType(mContext) + " " + Utils.getSIMState(mContext));
		mIsClick = true;
		if (mFromSettingFlag && (!Utils.getNetType(mContext) || !Utils.getSIMState(mContext))) {
			Intent intent = new Intent(mContext, SIMAndNetworkActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else{
			linkService();
		}
	}
	
	/**
	 * Outside settings, cancel still binds to send the IMEI-only request before closing; from
	 * settings it only closes.
	 */
	private void activationRegisterCancel() {
		Log.v(TAG, "activationRegisterCancel");
		mIsClick = true;
		if (!mFromSettingFlag) {
			mRegisterCancelBound = true;
			bindService(new Intent(mContext, ActivationService.class), registerCancelConn, ActivationActivity.BIND_AUTO_CREATE);
		} else {
			finish();
		}
	}
	
	private void linkService(){
		if (mFromSettingFlag) {
			Intent serviceIntent = new Intent(mContext, ActivationService.class);
			if (mIsServiceStart) {
				stopService(serviceIntent);
			}
			this.startService(serviceIntent);
		}
		
		mRegisterSureBound = true;
		bindService(new Intent(mContext, ActivationService.class), registerSureConn, ActivationActivity.BIND_AUTO_CREATE);
	}

	/**
	 * Each connection hands the service one request, passing for confirm whether the launch came
	 * from settings, then finishes, which leads onDestroy to unbind it; a null service still
	 * closes the screen without sending.
	 */
	private ServiceConnection registerSureConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mLocalService = ((ActivationService.LocalBinder) service).getService();
			if (mLocalService != null) {
				mLocalService.sendData(NumAndIMEI, mFromSettingFlag);
			}
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	private ServiceConnection registerCancelConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mLocalService = ((ActivationService.LocalBinder) service).getService();
			if (mLocalService != null)
				mLocalService.sendData(IMEI,false);
			recordRegistForWeekLater(false);
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private ServiceConnection noLongerToregister = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mLocalService = ((ActivationService.LocalBinder) service).getService();
			if (mLocalService != null)
				mLocalService.noLongerToRegister();
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	private ServiceConnection sendMessageRegisterForWeekTime = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mLocalService = ((ActivationService.LocalBinder) service).getService();
			if (mLocalService != null) {
				if (DEBUG) {
					Log.v(TAG, "mLocalService ----sendMessageFromActivation=" + mIsStartFromWeekTimeLong);
				}
				mLocalService.sendMessageFromActivation(true);
			}
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	/**
	 * Stops the service on teardown only when registered and the preference marked it started;
	 * otherwise it is left running.
	 */
	private void registSucessStopService() {
		boolean regist = Utils.getRegisterMessage(preference,registPath);
		if(regist){
			Log.v(TAG, "registSucessStopService, mIsServiceStart = " + mIsServiceStart);
			Intent serviceIntent = new Intent(mContext, ActivationService.class);
			if (mIsServiceStart) {
				stopService(serviceIntent);
			}
		}
	}

    @Override
    public void onResume(){
        super.onResume();

	   Log.d(TAG, "onResume ");
	   boolean regist = Utils.getRegisterMessage(preference, registPath);
	   if(!regist){
		mIsKeyLockMode = true;
		Intent setKeyLockMode = new Intent("com.oppo.intent.action.KEY_LOCK_MODE");
		setKeyLockMode.putExtra("ProcessName", "com.oppo.bootreg");
		// Mode 3 is sent on each resume while unregistered; onPause sends 0.
		setKeyLockMode.putExtra("KeyLockMode", 3);
        	sendBroadcast(setKeyLockMode);	   	
	   }
    }

    @Override
    protected void onPause() {
        super.onPause();
	   if(mIsKeyLockMode){
		Intent setKeyLockMode = new Intent("com.oppo.intent.action.KEY_LOCK_MODE");
		setKeyLockMode.putExtra("ProcessName", "com.oppo.bootreg");
		setKeyLockMode.putExtra("KeyLockMode", 0);
        	sendBroadcast(setKeyLockMode);
	   }
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy ");
		if (mRegisterSureBound) {
			unbindService(registerSureConn);
		}

		if (mRegisterCancelBound) {
			unbindService(registerCancelConn);
		}
		if(sendMessage){
			unbindService(sendMessageRegisterForWeekTime);
		}
		if(noLonger){
			unbindService(noLongerToregister);
		}
		mLocalService = null;

		unregisterStatusReceiver();
		// Runs after unbinding, so no connection from this activity still holds the service it
		// stops.
		registSucessStopService();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyUp keyCode=" + keyCode + " event= " + event);
		boolean ret = true;
		// While unregistered, back is consumed without calling super, so it does not close the
		// screen; once registered normal handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean regist = Utils.getRegisterMessage(preference, registPath);
	      	if(!regist){
	      		ret = true;
	      	}else{
	      		ret = super.onKeyUp(keyCode, event);
	      	}
		} else {
			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}

	private void registerStatusReceiver() {

		if (!mbIsReceiverRegister) {
			Log.d(TAG, "registerStatusReceiver ");
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(REGISTER_SUCESS_RECEIVER);
			mStatusReceiver = new StatusReceiver();
			registerReceiver(mStatusReceiver, intentFilter);
			mbIsReceiverRegister = true;
		}
	}

	private void unregisterStatusReceiver() {
		// The static flag is cleared even when unregistering throws, so a later instance registers
		// afresh.
		if (mbIsReceiverRegister) {
			if (mStatusReceiver != null) {
				try {
					this.unregisterReceiver(mStatusReceiver); // Unregister
																	// our
																	// receiver
					mStatusReceiver = null;
				} catch (IllegalArgumentException e) {
					Log.d(TAG, "unregisterStatusReceiver exception!");
					e.printStackTrace();
				}
			}
			mbIsReceiverRegister = false;
		}
	}
	private void initActivationStr(){
		// One manufacturer value selects alternative wording for both messages.
		if(Utils.MANUFACTURER.equals("ONEPLUS")){
			mActivationSucessInform = getString(R.string.activationSucessInform_oneplus);
			mActivationInform = getString(R.string.activationInform_oneplus);
		}else{
			mActivationSucessInform = getString(R.string.activationSucessInform);
			mActivationInform = getString(R.string.activationInform);
		}
	}

	/**
	 * Runs on the main thread, so a registration that succeeds while the screen is open switches
	 * it to the success state without a restart.
	 */
	private class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "StatusReceiver onReceive() = " + action);
			if (REGISTER_SUCESS_RECEIVER.equals(action)) {
				updateOptionMenuBarStatus();
			}
		}
	}
}
