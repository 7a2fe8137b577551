/*
 * Runs one tank mission. loadLevel builds the actors from GameScreen's step tables and shows the
 * briefing page. resume advances one tick of play: it steers the player and the enemies, updates
 * the actors, moves shots and effects, refills the grenade gauge and checks the objective. paint
 * draws either a text page or the scrolled map with its actors, shots, effects and status bar, and
 * sceneState decides which branch paint takes and how onPress reads keys. Shots and effects live
 * in parallel arrays of 48 slots, and a slot is freed by moving the last entry into it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MissionScene implements GameAction, CommandListener {

   /**
    * Kept in posY order by sortSprites, so paint draws actors lower on the map over those above
    * them.
    */
   public static Actor[] allSprites = new Actor[0];
   public static byte levelIndex;
   // 3 Nik's briefing, 4 the mission played, 5 paused, 6 won, 7 lost, 8 all seven missions won
   public static byte sceneState;
   /**
    * One byte per 18-pixel tile, row by row; a non-zero byte stops shots (see isWall).
    */
   public static byte[] wallMask;
   public static int mapWidthPx;
   public static int mapHeightPx;
   public static int moveStartX;
   public static int moveStartY;
   public static short gaugeTimer;
   public static byte weaponLevel;
   /**
    * Width in pixels of the grenade bar, 0 to 60, recomputed by updateGauge.
    */
   private static short gaugeFill;
   public static short destroyedKind11;
   public static short destroyedKind12;
   public static short destroyedKind13;
   public static short destroyedKind14;
   public static short destroyedKind30;
   public static short destroyedKind20;
   private static final String[] SOFT_KEYS = {null, "Back", "OK"};
   /**
    * Divisor of gaugeTimer in updateGauge, indexed by weaponLevel, which updateEffects keeps
    * between 0 and 2.
    */
   private static final short[] GAUGE_TIME = {100, 60, 30};
   // by shot type: damage, speed in pixels a tick
   private static final byte[] DAMAGE = {5, 40, 5, 15, 25, 20};
   private static final byte[] SHOT_SPEED = {8, 6, 8, 6, 6, 7};
   private static final int MAX = 48;
   private static byte shotCount;
   private static final byte[] shotType = new byte[MAX];
   private static final byte[] shotDir = new byte[MAX];
   private static final short[] shotX = new short[MAX];
   private static final short[] shotY = new short[MAX];
   private static final boolean[] shotFromEnemy = new boolean[MAX];
   // effects and the items that destroyed actors leave (effectItem -1 for a plain effect)
   private static byte effectCount;
   private static final byte[] effectAnim = new byte[MAX];
   private static final byte[] effectItem = new byte[MAX];
   private static final byte[][] effectFrame = new byte[MAX][2];
   private static final short[] effectX = new short[MAX];
   private static final short[] effectY = new short[MAX];
   // each mission's objective: 0 destroy the enemy's forces, 1 destroy the opponent's camp,
   // 2 rescue the Allied Force (destroy the enemy's forces while every allied tank lives)
   private static final byte[] OBJECTIVES = {0, 1, 2, 0, 1, 2, 1};
   private static final String[] BRIEFINGS = {
      "Nik: Enemy tanks and soldiers hold the valley ahead. Destroy all of the enemy's forces.",
      "Nik: The opponent's camp lies beyond the guns to the north. Destroy the camp.",
      "Nik: The Allied Force is trapped behind enemy lines. Destroy every enemy around them: the Allied Force must come through alive.",
      "Nik: Heavy tanks guard the crossing. Destroy all of the enemy's forces.",
      "Nik: A second camp supplies the front. Break through its guns and destroy the camp.",
      "Nik: Allied tanks are surrounded again. Rescue them: destroy the enemy, and lose no allied tank.",
      "Nik: This is the opponent's main camp. Destroy both of its camps and the war is won."};
   private final GameScreen game;
   private Actor player;
   private short tick;
   private short enemyTotal;
   private short score;
   private String title;
   private String[] lines;
   private TextBox nameBox;
   /**
    * The last key onPress stored during play, with -9999 meaning none; keyDown tells steerPlayer
    * whether that key is still held.
    */
   private int heldKey = -9999;
   private boolean keyDown;

   public MissionScene(GameScreen game) {
      this.game = game;
   }

   public final void start() {
      GameScreen.maxPriority = -1;
      // Mode 2 keeps the running mission and only turns a pause (5) back into play (4). Mode 1
      // loads the saved game.mission, and any other mode starts again from mission 0.
      if(game.mode != 2) {
         loadLevel(game.mode == 1 ? game.mission : 0);
      } else if(sceneState == 5) {
         sceneState = 4;
      }
      pause();
   }

   private void loadLevel(byte level) {
      levelIndex = level;
      int stage = GameScreen.levelStage[level];
      int width = GameScreen.stageWidth[stage];
      // Tiles are 18 pixels square, so a stage 40 tiles wide is 720 pixels wide.
      mapWidthPx = width * 18;
      mapHeightPx = GameScreen.stageHeight[stage] * 18;
      wallMask = GameScreen.bitmaps[GameScreen.levelMask[level]];
      destroyedKind11 = destroyedKind12 = destroyedKind13 = destroyedKind14 = destroyedKind30 = destroyedKind20 = 0;
      shotCount = 0;
      effectCount = 0;
      enemyTotal = 0;
      int first = GameScreen.stepStarts[level];
      // The level's actors are the step entries from stepStarts[level] up to stepStarts[level +
      // 1], so stepStarts needs one entry past the last level.
      allSprites = new Actor[GameScreen.stepStarts[level + 1] - first];
      for(int i = 0; i < allSprites.length; ++i) {
         short value = GameScreen.stepValue[first + i];
         // Each actor starts at its tile's centre, so tile 2 gives 2 * 18 + 9 = 45. The low four
         // bits of value, and its upper bits minus one, go to the constructor: 0x23 passes 3 and
         // 1.
         Actor actor = new Actor((short)i, GameScreen.stepKind[first + i], (short)(GameScreen.stepX[first + i] * 18 + 9), (short)(GameScreen.stepY[first + i] * 18 + 9), value & 15, (value >> 4) - 1);
         actor.setState((byte)1);
         if(actor.kind == 0) {
            player = actor;
         } else if(actor.kind > 10 && actor.kind <= 30) {
            ++enemyTotal;
         }
         allSprites[i] = actor;
      }
      sortSprites();
      updateGauge();
      showPage(3, new StringBuffer().append("Mission ").append(level + 1).toString(), BRIEFINGS[level]);
   }

   private void showPage(int state, String title, String text) {
      sceneState = (byte)state;
      this.title = title;
      // Wraps the text to the box width, and paint shows at most boxStep of these lines. Resetting
      // tick to 0 makes the title slide in again.
      lines = GameScreen.fontLarge.wrapText(text.toCharArray(), GameScreen.boxWidth);
      tick = 0;
   }

   // keeps allSprites sorted by posY, each Actor's slot its index
   private static void sortSprites() {
      // Insertion sort suits this list, because positions change little between ticks and most
      // passes move nothing. Equal posY keeps the earlier order, since the inner loop stops on
      // ties.
      for(int i = 1; i < allSprites.length; ++i) {
         Actor actor = allSprites[i];
         int j = i - 1;
         for(; j >= 0 && allSprites[j].posY > actor.posY; --j) {
            allSprites[j + 1] = allSprites[j];
         }
         allSprites[j + 1] = actor;
      }
      // slot is rewritten after every sort, so it always matches the actor's current index.
      for(int i = 0; i < allSprites.length; ++i) {
         allSprites[i].slot = (short)i;
      }
   }

   public final void stop() {
      if(sceneState == 4) {
         sceneState = 5;
      }
      Music.stop();
   }

   public final void pause() {
      GameScreen.requestSound((byte)1, true, GameScreen.missionPriority);
   }

   public final void resume() {
      // tick advances in every state, which drives the title slide on pages; only state 4 runs the
      // game.
      ++tick;
      if(sceneState != 4) {
         return;
      }
      // Each non-player actor picks its command just before its own update. Sorting after all
      // updates keeps the draw order and the slots right for actors that moved.
      steerPlayer();
      for(int i = 0; i < allSprites.length; ++i) {
         Actor actor = allSprites[i];
         if(actor != player) {
            steerEnemy(actor);
         }
         actor.update();
      }
      sortSprites();
      moveShots();
      updateEffects();
      // gaugeTimer counts down one per tick of play, and the bar follows it; at 0, key 0 can throw
      // the grenade.
      if(gaugeTimer > 0) {
         --gaugeTimer;
         updateGauge();
      }
      GameScreen.updateIdleTimer();
      // Runs last, so the outcome reflects this tick's moves and damage.
      checkObjective();
   }

   private static boolean isDestroyed(Actor actor) {
      return actor.state >= 7 && actor.state <= 9;
   }

   // won when the mission's objective is met; lost when the player's tank or an allied tank is destroyed
   private void checkObjective() {
      boolean alliesLost = false;
      boolean campsLeft = false;
      short camps = 0;
      // Allied tanks are kind 10 and camps kind 52; a camp adds to the score only once it is
      // destroyed.
      for(int i = 0; i < allSprites.length; ++i) {
         if(allSprites[i].kind == 10 && isDestroyed(allSprites[i])) {
            alliesLost = true;
         } else if(allSprites[i].kind == 52) {
            if(isDestroyed(allSprites[i])) {
               ++camps;
            } else {
               campsLeft = true;
            }
         }
      }
      short destroyed = (short)(destroyedKind11 + destroyedKind12 + destroyedKind13 + destroyedKind14 + destroyedKind30 + destroyedKind20);
      // Recomputed every tick from the counters. For example, three kind-11 kills, one kind-20
      // kill and one destroyed camp give 300 + 50 + 500 = 850.
      score = (short)(destroyedKind11 * 100 + destroyedKind12 * 150 + destroyedKind13 * 200 + destroyedKind14 * 250 + destroyedKind30 * 150 + destroyedKind20 * 50 + camps * 500);
      // Loss is tested before victory, so a tick that meets the objective but destroys the
      // player's tank ends in failure. Lost allies matter only on rescue missions (objective 2).
      if(isDestroyed(player) || alliesLost && OBJECTIVES[levelIndex] == 2) {
         Music.stop();
         showPage(7, "Mission Failed", isDestroyed(player) ? "Your tank is destroyed." : "The Allied Force is lost.");
      } else if(OBJECTIVES[levelIndex] == 1 ? !campsLeft : destroyed == enemyTotal) {
         Music.stop();
         // Only missions 1 to 6 unlock and save the next mission; the seventh has no successor.
         if(levelIndex < 6) {
            game.mission = (byte)(levelIndex + 1);
            GameScreen.saveMission(game.mission);
         }
         showPage(6, "Mission Complete", new StringBuffer().append("Score: ").append(score).toString());
      }
   }

   // after the score: the player's name for a new best score, then the next mission's briefing
   private void nextMission() {
      // Testing nameBox prevents a second prompt. commandAction calls this method again with
      // nameBox still set, so that call moves on to the next briefing or to the victory page, and
      // clears nameBox.
      if(game.isHighScore(levelIndex, score) && nameBox == null) {
         nameBox = new TextBox("New high score! Your name:", "", 12, TextField.ANY);
         nameBox.addCommand(new Command("OK", Command.OK, 1));
         nameBox.setCommandListener(this);
         Music.display.setCurrent(nameBox);
      } else if(levelIndex < 6) {
         nameBox = null;
         loadLevel((byte)(levelIndex + 1));
         pause();
      } else {
         nameBox = null;
         showPage(8, "Victory", "All seven missions are complete. The war is won!");
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Any command on the box saves the trimmed name, or Anonymous when it is empty, and hands
      // the display back to the game before moving on.
      String name = nameBox.getString().trim();
      game.saveHighScore(levelIndex, name.length() == 0 ? "Anonymous" : name, score);
      Music.display.setCurrent(game);
      nextMission();
   }

   private void steerPlayer() {
      // Returns before reading heldKey, so a key pressed while the tank is busy waits for the
      // first tick it is ready.
      if(!player.ready) {
         return;
      }
      byte command = 1;
      byte dir = player.facing;
      // Digit keys arrive as their character codes, for example 50 for 2 and 52 for 4, and each is
      // paired with a negative code handled the same way. Moves use directions 0, 3, 6 and 9 of
      // the twelve.
      switch(heldKey) {
      case -1:
      case 50:
         dir = 0;
         break;
      case -3:
      case 52:
         dir = 9;
         break;
      case -4:
      case 54:
         dir = 3;
         break;
      case -2:
      case 56:
         dir = 6;
         break;
      case 51:
      case 57:
         // Keys 3 and 9 add one to phase, and keys 1 and 7 add eleven, which is a step back: phase
         // 0 turned by key 1 becomes 11.
         command = 3;
         dir = (byte)((player.phase + 1) % 12);
         break;
      case 49:
      case 55:
         command = 4;
         dir = (byte)((player.phase + 11) % 12);
         break;
      case -5:
      case 53:
         command = 2;
         dir = player.phase;
         break;
      case 48:
         // Command 5 goes out only when the gauge is full (gaugeTimer 0); otherwise command stays
         // 0 and nothing is sent.
         command = gaugeTimer == 0 ? (byte)5 : (byte)0;
         dir = player.phase;
         break;
      default:
         // With no key held, a tank in state 4 gets command -1, and any other state gets nothing.
         command = player.state == 4 ? (byte)-1 : (byte)0;
      }
      if(command != 0) {
         player.setCommand(command, dir);
      }
      // heldKey is cleared only after it has acted and the key is up, so a press released between
      // two ticks still acts once.
      if(!keyDown) {
         heldKey = -9999;
      }
   }

   // the direction, 0 to 11 clockwise from up, in which (dx, dy) points
   private static byte directionOf(int dx, int dy) {
      // Picks the direction whose unit vector (sin, -cos), with y pointing down, has the largest
      // dot product with (dx, dy). For (0, -10), d = 0 scores 10 * 1024 and wins; ties keep the
      // lower d because the test is strict.
      byte best = 0;
      int bestDot = Integer.MIN_VALUE;
      for(byte d = 0; d < 12; ++d) {
         int dot = dx * sinDegrees(d * 30) - dy * sinDegrees(d * 30 + 90);
         if(dot > bestDot) {
            bestDot = dot;
            best = d;
         }
      }
      return best;
   }

   // the armed enemies near the player's tank turn their turret toward it, fire and move
   private void steerEnemy(Actor actor) {
      int dx = player.posX - actor.posX;
      int dy = player.posY - actor.posY;
      // Nothing happens for busy actors, for actors more than 100 pixels across or 120 up or down
      // from the player, or for any actor once the player's tank is destroyed.
      if(!actor.ready || isDestroyed(player) || GameScreen.absValue(dx) > 100 || GameScreen.absValue(dy) > 120) {
         return;
      }
      byte dir = directionOf(dx, dy);
      // When Game.random(8) returns 0, kind 20 moves in direction 0, 3, 6 or 9.
      if(actor.kind == 20) {
         if(Game.random(8) == 0) {
            actor.setCommand((byte)1, (byte)(Game.random(4) * 3));
         }
      } else if(actor.kind >= 11 && actor.kind <= 14 || actor.kind == 30) {
         if(actor.phase != dir) {
            // Turns the shorter way. Phase 10 aiming at dir 2 gives (2 - 10 + 12) % 12 = 4, which
            // is at most 6, so command 3 steps phase up as the player's key 3 does; a gap above 6
            // uses command 4.
            actor.setCommand((dir - actor.phase + 12) % 12 <= 6 ? (byte)3 : (byte)4, dir);
         } else if(Game.random(4) == 0) {
            // Once aimed, an actor sends command 2 on random chance. Kinds other than 30 may
            // instead move along the larger of dx and dy, and an actor in state 4 is sent command
            // -1.
            actor.setCommand((byte)2, dir);
         } else if(actor.kind != 30 && Game.random(5) == 0) {
            actor.setCommand((byte)1, GameScreen.absValue(dy) > GameScreen.absValue(dx) ? (byte)(dy < 0 ? 0 : 6) : (byte)(dx > 0 ? 3 : 9));
         } else if(actor.state == 4) {
            actor.setCommand((byte)-1, dir);
         }
      }
   }

   private static boolean isWall(int x, int y) {
      // Anything outside the map counts as wall. On a map 10 tiles wide, the point (40, 20) reads
      // mask entry 1 * 10 + 2 = 12.
      return x < 0 || y < 0 || x >= mapWidthPx || y >= mapHeightPx || wallMask[y / 18 * (mapWidthPx / 18) + x / 18] != 0;
   }

   private static boolean isAlive(Actor actor) {
      return actor.visible && (actor.state < 7 || actor.state == 10);
   }

   // shots fly until they hit a wall, leave the map or hit an actor of the other side
   private static void moveShots() {
      // Runs backwards because a spent shot is replaced by the last one, which has already moved
      // this tick and so is not moved twice.
      for(int i = shotCount - 1; i >= 0; --i) {
         int type = shotType[i];
         int angle = shotDir[i] * 30;
         // sinDegrees is scaled by 1024, so the shift by 10 yields whole pixels. A type-0 shot
         // heading 3 (90 degrees) moves 8 * 1024 >> 10 = 8 to the right. Negative steps round
         // down.
         shotX[i] = (short)(shotX[i] + (SHOT_SPEED[type] * sinDegrees(angle) >> 10));
         shotY[i] = (short)(shotY[i] - (SHOT_SPEED[type] * sinDegrees(angle + 90) >> 10));
         boolean hit = isWall(shotX[i], shotY[i]);
         for(int j = 0; !hit && j < allSprites.length; ++j) {
            Actor actor = allSprites[j];
            // Enemy shots hit only kinds 0 and 10, and the player's side hits only the others. The
            // shot's box is 2 pixels square around its point.
            boolean friend = actor.kind == 0 || actor.kind == 10;
            if(friend == shotFromEnemy[i] && isAlive(actor) && rectsOverlap(shotX[i] - 1, shotY[i] - 1, shotX[i] + 1, shotY[i] + 1, actor.boxLeft, actor.boxTop, actor.boxRight, actor.boxBottom)) {
               // Only the first actor it overlaps takes damage, because setting hit ends the loop.
               actor.addHealth((short)-DAMAGE[type]);
               if(actor.kind == 0 && Music.isVibrationOn()) {
                  Music.vibrate();
               }
               hit = true;
            }
         }
         if(hit) {
            addEffect(GameScreen.animSeqK[type], (byte)-1, shotX[i], shotY[i]);
            --shotCount;
            shotType[i] = shotType[shotCount];
            shotDir[i] = shotDir[shotCount];
            shotX[i] = shotX[shotCount];
            shotY[i] = shotY[shotCount];
            shotFromEnemy[i] = shotFromEnemy[shotCount];
         }
      }
   }

   // effects play once; items wait for the player's tank to pick them up
   private void updateEffects() {
      for(int i = effectCount - 1; i >= 0; --i) {
         byte[] frame = effectFrame[i];
         boolean done;
         // An item waits until a 12 by 12 square around it overlaps the player's box. Item 0
         // raises weaponLevel, capped at 2 because weaponLevel indexes GAUGE_TIME; any other item
         // adds 200 health.
         if(effectItem[i] >= 0) {
            done = rectsOverlap(effectX[i] - 6, effectY[i] - 6, effectX[i] + 6, effectY[i] + 6, player.boxLeft, player.boxTop, player.boxRight, player.boxBottom);
            if(done && effectItem[i] == 0) {
               weaponLevel = (byte)GameScreen.minValue(weaponLevel + 1, 2);
            } else if(done) {
               player.addHealth((short)200);
            }
         } else {
            done = GameScreen.isLastFrame(effectAnim[i], frame[0], frame[1]);
         }
         // The frame advances inside the effect's own two-byte array, even on the tick it is
         // removed.
         GameScreen.computeNextFrame(effectAnim[i], frame[0], frame[1], false, frame);
         if(done) {
            --effectCount;
            effectAnim[i] = effectAnim[effectCount];
            effectItem[i] = effectItem[effectCount];
            // The arrays are swapped rather than copied, so every slot keeps a distinct array and
            // the next addEffect cannot overwrite a live effect's frame.
            effectFrame[i] = effectFrame[effectCount];
            effectFrame[effectCount] = frame;
            effectX[i] = effectX[effectCount];
            effectY[i] = effectY[effectCount];
         }
      }
   }

   private static void addEffect(int anim, byte item, int x, int y) {
      if(effectCount < MAX) {
         effectAnim[effectCount] = (byte)anim;
         effectItem[effectCount] = item;
         effectFrame[effectCount][0] = 0;
         effectFrame[effectCount][1] = -1;
         effectX[effectCount] = (short)x;
         effectY[effectCount] = (short)y;
         ++effectCount;
      }
   }

   public final void onRelease(int key) {
      keyDown = false;
   }

   public final void onPress(int key) {
      switch(sceneState) {
      // On pages any key acts: the briefing starts play, the won page moves on, and the failed and
      // victory pages set game.mode 0 and call setMode(3).
      case 3:
         sceneState = 4;
         return;
      case 6:
         nextMission();
         return;
      case 7:
      case 8:
         game.mode = 0;
         game.setMode((byte)3);
         return;
      }
      switch(key) {
      // Here -7 toggles between play and pause, and -6 stops, sets game.mode 3 and calls
      // setMode(3). Every other key is stored for steerPlayer.
      case -7:
         if(sceneState == 4) {
            stop();
         } else {
            sceneState = 4;
            pause();
         }
         return;
      case -6:
         stop();
         game.mode = 3;
         game.setMode((byte)3);
         return;
      default:
         heldKey = key;
         keyDown = true;
      }
   }

   public final void paint(Graphics g) {
      if(sceneState != 4 && sceneState != 5) {
         g.resetClip();
         g.setColor(2896396);
         g.fillRect(0, 0, 176, 208);
         drawMissionHeader(g, GameScreen.fontMedium, title, (byte)0, (byte)2, tick);
         for(int i = 0; i < lines.length && i < GameScreen.boxStep; ++i) {
            GameScreen.fontLarge.drawString(g, GameScreen.boxX, GameScreen.boxY + i * (GameScreen.spriteHeights[1] + 5), lines[i]);
         }
         return;
      }
      int stage = GameScreen.levelStage[levelIndex];
      int width = GameScreen.stageWidth[stage];
      // The player sits 88 pixels from the left and 120 from the top, clamped to the map. On a
      // 720-pixel map, posX 700 gives min(612, 544) = 544.
      int cameraX = GameScreen.maxValue(0, GameScreen.minValue(player.posX - 88, mapWidthPx - 176));
      int cameraY = GameScreen.maxValue(0, GameScreen.minValue(player.posY - 120, mapHeightPx - 208));
      g.resetClip();
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      int firstRow = cameraY / 18;
      // Only tiles under the screen are drawn, with the last row and column clamped to the map.
      int lastRow = GameScreen.minValue((cameraY + 208) / 18, mapHeightPx / 18 - 1);
      for(int layer = 0; layer < 2; ++layer) {
         int map = layer == 0 ? GameScreen.levelGround[levelIndex] : GameScreen.levelOverlay[levelIndex];
         for(int row = firstRow; row <= lastRow; ++row) {
            for(int col = cameraX / 18; col <= GameScreen.minValue((cameraX + 176) / 18, width - 1); ++col) {
               // A key below 0 means no tile; other keys map through keyIndices to a sprite id.
               // The ground layer is drawn before the overlay.
               byte key = GameScreen.runMaps[map][row * width + col];
               if(key >= 0) {
                  g.drawSprite(GameScreen.keyIndices[map][key], col * 18 - cameraX, row * 18 - cameraY);
               }
            }
         }
      }
      for(int i = 0; i < allSprites.length; ++i) {
         allSprites[i].draw(g, cameraX, cameraY);
      }
      for(int i = 0; i < shotCount; ++i) {
         // Types 1, 3 and 4 use animSeqJ and the other types use animSeqI, indexed by direction;
         // directions above 6 are drawn mirrored.
         byte[] anims = shotType[i] == 1 || shotType[i] == 3 || shotType[i] == 4 ? GameScreen.animSeqJ : GameScreen.animSeqI;
         GameScreen.drawFrameAt(g, anims[shotDir[i]], 0, shotX[i] - cameraX, shotY[i] - cameraY, shotDir[i] > 6 ? 1 : 0);
      }
      for(int i = 0; i < effectCount; ++i) {
         int anim = effectItem[i] >= 0 ? GameScreen.animSeqL[effectItem[i]] : effectAnim[i];
         GameScreen.drawFrameAt(g, anim, effectFrame[i][0], effectX[i] - cameraX, effectY[i] - cameraY, 0);
      }
      g.resetClip();
      g.setColor(2107402);
      g.fillRect(0, 0, 176, 10);
      g.setColor(0xCC2222);
      // The bar is 60 pixels at maxHealthPlayer, so half health draws 30, and negative health
      // draws nothing.
      g.fillRect(2, 2, 60 * GameScreen.maxValue(0, player.health) / Actor.maxHealthPlayer, 6);
      g.setColor(gaugeTimer == 0 ? 0xFFFF00 : 0x888800);
      g.fillRect(114, 2, gaugeFill, 6);
      if(sceneState == 5) {
         GameScreen.fontMedium.drawAligned(g, 88, 98, "Paused", (byte)1);
      }
   }

   public static void spawnShot(byte type, int x, int y, short dir, boolean fromEnemy) {
      // When all 48 slots are full, the shot is dropped and no sound plays. The firing sound (3
      // for type 1, 2 for the rest) is requested only during play.
      if(shotCount < MAX) {
         shotType[shotCount] = type;
         shotX[shotCount] = (short)x;
         shotY[shotCount] = (short)y;
         shotDir[shotCount] = (byte)dir;
         shotFromEnemy[shotCount] = fromEnemy;
         ++shotCount;
         if(sceneState == 4) {
            GameScreen.requestSound(type == 1 ? (byte)3 : (byte)2, false, GameScreen.missionPriority);
         }
      }
   }

   // a destroyed actor leaves an item: 0 raises the weapon level, 1 repairs the player's tank
   public static void spawnEffect(byte item, int x, int y) {
      addEffect(GameScreen.animSeqL[item], item, x, y);
   }

   // the grenade bar fills as gaugeTimer runs down; the grenade is ready when it is full
   public static void updateGauge() {
      // With GAUGE_TIME 100 and gaugeTimer 50, the bar is 60 - 30 = 30 pixels; a timer of 0 gives
      // the full 60.
      gaugeFill = (short)GameScreen.maxValue(0, 60 - 60 * gaugeTimer / GAUGE_TIME[weaponLevel]);
   }

   public static boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
      // The comparisons are strict, so boxes that only share an edge do not overlap.
      return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
   }

   // sine of any whole number of degrees, times 1024
   public static int sinDegrees(int degrees) {
      // Folds any angle, negative ones too, into 0 to 359, so -90 becomes 270, which is -sin(90).
      // Angles above 90 mirror to 180 - d, so the table spans only 0 to 90.
      int d = (degrees % 360 + 360) % 360;
      if(d > 180) {
         return -sinDegrees(d - 180);
      }
      return GameScreen.scaleTable[d > 90 ? 180 - d : d];
   }

   // the title bar and the soft key bar of a menu page; left and right pick the soft keys' labels
   public static void drawMissionHeader(Graphics g, Font font, String title, byte left, byte right, int tick) {
      g.resetClip();
      // Sprite 457 tiles the top bar and sprite 445 the bottom bar, stepping by the width of 457.
      for(int x = 0; x < 176; x += GameScreen.spriteWidths[457]) {
         g.drawSprite(457, x, 0);
         g.drawSprite(445, x, 208 - GameScreen.spriteHeights[445]);
      }
      // At tick 0 the title is 120 pixels right of centre; it moves 8 pixels a tick and is centred
      // from tick 15 on.
      int slide = GameScreen.maxValue(0, 15 - tick) * 8;
      font.drawAligned(g, 88 + slide, GameScreen.spriteHeights[457] - font.height >> 1, title, (byte)1);
      int y = 208 - GameScreen.spriteHeights[1] - 1;
      // Index 0 of SOFT_KEYS is null, so passing 0 leaves that side blank. The left label starts
      // at x 2, and the right label is aligned at 174.
      if(SOFT_KEYS[left] != null) {
         GameScreen.fontLarge.drawString(g, 2, y, SOFT_KEYS[left]);
      }
      if(SOFT_KEYS[right] != null) {
         GameScreen.fontLarge.drawAligned(g, 174, y, SOFT_KEYS[right], (byte)2);
      }
   }

   // a bar at the right edge whose knob shows which part of total lines is in view
   public static void drawScrollbar(Graphics g, int position, byte visible, int total) {
      int top = GameScreen.boxY;
      int height = GameScreen.boxHeight;
      int x = 176 - GameScreen.spriteWidths[458] - 1;
      g.resetClip();
      g.setColor(2107402);
      g.fillRect(x, top, GameScreen.spriteWidths[458], height);
      int knob = GameScreen.spriteHeights[458];
      int range = total - visible;
      // The knob is clamped at range. With height 100, knob 10, total 20 and visible 5, range is
      // 15, so position 5 puts the knob 90 * 5 / 15 = 30 down; with no extra lines it stays at the
      // top.
      g.drawSprite(458, x, top + (range > 0 ? (height - knob) * GameScreen.minValue(position, range) / range : 0));
   }
}
