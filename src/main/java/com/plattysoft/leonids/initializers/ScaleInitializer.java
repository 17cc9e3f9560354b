package com.plattysoft.leonids.initializers;

import com.plattysoft.leonids.Particle;

import java.util.Random;

/**
 * It sets the initial scale of a particle.
 * The scale is calculated by the current factor between min and max
 *
 */
public final class ScaleInitializer implements Initializer
{

    private float minScale;
    private float maxScale;

    // Default values
    {
        minScale = 0.7f;
        maxScale = 1.3f;
    }

    @Override
    public void initialize(Particle p, Random r)
    {
        float factor = r.nextFloat();
        p.scale = minScale + factor * (maxScale - minScale);
    }

}
