/*
 * Holds a 99-by-2 int table, a 4-byte buffer and plain index and frame fields, with no behavior.
 */
package Heroes;

final class ActTable {
    int[][] entries;
    int entryCount;
    int index;
    int startFrame;
    int endFrame;
    int lastValue;
    ActorState act;
    byte[] buffer;

    ActTable() {
        this.entries = new int[99][2];
        this.buffer = new byte[4];
    }
}
