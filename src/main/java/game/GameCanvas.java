/*
 * Runs a racing game and its menus on a full-screen canvas, one frame per paint call. paint first
 * turns key events into keyHeld and buttonState. When drawFlag is 0 it moves the four racers with
 * updateCar and the spawned objects with updateEntities, projects the road into per-row arrays,
 * and draws scenery, cars and the HUD through drawScene and drawSpriteAt. Any other drawFlag runs
 * one screen of a menu state machine, whose changes go through nextState and a slide-out/slide-in
 * animation. Racers and objects share one carState array of twelve 19-int records, and loadLevel
 * must fill trackData, segmentFlags and eventList before a race frame. init must run before the
 * first paint, and settings, record tables and cup progress are kept in record stores S0, S1 and
 * S2, each checked by its stored length.
 */
package game;

import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas {

    /**
     * Four rows of 65 per car type: the amount added to carState[6] each tick, indexed by
     * carState[6] >> 6. A zero entry adds nothing, so speed stops rising at the first zero in the
     * row, and loadLevel derives carSpeeds from where that zero sits.
     */
    int[][] acceleration;
    /**
     * Set by hideNotify. While true, paint shows the pause screen instead of a state, until
     * pendingEvent or a newly pressed key clears it.
     */
    boolean paused;
    /**
     * Road width in pixels for each screen row, written by the projection in paint. Each race
     * frame starts by zeroing rows 0 to 207, so a 0 marks a row the projection skipped, and the
     * scan loop in paint fills it by interpolation.
     */
    int[] rowWidths;
    /**
     * Left road edge x for each screen row, paired with rowWidths and filled the same way.
     */
    int[] rowLeft;
    /**
     * Track position, on the carState[3] >> 8 scale, shown on each screen row. Values fall from
     * clipTop down to row 207, so nearer rows hold smaller positions; drawScene compares feature
     * spans against rowTrackPos[clipTop] and rowTrackPos[207] to find the rows they cover.
     */
    int[] rowTrackPos;
    /**
     * Linear term carried past curveStart: curveStart times the camera segment's curvature. paint
     * recomputes it each race frame, and drawRoadside and drawCar reuse it so sprites bend the
     * same way as the road rows.
     */
    int curveSlope;
    /**
     * Curve value reached at curveStart, (curveStart + 1) * curveStart * curvature / 2, added
     * after the segment boundary so the two parts of the curve join without a jump.
     */
    int curveOffset;
    /**
     * Depth at which the next 256-unit segment starts: 256 minus the low byte of cameraBase >> 8.
     * With the camera 200 units into a segment it is 56, so depths below 56 use the plain
     * quadratic and deeper ones add curveOffset and curveSlope.
     */
    int curveStart;
    /**
     * Number of racers already placed in finishOrder, and so the next free slot; 4 means every
     * racer has a place.
     */
    int finishedCount;
    /**
     * Racer ids in finishing order; -1 marks a place not reached yet, and the loops over it stop
     * at the first -1.
     */
    int[] finishOrder;
    /**
     * Colour filled above horizonY during a race, picked in loadLevel from the track's backdrop
     * byte.
     */
    int bgColor;
    /**
     * Vertical offset added to every HUD sprite position; loadLevel sets it to 0.
     */
    int hudTop;
    /**
     * Six gradient strips from buildGradients, one per roadside kind. paint picks them with
     * segmentFlags bits 5-7 for the left side and bits 0-2 for the right and draws them from
     * clipTop down.
     */
    Image[] roadsideImages;
    /**
     * ORed with playerFinished into the speed argument of updateCar for car 0; any nonzero value
     * there puts car 0 on the computer-driving branch.
     */
    byte playerFlag;
    String message;
    /**
     * Width in pixels of the widest line drawn by the last drawWrappedText pass with bit 2 clear,
     * counting passes with a null Graphics. drawMenuItem reads it right after its measuring call
     * to size the item box.
     */
    public static int widestLineWidth;
    /**
     * Font set by the last drawWrappedText call or by paint. It is static and shared, and the
     * name-entry cursor measures editBuffer with whatever font it holds at that moment.
     */
    public static Font font;
    /**
     * Twenty strings substituted for &n tags by drawWrappedText, where n counts from 1, so &1
     * reads entry 0. Screens store numbers, names and the edit buffer here just before they render
     * an item.
     */
    public static StringBuffer[] labelTexts;
    /**
     * Bytes of resource a after its 4-byte size. It begins with 8-byte entries, an offset and a
     * length per image, which loadImage reads; the encoded images follow.
     */
    byte[] imageData;
    /**
     * Set to 1 when car 0 finishes its laps. It then serves as car 0's speed argument to
     * updateCar, switches the HUD to the results and lets the looping music start.
     */
    int playerFinished;
    /**
     * One entry per eventList pair: the frameTick from which that feature is active again.
     * loadLevel zeroes them, and taking an item box sets its entry 48 ticks ahead, which hides the
     * box for that long.
     */
    int[] eventStates;
    /**
     * Paint calls since the current screen began. paint zeroes it on a state change, so 0 means a
     * screen's first frame and gates one-time setup; multi-tap entry also times itself with it.
     */
    int frameCounter = 0;
    /**
     * Race ticks since loadLevel, advanced once per race frame. The first 48 run the start lights,
     * and finishing times are stored as frameTick - 48, shown at 12 ticks per second.
     */
    int frameTick;
    /**
     * frameCounter at the moment of the last key press.
     */
    int lastKeyTick;
    /**
     * Bit n set means track selection n, 0 to 11, can be chosen; init starts it at 7, the first
     * three. Each cup owns a nibble: a win ORs in its bits 0-2, and a win without a tie also bit
     * 3.
     */
    int unlockedMask;
    /**
     * Car type of each record place: 12 tracks by 5 places, kept in step with recordTimes and
     * recordNames.
     */
    byte[][] recordCars;
    /**
     * Three-character name of each record place.
     */
    char[][][] recordNames;
    /**
     * Finishing time in race ticks of each record place, in ascending order; -1 marks an empty
     * place and ends the list.
     */
    int[][] recordTimes;
    /**
     * Place the player's last time took in the current record table, or 5 when it missed the top
     * five.
     */
    int insertPos;
    /**
     * Car type 0 to 3 chosen on the car screen; loadLevel gives it to racer slot 0, and the
     * records and cup code store it.
     */
    int selectedCar;
    /**
     * The three characters used for new records; init fills them with dots and the record store
     * saves them.
     */
    char[] playerName;
    /**
     * Races already run in the current cup, 0 to 3; reaching 3 leads to the cup result screen.
     */
    int cupRace;
    /**
     * Number of cups listed on the cup screen, 1 to 3, raised when a cup is won.
     */
    int cupsUnlocked;
    /**
     * Cup points per car type, added on the standings screen as 4, 2, 1 and 0 by finishing place.
     */
    int[] cupPoints;
    /**
     * Set to 1 at the end of a race so the standings screen adds that race's points once; the
     * standings screen clears it.
     */
    int pendingScore;
    /**
     * Track selection 0 to 11: selectedTrack >> 2 picks the group title and track picture,
     * selectedTrack & 3 gives the number shown, and loadLevel maps it onto the stored tracks.
     */
    int selectedTrack;
    /**
     * 0 for a single race, otherwise the cup number 1 to 3 being played.
     */
    int cupMode;
    /**
     * Key bits held this frame, from rawKeys during a race or from the key queue in menus.
     */
    int keyHeld;
    /**
     * Read slot of the 16-slot key ring; resetInputState sets it to 15, one behind the write slot.
     */
    int queueTail;
    int activeRow;
    /**
     * Write slot of the key ring, wrapped with & 0x0f by addFlag and releaseKey.
     */
    int queueHead;
    /**
     * Key bits of the previous frame, so buttonState keeps only bits that just went down.
     */
    int previousKeys;
    /**
     * Bits of keys down at this moment, set by addFlag and cleared by releaseKey; races read it
     * directly through pollKeys.
     */
    int rawKeys;
    /**
     * Menu-side key state, rebuilt one ring slot per frame by advanceKeyQueue.
     */
    int queuedKeys;
    /**
     * Press bits per ring slot, 16 slots.
     */
    int[] flagBuffer;
    /**
     * Release bits per ring slot, 16 slots.
     */
    int[] keyBuffer;
    /**
     * Bits that went down this frame: (keyHeld ^ previousKeys) & keyHeld.
     */
    int buttonState;
    /**
     * Raw code of the last key pressed; handleEditInput compares it with the digit codes and the
     * other codes it handles.
     */
    int currentKey;
    StringBuffer[] helpLines;
    /**
     * Road width of the loaded track. Sideways carState positions are in 1/256 units, so the road
     * edges sit at ±(trackWidth / 2) << 8 and the clamps in updateCar reach 36 units beyond them.
     */
    int trackWidth;
    /**
     * Selection shown before the latest change; the record screen draws that table while it slides
     * out.
     */
    int prevSelection;
    /**
     * Track features as int pairs in the order read from the track data, which runs by segment;
     * drawScene and updateCar scan it backward from the end.
     */
    int[] eventList;
    /**
     * Current screen: 0 is the race and other values pick a menu branch in paint. It changes at
     * the end of a slide-out or by direct assignment, with nextState holding the request.
     */
    byte drawFlag;
    /**
     * 32 by 32 two-tone tile, rebuilt when the menus are entered and tiled as a scrolling chequer
     * behind them; set to null before a race.
     */
    Image backBuffer;
    /**
     * Animation step for the items, raised by one each menu frame. drawSprite reads 0-10 as the
     * slide-in fraction in tenths and 0-5 as the slide-out fraction in fifths, and 5 during
     * slide-out ends the transition.
     */
    int blendLevel;
    /**
     * Remembered focus per screen, indexed by drawFlag (32 entries). drawMenu restores focus from
     * it, and a stored -1 puts drawMenu into page-scroll mode with no focus.
     */
    int[] menuMemory;
    /**
     * Index of the highlighted item, or -1 on a scroll-only page.
     */
    int focus;
    /**
     * Items laid out so far on this screen; the item arrays hold 15.
     */
    int itemCount;
    /**
     * x, y pairs where drawSprite last drew each item, before menuScroll is added.
     */
    int[] drawnPositions;
    /**
     * Edge the next items slide in from: 0 above, 1 below, 2 left, 3 right. paint picks it at
     * random between screens.
     */
    int layoutMode;
    /**
     * x, y pairs each item animates from, set off-screen by drawMenuItem according to layoutMode.
     */
    int[] startPositions;
    /**
     * Pre-rendered images of up to 15 menu items.
     */
    Image[] frames;
    /**
     * y of the first item: below the header sprites 165 and 172 plus 5 pixels.
     */
    int menuTop;
    /**
     * Target x, y pair of each item, two ints per item.
     */
    int[] currentPositions;
    /**
     * Width, height pair of each item image.
     */
    int[] itemSizes;
    /**
     * Byte kept at offset 8 of S0 and restored by loadSettings; state 30 rewrites it.
     */
    byte textSet;
    /**
     * Screen shown before the current one; several screens branch on it.
     */
    byte previousState;
    /**
     * Car type of each record row, copied while the record table is built.
     */
    byte[] shownCars;
    /**
     * Vertical offset added to the drawn items, 0 or negative, eased toward scrollTarget.
     */
    int menuScroll;
    /**
     * Target for menuScroll; the distance halves each frame.
     */
    int scrollTarget;
    /**
     * Frames left to shake the track picture after a locked track is chosen.
     */
    int shakeTicks;
    /**
     * 0 while items slide in, 1 once the header is in place and input is read, 2 while sliding
     * out.
     */
    byte easingMode;
    /**
     * Menu frames since the menus were entered; its low bits move the arrows and the chequer.
     */
    int animTick;
    /**
     * Fill colours of the three stat bars on the car screen.
     */
    int[] barColors;
    /**
     * Three stat values per car type, drawn as value / 256 of sprite 173's width.
     */
    int[] carStats;
    /**
     * Displayed stat values, halving their distance to carStats each frame.
     */
    int[] barValues;
    /**
     * Index of the character being edited, 0 to fieldLength - 1.
     */
    int cursorPos;
    /**
     * frameCounter when the current multi-tap digit began; 15 frames without a press moves the
     * cursor on.
     */
    int tapTick;
    /**
     * Key code of the digit in multi-tap, 0 when none.
     */
    int tapKey;
    /**
     * Working copy of the name being edited.
     */
    StringBuffer editBuffer;
    /**
     * Vertical offset of the header band: -heights[165] when hidden, 0 when fully shown.
     */
    int headerOffset;
    /**
     * Pixels per frame the header moves up during slide-out, a fifth of its height.
     */
    int slideOutSpeed;
    /**
     * Pixels per frame the header moves down during slide-in, a tenth of its height.
     */
    int slideInSpeed;
    /**
     * Car types ordered by cupPoints, highest first; the bubble sort keeps tied types in their
     * earlier order.
     */
    int[] cupRanking;
    /**
     * 1 when the header band must be drawn this frame.
     */
    int drawMenuFlag;
    /**
     * 0 while a screen still lays out items, 1 once they exist; screens also use it for one-time
     * setup.
     */
    byte menuReady;
    /**
     * Repeated presses of the same key code, counted by keyPressed; multi-tap uses it to pick the
     * letter.
     */
    int keyRepeat;
    /**
     * Screen requested by the current one; paint starts the slide-out when it differs from
     * drawFlag.
     */
    byte nextState;
    /**
     * Scratch list of the item kinds whose weight beat the roll, five entries.
     */
    int[] candidates;
    /**
     * Sprite index of the sky backdrop: 102 plus the backdrop byte.
     */
    int backdropImage;
    /**
     * Sprite index whose image spriteImage holds.
     */
    int cachedSpriteIndex;
    /**
     * Graphics that sprites are drawn into; during paint it is the same object as backGraphics,
     * which supplies the clip.
     */
    Graphics sceneGraphics;
    /**
     * Sprite kind of each of six roadside objects, rebuilt by drawScene every frame; even entries
     * sit on the positive side, odd ones on the negative side.
     */
    int[] sceneryKinds;
    /**
     * Sideways x, in 1/256 units, of the six roadside objects.
     */
    int[] edgeX;
    /**
     * Track position of the six roadside objects, on carState[3]'s scale.
     */
    int[] distances;
    /**
     * Twelve records of 19 ints: 0-3 are racers, 4-11 spawned objects, free when [3] is
     * Integer.MIN_VALUE. Offsets: 0 type, 1 sideways x, 2 height, 3 position wrapped to one lap, 4
     * sideways speed, 5 vertical speed, 6 forward speed, 7 shown sideways motion, 8 total
     * distance, 9 flags, 10-12 timers, 13-14 last x and position, 15 HUD x, 16 item, 17 finishing
     * place or -1, 18 finishing time.
     */
    int[] carState;
    /**
     * Indices of all twelve records, sorted each frame by position, farthest first.
     */
    int[] drawOrder;
    /**
     * State seen by the previous paint; when drawFlag differs, paint resets input and
     * frameCounter.
     */
    byte pendingState;
    /**
     * Focus shown last frame; a difference from focus marks a new selection.
     */
    int shownSelection;
    /**
     * Seed for effectRandom, renewed every other frame so the sparkles hold still for two frames.
     */
    int sparkleSeed;
    private GameMidlet midlet;
    /**
     * Record of the racer the camera follows and the HUD reports; loadLevel sets it to 0.
     */
    int playerCar;
    /**
     * Racer ids sorted by total distance for the HUD; item weights and estimated finishing times
     * read it.
     */
    int[] raceOrder;
    /**
     * Racer ids sorted by wrapped position in drawScene; the computer driver looks up the racer
     * ahead in it.
     */
    int[] racerOrder;

	/**
	 * Item weights. The row is a racer's place in raceOrder, and the column is the item kind 0 to
	 * 4 chosen at a pickup. updateCar turns item 0 into a boost, 2 into a flash, 3 into the 0x1000
	 * shield, and 1 and 4 into spawned objects. Row 0, the racer farthest along, weights items 3
	 * and 4 most.
	 */
	static final byte spawnWeights[][] = {
		{ 10, 20,  5, 35, 30 },
		{ 35, 25,  5, 15, 20 },
		{ 30, 20, 30, 15,  5 },
		{ 25, 20, 40, 10,  5 },
		{ 30, 25,  5, 30, 10 },
	};

    /**
     * Randomness for visuals and item choice; the road rows reseed it from their own positions so
     * marks stay in place from frame to frame.
     */
    Random visualRandom;
    /**
     * Randomness for scenery and sparkles; drawScene reseeds it per stretch and paint from
     * sparkleSeed, so results repeat between frames.
     */
    Random effectRandom;
    /**
     * Ticks left of the flash item, 72 when started. While nonzero, racers without flag 0x800 move
     * and drift at half rate and use a farther size step, and reaching 0 clears 0x800 on all
     * racers.
     */
    int flashTimer;
    /**
     * One byte per segment: bits 0-2 the right-side kind, bits 3-4 the road surface, bits 5-7 the
     * left-side kind. A surface of 24 in entry 0 also turns off scenery and darkens the ground for
     * the whole track.
     */
    byte[] segmentFlags;
    int playerCount = 0;
    /**
     * Index of the player started last, -1 when none.
     */
    byte activePlayer;
    /**
     * Five players made from resources S0 to S4 by loadPlayer; any of them may be null.
     */
    Player players[];
    /**
     * Per-sprite x anchor, subtracted from the draw position.
     */
    int[] anchorX;
    /**
     * Per-sprite y anchor, subtracted from the draw position.
     */
    int[] anchorY;
    /**
     * Per-sprite height from the sprite table.
     */
    int[] heights;
    /**
     * Per-sprite width from the sprite table.
     */
    int[] widths;
    /**
     * Image 1 of imageData, the sheet that sprites flagged 0x8000 are cut from; decoded on first
     * use.
     */
    Image backgroundImage;
    int spriteCount;
    /**
     * Per sprite: bit 15 set means it lives on the sheet, and bits 0-14 then give its x within the
     * sheet.
     */
    int[] spriteFlags;
    /**
     * y of a sheet sprite within the sheet.
     */
    int[] spriteOffsetY;
    /**
     * Decoded image of the last standalone sprite drawn; any other index is decoded again.
     */
    Image spriteImage;
    /**
     * Index into VOLUMES, 0 to 3.
     */
    int volumeLevel;
    int musicOption = 0;
    int vibrationOption;
    int difficultyOption;
    /**
     * VolumeControl level for each volumeLevel; a 0 level makes playSound return before starting.
     */
    static final int[] VOLUMES = { 0, 50, 70, 99 };
    /**
     * The 73 strings from the start of Data.dat, indexed by number throughout the menus.
     */
    StringBuffer[] texts;
    /**
     * Player car's forward speed, copied each race frame.
     */
    int playerStatus;
    int lastState;
    /**
     * Signed curvature per segment; mirrored tracks negate it, and the drift in updateCar is
     * proportional to it.
     */
    byte[] trackData;
    /**
     * Pairs per car type: the even entry is the steering step, the odd entry the cap on sideways
     * speed.
     */
    int[] steering;
    /**
     * Top speed per car type: the index of the first zero in its acceleration row times 64.
     */
    int[] carSpeeds;
    /**
     * Camera's sideways x, easing a quarter of the way to the player each frame.
     */
    int cameraX;
    /**
     * Topmost screen row projected this frame; 209 before the projection runs.
     */
    int clipTop;
    /**
     * Camera track position on carState[3]'s scale, held 20 units behind the player when it can
     * keep up.
     */
    int cameraBase;
    /**
     * Depth of the last row projected.
     */
    int scanRow;
    Image backBuffer2;
    /**
     * 1 from construction; the first paused frame clears it and resumes without showing the pause
     * screen.
     */
    int pendingEvent;
    /**
     * Graphics for the current paint call, null between calls.
     */
    Graphics backGraphics;
    /**
     * Far parallax offset in 1/256 pixels, wrapping at 45056 (176 << 8).
     */
    int farScroll;
    /**
     * Middle parallax offset, same scale and wrap.
     */
    int midScroll;
    /**
     * Near parallax offset, same scale and wrap.
     */
    int nearScroll;
    /**
     * Sky backdrop offset in 1/256 pixels, wrapping at 29184 (114 << 8) to match the 114-pixel
     * repeat it is drawn at.
     */
    int skyScroll;
    /**
     * Top of the backdrop sprite: the horizon row minus the backdrop height.
     */
    int horizonY;

    /**
     * Sets starting values only; the arrays come from init and loadLevel. drawFlag and nextState
     * start at 1, so the first menu frame runs state 1, the two timed pictures.
     */
    GameCanvas(GameMidlet midlet) {
        keyHeld = 0;
        backBuffer2 = null;
        volumeLevel = 1;
        selectedTrack = 1;
        selectedCar = 0;
        cupMode = 0;
        skyScroll = 0;
        sparkleSeed = 0;
        farScroll = 0;
        midScroll = 0;
        nearScroll = 0;
        difficultyOption = 2;
        vibrationOption = 0;
        menuReady = 0;
        textSet = 0;
        drawFlag = 1;
        pendingState = 0;
        nextState = 1;
        easingMode = 0;
        blendLevel = 0;
        playerFlag = 0;
        headerOffset = 0;
        animTick = 0;
        focus = 1;
        shownSelection = 1;
        prevSelection = 1;
        menuTop = 0;
        itemCount = 0;
        layoutMode = 2;
        barColors = new int[]{ -65536, -16711936, -16776961 };
        carStats = new int[]{ 80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230 };
        shakeTicks = 0;
        cupsUnlocked = 1;
        cupRace = 0;
        pendingScore = 0;
        paused = false;
        pendingEvent = 1;
        this.midlet = midlet;
    }

    /**
     * Records a key press twice: in rawKeys for pollKeys during races, and in flagBuffer at
     * queueHead so advanceKeyQueue can replay it in menus even if it is released before the next
     * frame.
     */
    void addFlag(int pFlag) {
        rawKeys |= pFlag;

        flagBuffer[queueHead++] |= pFlag;
        // Wrap queueHead to 0..15: after slot 15 it becomes 16 and masks to 0, so flagBuffer needs
        // at least 16 entries. Nothing here keeps queueHead from passing queueTail.
        queueHead &= 0x0f;

    }

    /**
     * Renders menu item itemIndex into frames[itemIndex] and sets its target, start and size,
     * returning the box height. A first drawWrappedText call with a null Graphics only measures,
     * giving the text height and, through widestLineWidth, the widest line; the box is then sized,
     * filled with itemColor, outlined and the text drawn inside it.
     */
    public int drawMenuItem(Graphics g, int textIndex, int itemIndex, int y, int unused1, int unused2, int itemColor, int align, int width) {
        // Measuring pass: g is null and mode is 0, so nothing is drawn but the returned y is the
        // text height and widestLineWidth is set.
        final int textHeight = (drawWrappedText(texts[textIndex], null, 4, 0, 20, 0, 0, 0, 18, width, -1, 0, 0));

        int titleBaseHeight = textHeight + 1 + 2;

        // Height rounds down to a multiple of 8 after 5 pixels of slack. One 18-pixel line gives
        // 21 + 5 = 26, rounded to 24, leaving (24 - 21) >> 1 = 1 pixel of top padding.
        int i = 2 + titleBaseHeight + 3;

        i = i >> 3 << 3;
        int j = i - titleBaseHeight >> 1;
        int itemWidth = widestLineWidth + 3 * 2;
        itemWidth = (itemWidth + 7) >> 3 << 3;
        // align 0 puts the box at x 15, align 2 against the right side, anything else centred in
        // width starting at x 5; a 56-wide box in 166 starts at 60.
        if (align == 0) {
            currentPositions[itemIndex << 1] = 5 + 10;
        } else if (align == 2) {
            currentPositions[itemIndex << 1] = 166 - itemWidth - 5;
        } else {
            currentPositions[itemIndex << 1] = 5 + (width - itemWidth >> 1);
        }

        currentPositions[(itemIndex << 1) + 1] = y;
        // Each call makes a new image, so re-rendering an item after a focus change replaces its
        // picture.
        frames[itemIndex] = createBlankImage(frames[itemIndex], itemWidth, i);
        Graphics labelGraphics = frames[itemIndex].getGraphics();
        labelGraphics.setColor(itemColor);
        labelGraphics.fillRect(0, 0, frames[itemIndex].getWidth(), frames[itemIndex].getHeight());
        labelGraphics.setColor(0);

        labelGraphics.drawRect(0, 0, frames[itemIndex].getWidth() - 1, frames[itemIndex].getHeight() - 1);

        // Drawing pass with outline bit 1 set; the text sits 2 pixels below the padding j.
        drawWrappedText(texts[textIndex], labelGraphics, 4, j + 2, 20, 0, 0, 0, 18, width, -1, 1, 0);
        startPositions[itemIndex << 1] = currentPositions[itemIndex << 1];
        startPositions[(itemIndex << 1) + 1] = currentPositions[(itemIndex << 1) + 1];
        // start position of the slide-in animation
        if (layoutMode == 3) {
            // layoutMode 3 starts the box just right of the layout width, 2 just left of x 0, 0
            // above y 0 by its own height, 1 at y 192.
            startPositions[itemIndex << 1] = 5 + 5 + width;
        } else if (layoutMode == 2) {
            startPositions[itemIndex << 1] = -itemWidth;
        } else if (layoutMode == 0) {
            startPositions[(itemIndex << 1) + 1] = -i;
        } else if (layoutMode == 1) {
            startPositions[(itemIndex << 1) + 1] = 192;
        }
        // Sizes are kept so later items stack below this one and scrolling can find its bottom.
        itemSizes[itemIndex << 1] = itemWidth;
        itemSizes[(itemIndex << 1) + 1] = i;
        return i;
    }

    /**
     * Draws one menu item between its start and target by blendLevel and easingMode, and records
     * where it went.
     */
    public void drawSprite(int itemIndex, boolean showFocus) {

        int x = currentPositions[itemIndex << 1];
        int y = currentPositions[(itemIndex << 1) + 1];
        if (easingMode == 0) {
            // Slide-in: moves blendLevel tenths of the way from start to target. Start -56 and
            // target 60 at step 4 give -56 + 4 * 116 / 10 = -10.
            x = startPositions[itemIndex << 1] + blendLevel * (x - startPositions[itemIndex << 1]) / 10;
            y = startPositions[(itemIndex << 1) + 1] + blendLevel * (y - startPositions[(itemIndex << 1) + 1]) / 10;
        } else if (easingMode == 2) {
            // Slide-out: moves back toward the start by fifths. Target 60, start -56 at step 2
            // give 60 - 46 = 14.
            x += blendLevel * (startPositions[itemIndex << 1] - x) / 5;
            y += blendLevel * (startPositions[(itemIndex << 1) + 1] - y) / 5;
        }
        // The focused item jitters by -1 to 1 pixel, since nextInt() % 2 keeps the sign.
        if (showFocus && (itemIndex == focus)) {
            x += visualRandom.nextInt() % 2;
            y += visualRandom.nextInt() % 2;
        }

        // menuScroll is added only when drawing; drawnPositions keeps the unscrolled position.
        backGraphics.drawImage(frames[itemIndex], x, y + menuScroll, 0);
        drawnPositions[itemIndex << 1] = x;
        drawnPositions[(itemIndex << 1) + 1] = y;
    }

    /**
     * Draws a roadside or object sprite at sideways x (1/256 units), height and track position,
     * projected with the same depth, curve and width formulas as the road rows in paint. A raised
     * sprite also gets a shadow, sprite 16 plus the size step, on the road surface.
     */
    void drawRoadside(int x, int height, int pos, int type) {
        // Depth in track units ahead of the camera, wrapped by one lap so an object just past the
        // lap line stays ahead.
        int z = pos - cameraBase >> 8;
        if (z < 0) {
            z += trackData.length << 8;
        }
        // Only the 96 units the road projection covers are drawn.
        if (z < 96) {
            // Size step 0 near to 6 far, one step per 13 units: depth 0-12 is step 0, 78-95 clamp
            // to 6.
            int w = z / 13;
            if (w < 0) {
                w = 0;
            }
			else
				if (w > 6) {
                w = 6;
            }
            // Segment under the sprite, whose curvature bends its x like the road rows there.
            final int iPos = (pos >> 16) % trackData.length;

            // screen y of the road surface at this depth, and of the object above it
            final int roadY = 208 - z * 380 / (z + 512);
            // Height shrinks with depth as h - h * z / 112. Height 10 units at depth 48 gives 6
            // pixels, and that depth's road row is 208 - 18240 / 560 = 176, so the sprite sits at
            // 170.
            final int sy = roadY - ((height >> 8) - (height >> 8) * z / 112);

            final int xUnits = (x >> 8);
            int curvature = 0;
            if (z < curveStart) {
                curvature = (z + 1) * (z * trackData[iPos]) / 2;
            } else {
                curvature = (z + 1 - curveStart) * ((z - curveStart) * trackData[iPos]) / 2 + curveOffset + curveSlope * (z - curveStart);
            }
            // Screen x: centre 88, minus the camera offset, plus the curve >> 10 and the sideways
            // x shrunk like the height. A sprite 40 units out at depth 56 lands 20 pixels from the
            // road's centre line.
            final int sx = 176/2 - (cameraX >> 8) + (curvature >> 10) + (xUnits - xUnits * z / 112);

            // The shadow is skipped when the sprite touches the ground.
            if (roadY != sy) {
                drawSpriteAt( sx, roadY, 16 + w, 0
                        , backGraphics, sceneGraphics, 176, 192 + 16 );
            }
            // A negative kind gives type - w, whose absolute value is |type| + w, the same sprite
            // a positive kind reaches; blitSprite drops the sign.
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
     * Draws racer record index with its layers: crash frames, or shadow, steering shadow,
     * lean-dependent body, overlays for shield, speed blink, skids, off-road, boost, and the
     * explosion. Position uses the drawRoadside formulas; the size step here is one nearer, so
     * racers near the camera use the detailed branch.
     */
    void drawCar(int index) {
        // Record offset: 7 + 12 is the 19-int record length.
        final int base = index * (7 + 12);

        // Flag 0x4000 (blinking after a crash) hides the car on odd ticks.
        if (((carState[base + 9] & 0x4000) != 0) && ((frameTick & 1) != 0)) {
            return;
        }

        int z = carState[base + 3] - cameraBase >> 8;
        if (z < 0) {
            z += (trackData.length << 8);
        }
        if (z < 96) {
            int w = z / 13;
            // One step nearer than drawRoadside, so only cars within 26 units reach step 0 after
            // clamping.
            w--;
            // smaller sprite while the shrink timer runs, blinking near its start and end
            if (flashTimer != 0 && (carState[base + 9] & 0x800) == 0
                    && (72 - flashTimer > 10 && flashTimer > 10 || (frameTick & 1) == 0)) {
                // Three steps farther while another racer's flash runs.
                w += 3;
            }
            if (w < 0) {
                w = 0;
            } else if (w > 6) {
                w = 6;
            }

            final int iPos = (carState[base + 3] >> 16) % trackData.length;
            final int roadY = 208 - z * 380 / (z + 512);
            // Car height lifts the sprite the same way drawRoadside lifts objects.
            int sy = roadY - ((carState[base + 2] >> 8) - (carState[base + 2] >> 8) * z / 112);

            final int xUnits = carState[base + 1] >> 8;
            // Same curve split at curveStart as the road rows in paint.
            final int curvature = z < curveStart ? (z + 1) * ( z * trackData[iPos] ) / 2 : (z + 1 - curveStart) * ((z - curveStart) * trackData[iPos]) / 2 + curveOffset + curveSlope * (z - curveStart);
            final int sx = 176/2 - (cameraX >> 8) + (curvature >> 10) + (xUnits - xUnits * z / 112);

            // Flag 4 without 8 is a crash over the edge: three frames from [10] >> 1, then nothing
            // while the timer runs on.
            if ((carState[base + 9] & 4) != 0 && (carState[base + 9] & 8) == 0) {
                final int crashFrame = carState[base + 10] >> 1;
                // Tracks whose first segment has surface 24 use the crash frames from 166, others
                // from 161.
                if ((segmentFlags[0] & 0x18) == 24) {
                    if (crashFrame < 3) {
                        drawSpriteAt( sx, roadY, 166 + crashFrame, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                } else if (crashFrame < 3) {
                    drawSpriteAt( sx, roadY, 161 + crashFrame, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                }
            } else {
                // Detailed branch: after clamping, w is 0 here, so all the w terms add nothing.
                if (w < 1) {
                    // Lean frame from the shown sideways motion [7]: ((lean >> 8) + 1) >> 1
                    // clamped to -2..2, picking one of five body frames.
                    int speed = (carState[base + 7] >> 8) + 1 >> 1;
                    if (speed < -2) {
                        speed = -2;
                    }
                    if (speed > 2) {
                        speed = 2;
                    }
                    // Bounce offset for the body: random jitter on the ground, or one pixel by the
                    // sign of the vertical speed in the air.
                    int bounce;
                    if (carState[base + 2] == 0) {
                        // On the ground, x % bounce % 2 gives -1..1, always 0 when bounce is 1. In
                        // the air the offset is one pixel by the sign of [5].
                        bounce = carState[base + 6] >> 9;
                        if (bounce != 0) {
                            if ((carState[base + 9] & 2) != 0) {
                                sy += visualRandom.nextInt() % bounce % 2;
                            }
                            bounce = visualRandom.nextInt() % bounce % 2;
                        }
                    } else if (carState[base + 5] > 0) {
                        bounce = 1;
                    } else {
                        bounce = -1;
                    }

                    // Shadow on the road surface under the car.
                    drawSpriteAt( sx, roadY, 16 + w, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                    // Second layer, sprite 11 plus the step, shifted by the shown sideways motion
                    // clamped to ±5 pixels.
                    int steer = carState[base + 7] >> 8;
                    if (steer > 5) {
                        steer = 5;
                    }
                    if (steer < -5) {
                        steer = -5;
                    }
                    drawSpriteAt( sx + steer, sy, 11 + w, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                    // Each car type owns 11 sprites from 23 + type * 11: five lean frames here
                    // (offsets 0-4), then six size steps used by the far branch (offsets 5-10).
                    drawSpriteAt( sx, sy + bounce, carState[base + 0] * 11 + 23 + 2 + speed + w * 5, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );

                    // Shield 0x1000 uses sprite 67; in its first and last 10 ticks of the 96-tick
                    // timer it blinks with the tick.
                    if ((carState[base + 9] & 0x1000) != 0 && (96 - carState[base + 12] > 10 && carState[base + 12] > 10 || (frameTick & 1) == 0)) {
                        drawSpriteAt( sx, sy, 67 + w, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                    else {
                        drawSpriteAt( sx, sy, 1 + w, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                    if (carState[base + 6] != 0) {
                        // This is (carSpeeds[model] - [6]) >> 8. The floor of 1 keeps the
                        // division defined.
                        int blinkRate = carSpeeds[carState[base + 0]] - carState[base + 6] >> 8;
                        if (blinkRate < 1) {
                            blinkRate = 1;
                        }

                        // Blink period shrinks as speed nears the type's top speed; frameTick /
                        // blinkRate flips the layer on and off.
                        if ((frameTick / blinkRate & 1) != 0) {
                            drawSpriteAt( sx, sy, 0 + w, 0
                                    , backGraphics, sceneGraphics, 176, 192 + 16 );
                        }

                    }
                    // Skid flag 1: sparks on the side given by the sign of the shown sideways
                    // motion, cycling three frames.
                    if ((carState[base + 9] & 1) != 0) {
                        if (carState[base + 7] > 0) {
                            drawSpriteAt( sx, sy, 8 + w + frameTick % 3, 0
                                    , backGraphics, sceneGraphics, 176, 192 + 16 );
                        } else {
                            drawSpriteAt( sx, sy, 12 + w + frameTick % 3, 0
                                    , backGraphics, sceneGraphics, 176, 192 + 16 );
                        }
                    }
                    // Off-road flag 2: the same spark sprites, alternating sides every two ticks,
                    // blinking with speed.
                    if ((carState[base + 9] & 2) != 0 && carState[base + 6] != 0) {
                        int blinkRate = carSpeeds[carState[base + 0]] - carState[base + 6] >> 8;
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

                    // Boost display 0x400 with none of 0x4000, 0x2000 and 4 draws sprite 15 on
                    // even ticks.
                    if ((carState[base + 9] & 0x6404) == 1024 && (frameTick & 1) == 0) {
                        drawSpriteAt( sx, sy, 15 + w, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                } else {
                    // Far branch: shadow and one body frame per size step, offsets 5 to 10 of the
                    // type's sprites.
                    drawSpriteAt( sx, roadY, 16 + w, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                    drawSpriteAt( sx, sy, carState[base + 0] * 11 + 23 + 5 - 1 + w, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                    if ((carState[base + 9] & 0x1000) != 0) {
                        drawSpriteAt( sx, sy, 67 + w, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    } else {
                        drawSpriteAt( sx, sy, 1 + w, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                    // Boost 0x200 shows sprite 15 only for the nearer steps, below 3.
                    if ((carState[base + 9] & 0x200) != 0 && w < 3 && (frameTick & 1) == 0) {
                        drawSpriteAt( sx, sy, 15, 0
                                , backGraphics, sceneGraphics, 176, 192 + 16 );
                    }
                }

                // explosion drawn over the car
                if ((carState[base + 9] & 4) != 0 && (carState[base + 9] & 8) != 0) {
                    // Explosion frames 149 on, one per size step plus a tick flicker, capped at
                    // 155, jittered up to ±11 pixels sideways and ±4 up and down.
                    int explosionSprite = 149 + w + (frameTick & 1);
                    if (explosionSprite > 155) {
                        explosionSprite = 155;
                    }
                    drawSpriteAt( sx + effectRandom.nextInt() % 12, sy + effectRandom.nextInt() % 5, explosionSprite, 0
                            , backGraphics, sceneGraphics, 176, 192 + 16 );
                }
            }
        }
    }

    /**
     * Looks up the stored size of sprite |index| and passes it to blitSprite; mode, left and top
     * are passed through.
     */
    public void drawSpriteAt(final int x, final int y, int index, final int mode,
                                                    Graphics clip, Graphics g, int left, int top) {
        int absIndex = Math.abs(index);
        blitSprite(
                x,
                y,
                index,
                widths[absIndex], heights[absIndex],
                mode,
                clip, g, left, top);
    }

 	/**
 	 * Draws sprite i at (x, y) less its anchor, clipped to the current clip of clip. It narrows
 	 * the clip to the sprite's rectangle so a sheet sprite shows only its own part of the sheet,
 	 * draws, then restores the previous clip. width and height may be smaller than stored, which
 	 * the start lights use to show part of a sprite.
 	 */
 	public void blitSprite(int x, int y, int i, int width, int height, int mode,
                                                     Graphics clip, Graphics g, int left, int top) {
        // A negative index selects the same sprite as its absolute value.
        if ( i < 0 ) {
            i = -i;
        }
        x -= anchorX[i];
        y -= anchorY[i];
        final int clipX = clip.getClipX();
        final int clipY = clip.getClipY();
        final int clipWidth = clip.getClipWidth();
        final int clipHeight = clip.getClipHeight();
        int x2 = x;
        int y2 = y;
        int width2 = width;
        int height2 = height;
        // Intersects the sprite rectangle with the current clip; a sprite fully outside leaves
        // width2 or height2 at 0 or below and draws nothing.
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
        if ((width2 > 0) && ( height2 > 0 )) {
            clip.setClip( x2, y2, width2, height2 );
            // sprites flagged 0x8000 are cut out of the shared sheet, the rest have their own image
            if (( spriteFlags[i] & 32768 ) == 32768 ) {
                // The sheet is decoded from imageData entry 1 on first use and then kept.
                if ( backgroundImage == null  ) {
                    backgroundImage = loadImage(backgroundImage, 1);
                }
                g.drawImage(backgroundImage, x - ( spriteFlags[i] & 32767 ), y - spriteOffsetY[i], 0 );
            } else {
                // Standalone sprites are image i + 2 of imageData; only the last one is cached, so
                // drawing two different ones alternately decodes each time.
                if (( spriteImage == null ) || ( cachedSpriteIndex != i)) {
                    cachedSpriteIndex = i;
                    spriteImage = loadImage(spriteImage, i + 2);
                }
                g.drawImage(spriteImage, x, y, 0 );
            }
            // Restores the caller's clip, which later sprites and road rows rely on.
            clip.setClip( clipX, clipY, clipWidth, clipHeight );
        }
    }

    // Main game canvas: track and roadside drawing, car and sprite passes, menu layout,
    // text wrapping and record store helpers.

    // Reads a little-endian 32-bit integer.
    public static int readInt(byte b[], int offset) {
        // The three low bytes are made unsigned; the top byte is left signed, so the shift
        // supplies the sign. Bytes 10 00 00 00 read as 16, and FF FF FF FF as -1, the empty record
        // time.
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
        // Each byte is masked to 8 bits; returns offset + 4 so writes can chain.
        b[offset++] = (byte) (val & 255);
        b[offset++] = (byte) ((val >> 8) & 255);
        b[offset++] = (byte) ((val >> 16) & 255);
        b[offset++] = (byte) ((val >> 24) & 255);
        return offset;
    }

    /**
     * Draws the string at all nine offsets of a 3 by 3 square, centre included; drawWrappedText
     * then draws the real text on top in its own colour, leaving a one-pixel border.
     */
    public static void drawOutlinedString(String string, Graphics g, int x, int y, int anchor) {
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                g.drawString(string, x + dx, y + dy, anchor);
            }
        }
    }

    // "&n" inserts label text n, '|' breaks the line. Mode bit 1 draws an outline,
    // mode bit 2 measures first and then draws the text centred vertically on y.
    public static int drawWrappedText(StringBuffer string, Graphics g, int x, int y, int anchor, int face, int style, int size, int lineHeight, int width, int color, int mode, int color2) {
        // Works on a String copy, so the caller's buffer keeps its &n tags for the second pass.
        String s = string.toString();
        // Replaces the shared static font on every call, even when only measuring.
        font = Font.getFont(face, style, size);
        if (g != null) {
            g.setFont(font);
        }
        int tag;
        // Expands each & plus digits into labelTexts[n - 1], repeating until no & remains, so an
        // inserted label holding & is expanded as well.
        while ((tag = s.indexOf('&')) != -1) {
            int label = 0;
            int end;
            for (end = tag + 1; end < s.length(); end++) {
                char digit = s.charAt(end);
                if (digit < '0' || digit > '9') {
                    break;
                }
                label = label * 10 + (digit - '0');
            }
            String s2 = s.substring(0, tag);
            s2 += labelTexts[label - 1].toString();
            s2 += s.substring(end);
            s = s2;
        }
        // Wraps character by character: a line ends at '|', when the next character would pass
        // width, or at the last character.
        int stringLength = s.length();
        int i = 0;
        StringBuffer lineText = new StringBuffer();
        boolean flag = false;
        widestLineWidth = 0;
        int startY = y;
        // Measuring bit 2: lines are counted from y = 0 without drawing.
        if ((mode & 2) != 0) {
            y = 0;
        }
        char ch;
        while (i < stringLength) {
            ch = s.charAt(i++);
            if (ch == '|') {
                flag = true;
            } else if (font.stringWidth(lineText.toString() + ch) > width) {
                i--;
                flag = true;
            } else if (i >= stringLength) {
                lineText.append(ch);
                flag = true;
            }
            if (flag) {
                // Only the drawing pass draws and updates widestLineWidth; the measuring pass only
                // advances y.
                if ((mode & 2) == 0) {
                    if (g != null) {
                        if ((mode & 1) != 0) {
                            g.setColor(color2);
                            drawOutlinedString(lineText.toString(), g, x, y, anchor);
                        }
                        g.setColor(color);
                        g.drawString(lineText.toString(), x, y, anchor);
                    }
                    if (font.stringWidth(lineText.toString()) > widestLineWidth) {
                        widestLineWidth = font.stringWidth(lineText.toString());
                    }
                }
                // A '|' is dropped, not appended, so it never shows.
                lineText.setLength(0);
                flag = false;
                // y moves one lineHeight per flushed line, so starting at 0 it ends as the total
                // height.
                y += lineHeight;
            } else {
                lineText.append(ch);
            }
        }
        if ((mode & 2) != 0) {
            // Second pass with the measuring bit cleared: y now holds the total height, so drawing
            // starts half of it above startY. Example: 3 lines with lineHeight 12 give y = 36 and
            // the first line at startY - 18.
            return drawWrappedText(string, g, x, startY - (y >> 1), anchor, face, style, size, lineHeight, width, color, mode ^ 2, color2);
        }
        // Returns y after the last line: the total text height when the start was 0.
        return y;
    }

    /**
     * Reads record number record (0-based) of store recordName, returning null when the store or
     * the record is missing or any store call fails.
     */
    public static byte[] loadRecord(String recordName, int record) {
        RecordStore r = null;
        byte[] data;
        // RMS record ids start at 1, so 0 becomes id 1.
        record++;
        try {
            // Opening with false does not create the store; a missing store throws, which the
            // catch turns into null.
            r = RecordStore.openRecordStore(recordName, false);
            // Counting records as the highest id assumes ids have no gaps, which saveRecord keeps
            // by padding.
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

    /**
     * Writes length bytes of data as record number record (0-based) of recordName, creating the
     * store and padding with empty records until that id exists. Returns length on success and -1
     * when space runs short or a store call fails.
     */
    public static int saveRecord(String recordName, int record, int length, byte[] data) {
        RecordStore r = null;
        int error;
        record++;
        try {
            r = RecordStore.openRecordStore(recordName, true);
            // Adds empty records until id record exists, so setRecord can replace it.
            for (int num = r.getNumRecords(); num < record; num++) {
                r.addRecord(null, 0, 0);
            }
            // The record's current size counts as space it can reuse.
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
            try {
                if (r != null) {
                    r.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        return error;
    }

    /**
     * Drops all 15 menu item images before a race or level load.
     */
    public void releaseImages() {
        for (int i = 0; i < 15; i++) {
            frames[i] = null;
        }
        System.gc();
    }

    /**
     * Drops the string tables and the shared font; loadStrings rebuilds texts and labelTexts.
     */
    public void releaseTexts() {
        font = null;
        int i;
        if (texts != null) {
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

    /**
     * Draws everything above the road rows: a chequered band, surface features from eventList,
     * roadside scenery, then all sprites far to near. It needs the row arrays filled earlier in
     * the same paint, and it re-sorts drawOrder and racerOrder, which the next tick's updateCar
     * and updateEntities read.
     */
    void drawScene() {
        // A fixed chequered band at track units 128 to 160.
        int bandStart = 128;
        int bandLength = 32;
        // When the camera is already past the band, it is looked for one lap ahead.
        if (bandStart < cameraBase >> 8 && (bandStart + bandLength) < (cameraBase >> 8)) {
            bandStart += trackData.length << 8;
        }
        if (bandStart > cameraBase >> 8) {
            // A band ahead of the camera is shortened by a third of its distance. Example: camera
            // at 96 and band at 128 give bandLength = (8192 - 2730) >> 8 = 21.
            bandLength = ((bandLength << 8) - (((bandStart << 8) - cameraBase) / 3)) >> 8;
        }
        // Drawn only when the band overlaps the projected range, from rowTrackPos[clipTop] at the
        // far end to rowTrackPos[207] at the near end.
        if (bandStart < rowTrackPos[clipTop] % (trackData.length << 8) && (bandStart + bandLength) >= (rowTrackPos[207] % (trackData.length << 8))) {
            int row = clipTop;
            // Skips rows farther than the band's end, then draws rows while they stay inside it.
            while (row < 208 && rowTrackPos[row] > bandStart + bandLength) {
                ++row;
            }
            for (; row < 208 && rowTrackPos[row] >= bandStart; ++row) {
                // Each band row is a white line with every other eighth drawn black over it.
                backGraphics.setColor(16777215);
                backGraphics.drawLine(rowLeft[row], row, rowLeft[row] + rowWidths[row], row);
                backGraphics.setColor(0);
                int column;
                // The starting segment alternates every bandLength/4 distance units to form a
                // chequer; the bandLength > 3 guard keeps bandLength/4 from being 0.
                if (bandLength > 3) {
                    column = (rowTrackPos[row] / (bandLength / 4)) & 1;
                } else {
                    column = 0;
                }
                // column starts at 0 or 1 and steps by 2, giving four black eighths per row.
                for (; column < 8; column += 2) {
                    backGraphics.drawLine(rowLeft[row] + ((rowWidths[row] * column) >> 3), row, rowLeft[row] + ((rowWidths[row] * (column + 1)) >> 3), row);
                }
            }
        }
        int eventIndex;
        // Walks back from the end to the last entry starting no more than 96 units past the
        // camera; later entries are out of view.
        for (eventIndex = eventList.length - 2; eventIndex >= 0 && eventList[eventIndex] > (cameraBase >> 8) + 96; eventIndex -= 2) {
        }
        int surfaceIndex;
        // Surface pass: every entry from there back to index 0 gets a chance to draw.
        for (surfaceIndex = eventIndex; surfaceIndex >= 0; surfaceIndex -= 2) {
            // An entry whose end is behind the camera can only show after one lap of wrap; this
            // skips back over entries whose wrapped span still ends 96 units or more ahead.
            if (eventList[surfaceIndex] + (eventList[surfaceIndex + 1] & 255) < cameraBase >> 8) {
                for (; surfaceIndex > 0 && eventList[surfaceIndex] + (trackData.length << 8) + (eventList[surfaceIndex + 1] & 255) - 96 >= cameraBase >> 8; surfaceIndex -= 2) {
                }
            }
            // Only entries with nonzero length are drawn here as road surface stretches;
            // zero-length entries are sprites handled in the merge below. An entry stays hidden
            // until frameTick reaches its eventStates value.
            if ((eventList[surfaceIndex + 1] & 255) != 0 && eventStates[surfaceIndex / 2] - frameTick <= 0) {
                int start = eventList[surfaceIndex];
                // Sign-extended top byte: the entry's sideways offset in track units.
                int offsetX = eventList[surfaceIndex + 1] >> 24;
                int eventLength = eventList[surfaceIndex + 1] & 255;
                int widthOrVariant = (eventList[surfaceIndex + 1] >> 8) & 255;
                if (start < cameraBase >> 8 && (start + eventLength) < (cameraBase >> 8)) {
                    start += trackData.length << 8;
                }
                if (start > cameraBase >> 8) {
                    // Shortened by half its distance from the camera: a feature starting 10 units
                    // ahead loses 5 units of length.
                    eventLength = ((eventLength << 8) - (((start << 8) - cameraBase) / 2)) >> 8;
                }
                if (start < rowTrackPos[clipTop] && (start + eventLength) >= rowTrackPos[207]) {
                    // Type 5 covers the full road: its far three quarters are drawn per
                    // widthOrVariant, and its near quarter, where updateCar launches cars, with a
                    // moving shade.
                    if ((eventList[surfaceIndex + 1] & 16711680) == 327680) {
                        int row;
                        for (row = clipTop; row < 208 && rowTrackPos[row] > start + eventLength; ++row) {
                        }
                        int brightness;
                        if (widthOrVariant == 0) {
                            backGraphics.setColor(0);
                            // Variant 0 draws the far part black.
                            for (; row < 208 && rowTrackPos[row] >= start + eventLength / 4; ++row) {
                                backGraphics.drawLine(rowLeft[row], row, rowLeft[row] + rowWidths[row], row);
                            }
                        } else if (widthOrVariant == 1) {
                            // Variant 1 draws full-width rows in colour 207 plus a grey that grows
                            // with depth, with one random bright dot per row.
                            for (; row < 208 && rowTrackPos[row] >= start + eventLength / 4; ++row) {
                                int depth = rowTrackPos[row] - (cameraBase >> 8);
                                backGraphics.setColor(207 + (((depth >> 1) << 16) | ((depth >> 1) << 8) | (depth >> 1)));
                                backGraphics.drawLine(0, row, 176, row);
                                brightness = (visualRandom.nextInt() & 63) + 192;
                                backGraphics.setColor((brightness << 16) | (brightness << 8) | 255);
                                int sparkleX = visualRandom.nextInt() % 176;
                                backGraphics.drawLine(sparkleX, row, sparkleX, row);
                            }
                        }
                        // The near quarter cycles from 128 up to 248 and back every 32 units,
                        // moving 4 units per tick. Example: 5 gives 168 and 21 gives 208, placed
                        // in the green channel.
                        for (; row < 208 && rowTrackPos[row] >= start; ++row) {
                            int shade = rowTrackPos[row] - 4 * frameTick;
                            if ((shade & 16) == 0) {
                                shade = 128 + ((shade & 15) << 3);
                            } else {
                                shade = 248 - ((shade & 15) << 3);
                            }
                            backGraphics.setColor(shade << 8);
                            backGraphics.drawLine(rowLeft[row], row, rowLeft[row] + rowWidths[row], row);
                        }
                    } else {
                        // Narrow strips; in the loaded tracks only TYPE_BOOST entries have a
                        // length here. They use the same moving shade in the red channel.
                        int row;
                        for (row = clipTop; row < 208 && rowTrackPos[row] > start + eventLength; ++row) {
                        }
                        for (; row < 208 && rowTrackPos[row] >= start; ++row) {
                            // The lateral offset and width are in track units and scaled by the
                            // row's road width, so they narrow with perspective.
                            int stripLeft = rowLeft[row] + (rowWidths[row] >> 1) + ((offsetX * rowWidths[row]) / trackWidth);
                            int stripWidth = ((widthOrVariant * rowWidths[row]) / trackWidth);
                            int shade = rowTrackPos[row] - 4 * frameTick;
                            if ((shade & 16) == 0) {
                                shade = 128 + ((shade & 15) << 3);
                            } else {
                                shade = 248 - ((shade & 15) << 3);
                            }
                            backGraphics.setColor(shade << 16);
                            backGraphics.drawLine(stripLeft, row, stripLeft + stripWidth, row);
                        }
                    }
                }
            }
        }
        // Scenery is placed in stretches of 42 track units.
        int stretchLength = 42;
        int index = 0;
        // Roadside scenery, placed pseudo-randomly per track stretch
        for (; index < 6 && (segmentFlags[0] & 24) != 24; ++index) {
            // index >> 1 picks the stretch: entries 0-1 use the camera's stretch, 2-3 the next,
            // 4-5 the one after. Seeding with the stretch number gives each stretch the same
            // scenery every frame.
            int stretch = (cameraBase >> 8) / stretchLength + (index >> 1);
            effectRandom.setSeed(stretch);
            // Random spot inside the stretch, converted to carState[3]'s scale below.
            int position = (stretch * stretchLength) + Math.abs(effectRandom.nextInt()) % stretchLength;
            distances[index] = position << 8;
            // The side kinds come from the segment under that spot.
            byte ground = segmentFlags[(position >> 8) % trackData.length];
            // Distance beyond the road: 0 up to three quarters of trackWidth, added to half the
            // width plus 36.
            int offset = Math.abs(effectRandom.nextInt()) % ((trackWidth * 6) / 8);
            if ((index & 1) == 0) {
                edgeX[index] = (offset + (trackWidth / 2) + 36) << 8;
                // Even entries use the right-side kind from bits 0-2: kinds 0 and 3 draw sprite
                // 81, kinds 2, 4 and 5 draw 95 at the middle of the stretch at a fixed offset,
                // others 74.
                if ((ground & 7) == 0 || (ground & 7) == 3) {
                    sceneryKinds[index] = 81;
                } else if ((ground & 7) == 2 || (ground & 7) == 4 || (ground & 7) == 5) {
                    sceneryKinds[index] = 95;
                    distances[index] = (((stretch * stretchLength) + (stretchLength >> 1)) << 8);
                    edgeX[index] = (((trackWidth / 2) + 36) + (((trackWidth / 2) + 36) >> 1)) << 8;
                } else {
                    sceneryKinds[index] = 74;
                }
            } else {
                edgeX[index] = -(offset + (trackWidth / 2) + 36) << 8;
                // Odd entries use the left-side kind from bits 5-7; 64, 128 and 160 are kinds 2, 4
                // and 5 and draw sprite 88.
                if ((ground & 224) == 0 || (ground & 224) == 96) {
                    sceneryKinds[index] = 81;
                } else if ((ground & 224) == 64 || (ground & 224) == 128 || (ground & 224) == 160) {
                    sceneryKinds[index] = 88;
                    distances[index] = (((stretch * stretchLength) + (stretchLength >> 1)) << 8);
                    edgeX[index] = -((((trackWidth / 2) + 36) + (((trackWidth / 2) + 36) >> 1)) << 8);
                } else {
                    sceneryKinds[index] = 74;
                }
                // Leaves the odd entry no nearer than the even one of the same stretch, as the
                // draw below walks the entries from 5 down to 0, far to near.
                if (distances[index] < distances[index - 1]) {
                    int swap = distances[index];
                    distances[index] = distances[index - 1];
                    distances[index - 1] = swap;
                }
            }
        }
        index = 0;
        // Orders the car indices in drawOrder by position, farthest first; inactive cars hold
        // Integer.MIN_VALUE and sort to the end.
        for (; index < 12; ++index) {
            for (int other = index + 1; other < 12; ++other) {
                if (carState[drawOrder[index] * 19 + 3] < carState[drawOrder[other] * 19 + 3]) {
                    int swap = drawOrder[index];
                    drawOrder[index] = drawOrder[other];
                    drawOrder[other] = swap;
                }
            }
        }
        index = 0;
        // Sorts the four racers by wrapped position, farthest first; a racer just over the lap
        // line sorts last. updateCar uses the result to find the racer ahead.
        for (; index < 4; ++index) {
            for (int other = index + 1; other < 4; ++other) {
                if (carState[racerOrder[index] * 19 + 3] < carState[racerOrder[other] * 19 + 3]) {
                    int swap = racerOrder[index];
                    racerOrder[index] = racerOrder[other];
                    racerOrder[other] = swap;
                }
            }
        }
        // Draw track objects, cars and scenery back to front
        index = 0;
        int sceneryIndex = 5;
        // Merges three streams from far to near: track objects from eventList (eventIndex walking
        // down), cars in drawOrder (index walking up) and scenery (sceneryIndex walking down from
        // 5). Each step draws whichever is farthest and advances only that stream, so nearer
        // sprites overdraw farther ones.
        while (eventIndex >= 0) {
            // Same lap-wrap skip as the surface pass.
            if (eventList[eventIndex] + (eventList[eventIndex + 1] & 255) < cameraBase >> 8) {
                for (; eventIndex > 0 && eventList[eventIndex] + (trackData.length << 8) + (eventList[eventIndex + 1] & 255) - 96 >= cameraBase >> 8; eventIndex -= 2) {
                }
            }
            // Only active zero-length entries are sprites; in loaded tracks these are item boxes,
            // kind 127.
            if ((eventList[eventIndex + 1] & 255) == 0 && eventStates[eventIndex / 2] - frameTick <= 0) {
                int position = eventList[eventIndex] << 8;
                if (position < cameraBase) {
                    position += trackData.length << 8;
                }
                int x = (eventList[eventIndex + 1] >> 24) << 8;
                int height = ((eventList[eventIndex + 1] >> 8) & 255) << 8;
                int kind = (eventList[eventIndex + 1] >> 16) & 255;
                int stream = 0;
                // A car still in view can replace the entry when the comparison puts it farther;
                // the entry then waits for a later step.
                if (index < 12 && carState[drawOrder[index] * 19 + 3] < (cameraBase + (96 << 8)) && (carState[drawOrder[index] * 19 + 3] >> 8) > position) {
                    position = carState[drawOrder[index] * 19 + 3];
                    x = carState[drawOrder[index] * 19 + 1];
                    height = carState[drawOrder[index] * 19 + 2];
                    kind = carState[drawOrder[index] * 19];
                    stream = 1;
                }
                // Scenery replaces both when its distance is larger.
                if (sceneryIndex >= 0 && distances[sceneryIndex] > position && (segmentFlags[0] & 24) != 24) {
                    position = distances[sceneryIndex];
                    x = edgeX[sceneryIndex];
                    height = 0;
                    kind = sceneryKinds[sceneryIndex];
                    stream = 2;
                }
                // Kinds 0-3 are racer types and go to drawCar; any other kind, including objects
                // 134 and 142, is a sprite index for drawRoadside.
                if (kind > 3 || kind < 0) {
                    // Kind 127 bobs: over each 8 ticks its height gains 1, 2, 3, 4, 5, 4, 3, 2
                    // units.
                    if (kind == 127) {
                        if ((frameTick & 4) == 0) {
                            height += (1 + (frameTick & 3)) << 8;
                        } else {
                            height += (5 - (frameTick & 3)) << 8;
                        }
                    }
                    drawRoadside(x, height, position, kind);
                } else {
                    drawCar(drawOrder[index]);
                }
                // Only the stream whose sprite was drawn moves on, so the others compete again
                // next step.
                if (stream == 0) {
                    eventIndex -= 2;
                    continue;
                }
                if (stream == 1) {
                    ++index;
                    continue;
                }
                if (stream == 2) {
                    --sceneryIndex;
                }
                continue;
            }
            // Entries not drawn as sprites are simply passed.
            eventIndex -= 2;
        }
        // With the entries used up, scenery and cars keep merging the same way.
        while (sceneryIndex >= 0 && (segmentFlags[0] & 24) != 24) {
            int position = distances[sceneryIndex];
            int x = edgeX[sceneryIndex];
            int height = 0;
            int kind = sceneryKinds[sceneryIndex];
            int stream = 2;
            if (index < 12 && carState[drawOrder[index] * 19 + 3] < (cameraBase + (96 << 8)) && (carState[drawOrder[index] * 19 + 3] >> 8) > position) {
                position = carState[drawOrder[index] * 19 + 3];
                x = carState[drawOrder[index] * 19 + 1];
                height = carState[drawOrder[index] * 19 + 2];
                kind = carState[drawOrder[index] * 19];
                stream = 1;
            }
            if (kind > 3 || kind < 0) {
                if (kind == 127) {
                    if ((frameTick & 4) == 0) {
                        height += (1 + (frameTick & 3)) << 8;
                    } else {
                        height += (5 - (frameTick & 3)) << 8;
                    }
                }
                drawRoadside(x, height, position, kind);
            } else {
                drawCar(drawOrder[index]);
            }
            if (stream == 1) {
                ++index;
                continue;
            }
            --sceneryIndex;
        }
        // Cars nearer than all scenery; free records hold Integer.MIN_VALUE and sort last, so the
        // loop stops at them.
        for (; index < 12 && carState[drawOrder[index] * 19 + 3] != Integer.MIN_VALUE; ++index) {
            int kind = carState[drawOrder[index] * 19];
            // Spawned objects, kinds above 3, draw as roadside sprites.
            if (kind > 3) {
                drawRoadside(carState[drawOrder[index] * 19 + 1], carState[drawOrder[index] * 19 + 2], carState[drawOrder[index] * 19 + 3], kind);
            } else {
                drawCar(drawOrder[index]);
            }
        }
    }

    /**
     * Lays out one item per call while menuReady is 0, returning 128 until y items exist. After
     * that it returns -1 for key bit 128, the focus index on select, focus | 128 while moving, or
     * 0 while scrolling a page with no focus.
     */
    public int drawMenu(Graphics graphics, int x, int y, int w, int h, int colour, int j) {
        // j_ is scratch for positions and loop counters.
        int i, j_ = 0;
        if (menuReady == 0) {
            // The first frame of a screen drops any old item images and starts the item count at
            // 0.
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
                // currentPositions and itemSizes hold y and height.
                j_ = currentPositions[1 + ((itemCount - 1) << 1)] + itemSizes[1 + ((itemCount - 1) << 1)] + 2;
            }
            // Focus comes back from menuMemory for this screen, so returning to a menu keeps its
            // last choice.
            focus = menuMemory[drawFlag];
            // Item n uses text x + n, so a menu's items are consecutive strings; the layout width
            // is 166.
            drawMenuItem(graphics, x + itemCount, itemCount, j_, w, h, colour, j, 166);
            menuScroll = 0;
            scrollTarget = 0;
            itemCount++;
            // Returns 128 after each item until y items exist, so a menu is built one item per
            // frame.
            if (itemCount != y) {
                return 128;
            } else {
                // With the last item ending above 187, the stack moves down by half the spare
                // space. Items from 40 to 120 give 187 - 40 - 80 = 67 spare, so each moves 33
                // down.
                j_ = 187;
                if (currentPositions[1 + ((itemCount - 1) << 1)] + itemSizes[1 + ((itemCount - 1) << 1)] < j_) {
                    i = j_ - menuTop - (currentPositions[1 + ((itemCount - 1) << 1)] + itemSizes[1 + ((itemCount - 1) << 1)] - currentPositions[1]);
                    for (j_ = 0; j_ < itemCount; j_++) {
                        currentPositions[1 + (j_ << 1)] += i >> 1;
                        // Horizontal slides copied the target y into the start, so their start y
                        // moves too; vertical slides start off-screen and are left alone.
                        if (layoutMode == 2 || (layoutMode == 3)) {
                            startPositions[1 + (j_ << 1)] += i >> 1;
                        }
                    }
                }
                // Layout finished: later calls skip building and only animate and read keys.
                menuReady = 1;
                blendLevel = 0;
            }
        }
        if (easingMode == 1) {
            if (focus != -1) {
                scrollTarget = 0;
                // While idle, the target scroll keeps the focused item's bottom at or above 187.
                if (currentPositions[(focus << 1) + 1] + itemSizes[(focus << 1) + 1] > 187) {
                    scrollTarget = 187 - (currentPositions[(focus << 1) + 1] + itemSizes[(focus << 1) + 1]);
                }
            }
            // menuScroll moves half its distance to the target each frame; a gap of 20 closes by
            // 10.
            i = menuScroll - scrollTarget;
            if (i != 0) {
                menuScroll -= i >> 1;
            }
        }
        for (j_ = 0; j_ < itemCount; j_++) {
            drawSprite(j_, true);
        }
        if (focus != -1) {
            // Bit 128 returns -1, the back signal, before any move.
            if ((buttonState & 128) != 0) {
                return -1;
            }
            // Bit 8 moves focus to the next item, bit 4 to the previous, bit 16 returns the focus
            // as the choice.
            if ((buttonState & 8) != 0) {
                focus++;
            } else if ((buttonState & 4) != 0) {
                focus--;
            } else if ((buttonState & 16) != 0) {
                return focus;
            }
            // Focus wraps: before item 0 it goes to the last, past the last to item 0.
            if (focus < 0) {
                focus = y - 1;
            } else if (focus == y) {
                focus = 0;
            }
            // Returning focus | 128 tells callers nothing was chosen; bit 7 separates it from a
            // real choice.
            return focus | 128;
        } else {
            // Scroll-only page: new presses of bits 4 and 8 scroll 8 pixels, held ones 2 per
            // frame.
            if ((buttonState & 4) != 0) {
                scrollTarget += 8;
            } else if ((buttonState & 8) != 0) {
                scrollTarget -= 8;
            } else if ((keyHeld & 4) != 0) {
                scrollTarget += 2;
            } else if ((keyHeld & 8) != 0) {
                scrollTarget -= 2;
            } else if (buttonState != 0) {
                return -1;
            }
            // Only a first item taller than the space below menuTop scrolls; the target is limited
            // so its bottom stays at 187 or lower and its top not below its laid-out place.
            if (itemSizes[1] > (192 - menuTop)) {
                if (scrollTarget + currentPositions[1] + itemSizes[1] + 5 < 192) {
                    scrollTarget = 187 - currentPositions[1] - itemSizes[1];
                }
                if (scrollTarget > 0) {
                    scrollTarget = 0;
                }
            } else {
                scrollTarget = 0;
            }
            return 0;
        }
    }

    /**
     * Moves spawned objects in records 4-11 and checks each against the four racers. It relies on
     * drawOrder from the last drawScene, and paint calls it after the four racers' updateCar
     * calls.
     */
    void updateEntities() {
        int j = 4;
        for (; j < 12; j++) {
            if (carState[j * 19 + 3] == Integer.MIN_VALUE) {
                continue;
            }
            // Type 142 homes in: it steers toward a racer and moves at its own speed; type 134
            // stays where it was placed.
            if (carState[j * 19] == 142) {
                // Steer towards the nearest car ahead in the draw order
                int k = 0;
                // Finds this object's place in drawOrder.
                for (; k < 12 && drawOrder[k] != j; ) {
                    k++;
                }
                k--;
                // Moves toward the front of drawOrder to the nearest racer, index under 4, ahead
                // of the object.
                for (; k >= 0 && drawOrder[k] >= 4; ) {
                    k--;
                }
                // With no racer ahead, it takes the racer last in drawOrder, the one nearest
                // behind once the lap wraps.
                if (k < 0) {
                    k = 11;
                    for (; k >= 0 && drawOrder[k] >= 4; ) {
                        k--;
                    }
                }
                if (k >= 0) {
                    // Sideways speed moves 768 per tick toward that racer's x, capped at ±1536, 6
                    // units per tick.
                    if (carState[j * 19 + 1] < carState[drawOrder[k] * 19 + 1]) {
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
                // Same position update as racers: [8] grows by [6], and [3] is its wrapped copy.
                carState[j * 19 + 1] += carState[j * 19 + 4];
                carState[j * 19 + 8] += carState[j * 19 + 6];
                carState[j * 19 + 3] = (carState[j * 19 + 8] + (trackData.length << 16)) % (trackData.length << 16);
            }
            int k = 0;
            // Looks for the first racer that is not crashed or blinking, lies within 2560 along
            // the track, and whose box, 6912 wide starting 3328 left of its x, holds the object's
            // x.
            for (; k < 4
                    && ((carState[k * 19 + 9] & 0x4004) != 0
                    || carState[j * 19 + 3] <= carState[k * 19 + 3] - 2560
                    || carState[j * 19 + 3] >= carState[k * 19 + 3] + 2560
                    || (carState[j * 19 + 1] >= ((carState[k * 19 + 1] - 3328) + 6912))
                    || carState[j * 19 + 1] <= (carState[k * 19 + 1] - 3328)); k++) {
            }
            if (k < 4) {
                // The object is used up on a hit. A racer holding the 0x1000 shield only loses it;
                // otherwise it crashes with flags 4 and 8, stops and bounces up at 3328.
                carState[j * 19 + 3] = Integer.MIN_VALUE;
                if ((carState[k * 19 + 9] & 4096) != 0) {
                    carState[k * 19 + 9] &= -4097;
                } else {
                    carState[k * 19 + 9] |= 0xc;
                    carState[k * 19 + 10] = 0;
                    carState[k * 19 + 6] = carState[k * 19 + 4] = 0;
                    carState[k * 19 + 5] = 3328;
                }
            }
            if (carState[j * 19] == 142 || carState[j * 19] == 134) {
                // Types 142 and 134 have a lifetime in [10]; once it runs out, the object is freed
                // when more than 96 units from the camera, outside the drawn range.
                if (carState[j * 19 + 10] > 0) {
                    carState[j * 19 + 10]--;
                }
                if (carState[j * 19 + 10] <= 0) {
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

    // Advances one car by a tick: pickups, steering, speed, track features and collisions
    // with the cars of lower index. Each car's record in carState is 19 ints long; speed is
    // non-zero for computer-driven cars.
    void updateCar(int id, int speed) {
        // carState[base] is the record's type, indexing steering pairs (step, cap) and
        // acceleration.
        int base = id * 19;
        // While 0x40 is set, the low byte of carState[16] counts ticks down and the bits above it hold
        // the item shown. At zero the item is fixed and 0x80 marks it as held.
        if ((carState[base + 9] & 0x40) != 0) {
            // When the roulette count in the low byte reaches 0, the item is fixed.
            if ((carState[base + 16] & 0xFF) == 0) {
                carState[base + 9] &= ~0x40;
                carState[base + 9] |= 0x80;
                int itemType;
                // itemType is this car's position among the four ids in raceOrder, or 4 if it
                // is absent. Computer cars always use row 4, so spawnWeights needs 5
                // rows of 5.
                for (itemType = 0; itemType < 4 && raceOrder[itemType] != id; itemType++) {
                }
                if (speed != 0) {
                    itemType = 4;
                }
                // Largest weight in the row, the range of the roll.
                byte maxChance = 0;
                for (int j = 0; j < 5; j++) {
                    if (spawnWeights[itemType][j] > maxChance) {
                        maxChance = spawnWeights[itemType][j];
                    }
                }
                // roll lies in 0 to maxChance - 1, so the largest weight always passes the test
                // below and candidateCount is at least 1. A row of all zeros makes the modulo
                // divide by zero and throws ArithmeticException.
                int roll = Math.abs(visualRandom.nextInt()) % maxChance;
                int candidateCount = 0;
                // Collects every slot whose weight exceeds roll, then picks one of them evenly.
                // With weights {10, 0, 5, 0, 0}, roll 7 leaves slot 0 alone and roll 3 leaves
                // slots 0 and 2. candidates needs room for 5 entries.
                for (int index = 0; index < 5; index++) {
                    if (roll < spawnWeights[itemType][index]) {
                        candidates[candidateCount++] = index;
                    }
                }
                // Item kind goes into bits 8 and up; the low byte, the roulette count, becomes 0.
                carState[base + 16] = ((candidates[Math.abs(visualRandom.nextInt()) % candidateCount]) << 8);
            } else {
                // Roulette tick: the count drops by one and the shown item moves 1 to 3 places on,
                // modulo 5. A pickup starts the count at 12, so the roll lasts 12 ticks.
                carState[base + 16]--;
                int shownItem = (((carState[base + 16] >> 8) + (1 + Math.abs(visualRandom.nextInt()) % 3)) % 5);
                carState[base + 16] &= 0x00FF;
                carState[base + 16] |= (shownItem << 8);
            }
        }
        // Keeps this tick's starting x and position; the collision code compares them to tell how
        // two cars met.
        carState[base + 13] = carState[base + 1];
        carState[base + 14] = carState[base + 3];
        // speed 0 is the key-driven branch.
        if (speed == 0) {
            // With no forward speed, flag 0x20 is dropped.
            if (carState[base + 6] <= 0) {
                carState[base + 9] &= ~0x20;
            }
            // Flag 0x20 is set by input bit 4, or by a side bit with carState[6] under 1024. Bit 8
            // brakes by 128 only when neither applies.
            if ((keyHeld & 4) == 0 && ((keyHeld & 3) == 0 || carState[base + 6] >= 1024)) {
                if ((keyHeld & 8) != 0) {
                    carState[base + 6] -= 128;
                }
            } else {
                carState[base + 9] |= 0x20;
            }
            // Bit 1 steers toward negative x and bit 2 toward positive x by the type's steering
            // step.
            if ((keyHeld & 1) != 0) {
                carState[base + 4] -= steering[carState[base] << 1];
            } else if ((keyHeld & 2) != 0) {
                carState[base + 4] += steering[carState[base] << 1];
            }
            // acceleration[type] gives the gain per 64 of carState[6]. Past the table's end,
            // carState[6] is left unchanged.
            if ((keyHeld & 8) == 0 && (carState[base + 9] & 0x20) != 0 && carState[base + 6] >= 0 && (carState[base + 6] >> 6) < acceleration[carState[base]].length) {
                carState[base + 6] += acceleration[carState[base]][carState[base + 6] >> 6];
            }
            // A new bit 0x10 press with an item held (0x80) sets the use request 0x100, unless
            // another racer's flash is running.
            if ((buttonState & 0x10) != 0 && (carState[base + 9] & 0x80) != 0 && (flashTimer == 0 || (carState[base + 9] & 0x800) != 0)) {
                carState[base + 9] |= 0x100;
            }
        } else if ((carState[base + 9] & 0x4004) == 0) {
            int throttleMode = 0;
            boolean chaseFound = false;
            int destX = carState[base + 1];
            // Applies only with 0x8000 set and while behind car 0 on carState[8].
            if ((carState[base + 9] & 0x8000) != 0 && carState[base + 8] < carState[8]) {
                int orderIndex;
                for (orderIndex = 0; orderIndex < 12 && drawOrder[orderIndex] != id; orderIndex++) {
                }
                // Moves to the entry before this car, skipping those with carState[3] at
                // Integer.MIN_VALUE, flag 4 and a higher carState[6].
                orderIndex--;
                for (; orderIndex >= 0 && carState[drawOrder[orderIndex] * 19 + 3] == Integer.MIN_VALUE
                        && (carState[drawOrder[orderIndex] * 19 + 9] & 4) != 0
                        && carState[base + 6] < carState[drawOrder[orderIndex] * 19 + 6]; orderIndex--) {
                }
                if (orderIndex >= 0) {
                    int ahead = drawOrder[orderIndex] * 19;
                    // Near a type 134 object ahead, it aims two car widths (2 × 6912) to the side
                    // it is already on, switching sides when that target would come within 24
                    // units of the edge.
                    if (carState[ahead] == 134 && carState[base + 8] + 15360 > carState[ahead + 8] - 2560
                            && carState[base + 1] - 3328 - 3456 < carState[ahead + 1] - 3328 + 6912
                            && carState[base + 1] - 3328 + 6912 + 3456 > carState[ahead + 1] - 3328) {
                        chaseFound = true;
                        if (carState[base + 1] < carState[ahead + 1]) {
                            destX = carState[ahead + 1] - 6912 - 6912;
                            if ((destX >> 8) < -(trackWidth / 2) + 24) {
                                destX = carState[ahead + 1] + 6912 + 6912;
                            }
                        } else {
                            destX = carState[ahead + 1] + 6912 + 6912;
                            if ((destX >> 8) > trackWidth / 2 - 24) {
                                destX = carState[ahead + 1] - 6912 - 6912;
                            }
                        }
                    }
                }
                if (chaseFound == false) {
                    int eventIndex;
                    for (eventIndex = eventList.length - 2; eventIndex >= 0 && eventList[eventIndex] > ((carState[base + 3] + 15360) >> 8); eventIndex -= 2) {
                    }
                    // eventStates holds, per pair, the tick from which that feature is active.
                    // It is active once that tick is not after frameTick.
                    if (eventIndex >= 0 && eventStates[eventIndex >> 1] - frameTick <= 0 && eventList[eventIndex] > (carState[base + 3] >> 8)) {
                        // Each feature is a pair in eventList. The first int is a start in
                        // units (position >> 8). The second packs a signed x start in bits 24-31,
                        // a type in bits 16-23, a width in bits 8-15 and a length in bits 0-7. The
                        // arithmetic shift keeps the x start's sign.
                        int eventX = (eventList[eventIndex + 1] >> 24) << 8;
                        // Boost strip: destX is its left x plus half its width. ((v >> 1) &
                        // 0x7F80) is the width byte shifted to width << 7; a width of 20 gives
                        // 2560, 10 units right of the start.
                        if (((eventList[eventIndex + 1] >> 16) & 0xFF) == TYPE_BOOST) {
                            destX = eventX + ((eventList[eventIndex + 1] >> 1) & 0x7F80);
                            chaseFound = true;
                        } else if (((eventList[eventIndex + 1] >> 16) & 0xFF) == 127) {
                            destX = eventX;
                            chaseFound = true;
                        }
                    }
                }
            }
            // Otherwise it looks at the racer ahead in racerOrder, passing over crashed ones that
            // are faster.
            if (chaseFound == false) {
                int orderIndex;
                for (orderIndex = 0; orderIndex < 4 && racerOrder[orderIndex] != id; orderIndex++) {
                }
                orderIndex--;
                for (; orderIndex >= 0 && (carState[racerOrder[orderIndex] * 19 + 9] & 4) != 0 && carState[base + 6] < carState[racerOrder[orderIndex] * 19 + 6]; orderIndex--) {
                }
                if (orderIndex >= 0) {
                    int ahead = racerOrder[orderIndex] * 19;
                    // Without 0x800 it goes around the racer ahead like the object case; with
                    // 0x800 it aims straight at that racer's x, unless that racer is car 0.
                    if ((carState[base + 9] & 0x800) == 0) {
                        if (carState[base + 8] + 15360 > carState[ahead + 8] - 2560
                                && carState[base + 1] - 3328 - 3456 < carState[ahead + 1] - 3328 + 6912
                                && carState[base + 1] - 3328 + 6912 + 3456 > carState[ahead + 1] - 3328) {
                            chaseFound = true;
                            if (carState[base + 1] < carState[ahead + 1]) {
                                destX = carState[ahead + 1] - 6912 - 6912;
                                if ((destX >> 8) < -(trackWidth / 2) + 24) {
                                    destX = carState[ahead + 1] + 6912 + 6912;
                                }
                            } else {
                                destX = carState[ahead + 1] + 6912 + 6912;
                                if ((destX >> 8) > trackWidth / 2 - 24) {
                                    destX = carState[ahead + 1] - 6912 - 6912;
                                }
                            }
                        }
                    } else if (ahead != 0 && carState[base + 8] + 15360 > carState[ahead + 8] - 2560) {
                        chaseFound = true;
                        destX = carState[ahead + 1];
                    }
                }
            }
            // Cars flagged 0x10000 line up for curves: in a segment's first half they read its
            // curvature, in its second half the next segment's, and a curvature beyond ±9 puts the
            // target 36 units inside the edge on that curvature's sign.
            if (chaseFound == false && (carState[base + 9] & 0x10000) != 0) {
                if ((carState[base + 8] & 0xFF00) < 0x8000) {
                    if (trackData[(carState[base + 8] >> 16) % trackData.length] > 9) {
                        destX = (trackWidth / 2 - 36) << 8;
                    } else if (trackData[(carState[base + 8] >> 16) % trackData.length] < -9) {
                        destX = -(trackWidth / 2 - 36) << 8;
                    }
                } else if (trackData[((carState[base + 8] + (1 << 16)) >> 16) % trackData.length] > 9) {
                    destX = (trackWidth / 2 - 36) << 8;
                } else if (trackData[((carState[base + 8] + (1 << 16)) >> 16) % trackData.length] < -9) {
                    destX = -(trackWidth / 2 - 36) << 8;
                }
                if (carState[base + 6] != 0) {
                    // Ticks left before the next half-segment boundary at the current carState[6]. A
                    // segment spans 1 << 16, so half is 0x8000. The steering change is spread over
                    // those ticks.
                    int dist = (0x8000 - (carState[base + 8] & 0x7FFF)) / carState[base + 6];
                    if (dist != 0) {
                        carState[base + 4] += (destX - carState[base + 1]) / dist;
                    }
                }
                // destX is reset to x, so the step below only pushes back from the edges.
                destX = carState[base + 1];
            }
            // Steps sideways toward destX. When destX equals x, it only pushes back from
            // ±(trackWidth / 2 - 24) units.
            if (destX >= carState[base + 1] && (carState[base + 1] >> 8) <= trackWidth / 2 - 24) {
                if (destX > carState[base + 1] || (carState[base + 1] >> 8) < -(trackWidth / 2) + 24) {
                    carState[base + 4] += steering[carState[base] << 1];
                }
            } else {
                carState[base + 4] -= steering[carState[base] << 1];
            }
            // Computer cars accelerate through the same table as the key-driven car.
            if ((throttleMode == 0 || (throttleMode == 1 && carState[base + 6] < 1024)) && carState[base + 6] >= 0 && (carState[base + 6] >> 6) < acceleration[carState[base]].length) {
                carState[base + 6] += acceleration[carState[base]][carState[base + 6] >> 6];
            }
            // While still racing, a held item fires on most ticks: |nextInt()| exceeds 1 << 28 for
            // about seven eighths of values.
            if (carState[base + 17] == -1 && (Math.abs(visualRandom.nextInt()) > 1 << (16 + 12)) && (carState[base + 9] & 0x80) != 0 && (flashTimer == 0 || (carState[base + 9] & 0x800) != 0)) {
                carState[base + 9] |= 0x100;
            }
        }
        // Start hold 0x2000 and blinking 0x4000 freeze all motion.
        if ((carState[base + 9] & 0x6000) != 0) {
            carState[base + 5] = carState[base + 4] = carState[base + 6] = 0;
        }
        // A use request with neither 0x2000 nor 0x4000 set clears it and the held flag 0x80, then
        // acts on the item kind in bits 8 and up.
        if ((carState[base + 9] & 0x6100) == 0x100) {
            carState[base + 9] &= ~0x180;
            // Item 0: boost 0x200 with [11] = 48, counted down further below.
            if ((carState[base + 16] >> 8) == 0) {
                carState[base + 9] |= 0x200;
                carState[base + 11] = 3 << 4;
            } else if ((carState[base + 16] >> 8) == 2) {
                for (int index = 0; index < 4; index++) {
                    carState[index * 19 + 9] &= ~0x800;
                }
                carState[base + 9] |= 0x800;
                flashTimer = (3 << 4) * 3 / 2;
                // The sound plays when a racer other than the player's triggers the flash.
                if (id != playerCar && playerFinished == 0) {
                    playSound((byte) 2, 1, VOLUMES[volumeLevel], 1);
                }
            } else if ((carState[base + 16] >> 8) == 3) {
                // Item 3: shield 0x1000 for 96 ticks in [12].
                carState[base + 9] |= 0x1000;
                carState[base + 12] = (3 << 4) * 2;
                if (id == playerCar && playerFinished == 0) {
                    playSound((byte) 2, 1, VOLUMES[volumeLevel], 1);
                }
            } else if ((carState[base + 16] >> 8) == 1 || (carState[base + 16] >> 8) == 4) {
                int slot;
                // Slots 4-11 are free when carState[3] is Integer.MIN_VALUE. With none free, nothing
                // spawns.
                for (slot = 4; slot < 12 && carState[slot * 19 + 3] != Integer.MIN_VALUE; slot++) {
                }
                if (slot < 12) {
                    carState[slot * 19 + 1] = carState[base + 1];
                    carState[slot * 19 + 2] = carState[slot * 19 + 4] = carState[slot * 19 + 5] = carState[slot * 19 + 6] = carState[slot * 19 + 9] = carState[slot * 19 + 10] = carState[slot * 19 + 11] = carState[slot * 19 + 12] = carState[slot * 19 + 13] = carState[slot * 19 + 14] = carState[slot * 19 + 15] = carState[slot * 19 + 16] = 0;
                    int dist;
                    // Item 4 leaves a still type 134 object 12 units behind for 360 ticks; item 1
                    // launches a type 142 object 12 units ahead at speed 3584 and height 1 unit,
                    // for 72 ticks.
                    if ((carState[base + 16] >> 8) == 4) {
                        carState[slot * 19] = 134;
                        carState[slot * 19 + 10] = 360;
                        dist = -3072;
                    } else {
                        carState[slot * 19] = 142;
                        carState[slot * 19 + 10] = 72;
                        carState[slot * 19 + 2] = (1 << 8);
                        carState[slot * 19 + 6] = 3584;
                        dist = 3072;
                    }
                    // Offsets from the wrapped position. carState[8] is kept non-negative by adding one
                    // track length (trackData.length << 16, e.g. 6,553,600 for 100 segments).
                    dist += carState[base + 3];
                    if (dist < 0) {
                        dist += (trackData.length << 16);
                    }
                    carState[slot * 19 + 8] = dist;
                    carState[slot * 19 + 3] = (dist + (trackData.length << 16)) % (trackData.length << 16);
                }
            }
        }
        // Per-tick flags are cleared here and may be set again below: 1 skid, 2 off road, 0x10
        // bumped, 0x400 boosted.
        carState[base + 9] &= ~0x413;
        // Shield countdown; at 0 the shield goes.
        if ((carState[base + 9] & 0x1000) != 0) {
            carState[base + 12]--;
            if (carState[base + 12] < 0) {
                carState[base + 12] = 0;
                carState[base + 9] &= ~0x1000;
            }
        }
        // Blink countdown in [10]; at 0 the car can be hit again.
        if ((carState[base + 9] & 0x4000) != 0) {
            carState[base + 10]--;
            if (carState[base + 10] < 0) {
                carState[base + 10] = 0;
                carState[base + 9] &= ~0x4000;
            }
        }
        if ((carState[base + 9] & 4) == 0) {
            byte ground = segmentFlags[(carState[base + 3] >> 16) % trackData.length];
            // trackWidth << 7 is half the road width in x's fixed point. More than 3072 beyond
            // it, a ground byte with 32 in bits 5-7 (negative side) or 1 in bits 0-2 (positive
            // side) stops the car with flag 4.
            if ((carState[base + 1] < -(trackWidth << 7) - 3072 && (ground & 0xE0) == 32) || (carState[base + 1] > (trackWidth << 7) + 3072 && (ground & 7) == 1)) {
                carState[base + 10] = 0;
                carState[base + 6] = carState[base + 4] = 0;
                carState[base + 9] |= 4;
                if (id == playerCar && playerFinished == 0) {
                    playSound((byte) 2, 1, VOLUMES[volumeLevel], 1);
                }
            }
        } else {
            // Crashed with flag 4: held still while [10] counts up.
            carState[base + 6] = carState[base + 4] = 0;
            carState[base + 9] &= ~0x1210;
            // Without flag 8 (over the edge) the car is put back at x 0 after 6 ticks; with 8
            // (knocked over) it recovers once on the ground after 2 ticks. Both then blink for 12
            // ticks.
            if ((carState[base + 9] & 8) == 0) {
                if (carState[base + 10] > 6) {
                    carState[base + 1] = 0;
                    carState[base + 9] &= ~4;
                    carState[base + 9] |= 0x4000;
                    carState[base + 10] = 12;
                }
            } else {
                if ((carState[base + 10] > 2) && (carState[base + 2] == 0)) {
                    carState[base + 9] &= ~0xC;
                    carState[base + 9] |= 0x4000;
                    carState[base + 10] = 12;
                }
            }
            carState[base + 10]++;
        }
        // Computer cars on the ground are kept near car 0's distance: more than 96 units (192 <<
        // 7) ahead they slow toward 1920, more than 96 behind they gain 32 a tick up to 2560, and
        // between they are brought down to 2048.
        if (id != 0) {
            if (carState[base + 2] <= 0) {
                if (carState[base + 8] - (192 << 7) > carState[8]) {
                    if (carState[base + 6] > 1920) {
                        carState[base + 6] -= 64;
                    }
                } else if (carState[base + 8] < carState[8] - (192 << 7)) {
                    if (carState[base + 6] < 2560) {
                        carState[base + 6] += 32;
                    }
                } else {
                    if (carState[base + 6] > 2048) {
                        carState[base + 6] -= 64;
                    }
                }
            }
            // Holds carState[6] at 3072 and burns the timer 2 per tick, so 48 lasts 24 ticks. Car 0
            // gets 3584 for 48 ticks below.
            if ((carState[base + 9] & 0x204) == 0x200) {
                carState[base + 6] = 3072;
                carState[base + 11] -= 2;
                if (carState[base + 11] < 0) {
                    carState[base + 11] = 0;
                    carState[base + 9] &= ~0x200;
                } else {
                    carState[base + 9] |= 0x400;
                }
            }
        } else {
            // Car 0 loses 32 a tick while above its type's top speed, so a boost fades out.
            if (carState[base + 6] > carSpeeds[carState[base]]) {
                carState[base + 6] -= 32;
            }
            if ((carState[base + 9] & 0x204) == 0x200) {
                carState[base + 6] = 3584;
                carState[base + 11]--;
                if (carState[base + 11] < 0) {
                    carState[base + 11] = 0;
                    carState[base + 9] &= ~0x200;
                } else {
                    carState[base + 9] |= 0x400;
                }
            }
        }
        if (carState[base + 6] < 0) {
            carState[base + 6] = 0;
        }
        // Sideways speed is limited to four times carState[6], so a stopped car gets none.
        if (Math.abs(carState[base + 4]) > carState[base + 6] * 4) {
            if (carState[base + 4] < 0) {
                carState[base + 4] = -carState[base + 6] * 4;
            } else {
                carState[base + 4] = carState[base + 6] * 4;
            }
        }
        // Damps by a quarter each tick, so 100 becomes 75, before the type's cap from the odd
        // entry of steering.
        carState[base + 4] -= (carState[base + 4] >> 2);
        if (Math.abs(carState[base + 4]) > steering[(carState[base] << 1) + 1]) {
            if (carState[base + 4] < 0) {
                carState[base + 4] = -steering[(carState[base] << 1) + 1];
            } else {
                carState[base + 4] = steering[(carState[base] << 1) + 1];
            }
        }
        // Curve drift scales with carState[6]: a curve of 12 at 2048 gives 1536. During flicker, cars
        // without 0x800 move and drift at half.
        int drift = (trackData[(carState[base + 3] >> 16) % trackData.length] * carState[base + 6]) / 16;
        if ((carState[base + 9] & 0x800) == 0 && flashTimer != 0) {
            carState[base + 1] += carState[base + 4] >> 1;
            drift >>= 1;
        } else {
            carState[base + 1] += carState[base + 4];
        }
        carState[base + 7] = carState[base + 4];
        // Computer cars with 0x20000 ignore the curve, and carState[7] reports it while they have no
        // sideways speed.
        if (speed != 0 && (carState[base + 9] & 0x20000) != 0) {
            if (carState[base + 4] == 0) {
                carState[base + 7] = drift;
            }
        } else {
            carState[base + 1] -= drift;
        }
        // Sideways position is clamped to half the width plus 36 units, and speed outward at the
        // clamp is zeroed.
        if (Math.abs(carState[base + 1]) > (trackWidth / 2 + 36) << 8) {
            if (carState[base + 1] > 0) {
                carState[base + 1] = (trackWidth / 2 + 36) << 8;
                if (carState[base + 4] > 0) {
                    carState[base + 4] = 0;
                }
            } else {
                carState[base + 1] = -((trackWidth / 2 + 36) << 8);
                if (carState[base + 4] < 0) {
                    carState[base + 4] = 0;
                }
            }
        }
        // On the ground, a drift in the same direction as a sideways speed above twice the
        // steering step and larger than half of it marks a skid (flag 1) and costs 64 speed.
        if (carState[base + 2] == 0 && ((drift > 0 && carState[base + 4] > (steering[carState[base] << 1] << 1) && drift > (carState[base + 4] >> 1)) || (drift < 0 && carState[base + 4] < -(steering[carState[base] << 1] << 1) && drift < (carState[base + 4] >> 1)))) {
            carState[base + 9] |= 1;
            carState[base + 6] -= 64;
        }
        // Off road once |x| passes half the road width: |x >> 7| > trackWidth is |x| > (trackWidth
        // / 2) << 8. Speed above 768 drops by 128 a tick.
        if (Math.abs(carState[base + 1] >> 7) > trackWidth) {
            carState[base + 9] |= 2;
            if (carState[base + 6] > 768) {
                carState[base + 6] -= 128;
            }
        }
        if (carState[base + 6] < 0) {
            carState[base + 6] = 0;
        }
        // Gravity: vertical speed drops 768 a tick; on landing it reverses at half strength, so
        // -2304 becomes 1152.
        carState[base + 5] -= 768;
        carState[base + 2] += carState[base + 5];
        if (carState[base + 2] < 0) {
            carState[base + 2] = 0;
            carState[base + 5] = -carState[base + 5] / 2;
        }
        // On the ground during another racer's flash, distance grows at half speed.
        if (carState[base + 2] <= 0 && ((carState[base + 9] & 0x800) == 0 && flashTimer != 0)) {
            carState[base + 8] += carState[base + 6] >> 1;
        } else {
            carState[base + 8] += carState[base + 6];
        }
        // Wraps carState[8] into one track length. Values down to minus one length still map into
        // range.
        carState[base + 3] = (carState[base + 8] + (trackData.length << 16)) % (trackData.length << 16);
        int index;
        // Finds the features within 2560 (10 units) of the car: first skips those starting farther
        // ahead, then walks back while they still end past the car's rear.
        for (index = eventList.length - 2; (index >= 0) && (eventList[index] > ((carState[base + 3] + 2560) >> 8)); index -= 2) {
        }
        for (; index >= 0 && eventList[index] + (eventList[index + 1] & 0xFF) > ((carState[base + 3] - 2560) >> 8); index -= 2) {
            if ((eventStates[index >> 1] - frameTick) <= 0) {
                int eventX = (eventList[index + 1] >> 24) << 8;
                int eventType = (eventList[index + 1] >> 16) & 0xFF;
                int eventWidth;
                // Type 5 spans the whole road, TYPE_BOOST uses its own width byte, and other types
                // use the width of the sprite with their type number.
                if (eventType == 5) {
                    eventX = (-trackWidth / 2) << 8;
                    eventWidth = trackWidth;
                } else if (eventType == TYPE_BOOST) {
                    eventWidth = (eventList[index + 1] >> 8) & 0xFF;
                } else {
                    eventWidth = widths[eventType];
                }
                eventWidth <<= 8;
                if (eventType == 5) {
                    // Entering the full-width type 5 on the ground within its first quarter
                    // launches the car at 13 << 8 with carState[6] at least 2560.
                    if (carState[base + 1] - 3328 < eventX + eventWidth && carState[base + 1] - 3328 + 6912 > eventX && carState[base + 2] == 0 && (carState[base + 3] >> 8) < eventList[index] + (eventList[index + 1] & 0xFF) / 4) {
                        if (carState[base + 6] < 2560) {
                            carState[base + 6] = 2560;
                        }
                        carState[base + 5] = (13 << 8);
                    } else if (carState[base + 2] == 0) {
                        // Past the first quarter on the ground, the car is pulled back to the
                        // quarter point and stopped. After more than 6 ticks it is placed 20 units
                        // past the end. carState[8] keeps its whole track lengths.
                        if ((carState[base + 9] & 4) == 0) {
                            if ((carState[base + 3] >> 8) < eventList[index] + (eventList[index + 1] & 0xFF) / 4) {
                                carState[base + 3] = (eventList[index] + (eventList[index + 1] & 0xFF) / 4) << 8;
                                carState[base + 8] = ((carState[base + 8]) / (trackData.length << 16)) * (trackData.length << 16) + carState[base + 3];
                            }
                            carState[base + 10] = 0;
                            carState[base + 6] = carState[base + 4] = 0;
                            carState[base + 9] &= ~0x1218;
                            carState[base + 9] |= 4;
                            if (id == playerCar && playerFinished == 0) {
                                playSound((byte) 2, 1, VOLUMES[volumeLevel], 1);
                            }
                        } else {
                            carState[base + 6] = carState[base + 4] = 0;
                            if (carState[base + 10] > 6) {
                                carState[base + 3] = (((eventList[index] + (eventList[index + 1] & 0xFF)) << 8) + 2560 + 2560);
                                carState[base + 8] = ((carState[base + 8]) / (trackData.length << 16)) * (trackData.length << 16) + carState[base + 3];
                                carState[base + 1] = 0;
                                carState[base + 9] &= ~4;
                                carState[base + 9] |= 0x4000;
                                carState[base + 10] = 12;
                            }
                            carState[base + 10]++;
                        }
                    }
                } else if (carState[base + 1] - 3328 < eventX + eventWidth && carState[base + 1] - 3328 + 6912 > eventX) {
                    // A boost strip on the ground sets speed to 4096 and flag 0x400; the airborne
                    // car passes over it.
                    if (eventType == TYPE_BOOST) {
                        if (carState[base + 2] == 0) {
                            carState[base + 6] = 4096;
                            carState[base + 9] |= 0x400;
                        }
                        break;
                    }
                    // An item box is taken only with no item rolling or held (0xC0 clear): the box
                    // hides for 48 ticks and the roulette starts at 12.
                    if (eventType == 127 && (carState[base + 9] & 0xC0) == 0) {
                        eventStates[index >> 1] = frameTick + (3 << 4);
                        carState[base + 9] |= 0x40;
                        carState[base + 16] = 3 * 4;
                        if (id == playerCar && playerFinished == 0) {
                            playSound((byte) 1, 1, VOLUMES[volumeLevel], 1);
                        }
                    }
                    // Only the first overlapping feature is handled.
                    break;
                }
            }
        }
        // Collisions only with lower-numbered racers, so each pair is handled once, by the higher
        // id's call. Both must be free of flags 4 and 0x4000, with boxes overlapping by the usual
        // 5120 along the track and 6912 across.
        for (int i = 0; i < id; i++) {
            if ((carState[base + 9] & 0x4004) == 0 && (carState[i * 19 + 9] & 0x4004) == 0
                    && carState[base + 3] + 2560 > carState[i * 19 + 3] - 2560
                    && carState[base + 3] - 2560 < carState[i * 19 + 3] + 2560
                    && carState[base + 1] - 3328 < carState[i * 19 + 1] - 3328 + 6912
                    && carState[base + 1] - 3328 + 6912 > carState[i * 19 + 1] - 3328) {
                // During a flash, when exactly one of the pair holds 0x800, the other crashes,
                // unless it has a shield the holder lacks, in which case the holder crashes and
                // the shield is used up. Shields on both cancel each other.
                if (((flashTimer) != 0) && ((carState[base + 9] & 0x800) != (carState[i * 19 + 9] & 0x800))) {
                    if ((carState[base + 9] & 0x800) != 0) {
                        if (((carState[i * 19 + 9] & 0x1000) != 0) && (((carState[i * 19 + 9] & 0x1000) == 0) || ((carState[base + 9] & 0x1000) == 0))) {
                            carState[i * 19 + 9] &= ~0x1000;
                            carState[base + 6] = carState[base + 4] = 0;
                            carState[base + 9] |= 0xC;
                            carState[base + 10] = 0;
                            carState[base + 5] = 3328;
                        } else {
                            if ((carState[i * 19 + 9] & 0x1000) != 0) {
                                carState[base + 9] &= ~0x1000;
                                carState[i * 19 + 9] &= ~0x1000;
                            }
                            carState[i * 19 + 6] = carState[i * 19 + 4] = 0;
                            carState[i * 19 + 9] |= 0xC;
                            carState[i * 19 + 10] = 0;
                            carState[i * 19 + 5] = 3328;
                        }
                    } else if (((carState[base + 9] & 0x1000) != 0) && (((carState[base + 9] & 0x1000) == 0) || ((carState[i * 19 + 9] & 0x1000) == 0))) {
                        carState[base + 9] &= ~0x1000;
                        carState[i * 19 + 6] = carState[i * 19 + 4] = 0;
                        carState[i * 19 + 9] |= 0xC;
                        carState[i * 19 + 10] = 0;
                        carState[i * 19 + 5] = 3328;
                    } else {
                        if ((carState[base + 9] & 0x1000) != 0) {
                            carState[i * 19 + 9] &= ~0x1000;
                            carState[base + 9] &= ~0x1000;
                        }
                        carState[base + 6] = carState[base + 4] = 0;
                        carState[base + 9] |= 0xC;
                        carState[base + 10] = 0;
                        carState[base + 5] = 3328;
                    }
                } else {
                    // Normal bump: both get 0x10, and chkX tells from last tick's positions how
                    // they met: 3 when already overlapping, 1 when side by side and closing along
                    // the track, 2 when coming from the side.
                    carState[base + 9] |= 0x10;
                    carState[i * 19 + 9] |= 0x10;
                    int chkX;
                    if ((carState[base + 13] - 3328 < carState[i * 19 + 13] - 3328 + 6912) && (carState[base + 13] - 3328 + 6912 > carState[i * 19 + 13] - 3328)) {
                        if ((carState[base + 14] + 2560 > carState[i * 19 + 14] - 2560) && (carState[base + 14] - 2560 < carState[i * 19 + 14] + 2560)) {
                            chkX = 3;
                        } else {
                            chkX = 1;
                        }
                    } else {
                        chkX = 2;
                    }
                    // A shield on exactly one of them crashes the other and ends the push (chkX
                    // 0); shields on both are both lost.
                    if (((carState[base + 9] & 0x1000) != 0) && ((carState[i * 19 + 9] & 0x1000) == 0)) {
                        carState[base + 9] &= ~0x1010;
                        carState[i * 19 + 6] = carState[i * 19 + 4] = 0;
                        carState[i * 19 + 9] |= 0xC;
                        carState[i * 19 + 10] = 0;
                        carState[i * 19 + 5] = 3328;
                        chkX = 0;
                    } else if (((carState[base + 9] & 0x1000) == 0) && ((carState[i * 19 + 9] & 0x1000) != 0)) {
                        carState[i * 19 + 9] &= ~0x1010;
                        carState[base + 6] = carState[base + 4] = 0;
                        carState[base + 9] |= 0xC;
                        carState[base + 10] = 0;
                        carState[base + 5] = 3328;
                        chkX = 0;
                    } else {
                        carState[base + 9] &= ~0x1000;
                        carState[i * 19 + 9] &= ~0x1000;
                    }
                    if ((chkX & 1) != 0) {
                        // The car behind takes the leader's carState[6] less 128, and the positions are
                        // set 5122 apart, just clear of the 5120 overlap.
                        if (carState[base + 3] > carState[i * 19 + 3]) {
                            carState[i * 19 + 6] = carState[base + 6] - (1 << 7);
                            carState[base + 3] = carState[i * 19 + 3] + 2560 + 2560 + 2;
                        } else {
                            carState[base + 6] = carState[i * 19 + 6] - (1 << 7);
                            carState[i * 19 + 3] = carState[base + 3] + 2560 + 2560 + 2;
                        }
                        if (carState[i * 19 + 6] < 0) {
                            carState[i * 19 + 6] = 0;
                        }
                        if (carState[base + 3] < 0) {
                            carState[base + 3] = 0;
                        }
                    }
                    // Sideways push: the racer with less sideways speed takes the other's, times 4
                    // for computer cars, the other rebounds at half reversed, and they are set
                    // 6914 apart.
                    if ((chkX & 2) != 0) {
                        if (Math.abs(carState[base + 4]) < Math.abs(carState[i * 19 + 4])) {
                            if (id == 0) {
                                carState[base + 4] = carState[i * 19 + 4];
                            } else {
                                carState[base + 4] = carState[i * 19 + 4] << 2;
                            }
                            carState[i * 19 + 4] = -(carState[i * 19 + 4] >> 1);
                            if (carState[base + 1] < carState[i * 19 + 1]) {
                                carState[base + 1] = carState[i * 19 + 1] - 6912 - 2;
                            } else {
                                carState[base + 1] = carState[i * 19 + 1] + 6912 + 2;
                            }
                        } else {
                            if (i == 0) {
                                carState[i * 19 + 4] = carState[base + 4];
                            } else {
                                carState[i * 19 + 4] = carState[base + 4] << 2;
                            }
                            carState[base + 4] = -(carState[base + 4] >> 1);
                            if (carState[i * 19 + 1] < carState[base + 1]) {
                                carState[i * 19 + 1] = carState[base + 1] - 6912 - 2;
                            } else {
                                carState[i * 19 + 1] = carState[base + 1] + 6912 + 2;
                            }
                        }
                    }
                }
            }
        }
    }

    // Level and track loading, sky gradient building, sound players, key input, saved settings and
    // text entry.

    // track command codes
    public static final int CMD_MIN_EVENT = 60;
    public static final int CMD_BOOST = 61;
    public static final int CMD_ITEM_BOX = 62;
    public static final int CMD_END_TRACK = 127;

    // track event type of a boost strip, which also carries a width
    public static final int TYPE_BOOST = 6;

    /**
     * Reports the active player's state for the music checks in paint; callers compare it with
     * 400, Player.STARTED, so the REALIZED and PREFETCHED mapping to CLOSED counts as not playing.
     */
    int getPlayerState(int index) {
        // Returns Player.UNREALIZED with no active player, and Player.CLOSED for a missing,
        // REALIZED or PREFETCHED player or a failure.
        if (activePlayer == -1) {
            return Player.UNREALIZED;
        }
        try {
            if (players[activePlayer] == null) {
                return Player.CLOSED;
            }
            int state = players[activePlayer].getState();
            if (state == Player.REALIZED) {
                return Player.CLOSED;
            }
            if (state == Player.PREFETCHED) {
                return Player.CLOSED;
            }
            return state;
        } catch (Exception e) {
            return Player.CLOSED;
        }
    }

    /**
     * Loads one track from Data.dat into trackData, segmentFlags and eventList, reads the steering
     * and acceleration tables, and sets up the four racers, the free object slots, timers and
     * camera. variant is the chosen car type placed in slot 0. It frees the menu images first and
     * builds the roadside gradients last.
     */
    void loadLevel(int level, int variant) {
        int reverse = 0;
        int fixedFlag = -1;

        releaseImages();

        backdropImage = -1;
        // Maps 12 selections onto 9 stored tracks: 0-2 load 0-2, 3 loads 3 mirrored, 4-6 load 3-5,
        // 7 loads 5 mirrored, 8-10 load 6-8, 11 loads 8 mirrored. Selection 3 also forces segment
        // byte 82 everywhere and backdrop 1.
        if (level >= 3) {
            if (--level == 2) {
                level = 3;
                reverse = 1;
                fixedFlag = 82;
                backdropImage = 1;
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
            // Data.dat from byte 3530 holds 8 little-endian 16-bit steering values, then 4
            // acceleration rows of 65 bytes, then the tracks.
            is.skip(3530L);
            steering = new int[8];
            for (int idx = 0; idx < 8; idx++) {
                steering[idx] = is.read();
                steering[idx] |= is.read() << 8;
            }
            acceleration = new int[4][];
            for (int row = 0; row < 4; row++) {
                acceleration[row] = new int[65];
                for (int col = 0; col < 65; col++) {
                    acceleration[row][col] = is.read();
                }
            }
            // Working buffers hold at most 64 segments and 128 feature pairs.
            byte[] trackBytes = new byte[64];
            byte[] trackFlags = new byte[64];
            int[] trackInts = new int[256];
            int intCount = 0;
            int count = 0;
            // Stored tracks are read one after another; only the last one read, number level, is
            // kept.
            for (int n = 0; n <= level; n++) {
                int value = is.read();
                if (n == level) {
                    // The per-track byte picks the background colour unless level 3 forced
                    // backdropImage to 1. The stored value is byte+102, so 1 becomes 103.
                    if (backdropImage < 0) {
                        backdropImage = value;
                    }
                    if (backdropImage == 0) {
                        bgColor = 12231935;
                    } else if (backdropImage == 1) {
                        bgColor = 12290099;
                    } else {
                        bgColor = 10253044;
                    }
                    backdropImage += 102;
                }
                // Per track: a width byte, then one signed byte read into raw.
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
                // Segment loop: a flag byte and a code byte; codes 60 and up, apart from 127, are
                // features, and the code that ends a segment's features is the next segment's
                // curvature, so segment 0 gets curvature 0.
                while (code != CMD_END_TRACK) {
                    trackBytes[count] = (byte) code;
                    trackFlags[count] = (byte) is.read();
                    code = is.read();
                    if (code > 127) {
                        code -= 256;
                    }
                    // CMD_BOOST makes a TYPE_BOOST strip, CMD_ITEM_BOX an item box (127), any
                    // other feature code type 5.
                    while (code >= CMD_MIN_EVENT && code != CMD_END_TRACK) {
                        int kind = 5;
                        if (code == CMD_BOOST) {
                            kind = TYPE_BOOST;
                        } else if (code == CMD_ITEM_BOX) {
                            kind = 127;
                        }
                        trackInts[intCount + 1] = kind << 16;
                        int lo = is.read();
                        if (lo < 0) {
                            lo += 256;
                        }
                        // A feature's start is its segment times 256 plus a byte, then a signed x
                        // byte goes into bits 24-31.
                        trackInts[intCount + 0] = count * 256 + lo;
                        int extra = is.read() & 0xff;
                        trackInts[intCount + 1] |= extra << 24;
                        // Types 5 and 6 also carry a width byte (bits 8-15) and a length byte
                        // (bits 0-7); item boxes have length 0, which is how drawScene tells
                        // sprites from strips.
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
            // Final arrays are trimmed to the loaded track's sizes.
            trackData = new byte[count];
            segmentFlags = new byte[count];
            eventList = new int[intCount];
            if (reverse == 0) {
                for (int n = 0; n < count; n++) {
                    trackData[n] = trackBytes[n];
                    segmentFlags[n] = trackFlags[n];
                }
                for (int n = 0; n < intCount; n += 2) {
                    eventList[n + 0] = trackInts[n + 0];
                    eventList[n + 1] = trackInts[n + 1];
                }
            } else {
                // mirrored track: segments in reverse order with negated curvature
                for (int n = 0; n < count; n++) {
                    // Mirroring swaps the side kinds in bits 0-2 and 5-7 and keeps the surface
                    // bits; feature starts become count * 256 - start and their order is reversed.
                    trackData[n] = (byte) -trackBytes[count - 1 - n];
                    if (fixedFlag < 0) {
                        segmentFlags[n] = (byte) (
                            ((trackFlags[count - 1 - n] & 7) << 5) |
                            (trackFlags[count - 1 - n] & 0x18) |
                            ((trackFlags[count - 1 - n] & 0xe0) >> 5)
                        );
                    } else {
                        segmentFlags[n] = (byte) fixedFlag;
                    }
                }
                for (int n = 0; n < intCount; n += 2) {
                    eventList[intCount - 2 - (n - 0)] = count * 256 - trackInts[n + 0];
                    if ((trackInts[n + 1] >> 16 & 0xff) == TYPE_BOOST) {
                        // Mirroring a boost strip negates its top byte and also subtracts the
                        // width held in bits 8-15, so the span still covers the same road. For
                        // example, top byte 10 with width 4 becomes -14.
                        eventList[intCount - 2 - (n - 1)] = -((trackInts[n + 1] >> 24) + (trackInts[n + 1] >> 8 & 0xff)) << 24 | trackInts[n + 1] & 0xffffff;
                    } else {
                        eventList[intCount - 2 - (n - 1)] = -(trackInts[n + 1] >> 24) << 24 | trackInts[n + 1] & 0xffffff;
                    }
                }
            }
            // Every feature starts active, at tick 0.
            eventStates = new int[eventList.length / 2];
            for (int n = 0; n < eventStates.length; n++) {
                eventStates[n] = 0;
            }
            System.gc();
            is.close();
        } catch (IOException ex) {
        }

        int slot;
        // Twelve 19-int records.
        carState = new int[228];
        drawOrder = new int[12];
        racerOrder = new int[4];
        raceOrder = new int[4];
        // Racer slots 0-3: ids, draw order and both race orders start as 0-3.
        for (slot = 0; slot < 4; slot++) {
            racerOrder[slot] = slot;
            raceOrder[slot] = slot;
            drawOrder[slot] = slot;
            // widths must already hold at least 106 entries from loadDataFile.
            carState[slot * 19 + 15] = -widths[105] << 8;
            // Slots 0 and 2 start at -trackWidth / 4 and slots 1 and 3 at +trackWidth / 4, in
            // 1/256 units.
            carState[slot * 19 + 1] = -trackWidth / 4 + trackWidth / 2 * (slot & 1) << 8;
            // Slots 2 and 3 start 10240 (40 units) ahead of slots 0 and 1.
            carState[slot * 19 + 8] = 5120 * (slot & 2);
            carState[slot * 19 + 3] = (carState[slot * 19 + 8] + (trackData.length << 16)) % (trackData.length << 16);
            // Types rotate from variant, so slot 0 gets the chosen type and the others the
            // remaining three.
            carState[slot * 19 + 0] = (variant + slot) % 4;
            // Flags: every type gets 0x10000 (curve line-up), types 0 and 3 also 0x8000 (chasing
            // objects and features); 0x2000 holds all racers until tick 36.
            if (carState[slot * 19 + 0] == 0) {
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
            // [17] at -1 means not finished.
            carState[slot * 19 + 17] = -1;
        }
        candidates = new int[5];
        // Object slots 4-11 start free.
        for (; slot < 12; slot++) {
            drawOrder[slot] = slot;
            carState[slot * 19 + 3] = Integer.MIN_VALUE;
        }

        // Top speed per type from the first zero in its acceleration row: 40 non-zero entries give
        // 2560.
        carSpeeds = new int[4];
        for (int idx = 0; idx < 4; idx++) {
            int end;
            for (end = 0; end < acceleration[idx].length && acceleration[idx][end] != 0; end++) {
            }
            carSpeeds[idx] = end << 6;
        }

        flashTimer = 0;
        distances = new int[6];
        edgeX = new int[6];
        sceneryKinds = new int[6];

        playerFinished = 0;
        finishedCount = 0;
        frameTick = 0;
        finishOrder = new int[4];
        for (int chan = 0; chan < 4;) {
            finishOrder[chan++] = -1;
        }
        playerCar = 0;
        lastState = 0;
        playerStatus = 0;

        // The camera starts 5120 (20 units) behind the player, wrapped back into the lap.
        int startOffset = carState[playerCar * 19 + 3] - 5120;
        if (startOffset < 0) {
            startOffset += trackData.length << 16;
        }
        cameraBase = (startOffset + (trackData.length << 16)) % (trackData.length << 16);
        cameraX = carState[playerCar * 19 + 1];

        hudTop = 0;
        buildGradients();
        System.gc();
    }

    /**
     * Fills six 176-pixel strips, one per roadside kind, with gradients that get lighter toward
     * the horizon. Each uses its own base colour plus a grey of s / 2 per channel for depth s,
     * drawing each row once at the first depth that reaches it, with the same projection as the
     * road.
     */
    void buildGradients() {
        int depth = 95;
        // 95 * 380 / 607 is 59, so each strip is 60 rows; paint draws it from clipTop, row 149, so
        // its bottom row meets screen row 208.
        int horizon = depth * 380 / (depth + 512);
        int line;
        roadsideImages = new Image[6];
        for (int k = 0; k < roadsideImages.length; k++) {
            roadsideImages[k] = createBlankImage(roadsideImages[k], 176, horizon + 1);
        }
        Graphics graphicsA = roadsideImages[0].getGraphics();
        int colorBaseA = 2122752;
        int lineA = horizon + 1;
        for (int s = 0; s < 95 + 1; s++) {
            // Rows climb as depth grows: s 0 gives row 59, s 95 row 0.
            line = horizon - ((s * 380) / (s + 512));
            if (line < 0) {
                continue;
            }
            // Several depths share a row near the bottom; only the first one draws it.
            if (lineA <= line) {
                continue;
            }
            lineA = line;
            graphicsA.setColor(colorBaseA + (s >> 1 << 16 | s >> 1 << 8 | (s >> 1)));
            graphicsA.drawLine(0, line, 176, line);
        }
        System.gc();
        Graphics graphicsB = roadsideImages[1].getGraphics();
        int colorBaseB = 207;
        int lineB = horizon + 1;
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
        System.gc();
        Graphics graphicsC = roadsideImages[2].getGraphics();
        int colorBaseC = 11612;
        int lineC = horizon + 1;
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
        System.gc();
        Graphics graphicsD = roadsideImages[3].getGraphics();
        int colorBaseD = 11441437;
        int lineD = horizon + 1;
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
        System.gc();
        Graphics graphicsE = roadsideImages[4].getGraphics();
        int colorBaseE = 1006592;
        int lineE = horizon + 1;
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
        System.gc();
        Graphics graphicsF = roadsideImages[5].getGraphics();
        int colorBaseF = 3510179;
        int lineF = horizon + 1;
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
        System.gc();
    }

    /**
     * Makes count empty player slots and marks no player active; a count of 0 or less leaves the
     * old slots.
     */
    void allocatePlayers(int unused, int count) {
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

    /**
     * Race input: reads rawKeys directly, so buttonState holds bits that went down since the last
     * frame. Held 0100 then 0110 gives buttonState 0010.
     */
    void pollKeys() {
        keyHeld = rawKeys;
        buttonState = (keyHeld ^ previousKeys) & keyHeld;
        previousKeys = keyHeld;
    }

    /**
     * Menu input: applies one ring slot per frame, releases before presses. Each press and release
     * takes its own slot, so a tap between two frames shows up as down for a frame and is not
     * lost.
     */
    void advanceKeyQueue() {
        queuedKeys &= 255 - keyBuffer[queueTail];
        queuedKeys |= flagBuffer[queueTail];
        flagBuffer[queueTail] = 0;
        keyBuffer[queueTail] = 0;
        // The tail stops when it meets the head, so an empty queue leaves the state as it is.
        if (queueTail != queueHead) {
            queueTail = queueTail + 1 & 0xf;
        }
        keyHeld = queuedKeys;
        buttonState = (keyHeld ^ previousKeys) & keyHeld;
        previousKeys = keyHeld;
    }

    /**
     * Reads the S1 record tables; with no valid record it empties them.
     */
    void loadHighScores() {
        byte[] data = loadRecord("S1", 0);
        // checkSaves bit 2 gates S1, as 1 gates S0 and 4 gates S2.
        if (data != null && (checkSaves() & 2) != 0) {
            // Layout: name bytes 4-6, times at 7 + 20 * table + 4 * place, names from 247 in
            // threes, car types from 427, using one running index table * 5 + place.
            for (int row = 0; row < 3; row++) {
                playerName[row] = (char) data[4 + row];
            }
            int index = 0;
            for (int col = 0; col < 12; col++) {
                for (int cell = 0; cell < 5; cell++) {
                    recordTimes[col][cell] = readInt(data, 7 + 4 * cell + col * 4 * 5);
                    recordCars[col][cell] = data[427 + index];
                    for (int ch = 0; ch < 3; ch++) {
                        recordNames[col][cell][ch] = (char) data[247 + index * 3 + ch];
                    }
                    index++;
                }
            }
            return;
        }
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 5; col++) {
                recordTimes[row][col] = -1;
                recordCars[row][col] = 0;
                for (int ch = 0; ch < 3; ch++) {
                    recordNames[row][col][ch] = '\0';
                }
            }
        }
    }

    /**
     * Replaces player index with a MIDI player from resource S plus index and prefetches it;
     * failures are ignored and leave the slot as it was.
     */
    void loadPlayer(byte index, int option) throws IOException {
        if (players[index] != null) {
            stopSound(index);
        }
        try {
            InputStream is = getClass().getResourceAsStream("S" + index);
            players[index] = Manager.createPlayer(is, "audio/midi");
            players[index].prefetch();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the sprite table at offset in fileName and the image bytes from resource a, returning
     * the sprite count. All sprite arrays are dropped first, so nothing may draw until it returns.
     */
    int loadDataFile(String fileName, String label, int offset) {
        imageData = null;
        anchorY = null;
        anchorX = null;
        heights = null;
        widths = null;
        spriteOffsetY = null;
        spriteFlags = null;
        spriteImage = null;
        backgroundImage = null;
        System.gc();

        message = label;
        try {
            InputStream is = getClass().getResourceAsStream(fileName);
            // Skips offset bytes and a 4-byte field, then reads a little-endian sprite count.
            is.skip(offset);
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
            widths = new int[spriteCount];
            heights = new int[spriteCount];
            anchorX = new int[spriteCount];
            anchorY = new int[spriteCount];
            // Each sprite takes 12 bytes: four unsigned 16-bit values, then anchorX and anchorY as
            // signed 16-bit; bytes 0x10, 0xFF give -240.
            for (int idx = 0; idx < spriteCount; idx++) {
                spriteFlags[idx] = is.read();
                spriteFlags[idx] |= is.read() << 8;
                spriteOffsetY[idx] = is.read();
                spriteOffsetY[idx] |= is.read() << 8;
                widths[idx] = is.read();
                widths[idx] |= is.read() << 8;
                heights[idx] = is.read();
                heights[idx] |= is.read() << 8;
                anchorX[idx] = is.read();
                int hiByte4 = is.read();
                if (hiByte4 > 127) {
                    hiByte4 -= 256;
                }
                anchorX[idx] |= hiByte4 << 8;
                anchorY[idx] = is.read();
                int hiByte5 = is.read();
                if (hiByte5 > 127) {
                    hiByte5 -= 256;
                }
                anchorY[idx] |= hiByte5 << 8;
            }
            is.close();
            InputStream isImg = getClass().getResourceAsStream("a");
            // Resource a starts with its own size, those 4 bytes included, so size - 4 bytes
            // follow.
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

    /**
     * Loads the option bytes from S0, or defaults when S0 is missing or invalid.
     */
    void loadSettings() {
        byte[] data = loadRecord("S0", 0);
        // S0 holds one byte each from offset 4: volumeLevel, musicOption, vibrationOption, difficultyOption,
        // textSet. Without it textSet keeps its value.
        if (data != null && (checkSaves() & 1) != 0) {
            volumeLevel = data[4];
            difficultyOption = data[7];
            vibrationOption = data[6];
            musicOption = data[5];
            textSet = data[8];
        } else {
            volumeLevel = 1;
            difficultyOption = 1;
            vibrationOption = 1;
            musicOption = 0;
        }
    }

    /**
     * Reads the 73 strings from the start of Data.dat: each a length byte, then that many 2-byte
     * characters as DataInputStream.readChar reads them.
     */
    public void loadStrings() {
        releaseTexts();
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("Data.dat"));
            texts = new StringBuffer[73];
            for (int index = 0; index < 73; index++) {
                texts[index] = new StringBuffer();
                for (int remaining = dis.read(); remaining > 0; remaining--) {
                    texts[index].append(dis.readChar());
                }
            }
            dis.close();
        } catch (IOException ex) {
        }
        System.gc();
        // labelTexts is a fresh empty array; screens fill the entries they use.
        labelTexts = new StringBuffer[20];
    }

    /**
     * Loads cup progress from S2, or a fresh state when S2 is missing or invalid; unlockedMask and
     * cupsUnlocked then keep their current values.
     */
    void loadGame() {
        byte[] data = loadRecord("S2", 0);
        // S2 holds bytes 4-6, four ints from 7, cupRanking at 23-26, unlockedMask at 27 and cupsUnlocked at
        // 31.
        if (data != null && (checkSaves() & 4) != 0) {
            cupMode = data[4];
            cupRace = data[5];
            selectedCar = data[6];
            for (int index = 0; index < 4; index++) {
                cupPoints[index] = readInt(data, 7 + 4 * index);
                cupRanking[index] = data[23 + index];
            }
            unlockedMask = readInt(data, 27);
            cupsUnlocked = data[31];
        } else {
            cupMode = 0;
            cupRace = 0;
            selectedCar = 0;
            for (int index = 0; index < 4; index++) {
                cupPoints[index] = 0;
                // Default ranking is the type order 0 to 3.
                cupRanking[index] = index;
            }
        }
        pendingScore = 0;
    }

    /**
     * Edits chars in editBuffer with the keys of one frame. Returns 0 when the buffer changed, 1
     * to confirm, -1 to cancel, and 128 for nothing. The first frame of a screen only copies chars
     * in and puts the cursor at 0.
     */
    int handleEditInput(char[] chars, int fieldLength) {
        if (frameCounter == 0) {
            cursorPos = 0;
            editBuffer = (new StringBuffer()).append(chars);
            return 0;
        }
        if (buttonState != 0) {
            if (currentKey >= KEY_NUM0 && currentKey <= KEY_NUM9) {
                // multi-tap: each digit key cycles through its own letter set
                StringBuffer buffer = texts[currentKey - KEY_NUM0 + 62];
                // A different digit first moves the cursor right, unless it follows a non-digit
                // key or the field is full. The same digit rewrites in place with the character at
                // keyRepeat.
                if (tapKey != currentKey) {
                    if (tapKey != 0 && cursorPos < fieldLength - 1) {
                        cursorPos++;
                    }
                    keyRepeat = 0;
                    tapKey = currentKey;
                    tapTick = frameCounter;
                }
                // Letter set for the digit is texts 62 to 71; keyRepeat picks within it modulo its
                // length.
                editBuffer.setCharAt(cursorPos, buffer.charAt(keyRepeat % buffer.length()));
                return 0;
            }
            tapKey = 0;
            if (currentKey == '#') {
                return -1;
            }
            if (currentKey == '*') {
                return 1;
            }
            // Codes -5, -10, -6 and '*' confirm; '#' and -7 cancel.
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
            // Codes -3 and -4 move the cursor, kept within the field.
            if (cursorPos > 0 && currentKey == -3) {
                cursorPos--;
            }
            if (cursorPos < fieldLength - 1 && currentKey == -4) {
                cursorPos++;
            }
            // Codes -1 and -2 step the character forward or back through the alphabet in
            // texts[61], wrapping at both ends. A character not in it has index -1, so -1 gives
            // the first letter and -2 the last.
            if (currentKey == -1 || currentKey == -2) {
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
        } else if (frameCounter - tapTick > 15 && cursorPos < fieldLength - 1 && tapKey != 0) {
            tapKey = 0;
            keyRepeat = 0;
            cursorPos++;
        }
        return 128;
    }

    /**
     * Decodes image index from imageData using its 8-byte (offset, length) index entry.
     */
    Image loadImage(Image image, int index) {
        int offset = readInt(imageData, index * 8 + 0);
        int length = readInt(imageData, index * 8 + 4);
        return Image.createImage(imageData, offset, length);
    }

    Image createBlankImage(Image image, int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * Starts player playerIndex after stopping the active one, with loopCount as in
     * Player.setLoopCount (-1 loops). The third argument is the VolumeControl level passed to
     * setVolume, and 0 means nothing plays.
     */
    void playSound(byte playerIndex, int volume, int times, int loopCount) {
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
            stopSound(activePlayer);
            // Loop count is set before start, and volume after it; on failure no player is marked
            // active.
            players[playerIndex].setLoopCount(loopCount);
            activePlayer = playerIndex;
            players[playerIndex].start();
            setVolume(volume, times);
        } catch (Exception e) {
            activePlayer = -1;
        }
    }

    /**
     * Empties both key rings and all key state; tail 15 and head 0 make the next advanceKeyQueue
     * read an empty slot and move to slot 0.
     */
    void resetInputState() {
        frameCounter = 0;
        for (;frameCounter < 16;) {
            keyBuffer[frameCounter] = 0;
            flagBuffer[frameCounter++] = 0;
        }
        keyRepeat = 0;
        lastKeyTick = 0;
        currentKey = 0;
        buttonState = 0;
        previousKeys = 0;
        keyHeld = 0;
        queuedKeys = 0;
        rawKeys = 0;
        queueHead = 0;
        queueTail = 15;
    }

    /**
     * Stops, frees and closes player index and clears its slot; showNotify makes new ones.
     */
    void stopPlayer(int index) {
        try {
            if (players[index] != null) {
                players[index].stop();
                players[index].deallocate();
                players[index].close();
                players[index] = null;
            }
        } catch (Exception e) {
        }
    }

    // Record "S1": length, player name, 12x5 scores, 12x5 names, 12x5 levels
    void saveHighScores() {
        // 487 bytes: 4 for the length, 3 for the name, 240 for times, 180 for names, 60 for car
        // types.
        byte[] bs = new byte[487];
        for (int i = 0; i < 3; i++) {
            bs[4 + i] = (byte) playerName[i];
        }
        int i = 0;
        for (int table = 0; table < 12; table++) {
            for (int entry = 0; entry < 5; entry++) {
                writeInt(recordTimes[table][entry], bs, 7 + 4 * entry + table * 4 * 5);
                bs[427 + i] = recordCars[table][entry];
                for (int c = 0; c < 3; c++) {
                    bs[247 + i * 3 + c] = (byte) recordNames[table][entry][c];
                }
                i++;
            }
        }
        writeInt(487, bs, 0);
        // A failed full write is replaced by a 4-byte record with length 0, which checkSaves will
        // not accept.
        if (saveRecord("S1", 0, 487, bs) != 487) {
            writeInt(0, bs, 0);
            saveRecord("S1", 0, 4, bs);
        }
    }

    // Record "S0": length followed by the option bytes
    void saveSettings() {
        // 9 bytes: length then five option bytes at 4 to 8.
        byte[] bs = new byte[9];
        bs[4] = (byte) volumeLevel;
        bs[7] = (byte) difficultyOption;
        bs[6] = (byte) vibrationOption;
        bs[5] = (byte) musicOption;
        bs[8] = textSet;
        writeInt(9, bs, 0);
        // As with S1, a failed write leaves a length-0 record.
        if (saveRecord("S0", 0, 9, bs) != 9) {
            writeInt(0, bs, 0);
            saveRecord("S0", 0, 4, bs);
        }
    }

    // Record "S2": length followed by the saved game state
    void saveGame() {
        // Layout: length 0..3, mode/level/stage 4..6, four scores 7..22, four states 23..26,
        // unlockedMask 27..30, cupsUnlocked 31.
        byte[] bs = new byte[32];
        bs[4] = (byte) cupMode;
        bs[5] = (byte) cupRace;
        bs[6] = (byte) selectedCar;
        for (int i = 0; i < 4; i++) {
            writeInt(cupPoints[i], bs, 7 + 4 * i);
            bs[23 + i] = (byte) cupRanking[i];
        }
        writeInt(unlockedMask, bs, 27);
        bs[31] = (byte) cupsUnlocked;
        writeInt(32, bs, 0);
        // As with S1, a failed write leaves a length-0 record.
        if (saveRecord("S2", 0, 32, bs) != 32) {
            writeInt(0, bs, 0);
            saveRecord("S2", 0, 4, bs);
        }
    }

    /**
     * Sets the active player's level, muting at 0; channel is not read, and a missing
     * VolumeControl is ignored.
     */
    void setVolume(int channel, int level) {
        if (activePlayer == -1) {
            return;
        }
        if (players[activePlayer] != null) {
            try {
                VolumeControl control = (VolumeControl) players[activePlayer].getControl("VolumeControl");
                if (level == 0) {
                    control.setMute(true);
                } else {
                    control.setMute(false);
                }
                control.setLevel(level);
            } catch (Exception e) {}
        }
    }

    /**
     * One-time setup, needed before the first paint: players, the key rings, strings, the sprite
     * table at offset 1145 of Data.dat and the image bytes, menu arrays, record tables, settings
     * and the 209 row arrays.
     */
    public void init() {
        allocatePlayers(2, 5);
        try {
            loadPlayer((byte) 0, 0);
            loadPlayer((byte) 1, 1);
            loadPlayer((byte) 2, 1);
            loadPlayer((byte) 3, 0);
            loadPlayer((byte) 4, 0);
        } catch (Exception e) {}
        flagBuffer = new int[16];
        keyBuffer = new int[16];
        resetInputState();
        helpLines = new StringBuffer[5];
        loadStrings();
        loadDataFile("Data.dat", "", 1145);
        menuMemory = new int[32];
        currentPositions = new int[30];
        startPositions = new int[30];
        drawnPositions = new int[30];
        itemSizes = new int[30];
        frames = new Image[15];
        barValues = new int[3];
        shownCars = new byte[5];
        // Tracks 0 to 2 start unlocked until loadGame reads a saved mask.
        unlockedMask = 7;
        playerName = new char[3];
        recordCars = new byte[12][5];
        recordNames = new char[12][5][3];
        recordTimes = new int[12][5];
        playerName[0] = '.';
        playerName[1] = '.';
        playerName[2] = '.';
        cupPoints = new int[4];
        cupRanking = new int[4];
        selectedCar = 0;
        pendingScore = 0;
        loadSettings();
        rowLeft = new int[209];
        rowWidths = new int[209];
        rowTrackPos = new int[209];
        visualRandom = new Random();
        effectRandom = new Random();
        midlet.repainting = 0;
    }

    /**
     * Stops whichever player is active, whatever channel is passed, and marks none active.
     */
    void stopSound(int channel) {
        if (activePlayer == -1) {
            return;
        }
        try {
            if (players[activePlayer] != null) {
                players[activePlayer].stop();
            }
        } catch (Exception e) {}
        activePlayer = -1;
    }

    // Returns a bit mask of the records that hold valid data
    int checkSaves() {
        int i = 0;
        byte[] bs = loadRecord("S0", 0);
        // Each record counts as valid only when its leading length matches its full size: 9 for
        // S0, 487 for S1, 32 for S2.
        if (bs != null && readInt(bs, 0) == 9) {
            i |= 1;
        }
        byte[] bs1 = loadRecord("S1", 0);
        if (bs1 != null && readInt(bs1, 0) == 487) {
            i |= 2;
        }
        byte[] bs2 = loadRecord("S2", 0);
        if (bs2 != null && readInt(bs2, 0) == 32) {
            i |= 4;
        }
        return i;
    }

    // Clears the key bits and queues them in the 16-entry release buffer
    void releaseKey(int bits) {
        // 255 - bits clears only those bits within the low byte.
        rawKeys &= 255 - bits;
        keyBuffer[queueHead++] |= bits;
        queueHead &= 0xf;
    }

    /**
     * On losing the screen: mutes, stops and releases every player, and pauses.
     */
    protected void hideNotify() {
        setVolume(0, 0);
        setVolume(1, 0);
        stopSound(0);
        stopSound(1);
        stopPlayer(0);
        stopPlayer(1);
        stopPlayer(2);
        stopPlayer(3);
        stopPlayer(4);
        paused = true;
    }

    /**
     * Turns a key code into action bits. Bits 1 and 2 steer or move sideways, 4 and 8 up and down,
     * 16 selects, 32 is extra, 128 is back; code -6 selects in menus and goes back in races.
     */
    protected void keyPressed(int i) {
        lastKeyTick = frameCounter;
        if (currentKey == i) {
            keyRepeat++;
        } else {
            keyRepeat = 0;
        }
        currentKey = i;
        // Diagonal digits combine their neighbours' bits, for example 1 gives 5 = 4|1. Every
        // mapping here must match keyReleased so the bits are cleared again.
        if (i == KEY_NUM1) {
            addFlag(5);
        } else if (i == KEY_NUM2) {
            addFlag(4);
        } else if (i == KEY_NUM3) {
            addFlag(6);
        } else if (i == KEY_NUM4) {
            addFlag(1);
        } else if (i == KEY_NUM5) {
            addFlag(16);
        } else if (i == KEY_NUM6) {
            addFlag(2);
        } else if (i == KEY_NUM7) {
            addFlag(9);
        } else if (i == KEY_NUM8) {
            addFlag(8);
        } else if (i == KEY_NUM9) {
            addFlag(10);
        } else if (i == KEY_NUM0) {
            addFlag(32);
        } else if (i == -3) {
            addFlag(1);
        } else if (i == -4) {
            addFlag(2);
        } else if (i == -1) {
            addFlag(4);
        } else if (i == -2) {
            addFlag(8);
        } else if (i == -6 && drawFlag != 0) {
            addFlag(16);
        } else if (i == -6 && drawFlag == 0) {
            addFlag(128);
        } else if (i == -7) {
            addFlag(128);
        } else if (i == -5) {
            // -5 sets 80, select plus 64, and star sets 48, select plus 32.
            addFlag(80);
        } else if (i == -10) {
            addFlag(16);
        } else if (i == KEY_POUND) {
            addFlag(128);
        } else if (i == KEY_STAR) {
            addFlag(48);
        }
    }

    /**
     * Clears the bits keyPressed set for the same code and queues the release.
     */
    protected void keyReleased(int i) {
        // This table mirrors keyPressed, including the drawFlag test on -6.
        if (i == KEY_NUM1) {
            releaseKey(5);
        } else if (i == KEY_NUM2) {
            releaseKey(4);
        } else if (i == KEY_NUM3) {
            releaseKey(6);
        } else if (i == KEY_NUM4) {
            releaseKey(1);
        } else if (i == KEY_NUM5) {
            releaseKey(16);
        } else if (i == KEY_NUM6) {
            releaseKey(2);
        } else if (i == KEY_NUM7) {
            releaseKey(9);
        } else if (i == KEY_NUM8) {
            releaseKey(8);
        } else if (i == KEY_NUM9) {
            releaseKey(10);
        } else if (i == KEY_NUM0) {
            releaseKey(32);
        } else if (i == -3) {
            releaseKey(1);
        } else if (i == -4) {
            releaseKey(2);
        } else if (i == -1) {
            releaseKey(4);
        } else if (i == -2) {
            releaseKey(8);
        } else if (i == -6 && drawFlag != 0) {
            releaseKey(16);
        } else if (i == -6 && drawFlag == 0) {
            releaseKey(128);
        } else if (i == -7) {
            releaseKey(128);
        } else if (i == -5) {
            releaseKey(80);
        } else if (i == -10) {
            releaseKey(16);
        } else if (i == KEY_POUND) {
            releaseKey(128);
        } else if (i == KEY_STAR) {
            releaseKey(48);
        }
    }

    /**
     * One frame: picks up a state change, reads input, then runs the pause screen, a race tick or
     * one menu screen, and clears the Graphics references.
     */
    public void paint(Graphics g) {
        // Counted before the state check, so a new state's first frame sees 0.
        frameCounter++;
        backGraphics = g;
        // The full 176 by 208 screen is the starting clip for sprites.
        backGraphics.setClip(0, 0, 176, 208);
        sceneGraphics = g;
        // A state change resets input and frameCounter, so the new screen runs its one-time setup.
        if (pendingState != drawFlag) {
            resetInputState();
            previousState = pendingState;
            pendingState = drawFlag;
            frameCounter = 0;
        }
        // Races poll raw keys, menus replay the queue.
        if (drawFlag == 0) {
            pollKeys();
        } else {
            advanceKeyQueue();
        }
        if (paused) {
            // The first paused frame after construction resumes at once.
            if (pendingEvent == 1) {
                pendingEvent = 0;
                paused = false;
                pendingState = 0;
            } else {
                font = Font.getFont(0, 0, 8);
                backGraphics.setFont(font);
                backGraphics.setColor(16777215);
                backGraphics.fillRect(0, 0, 176, 208);
                backGraphics.setColor(0);
                backGraphics.drawString("Example-古惑狼极品飞车（正版）", 88, 20, 17);
                drawWrappedText(new StringBuffer("||Example Games|||  明日在线 今日再现"),
                        backGraphics, 4, 60, 20, 0, 0, 8, 12, 166, 0, 0, 0);
                // The prompt text blinks every two frames; any new key resumes.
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
            // Back during a race opens state 9.
            if ((buttonState & 0x80) != 0) {
                drawFlag = 9;
                nextState = 9;
            }
            midlet.frameInterval = 83L;
            // Car 0 is key-driven until it finishes, and the others drive themselves.
            updateCar(0, playerFinished | playerFlag);
            updateCar(1, 1);
            updateCar(2, 1);
            updateCar(3, 1);
            updateEntities();
            // When the flash ends, 0x800 is cleared on every racer.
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
            // When the player pulls ahead by more than a top speed and less than 24576, the camera
            // moves its top speed plus a quarter of the rest. Top speed 2560 and gap 6560 move it
            // 3560.
            if (lead > carSpeeds[carState[playerCar * 19 + 0]] && lead < 24576) {
                target = cameraBase + carSpeeds[carState[playerCar * 19 + 0]] + (lead - carSpeeds[carState[playerCar * 19 + 0]]) / 4;
            }
            // Sideways the camera moves a quarter of the gap each frame.
            int dx = carState[playerCar * 19 + 1] - cameraX;
            cameraX += dx / 4;
            cameraBase = (target + (trackData.length << 16)) % (trackData.length << 16);
            playerStatus = carState[playerCar * 19 + 6];
            // Zeroed rows mark rows the projection leaves for interpolation.
            int clearRow = 0;
            while (clearRow < 208) {
                rowWidths[clearRow++] = 0;
            }
            clipTop = 209;
            scanRow = 106;
            int base = cameraBase >> 8;
            // With the camera 200 units into a segment, curveStart is 56, and the curve terms
            // continue from there with the next segment.
            curveStart = 256 - (base & 0xff);
            curveSlope = curveStart * trackData[(base >> 8) % trackData.length];
            curveOffset = (curveStart + 1) * (curveStart * trackData[(base >> 8) % trackData.length]) / 2;
            // project the road ahead onto screen rows, sampling more sparsely with distance
            int depth = 0;
            // One-unit steps to depth 24 (row 191), then 2, 3 and 4 unit steps; a row is written
            // only above the previous one, so each gets a single depth.
            for (; depth < 24; depth++) {
                int segment = (depth + base >> 8) % trackData.length;
                int screenRow = 208 - depth * 380 / (depth + 512);
                if (screenRow >= 0 && clipTop > screenRow) {
                    int curve;
                    if (depth < curveStart) {
                        curve = (depth + 1) * (depth * trackData[segment]) / 2;
                    } else {
                        curve = (depth + 1 - curveStart) * ((depth - curveStart) * trackData[segment]) / 2 + curveOffset + curveSlope * (depth - curveStart);
                    }
                    clipTop = screenRow;
                    scanRow = depth;
                    // Width falls linearly with depth. At depth 56 the road is half of trackWidth.
                    rowWidths[screenRow] = trackWidth - trackWidth * depth / 112;
                    // Centre 88 minus the camera offset plus curve >> 10, less half the width.
                    rowLeft[screenRow] = 88 - (cameraX >> 8) + (curve >> 10) - rowWidths[screenRow] / 2;
                    rowTrackPos[screenRow] = depth + base;
                }
            }
            for (; depth < 36; depth += 2) {
                int segment = (depth + base >> 8) % trackData.length;
                int screenRow = 208 - depth * 380 / (depth + 512);
                if (screenRow >= 0 && clipTop > screenRow) {
                    int curve;
                    if (depth < curveStart) {
                        curve = (depth + 1) * (depth * trackData[segment]) / 2;
                    } else {
                        curve = (depth + 1 - curveStart) * ((depth - curveStart) * trackData[segment]) / 2 + curveOffset + curveSlope * (depth - curveStart);
                    }
                    clipTop = screenRow;
                    scanRow = depth;
                    rowWidths[screenRow] = trackWidth - trackWidth * depth / 112;
                    rowLeft[screenRow] = 88 - (cameraX >> 8) + (curve >> 10) - rowWidths[screenRow] / 2;
                    rowTrackPos[screenRow] = depth + base;
                }
            }
            for (; depth < 48; depth += 3) {
                int segment = (depth + base >> 8) % trackData.length;
                int screenRow = 208 - depth * 380 / (depth + 512);
                if (screenRow >= 0 && clipTop > screenRow) {
                    int curve;
                    if (depth < curveStart) {
                        curve = (depth + 1) * (depth * trackData[segment]) / 2;
                    } else {
                        curve = (depth + 1 - curveStart) * ((depth - curveStart) * trackData[segment]) / 2 + curveOffset + curveSlope * (depth - curveStart);
                    }
                    clipTop = screenRow;
                    scanRow = depth;
                    rowWidths[screenRow] = trackWidth - trackWidth * depth / 112;
                    rowLeft[screenRow] = 88 - (cameraX >> 8) + (curve >> 10) - rowWidths[screenRow] / 2;
                    rowTrackPos[screenRow] = depth + base;
                }
            }
            for (; depth < 96; depth += 4) {
                int segment = (depth + base >> 8) % trackData.length;
                int screenRow = 208 - depth * 380 / (depth + 512);
                if (screenRow >= 0 && clipTop > screenRow) {
                    int curve;
                    if (depth < curveStart) {
                        curve = (depth + 1) * (depth * trackData[segment]) / 2;
                    } else {
                        curve = (depth + 1 - curveStart) * ((depth - curveStart) * trackData[segment]) / 2 + curveOffset + curveSlope * (depth - curveStart);
                    }
                    clipTop = screenRow;
                    scanRow = depth;
                    rowWidths[screenRow] = trackWidth - trackWidth * depth / 112;
                    rowLeft[screenRow] = 88 - (cameraX >> 8) + (curve >> 10) - rowWidths[screenRow] / 2;
                    rowTrackPos[screenRow] = depth + base;
                }
            }
            // Depth 95, the horizon, row 149, is always added, since the 4-unit steps stop at 92.
            int lastDepth = 95;
            int lastSegment = (lastDepth + base >> 8) % trackData.length;
            int lastRow = 208 - lastDepth * 380 / (lastDepth + 512);
            if (lastRow >= 0 && clipTop > lastRow) {
                int curve;
                if (lastDepth < curveStart) {
                    curve = (lastDepth + 1) * (lastDepth * trackData[lastSegment]) / 2;
                } else {
                    curve = (lastDepth + 1 - curveStart) * ((lastDepth - curveStart) * trackData[lastSegment]) / 2 + curveOffset + curveSlope * (lastDepth - curveStart);
                }
                clipTop = lastRow;
                scanRow = lastDepth;
                rowWidths[lastRow] = trackWidth - trackWidth * lastDepth / 112;
                rowLeft[lastRow] = 88 - (cameraX >> 8) + (curve >> 10) - rowWidths[lastRow] / 2;
                rowTrackPos[lastRow] = lastDepth + base;
            }
            // The backdrop sits on the horizon row.
            horizonY = lastRow - heights[backdropImage];
            // The sky moves against the player's sideways speed and wraps at 114 pixels; three
            // copies 114 apart cover the width.
            skyScroll -= carState[playerCar * 19 + 4];
            if (skyScroll < 0) {
                skyScroll += 29184;
            } else if (skyScroll >= 29184) {
                skyScroll -= 29184;
            }
            // Tracks whose segment 0 has surface 24 lower the backdrop 10 pixels and fill black
            // below it.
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
            // A new sparkle seed every other frame.
            if ((frameCounter & 1) == 0) {
                sparkleSeed = effectRandom.nextInt();
            }
            effectRandom.setSeed(sparkleSeed);
            // lastHalf and segmentType start at values no row can hold, forcing the first span to
            // read its segment.
            int lastHalf = rowTrackPos[clipTop] ^ 0x100;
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
            // Walks rows from clipTop to 207, closing a span each time rows move into another
            // 256-unit segment block, and draws the closed span's roadsides and road rows.
            while (done == 0) {
                if (scan < 208) {
                    // fill rows skipped by the projection by interpolating their neighbours
                    if (rowWidths[scan] == 0) {
                        int next;
                        for (next = scan + 1; next < 208 && rowWidths[next] == 0; next++) {}
                        // Interpolates skipped rows: known rows 150 and 153 give row 151 a third
                        // and row 152 two thirds of the way.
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
                    scan--;
                    done = 1;
                }
                if (done != 0 || blockStart != (rowTrackPos[scan] & ~0xff)) {
                    // Segment bit 0x100 flips at each segment change, so the segment's byte is
                    // looked up again.
                    if (lastHalf != (rowTrackPos[spanTop] & 0x100)) {
                        lastHalf = rowTrackPos[spanTop] & 0x100;
                        if (segmentType != segmentFlags[(rowTrackPos[spanTop] >> 8) % trackData.length]) {
                            segmentType = segmentFlags[(rowTrackPos[spanTop] >> 8) % trackData.length];
                            widthJitter = 0;
                            leftJitter = 0;
                            // Edge wobble: kinds 0 and 3 on both sides shift the whole road; kind
                            // 0 or 3 on the left only moves the left edge with the right fixed;
                            // kind 0 or 3 on the right only widens to the right; other kinds on
                            // both sides keep straight edges.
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
                            // Surfaces 0 and 8 use roadColor; 16 and 24 pick their colours below.
                            if ((segmentType & 0x18) == 0) {
                                roadColor = 11248711;
                            } else if ((segmentType & 0x18) == 8) {
                                roadColor = 13546813;
                            }
                        }
                    }
                    // Left gradient from x 0 to spanRight, the widest left edge in the span, and
                    // right gradient from there on; the road rows are drawn over them.
                    if ((segmentFlags[0] & 0x18) != 24) {
                        backGraphics.setClip(0, spanTop, spanRight, scan);
                        backGraphics.drawImage(roadsideImages[leftImage], 0, clipTop, 0);
                        backGraphics.setClip(spanRight, spanTop, 176 - spanRight, scan);
                        backGraphics.drawImage(roadsideImages[rightImage], 0, clipTop, 0);
                    }
                    backGraphics.setClip(0, 0, 176, 208);
                    // scan + done includes the last row on the final pass.
                    for (int line = spanTop; line < scan + done; line++) {
                        visualRandom.setSeed(rowTrackPos[line] / 2);
                        // The remainder keeps the sign of nextInt(), so the wobble runs from -9 to
                        // 9. It is scaled by rowWidths/trackWidth so it shrinks with distance.
                        int jitter = visualRandom.nextInt() % 10 * rowWidths[line] / trackWidth;
                        // Lighter with distance: depth 60 adds 30 to each channel.
                        int shade = rowTrackPos[line] - (cameraBase >> 8);
                        int shadeRgb = shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1;
                        int left = rowLeft[line] + jitter * leftJitter;
                        int width = rowWidths[line] + jitter * widthJitter;
                        // Surface 16: darker row at each 16-unit stripe change, otherwise the base
                        // colour plus three short marks.
                        if ((segmentType & 0x18) == 16) {
                            if (line < 207 && (rowTrackPos[line] & 0x10) != (rowTrackPos[line + 1] & 0x10)) {
                                backGraphics.setColor(5263440 + shadeRgb - 2105376);
                                backGraphics.drawLine(left, line, left + width, line);
                            } else {
                                backGraphics.setColor(5263440 + shadeRgb);
                                backGraphics.drawLine(left, line, left + width, line);
                                // Reseeding from position/16 keeps the marks the same across the
                                // 16 rows of one stripe. The first mark falls in [trackWidth/8,
                                // 3*trackWidth/8), and the next two follow at quarter-width steps.
                                visualRandom.setSeed(rowTrackPos[line] / 16);
                                backGraphics.setColor(5263440 + shadeRgb - 2105376);
                                int mark = Math.abs(visualRandom.nextInt()) % (trackWidth / 4) + trackWidth / 8;
                                int markX = mark * width / trackWidth;
                                backGraphics.drawLine(left + markX, line, left + markX + (width >> 6), line);
                                int mark2 = mark + trackWidth / 4;
                                int markX2 = mark2 * width / trackWidth;
                                backGraphics.drawLine(left + markX2, line, left + markX2 + (width >> 6), line);
                                int mark3 = mark2 + trackWidth / 4;
                                int markX3 = mark3 * width / trackWidth;
                                backGraphics.drawLine(left + markX3, line, left + markX3 + (width >> 6), line);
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
                                int markX = Math.abs(visualRandom.nextInt()) % trackWidth * width / trackWidth;
                                backGraphics.drawLine(left + markX, line, left + markX + (width >> 6), line);
                            }
                        } else {
                            backGraphics.setColor(roadColor + shadeRgb);
                            backGraphics.drawLine(left, line, left + width, line);
                            if ((rowTrackPos[line] & 4) == 0) {
                                backGraphics.setColor(11248711 + shadeRgb - 2105376);
                                int markX = Math.abs(visualRandom.nextInt()) % trackWidth * width / trackWidth;
                                backGraphics.drawLine(left + markX, line, left + markX + (width >> 6), line);
                            }
                        }
                        // water sparkles beside the road
                        if ((segmentType & 0x18) != 24 && ((segmentType & 0xe0) == 32 || (segmentType & 7) == 1)) {
                            int brightness = (effectRandom.nextInt() & 0x3f) + 192;
                            backGraphics.setColor(brightness << 16 | brightness << 8 | 0xff);
                            // Sparkles appear on the side whose kind is 1, the kind that also
                            // stops a car driving past the road edge in updateCar.
                            if ((segmentType & 0xe0) == 32) {
                                int center = left + effectRandom.nextInt() % 10 * width / trackWidth;
                                int half = effectRandom.nextInt() % 6 * width / trackWidth;
                                backGraphics.drawLine(center - half, line, center + half, line);
                                int dot = effectRandom.nextInt() % 176;
                                if (dot < center) {
                                    backGraphics.drawLine(dot, line, dot, line);
                                }
                            }
                            if ((segmentType & 7) == 1) {
                                int center = left + width - effectRandom.nextInt() % 10 * width / trackWidth;
                                int half = effectRandom.nextInt() % 6 * width / trackWidth;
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
                // spanRight keeps the largest left road edge seen in the span.
                if (rowLeft[scan] > spanRight) {
                    spanRight = rowLeft[scan];
                }
                scan++;
            }
            // Sprites go over the finished road.
            drawScene();
            // Three parallax layers scroll at a half, a third and a quarter of the sideways speed,
            // each wrapping at 176 pixels and drawn twice.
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
            // Tracks under 4 use sprites 182-184, others 179-181, stacked upward from 24 pixels
            // above the horizon.
            if (selectedTrack < 4) {
                layer = 184;
            } else {
                layer = 181;
            }
            int far = farScroll;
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
                // Laps done, shown at most as 2; in the digit sprites from 114, this draws lap +
                // 1, sprite 125 and 3.
                int lap = carState[playerCar * 19 + 8] / (trackData.length << 16);
                if (lap > 2) {
                    lap = 2;
                }
                drawSpriteAt(144, hudTop + 27, 115 + lap, 0, backGraphics, sceneGraphics, 176, 208);
                drawSpriteAt(154, hudTop + 27, 125, 0, backGraphics, sceneGraphics, 176, 208);
                drawSpriteAt(164, hudTop + 27, 117, 0, backGraphics, sceneGraphics, 176, 208);
                // Item icon 109 plus the item kind while rolling or held.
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
                    // Portraits ease a quarter of the way to 42 + 23 * place pixels; place 1
                    // targets 65.
                    int delta = (42 + 23 * place << 8) - carState[offset + 15];
                    carState[offset + 15] += delta / 4;
                    drawSpriteAt(carState[offset + 15] >> 8, hudTop + 2, 105 + carState[offset + 0], 0, backGraphics, sceneGraphics, 176, 208);
                    // A knocked-over racer's portrait blinks sprite 149.
                    if ((frameTick & 1) == 0 && (carState[offset + 9] & 0xc) == 12) {
                        drawSpriteAt((carState[offset + 15] >> 8) + 11, hudTop + 2 + 10, 149, 0, backGraphics, sceneGraphics, 176, 208);
                    }
                }
                // Progress bar 138 - widths[109] pixels wide from x 4 + widths[109].
                backGraphics.setColor(16777215);
                backGraphics.fillRect(2 + widths[109] + 2, hudTop + (27 + heights[109] / 2) - 2,
                        176 - (2 + widths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2, 6);
                backGraphics.setColor(0);
                backGraphics.fillRect(2 + widths[109] + 2, hudTop + (27 + heights[109] / 2),
                        176 - (2 + widths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2, 2);
                for (int car = 0; car < 4; car++) {
                    // Other racers on the player's lap get a marker at their wrapped position
                    // scaled to the bar.
                    if (car != playerCar && carState[playerCar * 19 + 8] / (trackData.length << 16) == carState[car * 19 + 8] / (trackData.length << 16)) {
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
                // Cup results show place digits and car icons; single races show each car's time.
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
                        // Times are ticks at 12 per second, clamped to 71999, 99:59.9. Example:
                        // 1000 ticks is 83 s, 1:23, with 1000 % 12 = 4 giving 333 ms.
                        int time = carState[finishOrder[place] * 19 + 18];
                        if (time > 71999) {
                            time = 71999;
                        }
                        drawSpriteAt(left, hudTop + top, 105 + carState[finishOrder[place] * 19 + 0], 0, backGraphics, sceneGraphics, 176, 208);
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
                        for (int rank = 1; rank <= 4; rank++) {
                            if (carState[raceOrder[rank - 1] * 19 + 17] == -1) {
                                finishOrder[finishedCount] = raceOrder[rank - 1];
                                carState[raceOrder[rank - 1] * 19 + 17] = finishedCount++;
                                // Estimate: the distance left to three laps divided by the type's
                                // top speed, plus the elapsed race time.
                                carState[raceOrder[rank - 1] * 19 + 18] = ((trackData.length << 16) * 3 - carState[raceOrder[rank - 1] * 19 + 8])
                                        / carSpeeds[carState[raceOrder[rank - 1] * 19 + 0]] + frameTick - 48;
                            }
                        }
                    }
                    // Select leaves for state 10, which scores the race.
                    drawFlag = 10;
                    nextState = 10;
                }
            }
            // After the start lights, a racer finishes when its distance reaches three laps and it
            // is 144 units (36864) into the lap.
            if (frameTick >= 48) {
                for (int car = 0; car < 4; car++) {
                    if (carState[car * 19 + 17] == -1 && carState[car * 19 + 8] / (trackData.length << 16) >= 3 && carState[car * 19 + 3] > 36864) {
                        finishOrder[finishedCount] = car;
                        carState[car * 19 + 17] = finishedCount++;
                        carState[car * 19 + 18] = frameTick - 48;
                        // The player's finish starts the finish sounds and hands car 0 to the
                        // computer.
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
                // Tick 36 releases the start hold.
                if (frameTick == 36) {
                    for (int car = 0; car < 4; car++) {
                        carState[car * 19 + 9] &= ~0x2000;
                    }
                }
                // start lights
                drawSpriteAt(88, hudTop + (208 - hudTop) / 2, 177, 0, backGraphics, sceneGraphics, 176, 208);
                int light = 178;
                // The lights sprite shows phase quarters of its width, phase = 1 + frameTick / 12:
                // 3 quarters at tick 30.
                int phase = 1 + frameTick / 12;
                blitSprite(88, hudTop + (208 - hudTop) / 2, light, widths[light] * phase / 4, heights[light], 0, backGraphics, sceneGraphics, 176, 208);
            }
            // After finishing, music 0 loops unless player 0 or 1 is already started.
            if (playerFinished == 1 && getPlayerState(1) != 400 && getPlayerState(0) != 400) {
                playSound((byte) 0, 0, VOLUMES[volumeLevel], -1);
            }
            frameTick++;
        } else {
            int savedTextSet = 0;
            // State 10 scores the race: a cup moves to the standings, a single race tries the
            // record table.
            if (drawFlag == 10) {
                pendingScore = 1;
                if (cupMode != 0) {
                    cupRace++;
                    pendingState = 14;
                    nextState = 14;
                    drawFlag = 14;
                } else {
                    // insert the player's time into the track's record table
                    insertPos = 0;
                    // Equal times go after the existing ones.
                    while (insertPos < 5 && recordTimes[selectedTrack][insertPos] != -1 && recordTimes[selectedTrack][insertPos] <= carState[18]) {
                        insertPos++;
                    }
                    // A made place shifts the slower entries down one and writes the player's;
                    // state 11 then takes the name.
                    if (insertPos != 5) {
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
            midlet.frameInterval = 66L;
            // First frame of a menu screen.
            if (frameCounter == 0) {
                if (texts == null) {
                    savedTextSet = (menuMemory[30] & 0x7f) + 48;
                    loadStrings();
                }
                blendLevel = 0;
                // Entering the menus from states 2, 0 or -1 rebuilds the chequer tile and the
                // header metrics.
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
                    // The header comes in over 10 frames and leaves over 5, the same counts
                    // blendLevel uses for items.
                    slideInSpeed = heights[165] / 10;
                    slideOutSpeed = heights[165] / 5;
                }
            }
            // States 1, 2 and 18 are full-screen pictures without header or chequer.
            if (drawFlag != 1 && drawFlag != 2 && drawFlag != 18) {
                animTick++;
                drawMenuFlag = 1;
                if (easingMode == 0) {
                    // Once items exist the header slides in; any key places it at once.
                    if (menuReady == 1) {
                        headerOffset += slideInSpeed;
                        if (headerOffset >= 0 || buttonState != 0) {
                            easingMode = 1;
                            headerOffset = 0;
                            buttonState = 0;
                        }
                    }
                } else if (easingMode == 2) {
                    // Sliding out, the header rises; reaching the top or any key sets blendLevel
                    // to 5, which ends the transition below.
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
                // The soft-key bar, y 192 to 208, is left out of the clip when labels are shown.
                if (midlet.rightSoftKey == null && midlet.leftSoftKey == null) {
                    backGraphics.setClip(0, heights[165] + headerOffset, 176, 208);
                } else {
                    backGraphics.setClip(0, heights[165] + headerOffset, 176, 192 - (heights[165] + headerOffset));
                }
                // scrolling checkerboard background
                int shift = -(animTick & 0x1f);
                // Tiles cover 208 by 224 so the diagonal shift of up to 31 pixels leaves no gap.
                for (int tileX = 0; tileX < 208; tileX += 32) {
                    for (int tileY = 0; tileY < 224; tileY += 32) {
                        backGraphics.drawImage(backBuffer, shift + tileX, shift + tileY, 0);
                    }
                }
            } else {
                midlet.setSoftKeys(null, null);
            }
            // State 1: sprite 185 at frame 0, sprite 186 at frame 24, then state 2 after frame 48
            // without a slide.
            if (drawFlag == 1) {
                if (frameCounter == 0) {
                    midlet.setSoftKeys(null, null);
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
                // Pause menu: 2 items, 3 in a cup. Back or choice 0 resumes the race.
                int items = 2;
                if (frameCounter == 0) {
                    midlet.setSoftKeys(texts[6], texts[7]);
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
                    midlet.setSoftKeys(texts[4], null);
                    backGraphics.setColor(-6314504);
                    backGraphics.fillRect(0, 0, 176, 208);
                    drawSpriteAt(176 - widths[187] >> 1, 208 - heights[187] >> 1, 187, 0, backGraphics, sceneGraphics, 176, 192);
                }
                // Any key leaves the title picture: to the main menu if it came from there,
                // otherwise to state 30.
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
                        midlet.setSoftKeys(texts[6], texts[7]);
                    } else {
                        midlet.setSoftKeys(texts[6], null);
                    }
                }
                // State 30 sets textSet from the low 7 bits of savedTextSet, reloads strings and
                // saves settings in one frame.
                textSet = (byte) (savedTextSet & 0x7f);
                loadStrings();
                if (previousState == 21) {
                    nextState = 21;
                } else {
                    nextState = 3;
                }
                saveSettings();
            } else if (drawFlag == 3) {
                // Main menu: first frame loads records and cup progress and stops the music.
                if (easingMode == 0 && frameCounter == 0) {
                    midlet.setSoftKeys(texts[6], texts[7]);
                    loadHighScores();
                    loadGame();
                    stopSound(0);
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
                    // The last item sets midlet.state to 0.
                    midlet.state = 0;
                }
            } else if (drawFlag == 6) {
                // car selection
                if (menuReady == 0) {
                    midlet.setSoftKeys(texts[6], texts[7]);
                    menuReady = 1;
                    // Focus starts on the chosen car, and the title drops in from above.
                    focus = selectedCar;
                    layoutMode = 0;
                    drawMenuItem(backGraphics, 45 + focus, 0, menuTop, 0, 0, 2147448320, 1, 166);
                    for (int stat = 0; stat < 3; stat++) {
                        barValues[stat] = 0;
                    }
                }
                drawSprite(0, false);
                drawSpriteAt(drawnPositions[0] - (widths[160] >> 1) - 2 - (animTick & 3), drawnPositions[1] + (heights[160] >> 1), 160, 0, backGraphics, sceneGraphics, 176, 192);
                drawSpriteAt(drawnPositions[0] + itemSizes[0] + (widths[160] >> 1) + 2 + (animTick & 3), drawnPositions[1] + (heights[160] >> 1), 159, 0, backGraphics, sceneGraphics, 176,
                        192);
                int barX = 88;
                if (easingMode == 0) {
                    barX = 176 + blendLevel * (barX - 176) / 10;
                } else if (easingMode == 2) {
                    barX += blendLevel * (176 - barX) / 5;
                }
                // Three stat bars share the space below the title, with the spare split into four
                // gaps.
                int barGap = 192 - menuTop - heights[160] - 5 - 3 * (heights[173] + heights[156]) >> 2;
                int barY = menuTop + heights[160] + barGap;
                for (int stat = 0; stat < 3; stat++) {
                    // Bars move half their distance to the car's stats each frame.
                    int delta = barValues[stat] - carStats[focus * 3 + stat];
                    if (delta != 0) {
                        barValues[stat] -= delta >> 1;
                    }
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
                drawSpriteAt(carX, (192 - menuTop - itemSizes[1] - heights[105] >> 1) + menuTop, 105 + focus, 0, backGraphics, sceneGraphics, 176, 192);
                int wheelX = carX + (widths[105] >> 1);
                int wheelY = carY;
                // Sprite 25 + focus * 11 is that type's centred body frame from drawCar, jittered
                // vertically.
                drawSpriteAt(wheelX, wheelY + visualRandom.nextInt() % 2, 25 + focus * 11, 0, backGraphics, sceneGraphics, 176, 192);
                drawSpriteAt(wheelX, wheelY, 1, 0, backGraphics, sceneGraphics, 176, 192);
                if ((frameCounter & 1) == 0) {
                    drawSpriteAt(wheelX, wheelY, 0, 0, backGraphics, sceneGraphics, 176, 192);
                }
                // Left and right cycle through the four cars; select goes to track selection, or
                // cup selection in a cup.
                if (easingMode == 1) {
                    if ((buttonState & 0x80) != 0) {
                        nextState = 3;
                    } else if ((buttonState & 1) != 0) {
                        focus--;
                    } else if ((buttonState & 2) != 0) {
                        focus++;
                    } else if ((buttonState & 0x10) != 0) {
                        selectedCar = focus;
                        if (cupMode == 0) {
                            nextState = 7;
                        } else {
                            nextState = 13;
                        }
                    }
                    if (focus < 0) {
                        focus = 3;
                    } else if (focus == 4) {
                        focus = 0;
                    }
                    // A new car re-renders the title, dropping in from above.
                    if (shownSelection != focus) {
                        layoutMode = 0;
                        drawMenuItem(backGraphics, 45 + focus, 0, menuTop, 0, 0, 2147448320, 1, 166);
                    }
                }
            } else if (drawFlag == 7) {
                // track selection
                if (menuReady == 0) {
                    midlet.setSoftKeys(texts[6], texts[7]);
                    menuReady = 1;
                    focus = selectedTrack;
                    layoutMode = 0;
                    // &1 in the title is the track number within its group.
                    labelTexts[0] = null;
                    labelTexts[0] = new StringBuffer().append((focus & 3) + 1);
                    drawMenuItem(backGraphics, 42 + (focus >> 2), 0, menuTop, 0, 0, 2147448320, 1, 166);
                    shakeTicks = 0;
                }
                drawSprite(0, false);
                drawSpriteAt(drawnPositions[0] - (widths[160] >> 1) - 2 - (animTick & 3), drawnPositions[1] + (heights[160] >> 1), 160, 0, backGraphics, sceneGraphics, 176, 192);
                drawSpriteAt(drawnPositions[0] + itemSizes[0] + (widths[160] >> 1) + 2 + (animTick & 3), drawnPositions[1] + (heights[160] >> 1), 159, 0, backGraphics, sceneGraphics, 176,
                        192);
                int lockIcon = -1;
                // A track whose unlockedMask bit is clear gets lock sprite 164 and cannot be
                // chosen.
                if ((unlockedMask & 1 << focus) == 0) {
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
                int space = 192 - (currentPositions[1] + itemSizes[1] + 5 + 5) - heights[174];
                int imageY = currentPositions[1] + itemSizes[1] + 5 + (space >> 1);
                if (easingMode == 0) {
                    imageX = 176 + widths[174] + blendLevel * (imageX - 176 - widths[174]) / 10;
                } else if (easingMode == 2) {
                    imageX -= blendLevel * (imageX - 176 - widths[174]) / 5;
                }
                drawSpriteAt(shakeX + imageX, shakeY + imageY, 174 + (focus >> 2), 0, backGraphics, sceneGraphics, 176, 192);
                if (lockIcon != -1) {
                    drawSpriteAt(shakeY + imageX, shakeX + imageY, lockIcon, 0, backGraphics, sceneGraphics, 176, 192);
                }
                if (easingMode == 1) {
                    if ((buttonState & 0x80) != 0) {
                        nextState = 6;
                    } else if ((buttonState & 1) != 0) {
                        focus--;
                        shakeTicks = 0;
                    } else if ((buttonState & 2) != 0) {
                        focus++;
                        shakeTicks = 0;
                    } else if ((buttonState & 0x10) != 0) {
                        // Choosing a locked track shakes the picture for 10 frames.
                        if (lockIcon == -1) {
                            selectedTrack = focus;
                            nextState = 8;
                        } else {
                            shakeTicks = 10;
                        }
                    }
                    // Focus wraps over the 12 tracks.
                    if (focus < 0) {
                        focus = 11;
                    } else if (focus == 12) {
                        focus = 0;
                    }
                    if (shownSelection != focus) {
                        layoutMode = 0;
                        labelTexts[0] = null;
                        labelTexts[0] = new StringBuffer().append((focus & 3) + 1);
                        drawMenuItem(backGraphics, 42 + (focus >> 2), 0, menuTop, 0, 0, 2147448320, 1, 166);
                    }
                }
            } else if (drawFlag != 26 && drawFlag != 11) {
                // State 21 passes straight to the volume screen.
                if (drawFlag == 21) {
                    nextState = 25;
                } else if (drawFlag == 19) {
                    if (frameCounter == 0) {
                        midlet.setSoftKeys(texts[6], texts[7]);
                    }
                    int choice = drawMenu(backGraphics, 31, 2, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        nextState = 3;
                    } else if ((choice & 0x80) == 0) {
                        focus = choice & 0x7f;
                        nextState = 20;
                    }
                } else if (drawFlag == 25) {
                    // volume setting
                    if (frameCounter == 0) {
                        midlet.setSoftKeys(texts[6], texts[7]);
                        menuMemory[25] = volumeLevel;
                        // With the volume at 0 the music starts at level 1, since playSound
                        // returns for level 0.
                        if (VOLUMES[volumeLevel] == 0) {
                            playSound((byte) 0, 0, 1, -1);
                        } else {
                            playSound((byte) 0, 0, VOLUMES[volumeLevel], -1);
                        }
                        setVolume(0, VOLUMES[volumeLevel]);
                    }
                    int choice = drawMenu(backGraphics, 38, 4, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        setVolume(1, VOLUMES[volumeLevel]);
                        nextState = 3;
                        stopSound(1);
                    } else if ((choice & 0x80) == 0) {
                        volumeLevel = focus;
                        nextState = 3;
                        saveSettings();
                        stopSound(1);
                    } else if (shownSelection != focus) {
                        setVolume(0, VOLUMES[focus & 0x7f]);
                    }
                } else if (drawFlag != 20 && drawFlag != 4) {
                    if (drawFlag == 12) {
                        if (frameCounter == 0) {
                            midlet.setSoftKeys(texts[6], texts[7]);
                        }
                        // Cup in progress: choice 0 picks a car again, 1 shows the standings.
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
                            midlet.setSoftKeys(texts[6], texts[7]);
                        }
                        int choice = drawMenu(backGraphics, 51, cupsUnlocked, 0, 0, 2147448320, 1);
                        if (choice == -1) {
                            nextState = 6;
                        } else if ((choice & 0x80) == 0) {
                            // Starting a cup zeroes points and ranks the chosen car first, then
                            // the others in type order.
                            cupMode = choice + 1;
                            cupRace = 0;
                            for (int car = 0; car < 4; car++) {
                                cupPoints[car] = 0;
                                cupRanking[car] = selectedCar + car & 3;
                            }
                            nextState = 14;
                        }
                    } else if (drawFlag == 14) {
                        // cup standings
                        if (frameCounter == 0) {
                            midlet.setSoftKeys(texts[6], texts[7]);
                        }
                        // Built once: cup title and the race counter &1 = cupRace/3.
                        if (menuReady == 0) {
                            layoutMode = 0;
                            drawMenuItem(backGraphics, 51 + (cupMode - 1), itemCount++, menuTop, 0, 0, 2147448320, 1, 166);
                            layoutMode = 0;
                            labelTexts[0] = null;
                            labelTexts[0] = new StringBuffer().append(cupRace).append("/3");
                            drawMenuItem(backGraphics, 54, itemCount++, menuTop + itemSizes[1] + 5, 0, 0, 2147448320, 1, 166);
                            // Points are added once per race, 4, 2, 1, 0 by place, then the
                            // ranking is bubble-sorted.
                            if (cupRace != 0 && pendingScore == 1) {
                                int points = 4;
                                for (int place = 0; place < 4; place++) {
                                    cupPoints[carState[finishOrder[place] * 19 + 0]] += points;
                                    points >>= 1;
                                }
                                int swapped = 1;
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
                            saveGame();
                        }
                        for (int line = 0; line < itemCount; line++) {
                            drawSprite(line, false);
                        }
                        // Ranking rows start below the second item and follow the slide.
                        int rowY = currentPositions[3] + menuScroll + itemSizes[3] + 5;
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
                            // Points over 9 show a tens digit; otherwise sprite 126 fills the
                            // place.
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
                        int contentHeight = rowY - (menuScroll + 5);
                        // Select runs the next race, or the cup result after the third.
                        if ((buttonState & 0x10) != 0) {
                            if (cupRace != 3) {
                                nextState = 8;
                            } else {
                                nextState = 15;
                            }
                        } else if ((buttonState & 0x80) != 0) {
                            nextState = 3;
                        } else if ((buttonState & 8) != 0) {
                            menuScroll -= 8;
                        } else if ((keyHeld & 8) != 0) {
                            menuScroll -= 2;
                        } else if ((buttonState & 4) != 0) {
                            menuScroll += 8;
                        } else if ((keyHeld & 4) != 0) {
                            menuScroll += 2;
                        }
                        if (menuScroll > 0) {
                            menuScroll = 0;
                        }
                        // Scrolling is limited so the last row stays above y = 192. The upper
                        // limit is applied first, so a table that fits ends at menuScroll = 0.
                        if (menuScroll <= 192 - contentHeight - heights[105]) {
                            menuScroll = 192 - contentHeight - heights[105];
                        }
                    } else if (drawFlag == 15) {
                        // cup result
                        if (frameCounter == 0) {
                            midlet.setSoftKeys(texts[6], null);
                        }
                        int lines = 1;
                        int goldFlag = 0;
                        int bonusFlag = 0;
                        int nextCup = cupMode + 1;
                        int tie = 0;
                        int won = 0;
                        menuMemory[15] = 0;
                        // A win is ranking first or tying with the first.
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
                            // The cup's nibble in unlockedMask: bits 0-2 for a win, bit 3 for a
                            // win without a tie. Cup c plays tracks 4(c-1) to 4(c-1)+2, so bit 3
                            // is the group's fourth track.
                            goldFlag = 7 << (cupMode - 1 << 2);
                            // Winning a lower cup adds the new-cup line.
                            if (cupsUnlocked < nextCup && nextCup <= 3) {
                                labelTexts[lines] = null;
                                labelTexts[lines] = texts[58];
                                lines++;
                            }
                            if (tie == 0) {
                                bonusFlag = 8 << (cupMode - 1 << 2);
                            }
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
                            nextCup = cupsUnlocked;
                        }
                        // The result texts are shown through labelTexts in a menu of that many
                        // items.
                        int choice = drawMenu(backGraphics, 20, lines, 0, 0, 2147448320, 1);
                        if (choice == -1 || (choice & 0x80) == 0) {
                            // Leaving applies the unlocks, ends the cup and saves; winning cup 3
                            // makes nextCup 4, leading to state 18.
                            if (nextCup <= 3 && nextCup > cupsUnlocked) {
                                cupsUnlocked = nextCup;
                            }
                            unlockedMask |= bonusFlag | goldFlag;
                            cupMode = 0;
                            saveGame();
                            if (nextCup == 4) {
                                nextState = 18;
                            } else {
                                nextState = 3;
                            }
                        }
                    } else if (drawFlag == 18) {
                        if (frameCounter == 0) {
                            midlet.setSoftKeys(texts[6], null);
                            backGraphics.setColor(-6314504);
                            backGraphics.fillRect(0, 0, 176, 192);
                            drawSpriteAt(176 - widths[188] >> 1, 192 - heights[188] >> 1, 188, 0, backGraphics, sceneGraphics, 176, 192);
                        }
                        // Any key leaves the final picture.
                        if (buttonState != 0) {
                            nextState = 3;
                        }
                    } else if (drawFlag == 8) {
                        // race briefing
                        if (frameCounter == 0) {
                            midlet.setSoftKeys(texts[4], texts[7]);
                        }
                        if (menuReady == 0) {
                            int top = menuTop;
                            int titleText = 54;
                            itemCount = 0;
                            if (cupMode != 0) {
                                layoutMode = 0;
                                drawMenuItem(backGraphics, 51 + (cupMode - 1), 0, top, 0, 0, 2147448320, 1, 166);
                                top += itemSizes[1] + 5;
                                itemCount++;
                                // In a cup, race r of cup c uses track 4(c-1) + r.
                                selectedTrack = (cupMode - 1 << 2) + cupRace;
                                layoutMode = 0;
                                labelTexts[0] = null;
                                labelTexts[0] = new StringBuffer().append(cupRace + 1).append("/3");
                            } else {
                                layoutMode = 0;
                                labelTexts[0] = null;
                                labelTexts[0] = new StringBuffer().append((selectedTrack & 3) + 1);
                                titleText = 42 + (selectedTrack >> 2);
                            }
                            drawMenuItem(backGraphics, titleText, itemCount, top, 0, 0, 2147448320, 1, 166);
                            itemCount++;
                            menuReady = 1;
                        }
                        int trackX = 88 - widths[174] >> 1;
                        int carX = 264 - widths[105] >> 1;
                        int textBottom = currentPositions[1 + (itemCount - 1 << 1)] + itemSizes[1 + (itemCount - 1 << 1)] + 5;
                        // Track picture and car slide in from opposite sides, centred in the space
                        // below the titles.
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
                        for (int line = 0; line < itemCount; line++) {
                            drawSprite(line, false);
                        }
                        // Back returns to the standings or track selection; any other key starts
                        // the race.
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
                        // The about page, state 4, uses focus 2, text 35.
                        if (drawFlag == 4) {
                            focus = 2;
                        }
                        midlet.setSoftKeys(null, texts[7]);
                    }
                    // A stored focus of -1 makes drawMenu a scroll-only page.
                    menuMemory[drawFlag] = -1;
                    if (drawMenu(backGraphics, 33 + focus, 1, 0, 0, 2147448320, 1) == -1) {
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
                    midlet.setSoftKeys(texts[6], null);
                    // Name entry starts on the new record's track.
                    handleEditInput(playerName, 3);
                    menuMemory[26] = selectedTrack;
                } else {
                    midlet.setSoftKeys(texts[6], null);
                }
                // Centres the name boxes against the car icons.
                int rowOffset = heights[105] - itemSizes[1] >> 1;
                if (menuReady != 0 || easingMode != 0) {
                    int delta = menuScroll - scrollTarget;
                    if (delta != 0) {
                        menuScroll -= delta >> 1;
                    }
                    for (int line = 0; line < itemCount; line++) {
                        drawSprite(line, false);
                    }
                    if (drawFlag == 26) {
                        drawSpriteAt(drawnPositions[0] - (widths[160] >> 1) - 2 - (animTick & 3), drawnPositions[1] + (heights[160] >> 1) + menuScroll, 160, 0, backGraphics, sceneGraphics,
                                176, 192);
                        drawSpriteAt(drawnPositions[0] + itemSizes[0] + (widths[160] >> 1) + 2 + (animTick & 3), drawnPositions[1] + (heights[160] >> 1) + menuScroll, 159, 0, backGraphics,
                                sceneGraphics, 176, 192);
                    }
                    // Draws each used place of the shown table with car icon, name and time; state
                    // 11 has an extra subtitle item, so its rows start at item 2.
                    for (int rank = 0; rank < 5 && recordTimes[prevSelection][rank] != -1; rank++) {
                        int iconX;
                        int iconY;
                        if (drawFlag == 11) {
                            iconX = drawnPositions[rank + 2 << 1] - widths[105];
                            iconY = drawnPositions[1 + (rank + 2 << 1)] + menuScroll - rowOffset;
                            if (rank == insertPos) {
                                iconX -= animTick & 3;
                            }
                        } else {
                            iconX = drawnPositions[rank + 1 << 1] - widths[105];
                            iconY = drawnPositions[1 + (rank + 1 << 1)] + menuScroll - rowOffset;
                        }
                        drawSpriteAt(iconX, iconY, 105 + shownCars[rank], 0, backGraphics, sceneGraphics, 176, 192);
                        if (rank == insertPos && drawFlag == 11) {
                            iconX += animTick & 3;
                        }
                        int nameX = iconX + (widths[105] + 2);
                        int digitX;
                        if (drawFlag == 11) {
                            digitX = nameX + itemSizes[rank + 2 << 1];
                        } else {
                            digitX = nameX + itemSizes[rank + 1 << 1];
                        }
                        if (easingMode == 0) {
                            digitX = 176 + blendLevel * (digitX - 176) / 10;
                        } else if (easingMode == 2) {
                            digitX -= blendLevel * (digitX - 176) / 5;
                        }
                        // Record times use the same 12 ticks per second and clamp as the results,
                        // showing only the first fraction digit.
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
                        // Record tables: left and right change the track, up and down scroll, back
                        // or select go to the main menu.
                        if (drawFlag == 26) {
                            if ((buttonState & 0x80) != 0) {
                                nextState = 3;
                            } else if ((buttonState & 1) != 0) {
                                focus--;
                            } else if ((buttonState & 2) != 0) {
                                focus++;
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
                            // Scroll is limited to keep the last row above 192 and never below 0.
                            if (scrollTarget + currentPositions[1 + (itemCount - 1 << 1)] + itemSizes[1 + (itemCount - 1 << 1)] + 5 < 192) {
                                scrollTarget = 187 - currentPositions[1 + (itemCount - 1 << 1)] - itemSizes[1 + (itemCount - 1 << 1)];
                            }
                            if (scrollTarget > 0) {
                                scrollTarget = 0;
                            }
                            if (focus < 0) {
                                focus = 11;
                            } else if (focus == 12) {
                                focus = 0;
                            }
                            // A new track runs the exit animation back into this same screen, so
                            // the table is rebuilt; the old one is drawn from prevSelection while
                            // it leaves.
                            if (shownSelection != focus) {
                                scrollTarget = 0;
                                menuReady = 0;
                                easingMode = 2;
                                blendLevel = 0;
                                prevSelection = shownSelection;
                                menuMemory[26] = focus;
                            }
                        } else {
                            if ((frameCounter & 2) == 2) {
                                // blinking cursor around the edited character
                                int textWidth = font.stringWidth(editBuffer.toString());
                                int prefixWidth = font.stringWidth(editBuffer.toString().substring(0, cursorPos));
                                // The cursor box sits over the edited character in the centred
                                // name.
                                int cursorX = (itemSizes[2 + insertPos << 1] - textWidth >> 1) + currentPositions[2 + insertPos << 1] + prefixWidth - 1;
                                int cursorY = currentPositions[(2 + insertPos << 1) + 1] + 1 + menuScroll;
                                backGraphics.setColor(-1);
                                backGraphics.drawRect(cursorX, cursorY, font.stringWidth(editBuffer.toString().substring(cursorPos, cursorPos + 1)) + 2,
                                        itemSizes[(2 + insertPos << 1) + 1] - 2);
                            }
                            // The edited row is scrolled into view 2 pixels a frame.
                            if (scrollTarget + currentPositions[1 + (insertPos + 2 << 1)] + itemSizes[1 + (insertPos + 2 << 1)] + 5 > 192) {
                                scrollTarget -= 2;
                            }
                            int edit = handleEditInput(playerName, 3);
                            // Any edit re-renders the name row from editBuffer.
                            if ((edit & 0x80) == 0) {
                                int lineY = currentPositions[3] + itemSizes[3] + (2 + insertPos) * 5 + insertPos * heights[105] + rowOffset;
                                layoutMode = 2;
                                labelTexts[2 + insertPos] = null;
                                labelTexts[2 + insertPos] = editBuffer;
                                drawMenuItem(backGraphics, 22 + insertPos, 2 + insertPos, lineY, 0, 0, 2147448320, 0, 176);
                                int left = 176 - itemSizes[2 + insertPos << 1] - 5 * widths[114] - 2 * widths[124] - widths[105] - 4 >> 1;
                                currentPositions[2 + insertPos << 1] = left + widths[105];
                            }
                            // Confirm or cancel both keep the typed name for the player and the
                            // record, save, and show the table.
                            if (edit == 1 || edit == -1) {
                                playerName[0] = recordNames[focus][insertPos][0] = editBuffer.charAt(0);
                                playerName[1] = recordNames[focus][insertPos][1] = editBuffer.charAt(1);
                                playerName[2] = recordNames[focus][insertPos][2] = editBuffer.charAt(2);
                                saveHighScores();
                                nextState = 26;
                            }
                        }
                    }
                } else {
                    // build the table one line per frame
                    blendLevel = 0;
                    // Building frames: one record row per frame until the table ends or five rows
                    // exist.
                    if (drawFlag == 11) {
                        focus = selectedTrack;
                    } else {
                        focus = menuMemory[26];
                    }
                    prevSelection = focus;
                    menuScroll = 0;
                    scrollTarget = 0;
                    // The first frame adds the title and, for name entry, the subtitle.
                    if (itemCount == 0) {
                        layoutMode = 0;
                        int top = menuTop;
                        labelTexts[0] = null;
                        labelTexts[0] = new StringBuffer().append((focus & 3) + 1);
                        drawMenuItem(backGraphics, 42 + (focus >> 2), itemCount++, top, 0, 0, 2147448320, 1, 166);
                        if (drawFlag == 11) {
                            int subtitleY = top + (itemSizes[1] + 2);
                            drawMenuItem(backGraphics, 55, itemCount++, subtitleY, 0, 0, 2147448320, 1, 166);
                        }
                    } else {
                        int rank = itemCount - 1;
                        if (drawFlag == 11) {
                            rank--;
                        }
                        // An empty place ends the table early.
                        if (recordTimes[focus][rank] != -1) {
                            int lineY;
                            if (drawFlag == 11) {
                                lineY = currentPositions[3] + itemSizes[3] + itemCount * 5 + (itemCount - 2) * heights[105] + rowOffset;
                            } else {
                                lineY = currentPositions[1] + itemSizes[1] + itemCount * 5 + (itemCount - 1) * heights[105] + rowOffset;
                            }
                            layoutMode = 2;
                            labelTexts[itemCount] = null;
                            labelTexts[itemCount] = new StringBuffer().append(recordNames[focus][rank]);
                            drawMenuItem(backGraphics, 20 + itemCount, itemCount, lineY, 0, 0, 2147448320, 0, 176);
                            int left = 176 - itemSizes[itemCount << 1] - 5 * widths[114] - 2 * widths[124] - widths[105] - 4 >> 1;
                            currentPositions[itemCount << 1] = left + widths[105];
                            shownCars[rank] = recordCars[focus][rank];
                            itemCount++;
                            if (rank == 4) {
                                menuReady = 1;
                            }
                        } else {
                            menuReady = 1;
                        }
                    }
                }
            }
            // Header line and sprite 172 go on top of the screen's content.
            if (drawFlag != 1 && drawFlag != 2 && drawFlag != 18) {
                backGraphics.setColor(-16777216);
                backGraphics.drawLine(0, heights[165] + headerOffset + 1, 176, heights[165] + headerOffset + 1);
                drawSpriteAt(88, headerOffset + 1, 172, 0, backGraphics, sceneGraphics, 176, 192);
                // During slide-out the scroll halves toward 0; at step 5 the next screen starts
                // with a random slide edge 0 to 3.
                if (easingMode == 2) {
                    menuScroll >>= 1;
                    if (blendLevel == 5) {
                        menuScroll = 0;
                        menuReady = 0;
                        previousState = drawFlag;
                        drawFlag = nextState;
                        blendLevel = 0;
                        easingMode = 0;
                        itemCount = 0;
                        layoutMode = visualRandom.nextInt() % 4;
                        if (layoutMode < 0) {
                            layoutMode = -layoutMode;
                        }
                    }
                }
            }
            // Keeps music 0 going in menus while volume is on, except in states 1, 23, 24 and 25.
            if (volumeLevel != 0 && drawFlag != 1 && drawFlag != 23 && drawFlag != 25 && drawFlag != 24 && getPlayerState(0) != 400) {
                stopSound(0);
                playSound((byte) 0, 0, VOLUMES[volumeLevel], 1);
            }
            // soft key labels
            if ((midlet.rightSoftKey != null || midlet.leftSoftKey != null) && frameCounter == 0) {
                backGraphics.setColor(-1);
                backGraphics.setClip(0, 192, 176, 208);
                backGraphics.fillRect(0, 192, 176, 16);
                backGraphics.setColor(0);
                // Soft-key labels are drawn only on a screen's first frame and persist outside the
                // clip.
                font = Font.getFont(0, 0, 8);
                backGraphics.setFont(font);
                if (midlet.rightSoftKey != null) {
                    backGraphics.drawString(midlet.rightSoftKey.toString(), 174, 194, 24);
                }
                if (midlet.leftSoftKey != null) {
                    backGraphics.drawString(midlet.leftSoftKey.toString(), 2, 194, 20);
                }
            }
            // One step of the item animation per menu frame.
            blendLevel++;
            // Starting a race frees the menu images; coming back from the pause menu keeps the
            // race as it was.
            if (drawFlag == 0) {
                stopSound(0);
                backBuffer = null;
                System.gc();
                midlet.setSoftKeys(texts[0], null);
                releaseImages();
                if (previousState != 9) {
                    pendingState = 0;
                    loadLevel(selectedTrack, selectedCar);
                    // frameCounter -1 becomes 0 at the next paint's increment.
                    frameCounter = -1;
                }
            } else if (nextState != drawFlag) {
                // A requested change starts the slide-out and remembers the focus for this screen;
                // states 2 and 18 switch at once.
                if (drawFlag != 2 && drawFlag != 18) {
                    prevSelection = focus;
                    menuMemory[drawFlag] = focus;
                    if (easingMode != 2) {
                        easingMode = 2;
                        blendLevel = 0;
                    }
                } else {
                    menuReady = 0;
                    drawFlag = nextState;
                    blendLevel = 0;
                    easingMode = 0;
                    itemCount = 0;
                    layoutMode = visualRandom.nextInt() % 4;
                    if (layoutMode < 0) {
                        layoutMode = -layoutMode;
                    }
                }
            } else if (focus != shownSelection) {
                prevSelection = shownSelection;
                shownSelection = focus;
            }
        }
        backGraphics = null;
        sceneGraphics = null;
        // Tells the midlet the frame is done.
        midlet.repainting = 0;
    }

    /**
     * Rebuilds the five players that hideNotify released.
     */
    protected void showNotify() {
        try {
            loadPlayer((byte) 0, 0);
            loadPlayer((byte) 1, 1);
            loadPlayer((byte) 2, 1);
            loadPlayer((byte) 3, 0);
            loadPlayer((byte) 4, 0);
        } catch (Exception ignored) {}
    }

}
