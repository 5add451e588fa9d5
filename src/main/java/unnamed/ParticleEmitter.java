/*
 * Keeps a fixed pool of effects for one host point. populate must fill the slots before update,
 * spawnAll or render runs. Each update re-arms inactive slots once tickCount passes nextSpawnTick
 * and then advances the active ones. Every spawn reschedules the next one from the current tick.
 * Setting active to false stops new spawns while live effects keep updating.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of effects sharing one host point. Inactive cells respawn about minDelay ticks (give
 * or take delayRange) after the last spawn.
 */
public final class ParticleEmitter
{
    public boolean active;
    public Point host;
    public byte direction;
    private Effect[] effects;

    private int effectCount;
    /**
     * Starts at 0, so spawning may begin on the first update in which tickCount is positive.
     */
    private int nextSpawnTick;
    private int minDelay;
    private int delayRange;

    /**
     * populate picks a color from this table at random for each particle of types 1 and 2; type 4
     * picks from bluePalette instead.
     */
    private static final int[] colorPalette = new int[] { 0x680000, 0xB00000, 0xF80000, 0xF86C00 };

    private static final int[] bluePalette = new int[] { 55543, 16317688, 4783352, 177144 };


    public ParticleEmitter(int cellCount, Point host, int minDelay, int range, byte kind)
    {
        this.minDelay = minDelay;
        // A range of 0 becomes 1, so the modulo in spawn never divides by zero.
        this.delayRange = range == 0 ? 1 : range;
        this.effectCount = cellCount;
        this.effects = new Effect[this.effectCount];
        this.host = host;
        this.direction = kind;
        this.active = true;
    }


    public final Effect getEffect(int index)
    {
        return this.effects[index];
    }


    /**
     * Only types 0, 1, 2 and 4 fill slots. update, spawnAll and render dereference every slot,
     * so one of these must be used first.
     */
    public final void populate(byte type)
    {
        for (int i = 0; i < this.effectCount; i++)
        {
            if (type == 0)
            {
                this.effects[i] = new SpriteEffect();
                this.effects[i].init(this, i);
            }
            else if (type == 1)
            {
                Particle p = new Particle();
                // A kind of 7 makes the first flag 0 and any other kind makes it 1. Type 1 passes
                // -1 as the next argument where type 4 passes 0.
                p.init(this, i, this.direction == 7 ? (byte)0 : (byte)1, (byte)-1, colorPalette[Math.abs(GameCanvasBase.random.nextInt()) % colorPalette.length]);
                this.effects[i] = p;
            }
            else if (type == 4)
            {
                Particle p = new Particle();
                p.init(this, i, this.direction == 7 ? (byte)0 : (byte)1, (byte)0, bluePalette[Math.abs(GameCanvasBase.random.nextInt()) % bluePalette.length]);
                this.effects[i] = p;
            }
            else if (type == 2)
            {
                Particle p = new Particle();
                p.init(this, i, (byte)-1, (byte)0, colorPalette[Math.abs(GameCanvasBase.random.nextInt()) % colorPalette.length]);
                this.effects[i] = p;
            }
        }
    }


    public final void moveTo(Point target)
    {
        // Copies into the existing host object rather than replacing it, so every holder of that
        // same Point sees the move.
        this.host.copyFrom(target);
    }


    public final void update()
    {
        // The tick test is repeated for each slot, and each spawn raises nextSpawnTick, so a tick
        // usually arms at most one slot.
        for (int i = 0; i < this.effectCount && GameState.tickCount > this.nextSpawnTick; i++)
        {
            if (!this.effects[i].isActive())
            {
                this.spawn(i);
            }
        }

        for (int i = 0; i < this.effectCount; i++)
        {
            if (this.effects[i].isActive())
            {
                this.effects[i].update();
            }
        }
    }


    public final void spawnAll()
    {
        for (int i = 0; i < this.effectCount; i++)
        {
            // Unlike update, this ignores the schedule, but each spawn still resets nextSpawnTick,
            // so the last one sets it.
            if (!this.effects[i].isActive())
            {
                this.spawn(i);
            }
        }
    }


    private final void spawn(int index)
    {
        if (this.active)
        {
            this.effects[index].setAlive(true);
            // The remainder of nextInt() can be negative, so delay lies strictly between
            // -delayRange and delayRange. With minDelay 10 and range 5 at tick 100, the next spawn
            // falls between 106 and 114. If minDelay plus delay is 0 or less, update arms further
            // slots on the same tick.
            int delay = GameCanvasBase.random.nextInt() % this.delayRange;
            this.nextSpawnTick = GameState.tickCount + delay + this.minDelay;
        }
    }


    public final void render(Graphics g)
    {
        for (int i = 0; i < this.effectCount; i++)
        {
            // Every slot is painted, active or not, so each effect decides for itself whether to
            // draw.
            this.effects[i].paint(g);
        }
    }
}
