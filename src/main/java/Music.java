/*
 * Holds global sound and vibration switches and a single current Player. play closes that player,
 * then streams /s<id>.wav, looping without end when loop is true, and any failure is swallowed,
 * leaving silence. vibrate runs for 200 ms once display has been set, which TanksMIDlet does at
 * start-up.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Music {

   public static Display display;
   private static boolean soundOn = true;
   private static boolean vibrationOn = true;
   private static Player player;

   public static boolean isSoundOn() {
      return soundOn;
   }

   public static boolean isVibrationOn() {
      return vibrationOn;
   }

   public static void setSound(boolean on) {
      soundOn = on;
   }

   public static void setVibration(boolean on) {
      vibrationOn = on;
   }

   public static void play(int id, boolean loop) {
      if(!soundOn) {
         return;
      }
      stop();
      try {
         player = Manager.createPlayer("".getClass().getResourceAsStream(new StringBuffer().append("/s").append(id).append(".wav").toString()), "audio/x-wav");
         player.setLoopCount(loop ? -1 : 1);
         player.start();
      } catch(Exception e) {
         ;
      }
   }

   public static void stop() {
      try {
         if(player != null) {
            player.close();
         }
      } catch(Exception e) {
         ;
      }
      // Cleared even when close throws, so the next play starts from nothing.
      player = null;
   }

   public static void vibrate() {
      if(display != null) {
         display.vibrate(200);
      }
   }
}
