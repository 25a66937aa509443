/*
 * Drives the main menu's entries with key presses through Phone, checking the canvas's fields once
 * each screen has settled. Each test starts from a fresh MIDlet on an empty record store, set up
 * by PhoneTest. It then reaches the main menu through toMainMenu before choosing entries by index.
 * Screens are told apart by their drawFlag number and take keys once Phone.at sees easingMode 1.
 * One test restarts the MIDlet on the same record store to show that a setting survives.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs, driven with the phone's keys. */
public class MenusTest extends PhoneTest {

    @Test
    public void startShowsSplashTitleAndMainMenuWithSoftKeys() throws Exception {
        // Right after start the canvas is already on screen 1; the wait adds that this screen has
        // drawn at least one frame.
        assertEquals(1, canvas.drawFlag);
        phone.until("the splash to be drawn", 10, () -> canvas.drawFlag == 1 && canvas.frameCounter > 0);
        phone.toMainMenu();
        // The main menu has seven entries, the last being the exit that choose(6) selects below,
        // with focus on the first.
        assertEquals(7, canvas.itemCount);
        assertEquals(0, canvas.focus);
        // assertSame checks that the soft keys hold the very objects from the canvas's text table,
        // not equal copies.
        assertSame(canvas.texts[6], phone.midlet.leftSoftKey);
        assertSame(canvas.texts[7], phone.midlet.rightSoftKey);
    }

    @Test
    public void recordsScreenMovesBetweenTracks() throws Exception {
        phone.toMainMenu();
        // Track 12's table, index 11, gets two times, so its screen lays out 3 items against the 1
        // of the empty track 1.
        canvas.recordTimes[11][0] = 1000;
        canvas.recordTimes[11][1] = 2000;
        phone.choose(2);
        phone.at(26);
        phone.until("the empty table of track 1", 10, () -> canvas.menuReady == 1);
        assertEquals(0, canvas.focus);
        assertEquals(1, canvas.itemCount);
        // LEFT from track 1 wraps round to index 11; polling menuReady and easingMode with
        // prevSelection waits until the new table is laid out and still.
        phone.press(Phone.LEFT);
        phone.until("the table of track 12", 10,
                () -> canvas.prevSelection == 11 && canvas.menuReady == 1 && canvas.easingMode == 1);
        assertEquals(3, canvas.itemCount);
        phone.press(Phone.RIGHT);
        phone.until("track 1 again", 10, () -> canvas.prevSelection == 0 && canvas.menuReady == 1 && canvas.easingMode == 1);
        assertEquals(1, canvas.itemCount);
        phone.press(Phone.RIGHT_SOFT);
        phone.at(3);
    }

    @Test
    public void volumeChosenInTheSoundMenuIsKeptAfterARestart() throws Exception {
        phone.toMainMenu();
        phone.choose(3);
        phone.at(25);
        // The sound menu opens with the focus on the current volume, so choose(3) moves down from
        // there.
        assertEquals(canvas.volumeLevel, canvas.focus);
        phone.choose(3);
        phone.at(3);
        assertEquals(3, canvas.volumeLevel);
        // restart keeps the record store files, so volume 3 must have been saved and read back;
        // the new Phone's canvas is read because the old field points at the ended MIDlet's
        // canvas.
        phone = phone.restart();
        assertEquals(3, phone.canvas.volumeLevel);
    }

    @Test
    public void helpPagesAndAboutPageShowTheirTexts() throws Exception {
        phone.toMainMenu();
        phone.choose(4);
        phone.at(19);
        phone.choose(0);
        String controls = page(20);
        phone.press(Phone.RIGHT_SOFT);
        phone.at(19);
        phone.choose(1);
        String race = page(20);
        phone.press(Phone.RIGHT_SOFT);
        phone.at(19);
        phone.press(Phone.RIGHT_SOFT);
        phone.at(3);
        phone.choose(5);
        String about = page(4);
        phone.press(Phone.RIGHT_SOFT);
        phone.at(3);
        // three different texts give three different label sizes
        assertNotEquals(controls, race);
        assertNotEquals(race, about);
        assertNotEquals(controls, about);
    }

    /** The size of the one label a page lays out. */
    private String page(int flag) throws Exception {
        phone.at(flag);
        assertEquals(1, canvas.itemCount);
        // A help or about page has its one label and no focusable item, which focus -1 shows.
        assertEquals(-1, canvas.focus);
        // The label's width and height, joined as in "120x40", tell the texts apart without
        // reading the screen.
        return canvas.itemSizes[0] + "x" + canvas.itemSizes[1];
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        phone.toMainMenu();
        phone.choose(6);
        // Exit leaves the bridge pointing at some other MIDlet, the launcher, which is all this
        // wait can see.
        phone.until("the MIDlet to be destroyed", 10, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        phone.stop();
        assertEquals(0, phone.midlet.state);
    }

    @Test
    public void hiddenGameShowsThePauseScreenAndGoesOnAfterAKey() throws Exception {
        phone.toMainMenu();
        // A Form shown in place of the canvas hides it; the game reacts by setting paused.
        phone.midlet.display.setCurrent(new Form("call"));
        phone.until("the game to pause", 10, () -> canvas.paused);
        phone.midlet.display.setCurrent(canvas);
        phone.until("the canvas to be shown", 10, () -> canvas.isShown());
        // A second after the canvas is back the game is still paused on screen 3, so only a key
        // resumes it.
        Thread.sleep(1000);
        assertTrue("the pause screen waits for a key", canvas.paused);
        assertEquals(3, canvas.drawFlag);
        phone.press(Phone.FIRE);
        phone.until("the game to go on", 10, () -> !canvas.paused);
        phone.at(3);
        // animTick must pass this count by more than five frames, showing the menu animates again
        // rather than just that paused cleared.
        int frames = canvas.animTick;
        phone.until("the menu to be animated again", 10, () -> canvas.animTick > frames + 5);
    }
}
