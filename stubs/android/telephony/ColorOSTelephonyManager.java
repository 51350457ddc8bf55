/*
 * Stand-in for the phone maker's dual-SIM telephony class, which can't be had here:
 * each call is answered for its SIM slot by the platform's TelephonyManager.
 */
package android.telephony;

import android.content.Context;

public class ColorOSTelephonyManager {
    private final TelephonyManager mTelephonyManager;
    private final SubscriptionManager mSubscriptionManager;

    private ColorOSTelephonyManager(Context context) {
        mTelephonyManager = context.getSystemService(TelephonyManager.class);
        mSubscriptionManager = context.getSystemService(SubscriptionManager.class);
    }

    public static ColorOSTelephonyManager getDefault(Context context) {
        return new ColorOSTelephonyManager(context);
    }

    public int getSimStateGemini(int slot) {
        return mTelephonyManager.getSimState(slot);
    }

    public String getDeviceIdGemini(int slot) {
        return mTelephonyManager.getDeviceId(slot);
    }

    public String getSubscriberIdGemini(int slot) {
        SubscriptionInfo info = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
        return info == null ? null
                : mTelephonyManager.createForSubscriptionId(info.getSubscriptionId()).getSubscriberId();
    }
}
