/*
 * Plays missions to their end through the game's own key and display handling, then checks what
 * follows a win or a loss: the saved mission number, the record store, the name prompt, the
 * high-score table and the menu. Each test opens a scene with play, which expects sceneState 3
 * before a key press and 4 after. Next, destroy calls addHealth(-1000) on the chosen kinds of
 * actor, and win waits for state 6 and presses past it. The helpers share the scene field, so
 * enterName works only after play has set it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MissionEndTest extends GameTest {

    /**
     * Set by play to the object driver.action() returns; enterName sends the name box's command to
     * it.
     */
    private Object scene;

    /**
     * Widens whatever Number sceneState holds to int, so the int comparisons hold whatever its
     * declared width.
     */
    private int state() throws Exception {
        return ((Number) driver.getStatic("MissionScene", "sceneState")).intValue();
    }

    /**
     * Each test therefore starts with the mission running: state 3 before the 53 press and state 4
     * after it.
     */
    private void play(String label) throws Exception {
        driver.toMenu().open(label);
        scene = driver.action();
        assertEquals(3, state());
        driver.press(53);
        assertEquals(4, state());
    }

    /** Pauses, hurts every actor of these kinds past its hit points, and plays on. */
    private void destroy(int... kinds) throws Exception {
        // The -7 presses before and after the loop bracket the health changes; MissionTest shows
        // this key moving sceneState from 4 to 5 and back.
        driver.press(-7);
        for (Object actor : (Object[]) driver.getStatic("MissionScene", "allSprites")) {
            int kind = ((Number) GameDriver.get(actor, "kind")).intValue();
            // Each actor is checked against every listed kind; a kind listed twice would call
            // addHealth twice on the same actor.
            for (int k : kinds) {
                if (k == kind) {
                    // Passed as a short, so the reflective call receives a Short argument.
                    GameDriver.call(actor, "addHealth", (short) -1000);
                }
            }
        }
        driver.press(-7);
    }

    private void win(int... kinds) throws Exception {
        destroy(kinds);
        // The scene reaches state 6 on a later tick, not at once, so the test polls; paint renders
        // that state once before 53 moves past it.
        GameDriver.waitFor("the mission won", () -> state() == 6);
        driver.paint();
        driver.press(53);
    }

    private TextBox nameBox() throws Exception {
        // The name prompt shows up after a delay, so this polls the emulator's current Displayable
        // until it is a TextBox before casting it.
        GameDriver.waitFor("the name box", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof TextBox);
        return (TextBox) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    private void enterName(String name) throws Exception {
        TextBox box = nameBox();
        box.setString(name);
        // Submits the box by calling the scene's commandAction directly with a null Command,
        // rather than pressing a soft key.
        GameDriver.call(scene, "commandAction", null, box);
    }

    @Test
    public void nikBriefsTheMissionAndAKeyStartsIt() throws Exception {
        driver.toMenu().open("New Game");
        assertEquals(3, state());
        // The first briefing line must begin with a speaker prefix.
        String[] lines = (String[]) GameDriver.get(driver.action(), "lines");
        assertTrue(lines[0].startsWith("Nik:"));
        driver.paint();
        // Key 48 also starts the mission from state 3, and gaugeTimer begins at 0.
        driver.press(48);
        assertEquals(4, state());
        assertEquals(0, ((Number) driver.getStatic("MissionScene", "gaugeTimer")).intValue());
    }

    @Test
    public void aWonMissionSavesTheNextOneForLoadGame() throws Exception {
        play("New Game");
        // Destroying kinds 11–14, 20 and 30 wins the first mission; mission becomes 1 and record 1
        // of store Mission holds that 1 in its first byte.
        win(11, 12, 13, 14, 20, 30);
        assertEquals((byte) 1, GameDriver.get(driver.game, "mission"));
        byte[] saved = (byte[]) GameDriver.call(driver.type("RecordStoreHelper"), "readRecord", "Mission", 1);
        assertEquals(1, saved[0]);
        // An empty name still passes the prompt and leads to the next briefing: state 3 with
        // levelIndex 1.
        enterName("");
        assertEquals(3, state());
        assertEquals(1, ((Number) driver.getStatic("MissionScene", "levelIndex")).intValue());
        driver.press(53);
        // -6 leaves for the menu; Load Game then reads levelIndex 1 back.
        driver.press(-6);
        driver.open("Load Game");
        assertEquals(1, ((Number) driver.getStatic("MissionScene", "levelIndex")).intValue());
    }

    @Test
    public void aLostMissionReturnsToTheMenuAndStaysSaved() throws Exception {
        play("New Game");
        // Kind 0 is the player's actor (MissionTest's Load Game asserts this), so its destruction
        // loses the mission as state 7.
        destroy(0);
        GameDriver.waitFor("the mission lost", () -> state() == 7);
        driver.paint();
        driver.press(53);
        // A loss returns to screen 3 with New Game first rather than Resume Game, and the saved
        // mission stays 0.
        assertEquals(3, driver.screen());
        assertEquals("New Game", ((String[]) GameDriver.get(driver.action(), "items"))[0]);
        assertEquals((byte) 0, GameDriver.get(driver.game, "mission"));
        driver.open("Load Game");
        assertEquals(0, ((Number) driver.getStatic("MissionScene", "levelIndex")).intValue());
    }

    @Test
    public void aNewBestScoreIsNamedAndShownOnTheHighScoreTable() throws Exception {
        play("New Game");
        win(11, 12, 13, 14, 20, 30);
        short score = (Short) GameDriver.get(scene, "score");
        assertTrue(score > 0);
        enterName("Ann");
        driver.press(53);
        driver.press(-6);
        driver.open("High Score");
        assertEquals("Ann", ((String[]) GameDriver.get(driver.action(), "items"))[0]);
        assertEquals(score, ((short[]) GameDriver.get(driver.game, "scores"))[0]);
        driver.paint();
    }

    @Test
    public void aLowerScoreLeavesTheTableAsItWas() throws Exception {
        // Seeds slot 0 with 30000, which this win does not beat, so no name prompt appears and the
        // game itself stays the current display.
        GameDriver.call(driver.game, "saveHighScore", (byte) 0, "Best", (short) 30000);
        play("New Game");
        win(11, 12, 13, 14, 20, 30);
        assertSame(driver.game, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        assertEquals(3, state());
        assertEquals("Best", ((String[]) GameDriver.get(driver.game, "names"))[0]);
        assertEquals((short) 30000, ((short[]) GameDriver.get(driver.game, "scores"))[0]);
    }

    @Test
    public void theCampMissionNeedsTheCampDestroyed() throws Exception {
        GameDriver.set(driver.game, "mission", (byte) 1);
        play("Load Game");
        destroy(11, 12, 13, 14, 20, 30);
        // On mission 1 the listed kinds only bring destroyedKind30 to 2; three ticks later the
        // scene is still in state 4, so kind 52 must go too.
        GameDriver.waitFor("the guns destroyed", () -> ((Number) driver.getStatic("MissionScene", "destroyedKind30")).intValue() == 2);
        driver.ticks(3);
        assertEquals(4, state());
        win(52);
        enterName("Cam");
        assertEquals(2, ((Number) driver.getStatic("MissionScene", "levelIndex")).intValue());
    }

    @Test
    public void theRescueFailsWhenAnAlliedTankIsLost() throws Exception {
        GameDriver.set(driver.game, "mission", (byte) 2);
        play("Load Game");
        // Destroying kind 10 on mission 2 loses it, and the saved mission stays 2.
        destroy(10);
        GameDriver.waitFor("the mission lost", () -> state() == 7);
        assertEquals((byte) 2, GameDriver.get(driver.game, "mission"));
    }

    @Test
    public void afterTheSeventhMissionTheGameSaysSoAndReturnsToTheMenu() throws Exception {
        // With mission 6 the name prompt leads to sceneState 8 instead of 3, and 53 then returns
        // to menu screen 3 without a Resume Game entry.
        GameDriver.set(driver.game, "mission", (byte) 6);
        play("Load Game");
        win(52);
        enterName("Vic");
        assertEquals(8, state());
        driver.paint();
        driver.press(53);
        assertEquals(3, driver.screen());
        assertFalse(((String[]) GameDriver.get(driver.action(), "items"))[0].equals("Resume Game"));
    }
}
