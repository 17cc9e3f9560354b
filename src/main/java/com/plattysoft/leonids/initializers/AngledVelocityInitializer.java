/*
 * Gives a particle a velocity from a random whole-degree angle and a random speed, each drawn
 * uniformly from its configured range, split into x and y parts with cosine and sine.
 */
package com.plattysoft.leonids.initializers;

import com.plattysoft.leonids.Particle;

import java.util.Random;

/**
 * Initializes the particle using a random velocity in a random angle between a given range
 */
public final class AngledVelocityInitializer implements Initializer
{
    private float minSpeed;
    private float maxSpeed;
    private int minAngle;
    private int maxAngle;

    public AngledVelocityInitializer(float minSpeed, float maxSpeed, int minAngle, int maxAngle)
    {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
    }

    @Override
    public void initialize(Particle p, Random r)
    {
        float angle = minAngle;
        if (maxAngle != minAngle)
        {
            // The angle falls in [minAngle, maxAngle); nextInt needs a positive bound, so maxAngle
            // below minAngle throws IllegalArgumentException.
            angle = (float) (r.nextInt(maxAngle - minAngle) + minAngle);
        }
        double speed = minSpeed + (r.nextFloat() * (maxSpeed - minSpeed));
        float angleInRad = (float) (angle * Math.PI / 180f);
        // Example: angle 45 and speed 2 give cos and sin of about 0.707, so both velocityX and
        // velocityY are about 1.414.
        p.velocityX = (float) (Math.cos(angleInRad) * speed);
        p.velocityY = (float) (Math.sin(angleInRad) * speed);
    }

}
