/*
 * Runtime exception that carries the raw bytes tied to a failure; each constructor stores the
 * given array as is, null included.
 */
package com.belnovel.mobile.ble;

public class RACPException extends RuntimeException {
    private final byte[] bytes;

    public RACPException(byte[] bytes) {
        this.bytes = bytes;
    }

    public RACPException(String message, byte[] bytes) {
        super(message);
        this.bytes = bytes;
    }

    public RACPException(String message, Throwable cause, byte[] bytes) {
        super(message, cause);
        this.bytes = bytes;
    }

    public RACPException(Throwable cause, byte[] bytes) {
        super(cause);
        this.bytes = bytes;
    }

    /**
     * Returns the stored array reference itself, so changes to it show through every holder.
     */
    public byte[] getBytes() {
        return bytes;
    }
}
