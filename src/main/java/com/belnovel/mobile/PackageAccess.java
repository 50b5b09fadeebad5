package com.belnovel.mobile;

import android.support.annotation.VisibleForTesting;

import java.util.EnumSet;
import java.util.Set;

/**
 * The licence check: a feature is used only when the package has access to it. Nothing grants a
 * feature here, so every use is refused.
 */
public class PackageAccess {

    public enum Feature {
        BLE
    }

    private static final Set<Feature> granted = EnumSet.noneOf(Feature.class);

    public static synchronized boolean hasAccess(Feature feature) {
        return granted.contains(feature);
    }

    public static void throwAccessException(Feature feature) {
        throw new SecurityException("This package has no access to the " + feature + " feature");
    }

    @VisibleForTesting
    static synchronized void grantForTesting(Feature feature) {
        granted.add(feature);
    }

    @VisibleForTesting
    static synchronized void revokeForTesting(Feature feature) {
        granted.remove(feature);
    }
}
