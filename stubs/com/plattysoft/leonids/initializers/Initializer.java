package com.plattysoft.leonids.initializers;

import com.plattysoft.leonids.Particle;

import java.util.Random;

/**
 * Stand-in for the Leonids particle library (not served): sets a particle's starting state.
 */
public interface Initializer {
    void initialize(Particle p, Random r);
}
