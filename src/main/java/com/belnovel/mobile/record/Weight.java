package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;

import java.math.BigDecimal;

/**
 * A body weight reading, always in kilograms; readers convert other units before setting it.
 */
public class Weight extends Record {

    private static final long serialVersionUID = 1L;

    private BigDecimal weight;

    public Weight(Peripheral peripheral) {
        super(peripheral);
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }
}
