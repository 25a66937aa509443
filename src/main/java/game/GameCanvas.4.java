package game;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Level and track loading, sky gradient building, sound players, key input, saved settings and
// text entry. These members are called here and declared in the other parts of the class:
//   releaseImages(), init(), stopPlayer2(int), setVolume(int, int), checkSaveSlots(),
//   readRecord(String, int), readInt(byte[], int)
public class GameCanvas extends FullCanvas {

    // track command codes
    public static final int CMD_MIN_EVENT = 60;
    public static final int CMD_AUTO = 61;
    public static final int CMD_JUMP = 62;
    public static final int CMD_END_TRACK = 127;

    // track event type that also carries a length
    public static final int TYPE_JUMP = 6;

    int[][] gridRows;
    boolean paused;
    int[] lapTimes;
    int pauseTimer;
    int[] channelIds;
    int bgColor;
    int hudOffset;
    Image[] carImages;
    String statusText;
    public static StringBuffer[] labelTexts;
    byte[] imageData;
    int levelIndex;
    int[] eventStates;
    int frameCounter = 0;
    int frameTick;
    int inputTicks;
    int lapCount;
    byte[][] flagGrid;
    char[][][] nameTable;
    int[][] layoutTable;
    int mode;
    char[] keyLabels;
    int attemptCount;
    int extraFlag;
    int[] recordTimes;
    int cursor;
    int cupMode;
    int heldKeys;
    int queueTail;
    int queueHead;
    int previousKeys;
    int rawKeys;
    int queuedKeys;
    int[] flagBuffer;
    int[] keyBuffer;
    int pressedKeys;
    int currentKey;
    int trackWidth;
    int[] eventList;
    byte introFlag;
    int cursorPos;
    int autoPlay;
    int exitCode;
    StringBuffer editBuffer;
    int[] carOrder;
    int ejectCount;
    int[] candidates;
    int distance;
    int[] durations;
    int[] edgeX;
    int[] distances;
    int[] carState;
    int[] indices;
    int currentTrack;
    int[] rankOrder;
    int[] racerOrder;
    int cupPos;
    byte[] controlBits;
    int playerCount = 0;
    byte activePlayer;
    Player[] players;
    int[] sizes;
    int[] frames2;
    int[] heights;
    int[] spriteFrames;
    Image backgroundImage;
    int spriteCount;
    int[] spriteFlags;
    int[] spriteOffsetY;
    Image spriteImage;
    int ambientLight;
    int coinCount = 0;
    int alarmTimer;
    int gameState2;
    StringBuffer[] texts;
    int timer;
    int checkpointIndex2;
    byte[] trackData;
    int[] checkpoints;
    int[] gridBuffer;
    int cameraOffset;
    int cameraBase;

    int getPlayerState(int index) {
        // Returns 100 (Player.UNREALIZED) with no active player, and 0 (Player.CLOSED) for a
        // missing, REALIZED or PREFETCHED player or a failure.
        if (activePlayer == -1) {
            return 100;
        }
        try {
            if (players[activePlayer] == null) {
                return 0;
            }
            int state = players[activePlayer].getState();
            if (state == Player.REALIZED) {
                return 0;
            }
            if (state == Player.PREFETCHED) {
                return 0;
            }
            return state;
        } catch (Exception e) {
            return 0;
        }
    }

    void loadLevel(int level, int variant) {
        Object placeholder = null;
        int reverse = 0;
        int fixedFlag = -1;

        releaseImages();

        distance = -1;
        // Input level maps to the stored track: 0-2 stay, 3 is track 3 mirrored with fixed flags,
        // 4-6 become 3-5, 7 is track 5 mirrored, 8-10 become 6-8, and 11 and up are track 8
        // mirrored.
        if (level >= 3) {
            if (--level == 2) {
                level = 3;
                reverse = 1;
                fixedFlag = 82;
                distance = 1;
            } else if (level >= 6) {
                if (--level == 5) {
                    level = 5;
                    reverse = 1;
                } else if (level >= 9) {
                    level = 8;
                    reverse = 1;
                }
            }
        }

        try {
            InputStream is = getClass().getResourceAsStream("Data.dat");
            // Data.dat from byte 3530 holds 8 little-endian 16-bit checkpoints, then 4 grid rows
            // of 65 bytes, then the tracks.
            is.skip(3530L);
            checkpoints = new int[8];
            for (int idx = 0; idx < 8; idx++) {
                checkpoints[idx] = is.read();
                checkpoints[idx] |= is.read() << 8;
            }
            gridRows = new int[4][];
            for (int row = 0; row < 4; row++) {
                gridRows[row] = new int[65];
                for (int col = 0; col < 65; col++) {
                    gridRows[row][col] = is.read();
                }
            }
            byte[] trackBytes = new byte[64];
            byte[] trackFlags = new byte[64];
            int[] trackInts = new int[256];
            int intCount = 0;
            int count = 0;
            // Tracks carry no length, so every one up to the chosen level is parsed into the same
            // buffers and only the last survives.
            for (int n = 0; n <= level; n++) {
                int value = is.read();
                if (n == level) {
                    // The per-track byte picks the background colour unless level 3 forced
                    // distance to 1. The stored value is byte+102, so 1 becomes 103.
                    if (distance < 0) {
                        distance = value;
                    }
                    if (distance == 0) {
                        bgColor = 12231935;
                    } else if (distance == 1) {
                        bgColor = 12290099;
                    } else {
                        bgColor = 10253044;
                    }
                    distance += 102;
                }
                trackWidth = is.read();
                if (trackWidth < 0) {
                    trackWidth += 256;
                }
                int raw = is.read();
                if (raw > 127) {
                    raw -= 256;
                }
                intCount = 0;
                count = 0;
                int code = 0;
                // Each segment's curvature is the code that ended the previous segment's event
                // list, so segment 0 always gets 0 and the closing 127 is never stored. The
                // scratch arrays hold at most 64 segments and 128 events.
                while (code != CMD_END_TRACK) {
                    trackBytes[count] = (byte) code;
                    trackFlags[count] = (byte) is.read();
                    code = is.read();
                    if (code > 127) {
                        code -= 256;
                    }
                    // Codes 60-126 are events stored as two ints. The first is segment*256 +
                    // position byte. The second is kind<<16 | extra<<24, plus two more bytes at
                    // bits 8-15 and 0-7 for kinds 5 and 6. Code 61 gives kind 6, 62 gives kind
                    // 127, and the rest give kind 5. Bytes above 127 are made negative so they
                    // read as curvature.
                    while (code >= CMD_MIN_EVENT && code != CMD_END_TRACK) {
                        int kind = 5;
                        if (code == CMD_AUTO) {
                            kind = 6;
                        } else if (code == CMD_JUMP) {
                            kind = 127;
                        }
                        trackInts[intCount + 1] = kind << 16;
                        int lo = is.read();
                        if (lo < 0) {
                            lo += 256;
                        }
                        trackInts[intCount + 0] = count * 256 + lo;
                        int extra = is.read() & 0xff;
                        trackInts[intCount + 1] |= extra << 24;
                        if (kind > 4 && kind < 7) {
                            int b1 = is.read();
                            if (b1 < 0) {
                                b1 += 256;
                            }
                            trackInts[intCount + 1] |= b1 << 8;
                            int b2 = is.read();
                            if (b2 < 0) {
                                b2 += 256;
                            }
                            trackInts[intCount + 1] |= b2;
                        }
                        code = is.read();
                        if (code > 127) {
                            code -= 256;
                        }
                        intCount += 2;
                    }
                    count++;
                }
            }
            trackData = new byte[count];
            controlBits = new byte[count];
            eventList = new int[intCount];
            if (reverse == 0) {
                for (int n = 0; n < count; n++) {
                    trackData[n] = trackBytes[n];
                    controlBits[n] = trackFlags[n];
                }
                for (int n = 0; n < intCount; n += 2) {
                    eventList[n + 0] = trackInts[n + 0];
                    eventList[n + 1] = trackInts[n + 1];
                }
            } else {
                // mirrored track: segments in reverse order with negated curvature
                for (int n = 0; n < count; n++) {
                    trackData[n] = (byte) -trackBytes[count - 1 - n];
                    if (fixedFlag < 0) {
                        // Bits 0-2 and 5-7 of each flag byte swap places and bits 3-4 stay, so
                        // 0x01 becomes 0x20. Only input level 3 sets fixedFlag, which replaces
                        // every byte with 82.
                        controlBits[n] = (byte) (
                            ((trackFlags[count - 1 - n] & 7) << 5) |
                            (trackFlags[count - 1 - n] & 0x18) |
                            ((trackFlags[count - 1 - n] & 0xe0) >> 5)
                        );
                    } else {
                        controlBits[n] = (byte) fixedFlag;
                    }
                }
                for (int n = 0; n < intCount; n += 2) {
                    // Event positions are segment*256 plus a fraction byte, so the mirror position
                    // is count*256 - pos. Pairs are written from the end so the list stays
                    // ascending. For example, with 10 segments, 832 (segment 3, 64) becomes 1728
                    // (segment 6, 192).
                    eventList[intCount - 2 - (n - 0)] = count * 256 - trackInts[n + 0];
                    if ((trackInts[n + 1] >> 16 & 0xff) == TYPE_JUMP) {
                        // Mirroring a kind-6 event negates its top byte and also subtracts the
                        // length held in bits 8-15, so the span still covers the same road. For
                        // example, top byte 10 with length 4 becomes -14.
                        eventList[intCount - 2 - (n - 1)] = -((trackInts[n + 1] >> 24) + (trackInts[n + 1] >> 8 & 0xff)) << 24 | trackInts[n + 1] & 0xffffff;
                    } else {
                        eventList[intCount - 2 - (n - 1)] = -(trackInts[n + 1] >> 24) << 24 | trackInts[n + 1] & 0xffffff;
                    }
                }
            }
            eventStates = new int[eventList.length / 2];
            for (int n = 0; n < eventStates.length; n++) {
                eventStates[n] = 0;
            }
            Object placeholder2 = null;
            Object placeholder3 = null;
            Object placeholder4 = null;
            System.gc();
            is.close();
        } catch (IOException ex) {
        }

        int slot;
        // Each car uses 19 ints, for 12 cars. Slots 0-3 are racers; slots 4-11 only get position
        // Integer.MIN_VALUE.
        carState = new int[228];
        indices = new int[12];
        racerOrder = new int[4];
        rankOrder = new int[4];
        for (slot = 0; slot < 4; slot++) {
            racerOrder[slot] = slot;
            rankOrder[slot] = slot;
            indices[slot] = slot;
            // spriteFrames must already hold at least 106 entries from loadDataFile.
            carState[slot * 19 + 15] = -spriteFrames[105] << 8;
            // The whole sum is shifted, since << binds last. Racers alternate a quarter track
            // width either side of the centre; width 64 gives -4096 for even slots and 4096 for
            // odd.
            carState[slot * 19 + 1] = -trackWidth / 4 + trackWidth / 2 * (slot & 1) << 8;
            // Slots 2 and 3 start 10240 ahead of slots 0 and 1. Field 3 wraps this into
            // 0..length<<16, where one segment is 65536.
            carState[slot * 19 + 8] = 5120 * (slot & 2);
            carState[slot * 19 + 3] = (carState[slot * 19 + 8] + (trackData.length << 16)) % (trackData.length << 16);
            carState[slot * 19 + 0] = (variant + slot) % 4;
            if (carState[slot * 19 + 0] == 0) {
                // Car types 0 and 3 get 98304 (1.5 in 16.16) and types 1 and 2 get 65536; every
                // car also gets bit 0x2000.
                carState[slot * 19 + 9] = 98304;
            } else if (carState[slot * 19 + 0] == 1) {
                carState[slot * 19 + 9] = 65536;
            } else if (carState[slot * 19 + 0] == 2) {
                carState[slot * 19 + 9] = 65536;
            } else {
                carState[slot * 19 + 9] = 98304;
            }
            carState[slot * 19 + 9] |= 0x2000;
            carState[slot * 19 + 18] = carState[slot * 19 + 12] = carState[slot * 19 + 11] = carState[slot * 19 + 10] = carState[slot * 19 + 6] = 0;
            carState[slot * 19 + 17] = -1;
        }
        candidates = new int[5];
        for (; slot < 12; slot++) {
            indices[slot] = slot;
            carState[slot * 19 + 3] = Integer.MIN_VALUE;
        }

        gridBuffer = new int[4];
        for (int idx = 0; idx < 4; idx++) {
            int end;
            for (end = 0; end < gridRows[idx].length && gridRows[idx][end] != 0; end++) {
            }
            // This is the row length up to its first zero, times 64; a row with no zero gives
            // 65<<6 = 4160.
            gridBuffer[idx] = end << 6;
        }

        cupPos = 0;
        distances = new int[6];
        edgeX = new int[6];
        durations = new int[6];

        levelIndex = 0;
        pauseTimer = 0;
        frameTick = 0;
        channelIds = new int[4];
        for (int chan = 0; chan < 4;) {
            channelIds[chan++] = -1;
        }
        currentTrack = 0;
        checkpointIndex2 = 0;
        timer = 0;

        // The camera starts 5120 (5120/65536 of a segment) behind car 0, wrapped into the track.
        int startOffset = carState[currentTrack * 19 + 3] - 5120;
        if (startOffset < 0) {
            startOffset += trackData.length << 16;
        }
        cameraBase = (startOffset + (trackData.length << 16)) % (trackData.length << 16);
        cameraOffset = carState[currentTrack * 19 + 1];

        hudOffset = 0;
        buildGradients();
        System.gc();
    }

    void buildGradients() {
        int depth = 95;
        // 95*380/607 = 59, so each gradient image is 60 rows tall; s runs from row 59 at s=0 up to
        // row 0 at s=95.
        int horizon = depth * 380 / (depth + 512);
        int line;
        carImages = new Image[6];
        for (int k = 0; k < carImages.length; k++) {
            carImages[k] = createBlankImage(carImages[k], 176, horizon + 1);
        }
        Graphics graphicsA = carImages[0].getGraphics();
        int colorBaseA = 2122752;
        int lineA = horizon + 1;
        int countA = 0;
        // Several s values land on one row; only the first paints it. Row steps never exceed one,
        // so every row 0-59 gets a colour.
        for (int s = 0; s < 95 + 1; s++) {
            line = horizon - ((s * 380) / (s + 512));
            if (line < 0) {
                continue;
            }
            if (lineA <= line) {
                continue;
            }
            lineA = line;
            // s/2 (0..47) is added to red, green and blue alike, brightening toward the top. A
            // base channel above 208 would carry into its neighbour.
            graphicsA.setColor(colorBaseA + (s >> 1 << 16 | s >> 1 << 8 | (s >> 1)));
            graphicsA.drawLine(0, line, 176, line);
        }
        Object placeholderA = null;
        System.gc();
        Graphics graphicsB = carImages[1].getGraphics();
        int colorBaseB = 207;
        int lineB = horizon + 1;
        int countB = 0;
        for (int s = 0; s < 95 + 1; s++) {
            line = horizon - ((s * 380) / (s + 512));
            if (line < 0) {
                continue;
            }
            if (lineB <= line) {
                continue;
            }
            lineB = line;
            graphicsB.setColor(colorBaseB + (s >> 1 << 16 | s >> 1 << 8 | (s >> 1)));
            graphicsB.drawLine(0, line, 176, line);
        }
        Object placeholderB = null;
        System.gc();
        Graphics graphicsC = carImages[2].getGraphics();
        int colorBaseC = 11612;
        int lineC = horizon + 1;
        int countC = 0;
        for (int s = 0; s < 95 + 1; s++) {
            line = horizon - ((s * 380) / (s + 512));
            if (line < 0) {
                continue;
            }
            if (lineC <= line) {
                continue;
            }
            lineC = line;
            graphicsC.setColor(colorBaseC + (s >> 1 << 16 | s >> 1 << 8 | (s >> 1)));
            graphicsC.drawLine(0, line, 176, line);
        }
        Object placeholderC = null;
        System.gc();
        Graphics graphicsD = carImages[3].getGraphics();
        int colorBaseD = 11441437;
        int lineD = horizon + 1;
        int countD = 0;
        for (int s = 0; s < 95 + 1; s++) {
            line = horizon - ((s * 380) / (s + 512));
            if (line < 0) {
                continue;
            }
            if (lineD <= line) {
                continue;
            }
            lineD = line;
            graphicsD.setColor(colorBaseD + (s >> 1 << 16 | s >> 1 << 8 | (s >> 1)));
            graphicsD.drawLine(0, line, 176, line);
        }
        Object placeholderD = null;
        System.gc();
        Graphics graphicsE = carImages[4].getGraphics();
        int colorBaseE = 1006592;
        int lineE = horizon + 1;
        int countE = 0;
        for (int s = 0; s < 95 + 1; s++) {
            line = horizon - ((s * 380) / (s + 512));
            if (line < 0) {
                continue;
            }
            if (lineE <= line) {
                continue;
            }
            lineE = line;
            graphicsE.setColor(colorBaseE + (s >> 1 << 16 | s >> 1 << 8 | (s >> 1)));
            graphicsE.drawLine(0, line, 176, line);
        }
        Object placeholderE = null;
        System.gc();
        Graphics graphicsF = carImages[5].getGraphics();
        int colorBaseF = 3510179;
        int lineF = horizon + 1;
        int countF = 0;
        for (int s = 0; s < 95 + 1; s++) {
            line = horizon - ((s * 380) / (s + 512));
            if (line < 0) {
                continue;
            }
            if (lineF <= line) {
                continue;
            }
            lineF = line;
            graphicsF.setColor(colorBaseF + (s >> 1 << 16 | s >> 1 << 8 | (s >> 1)));
            graphicsF.drawLine(0, line, 176, line);
        }
        Object placeholderF = null;
        System.gc();
    }

    void allocatePlayers(int unused, int count) {
        // A count of 0 or less keeps the existing array.
        if (count <= 0) {
            return;
        }
        players = new Player[count];
        playerCount = count;
        activePlayer = -1;
        for (int k = 0; k < playerCount; k++) {
            players[k] = null;
        }
    }

    void pollKeys() {
        heldKeys = rawKeys;
        // Pressed means down now but not at the last poll; held 0110 with previous 0100 gives
        // 0010.
        pressedKeys = (heldKeys ^ previousKeys) & heldKeys;
        previousKeys = heldKeys;
    }

    void advanceKeyQueue() {
        // Bits in keyBuffer are cleared before bits in flagBuffer are set, so a key in both within
        // one slot stays held. The slot is emptied after reading, and the ring has 16 slots.
        queuedKeys &= 255 - keyBuffer[queueTail];
        queuedKeys |= flagBuffer[queueTail];
        int[] keys = keyBuffer;
        int slot = queueTail;
        flagBuffer[queueTail] = 0;
        keys[slot] = 0;
        if (queueTail != queueHead) {
            // The tail moves only while it differs from the head, so an empty ring keeps
            // re-reading a cleared slot.
            queueTail = queueTail + 1 & 0xf;
        }
        heldKeys = queuedKeys;
        pressedKeys = (heldKeys ^ previousKeys) & heldKeys;
        previousKeys = heldKeys;
    }

    void loadKeyLabels() {
        byte[] data = readRecord("S1", 0);
        // checkSaveSlots bit 2 gates S1, as 1 gates S0 and 4 gates S2.
        if (data != null && (checkSaveSlots() & 2) != 0) {
            for (int row = 0; row < 3; row++) {
                // Casting a byte to char sign-extends, so bytes 128-255 become 0xFF80-0xFFFF.
                keyLabels[row] = (char) data[4 + row];
            }
            int index = 0;
            for (int col = 0; col < 12; col++) {
                for (int cell = 0; cell < 5; cell++) {
                    // Entries run in one order: ints at 7+20*col+4*cell, names at 247+3*index and
                    // flags at 427+index. The record needs at least 487 bytes.
                    layoutTable[col][cell] = readInt(data, 7 + 4 * cell + col * 4 * 5);
                    flagGrid[col][cell] = data[427 + index];
                    for (int ch = 0; ch < 3; ch++) {
                        nameTable[col][cell][ch] = (char) data[247 + index * 3 + ch];
                    }
                    index++;
                }
            }
            return;
        }
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 5; col++) {
                layoutTable[row][col] = -1;
                flagGrid[row][col] = 0;
                for (int ch = 0; ch < 3; ch++) {
                    nameTable[row][col][ch] = '\0';
                }
            }
        }
    }

    void loadPlayer(byte index, int option) throws IOException {
        if (players[index] != null) {
            stopPlayer2(index);
        }
        try {
            // The resource is named "S" plus the index, such as "S2". Prefetching here keeps the
            // resource acquisition out of playSound.
            InputStream is = getClass().getResourceAsStream((new StringBuffer()).append("S").append(index).toString());
            players[index] = Manager.createPlayer(is, "audio/midi");
            players[index].prefetch();
        } catch (Exception e) {
        }
    }

    int loadDataFile(String fileName, String label, int offset) {
        Object placeholder = null;

        // Old sprite data and images are dropped and collected before new arrays are allocated, so
        // both sets never coexist in memory.
        imageData = null;
        frames2 = null;
        sizes = null;
        heights = null;
        spriteFrames = null;
        spriteOffsetY = null;
        spriteFlags = null;
        spriteImage = null;
        backgroundImage = null;
        System.gc();

        statusText = label;
        try {
            InputStream is = getClass().getResourceAsStream(fileName);
            is.skip(offset);
            // The first four bytes are skipped, and the count follows as a little-endian 32-bit
            // value.
            is.read();
            is.read();
            is.read();
            is.read();
            spriteCount = is.read();
            spriteCount |= is.read() << 8;
            spriteCount |= is.read() << 16;
            spriteCount |= is.read() << 24;
            spriteFlags = new int[spriteCount];
            spriteOffsetY = new int[spriteCount];
            spriteFrames = new int[spriteCount];
            heights = new int[spriteCount];
            sizes = new int[spriteCount];
            frames2 = new int[spriteCount];
            // Each sprite takes 12 bytes: four unsigned 16-bit values, then sizes and frames2 as
            // signed 16-bit; bytes 0x10, 0xFF give -240.
            for (int idx = 0; idx < spriteCount; idx++) {
                spriteFlags[idx] = is.read();
                spriteFlags[idx] |= is.read() << 8;
                spriteOffsetY[idx] = is.read();
                spriteOffsetY[idx] |= is.read() << 8;
                spriteFrames[idx] = is.read();
                spriteFrames[idx] |= is.read() << 8;
                heights[idx] = is.read();
                heights[idx] |= is.read() << 8;
                sizes[idx] = is.read();
                int hiByte4 = is.read();
                if (hiByte4 > 127) {
                    hiByte4 -= 256;
                }
                sizes[idx] |= hiByte4 << 8;
                frames2[idx] = is.read();
                int hiByte5 = is.read();
                if (hiByte5 > 127) {
                    hiByte5 -= 256;
                }
                frames2[idx] |= hiByte5 << 8;
            }
            is.close();
            InputStream isImg = getClass().getResourceAsStream("a");
            // Resource "a" is read whatever fileName is. Its 32-bit size counts its own 4 bytes,
            // so 104 leaves 100 bytes of data.
            int size = isImg.read() | isImg.read() << 8 | isImg.read() << 16 | isImg.read() << 24;
            imageData = new byte[size - 4];
            int pos = 0;
            for(;size>4;size--){
                imageData[pos++] = (byte) isImg.read();
            }
            isImg.close();
        } catch (IOException ex) {
        }
        return spriteCount;
    }

    void loadSettings() {
        byte[] data = readRecord("S0", 0);
        // S0 holds one byte each from offset 4: ambientLight, coinCount, alarmTimer, gameState2,
        // introFlag. Without it introFlag keeps its value.
        if (data != null && (checkSaveSlots() & 1) != 0) {
            ambientLight = data[4];
            gameState2 = data[7];
            alarmTimer = data[6];
            coinCount = data[5];
            introFlag = data[8];
        } else {
            ambientLight = 1;
            gameState2 = 1;
            alarmTimer = 1;
            coinCount = 0;
        }
    }

    public void loadStrings() {
        init();
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("Data.dat"));
            texts = new StringBuffer[73];
            for (int index = 0; index < 73; index++) {
                texts[index] = new StringBuffer();
                // Each string is a length byte followed by that many 2-byte big-endian chars. A
                // read error leaves the later entries null. Entry 61 is the scroll alphabet and
                // entries 62-71 are the letter sets for digits 0-9.
                for (int remaining = dis.read(); remaining > 0; remaining--) {
                    texts[index].append(dis.readChar());
                }
            }
            dis.close();
        } catch (IOException ex) {
        }
        System.gc();
        labelTexts = new StringBuffer[20];
    }

    void loadConfig() {
        byte[] data = readRecord("S2", 0);
        // S2 holds bytes 4-6, four ints from 7, carOrder at 23-26, lapCount at 27 and extraFlag at
        // 31.
        if (data != null && (checkSaveSlots() & 4) != 0) {
            cupMode = data[4];
            attemptCount = data[5];
            mode = data[6];
            for (int index = 0; index < 4; index++) {
                recordTimes[index] = readInt(data, 7 + 4 * index);
                carOrder[index] = data[23 + index];
            }
            lapCount = readInt(data, 27);
            extraFlag = data[31];
        } else {
            cupMode = 0;
            attemptCount = 0;
            mode = 0;
            for (int index = 0; index < 4; index++) {
                recordTimes[index] = 0;
                carOrder[index] = index;
            }
        }
        cursor = 0;
    }

    int handleEditInput(char[] chars, int fieldLength) {
        Object placeholder = null;
        // A frameCounter of 0 marks the first call, which only copies chars into editBuffer.
        if (frameCounter == 0) {
            cursorPos = 0;
            editBuffer = (new StringBuffer()).append(chars);
            return 0;
        }
        // Returns 0 when the text changed, -1 for cancel ('#' or -7), 1 for confirm ('*', -5, -6
        // or -10) and 128 otherwise. -1 to -4 are the FullCanvas arrow codes.
        if (pressedKeys != 0) {
            if (currentKey >= 48 && currentKey <= 57) {
                // multi-tap: each digit key cycles through its own letter set
                StringBuffer buffer = texts[currentKey - 48 + 62];
                // A different digit first moves the cursor right, unless it follows a non-digit
                // key or the field is full. The same digit rewrites in place with the character at
                // ejectCount.
                if (exitCode != currentKey) {
                    if (exitCode != 0 && cursorPos < fieldLength - 1) {
                        cursorPos++;
                    }
                    ejectCount = 0;
                    exitCode = currentKey;
                    autoPlay = frameCounter;
                }
                editBuffer.setCharAt(cursorPos, buffer.charAt(ejectCount % buffer.length()));
                return 0;
            }
            // A non-digit key ends multi-tap, so the next digit writes at the current cursor.
            exitCode = 0;
            if (currentKey == '#') {
                return -1;
            }
            if (currentKey == '*') {
                return 1;
            }
            if (currentKey == -5) {
                return 1;
            }
            if (currentKey == -10) {
                return 1;
            }
            String alphabet = texts[61].toString();
            if (currentKey == -6) {
                return 1;
            }
            if (currentKey == -7) {
                return -1;
            }
            if (cursorPos > 0 && currentKey == -3) {
                cursorPos--;
            }
            if (cursorPos < fieldLength - 1 && currentKey == -4) {
                cursorPos++;
            }
            if (currentKey == -1 || currentKey == -2) {
                // A character missing from texts[61] gives -1, so up selects the first letter and
                // down the last.
                int indexOf = alphabet.indexOf(editBuffer.charAt(cursorPos));
                indexOf++;
                if (currentKey == -2) {
                    indexOf -= 2;
                }
                if (indexOf >= alphabet.length()) {
                    indexOf = 0;
                }
                if (indexOf < 0) {
                    indexOf = alphabet.length() - 1;
                }
                editBuffer.setCharAt(cursorPos, alphabet.charAt(indexOf));
                return 0;
            }
        } else if (frameCounter - autoPlay > 15 && cursorPos < fieldLength - 1 && exitCode != 0) {
            exitCode = 0;
            ejectCount = 0;
            cursorPos++;
        }
        return 128;
    }

    Image loadImage(Image image, int index) {
        // imageData opens with an 8-byte entry per image, offset then length, so index 3 reads
        // bytes 24-31.
        int offset = readInt(imageData, index * 8 + 0);
        int length = readInt(imageData, index * 8 + 4);
        return Image.createImage(imageData, offset, length);
    }

    Image createBlankImage(Image image, int width, int height) {
        // Image.createImage(width, height) gives a mutable image, which getGraphics requires.
        return Image.createImage(width, height);
    }

    void playSound(byte playerIndex, int volume, int times, int loopCount) {
        // A times value of 0 leaves the current sound playing.
        if (times == 0) {
            return;
        }
        if (playerIndex > playerCount) {
            return;
        }
        if (players[playerIndex] == null) {
            return;
        }
        try {
            stopPlayer2(activePlayer);
            // MMAPI requires setLoopCount before start. activePlayer is set before start, so a
            // failure resets it to -1.
            players[playerIndex].setLoopCount(loopCount);
            activePlayer = playerIndex;
            players[playerIndex].start();
            setVolume(volume, times);
        } catch (Exception e) {
            activePlayer = -1;
        }
    }

    void resetInputState() {
        frameCounter = 0;
        // frameCounter doubles as the loop counter and ends at 16, not 0.
        for (;frameCounter < 16;) {
            int[] flags = flagBuffer;
            int slot = frameCounter++;
            keyBuffer[slot] = 0;
            flags[slot] = 0;
        }
        ejectCount = 0;
        inputTicks = 0;
        currentKey = 0;
        pressedKeys = 0;
        previousKeys = 0;
        heldKeys = 0;
        queuedKeys = 0;
        rawKeys = 0;
        queueHead = 0;
        // With tail 15 and head 0, the first advance consumes slot 15, then the tail rests at 0.
        queueTail = 15;
    }

    void stopPlayer(int index) {
        try {
            if (players[index] != null) {
                // On an exception the slot keeps its player.
                players[index].stop();
                players[index].deallocate();
                players[index].close();
                players[index] = null;
            }
        } catch (Exception e) {
        }
    }
}
