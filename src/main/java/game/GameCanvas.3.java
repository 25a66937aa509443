package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public class GameCanvas
        extends FullCanvas {
    int[][] levelLayout;
    boolean stateFlag;
    int numLoops;
    int[] levelWormSize;
    int spriteTickAI;
    int movementMask;
    int keysPressed;
    int LEVEL_W_INT;
    int[] levelWormSFX;
    int[] tweenIndex;
    int[] car;
    int[] driverToControlIndex;
    int WINNER;
    int[] defaultItemID;
    int[] findBlock;
    static final byte[][] pickupChoiceProbability;
    Random r;
    int flicker;
    byte[] levelLookUp;
    int[] spawn_objectW;
    int v_NumbersSpacing;
    static final int[] VOL_RANGE_SFX = {0, 50, 70, 99};
    byte[] levelRoad;
    int[] matchGenre;
    int[] groupSteer;

    // Advances one car by a tick: pickups, steering, speed, track features and collisions
    // with the cars of lower index. Each car's record in car is 19 ints long; speed is
    // non-zero for computer-driven cars.
    void updateSprite(int id, int speed) {
        // car[num] is the record's type, indexing matchGenre pairs (step, cap) and levelLayout.
        int num = id * 19;
        // While 0x40 is set, the low byte of car[16] counts ticks down and the bits above it hold
        // the item shown. At zero the item is fixed and 0x80 marks it as held.
        if ((car[num + 9] & 0x40) != 0) {
            if ((car[num + 16] & 0xFF) == 0) {
                car[num + 9] &= ~0x40;
                car[num + 9] |= 0x80;
                int itemType;
                // itemType is this car's position among the four ids in defaultItemID, or 4 if it
                // is absent. Computer cars always use row 4, so pickupChoiceProbability needs 5
                // rows of 5.
                for (itemType = 0; itemType < 4 && defaultItemID[itemType] != id; itemType++) {
                }
                if (speed != 0) {
                    itemType = 4;
                }
                byte maxChance = 0;
                for (int j = 0; j < 5; j++) {
                    if (pickupChoiceProbability[itemType][j] > maxChance) {
                        maxChance = pickupChoiceProbability[itemType][j];
                    }
                }
                // randID lies in 0 to maxChance - 1, so the largest weight always passes the test
                // below and noAssigned is at least 1. A row of all zeros makes the modulo divide
                // by zero and throws ArithmeticException.
                int randID = Math.abs(r.nextInt()) % maxChance;
                int noAssigned = 0;
                // Collects every slot whose weight exceeds randID, then picks one of them evenly.
                // With weights {10, 0, 5, 0, 0}, randID 7 leaves slot 0 alone and randID 3 leaves
                // slots 0 and 2. tweenIndex needs room for 5 entries.
                for (int index = 0; index < 5; index++) {
                    if (randID < pickupChoiceProbability[itemType][index]) {
                        tweenIndex[noAssigned++] = index;
                    }
                }
                car[num + 16] = ((tweenIndex[Math.abs(r.nextInt()) % noAssigned]) << 8);
            } else {
                car[num + 16]--;
                // Rolls the shown item forward by 1 to 3 places, wrapping within 0-4. The
                // decrement above only touches the low byte, since it is non-zero here.
                int newNum = (((car[num + 16] >> 8) + (1 + Math.abs(r.nextInt()) % 3)) % 5);
                car[num + 16] &= 0x00FF;
                car[num + 16] |= (newNum << 8);
            }
        }
        // Position before this tick's movement. The bump code compares these to tell whether two
        // cars met nose to tail or side by side.
        car[num + 13] = car[num + 1];
        car[num + 14] = car[num + 3];
        if (speed == 0) {
            if (car[num + 6] <= 0) {
                car[num + 9] &= ~0x20;
            }
            // Flag 0x20 is set by input bit 4, or by a side bit with car[6] under 1024. Bit 8
            // brakes by 128 only when neither applies.
            if ((movementMask & 4) == 0 && ((movementMask & 3) == 0 || car[num + 6] >= 1024)) {
                if ((movementMask & 8) != 0) {
                    car[num + 6] -= 128;
                }
            } else {
                car[num + 9] |= 0x20;
            }
            if ((movementMask & 1) != 0) {
                car[num + 4] -= matchGenre[car[num] << 1];
            } else if ((movementMask & 2) != 0) {
                car[num + 4] += matchGenre[car[num] << 1];
            }
            // levelLayout[type] gives the gain per 64 of car[6]. Past the table's end, car[6] is
            // left unchanged.
            if ((movementMask & 8) == 0 && (car[num + 9] & 0x20) != 0 && car[num + 6] >= 0 && (car[num + 6] >> 6) < levelLayout[car[num]].length) {
                car[num + 6] += levelLayout[car[num]][car[num + 6] >> 6];
            }
            // Input 0x10 uses the held item. During flicker, only the 0x800 holder may.
            if ((keysPressed & 0x10) != 0 && (car[num + 9] & 0x80) != 0 && (flicker == 0 || (car[num + 9] & 0x800) != 0)) {
                car[num + 9] |= 0x100;
            }
        } else if ((car[num + 9] & 0x4004) == 0) {
            int throttleMode = 0;
            boolean chaseFound = false;
            int destX = car[num + 1];
            // Applies only with 0x8000 set and while behind car 0 on car[8].
            if ((car[num + 9] & 0x8000) != 0 && car[num + 8] < car[8]) {
                int dIndex;
                for (dIndex = 0; dIndex < 12 && driverToControlIndex[dIndex] != id; dIndex++) {
                }
                // Moves to the entry before this car, skipping those with car[3] at
                // Integer.MIN_VALUE, flag 4 and a higher car[6].
                dIndex--;
                for (; dIndex >= 0 && car[driverToControlIndex[dIndex] * 19 + 3] == Integer.MIN_VALUE
                        && (car[driverToControlIndex[dIndex] * 19 + 9] & 4) != 0
                        && car[num + 6] < car[driverToControlIndex[dIndex] * 19 + 6]; dIndex--) {
                }
                if (dIndex >= 0) {
                    int oID = driverToControlIndex[dIndex] * 19;
                    // A type 134 car less than 17920 ahead, inside an x box widened by 3456 each
                    // side, is passed by aiming 13824 to one side. The aim switches sides when it
                    // would cross the 24-unit edge margin.
                    if (car[oID] == 134 && car[num + 8] + 15360 > car[oID + 8] - 2560
                            && car[num + 1] - 3328 - 3456 < car[oID + 1] - 3328 + 6912
                            && car[num + 1] - 3328 + 6912 + 3456 > car[oID + 1] - 3328) {
                        chaseFound = true;
                        if (car[num + 1] < car[oID + 1]) {
                            destX = car[oID + 1] - 6912 - 6912;
                            if ((destX >> 8) < -(LEVEL_W_INT / 2) + 24) {
                                destX = car[oID + 1] + 6912 + 6912;
                            }
                        } else {
                            destX = car[oID + 1] + 6912 + 6912;
                            if ((destX >> 8) > LEVEL_W_INT / 2 - 24) {
                                destX = car[oID + 1] - 6912 - 6912;
                            }
                        }
                    }
                }
                if (chaseFound == false) {
                    int wormIndex;
                    // Scans pairs from the end for the last one starting at most 60 units (15360
                    // >> 8) ahead. This relies on the pairs being sorted by start.
                    for (wormIndex = levelWormSFX.length - 2; wormIndex >= 0 && levelWormSFX[wormIndex] > ((car[num + 3] + 15360) >> 8); wormIndex -= 2) {
                    }
                    // levelWormSize holds, per pair, the tick from which that feature is active.
                    // It is active once that tick is not after spriteTickAI.
                    if (wormIndex >= 0 && levelWormSize[wormIndex >> 1] - spriteTickAI <= 0 && levelWormSFX[wormIndex] > (car[num + 3] >> 8)) {
                        // Each feature is a pair in levelWormSFX. The first int is a start in
                        // units (position >> 8). The second packs a signed x start in bits 24-31,
                        // a type in bits 16-23, a width in bits 8-15 and a length in bits 0-7. The
                        // arithmetic shift keeps the x start's sign.
                        int worm_startX = (levelWormSFX[wormIndex + 1] >> 24) << 8;
                        if (((levelWormSFX[wormIndex + 1] >> 16) & 0xFF) == 6) {
                            // The width byte sits in bits 8-15. Shifting right by 1 and masking
                            // with 0x7F80 gives width << 7, which is half the width in x's 8-bit
                            // fixed point, so destX lands mid-feature. A width of 40 gives 5120,
                            // which is 20 units past the start.
                            destX = worm_startX + ((levelWormSFX[wormIndex + 1] >> 1) & 0x7F80);
                            chaseFound = true;
                        } else if (((levelWormSFX[wormIndex + 1] >> 16) & 0xFF) == 127) {
                            destX = worm_startX;
                            chaseFound = true;
                        }
                    }
                }
            }
            if (chaseFound == false) {
                int dIndex;
                for (dIndex = 0; dIndex < 4 && findBlock[dIndex] != id; dIndex++) {
                }
                dIndex--;
                for (; dIndex >= 0 && (car[findBlock[dIndex] * 19 + 9] & 4) != 0 && car[num + 6] < car[findBlock[dIndex] * 19 + 6]; dIndex--) {
                }
                if (dIndex >= 0) {
                    int oID = findBlock[dIndex] * 19;
                    if ((car[num + 9] & 0x800) == 0) {
                        if (car[num + 8] + 15360 > car[oID + 8] - 2560
                                && car[num + 1] - 3328 - 3456 < car[oID + 1] - 3328 + 6912
                                && car[num + 1] - 3328 + 6912 + 3456 > car[oID + 1] - 3328) {
                            chaseFound = true;
                            if (car[num + 1] < car[oID + 1]) {
                                destX = car[oID + 1] - 6912 - 6912;
                                if ((destX >> 8) < -(LEVEL_W_INT / 2) + 24) {
                                    destX = car[oID + 1] + 6912 + 6912;
                                }
                            } else {
                                destX = car[oID + 1] + 6912 + 6912;
                                if ((destX >> 8) > LEVEL_W_INT / 2 - 24) {
                                    destX = car[oID + 1] - 6912 - 6912;
                                }
                            }
                        }
                    } else if (oID != 0 && car[num + 8] + 15360 > car[oID + 8] - 2560) {
                        chaseFound = true;
                        destX = car[oID + 1];
                    }
                }
            }
            if (chaseFound == false && (car[num + 9] & 0x10000) != 0) {
                // Reads the curve of the current segment in its first half, and of the next one in
                // its second half. A curve above 9 or below -9 moves the target to 36 units from
                // that side's edge.
                if ((car[num + 8] & 0xFF00) < 0x8000) {
                    if (levelRoad[(car[num + 8] >> 16) % levelRoad.length] > 9) {
                        destX = (LEVEL_W_INT / 2 - 36) << 8;
                    } else if (levelRoad[(car[num + 8] >> 16) % levelRoad.length] < -9) {
                        destX = -(LEVEL_W_INT / 2 - 36) << 8;
                    }
                } else if (levelRoad[((car[num + 8] + (1 << 16)) >> 16) % levelRoad.length] > 9) {
                    destX = (LEVEL_W_INT / 2 - 36) << 8;
                } else if (levelRoad[((car[num + 8] + (1 << 16)) >> 16) % levelRoad.length] < -9) {
                    destX = -(LEVEL_W_INT / 2 - 36) << 8;
                }
                if (car[num + 6] != 0) {
                    // Ticks left before the next half-segment boundary at the current car[6]. A
                    // segment spans 1 << 16, so half is 0x8000. The steering change is spread over
                    // those ticks.
                    int dist = (0x8000 - (car[num + 8] & 0x7FFF)) / car[num + 6];
                    if (dist != 0) {
                        car[num + 4] += (destX - car[num + 1]) / dist;
                    }
                }
                // Resets destX to x so the step below only keeps the car 24 units inside the
                // edges.
                destX = car[num + 1];
            }
            // Steps sideways toward destX. When destX equals x, it only pushes back from
            // ±(LEVEL_W_INT / 2 - 24) units.
            if (destX >= car[num + 1] && (car[num + 1] >> 8) <= LEVEL_W_INT / 2 - 24) {
                if (destX > car[num + 1] || (car[num + 1] >> 8) < -(LEVEL_W_INT / 2) + 24) {
                    car[num + 4] += matchGenre[car[num] << 1];
                }
            } else {
                car[num + 4] -= matchGenre[car[num] << 1];
            }
            if ((throttleMode == 0 || (throttleMode == 1 && car[num + 6] < 1024)) && car[num + 6] >= 0 && (car[num + 6] >> 6) < levelLayout[car[num]].length) {
                car[num + 6] += levelLayout[car[num]][car[num + 6] >> 6];
            }
            // Math.abs(nextInt()) exceeds 1 << 28 on about seven draws in eight.
            if (car[num + 17] == -1 && (Math.abs(r.nextInt()) > 1 << (16 + 12)) && (car[num + 9] & 0x80) != 0 && (flicker == 0 || (car[num + 9] & 0x800) != 0)) {
                car[num + 9] |= 0x100;
            }
        }
        if ((car[num + 9] & 0x6000) != 0) {
            car[num + 5] = car[num + 4] = car[num + 6] = 0;
        }
        // A 0x100 request acts only while 0x2000 and 0x4000 are clear. It clears 0x100 and 0x80
        // even when no slot is free below.
        if ((car[num + 9] & 0x6100) == 0x100) {
            car[num + 9] &= ~0x180;
            if ((car[num + 16] >> 8) == 0) {
                car[num + 9] |= 0x200;
                car[num + 11] = 3 << 4;
            } else if ((car[num + 16] >> 8) == 2) {
                // Only one of cars 0-3 holds 0x800 at a time.
                for (int index = 0; index < 4; index++) {
                    car[index * 19 + 9] &= ~0x800;
                }
                car[num + 9] |= 0x800;
                flicker = (3 << 4) * 3 / 2;
                if (id != WINNER && numLoops == 0) {
                    playSound((byte) 2, 1, VOL_RANGE_SFX[v_NumbersSpacing], 1);
                }
            } else if ((car[num + 16] >> 8) == 3) {
                car[num + 9] |= 0x1000;
                car[num + 12] = (3 << 4) * 2;
                if (id == WINNER && numLoops == 0) {
                    playSound((byte) 2, 1, VOL_RANGE_SFX[v_NumbersSpacing], 1);
                }
            } else if ((car[num + 16] >> 8) == 1 || (car[num + 16] >> 8) == 4) {
                int id2;
                // Slots 4-11 are free when car[3] is Integer.MIN_VALUE. With none free, nothing
                // spawns.
                for (id2 = 4; id2 < 12 && car[id2 * 19 + 3] != Integer.MIN_VALUE; id2++) {
                }
                if (id2 < 12) {
                    car[id2 * 19 + 1] = car[num + 1];
                    car[id2 * 19 + 2] = car[id2 * 19 + 4] = car[id2 * 19 + 5] = car[id2 * 19 + 6] = car[id2 * 19 + 9] = car[id2 * 19 + 10] = car[id2 * 19 + 11] = car[id2 * 19 + 12] = car[id2 * 19 + 13] = car[id2 * 19 + 14] = car[id2 * 19 + 15] = car[id2 * 19 + 16] = 0;
                    int dist;
                    if ((car[num + 16] >> 8) == 4) {
                        car[id2 * 19] = 134;
                        car[id2 * 19 + 10] = 360;
                        dist = -3072;
                    } else {
                        car[id2 * 19] = 142;
                        car[id2 * 19 + 10] = 72;
                        car[id2 * 19 + 2] = (1 << 8);
                        car[id2 * 19 + 6] = 3584;
                        dist = 3072;
                    }
                    // Offsets from the wrapped position. car[8] is kept non-negative by adding one
                    // track length (levelRoad.length << 16, e.g. 6,553,600 for 100 segments).
                    dist += car[num + 3];
                    if (dist < 0) {
                        dist += (levelRoad.length << 16);
                    }
                    car[id2 * 19 + 8] = dist;
                    car[id2 * 19 + 3] = (dist + (levelRoad.length << 16)) % (levelRoad.length << 16);
                }
            }
        }
        // Flags 0x1, 0x2, 0x10 and 0x400 report only this tick and are set again further down.
        car[num + 9] &= ~0x413;
        if ((car[num + 9] & 0x1000) != 0) {
            car[num + 12]--;
            if (car[num + 12] < 0) {
                car[num + 12] = 0;
                car[num + 9] &= ~0x1000;
            }
        }
        if ((car[num + 9] & 0x4000) != 0) {
            car[num + 10]--;
            if (car[num + 10] < 0) {
                car[num + 10] = 0;
                car[num + 9] &= ~0x4000;
            }
        }
        if ((car[num + 9] & 4) == 0) {
            byte ground = levelLookUp[(car[num + 3] >> 16) % levelRoad.length];
            // LEVEL_W_INT << 7 is half the road width in x's fixed point. More than 3072 beyond
            // it, a ground byte with 32 in bits 5-7 (negative side) or 1 in bits 0-2 (positive
            // side) stops the car with flag 4.
            if ((car[num + 1] < -(LEVEL_W_INT << 7) - 3072 && (ground & 0xE0) == 32) || (car[num + 1] > (LEVEL_W_INT << 7) + 3072 && (ground & 7) == 1)) {
                car[num + 10] = 0;
                car[num + 6] = car[num + 4] = 0;
                car[num + 9] |= 4;
                if (id == WINNER && numLoops == 0) {
                    playSound((byte) 2, 1, VOL_RANGE_SFX[v_NumbersSpacing], 1);
                }
            }
        } else {
            car[num + 6] = car[num + 4] = 0;
            car[num + 9] &= ~0x1210;
            // Without 8, the car recovers after more than 6 ticks, centred and frozen by 0x4000.
            // With 8 set, it recovers once landed after more than 2 ticks.
            if ((car[num + 9] & 8) == 0) {
                if (car[num + 10] > 6) {
                    car[num + 1] = 0;
                    car[num + 9] &= ~4;
                    car[num + 9] |= 0x4000;
                    car[num + 10] = 12;
                }
            } else {
                if ((car[num + 10] > 2) && (car[num + 2] == 0)) {
                    car[num + 9] &= ~0xC;
                    car[num + 9] |= 0x4000;
                    car[num + 10] = 12;
                }
            }
            car[num + 10]++;
        }
        if (id != 0) {
            if (car[num + 2] <= 0) {
                // Only on the ground, computer cars ease toward car 0. More than 24576 (192 << 7)
                // ahead, they slow to 1920. As far behind, they rise to 2560. Otherwise they
                // settle at 2048.
                if (car[num + 8] - (192 << 7) > car[8]) {
                    if (car[num + 6] > 1920) {
                        car[num + 6] -= 64;
                    }
                } else if (car[num + 8] < car[8] - (192 << 7)) {
                    if (car[num + 6] < 2560) {
                        car[num + 6] += 32;
                    }
                } else {
                    if (car[num + 6] > 2048) {
                        car[num + 6] -= 64;
                    }
                }
            }
            // Holds car[6] at 3072 and burns the timer 2 per tick, so 48 lasts 24 ticks. Car 0
            // gets 3584 for 48 ticks below.
            if ((car[num + 9] & 0x204) == 0x200) {
                car[num + 6] = 3072;
                car[num + 11] -= 2;
                if (car[num + 11] < 0) {
                    car[num + 11] = 0;
                    car[num + 9] &= ~0x200;
                } else {
                    car[num + 9] |= 0x400;
                }
            }
        } else {
            if (car[num + 6] > groupSteer[car[num]]) {
                car[num + 6] -= 32;
            }
            if ((car[num + 9] & 0x204) == 0x200) {
                car[num + 6] = 3584;
                car[num + 11]--;
                if (car[num + 11] < 0) {
                    car[num + 11] = 0;
                    car[num + 9] &= ~0x200;
                } else {
                    car[num + 9] |= 0x400;
                }
            }
        }
        if (car[num + 6] < 0) {
            car[num + 6] = 0;
        }
        // Sideways speed is limited to four times car[6], so a stopped car gets none.
        if (Math.abs(car[num + 4]) > car[num + 6] * 4) {
            if (car[num + 4] < 0) {
                car[num + 4] = -car[num + 6] * 4;
            } else {
                car[num + 4] = car[num + 6] * 4;
            }
        }
        // Damps by a quarter each tick, so 100 becomes 75, before the type's cap from the odd
        // entry of matchGenre.
        car[num + 4] -= (car[num + 4] >> 2);
        if (Math.abs(car[num + 4]) > matchGenre[(car[num] << 1) + 1]) {
            if (car[num + 4] < 0) {
                car[num + 4] = -matchGenre[(car[num] << 1) + 1];
            } else {
                car[num + 4] = matchGenre[(car[num] << 1) + 1];
            }
        }
        // Curve drift scales with car[6]: a curve of 12 at 2048 gives 1536. During flicker, cars
        // without 0x800 move and drift at half.
        int newSlice = (levelRoad[(car[num + 3] >> 16) % levelRoad.length] * car[num + 6]) / 16;
        if ((car[num + 9] & 0x800) == 0 && flicker != 0) {
            car[num + 1] += car[num + 4] >> 1;
            newSlice >>= 1;
        } else {
            car[num + 1] += car[num + 4];
        }
        car[num + 7] = car[num + 4];
        // Computer cars with 0x20000 ignore the curve, and car[7] reports it while they have no
        // sideways speed.
        if (speed != 0 && (car[num + 9] & 0x20000) != 0) {
            if (car[num + 4] == 0) {
                car[num + 7] = newSlice;
            }
        } else {
            car[num + 1] -= newSlice;
        }
        if (Math.abs(car[num + 1]) > (LEVEL_W_INT / 2 + 36) << 8) {
            if (car[num + 1] > 0) {
                car[num + 1] = (LEVEL_W_INT / 2 + 36) << 8;
                if (car[num + 4] > 0) {
                    car[num + 4] = 0;
                }
            } else {
                car[num + 1] = -((LEVEL_W_INT / 2 + 36) << 8);
                if (car[num + 4] < 0) {
                    car[num + 4] = 0;
                }
            }
        }
        if (car[num + 2] == 0 && ((newSlice > 0 && car[num + 4] > (matchGenre[car[num] << 1] << 1) && newSlice > (car[num + 4] >> 1)) || (newSlice < 0 && car[num + 4] < -(matchGenre[car[num] << 1] << 1) && newSlice < (car[num + 4] >> 1)))) {
            car[num + 9] |= 1;
            car[num + 6] -= 64;
        }
        if (Math.abs(car[num + 1] >> 7) > LEVEL_W_INT) {
            car[num + 9] |= 2;
            if (car[num + 6] > 768) {
                car[num + 6] -= 128;
            }
        }
        if (car[num + 6] < 0) {
            car[num + 6] = 0;
        }
        // Gravity takes 768 per tick. On landing, vertical speed reverses at half. A start of 3328
        // gives heights 2560, 4352, 5376, 5632, then falls.
        car[num + 5] -= 768;
        car[num + 2] += car[num + 5];
        if (car[num + 2] < 0) {
            car[num + 2] = 0;
            car[num + 5] = -car[num + 5] / 2;
        }
        if (car[num + 2] <= 0 && ((car[num + 9] & 0x800) == 0 && flicker != 0)) {
            car[num + 8] += car[num + 6] >> 1;
        } else {
            car[num + 8] += car[num + 6];
        }
        // Wraps car[8] into one track length. Values down to minus one length still map into
        // range.
        car[num + 3] = (car[num + 8] + (levelRoad.length << 16)) % (levelRoad.length << 16);
        int index;
        // Finds the last feature starting at most 10 units (2560 >> 8) ahead, then walks back
        // while its end lies past 10 units behind.
        for (index = levelWormSFX.length - 2; (index >= 0) && (levelWormSFX[index] > ((car[num + 3] + 2560) >> 8)); index -= 2) {
        }
        for (; index >= 0 && levelWormSFX[index] + (levelWormSFX[index + 1] & 0xFF) > ((car[num + 3] - 2560) >> 8); index -= 2) {
            if ((levelWormSize[index >> 1] - spriteTickAI) <= 0) {
                int worm_startX = (levelWormSFX[index + 1] >> 24) << 8;
                int worm_type = (levelWormSFX[index + 1] >> 16) & 0xFF;
                int worm_width;
                if (worm_type == 5) {
                    worm_startX = (-LEVEL_W_INT / 2) << 8;
                    worm_width = LEVEL_W_INT;
                } else if (worm_type == 6) {
                    worm_width = (levelWormSFX[index + 1] >> 8) & 0xFF;
                } else {
                    worm_width = spawn_objectW[worm_type];
                }
                worm_width <<= 8;
                if (worm_type == 5) {
                    // Entering the full-width type 5 on the ground within its first quarter
                    // launches the car at 13 << 8 with car[6] at least 2560.
                    if (car[num + 1] - 3328 < worm_startX + worm_width && car[num + 1] - 3328 + 6912 > worm_startX && car[num + 2] == 0 && (car[num + 3] >> 8) < levelWormSFX[index] + (levelWormSFX[index + 1] & 0xFF) / 4) {
                        if (car[num + 6] < 2560) {
                            car[num + 6] = 2560;
                        }
                        car[num + 5] = (13 << 8);
                    } else if (car[num + 2] == 0) {
                        // Past the first quarter on the ground, the car is pulled back to the
                        // quarter point and stopped. After more than 6 ticks it is placed 20 units
                        // past the end. car[8] keeps its whole track lengths.
                        if ((car[num + 9] & 4) == 0) {
                            if ((car[num + 3] >> 8) < levelWormSFX[index] + (levelWormSFX[index + 1] & 0xFF) / 4) {
                                car[num + 3] = (levelWormSFX[index] + (levelWormSFX[index + 1] & 0xFF) / 4) << 8;
                                car[num + 8] = ((car[num + 8]) / (levelRoad.length << 16)) * (levelRoad.length << 16) + car[num + 3];
                            }
                            car[num + 10] = 0;
                            car[num + 6] = car[num + 4] = 0;
                            car[num + 9] &= ~0x1218;
                            car[num + 9] |= 4;
                            if (id == WINNER && numLoops == 0) {
                                playSound((byte) 2, 1, VOL_RANGE_SFX[v_NumbersSpacing], 1);
                            }
                        } else {
                            car[num + 6] = car[num + 4] = 0;
                            if (car[num + 10] > 6) {
                                car[num + 3] = (((levelWormSFX[index] + (levelWormSFX[index + 1] & 0xFF)) << 8) + 2560 + 2560);
                                car[num + 8] = ((car[num + 8]) / (levelRoad.length << 16)) * (levelRoad.length << 16) + car[num + 3];
                                car[num + 1] = 0;
                                car[num + 9] &= ~4;
                                car[num + 9] |= 0x4000;
                                car[num + 10] = 12;
                            }
                            car[num + 10]++;
                        }
                    }
                } else if (car[num + 1] - 3328 < worm_startX + worm_width && car[num + 1] - 3328 + 6912 > worm_startX) {
                    // Any hit other than type 5 ends the scan, so only the nearest counts.
                    if (worm_type == 6) {
                        if (car[num + 2] == 0) {
                            car[num + 6] = 4096;
                            car[num + 9] |= 0x400;
                        }
                        break;
                    }
                    // Only a car neither cycling nor holding an item takes it, starting a 12-tick
                    // cycle.
                    if (worm_type == 127 && (car[num + 9] & 0xC0) == 0) {
                        // Disables this feature for every car for 48 ticks.
                        levelWormSize[index >> 1] = spriteTickAI + (3 << 4);
                        car[num + 9] |= 0x40;
                        car[num + 16] = 3 * 4;
                        if (id == WINNER && numLoops == 0) {
                            playSound((byte) 1, 1, VOL_RANGE_SFX[v_NumbersSpacing], 1);
                        }
                    }
                    break;
                }
            }
        }
        // Each pair is tested only from the higher id. Cars overlap when within 5120 along the
        // track and 6912 across it, and neither has 0x4 or 0x4000.
        for (int i = 0; i < id; i++) {
            if ((car[num + 9] & 0x4004) == 0 && (car[i * 19 + 9] & 0x4004) == 0
                    && car[num + 3] + 2560 > car[i * 19 + 3] - 2560
                    && car[num + 3] - 2560 < car[i * 19 + 3] + 2560
                    && car[num + 1] - 3328 < car[i * 19 + 1] - 3328 + 6912
                    && car[num + 1] - 3328 + 6912 > car[i * 19 + 1] - 3328) {
                // During flicker, the 0x800 holder knocks the other car over. If only the victim
                // holds 0x1000, that is spent and the knock lands on the holder instead. If both
                // hold 0x1000, both lose it and the victim is still knocked.
                if (((flicker) != 0) && ((car[num + 9] & 0x800) != (car[i * 19 + 9] & 0x800))) {
                    if ((car[num + 9] & 0x800) != 0) {
                        if (((car[i * 19 + 9] & 0x1000) != 0) && (((car[i * 19 + 9] & 0x1000) == 0) || ((car[num + 9] & 0x1000) == 0))) {
                            car[i * 19 + 9] &= ~0x1000;
                            car[num + 6] = car[num + 4] = 0;
                            car[num + 9] |= 0xC;
                            car[num + 10] = 0;
                            car[num + 5] = 3328;
                        } else {
                            if ((car[i * 19 + 9] & 0x1000) != 0) {
                                car[num + 9] &= ~0x1000;
                                car[i * 19 + 9] &= ~0x1000;
                            }
                            car[i * 19 + 6] = car[i * 19 + 4] = 0;
                            car[i * 19 + 9] |= 0xC;
                            car[i * 19 + 10] = 0;
                            car[i * 19 + 5] = 3328;
                        }
                    } else if (((car[num + 9] & 0x1000) != 0) && (((car[num + 9] & 0x1000) == 0) || ((car[i * 19 + 9] & 0x1000) == 0))) {
                        car[num + 9] &= ~0x1000;
                        car[i * 19 + 6] = car[i * 19 + 4] = 0;
                        car[i * 19 + 9] |= 0xC;
                        car[i * 19 + 10] = 0;
                        car[i * 19 + 5] = 3328;
                    } else {
                        if ((car[num + 9] & 0x1000) != 0) {
                            car[i * 19 + 9] &= ~0x1000;
                            car[num + 9] &= ~0x1000;
                        }
                        car[num + 6] = car[num + 4] = 0;
                        car[num + 9] |= 0xC;
                        car[num + 10] = 0;
                        car[num + 5] = 3328;
                    }
                } else {
                    car[num + 9] |= 0x10;
                    car[i * 19 + 9] |= 0x10;
                    int chkX;
                    // chkX bit 1 means the pair already overlapped sideways last tick, so the
                    // contact is nose to tail. Bit 2 means they did not, so it is side to side.
                    // Both bits are set when they overlapped both ways.
                    if ((car[num + 13] - 3328 < car[i * 19 + 13] - 3328 + 6912) && (car[num + 13] - 3328 + 6912 > car[i * 19 + 13] - 3328)) {
                        if ((car[num + 14] + 2560 > car[i * 19 + 14] - 2560) && (car[num + 14] - 2560 < car[i * 19 + 14] + 2560)) {
                            chkX = 3;
                        } else {
                            chkX = 1;
                        }
                    } else {
                        chkX = 2;
                    }
                    // A 0x1000 held by only one of the pair knocks the other over and skips the
                    // push (chkX 0). Otherwise any 0x1000 on either car is cleared.
                    if (((car[num + 9] & 0x1000) != 0) && ((car[i * 19 + 9] & 0x1000) == 0)) {
                        car[num + 9] &= ~0x1010;
                        car[i * 19 + 6] = car[i * 19 + 4] = 0;
                        car[i * 19 + 9] |= 0xC;
                        car[i * 19 + 10] = 0;
                        car[i * 19 + 5] = 3328;
                        chkX = 0;
                    } else if (((car[num + 9] & 0x1000) == 0) && ((car[i * 19 + 9] & 0x1000) != 0)) {
                        car[i * 19 + 9] &= ~0x1010;
                        car[num + 6] = car[num + 4] = 0;
                        car[num + 9] |= 0xC;
                        car[num + 10] = 0;
                        car[num + 5] = 3328;
                        chkX = 0;
                    } else {
                        car[num + 9] &= ~0x1000;
                        car[i * 19 + 9] &= ~0x1000;
                    }
                    if ((chkX & 1) != 0) {
                        // The car behind takes the leader's car[6] less 128, and the positions are
                        // set 5122 apart, just clear of the 5120 overlap.
                        if (car[num + 3] > car[i * 19 + 3]) {
                            car[i * 19 + 6] = car[num + 6] - (1 << 7);
                            car[num + 3] = car[i * 19 + 3] + 2560 + 2560 + 2;
                        } else {
                            car[num + 6] = car[i * 19 + 6] - (1 << 7);
                            car[i * 19 + 3] = car[num + 3] + 2560 + 2560 + 2;
                        }
                        if (car[i * 19 + 6] < 0) {
                            car[i * 19 + 6] = 0;
                        }
                        if (car[num + 3] < 0) {
                            car[num + 3] = 0;
                        }
                    }
                    if ((chkX & 2) != 0) {
                        // The car with less sideways speed takes the other's, four times over
                        // unless it is car 0. The other rebounds at half speed, and they are set
                        // 6914 apart.
                        if (Math.abs(car[num + 4]) < Math.abs(car[i * 19 + 4])) {
                            if (id == 0) {
                                car[num + 4] = car[i * 19 + 4];
                            } else {
                                car[num + 4] = car[i * 19 + 4] << 2;
                            }
                            car[i * 19 + 4] = -(car[i * 19 + 4] >> 1);
                            if (car[num + 1] < car[i * 19 + 1]) {
                                car[num + 1] = car[i * 19 + 1] - 6912 - 2;
                            } else {
                                car[num + 1] = car[i * 19 + 1] + 6912 + 2;
                            }
                        } else {
                            if (i == 0) {
                                car[i * 19 + 4] = car[num + 4];
                            } else {
                                car[i * 19 + 4] = car[num + 4] << 2;
                            }
                            car[num + 4] = -(car[num + 4] >> 1);
                            if (car[i * 19 + 1] < car[num + 1]) {
                                car[i * 19 + 1] = car[num + 1] - 6912 - 2;
                            } else {
                                car[i * 19 + 1] = car[num + 1] + 6912 + 2;
                            }
                        }
                    }
                }
            }
        }
    }
}
