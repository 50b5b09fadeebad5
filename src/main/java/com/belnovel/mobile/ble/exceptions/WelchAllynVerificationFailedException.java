package com.belnovel.mobile.ble.exceptions;

/**
 * A Welch Allyn device did not answer the password verification as expected.
 */
public class WelchAllynVerificationFailedException extends RuntimeException {
}
