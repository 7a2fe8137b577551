/**
 * Contract for a game component with lifecycle control, key input and drawing.
 */
public interface GameAction {

   void start();

   void stop();

   void pause();

   void resume();

   void onRelease(int key);

   void onPress(int key);

   void paint(Graphics renderer);
}
