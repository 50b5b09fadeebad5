package com.belnovel.mobile;

import android.content.Context;

/**
 * The SDK's entry point; it keeps the application context that the modules work in.
 */
public class BelnovelMobile {

    private static final BelnovelMobile instance = new BelnovelMobile();

    private static Context applicationContext;

    public static BelnovelMobile getInstance() {
        return instance;
    }

    private BelnovelMobile() {
    }

    public void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
