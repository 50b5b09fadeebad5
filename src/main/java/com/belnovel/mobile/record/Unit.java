package com.belnovel.mobile.record;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Units the readers meet on devices, with exact conversions between them.
 */
public final class Unit {

    private Unit() {
    }

    public enum Weight {
        Kilograms("1"),
        // The international pound is defined as exactly 0.45359237 kg.
        Pounds("0.45359237"),
        // 1 stone = 14 lb.
        Stones("6.35029318");

        private final BigDecimal kilograms;

        Weight(String kilograms) {
            this.kilograms = new BigDecimal(kilograms);
        }

        /**
         * Converts a value in this unit to the given unit. Going to kilograms only multiplies, so
         * it stays exact; going to another unit divides to 16 significant digits.
         */
        public BigDecimal convert(BigDecimal value, Weight to) {
            if (to == this) {
                return value;
            }
            BigDecimal inKilograms = value.multiply(kilograms);
            return to == Kilograms ? inKilograms : inKilograms.divide(to.kilograms, MathContext.DECIMAL64);
        }
    }
}
