/*
 * Caches up to 466 images by id, loading /<id>.png on first request. When loading fails the slot
 * stays null, so a later get tries again. fillRegion writes a one-colour copy of one image into
 * another slot.
 */
import javax.microedition.lcdui.Image;

public final class ImageStore {

   private final Image[] images = new Image[466];

   public final Image get(int id) {
      if(images[id] == null) {
         try {
            images[id] = Image.createImage(new StringBuffer().append("/").append(id).append(".png").toString());
         } catch(Exception e) {
            ;
         }
      }
      return images[id];
   }

   public final void clear() {
      for(int i = 0; i < images.length; ++i) {
         images[i] = null;
      }
   }

   // image dst becomes image src drawn in one colour; alpha is the percentage of src's opacity kept
   public final void fillRegion(int src, int dst, int alpha, int r, int g, int b) {
      Image img = get(src);
      int w = img.getWidth();
      int h = img.getHeight();
      int[] rgb = new int[w * h];
      img.getRGB(rgb, 0, w, 0, 0, w, h);
      for(int i = 0; i < rgb.length; ++i) {
         // With alpha 50, a pixel of opacity 255 keeps 127 and takes the colour r,g,b; r, g and b
         // must stay within 0-255, or they spill into the neighbouring channels.
         rgb[i] = ((rgb[i] >>> 24) * alpha / 100) << 24 | r << 16 | g << 8 | b;
      }
      images[dst] = Image.createRGBImage(rgb, w, h, true);
   }
}
