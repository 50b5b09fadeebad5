/*
 * Holds the vital signs one device reading produced, beside the peripheral ID and time stamp that
 * Record keeps. Each value is a nullable BigDecimal with a plain getter and setter; readers
 * convert to the units listed on the class before setting, as the thermometer reader does for
 * Fahrenheit.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;

import java.math.BigDecimal;

/**
 * Vital signs from one reading. A reader sets only the values its device measures; the rest stay
 * null. Blood pressure is in mmHg, heart rates in beats per minute, SpO2 in percent, blood glucose
 * in mg/dL and body temperature in degrees Celsius.
 */
public class Biometrics extends Record {

    /**
     * Changing it makes records serialized before the change unreadable, and records travel inside
     * intents as Serializable extras.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Systolic and diastolic in mmHg; a blood pressure device that reports kPa is converted before
     * these are set.
     */
    private BigDecimal systolic;
    private BigDecimal diastolic;
    /**
     * The blood pressure reader stores the measurement's pulse rate here.
     */
    private BigDecimal restingHeartrate;
    private BigDecimal maxHeartRate;
    private BigDecimal minHeartRate;
    private BigDecimal medianHeartRate;
    private BigDecimal spo2;
    private BigDecimal bloodGlucose;
    private BigDecimal bodyTemperature;

    /**
     * The peripheral must not be null, since Record reads its ID at once; the time stamp starts as
     * the creation time.
     */
    public Biometrics(Peripheral peripheral) {
        super(peripheral);
    }

    public BigDecimal getSystolic() {
        return systolic;
    }

    public void setSystolic(BigDecimal systolic) {
        this.systolic = systolic;
    }

    public BigDecimal getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(BigDecimal diastolic) {
        this.diastolic = diastolic;
    }

    public BigDecimal getRestingHeartrate() {
        return restingHeartrate;
    }

    public void setRestingHeartrate(BigDecimal restingHeartrate) {
        this.restingHeartrate = restingHeartrate;
    }

    public BigDecimal getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(BigDecimal maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public BigDecimal getMinHeartRate() {
        return minHeartRate;
    }

    public void setMinHeartRate(BigDecimal minHeartRate) {
        this.minHeartRate = minHeartRate;
    }

    public BigDecimal getMedianHeartRate() {
        return medianHeartRate;
    }

    public void setMedianHeartRate(BigDecimal medianHeartRate) {
        this.medianHeartRate = medianHeartRate;
    }

    public BigDecimal getSpo2() {
        return spo2;
    }

    public void setSpo2(BigDecimal spo2) {
        this.spo2 = spo2;
    }

    public BigDecimal getBloodGlucose() {
        return bloodGlucose;
    }

    public void setBloodGlucose(BigDecimal bloodGlucose) {
        this.bloodGlucose = bloodGlucose;
    }

    public BigDecimal getBodyTemperature() {
        return bodyTemperature;
    }

    /**
     * Stored as given: no unit check, rounding or range check happens here.
     */
    public void setBodyTemperature(BigDecimal bodyTemperature) {
        this.bodyTemperature = bodyTemperature;
    }
}
