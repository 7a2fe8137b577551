/**
 * Measures, draws and wraps text in a bitmap font whose glyphs lie side by side in one image.
 * Glyph i is charWidths[i] pixels wide and is found by a linear search of charset, and characters
 * missing from charset are skipped by every method. Widths include spacing after each glyph, even
 * the last, and drawString advances x by the same amount, so measuring and drawing agree.
 */
public final class Font {

   public byte height;
   public int spacing;
   private final short imageId;
   private final byte[] charWidths;
   private final char[] charset;

   public Font(short imageId, byte[] charWidths, byte height, char[] charset) {
      this.imageId = imageId;
      this.charWidths = charWidths;
      this.height = height;
      this.charset = charset;
   }

   private int indexOf(char c) {
      for(int i = 0; i < charset.length; ++i) {
         if(charset[i] == c) {
            return i;
         }
      }
      return -1;
   }

   public final int stringWidth(String s) {
      int w = 0;
      for(int i = 0; i < s.length(); ++i) {
         int c = indexOf(s.charAt(i));
         if(c >= 0) {
            w += charWidths[c] + spacing;
         }
      }
      return w;
   }

   public final void drawString(Graphics g, int x, int y, String s) {
      for(int i = 0; i < s.length(); ++i) {
         int c = indexOf(s.charAt(i));
         if(c >= 0) {
            int offset = 0;
            // The glyph's x inside the image is the sum of the widths before it: for index 2 with
            // widths 6 and 7 that is 13, passed negated below.
            for(int j = 0; j < c; ++j) {
               offset += charWidths[j];
            }
            g.drawSpriteRegion(imageId, x, y, charWidths[c], height, -offset, 0, 0);
            x += charWidths[c] + spacing;
         }
      }
      g.resetClip();
   }

   // align: 0 left, 1 centred, 2 right of x
   public final void drawAligned(Graphics g, int x, int y, String s, byte align) {
      drawString(g, x - stringWidth(s) * align / 2, y, s);
   }

   // breaks text into lines no wider than width, at spaces and at '\n'
   public final String[] wrapText(char[] text, int width) {
      java.util.Vector lines = new java.util.Vector();
      String all = new String(text);
      int start = 0;
      // The <= gives a text ending in '\n' a final empty line, and gives empty text one empty
      // line.
      while(start <= all.length()) {
         int end = all.indexOf('\n', start);
         if(end < 0) {
            end = all.length();
         }
         String para = all.substring(start, end);
         while(stringWidth(para) > width) {
            int cut = para.length();
            do {
               // Steps back space by space until the prefix before one fits; lastIndexOf returns
               // -1 once no space is left, which ends the search.
               cut = para.lastIndexOf(' ', cut - 1);
            } while(cut > 0 && stringWidth(para.substring(0, cut)) > width);
            // With no usable space the line is cut inside the word, at the longest prefix that
            // fits, shortened one character at a time.
            if(cut <= 0) {
               for(cut = para.length() - 1; cut > 1 && stringWidth(para.substring(0, cut)) > width; --cut) {
                  ;
               }
            }
            lines.addElement(para.substring(0, cut));
            para = para.substring(cut).trim();
         }
         lines.addElement(para);
         start = end + 1;
      }
      String[] out = new String[lines.size()];
      lines.copyInto(out);
      return out;
   }
}
