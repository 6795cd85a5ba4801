package ru.dalnoto.myrecipes_microwave.abstracts;

/**
 * Holds the process-wide logging switch used by every Log wrapper in this package.
 */
public class MyClass {

    /**
     * @enableLogging  true - log is enabled
     *                 false - log is disabled
     */
    private static boolean ENABLE_LOGGING = true;
    public static void setEnableLogging(boolean set) {
        ENABLE_LOGGING = set;
    }

    public static class Log {
        public static int d(String s1, String s2) {
            int res = 0;
            // When logging is off nothing is written and 0 is returned.
            if (ENABLE_LOGGING)
                res = android.util.Log.d(s1, s2);
            return res;
        }
    }

}
