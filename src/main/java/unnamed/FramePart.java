/*
 * Holds one piece of a frame: a sprite frame index and its x/y offset.
 */
package unnamed;

public final class FramePart {

    public byte spriteFrame;
    public short offsetX;
    public short offsetY;

    /**
     * Byte offsets widen to short with their sign kept, so -5 stays -5.
     */
    public FramePart(byte spriteFrame, byte offsetX, byte offsetY) {
        this.spriteFrame = spriteFrame;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
