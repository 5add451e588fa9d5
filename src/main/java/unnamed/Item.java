/*
 * Models an item that is either thrown from an owner along jumpArc or placed at a point, and that
 * a unit can pick up. Each update moves a flying item, then tests the linked target first and the
 * current hero second. A Thief target gains the item, and the hero gains magic level, or hp and
 * possibly a life. update returns true once the item is picked up or has left the screen on the
 * hero's left or below ground. tryHit lifts each body by its height before testing overlap and
 * restores every shift afterwards.
 */
package unnamed;

public final class Item
    extends Mover
{

    private boolean flying;
    private int timer;
    private byte moveDirection;
    public Combatant target;

    public Item(byte state, Mover owner, byte direction)
    {
      super( (byte)13, owner.body.position, (byte)0, false );
      // Places the body so its base point's y equals the owner's center y, by subtracting the base
      // point's offset from the owner center.
      body.position.y = owner.getCenter().y - (  body.getBasePoint().y -  body.position.y  );
      position.setFromPoint( body.position );
      height = owner.height;
      // A direction of -1 means the item is dropped in place rather than thrown, as the point
      // constructor also sets.
      flying = direction != -1;
      moveDirection  = direction;
      // Starting at -4 delays isLanding by four ticks compared with starting at 0.
      timer = -4;
      setMode(state);
    }

    public Item(byte state, Point position, byte direction)
    {
       super( (byte)13, position, (byte)0, false );
       height = 0;
       flying = false;
       moveDirection = -1;
       timer = -4;
       setMode(state);

    }

    public final byte getKind()
    {
        return getState();
    }

    public final boolean tryMove()
    {
        boolean moved = false;
        // Repeats stepping while isBlocked reports true; moved is set if at least one step
        // happened.
        Mover.carry = 0;

        boolean fellOff = true;
        while ( fellOff )
        {
            if ( fellOff = isBlocked() )
            {
              moved = true;
              stepPosition();
              // Copying the stepped position back into the body after each step lets the next
              // isBlocked test see the new place.
              body.position.setFromVector( position );
            }
        }
        return moved;
    }

    public final boolean update()
    {
        boolean finished = false;
        byte state = getState();

        switch ( state )
        {
            // State 9 only animates, so it skips the hit and off-screen tests and never reports
            // finished.
            case 9:
                body.nextFrame();
                break;
            default:
                Mover.savedHeight = height;
                
                if ( flying )
                {
                    int speed = 0x1000;
                    
                    // Direction picks the horizontal speed: 1 gives 0, 8 and 2 give 0x0800, 6 and
                    // 4 give 0x1800, 5 gives 0x2000, and any other keeps 0x1000. A Thief drop uses
                    // 8 or 2.
                    if ( moveDirection == 1 )
                    {
                        speed = 0x0000;
                    }
                    else if ( moveDirection == 8 || moveDirection == 2 )
                    {
                        speed = 0x0800;
                    }
                    else if ( moveDirection == 6 || moveDirection == 4 )
                    {
                        speed = 0x1800;
                    }
                    else if ( moveDirection == 5 )
                    {
                        speed = 0x2000;
                    }
                    
                    move( jumpArc, timer, moveDirection, speed );

                    // Flight ends only when the arc's last step index is reached and snapToGround
                    // succeeds; until then timer keeps counting past it.
                    if ( timer >= jumpArc[2] && snapToGround() )
                    {
                        flying = false;
                    }
                    timer++;
                }


                // State 6 never hits. A flying item can hit only once isLanding holds.
                if ( state != 6 && (!flying || isLanding() ) )
                {
                    Hero current = GameState.player.current;


                    // The linked target is tested first, and when it hits, the hero is not tested
                    // on that tick.
                    boolean targetHit = target != null && tryHit( target );
                    if ( targetHit )
                    {
                        // getKind 6 is taken to mean a Thief. It picks the item up.
                        if ( target.getKind() == 6 )
                        {
                            Thief thief = (Thief)target;
                            thief.itemCount++;
                        }
                        finished = true;
                    }
                    else if ( current.getState() != 22 && tryHit( current ) )
                    {
                        // State 4 advances the player's move instead of changing hp.
                        if ( state == 4 )
                        {
                            current.addMagicLevel();
                        }
                        else
                        {
                            // round up to the next multiple of 8, then add 8
                            if ( current.hp % 8 != 0 )
                            {
                               current.hp += 8;
                            }

                            // The shift binds looser than the addition, so this is (hp / 8 + 1) *
                            // 8. For example, hp 13 becomes 21 and then 24, while hp 16 goes
                            // straight to 24.
                            current.hp = (byte)( current.hp / 8 + 1 << 3 );
                            if ( current.hp > Hero.getMaxHp() )
                            {
                                // Below 9 lives, overflow resets to 8 and adds a life. At
                                // 9 lives the value clamps to the maximum hp.
                                if ( Session.lives != 9 )
                                {
                                    current.hp = 8;
                                    Session.lives++;
                                }
                                else
                                {
                                    current.hp = Hero.getMaxHp();
                                }
                            }


                            // Only the hp branch sets hudDirty; the magic-level branch leaves it
                            // untouched.
                            GameState.controller.hudDirty = true;
                        }

                        // The pickup sound plays only for the hero's pickup, not when the linked
                        // target takes the item.
                        Battlefield.playSound( 8, 1 );
                        finished = true;
                    }

                    // Cleared after every test, so a link covers one check. A linked Thief
                    // re-links on each of its move ticks.
                    target = null;
                }

                if ( !isOnScreen( true) )
                {
                    // An item off screen at or right of the hero's x, and not below ground, is
                    // kept; any other off-screen item is finished.
                    if ( body.position.x >= GameState.player.current.body.position.x && height >= 0 )
                    {
                        break;
                    }
                    finished = true;
                }
                break;
        }
        return finished;
    }

    public final byte getSpeedLevel()
    {
        return 2;
    }

    public final boolean isLanding()
    {
        // True only while still flying and past the last step index.
        return flying && timer >= jumpArc[2];
    }

    private final boolean tryHit( Combatant unit )
    {
        boolean hit = false;
        // This is a cheap box test: the x gap must be under the unit's frame width and the y gap
        // under twice the foot point's y. Only then are the exact overlap tests run.
        if ( Math.abs( unit.getCenter().x - getCenter().x ) < unit.body.getFrameWidth() &&
                Math.abs( unit.getCenter().y - getCenter().y ) < getFootPoint().y << 1 )
        {
            int h = FixedMath.roundToInt( height );
            body.position.y -= h;
            if ( unit.hasMount() )
            {
                // The mount is tested before the rider, and the rider is tested only if the mount
                // missed.
                int mountHeight = FixedMath.roundToInt( ( (Mover)unit.mount ).height );
                unit.mount.body.position.y -= mountHeight;
                hit = unit.mount.body.overlaps( body );
                unit.mount.body.position.y += mountHeight;
            }

            if ( !hit )
            {
                int unitHeight = FixedMath.roundToInt( unit.height );
                unit.body.position.y -= unitHeight;
                hit = unit.body.overlaps( body );
                unit.body.position.y += unitHeight;
            }
            body.position.y += h;
        }
        return hit;
    }
}
