/*
 * Checks Unit.Weight conversions: one pound and one stone to kilograms come back as exact
 * decimals, and fourteen pounds make one stone.
 */
package com.belnovel.mobile.record;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

public class UnitTest {

    @Test
    public void toKilogramsIsExact() {
        // BigDecimal.equals also compares scale, so the result must carry exactly these eight
        // decimals.
        assertEquals(new BigDecimal("0.45359237"), Unit.Weight.Pounds.convert(BigDecimal.ONE, Unit.Weight.Kilograms));
        assertEquals(new BigDecimal("6.35029318"), Unit.Weight.Stones.convert(BigDecimal.ONE, Unit.Weight.Kilograms));
    }

    @Test
    public void betweenOtherUnitsDivides() {
        // compareTo ignores scale, so any scale the division produces passes as long as the value
        // is 1.
        assertEquals(0, BigDecimal.ONE.compareTo(Unit.Weight.Pounds.convert(new BigDecimal(14), Unit.Weight.Stones)));
    }
}
