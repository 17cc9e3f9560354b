package com.plattysoft.leonids.modifiers;

import com.plattysoft.leonids.Particle;

/**
 * Stand-in for the Leonids particle library (not served): changes a particle over its life.
 */
public interface ParticleModifier {
    void apply(Particle particle, long miliseconds);
}
