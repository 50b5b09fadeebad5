package com.belnovel.common;

/**
 * A logger over android.util.Log under the SDK's tag. The flag given when it is built switches it
 * on.
 */
public class Log {

    private static final String TAG = "Belnovel";

    private final boolean enabled;

    public Log(boolean enabled) {
        this.enabled = enabled;
    }

    public void d(String message) {
        if (enabled) android.util.Log.d(TAG, String.valueOf(message));
    }

    /**
     * Logs the bytes in hex, two digits each.
     */
    public void d(byte[] bytes) {
        if (enabled) android.util.Log.d(TAG, ByteUtil.byteArrayToHexString(bytes));
    }

    public void i(String message) {
        if (enabled) android.util.Log.i(TAG, String.valueOf(message));
    }

    public void w(String message) {
        if (enabled) android.util.Log.w(TAG, String.valueOf(message));
    }

    public void e(String message) {
        if (enabled) android.util.Log.e(TAG, String.valueOf(message));
    }

    public void e(Throwable throwable) {
        if (enabled) android.util.Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public void e(String message, Throwable throwable) {
        if (enabled) android.util.Log.e(TAG, String.valueOf(message), throwable);
    }
}
