/*
 * Builds a device identifier by trying three sources in turn. The first is the IMEI, prefixed
 * "ad". The second is the Wi-Fi MAC, prefixed "am". The last is a random ID with no prefix,
 * generated on first need and kept in the "UUID" preferences file so later calls return the same
 * value.
 */
package cn.com.cydetor.H5_Container.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Random;

public class ReadDeviceID {

    private static final String KEY_DEVICE_ID = "deviceID";
    // Android 6+ gives apps this MAC on every device.
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    /**
     * A source counts as missing when it returns null or "", because TextUtils.isEmpty treats both
     * as empty, so the method moves on to the next source.
     */
    public static String getReadDeviceID(Context context) {
        if (!TextUtils.isEmpty(getIMEI(context))) {
            return "ad" + getIMEI(context);
        } else if (!TextUtils.isEmpty(getLocalMacAddress(context))) {
            return "am" + getLocalMacAddress(context);
        } else {
            // This branch is reached only when neither hardware ID is available, so the saved ID
            // is reused and a new one is created only when nothing was saved yet.
            String storedDeviceID = readDeviceID(context);
            if (TextUtils.isEmpty(storedDeviceID)) {
                String newDeviceID = createSessionID();
                writeDeviceID(context, newDeviceID);
                return newDeviceID;
            } else {
                return storedDeviceID;
            }
        }

    }

    /**
     * 获取设备Mac
     */
    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        // Mapping the hidden MAC to "" makes getReadDeviceID treat it as missing rather than using
        // a value shared by many devices.
        return HIDDEN_MAC.equals(mac) ? "" : mac;
    }

    /**
     * 获取IMEI
     * need permission {@link android.Manifest.permission#READ_PHONE_STATE}
     */
    @SuppressLint("HardwareIds")
    public static String getIMEI(Context context) {
        // Without the permission this returns "", so the caller falls back to the MAC.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return manager.getDeviceId();
    }

    /**
     * 生成唯一标识
     */
    public static String createSessionID() {
        Random random = new Random();
        // The low 31 bits of the clock fill the high half of a long and the random int fills the
        // low half. For example, masked millis 1 and random 5 give 4294967296 + 5 = 4294967301,
        // printed in decimal.
        return String.valueOf((System.currentTimeMillis() & 0x7FFFFFFF) << 32 | Math.abs(random.nextInt()));
    }

    public static void writeDeviceID(Context context, String deviceID) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UUID", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once, so a readDeviceID right after sees the
        // new ID.
        sharedPreferences.edit().putString(KEY_DEVICE_ID, deviceID).apply();
    }

    public static String readDeviceID(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UUID", Context.MODE_PRIVATE);
        // Returns "" when nothing was written yet, which getReadDeviceID takes as the cue to
        // create an ID.
        return sharedPreferences.getString(KEY_DEVICE_ID, "");
    }
}
