package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

/**
 * Bluetooth SIG data formats and the standard services the readers use. All multi-byte fields of
 * the standard characteristics are little-endian, and times are in the device's local time zone.
 */
final class BLEStandard {

    private BLEStandard() {
    }

    private static int uint16(byte[] value, int offset) {
        return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
    }

    /**
     * Reads a 7-byte Date Time: year UINT16, month (1-12), day, hours, minutes, seconds.
     */
    private static Calendar dateTime(byte[] value, int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(uint16(value, offset), (value[offset + 2] & 0xFF) - 1, value[offset + 3] & 0xFF,
                value[offset + 4] & 0xFF, value[offset + 5] & 0xFF, value[offset + 6] & 0xFF);
        return calendar;
    }

    static final class Util {

        static Date readDateTime(byte[] value, int offset) {
            return dateTime(value, offset).getTime();
        }

        static BigDecimal readBigDecimalFromCharacteristic(byte[] value, int format, int offset) {
            return readBigDecimalFromCharacteristic(value, format, offset, false);
        }

        /**
         * Reads one value of a BluetoothGattCharacteristic FORMAT_* type; the low nibble of the
         * code is its size in bytes. Returns null when the value does not fit in the bytes, the
         * format is unknown, or it is an IEEE-11073 special value (NaN, NRes, +/-INFINITY,
         * reserved), so no reading is made of them.
         */
        static BigDecimal readBigDecimalFromCharacteristic(byte[] value, int format, int offset, boolean bigEndian) {
            int size = format & 0x0F;
            if (value == null || offset < 0 || offset + size > value.length) {
                return null;
            }
            long raw = 0;
            for (int i = 0; i < size; i++) {
                raw = raw << 8 | (value[bigEndian ? offset + i : offset + size - 1 - i] & 0xFF);
            }
            switch (format) {
                case BluetoothGattCharacteristic.FORMAT_UINT8:
                case BluetoothGattCharacteristic.FORMAT_UINT16:
                case BluetoothGattCharacteristic.FORMAT_UINT32:
                    return BigDecimal.valueOf(raw);
                case BluetoothGattCharacteristic.FORMAT_SINT8:
                case BluetoothGattCharacteristic.FORMAT_SINT16:
                case BluetoothGattCharacteristic.FORMAT_SINT32:
                    return BigDecimal.valueOf(signed(raw, size * 8));
                case BluetoothGattCharacteristic.FORMAT_SFLOAT:
                    return ieee11073(raw, 4, 12);
                case BluetoothGattCharacteristic.FORMAT_FLOAT:
                    return ieee11073(raw, 8, 24);
                default:
                    return null;
            }
        }

        private static long signed(long raw, int bits) {
            return raw << (64 - bits) >> (64 - bits);
        }

        /**
         * mantissa x 10^exponent, both signed, kept exact as a BigDecimal with scale -exponent.
         */
        private static BigDecimal ieee11073(long raw, int exponentBits, int mantissaBits) {
            long mantissa = raw & ((1L << mantissaBits) - 1);
            long exponent = raw >>> mantissaBits;
            // The special values all have exponent 0 and a mantissa within 2 of the sign bit:
            // 0x7FE..0x802 for SFLOAT, 0x7FFFFE..0x800002 for FLOAT.
            long signBit = 1L << (mantissaBits - 1);
            if (exponent == 0 && mantissa >= signBit - 2 && mantissa <= signBit + 2) {
                return null;
            }
            return new BigDecimal(BigInteger.valueOf(signed(mantissa, mantissaBits)), (int) -signed(exponent, exponentBits));
        }
    }

    static final class Glucose {

        // 1 kg/L = 10^6 mg per 10 dL.
        private static final BigDecimal MG_PER_DL_PER_KG_PER_L = new BigDecimal(100000);
        // Glucose's molar mass is 180.182 g/mol, so 1 mmol/L = 180.182 mg/L = 18.0182 mg/dL.
        private static final BigDecimal MG_PER_DL_PER_MMOL_PER_L = new BigDecimal("18.0182");

        /**
         * Commands for the Record Access Control Point (2A52): op code, operator, then operands.
         */
        static final class RecordAccessControlPoint {

            // Report number of stored records (4), all records (1).
            static byte[] getNumberOfStoredRecords() {
                return new byte[]{0x04, 0x01};
            }

            // Report stored records (1), last record (6).
            static byte[] getLatestRecordCommand() {
                return new byte[]{0x01, 0x06};
            }

            // Report stored records (1), greater than or equal to (3), filtered by sequence
            // number (1), which follows as UINT16.
            static byte[] getRecordsGreaterThanOrEqualCommand(int sequenceNumber) {
                return new byte[]{0x01, 0x03, 0x01, (byte) sequenceNumber, (byte) (sequenceNumber >> 8)};
            }
        }

        /**
         * Glucose Measurement (2A18).
         */
        static final class Measurement {
            int sequenceNumber;
            Date timestamp;
            // As sent, in kg/L or mol/L; null when absent or a special value.
            BigDecimal concentration;
            boolean molPerLiter;

            static void parse(byte[] value, Measurement measurement) {
                int flags = value[0] & 0xFF;
                measurement.sequenceNumber = uint16(value, 1);
                Calendar time = dateTime(value, 3);
                int offset = 10;
                if ((flags & 0x01) != 0) {
                    // The time offset, in minutes, corrects the base time.
                    time.add(Calendar.MINUTE, (short) uint16(value, offset));
                    offset += 2;
                }
                measurement.timestamp = time.getTime();
                if ((flags & 0x02) != 0) {
                    measurement.concentration = Util.readBigDecimalFromCharacteristic(value, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                }
                measurement.molPerLiter = (flags & 0x04) != 0;
                // The type/sample location byte and the sensor status that may follow have no
                // place in a record, so they are not read.
            }
        }

        /**
         * Glucose Measurement Context (2A34). It is read only to pair it with its measurement:
         * its carbohydrate, meal, tester, health, exercise, medication and HbA1c fields have no
         * place in a record.
         */
        static final class MeasurementContext {
            int sequenceNumber;

            static void parse(byte[] value, MeasurementContext context) {
                // The sequence number always follows the flags.
                context.sequenceNumber = uint16(value, 1);
            }
        }

        static final class GlucoseReading {
            private final Measurement measurement;

            GlucoseReading(Measurement measurement, MeasurementContext context) {
                // The context is accepted for pairing but adds nothing to the record (see above).
                this.measurement = measurement;
            }

            boolean isValid() {
                return measurement.concentration != null;
            }

            Record toRecord(Peripheral peripheral) {
                BigDecimal mgPerDl = measurement.molPerLiter
                        ? measurement.concentration.movePointRight(3).multiply(MG_PER_DL_PER_MMOL_PER_L)
                        : measurement.concentration.multiply(MG_PER_DL_PER_KG_PER_L);
                Biometrics biometrics = new Biometrics(peripheral);
                biometrics.setBloodGlucose(mgPerDl.setScale(1, RoundingMode.HALF_UP));
                biometrics.setTimestamp(measurement.timestamp);
                return biometrics;
            }
        }
    }

    static final class WeightService {

        // Resolutions of the Weight Measurement (2A9D) UINT16.
        private static final BigDecimal KILOGRAMS_PER_STEP = new BigDecimal("0.005");
        private static final BigDecimal POUNDS_PER_STEP = new BigDecimal("0.01");

        static final class Measurement {
            BigDecimal weightKg;
            Date timestamp;

            static Measurement parse(byte[] value) {
                Measurement measurement = new Measurement();
                int flags = value[0] & 0xFF;
                BigDecimal steps = BigDecimal.valueOf(uint16(value, 1));
                measurement.weightKg = (flags & 0x01) == 0
                        ? steps.multiply(KILOGRAMS_PER_STEP)
                        : Unit.Weight.Pounds.convert(steps.multiply(POUNDS_PER_STEP), Unit.Weight.Kilograms);
                if ((flags & 0x02) != 0) {
                    measurement.timestamp = Util.readDateTime(value, 3);
                }
                return measurement;
            }

            Record toRecord(Peripheral peripheral) {
                Weight weight = new Weight(peripheral);
                weight.setWeight(weightKg);
                if (timestamp != null) {
                    weight.setTimestamp(timestamp);
                }
                return weight;
            }
        }
    }

    static final class BloodPressureService {

        // 1 kPa = 1000 Pa / 133.322387415 Pa per mmHg.
        private static final BigDecimal MMHG_PER_KPA = new BigDecimal("7.50061683");

        /**
         * Blood Pressure Measurement (2A35).
         */
        static final class Measurement {
            BigDecimal systolic;
            BigDecimal diastolic;
            BigDecimal pulseRate;
            Date timestamp;

            static void parse(byte[] value, Measurement measurement) {
                int flags = value[0] & 0xFF;
                boolean kPa = (flags & 0x01) != 0;
                measurement.systolic = toMmHg(Util.readBigDecimalFromCharacteristic(value, BluetoothGattCharacteristic.FORMAT_SFLOAT, 1), kPa);
                measurement.diastolic = toMmHg(Util.readBigDecimalFromCharacteristic(value, BluetoothGattCharacteristic.FORMAT_SFLOAT, 3), kPa);
                // The mean arterial pressure at offset 5 has no place in a record.
                int offset = 7;
                if ((flags & 0x02) != 0) {
                    measurement.timestamp = Util.readDateTime(value, offset);
                    offset += 7;
                }
                if ((flags & 0x04) != 0) {
                    measurement.pulseRate = Util.readBigDecimalFromCharacteristic(value, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                }
                // The user ID and measurement status that may follow are not read.
            }

            // Blood pressure is given in whole mmHg.
            private static BigDecimal toMmHg(BigDecimal pressure, boolean kPa) {
                return pressure == null || !kPa ? pressure : pressure.multiply(MMHG_PER_KPA).setScale(0, RoundingMode.HALF_UP);
            }

            Record toRecord(Peripheral peripheral) {
                Biometrics biometrics = new Biometrics(peripheral);
                biometrics.setSystolic(systolic);
                biometrics.setDiastolic(diastolic);
                biometrics.setRestingHeartrate(pulseRate);
                if (timestamp != null) {
                    biometrics.setTimestamp(timestamp);
                }
                return biometrics;
            }
        }
    }

    static final class HeartRateService {

        /**
         * Heart Rate Measurement (2A37): beats per minute, UINT16 when flag bit 0 is set, else
         * UINT8.
         */
        static final class Measurement {
            static BigDecimal parse(byte[] value) {
                int format = (value[0] & 0x01) == 0 ? BluetoothGattCharacteristic.FORMAT_UINT8 : BluetoothGattCharacteristic.FORMAT_UINT16;
                return Util.readBigDecimalFromCharacteristic(value, format, 1);
            }
        }
    }

    static final class CurrentTimeService {

        /**
         * Sets the Current Time (2A2B) value to now: Date Time, day of week, fractions256 and
         * adjust reason, the last two 0.
         */
        @SuppressWarnings("deprecation")
        static void setCurrentTime(BluetoothGattCharacteristic characteristic) {
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            // Calendar counts Sunday = 1 to Saturday = 7; the characteristic Monday = 1 to
            // Sunday = 7.
            int dayOfWeek = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            characteristic.setValue(new byte[]{(byte) year, (byte) (year >> 8), (byte) (now.get(Calendar.MONTH) + 1),
                    (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE),
                    (byte) now.get(Calendar.SECOND), (byte) dayOfWeek, 0, 0});
        }
    }
}
