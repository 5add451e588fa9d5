/*
 * Adjusts Combatant rules for this unit: kind 8 neither moves nor can be grabbed, it never reports
 * free, damage depends on the current state, and applyAction turns a pending stance into a
 * concrete attack before committing it.
 */
package unnamed;

public class HeavyEnemy extends Combatant {
    public HeavyEnemy(byte unitType, Point worldPosition, byte variant, boolean hidden) {
        super(unitType, worldPosition, variant, hidden);
    }

    public final boolean canMove() {
        return this.getKind() != 8;
    }

    public final boolean canBeGrabbed() {
        return this.getKind() != 8;
    }

    public final boolean isFree() {
        return false;
    }

    public byte getAttackDamage() {
        byte cost = 0;
        // States 4, 5 and 6 give 8, state 12 gives 4, and every other state falls through to 0.
        switch (this.getState()) {
            case 4:
            case 5:
            case 6:
                cost = 8;
                break;
            case 12:
                cost = 4;
        }
        return cost;
    }

    public final void applyAction() {
        // Only states 0 to 3 react to a differing pendingAction, and every other state leaves it
        // untouched.
        if (this.getState() != this.pendingAction) {
            switch (this.getState()) {

                case 0:
                case 1:
                case 2:
                case 3:
                    // A stance request becomes 0 when airborne, 5 when the player is within reach
                    // 5, else 4; for example, grounded and out of reach gives 4.
                    if (this.pendingAction == this.stance) {
                        if (!this.isOnGround()) {
                            this.pendingAction = 0;
                        }
                        else {
                            if (this.isInAttackRange(GameState.player.current, (byte) 5)) {
                                this.pendingAction = 5;
                            }
                            else {
                                this.pendingAction = 4;
                            }
                        }
                    }

                    this.setMode(this.pendingAction);
                    this.animFrame = this.actionParam;
            }
        }

    }
}
