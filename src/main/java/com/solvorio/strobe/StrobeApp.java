package com.solvorio.strobe;

import android.app.Application;

/**
 * Application object holding strobe settings, so they survive recreation of StrobeActivity while
 * the process lives.
 */
public class StrobeApp extends Application
{
    /**
     * Default frequency in Hertz.
     */
    private static final double DEFAULT_FREQ_HZ = 12.0;

    /**
     * Default duty cycle as a fraction (0 to 1).
     */
    private static final double DEFAULT_DUTY_CYCLE = 0.5;

    /**
     * If true, the strobe power is on. Which is different from saying it is on,
     * because in some periods, power is off (even when strobe is on).
     */
    public boolean strobePowerSwitch = false;

    /**
     * Frequency in Hertz.
     */
    public double freqHz = DEFAULT_FREQ_HZ;

    /**
     * Duty cycle as a fraction (0 to 1).
     */
    public double dutyCycle = DEFAULT_DUTY_CYCLE;
}
