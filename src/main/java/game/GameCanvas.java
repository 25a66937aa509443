package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas {

    int[][] gridRows;
    boolean paused;
    int[] carOrder;
    int[] carRank;
    int[] durations;
    int curveSlope;
    int curveOffset;
    int curveStart;
    int score;
    int[] distances;
    int distance;
    int cameraOffset;
    Image[] images;
    byte activePlayer;
    String message;
    public static int frameCounter2;
    public static Font font;
    public static StringBuffer[] labelTexts;
    byte[] imageData;
    int animCount;
    int[] scoreBuf;
    int playerCount = 0;
    int frameTick;
    int timer;
    int lapCount2;
    byte[][] levelData;
    char[][][] nameTable;
    int[][] layoutGrid;
    int pendingState;
    int currentState;
    char[] keyLabels;
    int insertPos;
    int pendingEvent;
    int[] lapTimes;
    int exitCode;
    int stage;
    int mode;
    int alertState;
    int carPos;
    int activeRow;
    int queueTail;
    int queueHead;
    int activeMask;
    int keyCode;
    int[] flagBuffer;
    int[] checkpoints;
    int side;
    int levelIndex;
    StringBuffer[] helpLines;
    int cursorPos;
    int menuTop;
    int[] trackLengths;
    byte drawFlag;
    Image backBuffer;
    int blendLevel;
    int[] labelWidths;
    int focus;
    int itemCount;
    int[] drawnPositions;
    int layoutMode;
    int[] extras;
    Image[] frames;
    int scrollY;
    int[] currentPositions;
    int[] itemH;
    byte introFlag;
    byte enterPending;
    byte[] controlBits;
    int menuScroll;
    int cursor;
    int eventCounter;
    byte easingMode;
    int resultPos;
    int[] colorPalette;
    int[] layoutTable;
    int[] bestTimes;
    int heatLevel;
    int fuel;
    int lapsDone;
    StringBuffer editBuffer;
    int statusWidth;
    int statusHeight;
    int noteIndex;
    int[] eventList;
    int raceMode;
    byte failureCode;
    int frameDelay;
    byte hasRaceResult;
    int[] carSpeeds;
    int difficulty;
    int cachedCarIndex;
    Graphics sceneGraphics;
    int[] edgeX;
    int[] carsOnPosition;
    int[] helpWidths;
    int[] carState;
    int[] itemOffsets;
    byte cursorDirection;
    int blinkMode;
    int amountMode;
    private GameMidlet gameState;
    int trackWidth;
    int[] scoreEvents;
    int[] checkpointTimes;

	/**
	 * Each row sums to 100.
	 */
	static final byte spawnWeights[][] = {
		{ 10, 20,  5, 35, 30 },
		{ 35, 25,  5, 15, 20 },
		{ 30, 20, 30, 15,  5 },
		{ 25, 20, 40, 10,  5 },
		{ 30, 25,  5, 30, 10 },
	};

    Random visualRandom;
    Random effectRandom;
    int shrinkTimer;
    byte[] optionData;
    int frameCounter = 0;
    byte opFlag;
    Player players[];
    int[] sizes;
    int[] frames2;
    int[] heights;
    int[] spriteFrames;
    Image backgroundImage;
    int currentTrack;
    int[] spriteFlags;
    int[] spriteOffsetY;
    Image spriteImage;
    int cupMode;
    int cupPlacing = 0;
    int attemptCount;
    int lightState;
    static final int[] difficultySteps = { 0, 50, 70, 99 };
    StringBuffer[] texts;
    int ambientLight;
    int lastState;
    byte[] trackData;
    int[] carLaps;
    int[] groupOffsets;
    int cameraX;
    int visualCamera;
    int cameraBase;
    int bgColor;
    Image backBuffer2;
    int autoPlay;
    Graphics backGraphics;
    int animTick;
    int mixTimer;
    int phaseCnt;
    int startCountValue;
    int horizonY;

    GameCanvas(GameMidlet gameState) {
        alertState = 0;
        backBuffer2 = null;
        cupMode = 1;
        stage = 1;
        currentState = 0;
        mode = 0;
        startCountValue = 0;
        amountMode = 0;
        animTick = 0;
        mixTimer = 0;
        phaseCnt = 0;
        lightState = 2;
        attemptCount = 0;
        failureCode = 0;
        introFlag = 0;
        drawFlag = 1;
        cursorDirection = 0;
        hasRaceResult = 1;
        easingMode = 0;
        blendLevel = 0;
        activePlayer = 0;
        statusWidth = 0;
        resultPos = 0;
        focus = 1;
        blinkMode = 1;
        menuTop = 1;
        scrollY = 0;
        itemCount = 0;
        layoutMode = 2;
        colorPalette = new int[]{ -65536, -16711936, -16776961 };
        layoutTable = new int[]{ 80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230 };
        eventCounter = 0;
        pendingEvent = 1;
        insertPos = 0;
        exitCode = 0;
        paused = false;
        autoPlay = 1;
        this.gameState = gameState;
    }

    /**
     * Records a flag in the global mask and in the next ring slot. Bits are ORed in, so a slot not
     * cleared since its last use keeps its old bits too.
     */
    void addFlag(int pFlag) {
        activeMask |= pFlag;

        flagBuffer[queueTail++] |= pFlag;
        // Wrap the tail to 0..15: after slot 15 it becomes 16 and masks to 0, so flagBuffer needs
        // at least 16 entries. Nothing here keeps the tail from passing queueHead.
        queueTail &= 0x0f;

    }

    public int drawMenuItem(Graphics g, int itemIndex, int itemIndex2, int y, int unused1, int unused2, int itemColor, int algin, int width) {
        // Called with null Graphics only for the returned height; the second call below draws into
        // the label.
        final int texHeight = (drawWrappedText(texts[itemIndex], null, 4, 0, 20, 0, 0, 0, 18, width, -1, 0, 0));

        int titleBaseHeight = texHeight + 1 + 2;

        int i = 2 + titleBaseHeight + 3;

        // Round the box height down to a multiple of 8. A text height of 18 gives 21 + 5 = 26,
        // then 24, and the text is inset by (24 - 21) >> 1 = 1.
        i = i >> 3 << 3;
        // This is (i - titleBaseHeight) >> 1. It is negative when rounding leaves the box shorter,
        // e.g. 26 gives 24 and -1.
        int j = i - titleBaseHeight >> 1;
        int itemWidth = frameCounter2 + 3 * 2;
        // Rounded up to a multiple of 8: 51 + 6 = 57 becomes 64.
        itemWidth = (itemWidth + 7) >> 3 << 3;
        // 0 pins the left edge at 15 and 2 pins the right edge at 161. Anything else centres
        // within width after a 5-pixel margin.
        if (algin == 0) {
            currentPositions[itemIndex2 << 1] = 5 + 10;
        } else if (algin == 2) {
            currentPositions[itemIndex2 << 1] = 166 - itemWidth - 5;
        } else {
            currentPositions[itemIndex2 << 1] = 5 + (width - itemWidth >> 1);
        }

        currentPositions[(itemIndex2 << 1) + 1] = y;
        frames[itemIndex2] = createBlankImage(frames[itemIndex2], itemWidth, i);
        Graphics labelGraphics = frames[itemIndex2].getGraphics();
        labelGraphics.setColor(itemColor);
        labelGraphics.fillRect(0, 0, frames[itemIndex2].getWidth(), frames[itemIndex2].getHeight());
        labelGraphics.setColor(0);

        labelGraphics.drawRect(0, 0, frames[itemIndex2].getWidth() - 1, frames[itemIndex2].getHeight() - 1);

        drawWrappedText(texts[itemIndex], labelGraphics, 4, j + 2, 20, 0, 0, 0, 18, width, -1, 1, 0);
        // The start defaults to the final position; an unlisted layoutMode gives no movement.
        extras[itemIndex2 << 1] = currentPositions[itemIndex2 << 1];
        extras[(itemIndex2 << 1) + 1] = currentPositions[(itemIndex2 << 1) + 1];
        // start position of the slide-in animation
        if (layoutMode == 3) {
            extras[itemIndex2 << 1] = 5 + 5 + width;
        } else if (layoutMode == 2) {
            extras[itemIndex2 << 1] = -itemWidth;
        } else if (layoutMode == 0) {
            extras[(itemIndex2 << 1) + 1] = -i;
        } else if (layoutMode == 1) {
            extras[(itemIndex2 << 1) + 1] = 192;
        }
        itemH[itemIndex2 << 1] = itemWidth;
        itemH[(itemIndex2 << 1) + 1] = i;
        return i;
    }

    /**
     * With easingMode 0, blendLevel 0..10 moves from start to final: start -56, final 15, level 5
     * gives -56 + 5 * 71 / 10 = -21. With 2 it moves from final back to start, reaching it at
     * level 5.
     */
    public void drawSprite(int itemIndex, boolean shoFocus) {

        int x = currentPositions[itemIndex << 1];
        int y = currentPositions[(itemIndex << 1) + 1];
        if (easingMode == 0) {
            x = extras[itemIndex << 1] + blendLevel * (x - extras[itemIndex << 1]) / 10;
            y = extras[(itemIndex << 1) + 1] + blendLevel * (y - extras[(itemIndex << 1) + 1]) / 10;
        } else if (easingMode == 2) {
            x += blendLevel * (extras[itemIndex << 1] - x) / 5;
            y += blendLevel * (extras[(itemIndex << 1) + 1] - y) / 5;
        }
        if (shoFocus && (itemIndex == focus)) {
            // nextInt can be negative, so % 2 gives -1, 0 or 1.
            x += visualRandom.nextInt() % 2;
            y += visualRandom.nextInt() % 2;
        }

        backGraphics.drawImage(frames[itemIndex], x, y + menuScroll, 0);
        // Stored without menuScroll, which is only added when drawing.
        drawnPositions[itemIndex << 1] = x;
        drawnPositions[(itemIndex << 1) + 1] = y;
    }

    void drawRoadside(int Lx, int Ly, int pos, int type) {
        // Depth in 1/256 of a segment (pos >> 16 is the segment). Behind the camera it wraps by
        // one lap, trackData.length << 8 in these units.
        int z = pos - cameraBase >> 8;
        if (z < 0) {
            z += trackData.length << 8;
        }
        if (z < 96) {
            int w = z / 13;
            if (w < 0) {
                w = 0;
            }
			else
				if (w > 6) {
                w = 6;
            }
            final int iPos = (pos >> 16) % trackData.length;

            // screen y of the road surface at this depth, and of the object above it
            final int proyY = 208 - z * 380 / (z + 512);
            final int sy = proyY - ((Ly >> 8) - (Ly >> 8) * z / 112);

            final int Lx0 = (Lx >> 8);
            int curvature = 0;
            // Up to curveStart the bend grows quadratically with this segment's curvature byte.
            // Beyond it, it continues from curveOffset along curveSlope with the quadratic term
            // restarted. The result is in 1/1024 pixel, hence >> 10.
            if (z < curveStart) {
                curvature = (z + 1) * (z * trackData[iPos]) / 2;
            } else {
                curvature = (z + 1 - curveStart) * ((z - curveStart) * trackData[iPos]) / 2 + curveOffset + curveSlope * (z - curveStart);
            }
            final int sx = 176/2 - (cameraX >> 8) + (curvature >> 10) + (Lx0 - Lx0 * z / 112);

            if (proyY != sy) {
                drawSpriteAt( sx, proyY, 16 + w, 0
                        , backGraphics, sceneGraphics, 176, 192 + 16 );
            }
            // Subtracting w keeps a negative index negative while its magnitude still steps by w.
            // The sprite lookups use the absolute value.
            if (type < 0) {
                drawSpriteAt( sx, sy, type - w, 0
                        , backGraphics, sceneGraphics, 176, 192 + 16 );
            } else {
                drawSpriteAt( sx, sy, type + w, 0
                        , backGraphics, sceneGraphics, 176, 192 + 16 );
            }

        }

    }

    /**
     * Draws car index from its 19-int record in carState. [0] picks an 11-frame body block, [1]
     * and [2] are lateral offset and height with 8 fraction bits, [3] is track position and [9]
     * holds flag bits.
     */
    void drawCar(int index) {
        final int j = index * (7 + 12);

        if (((carState[j + 9] & 0x4000) != 0) && ((frameTick & 1) != 0)) {
            return;
        }

        int z = carState[j + 3] - cameraBase >> 8;
        if (z < 0) {
            z += (trackData.length << 8);
        }
        if (z < 96) {
            int w = z / 13;
            // Cars use one scale step less than roadside objects at the same depth. Below depth 13
            // this is -1, clamped to 0.
            w--;
            // smaller sprite while the shrink timer runs, blinking near its start and end
            if (shrinkTimer != 0 && (carState[j + 9] & 0x800) == 0
                    && (72 - shrinkTimer > 10 && shrinkTimer > 10 || (frameTick & 1) == 0)) {
                // Applied every frame while the timer is 11..61, only on even frames for 1..10 and
                // 62..72. Flag 0x800 exempts the car.
                w += 3;
            }
            if (w < 0) {
                w = 0;
            } else if (w > 6) {
                w = 6;
            }

            final int iPos = (carState[j + 3] >> 16) % trackData.length;
            final int proyY = 208 - z * 380 / (z + 512);
            int sy = proyY - ((carState[j + 2] >> 8) - (carState[j + 2] >> 8) * z / 112);

            final int Lx = carState[j + 1] >> 8;
            final int curvature = z < curveStart ? (z + 1) * ( z * trackData[iPos] ) / 2 : (z + 1 - curveStart) * ((z - curveStart) * trackData[iPos]) / 2 + curveOffset + curveSlope * (z - curveStart);
            final int sx = 176/2 - (cameraX >> 8) + (curvature >> 10) + (Lx - Lx * z / 112);

            // Flag 4 without 8 draws frame 161 + ([10] >> 1), or 166 + when both 0x18 option bits
            // are set. [10] of 6 or more draws nothing.
            if ((carState[j + 9] & 4) != 0 && (carState[j + 9] & 8) == 0) {
                final int tex21 = carState[j + 10] >> 1;
                if ((optionData[0] & 0x18) == 24) {
                    if (tex21 < 3) {
                        drawSpriteAt( sx, proyY, 166 + tex21, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                } else if (tex21 < 3) {
                    drawSpriteAt( sx, proyY, 161 + tex21, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                }
            } else {
                // Only w 0 gets the detailed car, so w * 5 adds nothing here. Each model's 11
                // frames split into 5 near frames (offsets 0..4 for speed -2..2) and 6 far frames
                // (offsets 5..10 for w 1..6, in the else branch).
                if (w < 1) {
                    // Example: [7] = 0x300 gives (3 + 1) >> 1 = 2.
                    int speed = (carState[j + 7] >> 8) + 1 >> 1;
                    if (speed < -2) {
                        speed = -2;
                    }
                    if (speed > 2) {
                        speed = 2;
                    }
                    int LyOfs;
                    if (carState[j + 2] == 0) {
                        // On the ground, x % LyOfs % 2 gives -1..1, always 0 when LyOfs is 1. In
                        // the air the offset is one pixel by the sign of [5].
                        LyOfs = carState[j + 6] >> 9;
                        if (LyOfs != 0) {
                            if ((carState[j + 9] & 2) != 0) {
                                sy += visualRandom.nextInt() % LyOfs % 2;
                            }
                            LyOfs = visualRandom.nextInt() % LyOfs % 2;
                        }
                    } else if (carState[j + 5] > 0) {
                        LyOfs = 1;
                    } else {
                        LyOfs = -1;
                    }

                    drawSpriteAt( sx, proyY, 16 + w, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                    int lCarOsc = carState[j + 7] >> 8;
                    if (lCarOsc > 5) {
                        lCarOsc = 5;
                    }
                    if (lCarOsc < -5) {
                        lCarOsc = -5;
                    }
                    drawSpriteAt( sx + lCarOsc, sy, 11 + w, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                    drawSpriteAt( sx, sy + LyOfs, carState[j + 0] * 11 + 23 + 2 + speed + w * 5, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );

                    // Steady while [12] is 11..85, even frames only outside that range.
                    if ((carState[j + 9] & 0x1000) != 0 && (96 - carState[j + 12] > 10 && carState[j + 12] > 10 || (frameTick & 1) == 0)) {
                        drawSpriteAt( sx, sy, 67 + w, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                    else {
                        drawSpriteAt( sx, sy, 1 + w, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                    if (carState[j + 6] != 0) {
                        // This is (groupOffsets[model] - [6]) >> 8. The floor of 1 keeps the
                        // division defined.
                        int blinkRate = groupOffsets[carState[j + 0]] - carState[j + 6] >> 8;
                        if (blinkRate < 1) {
                            blinkRate = 1;
                        }

                        if ((frameTick / blinkRate & 1) != 0) {
                            drawSpriteAt( sx, sy, 0 + w, 0
                                    , backGraphics, sceneGraphics, 176, 192 + 16 );
                        }

                    }
                    if ((carState[j + 9] & 1) != 0) {
                        if (carState[j + 7] > 0) {
                            drawSpriteAt( sx, sy, 8 + w + frameTick % 3, 0
                                    , backGraphics, sceneGraphics, 176, 192 + 16 );
                        } else {
                            drawSpriteAt( sx, sy, 12 + w + frameTick % 3, 0
                                    , backGraphics, sceneGraphics, 176, 192 + 16 );
                        }
                    }
                    if ((carState[j + 9] & 2) != 0 && carState[j + 6] != 0) {
                        int blinkRate = groupOffsets[carState[j + 0]] - carState[j + 6] >> 8;
                        if (blinkRate < 1) {
                            blinkRate = 1;
                        }

                        if ((frameTick / blinkRate & 1) != 0) {
                            if ((frameTick & 2) != 2 ) {
                                drawSpriteAt( sx, sy, 8 + w + frameTick % 3, 0
                                        , backGraphics, sceneGraphics, 176, 192 + 16 );
                            } else {
                                drawSpriteAt( sx, sy, 12 + w + frameTick % 3, 0
                                        , backGraphics, sceneGraphics, 176, 192 + 16 );
                            }
                        }
                    }

                    // True only with 0x400 set and 4, 0x2000 and 0x4000 clear.
                    if ((carState[j + 9] & 0x6404) == 1024 && (frameTick & 1) == 0) {
                        drawSpriteAt( sx, sy, 15 + w, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                } else {
                    drawSpriteAt( sx, proyY, 16 + w, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                    drawSpriteAt( sx, sy, carState[j + 0] * 11 + 23 + 5 - 1 + w, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                    if ((carState[j + 9] & 0x1000) != 0) {
                        drawSpriteAt( sx, sy, 67 + w, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    } else {
                        drawSpriteAt( sx, sy, 1 + w, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                    if ((carState[j + 9] & 0x200) != 0 && w < 3 && (frameTick & 1) == 0) {
                        drawSpriteAt( sx, sy, 15, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                }

                // explosion drawn over the car
                if ((carState[j + 9] & 4) != 0 && (carState[j + 9] & 8) != 0) {
                    // Capped at 155; jitter spans -11..11 across and -4..4 down.
                    int expImage = 149 + w + (frameTick & 1);
                    if (expImage > 155) {
                        expImage = 155;
                    }
                    drawSpriteAt( sx + effectRandom.nextInt() % 12, sy + effectRandom.nextInt() % 5, expImage, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                }
            }
        }
    }

    /**
     * Sizes come from the absolute index; the signed index is passed on.
     */
    public void drawSpriteAt(final int x, final int y, int index, final int mode,
                                                    Graphics clip, Graphics g, int left, int top) {
        int i2 = Math.abs(index);
        blitSprite(
                x,
                y,
                index,
                spriteFrames[i2], heights[i2],
                mode,
                clip, g, left, top);
    }

 	/**
 	 * Offsets x, y by the frame's anchor and clips to its overlap with the first Graphics' clip,
 	 * restoring that clip afterwards. A frame wholly outside draws nothing.
 	 */
 	public void blitSprite(int x, int y, int i, int width, int height, int mode,
                                                     Graphics clip, Graphics g, int left, int top) {
        if ( i < 0 ) {
            i = -i;
        }
        x -= sizes[i];
        y -= frames2[i];
        final int clipX = clip.getClipX();
        final int clipY = clip.getClipY();
        final int clipWidth = clip.getClipWidth();
        final int clipHeight = clip.getClipHeight();
        int x2 = x;
        int y2 = y;
        int width2 = width;
        int height2 = height;
        if (( x2 + width2 ) > ( clipX + clipWidth )) {
            width2 = (( clipX + clipWidth ) - x2);
        }
        if (( y2 + height2 ) > ( clipY + clipHeight )) {
            height2 = (( clipY + clipHeight ) - y2);
        }
        if ( x2 < clipX ) {
            width2 -= ( clipX - x2 );
            x2 = clipX;
        }
        if ( y2 < clipY ) {
            height2 -= ( clipY - y2 );
            y2 = clipY;
        }
        // The clip is narrowed first because the sheet case draws the whole sheet, shifted so only
        // this frame falls inside.
        if ((width2 > 0) && ( height2 > 0 )) {
            clip.setClip( x2, y2, width2, height2 );
            // sprites flagged 0x8000 are cut out of the shared sheet, the rest have their own image
            if (( spriteFlags[i] & 32768 ) == 32768 ) {
                if ( backgroundImage == null  ) {
                    backgroundImage = loadImage(backgroundImage, 1);
                }
                g.drawImage(backgroundImage, x - ( spriteFlags[i] & 32767 ), y - spriteOffsetY[i], 0 | 0 );
            } else {
                // Only one standalone image is cached, so alternating two standalone indices
                // reloads on every call.
                if (( spriteImage == null ) || ( this.cachedCarIndex != i)) {
                    this.cachedCarIndex = i;
                    spriteImage = loadImage(spriteImage, i + 2);
                }
                g.drawImage(spriteImage, x, y, 0 | 0 );
            }
            clip.setClip( clipX, clipY, clipWidth, clipHeight );
        }
    }

}
