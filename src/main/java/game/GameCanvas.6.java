package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that drives every screen from paint(): drawFlag selects the screen, nextState is where it
 * goes next, and a change between paints is noticed through pendingState. Per-car data lives in
 * carState, 19 ints per car. Race times are counted in race frames.
 */
public class GameCanvas extends FullCanvas {
    int[][] gridRows;
    boolean paused;
    int[] rowWidths;
    int[] rowLeft;
    int[] rowTrackPos;
    int curveSlope;
    int curveBase;
    int curveStart;
    int finishedCount;
    int[] finishOrder;
    int bgColor;
    int hudTop;
    Image[] roadsideImages;
    byte playerFlag;
    String message;
    public static Font font;
    public static StringBuffer[] labelTexts;
    int playerFinished;
    int[] auxValues;
    int frameCounter = 0;
    int frameTick;
    int unlockedMask;
    byte[][] recordCars;
    char[][][] recordNames;
    int[][] recordTimes;
    int insertPos;
    int selectedCar;
    char[] playerName;
    int cupRace;
    int cupsUnlocked;
    int[] cupPoints;
    int pendingScore;
    int selectedTrack;
    int cupMode;
    int keyHeld;
    int auxCounter;
    int auxIndex;
    int auxOffset;
    int auxLimit;
    int buttonState;
    int roadWidth;
    int prevSelection;
    byte drawFlag;
    Image backBuffer;
    int blendLevel;
    int[] menuMemory;
    int selection;
    int lineCount;
    int[] linePositions;
    int textEffect;
    int menuTop;
    int[] lineOrigins;
    int[] lineSizes;
    byte textSet;
    byte previousState;
    byte[] shownCars;
    int scrollY;
    int scrollTarget;
    int shakeTicks;
    byte easingMode;
    int animTick;
    int[] barColors;
    int[] carStats;
    int[] barValues;
    int cursorPos;
    StringBuffer editBuffer;
    int headerOffset;
    int slideOutSpeed;
    int slideInSpeed;
    int[] cupRanking;
    int drawMenuFlag;
    byte menuReady;
    byte nextState;
    int[] offsets;
    int backdropImage;
    Graphics sceneGraphics;
    int[] carState;
    byte pendingState;
    int shownSelection;
    int sparkleSeed;
    private GameMidlet gameState;
    int playerCar;
    int[] raceOrder;
    Random visualRandom;
    Random effectRandom;
    int flashTimer;
    byte[] segmentFlags;
    int[] heights;
    int[] widths;
    int volumeLevel;
    static final int[] VOLUMES = {0, 50, 70, 99};
    StringBuffer[] texts;
    int playerStatus;
    byte[] trackData;
    int[] carSpeeds;
    int cameraX;
    int clipTop;
    int cameraBase;
    int scanRow;
    int pendingEvent;
    Graphics backGraphics;
    int farScroll;
    int midScroll;
    int nearScroll;
    int skyScroll;
    int horizonY;

    public void paint(Graphics g) {
        frameCounter++;
        backGraphics = g;
        backGraphics.setClip(0, 0, 176, 208);
        sceneGraphics = g;
        // A change of drawFlag since the last paint resets input and frameCounter. So every
        // `frameCounter == 0` block below runs once, on the first frame of a new state.
        if (pendingState != drawFlag) {
            resetInputState();
            previousState = pendingState;
            pendingState = drawFlag;
            frameCounter = 0;
        }
        if (drawFlag == 0) {
            pollKeys();
        } else {
            advanceKeyQueue();
        }
        if (paused) {
            // pendingEvent 1 leaves the pause screen without drawing it. Any key press does the
            // same after drawing.
            if (pendingEvent == 1) {
                pendingEvent = 0;
                paused = false;
                pendingState = 0;
            } else {
                // Face 0, style 0, size 8: the system font, plain, small.
                font = Font.getFont(0, 0, 8);
                backGraphics.setFont(font);
                backGraphics.setColor(16777215);
                backGraphics.fillRect(0, 0, 176, 208);
                backGraphics.setColor(0);
                backGraphics.drawString("Example-古惑狼极品飞车（正版）", 88, 20, 17);
                drawWrappedText(new StringBuffer("||Example Games|||  明日在线 今日再现"),
                        backGraphics, 4, 60, 20, 0, 0, 8, 12, 166, 0, 0, 0);
                // Bit 1 of the counter blinks the prompt two frames on and two off.
                if ((frameCounter & 2) != 0) {
                    backGraphics.setColor(0);
                    backGraphics.drawString(texts[12].toString(), 88, 188, 33);
                }
                if (buttonState != 0) {
                    paused = false;
                    frameCounter = 0;
                    resetInputState();
                    pendingState = 0;
                }
            }
        } else if (drawFlag == 0) {
            if ((buttonState & 0x80) != 0) {
                drawFlag = 9;
                nextState = 9;
            }
            // Race frames are 83 ms, about 12 per second. The time formatting divides by 12
            // because of this, so changing it changes every displayed time.
            gameState.frameInterval = 83L;
            updateSprite(0, playerFinished | playerFlag);
            updateSprite(1, 1);
            updateSprite(2, 1);
            updateSprite(3, 1);
            updateEntities();
            if (flashTimer != 0) {
                flashTimer--;
                if (flashTimer == 0) {
                    for (int car = 0; car < 4; car++) {
                        carState[car * 19 + 9] &= ~0x800;
                    }
                }
            }
            // camera follows the player car, lagging behind it when it runs ahead
            int target = carState[playerCar * 19 + 3] - 5120;
            if (target < 0) {
                target += trackData.length << 16;
            }
            int lead = target - cameraBase;
            if (lead < 0) {
                lead += trackData.length << 16;
            }
            // When the target is between the car's top speed and 24576 ahead of the camera, the
            // camera moves by that speed plus a quarter of the excess. It catches up gradually
            // instead of jumping.
            if (lead > carSpeeds[carState[playerCar * 19 + 0]] && lead < 24576) {
                target = cameraBase + carSpeeds[carState[playerCar * 19 + 0]] + (lead - carSpeeds[carState[playerCar * 19 + 0]]) / 4;
            }
            int dx = carState[playerCar * 19 + 1] - cameraX;
            cameraX += dx / 4;
            // target lies in [0, 2 * lap), so adding one lap and taking the remainder brings it
            // back into [0, lap).
            cameraBase = (target + (trackData.length << 16)) % (trackData.length << 16);
            playerStatus = carState[playerCar * 19 + 6];
            int step1 = 1;
            int step2 = 2;
            int step3 = 3;
            int step4 = 4;
            int clearRow = 0;
            // Width 0 marks a row the projection skipped, and the interpolation below relies on
            // that. Row 208 is not cleared; depth 0 always rewrites it because clipTop starts at
            // 209, so it is a valid lower anchor. The width, left-edge and track-position arrays
            // need at least 209 entries.
            while (clearRow < 208) {
                rowWidths[clearRow++] = 0;
            }
            // Projected rows move up the screen as depth grows. A depth is kept only if it lands
            // strictly above the last kept row, so each row belongs to the nearest depth that
            // reaches it.
            clipTop = 209;
            scanRow = 106;
            int base = cameraBase >> 8;
            // curveStart is the depth at which the next segment begins. Example: base & 0xff = 200
            // gives 56.
            curveStart = 256 - (base & 0xff);
            // Curve offset accumulated up to curveStart. Past that point the next segment's
            // curvature continues from this offset and slope, so the road bends without a jump at
            // the boundary.
            curveSlope = curveStart * trackData[(base >> 8) % trackData.length];
            curveBase = (curveStart + 1) * (curveStart * trackData[(base >> 8) % trackData.length]) / 2;
            // project the road ahead onto screen rows, sampling more sparsely with distance
            int depth = 0;
            // Sampling gets sparser with distance: step 1 up to depth 24, 2 up to 36, 3 up to 48
            // and 4 up to 96. The rows in between are filled by interpolation.
            for (; depth < 24; depth += step1) {
                int segment = (depth + base >> 8) % trackData.length;
                // Perspective row. Depth 0 gives 208, depth 24 gives 208 - 9120/536 = 191, depth
                // 95 gives 208 - 36100/607 = 149.
                int screenRow = 208 - depth * 380 / (depth + 512);
                if (screenRow >= 0 && clipTop > screenRow) {
                    int curve;
                    if (depth < curveStart) {
                        // Triangular sum: the offset at depth d is k * d * (d + 1) / 2, where k is
                        // this segment's trackData value.
                        curve = (depth + 1) * (depth * trackData[segment]) / 2;
                    } else {
                        curve = (depth + 1 - curveStart) * ((depth - curveStart) * trackData[segment]) / 2 + curveBase + curveSlope * (depth - curveStart);
                    }
                    clipTop = screenRow;
                    scanRow = depth;
                    // Width falls linearly with depth. At depth 56 the road is half of roadWidth.
                    rowWidths[screenRow] = roadWidth - roadWidth * depth / 112;
                    // The road is centred on x = 88 and moved opposite to the camera. The curve is
                    // kept with 10 extra fractional bits.
                    rowLeft[screenRow] = 88 - (cameraX >> 8) + (curve >> 10) - rowWidths[screenRow] / 2;
                    rowTrackPos[screenRow] = depth + base;
                }
            }
            for (; depth < 36; depth += step2) {
                int segment = (depth + base >> 8) % trackData.length;
                int screenRow = 208 - depth * 380 / (depth + 512);
                if (screenRow >= 0 && clipTop > screenRow) {
                    int curve;
                    if (depth < curveStart) {
                        curve = (depth + 1) * (depth * trackData[segment]) / 2;
                    } else {
                        curve = (depth + 1 - curveStart) * ((depth - curveStart) * trackData[segment]) / 2 + curveBase + curveSlope * (depth - curveStart);
                    }
                    clipTop = screenRow;
                    scanRow = depth;
                    rowWidths[screenRow] = roadWidth - roadWidth * depth / 112;
                    rowLeft[screenRow] = 88 - (cameraX >> 8) + (curve >> 10) - rowWidths[screenRow] / 2;
                    rowTrackPos[screenRow] = depth + base;
                }
            }
            for (; depth < 48; depth += step3) {
                int segment = (depth + base >> 8) % trackData.length;
                int screenRow = 208 - depth * 380 / (depth + 512);
                if (screenRow >= 0 && clipTop > screenRow) {
                    int curve;
                    if (depth < curveStart) {
                        curve = (depth + 1) * (depth * trackData[segment]) / 2;
                    } else {
                        curve = (depth + 1 - curveStart) * ((depth - curveStart) * trackData[segment]) / 2 + curveBase + curveSlope * (depth - curveStart);
                    }
                    clipTop = screenRow;
                    scanRow = depth;
                    rowWidths[screenRow] = roadWidth - roadWidth * depth / 112;
                    rowLeft[screenRow] = 88 - (cameraX >> 8) + (curve >> 10) - rowWidths[screenRow] / 2;
                    rowTrackPos[screenRow] = depth + base;
                }
            }
            for (; depth < 96; depth += step4) {
                int segment = (depth + base >> 8) % trackData.length;
                int screenRow = 208 - depth * 380 / (depth + 512);
                if (screenRow >= 0 && clipTop > screenRow) {
                    int curve;
                    if (depth < curveStart) {
                        curve = (depth + 1) * (depth * trackData[segment]) / 2;
                    } else {
                        curve = (depth + 1 - curveStart) * ((depth - curveStart) * trackData[segment]) / 2 + curveBase + curveSlope * (depth - curveStart);
                    }
                    clipTop = screenRow;
                    scanRow = depth;
                    rowWidths[screenRow] = roadWidth - roadWidth * depth / 112;
                    rowLeft[screenRow] = 88 - (cameraX >> 8) + (curve >> 10) - rowWidths[screenRow] / 2;
                    rowTrackPos[screenRow] = depth + base;
                }
            }
            // Depth 95 is projected explicitly. The step-4 loop stops at 92, and this sets the
            // horizon row that the backdrop and ground fill are placed from.
            int lastDepth = 95;
            int lastSegment = (lastDepth + base >> 8) % trackData.length;
            int lastRow = 208 - lastDepth * 380 / (lastDepth + 512);
            if (lastRow >= 0 && clipTop > lastRow) {
                int curve;
                if (lastDepth < curveStart) {
                    curve = (lastDepth + 1) * (lastDepth * trackData[lastSegment]) / 2;
                } else {
                    curve = (lastDepth + 1 - curveStart) * ((lastDepth - curveStart) * trackData[lastSegment]) / 2 + curveBase + curveSlope * (lastDepth - curveStart);
                }
                clipTop = lastRow;
                scanRow = lastDepth;
                rowWidths[lastRow] = roadWidth - roadWidth * lastDepth / 112;
                rowLeft[lastRow] = 88 - (cameraX >> 8) + (curve >> 10) - rowWidths[lastRow] / 2;
                rowTrackPos[lastRow] = lastDepth + base;
            }
            horizonY = lastRow - heights[backdropImage];
            // The sky wraps at 29184 = 114 << 8. Three copies 114 pixels apart, at -114, 0 and
            // +114, always cover the 176-pixel width.
            skyScroll -= carState[playerCar * 19 + 4];
            if (skyScroll < 0) {
                skyScroll += 29184;
            } else if (skyScroll >= 29184) {
                skyScroll -= 29184;
            }
            // When segmentFlags[0] has both 0x18 bits set, the scene below the backdrop is filled
            // black. The roadside images are then skipped (see below).
            if ((segmentFlags[0] & 0x18) == 24) {
                horizonY += 10;
                backGraphics.setColor(0);
                int groundTop = horizonY + heights[backdropImage];
                backGraphics.fillRect(0, groundTop, 176, 208 - groundTop);
            }
            drawSpriteAt(-114 + (skyScroll >> 8), horizonY, backdropImage, 0, backGraphics, sceneGraphics, 176, 208);
            drawSpriteAt(skyScroll >> 8, horizonY, backdropImage, 0, backGraphics, sceneGraphics, 176, 208);
            drawSpriteAt(114 + (skyScroll >> 8), horizonY, backdropImage, 0, backGraphics, sceneGraphics, 176, 208);
            backGraphics.setColor(bgColor);
            backGraphics.fillRect(0, 0, 176, horizonY);
            // The sparkle seed changes only every other frame. Reseeding with it each frame makes
            // the sparkle pattern hold for two frames.
            if ((frameCounter & 1) == 0) {
                sparkleSeed = effectRandom.nextInt();
            }
            effectRandom.setSeed(sparkleSeed);
            // Start value is x ^ 0x100, which never equals x & 0x100 for any x. So the first span
            // always reloads segmentType from segmentFlags.
            int lastHalf = rowTrackPos[clipTop] ^ 0x100;
            // 65280 lies outside the byte range of segmentFlags, so the first comparison below
            // always differs and the roadside settings are always set before any row is drawn.
            int segmentType = 65280;
            int roadColor = 0;
            int rightImage = 0;
            int leftImage = 0;
            int widthJitter = 0;
            int leftJitter = 0;
            int firstStripe = rowTrackPos[clipTop] & 0x10;
            int blockStart = rowTrackPos[clipTop] & ~0xff;
            int spanTop = clipTop;
            int spanRight = 0;
            int done = 0;
            int scan = clipTop;
            while (done == 0) {
                if (scan < 208) {
                    // fill rows skipped by the projection by interpolating their neighbours
                    if (rowWidths[scan] == 0) {
                        int next;
                        for (next = scan + 1; next < 208 && rowWidths[next] == 0; next++) {}
                        // Gap counts from the last filled row to next. Example: row 100 width 40,
                        // rows 101-102 empty, row 103 width 49, so gap = 4 and rows 101 and 102
                        // get 42 and 44.
                        int gap = next - scan + 1;
                        int step = 1;
                        int fill = scan;
                        while (fill < next) {
                            rowWidths[fill] = rowWidths[scan - 1] + (rowWidths[next] - rowWidths[scan - 1]) * step / gap;
                            rowLeft[fill] = rowLeft[scan - 1] + (rowLeft[next] - rowLeft[scan - 1]) * step / gap;
                            rowTrackPos[fill] = rowTrackPos[scan - 1] + (rowTrackPos[next] - rowTrackPos[scan - 1]) * step / gap;
                            fill++;
                            step++;
                        }
                    }
                } else {
                    // Steps back to row 207 and sets done, so the last span is flushed. `scan +
                    // done` in the row loop then includes row 207.
                    scan--;
                    done = 1;
                }
                // A span is a run of rows in the same track segment (rowTrackPos above bit 8). It
                // is drawn when the segment changes or the screen bottom is reached.
                if (done != 0 || blockStart != (rowTrackPos[scan] & ~0xff)) {
                    // Segment type is re-read only when bit 0x100 of the track position flips,
                    // that is, when the segment index changes parity.
                    if (lastHalf != (rowTrackPos[spanTop] & 0x100)) {
                        lastHalf = rowTrackPos[spanTop] & 0x100;
                        if (segmentType != segmentFlags[(rowTrackPos[spanTop] >> 8) % trackData.length]) {
                            segmentType = segmentFlags[(rowTrackPos[spanTop] >> 8) % trackData.length];
                            widthJitter = 0;
                            leftJitter = 0;
                            // Edge wobble: if both roadside images (bits 5-7 and bits 0-2) are 0
                            // or 3, the whole road shifts (leftJitter only). If only the left
                            // image is 0 or 3, the left edge moves and the right edge stays fixed,
                            // because width shrinks by the same amount. If only the right one is,
                            // the right edge moves. Otherwise neither edge moves.
                            if ((segmentType & 0xe7) != 0 && (segmentType & 0xe7) != 3 && (segmentType & 0xe7) != 96 && (segmentType & 0xe7) != 99) {
                                if ((segmentType & 0xe0) != 0 && (segmentType & 0xe0) != 96) {
                                    if ((segmentType & 7) == 0 || (segmentType & 7) == 3) {
                                        widthJitter = 1;
                                    }
                                } else {
                                    leftJitter = 1;
                                    widthJitter = -1;
                                }
                            } else {
                                leftJitter = 1;
                            }
                            leftImage = (segmentType & 0xe0) >> 5;
                            rightImage = (segmentType & 7) >> 0;
                            if ((segmentType & 0x18) == 0) {
                                roadColor = 11248711;
                            } else if ((segmentType & 0x18) == 8) {
                                roadColor = 13546813;
                            }
                        }
                    }
                    if ((segmentFlags[0] & 0x18) != 24) {
                        // The left roadside image is clipped to the left of spanRight, the largest
                        // left road edge in the span. The right image fills the rest, and the road
                        // rows drawn afterwards cover the middle.
                        backGraphics.setClip(0, spanTop, spanRight, scan);
                        backGraphics.drawImage(roadsideImages[leftImage], 0, clipTop, 0);
                        backGraphics.setClip(spanRight, spanTop, 176 - spanRight, scan);
                        backGraphics.drawImage(roadsideImages[rightImage], 0, clipTop, 0);
                    }
                    backGraphics.setClip(0, 0, 176, 208);
                    for (int line = spanTop; line < scan + done; line++) {
                        // Seeding from the track position keeps each row's wobble fixed to the
                        // road, not to the screen, so it does not flicker between frames.
                        visualRandom.setSeed(rowTrackPos[line] / 2);
                        // The remainder keeps the sign of nextInt(), so the wobble runs from -9 to
                        // 9. It is scaled by rowWidths/roadWidth so it shrinks with distance.
                        int jitter = visualRandom.nextInt() % 10 * rowWidths[line] / roadWidth;
                        // shade is the row's depth ahead of the camera. Half of it is added to
                        // every channel, so far rows get lighter: depth 94 adds 47 (0x2F) to red,
                        // green and blue.
                        int shade = rowTrackPos[line] - (cameraBase >> 8);
                        int shadeRgb = shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1;
                        int left = rowLeft[line] + jitter * leftJitter;
                        int width = rowWidths[line] + jitter * widthJitter;
                        if ((segmentType & 0x18) == 16) {
                            // A darker line is drawn where bit 0x10 of the track position differs
                            // from the row below, giving stripes every 16 depth units. Row 207 has
                            // no row below and is never striped.
                            if (line < 207 && (rowTrackPos[line] & 0x10) != (rowTrackPos[line + 1] & 0x10)) {
                                backGraphics.setColor(5263440 + shadeRgb - 2105376);
                                backGraphics.drawLine(left, line, left + width, line);
                            } else {
                                backGraphics.setColor(5263440 + shadeRgb);
                                backGraphics.drawLine(left, line, left + width, line);
                                // Reseeding from position/16 keeps the marks the same across the
                                // 16 rows of one stripe. The first mark falls in [roadWidth/8,
                                // 3*roadWidth/8), and the next two follow at quarter-width steps.
                                visualRandom.setSeed(rowTrackPos[line] / 16);
                                backGraphics.setColor(5263440 + shadeRgb - 2105376);
                                int mark = Math.abs(visualRandom.nextInt()) % (roadWidth / 4) + roadWidth / 8;
                                int markX = mark * width / roadWidth;
                                backGraphics.drawLine(left + markX, line, left + markX + (width >> 6), line);
                                int mark2 = mark + roadWidth / 4;
                                int markX2 = mark2 * width / roadWidth;
                                backGraphics.drawLine(left + markX2, line, left + markX2 + (width >> 6), line);
                                int mark3 = mark2 + roadWidth / 4;
                                int markX3 = mark3 * width / roadWidth;
                                backGraphics.drawLine(left + markX3, line, left + markX3 + (width >> 6), line);
                                int mark4 = mark3 + roadWidth / 4;
                            }
                        } else if ((segmentType & 0x18) == 24) {
                            if (line < 207 && (rowTrackPos[line] & 0x10) != (rowTrackPos[line + 1] & 0x10)) {
                                backGraphics.setColor(13586448 + shadeRgb - 2105360);
                            } else {
                                backGraphics.setColor(13586448 + shadeRgb);
                            }
                            backGraphics.drawLine(left, line, left + width, line);
                            if ((rowTrackPos[line] & 4) == 0) {
                                backGraphics.setColor(13586448 + shadeRgb - 2105360);
                                int markX = Math.abs(visualRandom.nextInt()) % roadWidth * width / roadWidth;
                                backGraphics.drawLine(left + markX, line, left + markX + (width >> 6), line);
                            }
                        } else {
                            backGraphics.setColor(roadColor + shadeRgb);
                            backGraphics.drawLine(left, line, left + width, line);
                            if ((rowTrackPos[line] & 4) == 0) {
                                backGraphics.setColor(11248711 + shadeRgb - 2105376);
                                int markX = Math.abs(visualRandom.nextInt()) % roadWidth * width / roadWidth;
                                backGraphics.drawLine(left + markX, line, left + markX + (width >> 6), line);
                            }
                        }
                        // water sparkles beside the road
                        if ((segmentType & 0x18) != 24 && ((segmentType & 0xe0) == 32 || (segmentType & 7) == 1)) {
                            int brightness = (effectRandom.nextInt() & 0x3f) + 192;
                            backGraphics.setColor(brightness << 16 | brightness << 8 | 0xff);
                            if ((segmentType & 0xe0) == 32) {
                                int center = left + effectRandom.nextInt() % 10 * width / roadWidth;
                                int half = effectRandom.nextInt() % 6 * width / roadWidth;
                                backGraphics.drawLine(center - half, line, center + half, line);
                                // The dot is drawn only when it falls outside the road on the
                                // water side. Since the remainder can be negative, many values are
                                // dropped.
                                int dot = effectRandom.nextInt() % 176;
                                if (dot < center) {
                                    backGraphics.drawLine(dot, line, dot, line);
                                }
                            }
                            if ((segmentType & 7) == 1) {
                                int center = left + width - effectRandom.nextInt() % 10 * width / roadWidth;
                                int half = effectRandom.nextInt() % 6 * width / roadWidth;
                                backGraphics.drawLine(center - half, line, center + half, line);
                                int dot = effectRandom.nextInt() % 176;
                                if (dot > center) {
                                    backGraphics.drawLine(dot, line, dot, line);
                                }
                            }
                        }
                    }
                    blockStart = rowTrackPos[scan] & ~0xff;
                    spanTop = scan;
                    spanRight = 0;
                }
                if (rowLeft[scan] > spanRight) {
                    spanRight = rowLeft[scan];
                }
                scan++;
            }
            drawCars();
            // Parallax: the layers move at 1/2, 1/3 and 1/4 of the player's carState[4]. They wrap
            // at 45056 = 176 << 8, so two copies at -176 and 0 cover the screen.
            farScroll -= carState[playerCar * 19 + 4] / 2;
            midScroll -= carState[playerCar * 19 + 4] / 3;
            nearScroll -= carState[playerCar * 19 + 4] / 4;
            if (farScroll < 0) {
                farScroll += 45056;
            } else if (farScroll >= 45056) {
                farScroll -= 45056;
            }
            if (midScroll < 0) {
                midScroll += 45056;
            } else if (midScroll >= 45056) {
                midScroll -= 45056;
            }
            if (nearScroll < 0) {
                nearScroll += 45056;
            } else if (nearScroll >= 45056) {
                nearScroll -= 45056;
            }
            int layer;
            if (selectedTrack < 4) {
                layer = 184;
            } else {
                layer = 181;
            }
            int far = farScroll;
            // Layers are stacked upward from the horizon: each one sits directly above the
            // previous one, using the height of its own sprite.
            int farY = horizonY - heights[layer] - 24;
            drawSpriteAt(-176 + (far >> 8), farY, layer, 0, backGraphics, sceneGraphics, 176, 208);
            drawSpriteAt(far >> 8, farY, layer, 0, backGraphics, sceneGraphics, 176, 208);
            layer--;
            int mid = midScroll;
            int midY = farY - heights[layer];
            drawSpriteAt(-176 + (mid >> 8), midY, layer, 0, backGraphics, sceneGraphics, 176, 208);
            drawSpriteAt(mid >> 8, midY, layer, 0, backGraphics, sceneGraphics, 176, 208);
            layer--;
            int near = nearScroll;
            int nearY = midY - heights[layer];
            drawSpriteAt(-176 + (near >> 8), nearY, layer, 0, backGraphics, sceneGraphics, 176, 208);
            drawSpriteAt(near >> 8, nearY, layer, 0, backGraphics, sceneGraphics, 176, 208);
            if (playerFinished == 0) {
                // Completed laps are total distance divided by lap length. The shown value is
                // capped at 2 so the sprite index stays within 115..117.
                int lap = carState[playerCar * 19 + 8] / (trackData.length << 16);
                if (lap > 2) {
                    lap = 2;
                }
                drawSpriteAt(144, hudTop + 27, 115 + lap, 0, backGraphics, sceneGraphics, 176, 208);
                drawSpriteAt(154, hudTop + 27, 125, 0, backGraphics, sceneGraphics, 176, 208);
                drawSpriteAt(164, hudTop + 27, 117, 0, backGraphics, sceneGraphics, 176, 208);
                if ((carState[playerCar * 19 + 9] & 0xc0) != 0) {
                    drawSpriteAt(2, hudTop + 27, 109 + (carState[playerCar * 19 + 16] >> 8), 0, backGraphics, sceneGraphics, 176, 208);
                }
                // sort cars by distance covered
                for (int first = 0; first < 4; first++) {
                    for (int second = first + 1; second < 4; second++) {
                        if (carState[raceOrder[first] * 19 + 8] < carState[raceOrder[second] * 19 + 8]) {
                            int swap = raceOrder[first];
                            raceOrder[first] = raceOrder[second];
                            raceOrder[second] = swap;
                        }
                    }
                }
                for (int place = 0; place < 4; place++) {
                    int offset = raceOrder[place] * 19;
                    // The HUD marker x (8 fractional bits) moves a quarter of the way toward 42 +
                    // 23 * place each frame. Example: place 1 aims at 65 << 8.
                    int delta = (42 + 23 * place << 8) - carState[offset + 15];
                    carState[offset + 15] += delta / 4;
                    drawSpriteAt(carState[offset + 15] >> 8, hudTop + 2, 105 + carState[offset + 0], 0, backGraphics, sceneGraphics, 176, 208);
                    if ((frameTick & 1) == 0 && (carState[offset + 9] & 0xc) == 12) {
                        drawSpriteAt((carState[offset + 15] >> 8) + 11, hudTop + 2 + 10, 149, 0, backGraphics, sceneGraphics, 176, 208);
                    }
                }
                backGraphics.setColor(16777215);
                backGraphics.fillRect(2 + widths[109] + 2, hudTop + (27 + heights[109] / 2) - 2,
                        176 - (2 + widths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2, 6);
                backGraphics.setColor(0);
                backGraphics.fillRect(2 + widths[109] + 2, hudTop + (27 + heights[109] / 2),
                        176 - (2 + widths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2, 2);
                for (int car = 0; car < 4; car++) {
                    // Only cars on the same lap as the player get a marker.
                    if (car != playerCar && carState[playerCar * 19 + 8] / (trackData.length << 16) == carState[car * 19 + 8] / (trackData.length << 16)) {
                        // Position within the lap (>> 8) over lap length (<< 8) gives the fraction
                        // of the lap. It is scaled to the bar width minus the marker width, so a
                        // marker never runs past the bar's end.
                        int markerX = (carState[car * 19 + 3] >> 8)
                                * (176 - (2 + widths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2 - widths[169])
                                / (trackData.length << 8);
                        drawSpriteAt(2 + widths[109] + 2 + markerX, hudTop + (27 + heights[109] / 2), 170, 0, backGraphics, sceneGraphics, 176, 208);
                    }
                }
                if ((frameTick & 1) == 0) {
                    int markerX = (carState[playerCar * 19 + 3] >> 8)
                            * (176 - (2 + widths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2 - widths[169])
                            / (trackData.length << 8);
                    drawSpriteAt(2 + widths[109] + 2 + markerX, hudTop + (27 + heights[109] / 2), 169, 0, backGraphics, sceneGraphics, 176, 208);
                }
            } else {
                if (cupMode != 0) {
                    for (int place = 0; place < 4 && finishOrder[place] != -1; place++) {
                        int left = (176 - widths[114] * 4 - widths[105] - 4) / 2;
                        int top = (208 - hudTop - (heights[105] + 2) * 4) / 2 + place * (heights[105] + 2);
                        drawSpriteAt(left, hudTop + top + 4, 115 + place, 0, backGraphics, sceneGraphics, 176, 208);
                        drawSpriteAt(left + widths[114] * 1, hudTop + top + 4, 126, 0, backGraphics, sceneGraphics, 176, 208);
                        drawSpriteAt(left + widths[114] * 2, hudTop + top + 4, 126, 0, backGraphics, sceneGraphics, 176, 208);
                        drawSpriteAt(left + widths[114] * 3, hudTop + top + 4, 126, 0, backGraphics, sceneGraphics, 176, 208);
                        drawSpriteAt(left + widths[114] * 4 + 4, hudTop + top, 105 + carState[finishOrder[place] * 19 + 0], 0, backGraphics, sceneGraphics, 176, 208);
                    }
                } else {
                    for (int place = 0; place < 4 && finishOrder[place] != -1; place++) {
                        int left = (176 - widths[114] * 9 - widths[105] - 4) / 2;
                        int top = (208 - hudTop - (heights[105] + 2) * 4) / 2 + place * (heights[105] + 2);
                        int time = carState[finishOrder[place] * 19 + 18];
                        // 71999 is the last value that shows two minute digits at 12 ticks per
                        // second: 71999 gives 99:59 with fraction digits 9, 1, 6 (11 * 1000 / 12 =
                        // 916).
                        if (time > 71999) {
                            time = 71999;
                        }
                        drawSpriteAt(left, hudTop + top, 105 + carState[finishOrder[place] * 19 + 0], 0, backGraphics, sceneGraphics, 176, 208);
                        // Ticks are divided by 12 for seconds and then 60 for minutes. time % 12 *
                        // 1000 / 12 gives milliseconds. Digit sprites are 114 + digit, and 114 +
                        // 10 is drawn between the fields.
                        int minuteTens = time / 12 / 60 / 10;
                        drawSpriteAt(left + widths[105] + 4 + widths[114] * 0, hudTop + top + 4, 114 + minuteTens, 0, backGraphics, sceneGraphics, 176, 208);
                        int minuteOnes = time / 12 / 60 % 10;
                        drawSpriteAt(left + widths[105] + 4 + widths[114] * 1, hudTop + top + 4, 114 + minuteOnes, 0, backGraphics, sceneGraphics, 176, 208);
                        drawSpriteAt(left + widths[105] + 4 + widths[114] * 2, hudTop + top + 4, 114 + 10, 0, backGraphics, sceneGraphics, 176, 208);
                        int secondTens = time / 12 % 60 / 10;
                        drawSpriteAt(left + widths[105] + 4 + widths[114] * 3, hudTop + top + 4, 114 + secondTens, 0, backGraphics, sceneGraphics, 176, 208);
                        int secondOnes = time / 12 % 60 % 10;
                        drawSpriteAt(left + widths[105] + 4 + widths[114] * 4, hudTop + top + 4, 114 + secondOnes, 0, backGraphics, sceneGraphics, 176, 208);
                        drawSpriteAt(left + widths[105] + 4 + widths[114] * 5, hudTop + top + 4, 114 + 10, 0, backGraphics, sceneGraphics, 176, 208);
                        int fraction1 = time % 12 * 1000 / 12 / 100;
                        drawSpriteAt(left + widths[105] + 4 + widths[114] * 6, hudTop + top + 4, 114 + fraction1, 0, backGraphics, sceneGraphics, 176, 208);
                        int fraction2 = time % 12 * 1000 / 12 % 100 / 10;
                        drawSpriteAt(left + widths[105] + 4 + widths[114] * 7, hudTop + top + 4, 114 + fraction2, 0, backGraphics, sceneGraphics, 176, 208);
                        int fraction3 = time % 12 * 1000 / 12 % 100 % 10;
                        drawSpriteAt(left + widths[105] + 4 + widths[114] * 8, hudTop + top + 4, 114 + fraction3, 0, backGraphics, sceneGraphics, 176, 208);
                    }
                }
                if ((buttonState & 0x10) != 0) {
                    // cars still racing get an estimated finishing time
                    if (finishedCount != 4) {
                        for (int rank = 4; rank > 0; rank--) {
                            // carState[17] is -1 until a car finishes and then holds its place.
                            // carState[18] holds its time in race frames.
                            if (carState[raceOrder[rank - 1] * 19 + 17] == -1) {
                                finishOrder[finishedCount] = raceOrder[rank - 1];
                                carState[raceOrder[rank - 1] * 19 + 17] = finishedCount++;
                                // Estimated time = remaining distance of the three laps / the
                                // car's speed + elapsed time. Elapsed time counts from tick 48,
                                // when the clock starts.
                                carState[raceOrder[rank - 1] * 19 + 18] = ((trackData.length << 16) * 3 - carState[raceOrder[rank - 1] * 19 + 8])
                                        / carSpeeds[carState[raceOrder[rank - 1] * 19 + 0]] + frameTick - 48;
                            }
                        }
                    }
                    drawFlag = 10;
                    nextState = 10;
                }
            }
            // The race clock starts at tick 48, after the start lights. Finish times are measured
            // from there.
            if (frameTick >= 48) {
                for (int car = 0; car < 4; car++) {
                    // A car finishes once it has covered three laps and is more than 36864 into
                    // the current lap.
                    if (carState[car * 19 + 17] == -1 && carState[car * 19 + 8] / (trackData.length << 16) >= 3 && carState[car * 19 + 3] > 36864) {
                        finishOrder[finishedCount] = car;
                        carState[car * 19 + 17] = finishedCount++;
                        carState[car * 19 + 18] = frameTick - 48;
                        // Car 0 is the player here. The first finisher gets sound 3 and any later
                        // place gets sound 4.
                        if (car == 0) {
                            playerFinished = 1;
                            if (finishedCount == 1) {
                                playSound((byte) 3, 1, VOLUMES[volumeLevel], 1);
                            } else {
                                playSound((byte) 4, 1, VOLUMES[volumeLevel], 1);
                            }
                        }
                    }
                }
            } else {
                // At tick 36 the 0x2000 bit is cleared on all four cars, twelve ticks before the
                // clock starts.
                if (frameTick == 36) {
                    for (int car = 0; car < 4; car++) {
                        carState[car * 19 + 9] &= ~0x2000;
                    }
                }
                // start lights
                drawSpriteAt(88, hudTop + (208 - hudTop) / 2, 177, 0, backGraphics, sceneGraphics, 176, 208);
                int light = 178;
                // phase runs 1..4 over ticks 0..47, and the light is clipped to phase/4 of its
                // width. Example: tick 30 shows three quarters.
                int phase = 1 + frameTick / 12;
                drawSpriteClipped(88, hudTop + (208 - hudTop) / 2, light, widths[light] * phase / 4, heights[light], 0, backGraphics, sceneGraphics, 176, 208);
            }
            if (playerFinished == 1 && getPlayerState(1) != 400 && getPlayerState(0) != 400) {
                playSound((byte) 0, 0, VOLUMES[volumeLevel], -1);
            }
            frameTick++;
        } else {
            int savedTextSet = 0;
            if (drawFlag == 10) {
                // pendingScore makes the standings screen add this race's points exactly once.
                // State 14 clears it after scoring.
                pendingScore = 1;
                if (cupMode != 0) {
                    cupRace++;
                    pendingState = 14;
                    nextState = 14;
                    drawFlag = 14;
                } else {
                    // insert the player's time into the track's record table
                    insertPos = 0;
                    // The player's time goes into the first slot that is empty (-1) or holds a
                    // slower time. An equal older time stays ahead. If all five slots are faster,
                    // insertPos is 5 and nothing is stored.
                    while (insertPos < 5 && recordTimes[selectedTrack][insertPos] != -1 && recordTimes[selectedTrack][insertPos] <= carState[18]) {
                        insertPos++;
                    }
                    if (insertPos != 5) {
                        // Shifts the entries below insertPos down one slot. Whatever was in slot 4
                        // is lost.
                        for (int slot = 4; slot > insertPos; slot--) {
                            recordTimes[selectedTrack][slot] = recordTimes[selectedTrack][slot - 1];
                            recordCars[selectedTrack][slot] = recordCars[selectedTrack][slot - 1];
                            for (int ch = 0; ch < 3; ch++) {
                                recordNames[selectedTrack][slot][ch] = recordNames[selectedTrack][slot - 1][ch];
                            }
                        }
                        recordTimes[selectedTrack][insertPos] = carState[18];
                        recordCars[selectedTrack][insertPos] = (byte) selectedCar;
                        for (int ch = 0; ch < 3; ch++) {
                            recordNames[selectedTrack][insertPos][ch] = playerName[ch];
                        }
                        pendingState = 11;
                    } else {
                        pendingState = 3;
                    }
                    drawFlag = nextState = pendingState;
                }
            }
            gameState.frameInterval = 66L;
            if (frameCounter == 0) {
                if (texts == null) {
                    savedTextSet = (menuMemory[30] & 0x7f) + 48;
                    loadStrings();
                }
                blendLevel = 0;
                // The checkerboard tile is rebuilt only when coming from states 2, 0 or -1. States
                // 0 and 1 are the ones that drop it.
                if (previousState == 2 || previousState == 0 || previousState == -1) {
                    backBuffer = createBlankImage(backBuffer, 32, 32);
                    Graphics graphics = backBuffer.getGraphics();
                    graphics.setColor(-2963713);
                    graphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                    graphics.setColor(-4873729);
                    graphics.fillRect(0, 0, 16, 16);
                    graphics.fillRect(16, 16, 16, 16);
                    graphics = null;
                    headerOffset = -heights[165];
                    menuTop = heights[165] + heights[172] + 5;
                    animTick = 0;
                    slideInSpeed = heights[165] / 10;
                    slideOutSpeed = heights[165] / 5;
                }
            }
            if (drawFlag != 1 && drawFlag != 2 && drawFlag != 18) {
                animTick++;
                drawMenuFlag = 1;
                if (easingMode == 0) {
                    // Slide-in: the header moves down by a tenth of its height per frame, matching
                    // the /10 steps used for content. Any key skips to the end and is consumed, so
                    // it does not also act on the menu.
                    if (menuReady == 1) {
                        headerOffset += slideInSpeed;
                        if (headerOffset >= 0 || buttonState != 0) {
                            easingMode = 1;
                            headerOffset = 0;
                            buttonState = 0;
                        }
                    }
                } else if (easingMode == 2) {
                    // Slide-out takes five steps of a fifth of the header height. Setting
                    // blendLevel to 5 triggers the switch to nextState below.
                    headerOffset -= slideOutSpeed;
                    if (headerOffset <= -heights[165] || buttonState != 0) {
                        headerOffset = -heights[165];
                        blendLevel = 5;
                        buttonState = 0;
                    }
                } else if (frameCounter != 0) {
                    drawMenuFlag = 0;
                } else {
                    headerOffset = 0;
                }
                if (drawMenuFlag == 1) {
                    backGraphics.setColor(-7851077);
                    backGraphics.fillRect(0, 0, 176, heights[165] + headerOffset);
                    backGraphics.setColor(-16777216);
                    backGraphics.drawLine(0, heights[165] + headerOffset - 1, 176, heights[165] + headerOffset - 1);
                    drawSpriteAt(88, headerOffset + 1, 165, 0, backGraphics, sceneGraphics, 176, 192);
                }
                // With soft-key labels, the bottom 16 rows are kept out of the menu clip so the
                // labels are not overdrawn.
                if (gameState.output == null && gameState.input == null) {
                    backGraphics.setClip(0, heights[165] + headerOffset, 176, 208);
                } else {
                    backGraphics.setClip(0, heights[165] + headerOffset, 176, 192 - (heights[165] + headerOffset));
                }
                // scrolling checkerboard background
                int shift = -(animTick & 0x1f);
                for (int tileX = 0; tileX < 208; tileX += 32) {
                    for (int tileY = 0; tileY < 224; tileY += 32) {
                        backGraphics.drawImage(backBuffer, shift + tileX, shift + tileY, 0);
                    }
                }
            } else {
                gameState.setBuffers(null, null);
            }
            if (drawFlag == 1) {
                // Timed splash: a second image at frame 24, then state 2 after frame 48 at 66 ms
                // per frame.
                if (frameCounter == 0) {
                    gameState.setBuffers(null, null);
                    backGraphics.setColor(-1);
                    backGraphics.fillRect(0, 0, 176, 208);
                    drawSpriteAt(88, 104, 1, 0, backGraphics, sceneGraphics, 176, 192);
                    drawSpriteAt(176 - widths[185] >> 1, 208 - heights[185] >> 1, 185, 0, backGraphics, sceneGraphics, 176, 192);
                } else if (frameCounter == 24) {
                    backGraphics.setColor(-1);
                    backGraphics.fillRect(0, 0, 176, 208);
                    drawSpriteAt(176 - widths[186] >> 1, 208 - heights[186] >> 1, 186, 0, backGraphics, sceneGraphics, 176, 192);
                } else if (frameCounter > 48) {
                    nextState = 2;
                    drawFlag = 2;
                }
            } else if (drawFlag == 9) {
                int items = 2;
                if (frameCounter == 0) {
                    gameState.setBuffers(texts[6], texts[7]);
                }
                if (cupMode != 0) {
                    items++;
                }
                int choice = drawMenu(backGraphics, 1, items, 0, 0, 2147448320, 1);
                if (choice == -1) {
                    nextState = 0;
                } else if (choice == 0) {
                    nextState = 0;
                } else if (choice == 1) {
                    if (cupMode != 0) {
                        int finished;
                        // Counts finished cars. With all four done the pause menu leads to the
                        // results, otherwise to the standings.
                        for (finished = 0; finished < 4 && finishOrder[finished] != -1; finished++) {}
                        if (finished == 4) {
                            nextState = 10;
                        } else {
                            nextState = 14;
                        }
                    } else {
                        nextState = 3;
                    }
                } else if (choice == 2) {
                    nextState = 3;
                }
            } else if (drawFlag == 2) {
                if (frameCounter == 0) {
                    gameState.setBuffers(texts[4], null);
                    backGraphics.setColor(-6314504);
                    backGraphics.fillRect(0, 0, 176, 208);
                    drawSpriteAt(176 - widths[187] >> 1, 208 - heights[187] >> 1, 187, 0, backGraphics, sceneGraphics, 176, 192);
                }
                if (buttonState != 0) {
                    if (previousState == 3) {
                        nextState = 3;
                    } else {
                        nextState = 30;
                    }
                }
            } else if (drawFlag == 30) {
                if (frameCounter == 0) {
                    menuMemory[drawFlag] = textSet;
                    if (previousState == 21) {
                        gameState.setBuffers(texts[6], texts[7]);
                    } else {
                        gameState.setBuffers(texts[6], null);
                    }
                }
                textSet = (byte) (savedTextSet & 0x7f);
                loadStrings();
                if (previousState == 21) {
                    nextState = 21;
                } else {
                    nextState = 3;
                }
                saveSettings();
            } else if (drawFlag == 3) {
                if (easingMode == 0 && frameCounter == 0) {
                    gameState.setBuffers(texts[6], texts[7]);
                    loadKeyLabels();
                    loadConfig();
                    stopSound();
                }
                int choice = drawMenu(backGraphics, 13, 7, 0, 0, 2147448320, 1);
                if (choice == -1) {
                    nextState = 2;
                } else if (choice == 0) {
                    cupMode = 0;
                    nextState = 6;
                } else if (choice == 1) {
                    if (cupMode != 0) {
                        nextState = 12;
                    } else {
                        cupMode = 1;
                        nextState = 6;
                    }
                } else if (choice == 2) {
                    nextState = 26;
                } else if (choice == 3) {
                    nextState = 21;
                } else if (choice == 4) {
                    nextState = 19;
                } else if (choice == 5) {
                    nextState = 4;
                } else if (choice == 6) {
                    gameState.state = 0;
                }
            } else if (drawFlag == 6) {
                // car selection
                if (menuReady == 0) {
                    gameState.setBuffers(texts[6], texts[7]);
                    menuReady = 1;
                    selection = selectedCar;
                    textEffect = 0;
                    layoutText(backGraphics, 45 + selection, 0, menuTop, 0, 0, 2147448320, 1, 166);
                    for (int stat = 0; stat < 3; stat++) {
                        barValues[stat] = 0;
                    }
                }
                drawTextLine(0, false);
                drawSpriteAt(linePositions[0] - (widths[160] >> 1) - 2 - (animTick & 3), linePositions[1] + (heights[160] >> 1), 160, 0, backGraphics, sceneGraphics, 176, 192);
                drawSpriteAt(linePositions[0] + lineSizes[0] + (widths[160] >> 1) + 2 + (animTick & 3), linePositions[1] + (heights[160] >> 1), 159, 0, backGraphics, sceneGraphics, 176,
                        192);
                int barX = 88;
                if (easingMode == 0) {
                    // Content slides in from x = 176: blendLevel 0 gives 176 and 10 gives 88.
                    // Slide-out moves it back in five steps.
                    barX = 176 + blendLevel * (barX - 176) / 10;
                } else if (easingMode == 2) {
                    barX += blendLevel * (176 - barX) / 5;
                }
                int barGap = 192 - menuTop - heights[160] - 5 - 3 * (heights[173] + heights[156]) >> 2;
                int barY = menuTop + heights[160] + barGap;
                for (int stat = 0; stat < 3; stat++) {
                    int delta = barValues[stat] - carStats[selection * 3 + stat];
                    if (delta != 0) {
                        barValues[stat] -= delta >> 1;
                    }
                    // Stat values are out of 256. Example: 128 fills half of the bar sprite. Each
                    // frame the bar moves half of the way toward the new car's stat.
                    int barWidth = barValues[stat] * widths[173] >> 8;
                    backGraphics.setColor(barColors[stat]);
                    backGraphics.fillRect(barX + 1, barY + 7, barWidth - 2, heights[173] - 1);
                    drawSpriteAt(barX, barY, 156 + stat, 0, backGraphics, sceneGraphics, 176, 192);
                    drawSpriteAt(barX, barY, 173, 0, backGraphics, sceneGraphics, 176, 192);
                    barY += heights[173] + heights[156] + barGap;
                }
                int carY = barY - barGap - (heights[173] >> 1);
                int carX = 44 - (widths[105] >> 1);
                if (easingMode == 0) {
                    carX = -(widths[105] >> 1) + blendLevel * (carX + (widths[105] >> 1)) / 10;
                } else if (easingMode == 2) {
                    carX -= blendLevel * (carX + (widths[105] >> 1)) / 5;
                }
                drawSpriteAt(carX, (192 - menuTop - lineSizes[1] - heights[105] >> 1) + menuTop, 105 + selection, 0, backGraphics, sceneGraphics, 176, 192);
                int wheelX = carX + (widths[105] >> 1);
                int wheelY = carY;
                drawSpriteAt(wheelX, wheelY + visualRandom.nextInt() % 2, 25 + selection * 11, 0, backGraphics, sceneGraphics, 176, 192);
                drawSpriteAt(wheelX, wheelY, 1, 0, backGraphics, sceneGraphics, 176, 192);
                if ((frameCounter & 1) == 0) {
                    drawSpriteAt(wheelX, wheelY, 0, 0, backGraphics, sceneGraphics, 176, 192);
                }
                if (easingMode == 1) {
                    if ((buttonState & 0x80) != 0) {
                        nextState = 3;
                    } else if ((buttonState & 1) != 0) {
                        selection--;
                    } else if ((buttonState & 2) != 0) {
                        selection++;
                    } else if ((buttonState & 0x10) != 0) {
                        selectedCar = selection;
                        if (cupMode == 0) {
                            nextState = 7;
                        } else {
                            nextState = 13;
                        }
                    }
                    // Four cars, wrapping in both directions.
                    if (selection < 0) {
                        selection = 3;
                    } else if (selection == 4) {
                        selection = 0;
                    }
                    if (shownSelection != selection) {
                        textEffect = 0;
                        layoutText(backGraphics, 45 + selection, 0, menuTop, 0, 0, 2147448320, 1, 166);
                    }
                }
            } else if (drawFlag == 7) {
                // track selection
                if (menuReady == 0) {
                    gameState.setBuffers(texts[6], texts[7]);
                    menuReady = 1;
                    selection = selectedTrack;
                    textEffect = 0;
                    labelTexts[0] = null;
                    labelTexts[0] = new StringBuffer().append((selection & 3) + 1);
                    layoutText(backGraphics, 42 + (selection >> 2), 0, menuTop, 0, 0, 2147448320, 1, 166);
                    shakeTicks = 0;
                }
                drawTextLine(0, false);
                drawSpriteAt(linePositions[0] - (widths[160] >> 1) - 2 - (animTick & 3), linePositions[1] + (heights[160] >> 1), 160, 0, backGraphics, sceneGraphics, 176, 192);
                drawSpriteAt(linePositions[0] + lineSizes[0] + (widths[160] >> 1) + 2 + (animTick & 3), linePositions[1] + (heights[160] >> 1), 159, 0, backGraphics, sceneGraphics, 176,
                        192);
                int lockIcon = -1;
                if ((unlockedMask & 1 << selection) == 0) {
                    lockIcon = 164;
                }
                int shakeX = 0;
                int shakeY = 0;
                if (shakeTicks > 0) {
                    shakeTicks--;
                    shakeX = visualRandom.nextInt() % 3;
                    shakeY = visualRandom.nextInt() % 3;
                }
                int imageX = 176 - widths[174] >> 1;
                int space = 192 - (lineOrigins[1] + lineSizes[1] + 5 + 5) - heights[174];
                int imageY = lineOrigins[1] + lineSizes[1] + 5 + (space >> 1);
                if (easingMode == 0) {
                    imageX = 176 + widths[174] + blendLevel * (imageX - 176 - widths[174]) / 10;
                } else if (easingMode == 2) {
                    imageX -= blendLevel * (imageX - 176 - widths[174]) / 5;
                }
                drawSpriteAt(shakeX + imageX, shakeY + imageY, 174 + (selection >> 2), 0, backGraphics, sceneGraphics, 176, 192);
                if (lockIcon != -1) {
                    drawSpriteAt(shakeY + imageX, shakeX + imageY, lockIcon, 0, backGraphics, sceneGraphics, 176, 192);
                }
                if (easingMode == 1) {
                    if ((buttonState & 0x80) != 0) {
                        nextState = 6;
                    } else if ((buttonState & 1) != 0) {
                        selection--;
                        shakeTicks = 0;
                    } else if ((buttonState & 2) != 0) {
                        selection++;
                        shakeTicks = 0;
                    } else if ((buttonState & 0x10) != 0) {
                        if (lockIcon == -1) {
                            selectedTrack = selection;
                            nextState = 8;
                        } else {
                            // A locked track cannot be picked. The preview shakes for 10 frames
                            // instead.
                            shakeTicks = 10;
                        }
                    }
                    // Twelve tracks in groups of four. The label shows the number within the
                    // group, and the title text depends on the group.
                    if (selection < 0) {
                        selection = 11;
                    } else if (selection == 12) {
                        selection = 0;
                    }
                    if (shownSelection != selection) {
                        textEffect = 0;
                        labelTexts[0] = null;
                        labelTexts[0] = new StringBuffer().append((selection & 3) + 1);
                        layoutText(backGraphics, 42 + (selection >> 2), 0, menuTop, 0, 0, 2147448320, 1, 166);
                    }
                }
            } else if (drawFlag != 26 && drawFlag != 11) {
                if (drawFlag == 21) {
                    nextState = 25;
                } else if (drawFlag == 19) {
                    if (frameCounter == 0) {
                        gameState.setBuffers(texts[6], texts[7]);
                    }
                    int choice = drawMenu(backGraphics, 31, 2, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        nextState = 3;
                    } else if ((choice & 0x80) == 0) {
                        selection = choice & 0x7f;
                        nextState = 20;
                    }
                } else if (drawFlag == 25) {
                    // volume setting
                    if (frameCounter == 0) {
                        gameState.setBuffers(texts[6], texts[7]);
                        menuMemory[25] = volumeLevel;
                        if (VOLUMES[volumeLevel] == 0) {
                            playSound((byte) 0, 0, 1, -1);
                        } else {
                            playSound((byte) 0, 0, VOLUMES[volumeLevel], -1);
                        }
                        setVolume(0, VOLUMES[volumeLevel]);
                    }
                    int choice = drawMenu(backGraphics, 38, 4, 0, 0, 2147448320, 1);
                    // Backing out sets the volume back to the saved level. Confirming stores the
                    // highlighted level and saves it.
                    if (choice == -1) {
                        setVolume(1, VOLUMES[volumeLevel]);
                        nextState = 3;
                        prepareMode(1);
                    } else if ((choice & 0x80) == 0) {
                        volumeLevel = selection;
                        nextState = 3;
                        saveSettings();
                        prepareMode(1);
                    } else if (shownSelection != selection) {
                        setVolume(0, VOLUMES[selection & 0x7f]);
                    }
                } else if (drawFlag != 20 && drawFlag != 4) {
                    if (drawFlag == 12) {
                        if (frameCounter == 0) {
                            gameState.setBuffers(texts[6], texts[7]);
                        }
                        int choice = drawMenu(backGraphics, 49, 2, 0, 0, 2147448320, 1);
                        if (choice == -1) {
                            nextState = 3;
                        } else if (choice == 0) {
                            nextState = 6;
                        } else if (choice == 1) {
                            nextState = 14;
                        }
                    } else if (drawFlag == 13) {
                        // cup selection
                        if (frameCounter == 0) {
                            gameState.setBuffers(texts[6], texts[7]);
                        }
                        int choice = drawMenu(backGraphics, 51, cupsUnlocked, 0, 0, 2147448320, 1);
                        if (choice == -1) {
                            nextState = 6;
                        } else if ((choice & 0x80) == 0) {
                            cupMode = choice + 1;
                            cupRace = 0;
                            for (int car = 0; car < 4; car++) {
                                cupPoints[car] = 0;
                                // Ranking starts with the chosen car, then the others in turn.
                                // Example: selectedCar 2 gives 2, 3, 0, 1.
                                cupRanking[car] = selectedCar + car & 3;
                            }
                            nextState = 14;
                        }
                    } else if (drawFlag == 14) {
                        // cup standings
                        if (frameCounter == 0) {
                            gameState.setBuffers(texts[6], texts[7]);
                        }
                        if (menuReady == 0) {
                            textEffect = 0;
                            layoutText(backGraphics, 51 + (cupMode - 1), lineCount++, menuTop, 0, 0, 2147448320, 1, 166);
                            textEffect = 0;
                            labelTexts[0] = null;
                            labelTexts[0] = new StringBuffer().append(cupRace).append("/3");
                            layoutText(backGraphics, 54, lineCount++, menuTop + lineSizes[1] + 5, 0, 0, 2147448320, 1, 166);
                            // Places are worth 4, 2, 1 and 0 points. Points are indexed by the car
                            // kind in carState[0], not by the car slot.
                            if (cupRace != 0 && pendingScore == 1) {
                                int points = 4;
                                for (int place = 0; place < 4; place++) {
                                    cupPoints[carState[finishOrder[place] * 19 + 0]] += points;
                                    points >>= 1;
                                }
                                int swapped = 1;
                                // Bubble sort, most points first. The strict < keeps tied cars in
                                // their previous order.
                                while (swapped == 1) {
                                    swapped = 0;
                                    for (int rank = 1; rank < 4; rank++) {
                                        if (cupPoints[cupRanking[rank - 1]] < cupPoints[cupRanking[rank]]) {
                                            int swap = cupRanking[rank - 1];
                                            cupRanking[rank - 1] = cupRanking[rank];
                                            cupRanking[rank] = swap;
                                            swapped = 1;
                                        }
                                    }
                                }
                            }
                            pendingScore = 0;
                            menuReady = 1;
                            saveProgress();
                        }
                        for (int line = 0; line < lineCount; line++) {
                            drawTextLine(line, false);
                        }
                        int rowY = lineOrigins[3] + scrollY + lineSizes[3] + 5;
                        if (easingMode == 0) {
                            rowY = 192 + blendLevel * (rowY - 192) / 10;
                        } else if (easingMode == 2) {
                            rowY -= blendLevel * (rowY - 192) / 5;
                        }
                        for (int rank = 0; rank < 4; rank++) {
                            int wobble = 0;
                            if (cupRanking[rank] == selectedCar) {
                                wobble -= animTick & 3;
                            }
                            int placeX = 176 - widths[114] * 5 - widths[105] - 20 >> 1;
                            drawSpriteAt(placeX, rowY + 4, 115 + rank, 0, backGraphics, sceneGraphics, 176, 192);
                            int carX = placeX + (widths[114] + 4);
                            drawSpriteAt(carX + wobble, rowY, 105 + cupRanking[rank], 0, backGraphics, sceneGraphics, 176, 192);
                            int dotX = carX + (widths[105] + 4);
                            drawSpriteAt(dotX, rowY, 126, 0, backGraphics, sceneGraphics, 176, 192);
                            int dotX2 = dotX + (widths[114] + 4);
                            drawSpriteAt(dotX2, rowY, 126, 0, backGraphics, sceneGraphics, 176, 192);
                            int tensX;
                            if (cupPoints[cupRanking[rank]] > 9) {
                                tensX = dotX2 + (widths[114] + 4);
                                drawSpriteAt(tensX, rowY, 114 + cupPoints[cupRanking[rank]] / 10, 0, backGraphics, sceneGraphics, 176, 192);
                            } else {
                                tensX = dotX2 + (widths[114] + 4);
                                drawSpriteAt(tensX, rowY, 126, 0, backGraphics, sceneGraphics, 176, 192);
                            }
                            drawSpriteAt(tensX + (widths[114] + 4), rowY, 114 + cupPoints[cupRanking[rank]] % 10, 0, backGraphics, sceneGraphics, 176, 192);
                            rowY += heights[105] + 5;
                        }
                        int contentHeight = rowY - (scrollY + 5);
                        if ((buttonState & 0x10) != 0) {
                            // After three races the standings lead to the cup result instead of
                            // the next briefing.
                            if (cupRace != 3) {
                                nextState = 8;
                            } else {
                                nextState = 15;
                            }
                        } else if ((buttonState & 0x80) != 0) {
                            nextState = 3;
                        } else if ((buttonState & 8) != 0) {
                            scrollY -= 8;
                        } else if ((keyHeld & 8) != 0) {
                            scrollY -= 2;
                        } else if ((buttonState & 4) != 0) {
                            scrollY += 8;
                        } else if ((keyHeld & 4) != 0) {
                            scrollY += 2;
                        }
                        if (scrollY > 0) {
                            scrollY = 0;
                        }
                        // Scrolling is limited so the last row stays above y = 192. The upper
                        // limit is applied first, so a table that fits ends at scrollY = 0.
                        if (scrollY <= 192 - contentHeight - heights[105]) {
                            scrollY = 192 - contentHeight - heights[105];
                        }
                    } else if (drawFlag == 15) {
                        // cup result
                        if (frameCounter == 0) {
                            gameState.setBuffers(texts[6], null);
                        }
                        int lines = 1;
                        int goldFlag = 0;
                        int bonusFlag = 0;
                        int nextCup = cupMode + 1;
                        int tie = 0;
                        int won = 0;
                        menuMemory[15] = 0;
                        // The player wins if first or tied on points with the leader. tie records
                        // any tie for first, even one that does not involve the player.
                        if (cupRanking[0] == selectedCar) {
                            won = 1;
                        }
                        for (int rank = 1; rank < 4; rank++) {
                            if (cupPoints[cupRanking[rank]] == cupPoints[cupRanking[0]]) {
                                tie = 1;
                                if (cupRanking[rank] == selectedCar) {
                                    won = 1;
                                }
                            }
                        }
                        if (won == 1) {
                            labelTexts[0] = null;
                            labelTexts[0] = texts[57];
                            // For cup c this sets bits 4(c-1) to 4(c-1)+2 of unlockedMask: cup 1
                            // gives 0x7, cup 2 0x70, cup 3 0x700. The track menu tests bit 1 <<
                            // track. Cup races use tracks 4(c-1)+cupRace, so winning unlocks that
                            // cup's three tracks.
                            goldFlag = 7 << (cupMode - 1 << 2);
                            if (cupsUnlocked < nextCup && nextCup <= 3) {
                                labelTexts[lines] = null;
                                labelTexts[lines] = texts[58];
                                lines++;
                            }
                            if (tie == 0) {
                                // Only a win without a tie sets the fourth bit of the group, for
                                // example 0x8 for cup 1.
                                bonusFlag = 8 << (cupMode - 1 << 2);
                            }
                            // Only one of the two unlock messages is shown, the gold one first.
                            // Both flags are still applied on exit.
                            if (goldFlag != 0 && (unlockedMask & goldFlag) == 0) {
                                labelTexts[lines] = null;
                                labelTexts[lines] = texts[59];
                                lines++;
                            } else if (bonusFlag != 0 && (unlockedMask & bonusFlag) == 0) {
                                labelTexts[lines] = null;
                                labelTexts[lines] = texts[60];
                                lines++;
                            }
                        } else {
                            labelTexts[0] = null;
                            labelTexts[0] = texts[56];
                            // On a loss nextCup equals cupsUnlocked, so the unlock check below
                            // changes nothing.
                            nextCup = cupsUnlocked;
                        }
                        int choice = drawMenu(backGraphics, 20, lines, 0, 0, 2147448320, 1);
                        if (choice == -1 || (choice & 0x80) == 0) {
                            if (nextCup <= 3 && nextCup > cupsUnlocked) {
                                cupsUnlocked = nextCup;
                            }
                            unlockedMask |= bonusFlag | goldFlag;
                            cupMode = 0;
                            saveProgress();
                            // Winning cup 3 gives nextCup 4, which goes to state 18 instead of the
                            // main menu.
                            if (nextCup == 4) {
                                nextState = 18;
                            } else {
                                nextState = 3;
                            }
                        }
                    } else if (drawFlag == 18) {
                        if (frameCounter == 0) {
                            gameState.setBuffers(texts[6], null);
                            backGraphics.setColor(-6314504);
                            backGraphics.fillRect(0, 0, 176, 192);
                            drawSpriteAt(176 - widths[188] >> 1, 192 - heights[188] >> 1, 188, 0, backGraphics, sceneGraphics, 176, 192);
                        }
                        if (buttonState != 0) {
                            nextState = 3;
                        }
                    } else if (drawFlag == 8) {
                        // race briefing
                        if (frameCounter == 0) {
                            gameState.setBuffers(texts[4], texts[7]);
                        }
                        if (menuReady == 0) {
                            int top = menuTop;
                            int titleText = 54;
                            lineCount = 0;
                            if (cupMode != 0) {
                                textEffect = 0;
                                layoutText(backGraphics, 51 + (cupMode - 1), 0, top, 0, 0, 2147448320, 1, 166);
                                top += lineSizes[1] + 5;
                                lineCount++;
                                // In a cup, the track follows from the cup and race number, so
                                // selectedTrack is overwritten here.
                                selectedTrack = (cupMode - 1 << 2) + cupRace;
                                textEffect = 0;
                                labelTexts[0] = null;
                                labelTexts[0] = new StringBuffer().append(cupRace + 1).append("/3");
                            } else {
                                textEffect = 0;
                                labelTexts[0] = null;
                                labelTexts[0] = new StringBuffer().append((selectedTrack & 3) + 1);
                                titleText = 42 + (selectedTrack >> 2);
                            }
                            layoutText(backGraphics, titleText, lineCount, top, 0, 0, 2147448320, 1, 166);
                            lineCount++;
                            menuReady = 1;
                        }
                        int trackX = 88 - widths[174] >> 1;
                        int carX = 264 - widths[105] >> 1;
                        int textBottom = lineOrigins[1 + (lineCount - 1 << 1)] + lineSizes[1 + (lineCount - 1 << 1)] + 5;
                        int centerY = textBottom + (187 - textBottom >> 1);
                        if (easingMode == 0) {
                            trackX = -widths[174] + blendLevel * (trackX + widths[174]) / 10;
                            carX = 176 + blendLevel * (carX - 176) / 10;
                        } else if (easingMode == 2) {
                            trackX -= blendLevel * (trackX + (widths[174] << 1)) / 5;
                            carX -= blendLevel * (carX - (176 + widths[105])) / 5;
                        }
                        drawSpriteAt(trackX, centerY - (heights[174] >> 1), 174 + (selectedTrack >> 2), 0, backGraphics, sceneGraphics, 176, 192);
                        drawSpriteAt(carX, centerY - (heights[105] >> 1), 105 + selectedCar, 0, backGraphics, sceneGraphics, 176, 192);
                        for (int line = 0; line < lineCount; line++) {
                            drawTextLine(line, false);
                        }
                        if (buttonState != 0) {
                            if ((buttonState & 0x80) != 0) {
                                if (cupMode != 0) {
                                    nextState = 14;
                                } else {
                                    nextState = 7;
                                }
                            } else {
                                nextState = 0;
                            }
                        }
                    }
                } else {
                    // help and about pages
                    if (frameCounter == 0) {
                        if (drawFlag == 4) {
                            selection = 2;
                        }
                        gameState.setBuffers(null, texts[7]);
                    }
                    menuMemory[drawFlag] = -1;
                    if (drawMenu(backGraphics, 33 + selection, 1, 0, 0, 2147448320, 1) == -1) {
                        if (drawFlag == 4) {
                            nextState = 3;
                        } else {
                            nextState = 19;
                        }
                    }
                }
            } else {
                // record tables (26) and name entry for a new record (11)
                if (drawFlag == 11 && frameCounter == 0) {
                    gameState.setBuffers(texts[6], null);
                    editName(playerName, 3);
                    menuMemory[26] = selectedTrack;
                } else {
                    gameState.setBuffers(texts[6], null);
                }
                int rowOffset = heights[105] - lineSizes[1] >> 1;
                if (menuReady != 0 || easingMode != 0) {
                    int delta = scrollY - scrollTarget;
                    if (delta != 0) {
                        scrollY -= delta >> 1;
                    }
                    for (int line = 0; line < lineCount; line++) {
                        drawTextLine(line, false);
                    }
                    if (drawFlag == 26) {
                        drawSpriteAt(linePositions[0] - (widths[160] >> 1) - 2 - (animTick & 3), linePositions[1] + (heights[160] >> 1) + scrollY, 160, 0, backGraphics, sceneGraphics,
                                176, 192);
                        drawSpriteAt(linePositions[0] + lineSizes[0] + (widths[160] >> 1) + 2 + (animTick & 3), linePositions[1] + (heights[160] >> 1) + scrollY, 159, 0, backGraphics,
                                sceneGraphics, 176, 192);
                    }
                    for (int rank = 0; rank < 5 && recordTimes[prevSelection][rank] != -1; rank++) {
                        int iconX;
                        int iconY;
                        if (drawFlag == 11) {
                            iconX = linePositions[rank + 2 << 1] - widths[105];
                            iconY = linePositions[1 + (rank + 2 << 1)] + scrollY - rowOffset;
                            if (rank == insertPos) {
                                iconX -= animTick & 3;
                            }
                        } else {
                            iconX = linePositions[rank + 1 << 1] - widths[105];
                            iconY = linePositions[1 + (rank + 1 << 1)] + scrollY - rowOffset;
                        }
                        drawSpriteAt(iconX, iconY, 105 + shownCars[rank], 0, backGraphics, sceneGraphics, 176, 192);
                        if (rank == insertPos && drawFlag == 11) {
                            iconX += animTick & 3;
                        }
                        int nameX = iconX + (widths[105] + 2);
                        int digitX;
                        if (drawFlag == 11) {
                            digitX = nameX + lineSizes[rank + 2 << 1];
                        } else {
                            digitX = nameX + lineSizes[rank + 1 << 1];
                        }
                        if (easingMode == 0) {
                            digitX = 176 + blendLevel * (digitX - 176) / 10;
                        } else if (easingMode == 2) {
                            digitX -= blendLevel * (digitX - 176) / 5;
                        }
                        int time = recordTimes[prevSelection][rank];
                        if (time > 71999) {
                            time = 71999;
                        }
                        drawSpriteAt(digitX, iconY + 4, 114 + time / 12 / 60 / 10, 0, backGraphics, sceneGraphics, 176, 192);
                        int minuteOnesX = digitX + widths[114];
                        drawSpriteAt(minuteOnesX, iconY + 4, 114 + time / 12 / 60 % 10, 0, backGraphics, sceneGraphics, 176, 192);
                        int colonX = minuteOnesX + widths[114];
                        int separator = 10;
                        drawSpriteAt(colonX, iconY + 4, 114 + separator, 0, backGraphics, sceneGraphics, 176, 192);
                        int secondTensX = colonX + widths[114 + separator];
                        drawSpriteAt(secondTensX, iconY + 4, 114 + time / 12 % 60 / 10, 0, backGraphics, sceneGraphics, 176, 192);
                        int secondOnesX = secondTensX + widths[114];
                        drawSpriteAt(secondOnesX, iconY + 4, 114 + time / 12 % 60 % 10, 0, backGraphics, sceneGraphics, 176, 192);
                        int pointX = secondOnesX + widths[114];
                        int separator2 = 10;
                        drawSpriteAt(pointX, iconY + 4, 114 + separator2, 0, backGraphics, sceneGraphics, 176, 192);
                        int fractionX = pointX + widths[114 + separator2];
                        drawSpriteAt(fractionX, iconY + 4, 114 + time % 12 * 1000 / 12 / 100, 0, backGraphics, sceneGraphics, 176, 192);
                        int endX = fractionX + widths[114];
                    }
                    if (easingMode == 1) {
                        if (drawFlag == 26) {
                            if ((buttonState & 0x80) != 0) {
                                nextState = 3;
                            } else if ((buttonState & 1) != 0) {
                                selection--;
                            } else if ((buttonState & 2) != 0) {
                                selection++;
                            } else if ((buttonState & 4) != 0) {
                                scrollTarget += 8;
                            } else if ((buttonState & 8) != 0) {
                                scrollTarget -= 8;
                            } else if ((keyHeld & 4) != 0) {
                                scrollTarget += 2;
                            } else if ((keyHeld & 8) != 0) {
                                scrollTarget -= 2;
                            } else if ((buttonState & 0x10) != 0) {
                                nextState = 3;
                            }
                            // Keeps the bottom of the last line at least 5 pixels above y = 192,
                            // then caps the scroll at 0.
                            if (scrollTarget + lineOrigins[1 + (lineCount - 1 << 1)] + lineSizes[1 + (lineCount - 1 << 1)] + 5 < 192) {
                                scrollTarget = 187 - lineOrigins[1 + (lineCount - 1 << 1)] - lineSizes[1 + (lineCount - 1 << 1)];
                            }
                            if (scrollTarget > 0) {
                                scrollTarget = 0;
                            }
                            if (selection < 0) {
                                selection = 11;
                            } else if (selection == 12) {
                                selection = 0;
                            }
                            // Changing track starts a slide-out while prevSelection still shows
                            // the old table. menuMemory[26] makes the rebuild pick up the new
                            // track.
                            if (shownSelection != selection) {
                                scrollTarget = 0;
                                menuReady = 0;
                                easingMode = 2;
                                blendLevel = 0;
                                prevSelection = shownSelection;
                                menuMemory[26] = selection;
                            }
                        } else {
                            if ((frameCounter & 2) == 2) {
                                // blinking cursor around the edited character
                                int textWidth = font.stringWidth(editBuffer.toString());
                                int prefixWidth = font.stringWidth(editBuffer.toString().substring(0, cursorPos));
                                int cursorX = (lineSizes[2 + insertPos << 1] - textWidth >> 1) + lineOrigins[2 + insertPos << 1] + prefixWidth - 1;
                                int cursorY = lineOrigins[(2 + insertPos << 1) + 1] + 1 + scrollY;
                                backGraphics.setColor(-1);
                                backGraphics.drawRect(cursorX, cursorY, font.stringWidth(editBuffer.toString().substring(cursorPos, cursorPos + 1)) + 2,
                                        lineSizes[(2 + insertPos << 1) + 1] - 2);
                            }
                            // Scrolls 2 pixels per frame until the row being edited clears the
                            // soft-key area.
                            if (scrollTarget + lineOrigins[1 + (insertPos + 2 << 1)] + lineSizes[1 + (insertPos + 2 << 1)] + 5 > 192) {
                                scrollTarget -= 2;
                            }
                            int edit = editName(playerName, 3);
                            // When bit 0x80 of the editName result is clear, the edited name is
                            // laid out again. Results 1 and -1 end editing and store the name in
                            // both the record and playerName.
                            if ((edit & 0x80) == 0) {
                                int lineY = lineOrigins[3] + lineSizes[3] + (2 + insertPos) * 5 + insertPos * heights[105] + rowOffset;
                                textEffect = 2;
                                labelTexts[2 + insertPos] = null;
                                labelTexts[2 + insertPos] = editBuffer;
                                layoutText(backGraphics, 22 + insertPos, 2 + insertPos, lineY, 0, 0, 2147448320, 0, 176);
                                int left = 176 - lineSizes[2 + insertPos << 1] - 5 * widths[114] - 2 * widths[124] - widths[105] - 4 >> 1;
                                lineOrigins[2 + insertPos << 1] = left + widths[105];
                            }
                            if (edit == 1 || edit == -1) {
                                playerName[0] = recordNames[selection][insertPos][0] = editBuffer.charAt(0);
                                playerName[1] = recordNames[selection][insertPos][1] = editBuffer.charAt(1);
                                playerName[2] = recordNames[selection][insertPos][2] = editBuffer.charAt(2);
                                saveRecords();
                                nextState = 26;
                            }
                        }
                    }
                } else {
                    // build the table one line per frame
                    blendLevel = 0;
                    if (drawFlag == 11) {
                        selection = selectedTrack;
                    } else {
                        selection = menuMemory[26];
                    }
                    prevSelection = selection;
                    scrollY = 0;
                    scrollTarget = 0;
                    if (lineCount == 0) {
                        textEffect = 0;
                        int top = menuTop;
                        labelTexts[0] = null;
                        labelTexts[0] = new StringBuffer().append((selection & 3) + 1);
                        layoutText(backGraphics, 42 + (selection >> 2), lineCount++, top, 0, 0, 2147448320, 1, 166);
                        if (drawFlag == 11) {
                            int subtitleY = top + (lineSizes[1] + 2);
                            layoutText(backGraphics, 55, lineCount++, subtitleY, 0, 0, 2147448320, 1, 166);
                        }
                    } else {
                        // In name entry the subtitle takes an extra line, so records are one line
                        // further down. Line arrays hold pairs: index 2n is x or width and 2n + 1
                        // is y or height of line n.
                        int rank = lineCount - 1;
                        if (drawFlag == 11) {
                            rank--;
                        }
                        if (recordTimes[selection][rank] != -1) {
                            int lineY;
                            if (drawFlag == 11) {
                                lineY = lineOrigins[3] + lineSizes[3] + lineCount * 5 + (lineCount - 2) * heights[105] + rowOffset;
                            } else {
                                lineY = lineOrigins[1] + lineSizes[1] + lineCount * 5 + (lineCount - 1) * heights[105] + rowOffset;
                            }
                            textEffect = 2;
                            labelTexts[lineCount] = null;
                            labelTexts[lineCount] = new StringBuffer().append(recordNames[selection][rank]);
                            layoutText(backGraphics, 20 + lineCount, lineCount, lineY, 0, 0, 2147448320, 0, 176);
                            // Centres the whole row (car icon, name, five digits and two
                            // separators). The name then starts right after the icon.
                            int left = 176 - lineSizes[lineCount << 1] - 5 * widths[114] - 2 * widths[124] - widths[105] - 4 >> 1;
                            lineOrigins[lineCount << 1] = left + widths[105];
                            shownCars[rank] = recordCars[selection][rank];
                            lineCount++;
                            if (rank == 4) {
                                menuReady = 1;
                            }
                        } else {
                            menuReady = 1;
                        }
                    }
                }
            }
            if (drawFlag != 1 && drawFlag != 2 && drawFlag != 18) {
                backGraphics.setColor(-16777216);
                backGraphics.drawLine(0, heights[165] + headerOffset + 1, 176, heights[165] + headerOffset + 1);
                drawSpriteAt(88, headerOffset + 1, 172, 0, backGraphics, sceneGraphics, 176, 192);
                if (easingMode == 2) {
                    scrollY >>= 1;
                    if (blendLevel == 5) {
                        scrollY = 0;
                        menuReady = 0;
                        previousState = drawFlag;
                        drawFlag = nextState;
                        blendLevel = 0;
                        easingMode = 0;
                        lineCount = 0;
                        // The remainder can be negative, so it is made positive to give 0..3.
                        textEffect = visualRandom.nextInt() % 4;
                        if (textEffect < 0) {
                            textEffect = -textEffect;
                        }
                    }
                }
            }
            if (volumeLevel != 0 && drawFlag != 1 && drawFlag != 23 && drawFlag != 25 && drawFlag != 24 && getPlayerState(0) != 400) {
                stopSound();
                playSound((byte) 0, 0, VOLUMES[volumeLevel], 1);
            }
            // soft key labels
            if ((gameState.output != null || gameState.input != null) && frameCounter == 0) {
                backGraphics.setColor(-1);
                backGraphics.setClip(0, 192, 176, 208);
                backGraphics.fillRect(0, 192, 176, 16);
                backGraphics.setColor(0);
                font = Font.getFont(0, 0, 8);
                backGraphics.setFont(font);
                if (gameState.output != null) {
                    // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, putting the two labels at
                    // opposite corners.
                    backGraphics.drawString(gameState.output.toString(), 174, 194, 24);
                }
                if (gameState.input != null) {
                    backGraphics.drawString(gameState.input.toString(), 2, 194, 20);
                }
            }
            blendLevel++;
            if (drawFlag == 0) {
                // Before a race the menu tile image is dropped and a collection is requested.
                prepareMode(0);
                backBuffer = null;
                System.gc();
                gameState.setBuffers(texts[0], null);
                initRace();
                // Coming back from state 9 skips startRace, so the current race is not started
                // again.
                if (previousState != 9) {
                    pendingState = 0;
                    startRace(selectedTrack, selectedCar);
                    // Started at -1 so the increment at the top of the next paint makes the first
                    // race frame 0.
                    frameCounter = -1;
                }
            } else if (nextState != drawFlag) {
                // Most states slide out first and switch when the slide ends. States 2 and 18
                // switch right away.
                if (drawFlag != 2 && drawFlag != 18) {
                    prevSelection = selection;
                    menuMemory[drawFlag] = selection;
                    if (easingMode != 2) {
                        easingMode = 2;
                        blendLevel = 0;
                    }
                } else {
                    menuReady = 0;
                    drawFlag = nextState;
                    blendLevel = 0;
                    easingMode = 0;
                    lineCount = 0;
                    textEffect = visualRandom.nextInt() % 4;
                    if (textEffect < 0) {
                        textEffect = -textEffect;
                    }
                }
            } else if (selection != shownSelection) {
                prevSelection = shownSelection;
                shownSelection = selection;
            }
        }
        // References to the frame's Graphics are cleared so they are not used after paint returns.
        backGraphics = null;
        sceneGraphics = null;
        gameState.repainting = 0;
    }

    protected void showNotify() {
        // A failing load is ignored so the canvas still shows. Players after the failing one are
        // not loaded.
        try {
            loadPlayer((byte) 0, 0);
            loadPlayer((byte) 1, 1);
            loadPlayer((byte) 2, 1);
            loadPlayer((byte) 3, 0);
            loadPlayer((byte) 4, 0);
        } catch (Exception ignored) {}
    }
}
