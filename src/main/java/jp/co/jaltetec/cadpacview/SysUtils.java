/*
 * Offers a log call whose body is empty, so calling it has no effect.
 */
package jp.co.jaltetec.cadpacview;

public class SysUtils {
    private static final String TAG = "CADPACView";
    private static String lastFnName = "CADPACView";
    private static final boolean DEBUG = false;

    public static final void log(String tag) {
    }
}
