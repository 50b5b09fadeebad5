/*
 * Turns a scale's BLE advertisement into a Weight record without connecting. A scan result is
 * accepted only if manufacturer data for config.manufacturerId has at least nine bytes. parseScan
 * passes those bytes to parseRecord, and the ScaleConfig supplies the settled bit, XOR mask and
 * unit codes used to decode them.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.scan.ScanRecord;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

class RxScaleAdvertisedController extends RxAdvertisedReadingController {

    final ScaleConfig config;
    public RxScaleAdvertisedController(ScaleConfig config) {
        this.config = config;
    }

    @Override
    protected boolean isCorrectPeripheral(PeripheralScanResult scanResult) {
        return super.isCorrectPeripheral(scanResult) && checkScanRecord(scanResult.getScanRecord());
    }

    private boolean checkScanRecord(ScanRecord scanRecord) {
        // The nine-byte minimum makes sure indices 6 to 8, read by weightKgReadingFromData, exist.
        return scanRecord != null && scanRecord.getManufacturerSpecificData() != null && scanRecord.getManufacturerSpecificData().get(config.manufacturerId) != null &&
                scanRecord.getManufacturerSpecificData().get(config.manufacturerId).length >= 9;
    }


    @Override
    protected Record parseScan(PeripheralScanResult scanResult) {
        return parseRecord(scanResult.getScanRecord().getManufacturerSpecificData().get(config.manufacturerId));
    }

    @Override
    Record parseRecord(byte[] manufacturerData) {

        Weight weight = new Weight(bluetoothPeripheral);

        BigDecimal weightKg = weightKgReadingFromData(manufacturerData);
        // intValue truncates, so any weight below 1 kg also throws here, as does the ZERO returned
        // for an unsettled reading or an unknown unit.
        if (weightKg.intValue() == 0) {
            throw new RuntimeException("Could not evaluate weight");
        }

        weight.setWeight(weightKg);
        return weight;
    }

    protected BigDecimal weightKgReadingFromData(byte[] data) {
        BigDecimal weightKg = BigDecimal.ZERO;

        if ((data[6] & 0x01) == config.settledBitValue) {

            // The XOR writes back into the caller's array, so decoding the same array twice would
            // undo the mask.
            data[7] ^= config.xorValue;
            data[8] ^= config.xorValue;

            // Each nibble is one decimal digit: after the XOR, 0x07 and 0x25 give 700 + 25 = 725,
            // which the kilogram branch shifts to 72.5.
            double wholePart = (((data[7] & 0xF0) >> 4) * 1000) + (((data[7] & 0x0F)) * 100);
            double decimalPart = (((data[8] & 0xF0) >> 4) * 10) + (data[8] & 0x0F);

            // Bits 1 and 2 of byte 6 give 0, 2, 4 or 6; a value matching no configured case leaves
            // ZERO.
            int unit = data[6] & 0x06;

            if (unit == config.kilogramsCase)
                weightKg = new BigDecimal(wholePart + decimalPart).movePointLeft(1);
            else if (unit == config.poundsCase){
                weightKg = new BigDecimal(wholePart + decimalPart).movePointLeft(1);
                weightKg = Unit.Weight.Pounds.convert(weightKg, Unit.Weight.Kilograms);
            }
            else if (unit == config.stonesCase) {
                // 1100 and 7 give 11 + 7/14 = 11.5 before conversion.
                weightKg = new BigDecimal((wholePart / 100) + (decimalPart / 14));
                weightKg = Unit.Weight.Stones.convert(weightKg, Unit.Weight.Kilograms);
            }
            if(weightKg != null) {
                weightKg = weightKg.setScale(1, BigDecimal.ROUND_HALF_UP);
            }
            else
                weightKg = new BigDecimal(0);
        }

        return weightKg;
    }

}
