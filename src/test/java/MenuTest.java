/*
 * Exercises the game's menus through GameDriver: the startup sound question, the logo and Press
 * Any Key screens, moving through and leaving the main menu, settings, the high score table,
 * instructions, the about page, and values that outlive one game object. Screens are checked by
 * number: 0 is the sound question, 1 the logo, 2 Press Any Key, 3 the main menu, 4 Settings, 6
 * Instructions and 7 About.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameTest {

    private boolean soundOn() throws Exception {
        return (Boolean) GameDriver.call(driver.type("Music"), "isSoundOn");
    }

    @Test
    public void startAsksForSoundThenShowsLogoPressAnyKeyAndMenu() throws Exception {
        assertEquals(0, driver.screen());
        driver.paint();
        driver.press(-6);
        // Soft key -6 answers yes, and the logo, screen 1, follows at once.
        assertTrue(soundOn());
        assertEquals(1, driver.screen());
        driver.paint();
        GameDriver.waitFor("Press Any Key", () -> driver.screen() == 2);
        driver.paint();
        driver.press(50);
        assertEquals(3, driver.screen());
        driver.paint();
    }

    @Test
    public void noToSoundTurnsItOff() throws Exception {
        driver.press(-7);
        assertFalse(soundOn());
        assertEquals(1, driver.screen());
    }

    @Test
    public void mainMenuMovesOpensAndExits() throws Exception {
        driver.toMenu();
        Object menu = driver.action();
        assertEquals("New Game", ((String[]) GameDriver.get(menu, "items"))[0]);
        // Both down codes, -2 and 56, move one item each, so the selection reaches item 2.
        driver.press(-2);
        driver.press(56);
        assertEquals(2, GameDriver.get(menu, "selected"));
        // Three up presses from item 2 leave item 0 selected.
        driver.press(-1);
        driver.press(50);
        driver.press(50);
        assertEquals(0, GameDriver.get(menu, "selected"));
        driver.press(-2);
        driver.press(-2);
        // From item 0, two downs and -5 open screen 5. Key -7 returns to the menu, and -7 on the
        // menu ends the MIDlet.
        driver.press(-5);
        assertEquals(5, driver.screen());
        driver.press(-7);
        assertEquals(3, driver.screen());
        driver.paint();
        driver.press(-7);
        assertFalse(running());
    }

    @Test
    public void settingsToggleAndApplyOnReturn() throws Exception {
        driver.toMenu(-6).open("Settings");
        assertEquals(4, driver.screen());
        Object settings = driver.action();
        String[] items = (String[]) GameDriver.get(settings, "items");
        assertEquals("Sound On", items[0]);
        assertEquals("Vibration On", items[1]);
        // Key 5 toggles Sound, -2 moves to Vibration and -6 toggles it. The labels change in the
        // same items array at once, but sound stays on until -7 returns to the menu.
        driver.press(53);
        driver.press(-2);
        driver.press(-6);
        driver.paint();
        assertEquals("Sound Off", items[0]);
        assertEquals("Vibration Off", items[1]);
        assertTrue(soundOn());
        driver.press(-7);
        assertEquals(3, driver.screen());
        assertFalse(soundOn());
        assertFalse((Boolean) GameDriver.call(driver.type("Music"), "isVibrationOn"));
        // Counting starts only after vibration is off, so the single expected call must come from
        // switching it back on.
        AtomicInteger vibrations = GameDriver.countVibrations();
        driver.open("Settings");
        driver.press(-2);
        driver.press(53);
        assertEquals("Vibration On", ((String[]) GameDriver.get(driver.action(), "items"))[1]);
        assertEquals(1, vibrations.get());
    }

    @Test
    public void highScoreListsTheSevenMissionsFromRmsAndScrolls() throws Exception {
        GameDriver.call(driver.game, "saveHighScore", (byte) 6, "Nik", (short) 420);
        driver.toMenu().open("High Score");
        Object table = driver.action();
        String[] names = (String[]) GameDriver.get(table, "items");
        assertEquals(7, names.length);
        assertEquals("Nik", names[6]);
        driver.paint();
        // The table shows half of boxStep rows, so ten presses past the end leave selected at 7
        // minus that count, its last scroll position.
        int visible = ((Number) driver.getStatic("GameScreen", "boxStep")).intValue() >> 1;
        for (int i = 0; i < 10; i++) {
            driver.press(-2);
        }
        assertEquals(7 - visible, GameDriver.get(table, "selected"));
        driver.paint();
    }

    @Test
    public void instructionsWrapAndScrollThenReturn() throws Exception {
        driver.toMenu().open("Instructions");
        assertEquals(6, driver.screen());
        Object page = driver.action();
        String[] lines = (String[]) GameDriver.get(page, "items");
        Object font = driver.getStatic("GameScreen", "fontLarge");
        int width = ((Number) driver.getStatic("GameScreen", "boxWidth")).intValue();
        for (String line : lines) {
            // Each wrapped line must fit boxWidth as measured by the same large font that wrapped
            // it.
            assertTrue(line, (Integer) GameDriver.call(font, "stringWidth", line) <= width);
        }
        assertTrue(lines.length > 20);
        driver.press(56);
        driver.press(-2);
        assertEquals(2, GameDriver.get(page, "selected"));
        driver.paint();
        driver.press(-7);
        assertEquals(3, driver.screen());
    }

    @Test
    public void aboutShowsTheManifestVersion() throws Exception {
        driver.toMenu().open("About");
        assertEquals(7, driver.screen());
        String[] lines = (String[]) GameDriver.get(driver.action(), "items");
        assertEquals("Ironleaf Studio", lines[0]);
        assertEquals("V.1.0.0", lines[2]);
        driver.paint();
        driver.press(-7);
        assertEquals(3, driver.screen());
    }

    @Test
    public void scoresMissionAndDifficultyAreKeptAcrossStarts() throws Exception {
        // The first game object writes each value, and a newly built object reads it back;
        // stopping the new object's timer keeps its loop from running alongside the first.
        GameDriver.call(driver.game, "saveHighScore", (byte) 2, "Ann", (short) 321);
        GameDriver.call(driver.game.getClass(), "saveMission", (byte) 4);
        GameDriver.call(driver.game, "setDifficulty", (byte) 2);
        Object again = driver.game.getClass().getConstructors()[0].newInstance(
            MIDletBridge.getCurrentMIDlet(), (byte) 0, (short) 176, (short) 208);
        GameDriver.call(GameDriver.get(again, "timer"), "setRunning", false);
        assertEquals("Ann", ((String[]) GameDriver.get(again, "names"))[2]);
        assertEquals((short) 321, ((short[]) GameDriver.get(again, "scores"))[2]);
        assertEquals((byte) 4, GameDriver.get(again, "mission"));
        assertEquals((byte) 2, GameDriver.get(again, "difficulty"));
    }
}
