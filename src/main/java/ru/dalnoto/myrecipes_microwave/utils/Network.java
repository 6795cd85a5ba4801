/*
 * Static helpers: one maps the active network to the class's own Wi-Fi, mobile or not-connected
 * codes, and the other returns a file's MD5 as uppercase hex, storing any failure in throwable.
 */
package ru.dalnoto.myrecipes_microwave.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;

public class Network extends MyClass {
    public static Activity activity;
    /**
     * These codes are the class's own, not ConnectivityManager's type values.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
    public static Throwable throwable;

    public static int getConnectivityStatus(Activity activity) {
        // Any active network other than Wi-Fi or mobile also yields TYPE_NOT_CONNECTED.
        int conn_status = TYPE_NOT_CONNECTED;
        ConnectivityManager conn_manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conn_manager.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                conn_status = TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                conn_status = TYPE_MOBILE;
        }
        return conn_status;
    }

    public static String md5_file(String filename) {
        String ret = "";
        try {
            InputStream is = new FileInputStream(filename);
            byte[]  buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = is.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            is.close();
            byte [] md5Bytes = digest.digest();
            for (int i=0; i < md5Bytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring drops the first, which keeps
                // a leading zero: 0x0A gives 266, then "10a", then "0a".
                ret += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            throwable = t;
        }
        // Returns an empty string when the file cannot be opened or MD5 is unavailable; throwable
        // is not cleared on success.
        return ret.toUpperCase();
    }
}
