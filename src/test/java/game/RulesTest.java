/*
 * Checks single rules of GameCanvas directly: track mirroring, record insertion, result order, cup
 * scoring and unlocks, checks on saved records, name entry and wrapped text. The emulator starts
 * once per class only so that a GameMidlet exists to build canvases; each test then gets a fresh
 * canvas with init called. A screen is run by setting drawFlag and the state fields to its number
 * and calling paint on an offscreen 176 by 208 image, so a test steps the game frame by frame with
 * no timing. Some fields used, such as labelTexts and font, are static and so shared by every
 * canvas.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, each through the game's own methods on a canvas of its own: the
 * emulator runs, but the MIDlet's loop is ended so that nothing else paints.
 */
public class RulesTest {

    static GameMidlet midlet;
    GameCanvas canvas;
    /**
     * The Graphics of a mutable image, so paint can run without the display.
     */
    Graphics screen = Image.createImage(176, 208).getGraphics();

    @BeforeClass
    public static void startEmulator() throws Exception {
        Phone phone = Phone.start();
        phone.stop();
        // Only the stopped MIDlet instance is kept, as the owner each new canvas is built with.
        midlet = phone.midlet;
    }

    @Before
    public void newCanvas() {
        canvas = new GameCanvas(midlet);
        canvas.init();
    }

    /** One paint of screen `flag`, as its first frame. */
    private void paint(int flag) {
        // flag goes into all three state fields and previousState is 0, so paint sees screen flag
        // as current with no change pending; frameCounter -1 makes the paint run it as its first
        // frame.
        canvas.drawFlag = (byte) flag;
        canvas.nextState = (byte) flag;
        canvas.pendingState = (byte) flag;
        canvas.previousState = 0;
        canvas.frameCounter = -1;
        canvas.paint(screen);
    }

    // ---- tracks

    @Test
    public void mirroredTracksReverseSegmentsNegateCurvesSwapSidesAndMirrorEvents() {
        // Pairs of a plain track and its mirror; the mirror of pair {4, 3} is track 4, whose flags
        // are fixed instead of mirrored.
        int[][] pairs = {{4, 3}, {6, 7}, {10, 11}};
        for (int[] pair : pairs) {
            canvas.loadLevel(pair[0], 0);
            byte[] curves = canvas.trackData;
            byte[] flags = canvas.segmentFlags;
            int[] events = canvas.eventList;
            canvas.loadLevel(pair[1], 0);
            int n = curves.length;
            assertEquals(n, canvas.trackData.length);
            assertEquals(events.length, canvas.eventList.length);
            for (int i = 0; i < n; i++) {
                // Segment i of the mirror is segment n-1-i of the plain track with its curve
                // negated; with n 50, a curve of 3 at segment 49 becomes -3 at segment 0.
                assertEquals(-curves[n - 1 - i], canvas.trackData[i]);
                int plain = flags[n - 1 - i];
                int mirrored = canvas.segmentFlags[i];
                if (pair[1] == 3) {
                    assertEquals("track 4 has fixed flags", 82, mirrored);
                } else {
                    // Flags keep a 3-bit value per side in bits 0-2 and 5-7, which swap places,
                    // while the surface bits, mask 0x18, stay.
                    assertEquals("right side from the left", plain >> 5 & 7, mirrored & 7);
                    assertEquals("left side from the right", plain & 7, mirrored >> 5 & 7);
                    assertEquals("surface", plain & 0x18, mirrored & 0x18);
                }
            }
            // Events are pairs of a position and a packed word; the list is reversed by pairs, so
            // the pair at e lands at length-2-e.
            for (int e = 0; e < events.length; e += 2) {
                int m = events.length - 2 - e;
                // Positions count 256 per segment, so position p maps to n*256-p; with n 50,
                // position 1000 becomes 11800.
                assertEquals(n * 256 - events[e], canvas.eventList[m]);
                int word = events[e + 1];
                int mirroredWord = canvas.eventList[m + 1];
                assertEquals(word & 0xffffff, mirroredWord & 0xffffff);
                // The top byte is a signed x; boost strips also keep a width in bits 8-15, and
                // every other type counts as width 0. So x 10 with width 20 becomes -30, while a
                // plain x of 10 becomes -10.
                int x = word >> 24;
                int width = (word >> 16 & 0xff) == GameCanvas.TYPE_BOOST ? word >> 8 & 0xff : 0;
                assertEquals("the strip covers the mirrored road", -(x + width), mirroredWord >> 24);
            }
        }
        canvas.loadLevel(3, 0);
        assertEquals("track 4 always has sky 1", 103, canvas.backdropImage);
    }

    // ---- records

    private int[] insert(int[] table, int time) {
        // Runs the results screen, 10, outside a cup on track slot 5 with car 0's time in
        // carState[18], and returns the table the game then holds; the table is cloned in, so the
        // caller's literal stays untouched.
        canvas.cupMode = 0;
        canvas.selectedTrack = 5;
        canvas.recordTimes[5] = table.clone();
        canvas.carState = new int[228];
        canvas.carState[18] = time;
        paint(10);
        return canvas.recordTimes[5];
    }

    @Test
    public void aTimeGoesBehindEqualTimesIntoAFreeOrSlowerSlotAndTheSlowestDrops() {
        // 200 ties with slots 1 and 2 and goes behind them into slot 3; 300 moves down and 400
        // drops off.
        assertArrayEquals(new int[] {100, 200, 200, 200, 300}, insert(new int[] {100, 200, 200, 300, 400}, 200));
        assertEquals(3, canvas.insertPos);
        assertEquals("name entry", 11, canvas.drawFlag);
        assertArrayEquals(new int[] {99, 100, 200, 200, 300}, insert(new int[] {100, 200, 200, 300, 400}, 99));
        assertEquals(0, canvas.insertPos);
        // A free slot, -1, counts as slower than any time, so 150 takes slot 1 and the free slots
        // stay free.
        assertArrayEquals(new int[] {100, 150, -1, -1, -1}, insert(new int[] {100, -1, -1, -1, -1}, 150));
        assertEquals(1, canvas.insertPos);
        // 500 is slower than all five full slots: insertPos becomes the table's length, 5, and the
        // game skips name entry.
        insert(new int[] {100, 200, 200, 300, 400}, 500);
        assertEquals("no place", 5, canvas.insertPos);
        assertEquals("back to the menu", 3, canvas.drawFlag);
    }

    // ---- results and cups

    @Test
    public void skippedResultsPlaceTheCarsStillRacingByTheirDistance() {
        // Car 0 has finished first and cars 1 to 3 are still racing, at 2, 2.5 and 2.25 laps. FIRE
        // after the finish skips to the results and places them by distance: car 2 second at place
        // index 1, car 3 third, car 1 last at 3.
        canvas.loadLevel(0, 0);
        int lap = canvas.trackData.length << 16;
        canvas.playerFinished = 1;
        canvas.finishedCount = 1;
        canvas.finishOrder[0] = 0;
        canvas.carState[17] = 0;
        // Each car takes 19 ints of carState: field 8 is its distance, field 17 its place.
        canvas.carState[1 * 19 + 8] = 2 * lap;
        canvas.carState[2 * 19 + 8] = 2 * lap + lap / 2;
        canvas.carState[3 * 19 + 8] = 2 * lap + lap / 4;
        canvas.raceOrder = new int[] {0, 2, 3, 1};
        canvas.frameTick = 100;
        canvas.keyPressed(Phone.FIRE);
        paint(0);
        assertArrayEquals(new int[] {0, 2, 3, 1}, canvas.finishOrder);
        assertEquals(1, canvas.carState[2 * 19 + 17]);
        assertEquals(3, canvas.carState[1 * 19 + 17]);
        assertEquals("the results", 10, canvas.drawFlag);
    }

    @Test
    public void cupPlacesScoreByCarKindAndTiesKeepTheirOrder() {
        canvas.loadLevel(0, 2);
        canvas.cupMode = 1;
        canvas.cupRace = 1;
        canvas.pendingScore = 1;
        canvas.cupPoints = new int[] {2, 0, 0, 0};
        canvas.cupRanking = new int[] {3, 2, 1, 0};
        // slots 0-3 hold kinds 2, 3, 0 and 1, and finish in the order 3, 2, 0, 1
        canvas.finishOrder = new int[] {3, 2, 0, 1};
        paint(14);
        // Places score 4, 2, 1 and 0 by kind: kind 1 gets 4, kind 0 gets 2 on top of its 2, and
        // kind 2 gets 1. Points by kind are thus {4, 4, 1, 0}.
        assertArrayEquals(new int[] {4, 4, 1, 0}, canvas.cupPoints);
        // The ranking is sorted by points from the previous one, {3, 2, 1, 0}, where kind 1 came
        // before kind 0, so the tie at 4 keeps 1 first.
        assertArrayEquals("kinds 1 and 0 tie and keep their order", new int[] {1, 0, 2, 3}, canvas.cupRanking);
        assertEquals(0, canvas.pendingScore);
        // pendingScore was cleared by the first paint, so a second paint adds nothing.
        paint(14);
        assertArrayEquals("scored once", new int[] {4, 4, 1, 0}, canvas.cupPoints);
    }

    /** The first frames of the cup result for the player's car 0, the standings sorted as given. */
    private void cupResult(int cup, int[] points, int... ranking) {
        // cupsUnlocked equals the cup played, so a win raises it by one; mask 7 has only the first
        // three tracks open. The ten further paints run the screen past its first frame before its
        // labels are read.
        canvas.cupMode = cup;
        canvas.selectedCar = 0;
        canvas.cupsUnlocked = cup;
        canvas.unlockedMask = 7;
        canvas.cupPoints = points;
        canvas.cupRanking = ranking;
        canvas.easingMode = 1;
        paint(15);
        for (int frame = 0; frame < 10; frame++) {
            canvas.paint(screen);
        }
    }

    /** The player leaves the cup result, which applies its unlocks. */
    private void leave() {
        // A paint follows both the press and the release, so the screen sees the key go down and
        // then up.
        canvas.keyPressed(Phone.LEFT_SOFT);
        canvas.paint(screen);
        canvas.keyReleased(Phone.LEFT_SOFT);
        canvas.paint(screen);
    }

    @Test
    public void wonCupOpensTheNextCupItsTracksAndABonusTrackUnlessTied() {
        // With 9 points against 5 the player wins: cup 2 opens and bit 8, the bonus track, turns
        // mask 7 into 0xf.
        cupResult(1, new int[] {9, 5, 3, 2}, 0, 1, 2, 3);
        assertSame(canvas.texts[57], canvas.labelTexts[0]);
        assertSame(canvas.texts[58], canvas.labelTexts[1]);
        assertSame("cup 1's tracks are open already", canvas.texts[60], canvas.labelTexts[2]);
        leave();
        assertEquals(2, canvas.cupsUnlocked);
        assertEquals(0xf, canvas.unlockedMask);
        assertEquals(0, canvas.cupMode);

        // At 7 points each the player, ranked second, still wins: cup 3 and its tracks, 0x70,
        // open, but the bonus bit is not set.
        cupResult(2, new int[] {7, 7, 3, 2}, 1, 0, 2, 3);
        assertSame(canvas.texts[59], canvas.labelTexts[2]);
        leave();
        assertEquals(3, canvas.cupsUnlocked);
        assertEquals("tied: no bonus track", 0x77, canvas.unlockedMask);

        // At 5 against 7 the cup is lost: the label changes and nothing more is unlocked.
        cupResult(3, new int[] {5, 7, 3, 2}, 1, 0, 2, 3);
        assertSame(canvas.texts[56], canvas.labelTexts[0]);
        leave();
        assertEquals(3, canvas.cupsUnlocked);
        assertEquals(7, canvas.unlockedMask);
        assertEquals("lost: back to the menu", 3, canvas.nextState);

        cupResult(3, new int[] {9, 7, 3, 2}, 0, 1, 2, 3);
        leave();
        assertEquals("the last cup won: the ending", 18, canvas.nextState);
    }

    // ---- saved records

    @Test
    public void savedRecordsAreReadOnlyWithTheLengthTheirSaveWrites() {
        // Each save writes one record, and checkSaves returns a bit for each record that reads
        // back valid, 7 when all three do.
        canvas.volumeLevel = 3;
        canvas.saveSettings();
        canvas.recordTimes[0][0] = 500;
        canvas.saveHighScores();
        canvas.cupMode = 2;
        canvas.saveGame();
        assertEquals(7, canvas.checkSaves());

        // S1 and S2 are replaced by records of other sizes, each led by an int; only bit 0 stays,
        // which the loads below show is S0, the settings.
        byte[] record = new byte[487];
        GameCanvas.writeInt(486, record, 0);
        GameCanvas.saveRecord("S1", 0, 487, record);
        GameCanvas.writeInt(31, record, 0);
        GameCanvas.saveRecord("S2", 0, 32, record);
        assertEquals(1, canvas.checkSaves());
        // Rejected records leave the fields at their defaults: -1 for an empty time, 0 for
        // cupMode.
        canvas.loadHighScores();
        assertEquals(-1, canvas.recordTimes[0][0]);
        canvas.loadGame();
        assertEquals(0, canvas.cupMode);
        canvas.loadSettings();
        assertEquals(3, canvas.volumeLevel);

        GameCanvas.writeInt(10, record, 0);
        // A 9-byte S0 is rejected too, so loadSettings keeps the default volume 1.
        GameCanvas.saveRecord("S0", 0, 9, record);
        assertEquals(0, canvas.checkSaves());
        canvas.loadSettings();
        assertEquals("the default, not the record's 0", 1, canvas.volumeLevel);
    }

    // ---- name entry

    private int key(int code) {
        // handleEditInput reads buttonState as well as the pressed key, so buttonState is 1 only
        // for that one call. The result is what the edit reports for this key.
        canvas.keyPressed(code);
        canvas.buttonState = 1;
        int result = canvas.handleEditInput(canvas.playerName, 3);
        canvas.buttonState = 0;
        canvas.keyReleased(code);
        return result;
    }

    private void startEditing() {
        // The call at frameCounter 0 sets the edit up, as the "..." buffer shows; later calls run
        // from frameCounter 1.
        canvas.frameCounter = 0;
        canvas.handleEditInput(canvas.playerName, 3);
        canvas.frameCounter = 1;
    }

    @Test
    public void nameEntryCyclesLettersAndMovesTheCursorWithinTheName() {
        startEditing();
        assertEquals("...", canvas.editBuffer.toString());
        // UP turns '.' into A and DOWN wraps A round to Z; LEFT stops at place 0 and RIGHT at
        // place 2.
        key(Phone.UP);
        assertEquals("A..", canvas.editBuffer.toString());
        key(Phone.DOWN);
        assertEquals("Z..", canvas.editBuffer.toString());
        key(Phone.UP);
        assertEquals("A..", canvas.editBuffer.toString());
        key(Phone.LEFT);
        assertEquals(0, canvas.cursorPos);
        key(Phone.RIGHT);
        key(Phone.RIGHT);
        key(Phone.RIGHT);
        assertEquals(2, canvas.cursorPos);
        key(Phone.DOWN);
        assertEquals("A.Z", canvas.editBuffer.toString());
        // '#' and the right soft key give -1; '*', the left soft key and FIRE give 1.
        assertEquals(-1, key('#'));
        assertEquals(1, key('*'));
        assertEquals(-1, key(Phone.RIGHT_SOFT));
        assertEquals(1, key(Phone.LEFT_SOFT));
        assertEquals(1, key(Phone.FIRE));
    }

    @Test
    public void multiTapCyclesAKeysLettersAndMovesOnWithAnotherKeyOrAPause() {
        startEditing();
        // Repeated '2' cycles A, B, C and the digit 2, then wraps to A; a different key moves on
        // and writes its first letter.
        key('2');
        assertEquals("A..", canvas.editBuffer.toString());
        key('2');
        key('2');
        key('2');
        assertEquals("2..", canvas.editBuffer.toString());
        key('2');
        assertEquals("wraps", "A..", canvas.editBuffer.toString());
        key('3');
        assertEquals("AD.", canvas.editBuffer.toString());
        key('3');
        assertEquals("AE.", canvas.editBuffer.toString());
        // Sixteen frames with no key make the call return 128 and move the cursor to the next
        // place.
        canvas.frameCounter += 16;
        assertEquals(128, canvas.handleEditInput(canvas.playerName, 3));
        assertEquals("a pause moves on", 2, canvas.cursorPos);
        key('4');
        assertEquals("AEG", canvas.editBuffer.toString());
        // LEFT moves back to place 1, so '5' writes J there; '6' moves on to place 2 and '7' is
        // written in place as P, since the cursor cannot pass the end.
        key(Phone.LEFT);
        key('5');
        assertEquals("after another key the letter is written in place", "AJG", canvas.editBuffer.toString());
        key('6');
        key('7');
        assertEquals("the cursor stops at the end", "AJP", canvas.editBuffer.toString());
    }

    // ---- text

    @Test
    public void wrappedTextInsertsLabelsBreaksLinesAndWrapsAtTheWidth() {
        // "&n" inserts labelTexts[n-1], and inserted text is expanded again, so "&2" gives "&1C"
        // and then "ABC"; '|' breaks the line. "X&2|Y" thus lays out "XABC" and "Y" at 10 each.
        GameCanvas.labelTexts[0] = new StringBuffer("AB");
        GameCanvas.labelTexts[1] = new StringBuffer("&1C");
        int height = GameCanvas.drawWrappedText(new StringBuffer("X&2|Y"), null, 0, 0, 20, 0, 0, 0, 10, 166, 0, 0, 0);
        assertEquals("two lines", 20, height);
        assertEquals("the widest line", GameCanvas.font.stringWidth("XABC"), GameCanvas.widestLineWidth);

        int four = GameCanvas.font.stringWidth("MMMM");
        // At a width of four M's, ten M's wrap into lines of 4, 4 and 2 letters, 3 lines of 10.
        height = GameCanvas.drawWrappedText(new StringBuffer("MMMMMMMMMM"), null, 0, 0, 20, 0, 0, 0, 10, four, 0, 0, 0);
        assertEquals("4 + 4 + 2 letters", 30, height);
        assertEquals(four, GameCanvas.widestLineWidth);

        // With y 100 and the option set to 2, the two lines, 20 high, are centred on y, and the
        // end 110 is returned.
        int end = GameCanvas.drawWrappedText(new StringBuffer("A|B"), screen, 0, 100, 20, 0, 0, 0, 10, 166, 0, 2, 0);
        assertEquals("centred on y: drawn from 90 to 110", 110, end);
    }
}
