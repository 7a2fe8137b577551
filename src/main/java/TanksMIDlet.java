/*
 * Builds the game and stores the Display for Music on the first startApp, and makes that same game
 * current on every later start; destroyApp stops its frame loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class TanksMIDlet extends MIDlet {

   private GameScreen game;

   protected final void startApp() {
      if(game == null) {
         Music.display = Display.getDisplay(this);
         game = new GameScreen(this, (byte)0, (short)176, (short)208);
      }
      Music.display.setCurrent(game);
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      game.timer.setRunning(false);
   }
}
