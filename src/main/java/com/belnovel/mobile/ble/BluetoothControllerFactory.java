/*
 * Chooses the BluetoothController for a peripheral: its peripheral ID selects a factory subclass
 * from FACTORY_MAP, falling back to DEFAULT, and that factory builds either a scanning controller
 * (used for pairing) or a reading controller. Each subclass overrides only the steps its device
 * needs and inherits the rest, so a factory that overrides only scanning still picks its reader by
 * peripheral type through the base switch. The map is filled once in the static initializer and
 * only read afterwards.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.Peripheral;

import java.util.HashMap;
import java.util.Map;

class  BluetoothControllerFactory {

    /**
     * Base-behaviour factory for any peripheral ID that has no map entry.
     */
    static final BluetoothControllerFactory DEFAULT = new BluetoothControllerFactory();

    /**
     * Keyed by peripheral ID; IDs not listed here, such as 1 or 28, get DEFAULT.
     */
    static final Map<Integer, BluetoothControllerFactory> FACTORY_MAP = new HashMap<>();
    static {
        FACTORY_MAP.put(2, new Peripheral2Factory());
        FACTORY_MAP.put(3, new Peripheral3Factory());
        FACTORY_MAP.put(11, new Peripheral11Factory());
        FACTORY_MAP.put(14, new Peripheral14Factory());
        FACTORY_MAP.put(15, new Peripheral15Factory());
        FACTORY_MAP.put(16, new Peripheral16Factory());
        FACTORY_MAP.put(17, new Peripheral17Factory());
        FACTORY_MAP.put(18, new Peripheral18Factory());
        FACTORY_MAP.put(19, new Peripheral19Factory());
        FACTORY_MAP.put(20, new Peripheral20Factory());
        FACTORY_MAP.put(21, new Peripheral21Factory());
        FACTORY_MAP.put(22, new Peripheral22Factory());
        FACTORY_MAP.put(23, new Peripheral23Factory());
        FACTORY_MAP.put(24, new Peripheral24Factory());
        FACTORY_MAP.put(25, new Peripheral25Factory());
        FACTORY_MAP.put(26, new Peripheral26Factory());
        FACTORY_MAP.put(27, new Peripheral27Factory());
        FACTORY_MAP.put(29, new Peripheral29Factory());
        FACTORY_MAP.put(30, new Peripheral30Factory());
    }

    /**
     * Lookup by ID, then dispatch: ID 15 yields a TrueMetrixRxScanningController, while an
     * unmapped ID yields a plain BluetoothScanningController.
     */
    public static BluetoothController makeScanningController(Peripheral peripheral) {
        BluetoothControllerFactory factory = FACTORY_MAP.get(peripheral.getPeripheralID());
        return (factory == null) ? DEFAULT.getScanningController() : factory.getScanningController();
    }

    /**
     * The peripheral type is passed along, but many subclass factories ignore it and return a
     * fixed controller; only DEFAULT and factories without a reading override use the type switch.
     */
    public static BluetoothController makeReadingController(Peripheral peripheral) {
        BluetoothControllerFactory factory = FACTORY_MAP.get(peripheral.getPeripheralID());
        return (factory == null) ? DEFAULT.getReadingController(peripheral.getType()) : factory.getReadingController(peripheral.getType());
    }

    protected BluetoothController getScanningController() {
        return new BluetoothScanningController();
    }

    /**
     * Maps the peripheral type to an Rx reading controller. Any type outside the six cases returns
     * null, and a null type makes the switch throw a NullPointerException.
     */
    protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
        RxBleReadingController controller = null;
        switch (type) {
            case Thermometer:
                controller = new RxThermometerReadingController();
                break;
            case BloodPressure:
                controller = new RxBloodPressureReadingController();
                break;
            case HeartRate:
                controller = new RxHeartRateReadingController();
                break;
            case GlucoseMeter:
                controller = new RxBleGlucoseReadingController();
                break;
            case WeightScale:
                controller = new RxWeightScaleController();
                break;
            case PulseOximeter:
                controller = new RxPulseOxReadingController();
                break;
            default:
                break;
        }
        return controller;
    }

    /**
     * Overrides scanning only; reading still comes from the type switch, so a Thermometer type
     * gets RxThermometerReadingController.
     */
    static class Peripheral2Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getScanningController() {
            return new RxBleScanningController();
        }

    }

    /**
     * Returns RxPyleBPReadingController whatever the type; scanning stays the base
     * BluetoothScanningController.
     */
    static class Peripheral3Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxPyleBPReadingController();
        }
    }

    /**
     * Fixed scale reader regardless of type, with inherited base scanning.
     */
    static class Peripheral11Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxPyleScaleReadingController();
        }
    }

    /**
     * Overrides both steps: Rx scanning, and the weight-scale reader even when the peripheral type
     * names something else.
     */
    static class Peripheral14Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getScanningController() {
            return new RxBleScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxWeightScaleController();
        }
    }

    /**
     * Only the scanning controller differs; reading uses the type switch.
     */
    static class Peripheral15Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getScanningController() {
            return new TrueMetrixRxScanningController();
        }
    }

    /**
     * Builds an advertisement-based scale reader with the configuration for 16;
     * Peripheral17Factory differs only in passing 17.
     */
    static class Peripheral16Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxScaleAdvertisedController(RxScaleAdvertisedConfigFactory.getScaleConfig(16));
        }
    }

    static class Peripheral17Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxScaleAdvertisedController(RxScaleAdvertisedConfigFactory.getScaleConfig(17));
        }
    }

    /**
     * Returns the thermometer reader for every type, while the base switch gives it only for
     * Thermometer.
     */
    static class Peripheral18Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxThermometerReadingController();
        }
    }

    /**
     * Returns the blood-pressure reader for every type.
     */
    static class Peripheral19Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxBloodPressureReadingController();
        }
    }

    /**
     * Same pattern as Peripheral14Factory: Rx scanning plus a fixed glucose reader.
     */
    static class Peripheral20Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getScanningController() {
            return new RxBleScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxBleGlucoseReadingController();
        }
    }

    /**
     * IDs 21 and 22 share RxBleWelchAllynScanningController and differ only in the reader, the
     * scale reader here and the blood-pressure reader for 22.
     */
    static class Peripheral21Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getScanningController() {
            return new RxBleWelchAllynScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxBleWelchAllynScaleReadingController();
        }
    }

    static class Peripheral22Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getScanningController() {
            return new RxBleWelchAllynScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxBleWelchAllynBPReadingController();
        }
    }

    /**
     * IDs 23, 29 and 30 share RocheRxAccuCheckScanningController; 23 reads with
     * RocheRxAccuChekReadingController, 29 with the generic RxBleGlucoseReadingController, 30 with
     * RxBleRocheInstantReadingController.
     */
    static class Peripheral23Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getScanningController() {
            return new RocheRxAccuCheckScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RocheRxAccuChekReadingController();
        }
    }

    /**
     * IDs 24 and 27 share RxBleOmronScanningController and differ only in the reader; this
     * override is declared public while the others stay protected.
     */
    static class Peripheral24Factory extends BluetoothControllerFactory {
        @Override
        public BluetoothController getScanningController() {
            return new RxBleOmronScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxBleOmron9200TReadingController();
        }
    }

    /**
     * IDs 25 and 26 override reading only and keep the base scanning controller.
     */
    static class Peripheral25Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new ChoiceMmedSPO2ReadingController();
        }
    }

    static class Peripheral26Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new ChoiceMMedScaleReadingController();
        }
    }

    static class Peripheral27Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getScanningController() {
            return new RxBleOmronScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxBleOmron290TReadingController();
        }
    }

    static class Peripheral29Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getScanningController() {
            return new RocheRxAccuCheckScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxBleGlucoseReadingController();
        }
    }

    static class Peripheral30Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getScanningController() {
            return new RocheRxAccuCheckScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxBleRocheInstantReadingController();
        }
    }
}
