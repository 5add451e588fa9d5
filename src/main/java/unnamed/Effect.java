package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A particle owned by a CellField. It is bound once by init, then reused through setAlive.
 */
public abstract class Effect {
    // Subtracted from the vertical velocity every tick
    private static int gravity = FixedMath.divide(24576, 122880);
    public boolean alive;
    public FixedPoint position;
    public FixedPoint velocity;
    public CellField owner;
    private int initToken;
    public int age;

    public Effect() {
        initToken = -1;
        position = new FixedPoint(0, 0);
        velocity = new FixedPoint(0, 0);
    }

    /**
     * Binding is allowed only once; a second call throws, even with the same owner.
     */
    public final void init(CellField p, int i) {
        if (owner == null && initToken == -1) {
            initToken = i;
            owner = p;
            onActivate();
        } else
            throw new RuntimeException("initParticle called more than once!");
    }

    public abstract void onActivate();

    public abstract void resetState();

    public abstract int getLifetime();

    /**
     * onActivate runs on both activation and deactivation. resetState and the age reset only run
     * on activation.
     */
    public final void setAlive(boolean flag) {
        alive = flag;
        if (alive) {
            onActivate();
            resetState();
            age = 0;
        } else
            onActivate();
    }

    public final boolean isActive() {
        return alive;
    }

    public final void update() {
        age++;
        velocity.offsetY -= gravity;
        position.offsetX += velocity.offsetX;
        position.offsetY += velocity.offsetY;
        // Remove expired or off-screen particles
        if (age > getLifetime() || FixedMath.roundToInt(position.offsetY) - GameState.camera.offsetY > GameState.screenHeight) {
            setAlive(false);
        }
    }

    public abstract void paint(Graphics g);
}
