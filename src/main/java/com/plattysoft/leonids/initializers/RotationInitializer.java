package com.plattysoft.leonids.initializers;

import com.plattysoft.leonids.Particle;

import java.util.Random;

/**
 * Sets the initial rotation of the particle.
 * The value is calculated using a modulator between 2 rotations
 *
 */
public final class RotationInitializer implements Initializer
{

    private float minRotation;
    private float maxRotation;

    // Default values
    {
        minRotation = 90;
        maxRotation = 180;
    }

    @Override
    public void initialize(Particle p, Random r)
    {
        float factor = r.nextFloat();
        p.rotation = minRotation + factor * (maxRotation - minRotation);
    }

}
