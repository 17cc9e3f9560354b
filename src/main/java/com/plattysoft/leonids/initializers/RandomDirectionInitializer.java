package com.plattysoft.leonids.initializers;

import com.plattysoft.leonids.Particle;

import java.util.Random;

/**
 * Initializes a particle to have a random speed between a given range (min,max)
 * in a random direction
 *
 */
public final class RandomDirectionInitializer implements Initializer
{
    private float minSpeed;
    private float maxSpeed;
    private int minAngle;
    private int maxAngle;

    public RandomDirectionInitializer(float minSpeed, float maxSpeed)
    {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minAngle = 0;
        this.maxAngle = 360;
        // Adjust min and max angles in case they are negative or in the wrong order
        while (minAngle < 0)
        {
            minAngle += 360;
        }
        while (maxAngle < 0)
        {
            maxAngle += 360;
        }
        if (minAngle > maxAngle)
        {
            // Reverse them
            int tmp = minAngle;
            minAngle = maxAngle;
            maxAngle = tmp;
        }
    }

    @Override
    public void initialize(Particle p, Random r)
    {
        float speed = minSpeed + (r.nextFloat() * (maxSpeed - minSpeed));
        int angle = minAngle;
        if (maxAngle != minAngle)
        {
            angle = r.nextInt(maxAngle - minAngle) + minAngle;
        }
        float angleInRad = (float) (angle * Math.PI / 180f);
        p.speedX = (float) (speed * Math.cos(angleInRad));
        p.speedY = (float) (speed * Math.sin(angleInRad));
    }

}
