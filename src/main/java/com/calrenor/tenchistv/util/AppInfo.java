package com.calrenor.tenchistv.util;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device and app facts sent with each login, and small view-sizing helpers the screens share.
 */
public class AppInfo {

    public static String getDeviceSerial(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The hardware address of the first interface that has one, as "AA:BB:CC:DD:EE:FF", or ""
     * when none can be read.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The manifest's versionName, a plain number such as "1.0".
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setPadding(View view, int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }

    /**
     * True when the URL's path, without its query, ends with the extension, in any case.
     */
    public static boolean hasExtension(String url, String extension) {
        String path = url.split("[?#]")[0];
        return path.toLowerCase().endsWith(extension.toLowerCase());
    }
}
