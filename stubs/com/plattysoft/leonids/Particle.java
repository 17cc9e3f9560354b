package com.plattysoft.leonids;

/**
 * Stand-in for the Leonids particle library (not served): the state of one particle that the
 * first commit's initializers and modifiers set.
 */
public class Particle {
    public float scale = 1f;
    public int alpha = 255;
    public float rotation;
    public float speedX;
    public float speedY;
    public float velocityX;
    public float velocityY;
    public long timeToLive;
}
