package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A particle owned by a ParticleEmitter. It is bound once by init, then reused through setAlive.
 */
public abstract class Effect {
    // Subtracted from the vertical velocity every tick
    private static int gravity = FixedMath.divide(24576, 122880);
    public boolean alive;
    public FixedPoint position;
    public FixedPoint velocity;
    public ParticleEmitter owner;
    private int slotIndex;
    public int age;

    public Effect() {
        slotIndex = -1;
        position = new FixedPoint(0, 0);
        velocity = new FixedPoint(0, 0);
    }

    /**
     * Binding is allowed only once; a second call throws, even with the same owner.
     */
    public final void init(ParticleEmitter emitter, int slot) {
        if (owner == null && slotIndex == -1) {
            slotIndex = slot;
            owner = emitter;
            placeNearHost();
        } else
            throw new RuntimeException("initParticle called more than once!");
    }

    public abstract void placeNearHost();

    public abstract void randomizeVelocity();

    public abstract int getLifetime();

    /**
     * placeNearHost runs on both activation and deactivation. randomizeVelocity and the age reset only run
     * on activation.
     */
    public final void setAlive(boolean flag) {
        alive = flag;
        if (alive) {
            placeNearHost();
            randomizeVelocity();
            age = 0;
        } else
            placeNearHost();
    }

    public final boolean isActive() {
        return alive;
    }

    public final void update() {
        age++;
        velocity.y -= gravity;
        position.x += velocity.x;
        position.y += velocity.y;
        // Remove expired or off-screen particles
        if (age > getLifetime() || FixedMath.roundToInt(position.y) - GameState.camera.y > GameState.screenHeight) {
            setAlive(false);
        }
    }

    public abstract void paint(Graphics g);
}
