public final class MissionScene implements GameAction {

   public static Actor[] allSprites = new Actor[0];
   public static byte levelIndex;
   public static byte prevState;
   public static byte[] walkableGrid;
   public static int mapWidthPx;
   public static int mapHeightPx;
   public static int unusedCounter;
   public static int effectList;
   public static short gaugeTimer;
   public static byte gaugeMode;
   public static short collectibleA;
   public static short collectibleB;
   public static short collectibleC;
   public static short collectibleD;
   public static short collectibleE;
   public static short collectibleF;
   private static final String[] SOFT_KEYS = {null, "Back", "OK"};
   private final GameScreen game;

   public MissionScene(GameScreen game) {
      this.game = game;
   }

   public final void start() {
   }

   public final void stop() {
   }

   public final void pause() {
   }

   public final void resume() {
   }

   public final void onRelease(int key) {
   }

   public final void onPress(int key) {
   }

   public final void paint(Graphics g) {
   }

   public static void spawnShot(byte type, int x, int y, short dir, boolean fromEnemy) {
   }

   public static void spawnEffect(byte action, int x, int y) {
   }

   public static void updateGauge() {
   }

   public static boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
      return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
   }

   // sine of any whole number of degrees, times 1024
   public static int sinDegrees(int degrees) {
      int d = (degrees % 360 + 360) % 360;
      if(d > 180) {
         return -sinDegrees(d - 180);
      }
      return GameScreen.scaleTable[d > 90 ? 180 - d : d];
   }

   // the title bar and the soft key bar of a menu page; left and right pick the soft keys' labels
   public static void drawMissionHeader(Graphics g, Font font, String title, byte left, byte right, int tick) {
      g.resetClip();
      for(int x = 0; x < 176; x += GameScreen.spriteWidths[457]) {
         g.drawSprite(457, x, 0);
         g.drawSprite(445, x, 208 - GameScreen.spriteHeights[445]);
      }
      int slide = GameScreen.maxValue(0, 15 - tick) * 8;
      font.drawAligned(g, 88 + slide, GameScreen.spriteHeights[457] - font.height >> 1, title, (byte)1);
      int y = 208 - GameScreen.spriteHeights[1] - 1;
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
      g.drawSprite(458, x, top + (range > 0 ? (height - knob) * GameScreen.minValue(position, range) / range : 0));
   }
}
