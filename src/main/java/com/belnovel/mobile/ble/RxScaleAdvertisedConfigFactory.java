/*
 * Maps a peripheral ID to the fixed ScaleConfig used by the advertisement-based reading
 * controller.
 */
package com.belnovel.mobile.ble;

class RxScaleAdvertisedConfigFactory {

    static RxAdvertisedReadingController.ScaleConfig getScaleConfig(int peripheralId) {
        RxAdvertisedReadingController.ScaleConfig config;

        switch (peripheralId) {
            case 16: {
                config = new RxAdvertisedReadingController.ScaleConfig(0x3D98, 128, 0, 2, 4, 1);
                break;
            }   case 17: {
                config = new RxAdvertisedReadingController.ScaleConfig(0xCE73, 235, 2, 0, 6, 0);
                break;
            }
            // Any ID other than 16 or 17 yields null, so callers must handle a missing config.
            default: {
                config = null;
                break;
            }
        }

        return config;
    }

}
