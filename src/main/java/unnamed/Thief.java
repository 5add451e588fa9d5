package unnamed;

public final class Thief
    extends Combatant
{

    public byte  itemCount;
    public boolean stealing;

    public Thief(Point startPosition, byte variant, boolean hidden, byte carriedItems, boolean startsStealing )
    {
        // hp is fixed at 127.
        super( (byte)6, startPosition, variant, hidden );
        
        itemCount = carriedItems;
        hp = 127;
        stealing = startsStealing;
    }

    public final boolean isFree()
    {
        return false;
    }

    public final byte getState()
    {
        // Sequence pairs that differ only by whether items remain collapse to one state: 4/5 to 15
        // and 7/8 to 10.
        byte state = body.sequenceIndex;
        
        switch ( state )
        {
                case 4:
                case 5:
                    state = 15;
                        break;
                case 7:
                case 8:
                    state = 10;
                    break;
                default:
                    break;
        }
        return state;
    }
    

    /**
     * Within each pair, the lower sequence is used while items remain and the higher once it is
     * empty.
     */
    public final void setMode(byte state)
    {
        switch ( state )
        {
            case 0:
                body.setSequence( state );
                return;

            case 1:
            case 2:
                body.setSequence( itemCount > 0 ? (byte)1 : (byte)2 );
                return;

            case 7:
            case 10:
                // With no items left, the hit sequence still plays but no item is dropped.
                if ( itemCount != 0 )
                {
                    itemCount--;
                    // Variant 0 drops item state 4 (magic pot), otherwise 5 (food). Direction is 8 when facing left,
                    // else 2.
                    GameState.controller.add( new Item( body.variant == 0 ? (byte)4 : (byte)5, this, isFacingLeft() ? (byte)8 : (byte)2 ) );
                }

                body.setSequence( itemCount > 0 ? (byte)7 : (byte)8 );
                return;

            case 15:
                body.setSequence( itemCount > 0 ? (byte)4 : (byte)5 );
                break;

            default:
                break;
        }
    }
    

    public final boolean update()
    {
        boolean moved = false;
        // The shared static must hold this unit's height before any movement helper runs.
        Mover.savedHeight = height;
        
        switch ( body.sequenceIndex )
        {
            case 0:
                if ( !isFrozen() )
                {
                    body.nextFrame();
                }
                break;

            case 1:
            case 2:
                // -1 means no pending command. A command is consumed after one move, and with none
                // the unit drops back to idle.
                if ( actionParam != -1 )
                {
                    moved = moveSteered( actionParam, 0x1000, false );
                    // Directions 5 and above count as facing left.
                    setFacingLeft( actionParam >= 5 );

                    if ( stealing )
                    {
                        // link every lying magic pot to this thief
                        for ( int i = 0; i < GameState.controller.staticEntities.size; i++ )
                        {
                            if (  ( (Mover)GameState.controller.staticEntities.items[i] ).getKind() == 4 )
                            {
                                Item item = (Item)GameState.controller.staticEntities.items[i];
                                item.target = this;
                            }

                        }
                    }

                    actionParam = -1;
                    break;
                }

                resetUnit( (byte)0 );
                break;

            case 4:
            case 5:
                    moved = move( jumpArc, animFrame, !isFacingLeft() ? 3 : 7, 0x1000 );

                // Finishes only once the frame counter reaches jumpArc[2] and the unit is back
                // on the ground.
                if ( animFrame >= jumpArc[2] && snapToGround() )
                {
                    resetUnit( (byte)1 );
                }
                animFrame++;
                break;

            case 7:
            case 8:
                    moved = move( KNOCKDOWN_ARC, animFrame, !isFacingLeft() ? 7 : 3, 0x1000 );
                    // Facing flips every tick, so the direction passed above alternates between 7
                    // and 3.
                    setFacingLeft( !isFacingLeft() );
                    
                    if ( animFrame >= KNOCKDOWN_ARC[2] &&  snapToGround() )
                    {
                        resetUnit( (byte)0 );
                    }
                    animFrame++;
                    break;

            default:
                break;
        }


        // A unit below ground that is on screen loses all items and returns to sequence 0.
        if  ( height < 0 )
        {
            if ( !isOnScreen( true) )
            {
                itemCount = 0;
                body.setSequence( (byte)0 );
            }
        }
        return moved;
    }

    public final boolean moveBody()
    {
        byte state = getState();
        
        // Outside states 10 and 15, X grows by half and Y shrinks by half. (8, 8) becomes (12, 4);
        // the shift rounds toward negative, so X of -7 becomes -11.
        if ( state != 10 && state != 15 )
        {
            Mover.scratchVector.x += Mover.scratchVector.x >> 1;
            Mover.scratchVector.y -= Mover.scratchVector.y >> 1;
        }

        return super.moveBody();
    }

}
