package com.belnovel.mobile;

/**
 * The tests' own grant of the licensed BLE feature; no main code reaches it.
 */
public class TestAccess {

    public static void grantBle() {
        PackageAccess.grantForTesting(PackageAccess.Feature.BLE);
    }

    public static void revokeBle() {
        PackageAccess.revokeForTesting(PackageAccess.Feature.BLE);
    }
}
