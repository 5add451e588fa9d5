package unnamed;

public final class PackedRecord {

    public byte kind;
    public short valueA;
    public short valueB;

    public PackedRecord(byte kind, byte valueA, byte valueB) {
        this.kind = kind;
        // Sign extension keeps negative bytes negative; for example, -1 becomes -1.
        this.valueA = (short)valueA;
        this.valueB = (short)valueB;
    }
}
