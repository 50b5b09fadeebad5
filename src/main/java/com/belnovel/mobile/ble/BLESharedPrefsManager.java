/*
 * Stores the passive peripheral set as a Java-serialized HashSet, Base64-encoded, under one key of
 * a private preferences file, and reads it back. Both directions go through BelnovelMobile's
 * application context, so BelnovelMobile.initialize must run first or preferences() fails on a
 * null context.
 */
package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.belnovel.mobile.BelnovelMobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the passive peripheral set in the application's preferences, serialized, so background
 * scanning can resume after the app or the service is restarted.
 */
class BLESharedPrefsManager {

    private static final String PREFERENCES_NAME = "com.belnovel.mobile.ble";
    private static final String KEY_PASSIVE_PERIPHERALS = "passivePeripherals";

    private static SharedPreferences preferences() {
        return BelnovelMobile.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A HashSet, empty when none is stored: the service reads the set back from its intent as
     * exactly that class.
     */
    @SuppressWarnings("unchecked")
    static HashSet<BluetoothPeripheral> getPassivePeripherals() {
        // Null means nothing has been stored, or the key was removed.
        String stored = preferences().getString(KEY_PASSIVE_PERIPHERALS, null);
        if (stored != null) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)))) {
                return (HashSet<BluetoothPeripheral>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // Unreadable data is only logged, and the caller gets an empty set.
                android.util.Log.e(BLESharedPrefsManager.class.getSimpleName(), "Stored peripherals could not be read", e);
            }
        }
        // Reached both when nothing is stored and when decoding failed.
        return new HashSet<>();
    }

    static void setPassivePeripherals(Set<BluetoothPeripheral> peripherals) {
        // Null removes the key, while an empty set is stored as an empty HashSet; reading back
        // gives an empty set in both cases.
        if (peripherals == null) {
            preferences().edit().remove(KEY_PASSIVE_PERIPHERALS).apply();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Copied into a HashSet so the stored class matches what the reader casts to, whatever
            // Set was passed. An unserializable session-data value makes writeObject throw, which
            // surfaces as IllegalArgumentException.
            out.writeObject(new HashSet<>(peripherals));
        } catch (IOException e) {
            throw new IllegalArgumentException("Peripherals could not be stored", e);
        }
        // apply writes to disk in the background, but later reads of these preferences already see
        // the new value.
        preferences().edit().putString(KEY_PASSIVE_PERIPHERALS, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
    }
}
