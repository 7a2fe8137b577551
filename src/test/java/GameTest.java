import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;

/** Boots the game before each test and ends it after, unless the test ended it. */
public abstract class GameTest {

    protected GameDriver driver;

    @Before
    public void boot() throws Exception {
        driver = new GameDriver();
    }

    @After
    public void exit() throws Exception {
        // A test that exits the game leaves another MIDlet current, so exit only while the game's
        // MIDlet still runs.
        if (running()) {
            driver.exit();
        }
    }

    protected static boolean running() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("TanksMIDlet");
    }
}
