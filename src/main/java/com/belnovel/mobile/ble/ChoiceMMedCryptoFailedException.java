/*
 * Runtime exception carrying a message and the byte array involved; getBytes returns that same
 * array.
 */
package com.belnovel.mobile.ble;

class ChoiceMMedCryptoFailedException extends RuntimeException {

    byte[] bytes;

    ChoiceMMedCryptoFailedException(String message, byte[] bytes) {
        super(message);
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
