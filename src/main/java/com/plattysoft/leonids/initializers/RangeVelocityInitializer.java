package com.plattysoft.leonids.initializers;

import com.plattysoft.leonids.Particle;

import java.util.Random;

/**
 * Initializes a particle to have a random speed between a given range (min,max) that can be different for the X and the Y coordinates
 *
 */
public final class RangeVelocityInitializer implements Initializer
{
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;

    public RangeVelocityInitializer(float minX, float maxX, float minY, float maxY)
    {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    public void initialize(Particle p, Random r)
    {
        p.speedX = minX + (r.nextFloat() * (maxX - minX));
        p.speedY = minY + (r.nextFloat() * (maxY - minY));
    }

}
