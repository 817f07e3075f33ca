package Heroes;

import sony20.CompressedStore;

final class ActScriptRunner {
    CompressedStore loader;
    static ActorState defaultState;
    static byte[][] actCache;

    static {
        defaultState = new ActorState();
        actCache = new byte[8][];
    }

    final boolean runScript(UnitData unit, ActorState actor) {
        try {
            if (unit == null) {
                return false;
            }
            int key = unit.posX & 0x7f;
            if (key == 0) {
                return false;
            } else {
                if (unit.posX != unit.level || unit.posY != unit.xp) {
                    int backupX = unit.posX;
                    int backupY = unit.posY;
                    resetAct(unit);
                    unit.posX = backupX;
                    unit.posY = backupY;
                }
                unit.level = unit.posX;
                unit.xp = unit.posY;
                if (unit.next != null) {
                    runSimple(unit.next);
                }
                int fileIdx = (unit.posX >> 7) + 1;
                if (actCache[fileIdx - 1] == null) {
                    StringBuffer sb = new StringBuffer();
                    sb = sb.append("/ACT");
                    sb = sb.append(fileIdx);
                    sb = sb.append(".bin");
                    actCache[fileIdx - 1] = loader.readResource(sb.toString());
                }
                byte[] actData = actCache[fileIdx - 1];
                if (unit.maxHp == 0) {
                    int tableOffset = 2 + (CompressedStore.unsignedShort(CompressedStore.readShort(actData, 0)) << 1) + CompressedStore.unsignedShort(CompressedStore.readShort(actData, 2 + (key << 1)));
                    unit.maxHp = tableOffset + CompressedStore.unsignedShort(CompressedStore.readShort(actData, tableOffset + (unit.posY << 1)));
                    if (unit.maxHp == 0) {
                        unit.hp = 0;
                        return false;
                    }
                    unit.hp = 0;
                }
                if (unit.frame > 0) {
                    unit.frame--;
                    return true;
                }
                boolean flag = true;
                while (flag) {
                    int iPC = unit.maxHp + unit.hp;
                    byte[] buffer = actData;
                    byte opcode = buffer[iPC];
                    if (opcode == 119) {
                        unit.frame = unit.flags;
                        unit.hp = 0;
                        flag = false;
                    } else if (opcode == 113) {
                        unit.frame--;
                        if (unit.frame <= 0) {
                            unit.frame = unit.flags;
                            unit.dirX |= 1;
                            flag = false;
                        }
                    } else if (opcode == 112) {
                        unit.frame = unit.flags;
                        unit.posY = buffer[iPC + 2];
                        unit.hp = 0;
                        unit.dirX |= 1;
                        flag = false;
                    } else switch (opcode) {
                        case 3:
                            unit.defense = CompressedStore.readShort(buffer, iPC + 2);
                            unit.shadow = (short) CompressedStore.unsignedByte(buffer[iPC + 4]);
                            unit.rangeB = (short) CompressedStore.unsignedByte(buffer[iPC + 5]);
                            unit.hp += 6;
                            unit.dirX &= ~8;
                            break;
                        case 4:
                            unit.animId = (short) CompressedStore.unsignedByte(buffer[iPC + 2]);
                            unit.hp += 3;
                            break;
                        case 5:
                            unit.flags = buffer[iPC + 2];
                            unit.frame = unit.flags;
                            unit.hp += 3;
                            break;
                        case 6:
                            unit.width = CompressedStore.readShort(buffer, iPC + 2);
                            unit.height = CompressedStore.readShort(buffer, iPC + 4);
                            unit.hp += 6;
                            break;
                        case 9:
                            if (actor != null) {
                                unit.dirY = buffer[iPC + 2];
                                unit.state = buffer[iPC + 3];
                                actor.deltaX += unit.dirY;
                                actor.deltaY += unit.state;
                            }
                            unit.hp += 4;
                            break;
                        case 11:
                            unit.defense = buffer[iPC + 2];
                            unit.defense += 1000;
                            unit.shadow = (short) CompressedStore.unsignedByte(buffer[iPC + 3]);
                            unit.rangeB = (short) CompressedStore.unsignedByte(buffer[iPC + 4]);
                            unit.hp += 5;
                            break;
                        case 12:
                            unit.defense = buffer[iPC + 2];
                            unit.defense += 2000;
                            unit.shadow = buffer[iPC + 3];
                            unit.rangeB = buffer[iPC + 4];
                            unit.hp += 5;
                            break;
                        case 15:
                            if (unit.next == null) {
                                unit.next = new UnitData();
                                unit.next.posX = CompressedStore.readShort(buffer, iPC + 2);
                                unit.next.posY = buffer[iPC + 4];
                                unit.next.speedX = (short) buffer[iPC + 5];
                                unit.next.speedY = (short) buffer[iPC + 6];
                                runSimple(unit.next);
                            }
                            unit.hp += 7;
                            break;
                        case 16:
                            unit.dirX |= 0x20;
                            unit.hp += 2;
                            break;
                        case 20:
                            unit.attack = 0;
                            unit.hp += 2;
                            break;
                        case 21:
                            unit.attack = 2;
                            unit.hp += 2;
                            break;
                        case 30:
                            unit.dirX &= ~2;
                            unit.hp += 2;
                            break;
                        case 31:
                            unit.dirX = 2;
                            unit.hp += 2;
                            break;
                        case 32:
                            unit.defense = CompressedStore.readShort(buffer, iPC + 2);
                            unit.timer = CompressedStore.readShort(buffer, iPC + 4);
                            unit.rangeA = CompressedStore.readShort(buffer, iPC + 6);
                            unit.shadow = CompressedStore.readShort(buffer, iPC + 8);
                            unit.rangeB = CompressedStore.readShort(buffer, iPC + 10);
                            unit.hp += 12;
                            unit.dirX = 8;
                            break;
                        case 127:
                            unit.frame = unit.flags;
                            unit.hp += 2;
                            flag = false;
                            break;
                        default:
                            unit.hp = 0;
                            flag = false;
                            break;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("get_act(...) 解碼錯誤!! Act( " + unit.posX + "," + unit.posY + " )");
        }
        return true;
    }

    final boolean runNext(UnitData unit) {
        return runScript(unit, defaultState);
    }

    final boolean runSimple(UnitData unit) {
        return runScript(unit, null);
    }

    static void resetAct(UnitData unit) {
        unit.posX = 0;
        unit.posY = 0;
        unit.attack = 0;
        unit.dirX = 0;
        unit.defense = 0;
        unit.animId = 0;
        unit.shadow = 0;
        unit.rangeB = 0;
        unit.width = 0;
        unit.height = 0;
        unit.speedX = 0;
        unit.speedY = 0;
        unit.flags = 0;
        unit.frame = 0;
        unit.timer = 0;
        unit.rangeA = 0;
        unit.dirY = 0;
        unit.state = 0;
        unit.level = 0;
        unit.xp = 0;
        unit.maxHp = 0;
        unit.hp = 0;
        unit.next = null;
    }
}
