package com.oppo.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Process;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void addVolume(String name, boolean removable) {
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder(name, new File("/storage/" + name), name, Process.myUserHandle(), "mounted")
                        .setIsRemovable(removable).build());
    }

    @Test
    public void registFilePathIsTheFirstNonRemovableVolume() {
        assertNull(Utils.getRegistFilePath(app));
        addVolume("internal", false);
        assertEquals("/storage/internal", Utils.getRegistFilePath(app));

        shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
        addVolume("sdcard", true);
        addVolume("internal", false);
        assertEquals("/storage/internal", Utils.getRegistFilePath(app));
        addVolume("usb", true);
        assertEquals("/storage/internal", Utils.getRegistFilePath(app));
    }

    @Test
    public void encryptShiftsEachByteByANibbleOfTheKeyWithinSevenBits() {
        // key 0x302: two rounds; round j adds to byte i nibble (2 * j + i) % 8 of the key: 2, 0, then 3, 0; 126 + 2 wraps to 0
        assertEquals("\u0003~", Utils.encrypt(0x302, "~~"));
    }

    @Test
    public void dualSimPhoneIsAnsweredFromTheSlotThatHoldsTheSim() {
        shadowOf(app.getPackageManager()).setSystemFeature("mtk.gemini.support", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(Utils.GEMINI_SIM_1, TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setSimState(Utils.GEMINI_SIM_2, TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setDeviceId(Utils.GEMINI_SIM_2, "862222222222222");

        assertTrue(Utils.getSIMState(app));
        assertEquals("862222222222222", Utils.getDeviceId(app));
    }
}
