package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends FullCanvas {
    int[][] tiles;
    boolean paused;
    int[] lineOffsets;
    int[] lineColors;
    int[] lineWidths;
    Image[] images;
    byte mode;
    String text;
    public static StringBuffer[] texts;
    int[] values;
    int tick = 0;
    int lastKeyTick;
    int savedCount;
    byte[][] highScoreLevels;
    char[][][] highScoreNames;
    int[][] highScores;
    int savedStage;
    char[] playerName;
    int savedLevel;
    int savedIndex;
    int[] savedScores;
    int step;
    int savedMode;
    int releaseWriteIndex;
    int releaseReadIndex;
    int keyState;
    int[] pressedKeys;
    int[] releasedKeys;
    int keyIndex;
    int lastKey;
    StringBuffer[] messageLines;
    byte playState;
    int[] workValues;
    int[] objectType;
    int[] objectY;
    Image[] sprites;
    int[] objectX;
    int[] objectState;
    byte optionFlags;
    byte[] soundFlags;
    int[] counters;
    int count;
    int[] savedStates;
    int keyRepeat;
    private GameMidlet gameState;
    Random random;
    Random effectRandom;
    byte currentSound;
    Player[] players;
    int soundOption;
    int musicOption = 0;
    int vibrationOption;
    int difficultyOption;

    // Record "S1": length, player name, 12x5 scores, 12x5 names, 12x5 levels
    void saveHighScores() {
        // 487 = 4 length + 3 name + 240 scores (12x5x4) + 180 names (60x3) + 60 levels. So names
        // start at 7+240 = 247 and levels at 247+180 = 427.
        byte[] bs = new byte[487];
        for (int i = 0; i < 3; i++) {
            bs[4 + i] = (byte) playerName[i];
        }
        int i = 0;
        for (int table = 0; table < 12; table++) {
            for (int entry = 0; entry < 5; entry++) {
                // For example, table 1 entry 2 lands at 7 + 8 + 20 = 35. i runs table*5+entry,
                // which gives the name and level slots.
                writeInt(highScores[table][entry], bs, 7 + 4 * entry + table * 4 * 5);
                bs[427 + i] = highScoreLevels[table][entry];
                for (int c = 0; c < 3; c++) {
                    bs[247 + i * 3 + c] = (byte) highScoreNames[table][entry][c];
                }
                i++;
            }
        }
        // The header must equal the exact record size, because checkSaves accepts only 487.
        writeInt(487, bs, 0);
        if (writeRecord("S1", 0, 487, bs) != 487) {
            // On a short write the header is rewritten as 0, so checkSaves no longer reports this
            // record as valid.
            writeInt(0, bs, 0);
            writeRecord("S1", 0, 4, bs);
        }
    }

    // Record "S0": length followed by the option bytes
    void saveSettings() {
        // Layout is a 4-byte length, then sound, music, vibration, difficulty and flags at bytes
        // 4..8. Each option is cut to one byte.
        byte[] bs = new byte[9];
        bs[4] = (byte) soundOption;
        bs[7] = (byte) difficultyOption;
        bs[6] = (byte) vibrationOption;
        bs[5] = (byte) musicOption;
        bs[8] = optionFlags;
        writeInt(9, bs, 0);
        if (writeRecord("S0", 0, 9, bs) != 9) {
            writeInt(0, bs, 0);
            writeRecord("S0", 0, 4, bs);
        }
    }

    // Record "S2": length followed by the saved game state
    void saveGame() {
        // Layout: length 0..3, mode/level/stage 4..6, four scores 7..22, four states 23..26,
        // savedCount 27..30, savedIndex 31.
        byte[] bs = new byte[32];
        bs[4] = (byte) savedMode;
        bs[5] = (byte) savedLevel;
        bs[6] = (byte) savedStage;
        for (int i = 0; i < 4; i++) {
            writeInt(savedScores[i], bs, 7 + 4 * i);
            bs[23 + i] = (byte) savedStates[i];
        }
        writeInt(savedCount, bs, 27);
        bs[31] = (byte) savedIndex;
        // Keep this value, the buffer size and the 32 checked in checkSaves identical.
        writeInt(32, bs, 0);
        if (writeRecord("S2", 0, 32, bs) != 32) {
            writeInt(0, bs, 0);
            writeRecord("S2", 0, 4, bs);
        }
    }

    void setVolume(int channel, int level) {
        // -1 means no sound is current, as set by stopSound.
        if (currentSound == -1) {
            return;
        }
        if (players[currentSound] != null) {
            try {
                VolumeControl control = (VolumeControl) ((Controllable) players[currentSound]).getControl("VolumeControl");
                // Level 0 also mutes the player, and any other level unmutes it before the level
                // is applied.
                if (level == 0) {
                    control.setMute(true);
                } else {
                    control.setMute(false);
                }
                control.setLevel(level);
            } catch (Exception e) {}
        }
    }

    public void init() {
        setPhase(2, 5);
        try {
            loadSound((byte) 0, 0);
            loadSound((byte) 1, 1);
            loadSound((byte) 2, 1);
            loadSound((byte) 3, 0);
            loadSound((byte) 4, 0);
        } catch (Exception e) {}
        pressedKeys = new int[16];
        releasedKeys = new int[16];
        resetInputState();
        messageLines = new StringBuffer[5];
        initTexts();
        loadData("Data.dat", "", 1145);
        workValues = new int[32];
        objectX = new int[30];
        objectY = new int[30];
        objectType = new int[30];
        objectState = new int[30];
        sprites = new Image[15];
        counters = new int[3];
        soundFlags = new byte[5];
        savedCount = 7;
        playerName = new char[3];
        highScoreLevels = new byte[12][5];
        highScoreNames = new char[12][5][3];
        highScores = new int[12][5];
        playerName[0] = '.';
        playerName[1] = '.';
        playerName[2] = '.';
        savedScores = new int[4];
        savedStates = new int[4];
        savedStage = 0;
        step = 0;
        resetGame();
        lineColors = new int[209];
        lineOffsets = new int[209];
        lineWidths = new int[209];
        random = new Random();
        effectRandom = new Random();
        gameState.status = 0;
    }

    void stopSound(int channel) {
        if (currentSound == -1) {
            return;
        }
        try {
            if (players[currentSound] != null) {
                players[currentSound].stop();
            }
        } catch (Exception e) {}
        // This is cleared even if stop() threw, so later volume and stop calls do nothing until
        // another sound is chosen.
        currentSound = -1;
    }

    // Returns a bit mask of the records that hold valid data
    int checkSaves() {
        // Bit 1 is S0, bit 2 is S1 and bit 4 is S2. Each is set only when the stored length header
        // matches the size its save method writes.
        int i = 0;
        byte[] bs = readRecord("S0", 0);
        if (bs != null && readInt(bs, 0) == 9) {
            i |= 1;
        }
        byte[] bs1 = readRecord("S1", 0);
        if (bs1 != null && readInt(bs1, 0) == 487) {
            i |= 2;
        }
        byte[] bs2 = readRecord("S2", 0);
        if (bs2 != null && readInt(bs2, 0) == 32) {
            i |= 4;
        }
        return i;
    }

    // Clears the key bits and queues them in the 16-entry release buffer
    void releaseKey(int bits) {
        // 255 - bits clears the given bits and also every bit above the low eight.
        keyState &= 255 - bits;
        int[] queue = this.releasedKeys;
        int index = this.releaseWriteIndex;
        this.releaseWriteIndex = index + 1;
        // OR merges this release with any still unread in the same slot.
        queue[index] |= bits;
        // Wrapping after each increment keeps the write index in 0..15 for the 16-entry buffer.
        this.releaseWriteIndex &= 0xf;
    }

    protected void hideNotify() {
        setVolume(0, 0);
        setVolume(1, 0);
        stopSound(0);
        stopSound(1);
        releaseChannel(0);
        releaseChannel(1);
        releaseChannel(2);
        releaseChannel(3);
        releaseChannel(4);
        paused = true;
    }

    protected void keyPressed(int i) {
        lastKeyTick = tick;
        // keyRepeat counts consecutive presses of the same key code and drops to 0 when a
        // different key is pressed.
        if (lastKey == i) {
            keyRepeat++;
        } else {
            keyRepeat = 0;
        }
        lastKey = i;
        // Codes 48..57 are the digit keys, and 35 and 42 are '#' and '*'. Diagonal digits combine
        // their neighbours' bits, for example 1 gives 5 = 4|1. Every mapping here must match
        // keyReleased so the bits are cleared again.
        if (i == 49) {
            pressKey(5);
        } else if (i == 50) {
            pressKey(4);
        } else if (i == 51) {
            pressKey(6);
        } else if (i == 52) {
            pressKey(1);
        } else if (i == 53) {
            pressKey(16);
        } else if (i == 54) {
            pressKey(2);
        } else if (i == 55) {
            pressKey(9);
        } else if (i == 56) {
            pressKey(8);
        } else if (i == 57) {
            pressKey(10);
        } else if (i == 48) {
            pressKey(32);
        } else if (i == -3) {
            pressKey(1);
        } else if (i == -4) {
            pressKey(2);
        } else if (i == -1) {
            pressKey(4);
        } else if (i == -2) {
            pressKey(8);
        } else if (i == -6 && playState != 0) {
            pressKey(16);
        } else if (i == -6 && playState == 0) {
            pressKey(128);
        } else if (i == -7) {
            pressKey(128);
        } else if (i == -5) {
            pressKey(80);
        } else if (i == -10) {
            pressKey(16);
        } else if (i == 35) {
            pressKey(128);
        } else if (i == 42) {
            pressKey(48);
        }
    }

    protected void keyReleased(int i) {
        // This table mirrors keyPressed, including the playState test on -6.
        if (i == 49) {
            releaseKey(5);
        } else if (i == 50) {
            releaseKey(4);
        } else if (i == 51) {
            releaseKey(6);
        } else if (i == 52) {
            releaseKey(1);
        } else if (i == 53) {
            releaseKey(16);
        } else if (i == 54) {
            releaseKey(2);
        } else if (i == 55) {
            releaseKey(9);
        } else if (i == 56) {
            releaseKey(8);
        } else if (i == 57) {
            releaseKey(10);
        } else if (i == 48) {
            releaseKey(32);
        } else if (i == -3) {
            releaseKey(1);
        } else if (i == -4) {
            releaseKey(2);
        } else if (i == -1) {
            releaseKey(4);
        } else if (i == -2) {
            releaseKey(8);
        } else if (i == -6 && playState != 0) {
            releaseKey(16);
        } else if (i == -6 && playState == 0) {
            releaseKey(128);
        } else if (i == -7) {
            releaseKey(128);
        } else if (i == -5) {
            releaseKey(80);
        } else if (i == -10) {
            releaseKey(16);
        } else if (i == 35) {
            releaseKey(128);
        } else if (i == 42) {
            releaseKey(48);
        }
    }
}
