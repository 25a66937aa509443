/*
 * Plays the race modes end to end with key presses: a single race, the in-race pause menu, a
 * record time with its name entry, a three-race cup across a restart and a locked track. Each test
 * begins at the main menu through its @Before method, which JUnit runs after PhoneTest's
 * startPhone. Phone.startRace sets playerFlag so that the game's own driver steers car 0, and
 * finishRace waits until it has crossed the line after its third lap. No steering keys are
 * pressed. Tests that restart the MIDlet reassign both phone and canvas, since the old canvas
 * belongs to the ended MIDlet.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The race jobs, driven with the phone's keys; the game's own driver steers car 0. */
public class RacesTest extends PhoneTest {

    @Before
    public void toMainMenu() throws Exception {
        phone.toMainMenu();
    }

    /** Main menu to the briefing of the default track 2 with the car `car`. */
    private void toBriefing(int car) throws Exception {
        phone.choose(0);
        phone.at(6);
        // Each RIGHT moves the car focus one on from car 0; the wait makes sure every press took
        // effect before the choice is confirmed.
        for (int i = 0; i < car; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.until("the car", 5, () -> canvas.focus == car);
        phone.press(Phone.LEFT_SOFT);
        phone.at(7);
        // The left soft key on screen 7 keeps the track focused by default and opens the briefing,
        // screen 8.
        assertEquals(car, canvas.selectedCar);
        phone.press(Phone.LEFT_SOFT);
        phone.at(8);
    }

    @Test
    public void singleRaceGoesFromCarChoiceThroughThreeLapsToTheResults() throws Exception {
        phone.choose(0);
        phone.at(6);
        // the stat bars grow to the focused car's stats
        phone.until("the stat bars", 5, () -> canvas.barValues[0] == canvas.carStats[0]);
        phone.press(Phone.RIGHT);
        // One RIGHT focuses the second car, whose first stat sits at carStats[3], three entries
        // after the first car's.
        phone.until("the bars of car 2", 5, () -> canvas.barValues[0] == canvas.carStats[3]);
        phone.press(Phone.LEFT_SOFT);
        phone.at(7);
        // The track screen opens with focus 1, the default track.
        assertEquals(1, canvas.focus);
        phone.press(Phone.LEFT_SOFT);
        phone.at(8);
        phone.startRace();
        assertSame(canvas.texts[0], phone.midlet.leftSoftKey);
        assertEquals(1, canvas.selectedCar);
        assertEquals(1, canvas.carState[0]);
        phone.finishRace();
        // Car 0's distance in carState[8] counts a lap as the track's segment count shifted left
        // 16; with 40 segments a lap is 2,621,440, and three laps give a quotient of 3.
        int lap = canvas.trackData.length << 16;
        assertEquals(3, canvas.carState[8] / lap);
        // All four cars must be in before FIRE leaves the results.
        phone.until("the rival cars to finish", 60, () -> canvas.finishedCount == 4);
        phone.press(Phone.FIRE);
        // the first time on a track is a record: name entry, then the records screen
        phone.at(11);
        // The left soft key accepts the name and shows the records screen, 26; the right soft key
        // goes back to the menu.
        phone.press(Phone.LEFT_SOFT);
        phone.at(26);
        phone.press(Phone.RIGHT_SOFT);
        phone.at(3);
    }

    @Test
    public void pauseMenuGoesOnWithTheRaceOrLeavesIt() throws Exception {
        toBriefing(0);
        phone.startRace();
        // Holding the left soft key for 200 ms opens the pause menu, screen 9, with two entries:
        // going on and leaving.
        phone.hold(Phone.LEFT_SOFT, 200);
        phone.at(9);
        assertEquals(2, canvas.itemCount);
        int tick = canvas.frameTick;
        int distance = canvas.carState[8];
        phone.choose(0);
        // More than 12 frames past the paused tick, together with a larger distance, shows the
        // race moved on from where it stopped.
        phone.until("the race again", 10, () -> canvas.drawFlag == 0 && canvas.frameTick > tick + 12);
        assertTrue("the race was not started again", canvas.carState[8] > distance);
        phone.hold(Phone.LEFT_SOFT, 200);
        phone.at(9);
        phone.choose(1);
        phone.at(3);
    }

    @Test
    public void bestTimeGoesInItsPlaceIsNamedKeptAndShown() throws Exception {
        toBriefing(0);
        // table is the game's own array for track index 1, so the asserts below see its insert.
        // With times 1 and 100000 in slots 0 and 1, the race time can only land in slot 1, pushing
        // 100000 to slot 2; -1 marks an empty slot.
        int[] table = canvas.recordTimes[1];
        table[0] = 1;
        table[1] = 100000;
        phone.startRace();
        phone.finishRace();
        // carState[18] holds car 0's finishing time, the value the insert uses.
        int time = canvas.carState[18];
        phone.press(Phone.FIRE);
        phone.at(11);
        assertEquals(1, canvas.insertPos);
        assertEquals(1, table[0]);
        assertEquals(time, table[1]);
        assertEquals(100000, table[2]);
        assertEquals(-1, table[3]);
        // Multi-tap from "...": '2' writes A, a second '2' turns it into B, '3' moves on and
        // writes D, RIGHT moves to the last place and UP turns its '.' into A, giving "BDA".
        phone.press('2');
        phone.press('2');
        phone.press('3');
        phone.press(Phone.RIGHT);
        phone.press(Phone.UP);
        phone.until("the name", 5, () -> canvas.editBuffer.toString().equals("BDA"));
        phone.press(Phone.LEFT_SOFT);
        phone.at(26);
        phone.until("the table", 10, () -> canvas.menuReady == 1);
        // Focus 1 marks the row of the new time.
        assertEquals(1, canvas.focus);
        assertEquals("title and three times", 4, canvas.itemCount);
        assertEquals("BDA", canvas.labelTexts[2].toString());

        phone = phone.restart();
        canvas = phone.canvas;
        phone.toMainMenu();
        assertEquals(time, canvas.recordTimes[1][1]);
        // The name entered is kept both in the table and as playerName, and recordCars keeps the
        // car used, 0.
        assertEquals("BDA", new String(canvas.recordNames[1][1]));
        assertEquals("BDA", new String(canvas.playerName));
        assertEquals(0, canvas.recordCars[1][1]);
    }

    @Test
    public void cupIsRacedScoredSavedContinuedAndWon() throws Exception {
        phone.choose(1);
        phone.at(6);
        // The same car screen serves the cup, with cupMode 1; the next left soft key opens the cup
        // choice, screen 13.
        assertEquals(1, canvas.cupMode);
        phone.press(Phone.LEFT_SOFT);
        phone.at(13);
        assertEquals("one cup open", 1, canvas.itemCount);
        phone.press(Phone.LEFT_SOFT);
        phone.at(14);
        assertEquals(0, canvas.cupRace);
        phone.press(Phone.LEFT_SOFT);
        race(0);
        phone.press(Phone.FIRE);
        phone.at(14);
        assertEquals(1, canvas.cupRace);
        int[] points = canvas.cupPoints.clone();
        // The four places score 4, 2, 1 and 0, so any race hands out 7 points in all.
        assertEquals(4 + 2 + 1, points[0] + points[1] + points[2] + points[3]);

        phone = phone.restart();
        canvas = phone.canvas;
        phone.toMainMenu();
        // After the restart the cup entry leads to screen 12, whose second entry continues the
        // saved cup at race 1 with its points.
        phone.choose(1);
        phone.at(12);
        phone.choose(1);
        phone.at(14);
        assertEquals(1, canvas.cupRace);
        assertEquals(points[0], canvas.cupPoints[0]);
        phone.press(Phone.LEFT_SOFT);
        race(1);
        phone.press(Phone.FIRE);
        phone.at(14);
        phone.press(Phone.LEFT_SOFT);
        race(2);
        phone.press(Phone.FIRE);
        phone.at(14);
        assertEquals(3, canvas.cupRace);
        phone.press(Phone.LEFT_SOFT);
        phone.at(15);
        assertEquals("the player's car leads the standings", 0, canvas.cupRanking[0]);
        assertSame(canvas.texts[57], canvas.labelTexts[0]);
        assertSame(canvas.texts[58], canvas.labelTexts[1]);
        phone.press(Phone.LEFT_SOFT);
        phone.at(3);
        assertEquals(0, canvas.cupMode);
        // Winning cup 1 raises cupsUnlocked to 2 and sets bit 8 of the mask, the fourth track.
        assertEquals(2, canvas.cupsUnlocked);
        assertEquals("bonus track 4 opened", 8, canvas.unlockedMask & 8);
    }

    /**
     * Cup races take the tracks in order 0, 1 and 2, which selectedTrack shows once each race has
     * begun.
     */
    private void race(int track) throws Exception {
        phone.startRace();
        assertEquals(track, canvas.selectedTrack);
        phone.finishRace();
    }

    @Test
    public void lockedTrackCannotBeChosen() throws Exception {
        phone.choose(0);
        phone.at(6);
        phone.press(Phone.LEFT_SOFT);
        phone.at(7);
        // Two RIGHTs move the focus from 1 to 3, a track that is locked on a fresh store.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.until("track 4", 5, () -> canvas.focus == 3);
        phone.press(Phone.LEFT_SOFT);
        phone.until("the preview to shake", 5, () -> canvas.shakeTicks > 0);
        // A second's wait shows that choosing the locked track only shakes the preview: the screen
        // stays 7 and selectedTrack 1.
        Thread.sleep(1000);
        assertEquals(7, canvas.drawFlag);
        assertEquals(1, canvas.selectedTrack);
        phone.press(Phone.LEFT);
        phone.until("track 3", 5, () -> canvas.focus == 2);
        phone.press(Phone.LEFT_SOFT);
        phone.at(8);
        assertEquals(2, canvas.selectedTrack);
    }
}
