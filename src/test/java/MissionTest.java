/*
 * Checks play inside a running mission by pressing keys and reading scene and player fields:
 * driving into a wall, shooting a gun, turning the turret, pausing, leaving and resuming, loading
 * a saved mission, shot impacts, damage and vibration, sound priority and the grenade gauge. play
 * answers the sound prompt, checks which screen the menu entry lands on, caches the scene and its
 * player, and presses 35 to leave the briefing. Movement and shots advance on game ticks, not on
 * the key press, so most checks poll with GameDriver.waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MissionTest extends GameTest {

    private Object scene;
    private Object player;

    private void play(String label, int screen) throws Exception {
        // The sound prompt is answered with -7 unless a caller passes -6, as the sound test does.
        play(label, screen, -7);
    }

    private void play(String label, int screen, int soundAnswer) throws Exception {
        driver.toMenu(soundAnswer).open(label);
        assertEquals(screen, driver.screen());
        scene = driver.action();
        // The player is read once; later checks read its fields again by reflection on every poll.
        player = GameDriver.get(scene, "player");
        driver.press(35);
    }

    private int value(Object target, String name) throws Exception {
        return ((Number) GameDriver.get(target, name)).intValue();
    }

    private int scene(String name) throws Exception {
        return ((Number) driver.getStatic("MissionScene", name)).intValue();
    }

    @Test
    public void newGameDrivesTheTankUntilAWallStopsIt() throws Exception {
        // New Game lands on screen 8; Load Game lands on 9.
        play("New Game", 8);
        assertEquals(0, scene("levelIndex"));
        assertEquals(4, scene("sceneState"));
        int startX = value(player, "posX");
        driver.hold(52);
        // Holding 52 lowers posX until it stops at 26 facing 9; five more ticks leave it at 26, so
        // a wall stopped it rather than a slow frame.
        GameDriver.waitFor("the wall", () -> value(player, "posX") == 26);
        assertEquals(9, value(player, "facing"));
        driver.ticks(5);
        assertEquals(26, value(player, "posX"));
        assertTrue(startX > 26);
        driver.release(52);
        // After release the tank's state settles at 1.
        GameDriver.waitFor("the tank to stop", () -> value(player, "state") == 1);
        driver.paint();
    }

    @Test
    public void bulletsDestroyTheGunAheadAndCountIt() throws Exception {
        play("New Game", 8);
        Object gun = null;
        // Keeps the last kind-30 actor found in allSprites as the target.
        for (Object actor : (Object[]) driver.getStatic("MissionScene", "allSprites")) {
            if (value(actor, "kind") == 30) {
                gun = actor;
            }
        }
        Object target = gun;
        int hitPoints = value(gun, "health");
        // Fires 53 only while player.ready is true, so no press is wasted, and polls until
        // destroyedKind30 reaches 1.
        GameDriver.waitFor("the gun destroyed", () -> {
            if ((Boolean) GameDriver.get(player, "ready")) {
                driver.press(53);
            }
            return scene("destroyedKind30") == 1;
        });
        assertTrue(value(target, "health") <= 0 && hitPoints > 0);
        // A destroyed actor ends with health at or below 0 and state 7 or higher.
        assertTrue(value(target, "state") >= 7);
    }

    @Test
    public void theTurretTurnsBothWays() throws Exception {
        play("New Game", 8);
        // 51 turns phase forward to 1 and 49 back to 0; 55 turns back again and wraps from 0 to
        // 11, while facing stays 0.
        driver.press(51);
        GameDriver.waitFor("a clockwise turn", () -> value(player, "phase") == 1);
        driver.press(49);
        GameDriver.waitFor("an anti-clockwise turn", () -> value(player, "phase") == 0);
        driver.press(55);
        GameDriver.waitFor("an anti-clockwise turn", () -> value(player, "phase") == 11);
        assertEquals(0, value(player, "facing"));
    }

    @Test
    public void pauseFreezesTheSceneUntilResumed() throws Exception {
        play("New Game", 8);
        driver.hold(54);
        // Holding 54 raises posX; the tank must pass 130 before the pause so that a frozen
        // position can be told apart.
        GameDriver.waitFor("the tank to move", () -> value(player, "posX") > 130);
        // -7 toggles sceneState between 4 and 5, and twenty ticks in state 5 leave posX unchanged.
        driver.press(-7);
        assertEquals(5, scene("sceneState"));
        int x = value(player, "posX");
        driver.ticks(20);
        assertEquals(x, value(player, "posX"));
        driver.paint();
        driver.press(-7);
        assertEquals(4, scene("sceneState"));
        GameDriver.waitFor("the tank to move again", () -> value(player, "posX") > x);
        driver.release(54);
    }

    @Test
    public void backToTitleThenResumeGameCarriesOn() throws Exception {
        play("New Game", 8);
        driver.hold(54);
        GameDriver.waitFor("the tank to move", () -> value(player, "posX") > 140);
        driver.release(54);
        // -6 goes to menu screen 3 with game mode 3 and Resume Game first; 53 picks it and brings
        // back the same scene object, still in state 4, with posX kept.
        driver.press(-6);
        assertEquals(3, driver.screen());
        assertEquals(3, value(driver.game, "mode"));
        int x = value(player, "posX");
        assertEquals("Resume Game", ((String[]) GameDriver.get(driver.action(), "items"))[0]);
        driver.press(53);
        assertEquals(8, driver.screen());
        assertSame(scene, driver.action());
        assertEquals(4, scene("sceneState"));
        assertEquals(x, value(player, "posX"));
    }

    @Test
    public void loadGameStartsTheSavedMission() throws Exception {
        // Setting mission before Load Game chooses the level, so levelIndex becomes 3.
        GameDriver.set(driver.game, "mission", (byte) 3);
        play("Load Game", 9);
        assertEquals(3, scene("levelIndex"));
        assertEquals(0, value(player, "kind"));
        driver.paint();
    }

    @Test
    public void aShotStopsAtAWall() throws Exception {
        play("New Game", 8);
        // Three presses of 57 turn phase to 1, 2 and 3; each turn is awaited before the next
        // press.
        for (int i = 0; i < 3; i++) {
            driver.press(57);
            int phase = i + 1;
            GameDriver.waitFor("the turret to turn", () -> value(player, "phase") == phase);
        }
        driver.press(53);
        GameDriver.waitFor("the shot", () -> scene("shotCount") == 1);
        GameDriver.waitFor("the shot to stop", () -> scene("shotCount") == 0);
        // The impact point effectX[0] must lie from 11*18 = 198 up to, but not including,
        // mapWidthPx.
        int impactX = ((short[]) driver.getStatic("MissionScene", "effectX"))[0];
        assertTrue(impactX >= 11 * 18 && impactX < scene("mapWidthPx"));
    }

    @Test
    public void enemyShotsHurtThePlayerAndVibrateOnlyWhileVibrationIsOn() throws Exception {
        play("New Game", 8);
        AtomicInteger vibrations = GameDriver.countVibrations();
        // Shots are spawned while paused. From the two checks, the shot spawned with true costs 15
        // health each time and the one with false costs none; only the first true hit vibrates,
        // because setVibration(false) is called in between.
        driver.press(-7);
        int hitPoints = value(player, "health");
        Class<?> type = driver.type("MissionScene");
        int x = value(player, "posX");
        int y = value(player, "posY");
        GameDriver.call(type, "spawnShot", (byte) 0, x, y - 12, (short) 6, false);
        GameDriver.call(type, "spawnShot", (byte) 3, x, y - 12, (short) 6, true);
        driver.press(-7);
        GameDriver.waitFor("the shots to land", () -> scene("shotCount") == 0);
        assertEquals(hitPoints - 15, value(player, "health"));
        assertEquals(1, vibrations.get());
        GameDriver.call(driver.type("Music"), "setVibration", false);
        driver.press(-7);
        GameDriver.call(type, "spawnShot", (byte) 3, x, y - 12, (short) 6, true);
        driver.press(-7);
        GameDriver.waitFor("the shot to land", () -> scene("shotCount") == 0);
        assertEquals(hitPoints - 30, value(player, "health"));
        assertEquals(1, vibrations.get());
    }

    @Test
    public void soundOnEffectsAreLetThroughDuringTheMission() throws Exception {
        play("New Game", 8, -6);
        driver.press(53);
        GameDriver.waitFor("the shot", () -> scene("shotCount") == 1);
        // After the -6 sound answer, a shot during the mission leaves missionPriority equal to
        // maxPriority.
        assertEquals(driver.getStatic("GameScreen", "missionPriority"), driver.getStatic("GameScreen", "maxPriority"));
    }

    @Test
    public void theGrenadeWaitsForAFullBar() throws Exception {
        play("New Game", 8);
        // 48 throws a grenade and starts gaugeTimer; pressing 48 again while it is above 0 must
        // not put the player in state 5, and once it drains to 0 a third press starts it again.
        driver.press(48);
        GameDriver.waitFor("the grenade", () -> scene("gaugeTimer") > 0);
        GameDriver.waitFor("the tank to be ready", () -> (Boolean) GameDriver.get(player, "ready"));
        driver.press(48);
        driver.ticks(2);
        assertNotEquals(5, value(player, "state"));
        GameDriver.waitFor("a full bar", () -> scene("gaugeTimer") == 0);
        driver.press(48);
        GameDriver.waitFor("a second grenade", () -> scene("gaugeTimer") > 0);
    }
}
