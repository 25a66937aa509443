package game;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs game.GameMidlet the way the phone's host does, in MicroEmulator's headless emulator in
 * this JVM, with its record store in files under a temporary home folder, and presses its keys.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static File home;

    final GameMidlet midlet;
    final GameCanvas canvas;

    private Phone(GameMidlet midlet) {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
    }

    /** Starts the MIDlet with an empty record store. */
    static Phone start() throws Exception {
        if (home == null) {
            System.setProperty("java.awt.headless", "true");
            home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
        }
        File[] suites = new File(home, ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                stores[j].delete();
            }
        }
        return launch();
    }

    /** Ends this MIDlet and starts it again on the same record store. */
    Phone restart() throws Exception {
        stop();
        return launch();
    }

    private static Phone launch() throws Exception {
        final Object before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "game.GameMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) || MIDletBridge.getCurrentMIDlet() == before) {
            if (System.currentTimeMillis() > end) {
                fail("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        final Phone phone = new Phone((GameMidlet) MIDletBridge.getCurrentMIDlet());
        phone.until("the game to be shown", 10, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return phone.canvas.isShown();
            }
        });
        Thread.sleep(500);
        if (phone.canvas.paused) {
            // The emulator, started again in this JVM, can hide the new canvas for a moment while
            // it starts: the game then shows its pause screen, which waits for a key.
            phone.press(FIRE);
        }
        return phone;
    }

    /** Ends the MIDlet's loop, as its exit does, and waits until the host's launcher is shown. */
    void stop() throws Exception {
        midlet.state = 0;
        until("the MIDlet to be destroyed", 10, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return MIDletBridge.getCurrentMIDlet() != midlet && MIDletBridge.getCurrentMIDlet() != null;
            }
        });
        // runs once the display events queued before it, the launcher's screen among them, are done
        final boolean[] settled = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                settled[0] = true;
            }
        });
        until("the launcher's screen", 10, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return settled[0];
            }
        });
    }

    void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(120);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    void hold(int key, long millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
    }

    String screen() {
        GameCanvas c = canvas;
        return "drawFlag " + c.drawFlag + ", nextState " + c.nextState + ", easingMode " + c.easingMode
                + ", focus " + c.focus + ", itemCount " + c.itemCount + ", paused " + c.paused
                + ", frameTick " + c.frameTick + ", playerFinished " + c.playerFinished
                + ", finishedCount " + c.finishedCount + ", soft keys " + midlet.leftSoftKey + " / " + midlet.rightSoftKey;
    }

    void until(String what, int seconds, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen: " + screen());
            }
            Thread.sleep(30);
        }
    }

    /** Waits until screen `flag` is shown and has finished sliding in, so it takes keys. */
    void at(final int flag) throws Exception {
        until("screen " + flag, 20, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return canvas.drawFlag == flag && canvas.easingMode == 1;
            }
        });
    }

    /** Moves the menu focus down to `item` and selects it with the left soft key. */
    void choose(final int item) throws Exception {
        while (canvas.focus != item) {
            final int was = canvas.focus;
            press(DOWN);
            until("the focus to move", 5, new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return canvas.focus != was;
                }
            });
        }
        press(LEFT_SOFT);
    }

    /** From the start: splash and title to the main menu. */
    void toMainMenu() throws Exception {
        until("the title", 20, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return canvas.drawFlag == 2 && canvas.pendingState == 2 && canvas.frameCounter > 0;
            }
        });
        press(FIRE);
        at(3);
    }

    /** Leaves the briefing with the game's own driver steering car 0, and waits for the lights. */
    void startRace() throws Exception {
        at(8);
        canvas.playerFlag = 1;
        press(FIRE);
        until("the race clock", 30, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return canvas.drawFlag == 0 && canvas.playerFinished == 0 && canvas.frameTick > 48;
            }
        });
    }

    /** Waits until car 0 has crossed the line after its third lap. */
    void finishRace() throws Exception {
        until("car 0 to finish", 180, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return canvas.playerFinished == 1;
            }
        });
    }
}
