package com.plattysoft.leonids;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.plattysoft.leonids.initializers.Initializer;
import com.plattysoft.leonids.modifiers.ParticleModifier;

import java.util.ArrayList;
import java.util.Random;

/**
 * Stand-in for the Leonids particle library (not served): a one-shot burst of particles drawn
 * over the activity from a view, moved by their speed and acceleration and changed by the
 * modifiers over their time to live.
 */
public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final ArrayList<Initializer> initializers = new ArrayList<>();
    private final ArrayList<ParticleModifier> modifiers = new ArrayList<>();
    private final Random random = new Random();
    private float rotationSpeed;

    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawable = activity.getResources().getDrawable(drawableRedId, activity.getTheme());
        this.timeToLive = timeToLive;
    }

    /** Degrees per millisecond. */
    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        // Applied as degrees per millisecond of elapsed time, whereas Leonids takes degrees per
        // second, so the same value spins a thousand times faster here.
        this.rotationSpeed = rotationSpeed;
        return this;
    }

    /** Pixels per millisecond squared, in the direction of angle (degrees). */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        initializers.add((p, r) -> {
            p.velocityX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
            p.velocityY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        });
        return this;
    }

    public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
        // A maximum below the minimum gives the minimum in this stub, whereas Leonids passes the
        // negative range to nextInt, which throws.
        initializers.add((p, r) -> p.rotation = minAngle + (maxAngle > minAngle ? r.nextInt(maxAngle - minAngle) : 0));
        return this;
    }

    public ParticleSystem addModifier(ParticleModifier modifier) {
        modifiers.add(modifier);
        return this;
    }

    /** Emits numParticles (at most the system's maximum) from the centre of the emitter. */
    public void oneShot(View emitter, int numParticles) {
        final ViewGroup parent = activity.findViewById(android.R.id.content);
        int[] origin = new int[2];
        int[] location = new int[2];
        parent.getLocationInWindow(origin);
        emitter.getLocationInWindow(location);
        final float x0 = location[0] - origin[0] + emitter.getWidth() / 2f;
        final float y0 = location[1] - origin[1] + emitter.getHeight() / 2f;
        final ArrayList<Particle> particles = new ArrayList<>();
        for (int i = 0; i < Math.min(numParticles, maxParticles); i++) {
            Particle particle = new Particle();
            particle.timeToLive = timeToLive;
            for (Initializer initializer : initializers) {
                initializer.initialize(particle, random);
            }
            particles.add(particle);
        }
        final long[] elapsed = {0};
        final View field = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                long t = elapsed[0];
                // Each particle is drawn as a square as wide as the drawable, whereas Leonids
                // keeps the image's own height.
                int half = drawable.getIntrinsicWidth() / 2;
                for (Particle p : particles) {
                    for (ParticleModifier modifier : modifiers) {
                        modifier.apply(p, t);
                    }
                    float x = x0 + p.speedX * t + p.velocityX * t * t;
                    float y = y0 + p.speedY * t + p.velocityY * t * t;
                    canvas.save();
                    canvas.translate(x, y);
                    canvas.rotate(p.rotation + rotationSpeed * t);
                    canvas.scale(p.scale, p.scale);
                    drawable.setAlpha(p.alpha);
                    drawable.setBounds(-half, -half, half, half);
                    drawable.draw(canvas);
                    canvas.restore();
                }
            }
        };
        parent.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ValueAnimator animator = ValueAnimator.ofInt(0, (int) timeToLive).setDuration(timeToLive);
        animator.addUpdateListener(a -> {
            elapsed[0] = (Integer) a.getAnimatedValue();
            field.invalidate();
            if (elapsed[0] >= timeToLive) {
                parent.removeView(field);
            }
        });
        animator.start();
    }
}
