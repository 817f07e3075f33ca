/*
 * Interprets per-unit animation scripts stored in /ACTn.bin resources, one runScript call per
 * tick. runScript finds a unit's script from its actId and sequence. It then executes byte-coded
 * instructions that set the unit's image, frame, size, offsets, delay, transform and draw-mode
 * bits, until an instruction ends the tick. The unit keeps its script position (scriptStart,
 * scriptPos) and a countdown between calls, so each call resumes where the last one stopped. A
 * unit can spawn one chained child unit, which is advanced at the start of each parent call;
 * runNext and runSimple choose which ActorState receives movement.
 */
package Heroes;

import javax.microedition.lcdui.game.Sprite;

import sony20.CompressedStore;

final class ActScriptRunner {
    /**
     * Must be assigned before the first runScript call that needs a file not yet cached; it
     * supplies the raw bytes of each ACT file.
     */
    CompressedStore loader;
    /**
     * Shared by every runNext call, so movement from all units run that way adds up in this one
     * object.
     */
    static ActorState defaultState;
    /**
     * Static cache of loaded ACT files, indexed by file number minus one; each file is read once
     * and kept. With 8 slots, the bits of actId above the low seven can pick only 8 files, so
     * actId values up to 1023 fit.
     */
    static byte[][] actCache;

    static {
        defaultState = new ActorState();
        actCache = new byte[8][];
    }

    /**
     * Returns false when unit is null or the low seven bits of actId are zero, and true otherwise,
     * including after an exception.
     */
    final boolean runScript(UnitData unit, ActorState actor) {
        try {
            if (unit == null) {
                return false;
            }
            // The low seven bits select the entry inside a file; the higher bits pick the file
            // further down.
            int key = unit.actId & 0x7f;
            if (key == 0) {
                return false;
            } else {
                // A changed actId or sequence wipes all derived state through resetAct, including
                // scriptStart and the child unit, then restores the two requested values so the
                // script table is looked up afresh below.
                if (unit.actId != unit.loadedActId || unit.sequence != unit.loadedSequence) {
                    int savedActId = unit.actId;
                    int savedSequence = unit.sequence;
                    resetAct(unit);
                    unit.actId = savedActId;
                    unit.sequence = savedSequence;
                }
                unit.loadedActId = unit.actId;
                unit.loadedSequence = unit.sequence;
                // The chained child ticks once per parent call, without an actor, before the
                // parent's own instructions run.
                if (unit.next != null) {
                    runSimple(unit.next);
                }
                // Example: actId 130 gives key 2 in /ACT2.bin, because 130 >> 7 is 1, plus 1.
                int fileIdx = (unit.actId >> 7) + 1;
                if (actCache[fileIdx - 1] == null) {
                    actCache[fileIdx - 1] = loader.readResource(new StringBuffer().append("/ACT").append(fileIdx).append(".bin").toString());
                }
                byte[] actData = actCache[fileIdx - 1];
                // scriptStart 0 means the script is not located yet. The data is read as a count N
                // at offset 0, then N entry offsets counted from just past that table, each
                // leading to per-sequence offsets relative to the entry. Example: N 3 and an entry
                // offset of 10 for key 1 give tableOffset 2+6+10 = 18; sequence 2 reads the short
                // at 22, and a value of 6 makes scriptStart 24.
                if (unit.scriptStart == 0) {
                    int tableOffset = 2 + (CompressedStore.unsignedShort(CompressedStore.readShort(actData, 0)) << 1) + CompressedStore.unsignedShort(CompressedStore.readShort(actData, 2 + (key << 1)));
                    unit.scriptStart = tableOffset + CompressedStore.unsignedShort(CompressedStore.readShort(actData, tableOffset + (unit.sequence << 1)));
                    if (unit.scriptStart == 0) {
                        unit.scriptPos = 0;
                        return false;
                    }
                    unit.scriptPos = 0;
                }
                // While a countdown is pending the call only counts down, so an instruction that
                // stops with countdown set to delay holds the current frame for delay further
                // calls.
                if (unit.countdown > 0) {
                    unit.countdown--;
                    return true;
                }
                boolean running = true;
                // Each instruction has a two-byte header with the opcode in its first byte, and
                // its operands start at iPC + 2. Cases that continue advance scriptPos past their
                // operands; the rest end the tick.
                while (running) {
                    int iPC = unit.scriptStart + unit.scriptPos;
                    byte opcode = actData[iPC];
                    // The script restarts from its first instruction on the next run, after delay
                    // calls.
                    if (opcode == 119) {
                        unit.countdown = unit.delay;
                        unit.scriptPos = 0;
                        running = false;
                    } else if (opcode == 113) {
                        unit.countdown--;
                        if (unit.countdown <= 0) {
                            unit.countdown = unit.delay;
                            unit.drawMode |= 1;
                            running = false;
                        }
                    } else if (opcode == 112) {
                        unit.countdown = unit.delay;
                        unit.sequence = actData[iPC + 2];
                        unit.scriptPos = 0;
                        unit.drawMode |= 1;
                        running = false;
                    } else switch (opcode) {
                        // Reads the full image id as a signed short and the frame size as unsigned
                        // bytes, and clears draw-mode bit 8, which case 32 sets.
                        case 3:
                            unit.imageId = CompressedStore.readShort(actData, iPC + 2);
                            unit.frameWidth = (short) CompressedStore.unsignedByte(actData[iPC + 4]);
                            unit.frameHeight = (short) CompressedStore.unsignedByte(actData[iPC + 5]);
                            unit.scriptPos += 6;
                            unit.drawMode &= ~8;
                            break;
                        case 4:
                            unit.frameIndex = (short) CompressedStore.unsignedByte(actData[iPC + 2]);
                            unit.scriptPos += 3;
                            break;
                        case 5:
                            unit.delay = actData[iPC + 2];
                            unit.countdown = unit.delay;
                            unit.scriptPos += 3;
                            break;
                        case 6:
                            unit.offsetX = CompressedStore.readShort(actData, iPC + 2);
                            unit.offsetY = CompressedStore.readShort(actData, iPC + 4);
                            unit.scriptPos += 6;
                            break;
                        // Adds a relative step of signed bytes to the actor's screen position.
                        // runSimple passes no actor, so chained units and runSimple calls skip the
                        // move but still step past the operands.
                        case 9:
                            if (actor != null) {
                                unit.moveX = actData[iPC + 2];
                                unit.moveY = actData[iPC + 3];
                                actor.screenX += unit.moveX;
                                actor.screenY += unit.moveY;
                            }
                            unit.scriptPos += 4;
                            break;
                        // Cases 11 and 12 map a signed byte image number into bands by adding 1000
                        // or 2000; case 12 also reads width and height as signed bytes.
                        case 11:
                            unit.imageId = actData[iPC + 2];
                            unit.imageId += 1000;
                            unit.frameWidth = (short) CompressedStore.unsignedByte(actData[iPC + 3]);
                            unit.frameHeight = (short) CompressedStore.unsignedByte(actData[iPC + 4]);
                            unit.scriptPos += 5;
                            break;
                        case 12:
                            unit.imageId = actData[iPC + 2];
                            unit.imageId += 2000;
                            unit.frameWidth = actData[iPC + 3];
                            unit.frameHeight = actData[iPC + 4];
                            unit.scriptPos += 5;
                            break;
                        // Spawns the chained child only once; while a child exists the operands
                        // are skipped. The child is run at once so it has a frame this tick.
                        case 15:
                            if (unit.next == null) {
                                unit.next = new UnitData();
                                unit.next.actId = CompressedStore.readShort(actData, iPC + 2);
                                unit.next.sequence = actData[iPC + 4];
                                unit.next.speedX = actData[iPC + 5];
                                unit.next.speedY = actData[iPC + 6];
                                runSimple(unit.next);
                            }
                            unit.scriptPos += 7;
                            break;
                        case 16:
                            unit.drawMode |= 0x20;
                            unit.scriptPos += 2;
                            break;
                        case 20:
                            unit.transform = 0;
                            unit.scriptPos += 2;
                            break;
                        case 21:
                            unit.transform = Sprite.TRANS_MIRROR;
                            unit.scriptPos += 2;
                            break;
                        case 30:
                            unit.drawMode &= ~2;
                            unit.scriptPos += 2;
                            break;
                        // Replaces every draw-mode bit, unlike the |= and &= edits elsewhere.
                        case 31:
                            unit.drawMode = 2;
                            unit.scriptPos += 2;
                            break;
                        // Source-rectangle image: id, source x and y, width and height are read as
                        // shorts, and draw mode becomes exactly 8.
                        case 32:
                            unit.imageId = CompressedStore.readShort(actData, iPC + 2);
                            unit.sourceX = CompressedStore.readShort(actData, iPC + 4);
                            unit.sourceY = CompressedStore.readShort(actData, iPC + 6);
                            unit.frameWidth = CompressedStore.readShort(actData, iPC + 8);
                            unit.frameHeight = CompressedStore.readShort(actData, iPC + 10);
                            unit.scriptPos += 12;
                            unit.drawMode = 8;
                            break;
                        // End of frame: steps past this instruction so the next run resumes after
                        // it, once delay calls have passed.
                        case 127:
                            unit.countdown = unit.delay;
                            unit.scriptPos += 2;
                            running = false;
                            break;
                        // Unknown opcode: rewinds to the script start and ends the tick.
                        default:
                            unit.scriptPos = 0;
                            running = false;
                            break;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("get_act(...) 解碼錯誤!! Act( " + unit.actId + "," + unit.sequence + " )");
        }
        return true;
    }

    /**
     * Runs with the shared defaultState, so movement instructions take effect.
     */
    final boolean runNext(UnitData unit) {
        return runScript(unit, defaultState);
    }

    /**
     * Runs without an actor, so movement instructions are skipped.
     */
    final boolean runSimple(UnitData unit) {
        return runScript(unit, null);
    }

    /**
     * Returns the unit to the unloaded state: a zero scriptStart forces a table lookup, and
     * clearing next discards any chained child.
     */
    static void resetAct(UnitData unit) {
        unit.actId = 0;
        unit.sequence = 0;
        unit.transform = 0;
        unit.drawMode = 0;
        unit.imageId = 0;
        unit.frameIndex = 0;
        unit.frameWidth = 0;
        unit.frameHeight = 0;
        unit.offsetX = 0;
        unit.offsetY = 0;
        unit.speedX = 0;
        unit.speedY = 0;
        unit.delay = 0;
        unit.countdown = 0;
        unit.sourceX = 0;
        unit.sourceY = 0;
        unit.moveX = 0;
        unit.moveY = 0;
        unit.loadedActId = 0;
        unit.loadedSequence = 0;
        unit.scriptStart = 0;
        unit.scriptPos = 0;
        unit.next = null;
    }
}
