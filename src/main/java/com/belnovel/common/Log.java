package com.belnovel.common;

/**
 * A logger over android.util.Log, tagged with the class that logs. The flag given when it is built
 * switches it on.
 */
public class Log {

    private final boolean enabled;

    public Log(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The tag names the first caller outside this class, so each line shows where it was logged.
     */
    private static String tag() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (!className.equals(Log.class.getName()) && !className.equals(Thread.class.getName())) {
                String simpleName = className.substring(className.lastIndexOf('.') + 1);
                // android.util.Log refuses tags longer than 23 characters on older releases.
                return simpleName.length() > 23 ? simpleName.substring(0, 23) : simpleName;
            }
        }
        return "Belnovel";
    }

    public void d(String message) {
        if (enabled) android.util.Log.d(tag(), String.valueOf(message));
    }

    /**
     * Logs the bytes in hex, two digits each.
     */
    public void d(byte[] bytes) {
        if (enabled) android.util.Log.d(tag(), ByteUtil.byteArrayToHexString(bytes));
    }

    public void i(String message) {
        if (enabled) android.util.Log.i(tag(), String.valueOf(message));
    }

    public void w(String message) {
        if (enabled) android.util.Log.w(tag(), String.valueOf(message));
    }

    public void e(String message) {
        if (enabled) android.util.Log.e(tag(), String.valueOf(message));
    }

    public void e(Throwable throwable) {
        if (enabled) android.util.Log.e(tag(), String.valueOf(throwable.getMessage()), throwable);
    }

    public void e(String message, Throwable throwable) {
        if (enabled) android.util.Log.e(tag(), String.valueOf(message), throwable);
    }
}
