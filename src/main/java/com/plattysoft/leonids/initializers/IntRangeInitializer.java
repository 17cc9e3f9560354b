/*
 * Sets a particle's time to live to a random integer drawn uniformly from the configured range.
 */
package com.plattysoft.leonids.initializers;

import com.plattysoft.leonids.Particle;

import java.util.Random;

/**
 * Initialize the particle time to live within a range [min-max)
 *
 */
public final class IntRangeInitializer implements Initializer
{

    private int minValue;
    private int maxValue;

    public IntRangeInitializer(int min, int max)
    {
        this.minValue = min;
        this.maxValue = max;
    }

    @Override
    public void initialize(Particle p, Random r)
    {
        int value = minValue;
        if (maxValue != minValue)
        {
            // Example: min 1000 and max 3000 give 1000 to 2999, because the upper end is
            // exclusive; max below min throws IllegalArgumentException.
            value = r.nextInt(maxValue - minValue) + minValue;
        }
        p.timeToLive = value;

    }

}
