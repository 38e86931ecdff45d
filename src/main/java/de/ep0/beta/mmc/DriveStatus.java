/*
 * Holds the latest drive readings and turns them into display strings. Setters round most inputs
 * to one decimal, and setCurrent also updates a smoothed current that each later call blends into.
 * Getters derive power, remaining capacity, range and energy per speed unit. Speed comes from the
 * GPS or the MMC value depending on the gpsSpeedEnabled flag. resetMmcValues leaves GPS speed,
 * that flag, full capacity, consumption and height unchanged.
 */
package de.ep0.beta.mmc;

public class DriveStatus {
    private float fCurrent, fCurrentSmoothed;
    private float fMmcSpeed;
    private float fGpsSpeed;
    private float fBatteryVoltage;
    private float fHeight;
    private float fDistanceDriven;
    private int iBatteryFullCapa;
    private int iBatteryUsedCapa;
    private int iConsumption;
    private int iProfile;
    private boolean bGpsSpeed;

    /**
     * Weight of the newest sample in the smoothed current; the old smoothed value keeps the
     * remaining 0.4.
     */
    private static final float fCurrentSmoothFaktor = 0.6f;

    // Aktuelle Daten vom MMC
    public void setMmcSpeed(float mmcSpeed) {
        // Math.round returns an int, so the float cast before dividing by 10 keeps one decimal:
        // 12.34 becomes 123, then 12.3.
        this.fMmcSpeed = (float)Math.round(mmcSpeed * 10) / 10;
    }

    public void setGpsSpeed(float gpsSpeed) {
        this.fGpsSpeed = (float)Math.round(gpsSpeed * 10) / 10;
    }

    public void gpsSpeedEnabled(boolean gpsSpeed) {
        this.bGpsSpeed = gpsSpeed;
    }

    public boolean gpsSpeedEnabled() {
        return this.bGpsSpeed;
    }

    public void setHeight(float height) {
        this.fHeight = Math.round(height);
    }

    public void setCurrent(float current) {
        this.fCurrent = current;
        // Exponential smoothing: old 10.0 and new 20.0 give 10*0.4 + 20*0.6 = 16.0. The value
        // starts from 0, also after resetMmcValues.
        this.fCurrentSmoothed = (float)Math.round((
                this.fCurrentSmoothed * (1-fCurrentSmoothFaktor) +
                current * (fCurrentSmoothFaktor)
        )  * 10) / 10;
    }

    public void setBatteryFullCapa(int batteryFullCapa) {
        this.iBatteryFullCapa = batteryFullCapa;
    }

    public void setBatteryUsedCapa(int batteryUsedCapa) {
        this.iBatteryUsedCapa = batteryUsedCapa;
    }

    public void setBatteryVoltage(float batteryVoltage) {
        this.fBatteryVoltage = (float)Math.round(batteryVoltage * 10) / 10;
    }

    public void setDistanceDriven(float DistanceDriven) {
        this.fDistanceDriven = (float)Math.round(DistanceDriven * 10) / 10;

    }

    public void setConsumption(int consumption) {
        this.iConsumption = consumption;
    }

    public void setProfile(int profile) {
        this.iProfile = profile;
    }

    public int getIProfile() {
        return this.iProfile;
    }


    // MMC Daten zurückgeben
    public String getSBatteryVoltage() {
        return Float.toString((float)Math.round(fBatteryVoltage * 10) / 10);

    }

    public String getSCurrentSmoothed() {
        return Float.toString((float)Math.round(fCurrentSmoothed * 10) / 10);

    }
    public String getSCurrent() {
        return Float.toString((float)Math.round(fCurrent * 10) / 10);

    }

    public String getSPowerSmoothed() {
        // Voltage times smoothed current, rounded to a whole number: 36.0 * 10.5 = 378.
        return Integer.toString(Math.round(fBatteryVoltage * fCurrentSmoothed));
    }

    public String getSPower() {
        return Integer.toString(Math.round(fBatteryVoltage * fCurrent));
    }

    public String getSDistanceDriven() {
        return Integer.toString(Math.round(fDistanceDriven));
    }



    // Rückgabewerte für Panel konvertieren
    public String getSBatteryFullCapa() {
        // Integer division by 100 drops the last two digits before rounding: 12345 gives 123,
        // shown as 12.3.
        return Float.toString((float)Math.round(iBatteryFullCapa / 100) / 10);
    }

    public String getSRemainingBatteryAh() {
        return Float.toString((float)(Math.round(iBatteryFullCapa / 100) -
                Math.round(iBatteryUsedCapa/ 100)) / 10);
    }

    public String getSRemainingBatteryPercent() {
        if (iBatteryFullCapa == 0) {
            return "0";
        }
        // Computed in tenths of a percent with integer division: full 10000 and used 2500 give
        // 750, shown as 75.0.
        return Float.toString((float)Math.round(1000 * (iBatteryFullCapa - iBatteryUsedCapa) / iBatteryFullCapa) / 10);
    }

    public String getSRemainingDistance() {
        String restDistance;

        if (iBatteryFullCapa == 0 || iConsumption == 0) {
            restDistance = "0";
        } else {
            // Integer division truncates before Math.round: full 10000, used 4000 and consumption
            // 20 give 300. Used above full gives a negative result, which is shown as zero.
            int iRestKm = Math.round((iBatteryFullCapa - iBatteryUsedCapa) / iConsumption);
            if (iRestKm < 0) {
                restDistance = "0";
            } else {
                restDistance = Integer.toString(iRestKm);
            }
        }
        return restDistance;
    }

    public Float getFSpeed() {

        if (bGpsSpeed) {
            return fGpsSpeed;
        }
        else {
            return fMmcSpeed;
        }

    }

    public String getSSpeed() {
        return Integer.toString(Math.round(getFSpeed()));
    }

    public String getSWh_km() {
        String wh_km;
        float fSpeed = getFSpeed();

        if (fSpeed < 1) {
            wh_km = "0";
        } else {
            // Rounded smoothed power divided by the selected speed: 378 / 20.0 = 18.9, truncated
            // to 18 by the int cast.
            int iWh_km = (int) (Math.round(fBatteryVoltage * fCurrentSmoothed) / fSpeed);
            wh_km = Integer.toString(iWh_km);
        }
        return wh_km;
    }

    public int getIBatteryFullCapa() {
        return iBatteryFullCapa;
    }

    public void resetMmcValues() {
        fMmcSpeed = 0;
        fCurrentSmoothed = 0;
        fCurrent = 0;
        iBatteryUsedCapa = 0;
        fBatteryVoltage = 0;
        fDistanceDriven = 0;
        iProfile = 0;
    }
}
