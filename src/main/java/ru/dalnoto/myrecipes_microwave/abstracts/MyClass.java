/*
 * Global switch for debug logging: a static flag, set through setEnableLogging, decides whether
 * Log.d forwards to android.util.Log.
 */
package ru.dalnoto.myrecipes_microwave.abstracts;

public class MyClass {

    /**
     * @enableLogging  true - log is enabled
     *                 false - log is disabled
     */
    private static boolean ENABLE_LOGGING = true;
    public static void setEnableLogging(boolean enable) {
        ENABLE_LOGGING = enable;
    }

    public static class Log {
        public static int d(String tag, String msg) {
            int res = 0;
            // Returns 0 when logging is off.
            if (ENABLE_LOGGING)
                res = android.util.Log.d(tag, msg);
            return res;
        }
    }

}
