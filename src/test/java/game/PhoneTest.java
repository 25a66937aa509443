package game;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;

/** A test that starts the MIDlet with an empty record store and ends it afterwards. */
public abstract class PhoneTest {

    Phone phone;
    GameCanvas canvas;

    @Before
    public void startPhone() throws Exception {
        phone = Phone.start();
        canvas = phone.canvas;
    }

    @After
    public void stopPhone() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == phone.midlet) {
            phone.stop();
        }
    }
}
