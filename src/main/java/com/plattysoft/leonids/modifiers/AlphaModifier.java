package com.plattysoft.leonids.modifiers;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.plattysoft.leonids.Particle;

/**
 * Modifies the alpha using an interpolator after a given start time up to an end time
 *
 */
public final class AlphaModifier implements ParticleModifier
{
    private int startAlpha = 255;
    private int endAlpha = 0;
    private long startTime;
    private long endTime;
    private float duration;
    private float alphaDelta;
    private Interpolator interpolator;

    public AlphaModifier(long startTime, long endTime, Interpolator interpolator)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = endTime - startTime;
        this.alphaDelta = endAlpha - startAlpha;
        this.interpolator = interpolator;
    }

    public AlphaModifier(long startTime, long endTime)
    {
        this(startTime, endTime, new LinearInterpolator());
    }


    @Override
    public void apply(Particle particle, long miliseconds)
    {
        if (miliseconds < startTime)
        {
            particle.alpha = startAlpha;
            return;
        }
        if (miliseconds > endTime)
        {
            particle.alpha = endAlpha;
            return;
        }
        // If we have reached this point is because we are between the start time and the end time
        long particleDuration = miliseconds - startTime;
        float percentageofAnim = particleDuration * 1.0f / duration;
        float interpolation = interpolator.getInterpolation(percentageofAnim);
        particle.alpha = (int) (startAlpha + (interpolation * alphaDelta));
    }

}
