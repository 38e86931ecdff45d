/*
 * Unit tests of DriveStatus that set raw readings and compare the formatted strings it returns,
 * with no activity or Bluetooth. Each test builds its own DriveStatus, so the tests share no
 * state.
 */
package de.ep0.beta.mmc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that turn the MMC's readings into the texts on the main screen. */
public class DriveStatusTest {

    @Test
    public void readingsAreRoundedAndTheCurrentSmoothed() {
        DriveStatus status = new DriveStatus();
        status.setBatteryVoltage(36.04f);
        status.setMmcSpeed(19.6f);
        status.setCurrent(10);
        // After currents of 10 and then 20, the raw current is the last one, 20.0, while the
        // smoothed current lags at 14.4; speed 19.6 shows as 20.
        status.setCurrent(20);
        assertEquals("36.0", status.getSBatteryVoltage());
        assertEquals("20", status.getSSpeed());
        assertEquals("20.0", status.getSCurrent());
        assertEquals("14.4", status.getSCurrentSmoothed());
        // Power 720 matches 36 V times 20 A, and the smoothed power of 518 matches 36 times 14.4.
        assertEquals("518", status.getSPowerSmoothed());
        assertEquals("720", status.getSPower());
        assertEquals("26", status.getSWh_km());
        // A speed of 0.4, shown as 0, gives a Wh/km of 0.
        status.setMmcSpeed(0.4f);
        assertEquals("0", status.getSWh_km());
    }

    @Test
    public void gpsSpeedReplacesTheMmcSpeedWhenEnabled() {
        DriveStatus status = new DriveStatus();
        status.setMmcSpeed(20);
        // 18.44 comes back as 18.4, so the GPS speed is rounded to one decimal; turning GPS off
        // restores the MMC speed of 20.
        status.setGpsSpeed(18.44f);
        status.gpsSpeedEnabled(true);
        assertEquals(18.4f, status.getFSpeed(), 0.001);
        status.gpsSpeedEnabled(false);
        assertEquals("20", status.getSSpeed());
    }

    @Test
    public void remainingChargeAndRangeWithoutCapacity() {
        DriveStatus status = new DriveStatus();
        // With no full capacity set, 500 used gives -0.5 Ah remaining, so used capacity counts in
        // thousandths of an amp-hour; percent and range show 0.
        status.setBatteryUsedCapa(500);
        status.setConsumption(20);
        assertEquals("-0.5", status.getSRemainingBatteryAh());
        assertEquals("0", status.getSRemainingBatteryPercent());
        assertEquals("0", status.getSRemainingDistance());
    }

    @Test
    public void remainingChargeAndRangeWithCapacity() {
        DriveStatus status = new DriveStatus();
        status.setBatteryFullCapa(10000);
        status.setBatteryUsedCapa(2500);
        // 10000 full and 2500 used give 7.5 of 10.0 Ah and 75.0 percent; with consumption 20 the
        // range is 375, that is 7500 divided by 20.
        status.setConsumption(20);
        assertEquals("10.0", status.getSBatteryFullCapa());
        assertEquals("7.5", status.getSRemainingBatteryAh());
        assertEquals("75.0", status.getSRemainingBatteryPercent());
        assertEquals("375", status.getSRemainingDistance());
        // 12000 used is more than the 10000 full, and the range shows 0; resetMmcValues then
        // brings the percent back to 100.0.
        status.setBatteryUsedCapa(12000);
        assertEquals("0", status.getSRemainingDistance());
        status.resetMmcValues();
        assertEquals("100.0", status.getSRemainingBatteryPercent());
    }
}
