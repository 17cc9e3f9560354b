package com.plattysoft.leonids.modifiers;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.plattysoft.leonids.Particle;

/**
 * Modifies the scale using an interpolator after a given start time up to an end time
 *
 */
public final class ScaleModifier implements ParticleModifier {

    private float startScale;
    private float endScale;

    private long startTime;
    private long endTime;
    private long duration;
    private float scaleDelta;

    // Default values
    {
        startScale = 0.5f;
    }

    private Interpolator interpolator;

    private ScaleModifier(float endScale,long mshen,Interpolator interpolator) {
        this.endScale = endScale;
        this.startTime = 0;
        this.endTime = mshen;
        this.duration = mshen - startTime;
        this.scaleDelta = endScale - startScale;
        this.interpolator = interpolator;
    }

    public ScaleModifier(float endScale,long mshen) {
        this(endScale,mshen,new LinearInterpolator());
    }

    @Override
    public void apply(Particle particle, long miliseconds) {
        if (miliseconds < startTime) {
            particle.scale = startScale;
            return;
        }
        if (miliseconds > endTime) {
            particle.scale = endScale;
            return;
        }
        // If we have reached this point is because we are between the start time and the end time
        long particleDuration = miliseconds - startTime;
        float percentageofAnim = particleDuration * 1.0f / duration;
        float interpolation = interpolator.getInterpolation(percentageofAnim);
        particle.scale = startScale + (interpolation * scaleDelta);
    }

}
