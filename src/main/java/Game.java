/*
 * Runs the game as a full-screen canvas that forwards each tick, key event, paint and visibility
 * change to actions[screen]. These methods are synchronized on the game, so they never interleave.
 * GameLoop calls tick, and exitGame stops that loop and the music before ending the MIDlet.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class Game extends Canvas {

   public byte screen;
   public GameAction[] actions;
   public int frameDelay;
   public final GameLoop timer = new GameLoop(this);
   public final ImageStore overlay = new ImageStore();
   private final MIDlet midlet;
   private static final Random rnd = new Random();

   public Game(MIDlet midlet, short width, short height) {
      this.midlet = midlet;
      setFullScreenMode(true);
   }

   public final String getAppProperty(String key) {
      return midlet.getAppProperty(key);
   }

   public final void exitGame() {
      timer.setRunning(false);
      Music.stop();
      midlet.notifyDestroyed();
   }

   public static int random(int n) {
      return rnd.nextInt(n);
   }

   public final synchronized void tick() {
      actions[screen].resume();
   }

   protected final synchronized void keyPressed(int key) {
      actions[screen].onPress(key);
   }

   protected final synchronized void keyReleased(int key) {
      actions[screen].onRelease(key);
   }

   protected final synchronized void paint(javax.microedition.lcdui.Graphics g) {
      // Each paint wraps the platform Graphics and the shared overlay store in a fresh Graphics.
      actions[screen].paint(new Graphics(g, overlay));
   }

   protected final synchronized void hideNotify() {
      actions[screen].stop();
   }

   protected final synchronized void showNotify() {
      actions[screen].pause();
   }
}
