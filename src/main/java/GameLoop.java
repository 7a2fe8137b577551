/**
 * Runs the frame loop on its own thread: each pass ticks and repaints the game, then sleeps for
 * whatever remains of frameDelay, but at least 1 ms. setRunning starts a thread only when none is
 * running, and setRunning(false) ends the loop after its current pass.
 */
public final class GameLoop implements Runnable {

   private final Game game;
   private boolean running;

   public GameLoop(Game game) {
      this.game = game;
   }

   public final void setRunning(boolean run) {
      if(run && !running) {
         running = true;
         new Thread(this).start();
      }
      running = run;
   }

   public final void run() {
      while(running) {
         long start = System.currentTimeMillis();
         game.tick();
         game.repaint();
         long rest = game.frameDelay - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 0 ? rest : 1);
         } catch(InterruptedException e) {
            ;
         }
      }
   }
}
