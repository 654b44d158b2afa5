/*
 * Collects a flat JSON header describing the device, app and network: build properties, telephony
 * and connectivity state, screen metrics, a root guess, the wifi IP and a set of system settings.
 * getMetadata is the only public entry; it calls the private helpers getConnectionType,
 * isDeviceRooted and wifiIpAddress, and the root check in turn chains three probes, the last of
 * which runs a command through the nested ExecShell. Nothing is cached, so each call re-reads
 * every source and may start a process.
 */
package com.evsatix.mementoclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceInfoHelper {

    /**
     * Fills the header in a fixed order inside one try block, so an exception from any later
     * lookup stops the filling and returns the keys put so far; only the app version lookup has
     * its own catch. Settings lookups return null for absent names, and JSONObject.put with a null
     * value leaves that key out rather than storing null.
     */
    public static JSONObject getMetadata(Context ctx) {

        JSONObject header = new JSONObject();
        TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            header.put("device_id", Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            header.put("os", "Android");
            // A failed package lookup only drops app_version; the keys after it are still filled.
            try {
                header.put("app_version",
                        ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            header.put("os_version", System.getProperty("os.version"));
            header.put("version_release", Build.VERSION.RELEASE);
            header.put("device", Build.DEVICE);
            header.put("model", Build.MODEL);
            header.put("product", Build.PRODUCT);
            header.put("brand", Build.BRAND);

            header.put("connection_type", getConnectionType(ctx));
            // carrier is the SIM operator name and mcc_mnc below is the SIM operator code, both
            // read from the SIM rather than from the network currently serving the device.
            header.put("carrier", tManager.getSimOperatorName());

            String connection = "";
            // Maps the telephony network type constant to a short lowercase name; any value
            // without a case here becomes unknown.
            switch (tManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    connection = "cdma";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    connection = "edge";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    connection = "evdo_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    connection = "evdo_a";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    connection = "evdo_b";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    connection = "ehrpd";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    connection = "gprs";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    connection = "1xrtt";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    connection = "hsdpa";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    connection = "hspap";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    connection = "hsupa";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    connection = "iden";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    connection = "lte";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    connection = "umts";
                    break;
                default:
                    connection = "unknown";
                    break;

            }
            header.put("network_type", connection);
            // country and sim_country_iso both read getSimCountryIso, so the two keys carry the
            // same SIM country code.
            header.put("country", tManager.getSimCountryIso());
            header.put("sim_country_iso", tManager.getSimCountryIso());
            header.put("mcc_mnc", tManager.getSimOperator());
            header.put("display", Build.DISPLAY);
            header.put("hardware", Build.HARDWARE);
            header.put("id", Build.ID);

            header.put("manufacturer", Build.MANUFACTURER);
            header.put("locale", Locale.getDefault().toString());
            // Width and height are pixel counts from the current display metrics; densityDpi is
            // the density in dots per inch.
            header.put("screen_width", ctx.getResources().getDisplayMetrics().widthPixels);
            header.put("screen_height", ctx.getResources().getDisplayMetrics().heightPixels);
            header.put("screen_dpi_density", ctx.getResources().getDisplayMetrics().densityDpi);

            // A boolean from three probes; see isDeviceRooted for their order and cost.
            header.put("rooted", isDeviceRooted());

            // These settings are stored as the raw setting strings, not parsed into booleans.
            header.put("accessibility_enabled",
                    Settings.Secure.getString(ctx.getContentResolver(), "accessibility_enabled"));
            header.put("allow_mock_location", Settings.Secure.getString(ctx.getContentResolver(), "mock_location"));
            header.put("ip", wifiIpAddress(ctx));

            // From API level 17 these settings are read from Settings.Global; on older releases
            // the same names are read from Settings.Secure, except airplane_mode_on and auto_time,
            // which come from Settings.System. Both branches write the same ten keys, so consumers
            // see one header shape whatever the release.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                header.put("adb_enabled", Settings.Global.getString(ctx.getContentResolver(), "adb_enabled"));
                header.put("airplane_mode",
                        Settings.Global.getString(ctx.getContentResolver(), "airplane_mode_on"));
                header.put("auto_time", Settings.Global.getString(ctx.getContentResolver(), "auto_time"));
                header.put("bluetooth_on", Settings.Global.getString(ctx.getContentResolver(), "bluetooth_on"));
                header.put("data_roaming", Settings.Global.getString(ctx.getContentResolver(), "data_roaming"));
                header.put("development_settings_enabled",
                        Settings.Global.getString(ctx.getContentResolver(), "development_settings_enabled"));
                header.put("http_proxy", Settings.Global.getString(ctx.getContentResolver(), "http_proxy"));
                header.put("non_market_apps",
                        Settings.Global.getString(ctx.getContentResolver(), "install_non_market_apps"));
                header.put("usb_mass_storage_enabled",
                        Settings.Global.getString(ctx.getContentResolver(), "usb_mass_storage_enabled"));
                header.put("wifi_on", Settings.Global.getString(ctx.getContentResolver(), "wifi_on"));

            } else {
                header.put("adb_enabled", Settings.Secure.getString(ctx.getContentResolver(), "adb_enabled"));
                header.put("airplane_mode",
                        Settings.System.getString(ctx.getContentResolver(), "airplane_mode_on"));
                header.put("auto_time", Settings.System.getString(ctx.getContentResolver(), "auto_time"));
                header.put("bluetooth_on", Settings.Secure.getString(ctx.getContentResolver(), "bluetooth_on"));
                header.put("data_roaming",
                        Settings.Secure.getString(ctx.getContentResolver(), "data_roaming"));
                header.put("development_settings_enabled",
                        Settings.Secure.getString(ctx.getContentResolver(), "development_settings_enabled"));
                header.put("http_proxy", Settings.Secure.getString(ctx.getContentResolver(), "http_proxy"));
                header.put("non_market_apps",
                        Settings.Secure.getString(ctx.getContentResolver(), "install_non_market_apps"));
                header.put("usb_mass_storage_enabled",
                        Settings.Secure.getString(ctx.getContentResolver(), "usb_mass_storage_enabled"));
                header.put("wifi_on", Settings.Secure.getString(ctx.getContentResolver(), "wifi_on"));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return header;
    }

    /**
     * Returns the name of the active data network's type, other when the type has no case of its
     * own, and unauthorized when the connectivity lookup throws SecurityException.
     */
    private static String getConnectionType(Context context) {

        String connection = "";
        try {

            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, activeNetwork is null and the type is -1, reported as
            // "other".
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            int activeNetworkType = activeNetwork != null ? activeNetwork.getType() : -1;

            switch (activeNetworkType) {
                case ConnectivityManager.TYPE_MOBILE:
                    connection = "mobile";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    connection = "wifi";
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    connection = "bluetooth";
                    break;
                // TYPE_DUMMY gets the same other label as the default case.
                case ConnectivityManager.TYPE_DUMMY:
                    connection = "other";
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    connection = "ethernet";
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    connection = "wimax";
                    break;
                default:
                    connection = "other";
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            connection = "unauthorized";
        }

        return connection;
    }

    /**
     * Reads the wifi IPv4 address as an int and formats it as dotted text. Example on a
     * little-endian device: an int of 0x0100A8C0 is reversed to 0xC0A80001, whose big-endian bytes
     * C0 A8 00 01 print as 192.168.0.1.
     */
    private static String wifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        int ipAlt = wifiManager.getConnectionInfo().getIpAddress();
        String ipAddress = null;
        try {
            // The address is stored little-endian; InetAddress expects network byte order
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAlt = Integer.reverseBytes(ipAlt);
            }

            // Always the 4 bytes of the int, so 0 (no wifi) gives 0.0.0.0.
            byte[] ipByteArray = ByteBuffer.allocate(4).putInt(ipAlt).array();

            ipAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e("WIFIIP", "Unable to get host address.");
            ipAddress = "unauthorized";
        }

        return ipAddress;
    }

    /**
     * Short-circuits: the build tag check runs first, the file check only if it is false, and the
     * shell probe, which starts a process, only if both are false; any one true result makes the
     * device count as rooted.
     */
    private static boolean isDeviceRooted() {
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    /**
     * True when Build.TAGS contains test-keys; null tags count as not rooted.
     */
    private static boolean checkRootMethod1() {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * True when a file exists at that fixed system path; any exception while checking counts as
     * not rooted.
     */
    private static boolean checkRootMethod2() {
        try {
            File file = new File("/system/app/Superuser.apk");
            return file.exists();
        } catch (Exception e) {}
        return false;
    }

    private static boolean checkRootMethod3() {
        // Rooted when `which su` prints a path.
        ArrayList<String> output = new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary);
        // A null result, meaning exec failed, and an empty one both count as not rooted.
        if (output != null && !output.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs a fixed command from SHELL_CMD and collects its standard output line by line; only
     * stdout is read, standard error is never consumed.
     */
    private static class ExecShell {

        /**
         * Each constant holds the argument array passed to Runtime.exec, so the program path and
         * its arguments stay separate and no shell parses them.
         */
        public static enum SHELL_CMD {
            check_su_binary(new String[] {"/system/xbin/which", "su"});

            String[] command;

            SHELL_CMD(String[] command) {
                this.command = command;
            }
        }

        /**
         * Returns null only if exec fails. Otherwise it returns the stdout lines, possibly none.
         */
        public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
            String line;
            ArrayList<String> fullResponse = new ArrayList<String>();
            Process localProcess;
            try {
                localProcess = Runtime.getRuntime().exec(shellCmd.command);
            } catch (Exception e) {
                return null;
            }
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(localProcess.getOutputStream()));
            BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
            try {
                // Blocks until the process closes its stdout; a read error is printed and the
                // lines read so far are returned.
                while ((line = in.readLine()) != null) {
                    fullResponse.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Ends the process and closes its streams.
            localProcess.destroy();
            return fullResponse;
        }
    }

}
