/*
 * Wraps a MIDP Graphics so game code draws images by numeric id from an ImageStore, using the
 * game's four transform codes. Sprite sizes come from GameScreen's tables rather than from the
 * images. drawSpriteRegion narrows the clip, and the clip stays narrowed until resetClip restores
 * the full 176 by 208 screen.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Graphics {

   // the game's transforms: 0 none, 1 mirrored left-right, 2 flipped upside down, 3 both
   private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
   private final javax.microedition.lcdui.Graphics g;
   private final ImageStore store;

   public Graphics(javax.microedition.lcdui.Graphics g, ImageStore store) {
      this.g = g;
      this.store = store;
   }

   public final void setColor(int rgb) {
      g.setColor(rgb);
   }

   public final void setColor(int r, int gr, int b) {
      g.setColor(r, gr, b);
   }

   public final void fillRect(int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
   }

   public final void resetClip() {
      g.setClip(0, 0, 176, 208);
   }

   public final void drawSprite(int id, int x, int y) {
      drawSprite(id, x, y, 0);
   }

   public final void drawSprite(int id, int x, int y, int transform) {
      Image img = store.get(id);
      if(img != null) {
         // transform & 3 keeps any int inside the table, so 5 draws as 1, mirrored. Anchor 20 is
         // TOP | LEFT, which puts the image's corner at (x, y). An id with no image draws nothing.
         g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[transform & 3], x, y, 20);
      }
   }

   public final void drawRegion(int id, int x, int y, int w, int h, int dx, int dy) {
      drawSpriteRegion(id, x, y, w, h, dx, dy, 0);
   }

   public final void drawSpriteRegion(int id, int x, int y, int w, int h, int dx, int dy, int transform) {
      // The clip is the destination rectangle, and the whole image is drawn shifted by (dx, dy),
      // so only the part under the clip shows.
      g.setClip(x, y, w, h);
      drawSprite(id, x + dx, y + dy, transform);
   }

   public final int imageWidth(int id) {
      return GameScreen.spriteWidths[id];
   }

   public final int imageHeight(int id) {
      return GameScreen.spriteHeights[id];
   }
}
