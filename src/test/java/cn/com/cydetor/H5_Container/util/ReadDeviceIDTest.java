/*
 * Checks the order in which ReadDeviceID picks a device ID: the IMEI prefixed ad when phone state
 * is granted, else the Wi-Fi MAC prefixed am, else a numeric random ID. The random ID is stored in
 * the UUID preferences and returned on later calls. Each test sets the IMEI, MAC and permission on
 * Robolectric's system services before calling it.
 */
package cn.com.cydetor.H5_Container.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ReadDeviceIDTest {
    private Application context;
    private WifiInfo wifiInfo;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wifiInfo = ShadowWifiInfo.newInstance();
        // Every test reads the MAC from this one WifiInfo, so setting its MAC later in a test
        // changes what ReadDeviceID sees.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    @Test
    public void imeiWhenPhoneStateIsGranted() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        shadowOf(wifiInfo).setMacAddress("0a:1b:2c:3d:4e:5f");
        // Both IMEI and MAC are available, and the IMEI wins.
        assertEquals("ad356938035643809", ReadDeviceID.getReadDeviceID(context));
    }

    @Test
    public void macWithoutPhoneStatePermission() {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        shadowOf(wifiInfo).setMacAddress("0a:1b:2c:3d:4e:5f");
        // The IMEI is set but goes unused without READ_PHONE_STATE, so the MAC is taken.
        assertEquals("am0a:1b:2c:3d:4e:5f", ReadDeviceID.getReadDeviceID(context));
    }

    @Test
    public void storedRandomIdWithoutImeiOrMac() {
        shadowOf(wifiInfo).setMacAddress(null);
        String id = ReadDeviceID.getReadDeviceID(context);
        // Only digits, with no ad or am prefix.
        assertTrue(id, id.matches("\\d+"));
        assertEquals(id, context.getSharedPreferences("UUID", Context.MODE_PRIVATE).getString("deviceID", null));
        // A second call reads the stored ID back rather than making a new one.
        assertEquals(id, ReadDeviceID.getReadDeviceID(context));
        // Android 6+ hides the MAC behind this same constant on every device.
        shadowOf(wifiInfo).setMacAddress("02:00:00:00:00:00");
        assertEquals(id, ReadDeviceID.getReadDeviceID(context));
    }
}
