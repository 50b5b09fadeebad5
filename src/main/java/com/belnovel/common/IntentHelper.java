package com.belnovel.common;

import android.content.Intent;

import java.io.Serializable;

/**
 * Typed reads of intent extras.
 */
public class IntentHelper {

    /**
     * The serializable extra under key when it is an instance of type, else null.
     */
    public static <T> T parseSerializable(Intent intent, String key, Class<T> type) {
        Serializable value = intent.getSerializableExtra(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
