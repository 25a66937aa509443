package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game canvas: track and roadside drawing, car and sprite passes, menu layout,
// text wrapping and record store helpers.
public class GameCanvas extends FullCanvas {
    int[] currentPositions;
    Graphics backGraphics;
    int[] itemOffsets;
    int[] itemH;
    Image[] frames;
    Random visualRandom;
    Random sceneryRandom;
    int keyHeld;
    byte difficulty;
    int clipTop;
    byte easingMode;
    StringBuffer[] texts;
    int trackWidth;
    byte[] controlBits;
    int[] carState;
    int currentState;
    int scrollOff;
    byte enterPending;
    int[] extras;
    int[] bonusScores;
    int blendLevel;
    int[] carSpeeds;
    int[] indices;
    int[] eventList;
    public static StringBuffer[] labelTexts;
    int menuTop;
    int frameTick;
    int[][] gridRows;
    int[] lapTimes;
    int[] damageValues;
    int focus;
    int[] lineTexture;
    int frameCounter = 0;
    byte[] trackData;
    boolean paused;
    int menuScroll;
    int layoutMode;
    public static int frameCounter2;
    int cameraBase;
    int[] cellStates;
    int itemCount;
    int[] distances;
    int[] edgeX;
    int[] durations;

    // Reads a little-endian 32-bit integer.
    public static int readInt(byte b[], int offset) {
        // Bytes are signed in Java; adding 256 turns -128..-1 into 128..255. The top byte needs no
        // fix because << 24 pushes its sign-extension bits out. Example: bytes 01 00 00 80 read as
        // 0x80000001.
        int out = b[offset++];
        if (out < 0) out = 256 + out;
        int temp = b[offset++];
        if (temp < 0) temp = 256 + temp;
        out |= (temp << 8);
        temp = b[offset++];
        if (temp < 0) temp = 256 + temp;
        out |= (temp << 16);
        out |= (b[offset] << 24);
        return out;
    }

    // Writes a little-endian 32-bit integer and returns the offset after it.
    public static int writeInt(int val, byte b[], int offset) {
        b[offset++] = (byte) (val & 255);
        b[offset++] = (byte) ((val >> 8) & 255);
        b[offset++] = (byte) ((val >> 16) & 255);
        b[offset++] = (byte) ((val >> 24) & 255);
        return offset;
    }

    public static void drawOutlinedString(String string, Graphics g, int x, int y, int anchor) {
        // Draws the text at all nine one-pixel offsets, centre included; callers then draw it in
        // the main colour on top.
        for (int x_ = -1; x_ < 2; x_++) {
            for (int y_ = -1; y_ < 2; y_++) {
                g.drawString(string, x + x_, y + y_, anchor);
            }
        }
    }

    public static Font font;

    // "&n" inserts label text n, '|' breaks the line. Mode bit 1 draws an outline,
    // mode bit 2 measures first and then draws the text centred vertically on y.
    public static int drawWrappedText(StringBuffer string, Graphics g, int x, int y, int anchor, int face, int style, int size, int Hspace, int W, int color, int mode, int color2) {
        String s = string.toString();
        font = Font.getFont(face, style, size);
        Graphics graphics = g;
        if (graphics != null) {
            graphics.setFont(font);
        }
        int TAG;
        while ((TAG = s.indexOf('&')) != -1) {
            int label = 0;
            int end;
            for (end = TAG + 1; end < s.length(); end++) {
                char digit = s.charAt(end);
                if (digit < '0' || digit > '9') {
                    break;
                }
                label = label * 10 + (digit - '0');
            }
            String s2 = s.substring(0, TAG);
            // The number after '&' counts from 1, so "&3" inserts labelTexts[2]. Expansion repeats
            // until no '&' is left, so inserted label text is expanded too.
            s2 += labelTexts[label - 1].toString();
            s2 += s.substring(end);
            s = s2;
        }
        int stringLength = s.length();
        int i = 0;
        StringBuffer lineText = new StringBuffer();
        boolean flag = false;
        // After a drawing pass this holds the width of the widest line.
        frameCounter2 = 0;
        int startY = y;
        // The measuring pass counts from 0 so the returned y is the height of the block.
        if ((mode & 2) != 0) {
            y = 0;
        }
        char ch;
        while (i < stringLength) {
            ch = s.charAt(i++);
            if (ch == '|') {
                flag = true;
            } else if (font.stringWidth(lineText.toString() + ch) + (lineText.length() * 0) > W) {
                i--;
                flag = true;
            } else if (i >= stringLength) {
                lineText.append(ch);
                flag = true;
            }
            if (flag) {
                if ((mode & 2) == 0) {
                    if (graphics != null) {
                        if ((mode & 1) != 0) {
                            graphics.setColor(color2);
                            if ((anchor & 1) != 0) {
                                drawOutlinedString(lineText.toString(), graphics, x - ((lineText.length() * 0) >> 1), y + 0, anchor);
                            } else {
                                drawOutlinedString(lineText.toString(), graphics, x, y + 0, anchor);
                            }
                        }
                        graphics.setColor(color);
                        if ((anchor & 1) != 0) {
                            graphics.drawString(lineText.toString(), x - ((lineText.length() * 0) >> 1), y + 0, anchor);
                        } else {
                            graphics.drawString(lineText.toString(), x, y + 0, anchor);
                        }
                    }
                    if (font.stringWidth(lineText.toString()) + (lineText.length() * 0) > frameCounter2) {
                        frameCounter2 = font.stringWidth(lineText.toString()) + (lineText.length() * 0);
                    }
                }
                lineText.setLength(0);
                flag = false;
                y += Hspace;
            } else {
                lineText.append(ch);
            }
        }
        if ((mode & 2) != 0) {
            // Second pass with the measuring bit cleared: y now holds the total height, so drawing
            // starts half of it above startY. Example: 3 lines with Hspace 12 give y = 36 and the
            // first line at startY - 18.
            return drawWrappedText(string, g, x, startY - (y >> 1), anchor, face, style, size, Hspace, W, color, mode ^ 2, color2);
        }
        return y;
    }

    public static byte[] loadRecord(String recordName, int record) {
        RecordStore r = null;
        byte[] data;
        // RMS record IDs start at 1, so caller index 0 maps to record ID 1. IDs are taken to be
        // contiguous: a store with fewer records than the ID gives null.
        record++;
        try {
            r = RecordStore.openRecordStore(recordName, false);
            if (r.getNumRecords() < record) {
                data = null;
            } else {
                data = r.getRecord(record);
            }
            if (r != null) {
                r.closeRecordStore();
            }
        } catch (RecordStoreException rse) {
            data = null;
        }
        return data;
    }

    public static int saveRecord(String recordName, int record, int length, byte[] data) {
        RecordStore r = null;
        int error;
        record++;
        try {
            r = RecordStore.openRecordStore(recordName, true);
            // Pads with empty records so the target ID exists before setRecord.
            for (int num = r.getNumRecords(); num < record; num++) {
                r.addRecord(null, 0, 0);
            }
            // setRecord replaces the old record, so its current size counts as free room. Returns
            // -1 when the data does not fit, otherwise the length written.
            if (r.getSizeAvailable() + r.getRecordSize(record) < length) {
                r.closeRecordStore();
                return -1;
            }
            r.setRecord(record, data, 0, length);
            error = length;
            if (r != null) {
                r.closeRecordStore();
            }
            return error;
        } catch (RecordStoreException rse) {
            error = -1;
        }
        return error;
    }

    public void releaseImages() {
        // frames must hold at least 15 entries; drawMenu clears the same range.
        for (int i = 0; i < 15; i++) {
            frames[i] = null;
        }
        System.gc();
    }

    public void releaseTexts() {
        font = null;
        int i;
        if (texts != null) {
            // texts needs at least 73 slots and labelTexts at least 20.
            for (i = 0; i < 73; i++) {
                texts[i] = null;
            }
            texts = null;
        }
        if (labelTexts != null) {
            for (i = 0; i < 20; i++) {
                labelTexts[i] = null;
            }
            labelTexts = null;
        }
        System.gc();
    }

    void drawScene() {
        int i = 128;
        int j = 32;
        // A band wholly behind the camera is moved one lap ahead so it shows again after the track
        // wraps.
        if (i < cameraBase >> 8 && (i + j) < (cameraBase >> 8)) {
            i += trackData.length << 8;
        }
        if (i > cameraBase >> 8) {
            // A band ahead of the camera is shortened by a third of its distance. Example: camera
            // at 96 and band at 128 give j = (8192 - 2730) >> 8 = 21.
            j = ((j << 8) - (((i << 8) - cameraBase) / 3)) >> 8;
        }
        // Draws only when the band overlaps the visible distances, from row 207 (nearest) to
        // clipTop (farthest).
        if (i < lineTexture[clipTop] % (trackData.length << 8) && (i + j) >= (lineTexture[207] % (trackData.length << 8))) {
            int k1 = clipTop;
            while (k1 < 208 && lineTexture[k1] > i + j) {
                ++k1;
            }
            for (; k1 < 208 && lineTexture[k1] >= i; ++k1) {
                backGraphics.setColor(16777215);
                backGraphics.drawLine(indices[k1], k1, indices[k1] + bonusScores[k1], k1);
                backGraphics.setColor(0);
                int k2;
                // The starting segment alternates every j/4 distance units to form a chequer; the
                // j > 3 guard keeps j/4 from being 0.
                if (j > 3) {
                    k2 = (lineTexture[k1] / (j / 4)) & 1;
                } else {
                    k2 = 0;
                }
                for (; k2 < 8; k2 += 2) {
                    backGraphics.drawLine(indices[k1] + ((bonusScores[k1] * k2) >> 3), k1, indices[k1] + ((bonusScores[k1] * (k2 + 1)) >> 3), k1);
                }
            }
        }
        int i1;
        // eventList holds pairs of a position and a packed word: bits 0-7 length, 8-15 width or
        // variant, 16-23 type, and the top byte a signed lateral offset. Scanning down from the
        // end finds the last entry no more than 96 units ahead of the camera, which assumes
        // positions are stored in ascending order.
        for (i1 = eventList.length - 2; i1 >= 0 && eventList[i1] > (cameraBase >> 8) + 96; i1 -= 2) {
        }
        int j1;
        for (j1 = i1; j1 >= 0; j1 -= 2) {
            if (eventList[j1] + (eventList[j1 + 1] & 255) < cameraBase >> 8) {
                for (; j1 > 0 && eventList[j1] + (trackData.length << 8) + (eventList[j1 + 1] & 255) - 96 >= cameraBase >> 8; j1 -= 2) {
                }
            }
            // Only entries with nonzero length are drawn here as road surface stretches;
            // zero-length entries are sprites handled in the merge below. An entry stays hidden
            // until frameTick reaches its carSpeeds value.
            if ((eventList[j1 + 1] & 255) != 0 && carSpeeds[j1 / 2] - frameTick <= 0) {
                int k2 = eventList[j1];
                int j3 = eventList[j1 + 1] >> 24;
                int l4 = eventList[j1 + 1] & 255;
                int k5 = (eventList[j1 + 1] >> 8) & 255;
                if (k2 < cameraBase >> 8 && (k2 + l4) < (cameraBase >> 8)) {
                    k2 += trackData.length << 8;
                }
                if (k2 > cameraBase >> 8) {
                    l4 = ((l4 << 8) - (((k2 << 8) - cameraBase) / 2)) >> 8;
                }
                if (k2 < lineTexture[clipTop] && (k2 + l4) >= lineTexture[207]) {
                    if ((eventList[j1 + 1] & 16711680) == 327680) {
                        int k1;
                        for (k1 = clipTop; k1 < 208 && lineTexture[k1] > k2 + l4; ++k1) {
                        }
                        int i4;
                        if (k5 == 0) {
                            backGraphics.setColor(0);
                            for (; k1 < 208 && lineTexture[k1] >= k2 + l4 / 4; ++k1) {
                                backGraphics.drawLine(indices[k1], k1, indices[k1] + bonusScores[k1], k1);
                            }
                        } else if (k5 == 1) {
                            for (; k1 < 208 && lineTexture[k1] >= k2 + l4 / 4; ++k1) {
                                int i3 = lineTexture[k1] - (cameraBase >> 8);
                                backGraphics.setColor(207 + (((i3 >> 1) << 16) | ((i3 >> 1) << 8) | (i3 >> 1)));
                                backGraphics.drawLine(0, k1, 176, k1);
                                i4 = (visualRandom.nextInt() & 63) + 192;
                                backGraphics.setColor((i4 << 16) | (i4 << 8) | 255);
                                int l5 = visualRandom.nextInt() % 176;
                                backGraphics.drawLine(l5, k1, l5, k1);
                            }
                        }
                        for (; k1 < 208 && lineTexture[k1] >= k2; ++k1) {
                            // The colour runs as a triangle wave over 32 units, shifted by 4 per
                            // frame: low five bits of 20 give 248 - 4 * 8 = 216.
                            int j4 = lineTexture[k1] - 4 * frameTick;
                            if ((j4 & 16) == 0) {
                                j4 = 128 + ((j4 & 15) << 3);
                            } else {
                                j4 = 248 - ((j4 & 15) << 3);
                            }
                            backGraphics.setColor(j4 << 8);
                            backGraphics.drawLine(indices[k1], k1, indices[k1] + bonusScores[k1], k1);
                        }
                    } else {
                        int l1;
                        for (l1 = clipTop; l1 < 208 && lineTexture[l1] > k2 + l4; ++l1) {
                        }
                        for (; l1 < 208 && lineTexture[l1] >= k2; ++l1) {
                            // Lateral offset j3 and width k5 are in track units and scaled by the
                            // row's road width, so they narrow with perspective.
                            int j2 = indices[l1] + (bonusScores[l1] >> 1) + ((j3 * bonusScores[l1]) / trackWidth);
                            int k3 = ((k5 * bonusScores[l1]) / trackWidth);
                            int j4 = lineTexture[l1] - 4 * frameTick;
                            if ((j4 & 16) == 0) {
                                j4 = 128 + ((j4 & 15) << 3);
                            } else {
                                j4 = 248 - ((j4 & 15) << 3);
                            }
                            backGraphics.setColor(j4 << 16);
                            backGraphics.drawLine(j2, l1, j2 + k3, l1);
                        }
                    }
                }
            }
        }
        int j2 = 42;
        int k3 = 0;
        // Roadside scenery, placed pseudo-randomly per track stretch
        for (; k3 < 6 && (controlBits[0] & 24) != 24; ++k3) {
            int j4 = (cameraBase >> 8) / j2 + (k3 >> 1);
            // Seeding with the stretch index gives each stretch the same placement every frame.
            sceneryRandom.setSeed(j4);
            int l5 = (j4 * j2) + Math.abs(sceneryRandom.nextInt()) % j2;
            distances[k3] = l5 << 8;
            byte byte0 = controlBits[(l5 >> 8) % trackData.length];
            int k4 = Math.abs(sceneryRandom.nextInt()) % ((trackWidth * 6) / 8);
            if ((k3 & 1) == 0) {
                edgeX[k3] = (k4 + (trackWidth / 2) + 36) << 8;
                // The low three bits of the stretch's control byte pick the right-side kind, bits
                // 5-7 the left-side kind; some kinds are pinned to the middle of the stretch at a
                // fixed offset.
                if ((byte0 & 7) == 0 || (byte0 & 7) == 3) {
                    durations[k3] = 81;
                } else if ((byte0 & 7) == 2 || (byte0 & 7) == 4 || (byte0 & 7) == 5) {
                    durations[k3] = 95;
                    distances[k3] = (((j4 * j2) + (j2 >> 1)) << 8);
                    edgeX[k3] = (((trackWidth / 2) + 36) + (((trackWidth / 2) + 36) >> 1)) << 8;
                } else {
                    durations[k3] = 74;
                }
            } else {
                edgeX[k3] = -(k4 + (trackWidth / 2) + 36) << 8;
                if ((byte0 & 224) == 0 || (byte0 & 224) == 96) {
                    durations[k3] = 81;
                } else if ((byte0 & 224) == 64 || (byte0 & 224) == 128 || (byte0 & 224) == 160) {
                    durations[k3] = 88;
                    distances[k3] = (((j4 * j2) + (j2 >> 1)) << 8);
                    edgeX[k3] = -((((trackWidth / 2) + 36) + (((trackWidth / 2) + 36) >> 1)) << 8);
                } else {
                    durations[k3] = 74;
                }
                // Leaves the odd entry no farther than the even one of the same stretch.
                if (distances[k3] > distances[k3 - 1]) {
                    int i5 = distances[k3];
                    distances[k3] = distances[k3 - 1];
                    distances[k3 - 1] = i5;
                }
            }
        }
        k3 = 0;
        // Orders car indices by position, farthest first; inactive cars hold Integer.MIN_VALUE and
        // sort to the end.
        for (; k3 < 12; ++k3) {
            for (int j5 = k3 + 1; j5 < 12; ++j5) {
                if (carState[lapTimes[k3] * 19 + 3] < carState[lapTimes[j5] * 19 + 3]) {
                    int i4 = lapTimes[k3];
                    lapTimes[k3] = lapTimes[j5];
                    lapTimes[j5] = i4;
                }
            }
        }
        k3 = 0;
        for (; k3 < 4; ++k3) {
            for (int j5 = k3 + 1; j5 < 4; ++j5) {
                if (carState[damageValues[k3] * 19 + 3] < carState[damageValues[j5] * 19 + 3]) {
                    int i4 = damageValues[k3];
                    damageValues[k3] = damageValues[j5];
                    damageValues[j5] = i4;
                }
            }
        }
        // Draw track objects, cars and scenery back to front
        k3 = 0;
        int i6 = 5;
        // Merges three streams from far to near: track objects from eventList (i1 walking down),
        // cars in lapTimes order (k3 walking up) and scenery (i6 walking down from 5). Each step
        // draws whichever is farthest and advances only that stream, so nearer sprites overdraw
        // farther ones.
        while (i1 >= 0) {
            if (eventList[i1] + (eventList[i1 + 1] & 255) < cameraBase >> 8) {
                for (; i1 > 0 && eventList[i1] + (trackData.length << 8) + (eventList[i1 + 1] & 255) - 96 >= cameraBase >> 8; i1 -= 2) {
                }
            }
            if ((eventList[i1 + 1] & 255) == 0 && carSpeeds[i1 / 2] - frameTick <= 0) {
                int i2 = eventList[i1] << 8;
                if (i2 < cameraBase) {
                    i2 += trackData.length << 8;
                }
                int j3 = (eventList[i1 + 1] >> 24) << 8;
                int l3 = ((eventList[i1 + 1] >> 8) & 255) << 8;
                int l4 = (eventList[i1 + 1] >> 16) & 255;
                int k5 = 0;
                if (k3 < 12 && carState[lapTimes[k3] * 19 + 3] < (cameraBase + (96 << 8)) && (carState[lapTimes[k3] * 19 + 3] >> 8) > i2) {
                    i2 = carState[lapTimes[k3] * 19 + 3];
                    j3 = carState[lapTimes[k3] * 19 + 1];
                    l3 = carState[lapTimes[k3] * 19 + 2];
                    l4 = carState[lapTimes[k3] * 19];
                    k5 = 1;
                }
                if (i6 >= 0 && distances[i6] > i2 && (controlBits[0] & 24) != 24) {
                    i2 = distances[i6];
                    j3 = edgeX[i6];
                    l3 = 0;
                    l4 = durations[i6];
                    k5 = 2;
                }
                // Kind 127 bobs by 1, 2, 3, 4, 5, 4, 3, 2 units over each 8 frames.
                if (l4 > 3 || l4 < 0) {
                    if (l4 == 127) {
                        if ((frameTick & 4) == 0) {
                            l3 += (1 + (frameTick & 3)) << 8;
                        } else {
                            l3 += (5 - (frameTick & 3)) << 8;
                        }
                    }
                    drawRoadside(j3, l3, i2, l4);
                } else {
                    drawCar(lapTimes[k3]);
                }
                if (k5 == 0) {
                    i1 -= 2;
                    continue;
                }
                if (k5 == 1) {
                    ++k3;
                    continue;
                }
                if (k5 == 2) {
                    --i6;
                }
                continue;
            }
            i1 -= 2;
        }
        // Once eventList is used up, the remaining scenery is still interleaved with cars by
        // distance.
        while (i6 >= 0 && (controlBits[0] & 24) != 24) {
            int i2 = distances[i6];
            int j3 = edgeX[i6];
            int l3 = 0;
            int l4 = durations[i6];
            int i5 = 2;
            if (k3 < 12 && carState[lapTimes[k3] * 19 + 3] < (cameraBase + (96 << 8)) && (carState[lapTimes[k3] * 19 + 3] >> 8) > i2) {
                i2 = carState[lapTimes[k3] * 19 + 3];
                j3 = carState[lapTimes[k3] * 19 + 1];
                l3 = carState[lapTimes[k3] * 19 + 2];
                l4 = carState[lapTimes[k3] * 19];
                i5 = 1;
            }
            if (l4 > 3 || l4 < 0) {
                if (l4 == 127) {
                    if ((frameTick & 4) == 0) {
                        l3 += (1 + (frameTick & 3)) << 8;
                    } else {
                        l3 += (5 - (frameTick & 3)) << 8;
                    }
                }
                drawRoadside(j3, l3, i2, l4);
            } else {
                drawCar(lapTimes[k3]);
            }
            if (i5 == 1) {
                ++k3;
                continue;
            }
            --i6;
        }
        // Stops at the first inactive car, since those sort last.
        for (; k3 < 12 && carState[lapTimes[k3] * 19 + 3] != Integer.MIN_VALUE; ++k3) {
            int l4 = carState[lapTimes[k3] * 19];
            if (l4 > 3) {
                drawRoadside(carState[lapTimes[k3] * 19 + 1], carState[lapTimes[k3] * 19 + 2], carState[lapTimes[k3] * 19 + 3], l4);
            } else {
                drawCar(lapTimes[k3]);
            }
        }
    }

    /**
     * Lays out one item per call while enterPending is 0, returning 128 until y items exist. After
     * that it returns -1 for key bit 128, the focus index on select, focus | 128 while moving, or
     * 0 while scrolling a page with no focus.
     */
    public int drawMenu(Graphics graphics, int x, int y, int w, int h, int colour, int j) {
        int i, j_ = 0;
        if (enterPending == 0) {
            if (frameCounter == 0) {
                for (j_ = 0; j_ < 15; j_++) {
                    frames[j_] = null;
                }
                itemCount = 0;
            }
            System.gc();
            j_ = menuTop;
            if (itemCount != 0) {
                // Each item goes 2 pixels below the bottom of the one before; odd slots of
                // currentPositions and itemH hold y and height.
                j_ = currentPositions[1 + ((itemCount - 1) << 1)] + itemH[1 + ((itemCount - 1) << 1)] + 2;
            }
            focus = cellStates[difficulty];
            drawMenuItem(graphics, x + itemCount, itemCount, j_, w, h, colour, j, 166);
            menuScroll = 0;
            scrollOff = 0;
            itemCount++;
            if (itemCount != y) {
                return 128;
            } else {
                j_ = 187;
                if (currentPositions[1 + ((itemCount - 1) << 1)] + itemH[1 + ((itemCount - 1) << 1)] < j_) {
                    // Centres a short list between menuTop and 187 by shifting every item down by
                    // half the free space. Example: menuTop 40, first top 40, last bottom 147
                    // leave 40 free and shift by 20.
                    i = j_ - menuTop - (currentPositions[1 + ((itemCount - 1) << 1)] + itemH[1 + ((itemCount - 1) << 1)] - currentPositions[1]);
                    for (j_ = 0; j_ < itemCount; j_++) {
                        currentPositions[1 + (j_ << 1)] += i >> 1;
                        if (layoutMode == 2 || (layoutMode == 3)) {
                            extras[1 + (j_ << 1)] += i >> 1;
                        }
                    }
                }
                enterPending = 1;
                blendLevel = 0;
            }
        }
        if (easingMode == 1) {
            if (focus != -1) {
                scrollOff = 0;
                if (currentPositions[(focus << 1) + 1] + itemH[(focus << 1) + 1] > 187) {
                    scrollOff = 187 - (currentPositions[(focus << 1) + 1] + itemH[(focus << 1) + 1]);
                }
            }
            i = menuScroll - scrollOff;
            if (i != 0) {
                // Closes half the gap to the target each frame: 20, 10, 5 and so on.
                menuScroll -= i >> 1;
            }
        }
        for (j_ = 0; j_ < itemCount; j_++) {
            drawSprite(j_, true);
        }
        if (focus != -1) {
            if ((currentState & 128) != 0) {
                return -1;
            }
            if ((currentState & 8) != 0) {
                focus++;
            } else if ((currentState & 4) != 0) {
                focus--;
            } else if ((currentState & 16) != 0) {
                return focus;
            }
            // Focus wraps from the first item to the last and back.
            if (focus < 0) {
                focus = y - 1;
            } else if (focus == y) {
                focus = 0;
            }
            return focus | 128;
        } else {
            if ((currentState & 4) != 0) {
                scrollOff += 8;
            } else if ((currentState & 8) != 0) {
                scrollOff -= 8;
            } else if ((keyHeld & 4) != 0) {
                scrollOff += 2;
            } else if ((keyHeld & 8) != 0) {
                scrollOff -= 2;
            } else if (currentState != 0) {
                return -1;
            }
            if (itemH[1] > (192 - menuTop)) {
                // Stops scrolling once the bottom of the page would rise above 187, and never
                // scrolls past the top.
                if (scrollOff + currentPositions[1] + itemH[1] + 5 < 192) {
                    scrollOff = 187 - currentPositions[1] - itemH[1];
                }
                if (scrollOff > 0) {
                    scrollOff = 0;
                }
            } else {
                scrollOff = 0;
            }
            return 0;
        }
    }

    /**
     * Updates entries 4 to 11; entries 0 to 3 are the ones they can hit.
     */
    void updateEntities() {
        int j = 4;
        for (; j < 12; j++) {
            if (carState[j * 19 + 3] == Integer.MIN_VALUE) {
                continue;
            }
            if (carState[j * 19] == 142) {
                // Steer towards the nearest car ahead in the draw order
                int k = 0;
                for (; k < 12 && lapTimes[k] != j; ) {
                    k++;
                }
                k--;
                // Only entries 0 to 3 are targets; with none earlier in the order, the search
                // wraps to the last one.
                for (; k >= 0 && lapTimes[k] >= 4; ) {
                    k--;
                }
                if (k < 0) {
                    k = 11;
                    for (; k >= 0 && lapTimes[k] >= 4; ) {
                        k--;
                    }
                }
                if (k >= 0) {
                    if (carState[j * 19 + 1] < carState[lapTimes[k] * 19 + 1]) {
                        // Lateral speed moves 768 per frame towards the target's x and is held
                        // within ±1536.
                        carState[j * 19 + 4] += 768;
                        if (carState[j * 19 + 4] > 1536) {
                            carState[j * 19 + 4] = 1536;
                        }
                    } else {
                        carState[j * 19 + 4] -= 768;
                        if (carState[j * 19 + 4] < -1536) {
                            carState[j * 19 + 4] = -1536;
                        }
                    }
                } else {
                    carState[j * 19 + 4] = 0;
                }
                carState[j * 19 + 1] += carState[j * 19 + 4];
                carState[j * 19 + 8] += carState[j * 19 + 6];
                // Adding one lap before % keeps the position in [0, lap) for distances down to
                // minus one lap; a lap is trackData.length << 16.
                carState[j * 19 + 3] = (carState[j * 19 + 8] + (trackData.length << 16)) % (trackData.length << 16);
            }
            int k = 0;
            // Entries with flag bits 0x4004 are skipped. A hit needs positions less than 2560
            // apart and x strictly between k's x - 3328 and k's x + 3584.
            for (; k < 4
                    && ((carState[k * 19 + 9] & 0x4004) != 0
                    || carState[j * 19 + 3] <= carState[k * 19 + 3] - 2560
                    || carState[j * 19 + 3] >= carState[k * 19 + 3] + 2560
                    || (carState[j * 19 + 1] >= ((carState[k * 19 + 1] - 3328) + 6912))
                    || carState[j * 19 + 1] <= (carState[k * 19 + 1] - 3328)); k++) {
            }
            if (k < 4) {
                carState[j * 19 + 3] = Integer.MIN_VALUE;
                if ((carState[k * 19 + 9] & 4096) != 0) {
                    // Flag 4096 absorbs one hit and is cleared (-4097 is ~4096); otherwise k gets
                    // flags 4 and 8 and its speeds are zeroed.
                    carState[k * 19 + 9] &= -4097;
                } else {
                    carState[k * 19 + 9] |= 0xc;
                    carState[k * 19 + 10] = 0;
                    carState[k * 19 + 6] = carState[k * 19 + 4] = 0;
                    carState[k * 19 + 5] = 3328;
                }
            }
            if (carState[j * 19] == 142 || carState[j * 19] == 134) {
                // Kinds 142 and 134 are removed once their field-10 counter has run out and they
                // are more than 96 units ahead of the camera.
                if (carState[j * 19 + 10] > 0) {
                    carState[j * 19 + 10]--;
                }
                if (carState[j * 19 + 10] <= 0) {
                    // Subtraction binds tighter than >>, so this is the distance ahead of the
                    // camera in whole units, moved up by one lap when behind.
                    int l = carState[j * 19 + 3] - cameraBase >> 8;
                    if (l < 0) {
                        l += (trackData.length << 8);
                    }
                    if (l > 96) {
                        carState[j * 19 + 3] = Integer.MIN_VALUE;
                    }
                }
            }
        }
    }
}
