/*
 * Runs the game's top-level screen and holds the game's shared data tables. A static initializer
 * reads packed tables from the resources "/x" and "/v" into flat arrays, then derives fonts and
 * layout constants from the sprite sizes. An instance restores the mission, difficulty and seven
 * high-score slots from record stores before it builds its screens and starts its timer. Frame
 * data is reached in two steps: mapStarts turns a map index into the position of its first frame,
 * and the per-frame start arrays give half-open ranges in the part and hitbox arrays. The static
 * helpers draw, animate and collide using those ranges.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Game {

   /**
    * Always stores mode into screen. A new screen is built only when the mode field is not 2;
    * otherwise the existing entry is restarted as is, so it must already exist. Modes 0 to 7 each
    * get their own MenuScreen, while 8 and 9 share one MissionScene object. A mode outside 0 to 9
    * fails on the ten-slot actions array.
    */
   public final synchronized void setMode(byte mode) {
      this.screen = mode;
      if(this.mode != 2) {
         switch(mode) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            this.actions[mode] = new MenuScreen(this);
            break;
         case 8:
         case 9:
            this.actions[8] = new MissionScene(this);
            this.actions[9] = this.actions[8];
            break;
         }
      }
      this.actions[mode].start();
   }

   /**
    * This field is separate from the setMode parameter; a value of 2 stops setMode from rebuilding
    * screens.
    */
   public byte mode = 0;
   public static final char[] CHARSET_MAIN = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?()'+-%*/ ".toCharArray();
   public static final char[] CHARSET_ALT = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890,.?!:;&() ".toCharArray();
   /**
    * Gives the number of high-score slots; slot i is stored as record i + 1 of "HighScore".
    */
   private byte scoreCount = 7;
   public short[] scores = new short[7];
   public String[] names = new String[]{"Anonymous", "Anonymous", "Anonymous", "Anonymous", "Anonymous", "Anonymous", "Anonymous"};
   public byte mission = 0;
   public byte difficulty = 1;
   /**
    * The sprite size tables are indexed by sprite id; loadTables fills 464 entries of each.
    */
   public static final short[] spriteWidths = new short[464];
   public static final short[] spriteHeights = new short[464];
   public static final short[] scaleTable = new short[91];
   public static final short[] frameOffsets = new short[208];
   public static final short[] frameCounts = new short[12];
   public static final short[] frameDelays = new short[11];
   public static final byte[] frameFlags = new byte[11];
   public static final byte[] paletteMain = new byte[76];
   public static final byte[] paletteAlt = new byte[72];
   public static final short[] mapX = new short[135];
   public static final short[] mapWidth = new short[135];
   public static final short[] mapHeight = new short[135];
   /**
    * Frame ranges per map, with one extra slot as an end bound. Map m owns frames mapStarts[m] up
    * to mapStarts[m + 1].
    */
   public static final short[] mapStarts = new short[136];
   /**
    * Per frame, gives the first part index. Slot 652 closes the last range.
    */
   public static final short[] tileStarts = new short[653];
   /**
    * Per frame, gives the first hitbox row. Slot 652 closes the last range.
    */
   public static final short[] tileCounts = new short[653];
   /**
    * Per-frame duration in ticks, used as the timer limit by the animation helpers.
    */
   public static final byte[] tileData = new byte[652];
   /**
    * The four col arrays form one hitbox per row: x offset, y offset, width and height, as
    * getHitboxes uses them.
    */
   public static final byte[] colA = new byte[159];
   public static final byte[] colB = new byte[159];
   public static final byte[] colC = new byte[159];
   public static final byte[] colD = new byte[159];
   public static final byte[] originX = new byte[135];
   public static final byte[] originY = new byte[135];
   /**
    * The part arrays hold one sprite piece per entry: its sprite id, its offset within the map
    * box, and draw flags.
    */
   public static final byte[] partKind = new byte[1276];
   public static final short[] partIndex = new short[1276];
   public static final byte[] partX = new byte[1276];
   public static final byte[] partY = new byte[1276];
   public static final byte[] partFlags = new byte[1276];
   public static final short[] stepStarts = new short[118];
   public static final byte[] stepKind = new byte[117];
   public static final short[] stepValue = new short[117];
   public static final byte[] stepX = new byte[117];
   public static final byte[] stepY = new byte[117];
   public static final short[] rowStarts = new short[10];
   public static final byte[] rowCounts = new byte[10];
   public static final byte[] cellKind = new byte[27];
   public static final boolean[] cellFlag = new boolean[27];
   public static final short[] cellBitmapId = new short[27];
   /**
    * Stage masks, created for cells of kind 2 and holding one 0 or 1 per grid position.
    */
   public static final byte[][] bitmaps = new byte[6][];
   /**
    * For kind-0 cells with the flag set, these hold the key table and a run-decoded map; a run-map
    * entry of -1 means empty.
    */
   public static final short[][] keyIndices = new short[21][];
   public static final byte[][] keyValues = new byte[21][];
   public static final byte[][] runMaps = new byte[21][];
   public static final byte[] stageId = new byte[10];
   public static final short[] stageWidth = new short[10];
   public static final short[] stageHeight = new short[10];
   public static final short[] stageOriginX = new short[10];
   public static final short[] stageOriginY = new short[10];
   public static final byte[] stageZ = new byte[10];
   public static final short[] stageTime = new short[10];
   /**
    * Per-map animation state used by advanceAnimation and drawFrame: dirs holds the tick timer and
    * dirIndex the current frame.
    */
   public static final byte[] dirs = new byte[135];
   public static final int[] dirIndex = new int[135];
   /**
    * This amount is added to a frame timer on each animation step.
    */
   private static int tick = 1;
   /**
    * Shared result buffer returned by getHitboxes. Each call overwrites it, so a caller must copy
    * the values before making the next call.
    */
   public static final int[] tmpPos = new int[4];
   public static Font fontLarge;
   public static Font fontMedium;
   public static Font fontSmall;
   public static Font fontTiny;
   public static final int[] scaleFactors;
   private static short animTick;
   private static short scrollX;
   private static boolean scrollVisible;
   public static final short panelX;
   public static final short panelHeight;
   public static final byte panelStep;
   public static final int labelX;
   public static final int labelWidth;
   public static final int cellHeight;
   public static final int boxX;
   public static final int boxY;
   public static final int boxWidth;
   public static final int boxHeight;
   public static final int boxStep;
   public static final short barWidth;
   public static final byte barStep;
   public static final int barX;
   public static final int barY;
   public static final int buttonY;
   public static final int buttonHeight;
   public static final int iconX;
   public static final int iconY;
   public static final byte[] levelStage;
   public static final short[] animFrameB;
   public static final byte[] levelMask;
   public static final byte[] levelGround;
   public static final byte[] levelOverlay;
   public static final short[] animOrder;
   public static byte idleTimer;
   public static final byte[] animSeqA;
   public static final byte[] animSeqB;
   public static final byte[] animSeqC;
   public static final byte[] animSeqD;
   public static final byte[] animSeqE;
   public static final byte[] animSeqF;
   public static final byte[] animSeqG;
   public static final byte[] animSeqH;
   public static final byte[] animSeqI;
   public static final byte[] animSeqJ;
   public static final short[] animSeqK;
   public static final byte[] animSeqL;
   public static final int pivotX;
   public static final int pivotY;
   public static final int pivotXAlt;
   public static final int pivotYAlt;
   public static final int gridX;
   public static final int gridX2;
   public static final int gridX3;
   public static final int gridX4;
   public static final int gridX5;
   public static final int[] slotPositions;
   public static final int hudY;
   public static final int hudY2;

   /**
    * The stored values are loaded first so the screens built by setMode see them. actions must be
    * allocated before setMode, which indexes it, and the timer starts only once the first screen
    * is running.
    */
   public GameScreen(MIDlet midlet, byte mode, final short w, final short h) {
      super(midlet, w, h);
      this.loadHighScores();
      this.loadMission();
      this.loadDifficulty();
      this.actions = new GameAction[10];
      this.frameDelay = 100;
      this.setMode(mode);
      this.timer.setRunning(true);
   }

   /**
    * On first run, the store is created and seeded with the current default of 0. Any record-store
    * error is swallowed, and the field keeps its value.
    */
   private void loadMission() {
      try {
         if(RecordStoreHelper.recordStoreExists("Mission")) {
            this.mission = RecordStoreHelper.readRecord("Mission", 1)[0];
         } else {
            RecordStoreHelper.createRecordStore("Mission");
            RecordStoreHelper.addRecord("Mission", new byte[]{this.mission});
         }
      } catch(Exception e) {
         ;
      }

   }

   /**
    * Writes record 1 only; no instance mission field is changed here.
    */
   public static void saveMission(byte mission) {
      try {
         RecordStoreHelper.setRecord("Mission", 1, new byte[]{mission});
      } catch(Exception e) {
         ;
      }

   }

   /**
    * Works like loadMission, but with the "DiffLv" store and a default of 1.
    */
   private void loadDifficulty() {
      try {
         if(RecordStoreHelper.recordStoreExists("DiffLv")) {
            this.difficulty = RecordStoreHelper.readRecord("DiffLv", 1)[0];
         } else {
            RecordStoreHelper.createRecordStore("DiffLv");
            RecordStoreHelper.addRecord("DiffLv", new byte[]{this.difficulty});
         }
      } catch(Exception e) {
         ;
      }

   }

   /**
    * The field changes even when the store write fails.
    */
   public final void setDifficulty(byte diff) {
      this.difficulty = diff;

      try {
         RecordStoreHelper.setRecord("DiffLv", 1, new byte[]{diff});
      } catch(Exception e) {
         ;
      }

   }

   /**
    * Each record holds a UTF name followed by a short score. If a slot fails to read, only that
    * slot keeps its default. A missing store is created and seeded with seven "Anonymous" entries
    * scored 0.
    */
   private void loadHighScores() {
      if(RecordStoreHelper.recordStoreExists("HighScore")) {
         for(int i = 0; i < this.scoreCount; ++i) {
            try {
               DataInputStream dis = new DataInputStream(new ByteArrayInputStream(RecordStoreHelper.readRecord("HighScore", i + 1)));
               this.names[i] = dis.readUTF();
               this.scores[i] = dis.readShort();
            } catch(Exception e) {
               ;
            }
         }
      } else {
         RecordStoreHelper.createRecordStore("HighScore");

         for(int i = 0; i < this.scoreCount; ++i) {
            try {
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               DataOutputStream dos = new DataOutputStream(baos);
               dos.writeUTF(this.names[i]);
               dos.writeShort(this.scores[i]);
               // The bytes are taken before the streams are closed or flushed, so that later order
               // does not affect what is stored.
               RecordStoreHelper.addRecord("HighScore", baos.toByteArray());
               baos.close();
               dos.flush();
            } catch(Exception e) {
               ;
            }
         }
      }

   }

   /**
    * The check is strict, so a score equal to the slot's score does not qualify. pos must be in 0
    * to 6.
    */
   public final boolean isHighScore(byte pos, short score) {
      return score > this.scores[pos];
   }

   /**
    * Replaces only slot pos, in memory and in record pos + 1; no other entries move.
    */
   public final void saveHighScore(byte pos, String name, short score) {
      this.names[pos] = name;
      this.scores[pos] = score;

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeUTF(this.names[pos]);
         dos.writeShort(this.scores[pos]);
         RecordStoreHelper.setRecord("HighScore", pos + 1, baos.toByteArray());
         baos.close();
         dos.flush();
      } catch(Exception e) {
         ;
      }

   }

   /**
    * Reads the "/x" resource in a fixed order. Each of 135 maps has its box, origin and frame
    * count. Each frame has a duration, its hitboxes and its parts. After the maps come the flat
    * sprite and animation tables. Three running counters place every frame's rows contiguously:
    * maxParts counts frames, maxRows counts hitboxes and maxCells counts parts. Any read error
    * ends loading silently and leaves the remaining entries zero.
    */
   private static void loadTables() {
      DataInputStream dis = RecordStoreHelper.openResource("/x");

      try {
         short maxParts = 0;
         short maxCells = 0;
         short maxRows = 0;

         int index;
         for(index = 0; index < 135; ++index) {
            mapX[index] = dis.readShort();
            mapWidth[index] = dis.readShort();
            mapHeight[index] = dis.readShort();
            originX[index] = dis.readByte();
            originY[index] = dis.readByte();
            short cellCnt = dis.readShort();
            // Example: if map 0 has 3 frames and map 1 has 2, then mapStarts holds 0, 3 and 5.
            mapStarts[index] = maxParts;

            for(int j = 0; j < cellCnt; ++j) {
               tileData[maxParts + j] = dis.readByte();
               // Records where this frame's hitboxes begin before they are read, so its range ends
               // where the next frame's begins.
               tileCounts[maxParts + j] = maxRows;
               short s = dis.readShort();

               int k;
               for(k = 0; k < s; ++k) {
                  colA[maxRows + k] = dis.readByte();
                  colB[maxRows + k] = dis.readByte();
                  colC[maxRows + k] = dis.readByte();
                  colD[maxRows + k] = dis.readByte();
               }

               maxRows = (short)(maxRows + s);
               s = dis.readShort();
               tileStarts[maxParts + j] = maxCells;

               for(k = 0; k < s; ++k) {
                  partKind[maxCells + k] = dis.readByte();
                  partIndex[maxCells + k] = dis.readShort();
                  partX[maxCells + k] = dis.readByte();
                  partY[maxCells + k] = dis.readByte();
                  partFlags[maxCells + k] = dis.readByte();
               }

               maxCells = (short)(maxCells + s);
            }

            maxParts = (short)(maxParts + cellCnt);
         }

         // The fixed end slots assume the resource holds 135 maps and 652 frames in total,
         // matching the array sizes.
         mapStarts[135] = maxParts;
         tileStarts[652] = maxCells;
         tileCounts[652] = maxRows;

         for(index = 0; index < 464; ++index) {
            spriteWidths[index] = dis.readShort();
         }

         for(index = 0; index < 464; ++index) {
            spriteHeights[index] = dis.readShort();
         }

         for(index = 0; index < scaleTable.length; ++index) {
            scaleTable[index] = dis.readShort();
         }

         for(index = 0; index < frameOffsets.length; ++index) {
            frameOffsets[index] = dis.readShort();
         }

         for(index = 0; index < frameCounts.length; ++index) {
            frameCounts[index] = dis.readShort();
         }

         for(index = 0; index < frameDelays.length; ++index) {
            frameDelays[index] = dis.readShort();
         }

         for(index = 0; index < frameFlags.length; ++index) {
            frameFlags[index] = dis.readByte();
         }

         for(index = 0; index < paletteMain.length; ++index) {
            paletteMain[index] = dis.readByte();
         }

         for(index = 0; index < paletteAlt.length; ++index) {
            paletteAlt[index] = dis.readByte();
         }

         dis.close();
      } catch(Exception e) {
         ;
      }
   }

   /**
    * Reads the "/v" resource. Its header has an unused int, the byte length of the step section
    * and the byte sizes of ten stage sections. With loadAll set, the 117 step groups are unpacked;
    * otherwise they are skipped. A trackId of -1 loads every stage. Any other id skips the
    * sections before it by their sizes, loads that stage and stops. Errors end loading silently.
    */
   private static void loadTrackData(int trackId, boolean loadAll) {
      DataInputStream dis = RecordStoreHelper.openResource("/v");

      try {
         dis.readInt();
         int trackLen = dis.readInt();
         int[] index = new int[10];

         int i;
         for(i = 0; i < 10; ++i) {
            index[i] = dis.readInt();
         }

         short num2;
         int j;
         int endHeader;
         if(!loadAll) {
            dis.skip(trackLen);
         } else {
            endHeader = 0;
            i = 0;

            for(j = 0; j < 117; ++j) {
               stepStarts[j] = (short)endHeader;
               num2 = dis.readShort();

               for(int k = 0; k < num2; ++k) {
                  stepKind[endHeader + k] = dis.readByte();
                  stepValue[endHeader + k] = dis.readShort();
                  stepX[endHeader + k] = dis.readByte();
                  stepY[endHeader + k] = dis.readByte();
               }

               endHeader += num2;
            }

            stepStarts[117] = 117;
         }

         // Cell entries of loaded stages are packed one after another. A single loaded stage
         // therefore starts at offset 0 in the cell arrays.
         endHeader = 0;

         for(i = 0; i < 10; ++i) {
            if(trackId == -1 || trackId == i) {
               stageId[i] = dis.readByte();
               stageWidth[i] = dis.readShort();
               stageHeight[i] = dis.readShort();
               stageOriginX[i] = dis.readShort();
               stageOriginY[i] = dis.readShort();
               stageZ[i] = dis.readByte();
               stageTime[i] = dis.readShort();
               // This product is the stage's grid size, which is the decoded length of every mask
               // and run map in this stage.
               j = stageWidth[i] * stageHeight[i];
               rowStarts[i] = (short)endHeader;
               num2 = dis.readShort();
               rowCounts[i] = (byte)num2;

               for(int k = 0; k < num2; ++k) {
                  byte kind = cellKind[endHeader + k] = dis.readByte();
                  boolean hasEntry = cellFlag[endHeader + k] = dis.readByte() == 1;
                  short bitmapId = cellBitmapId[endHeader + k] = dis.readShort();
                  int pos;
                  if(kind == 2) {
                     bitmaps[bitmapId] = new byte[j];
                     byte[] mask = bitmaps[bitmapId];
                     pos = 0;

                     // run-length mask: non-negative runs fill 1, negative runs fill 0
                     do {
                        // Example: the bytes 3 and then -2 decode to 1, 1, 1, 0, 0. Runs that
                        // overshoot the grid throw and end loading.
                        int len = dis.readByte();
                        byte val;
                        if(len < 0) {
                           val = 0;
                           len = -len;
                        } else {
                           val = 1;
                        }

                        for(int w = 0; w < len; ++w) {
                           mask[pos] = val;
                           ++pos;
                        }
                     } while(pos < j);
                  }

                  if(kind == 0 && hasEntry) {
                     short numKeys = dis.readShort();
                     keyValues[bitmapId] = new byte[numKeys];
                     keyIndices[bitmapId] = new short[numKeys];

                     for(pos = 0; pos < numKeys; ++pos) {
                        keyValues[bitmapId][pos] = dis.readByte();
                        keyIndices[bitmapId][pos] = dis.readShort();
                     }

                     pos = 0;
                     runMaps[bitmapId] = new byte[j];

                     // negative: run of empty cells, positive: single value + 1, zero: count and value + 1 follow
                     do {
                        // Example: -2 gives -1, -1; a byte of 5 gives 4; the bytes 0, 3, 7 give
                        // three entries of 6.
                        byte run = dis.readByte();
                        if(run < 0) {
                           int count = -run;

                           for(int w = 0; w < count; ++w) {
                              runMaps[bitmapId][pos] = -1;
                              ++pos;
                           }
                        } else if(run > 0) {
                           runMaps[bitmapId][pos] = (byte)(run - 1);
                           ++pos;
                        } else {
                           run = dis.readByte();
                           byte value = (byte)(dis.readByte() - 1);

                           for(int w = 0; w < run; ++w) {
                              runMaps[bitmapId][pos] = value;
                              ++pos;
                           }
                        }
                     } while(pos < j);
                  }
               }

               endHeader += num2;
               if(i == trackId) {
                  break;
               }
            } else {
               dis.skip(index[i]);
            }
         }

         dis.close();
      } catch(Exception e) {
         ;
      }

   }

   /**
    * Draws the map's current frame from dirIndex, as kept by advanceAnimation.
    */
   public static void drawFrame(Graphics g, int idx, int x, int y, int mode) {
      drawFrameAt(g, idx, dirIndex[idx], x, y, mode);
   }

   /**
    * Mode 0 draws as stored, mode 1 mirrors horizontally and mode 2 mirrors vertically. The origin
    * and every part are mirrored inside the map's box, so the sprite flips around its origin. For
    * example, with width 40 and mode 1, an origin x of 10 becomes 29. A part at x 5 that is 10
    * wide moves to 25, so it lands at x minus 4.
    */
   public static void drawFrameAt(Graphics g, int idx, int frameIdx, int x, int y, int mode) {
      short w = mapWidth[idx];
      short h = mapHeight[idx];
      int dx = 0;
      int dy = 0;
      int ox = originX[idx];
      int oy = originY[idx];
      if(mode == 1) {
         ox = w - ox - 1;
      } else if(mode == 2) {
         oy = h - oy - 1;
      }

      int mapPos = mapStarts[idx];
      // Reads the next frame's start as this frame's end bound; this is why the sentinel slot is
      // needed for the last frame.
      short tileEnd = tileStarts[mapPos + frameIdx + 1];

      for(int i = tileStarts[mapPos + frameIdx]; i < tileEnd; ++i) {
         short partIdx = partIndex[i];
         short imgWidth = spriteWidths[partIdx];
         short imgHeight = spriteHeights[partIdx];
         if(mode == 0) {
            dx = partX[i];
            dy = partY[i];
         } else if(mode == 1) {
            dx = w - partX[i] - imgWidth;
            dy = partY[i];
         } else if(mode == 2) {
            dx = partX[i];
            dy = h - partY[i] - imgHeight;
         }

         // The part's own flags are combined with mode by XOR before drawing.
         g.drawSpriteRegion(partIdx, dx - ox + x, dy - oy + y, imgWidth, imgHeight, 0, 0, partFlags[i] ^ mode);
      }

   }

   /**
    * Returns true only on the map's final frame once rem reaches the frame's duration minus 1.
    * Example: with 4 frames and a duration of 3, frame 3 with rem 2 returns true.
    */
   public static boolean isLastFrame(int idx, int frameIdx, int rem) {
      int mapPos = mapStarts[idx];
      int len = mapStarts[idx + 1] - mapPos;
      int tick = tileData[mapPos + frameIdx] - 1;
      return frameIdx == len - 1 && rem >= tick;
   }

   /**
    * Returns left, top, right and bottom in the shared tmpPos buffer. cellIdx picks a hitbox
    * within the frame and is not checked against the frame's range. A frame with no hitboxes
    * returns a 1 by 1 box at the position.
    */
   public static int[] getHitboxes(int idx, int frameIdx, int cellIdx, int curX, int curY, int flip) {
      int mapPos = mapStarts[idx];
      short tileStart = tileCounts[mapPos + frameIdx];
      short tileEnd = tileCounts[mapPos + frameIdx + 1];
      int i = tileStart + cellIdx;
      if(tileStart == tileEnd) {
         // no hitbox in this frame: a 1x1 box at the position
         tmpPos[0] = curX;
         tmpPos[1] = curY;
         tmpPos[2] = curX + 1;
         tmpPos[3] = curY + 1;
         return tmpPos;
      } else if(flip == 0) {
         tmpPos[0] = curX - originX[idx] + colA[i];
         tmpPos[1] = curY - originY[idx] + colB[i];
      } else if(flip == 1) {
         // Mirrors the box around curX. Example: curX 100, origin 8, colA 4, colC 12 gives 96 to
         // 108 unflipped and 92 to 104 here.
         tmpPos[0] = curX - colC[i] + originX[idx] - colA[i];
         tmpPos[1] = curY - originY[idx] + colB[i];
      } else if(flip == 2) {
         tmpPos[0] = curX - originX[idx] + colA[i];
         tmpPos[1] = curY - colD[i] + originY[idx] - colB[i];
      }

      tmpPos[2] = tmpPos[0] + colC[i];
      tmpPos[3] = tmpPos[1] + colD[i];
      return tmpPos;
   }

   /**
    * Adds tick to the timer and advances at most one frame per call, carrying the overflow.
    * Results go to out[0] and out[1] as bytes, so out needs at least two slots. Example: with len
    * 4 and reverse, frame 0 plus 3, mod 4, gives frame 3.
    */
   public static void computeNextFrame(int idx, int frameIdx, int timer, boolean reverse, byte[] out) {
      int mapPos = mapStarts[idx];
      int len = mapStarts[idx + 1] - mapPos;
      int limit = tileData[mapPos + frameIdx];
      timer += tick;
      if(timer >= limit) {
         timer -= limit;
         frameIdx += reverse ? len - 1 : 1;
         frameIdx %= len;
      }

      out[0] = (byte)frameIdx;
      out[1] = (byte)timer;
   }

   /**
    * Works like computeNextFrame, but reads and writes the map's own state in dirs and dirIndex.
    * The timer is kept as a byte.
    */
   public static void advanceAnimation(int idx, boolean reverse) {
      int frameIdx = dirIndex[idx];
      byte dir = dirs[idx];
      int mapPos = mapStarts[idx];
      int len = mapStarts[idx + 1] - mapPos;
      int limit = tileData[mapPos + frameIdx];
      if((dir = (byte)(dir + tick)) >= limit) {
         dir -= (byte)limit;
         frameIdx += reverse ? len - 1 : 1;
         frameIdx %= len;
      }

      dirIndex[idx] = frameIdx;
      dirs[idx] = dir;
   }

   /**
    * Sprite 456 is drawn only while scrollVisible is set. Sprite 451 is drawn shifted by the
    * current scroll offset.
    */
   public static void drawScroller(Graphics g, int x, int y) {
      if(scrollVisible) {
         g.drawSprite(456, x + 2, y + 12);
      }

      g.drawRegion(451, x + scrollX, y, 10, 18, -scrollX, 0);
      g.resetClip();
   }

   // moves the scroller by 3 pixels per step, wrapping after a full sprite width
   public static void updateScroller() {
      animTick++;
      scrollX += 3;
      // Shift binds tighter than the comparison, so this tests half the width. Example: a width of
      // 60 shows sprite 456 while the offset is below 30, and wraps after 20 steps.
      scrollVisible = scrollX < spriteWidths[451] >> 1;
      if(scrollX >= spriteWidths[451]) {
         scrollX = 0;
         animTick = 0;
      }
   }

   /**
    * Counts down once per call. Below zero, it reloads from random(8) plus 4.
    */
   public static void updateIdleTimer() {
      idleTimer--;
      if(idleTimer < 0) {
         idleTimer = (byte)(random(8) + 4);
      }
   }

   public static int absValue(int x) {
      return x < 0?-x:x;
   }

   public static int maxValue(int x, int y) {
      return x < y?y:x;
   }

   public static int minValue(int x, int y) {
      return x < y?x:y;
   }

   public static byte maxPriority = 0;

   /**
    * A request plays only if its priority is at least the highest seen so far, and it raises that
    * level. Nothing here lowers maxPriority.
    */
   public static void requestSound(byte sndId, boolean loop, byte priority) {
      if(priority >= maxPriority) {
         maxPriority = priority;
         Music.play(sndId, loop);
      }
   }

   public static byte missionPriority = 0;
   public static byte menuPriority = 1;

   static {
      // These first fonts are built before loadTables runs, so their palettes are still zero. They
      // are replaced below once the tables are loaded.
      fontLarge = new Font((short)1, paletteMain, (byte)9, CHARSET_MAIN);
      fontMedium = new Font((short)3, paletteAlt, (byte)12, CHARSET_ALT);
      fontSmall = new Font((short)464, paletteAlt, (byte)12, CHARSET_ALT);
      fontTiny = new Font((short)465, paletteAlt, (byte)12, CHARSET_ALT);
      scaleFactors = new int[90];
      // The loaders must run first because every value derived below reads the loaded sprite and
      // scale tables.
      loadTables();
      loadTrackData(-1, true);
      for(int i = 0; i < scaleFactors.length; ++i) {
         // A 15-bit fixed-point ratio of mirrored table entries. i runs from 0 to 89, so the
         // divisor runs from scaleTable[90] down to scaleTable[1], and a zero there would fail
         // class initialization.
         scaleFactors[i] = (scaleTable[i] << 15) / scaleTable[90 - i];
      }
      fontLarge = new Font((short)1, paletteMain, (byte)9, CHARSET_MAIN);
      fontMedium = new Font((short)3, paletteAlt, (byte)12, CHARSET_ALT);
      fontSmall = new Font((short)464, paletteAlt, (byte)12, CHARSET_ALT);
      fontTiny = new Font((short)465, paletteAlt, (byte)12, CHARSET_ALT);
      fontLarge.spacing = -1;
      fontMedium.spacing = -1;
      fontSmall.spacing = -1;
      fontTiny.spacing = -1;
      scrollX = 0;
      scrollVisible = true;
      // Layout values come from a 176 by 208 area and sprite sizes. Example: if sprite 458 is 10
      // wide, panelX is 176 minus 20 minus 4, which is 152.
      panelX = (short)(176 - spriteWidths[458] * 2 - 4);
      panelHeight = (short)(208 - spriteHeights[457] - spriteHeights[445] - 1 - spriteHeights[3]);
      panelStep = (byte)(panelHeight / (spriteHeights[1] + 2));
      labelX = spriteWidths[445] >> 2;
      labelWidth = spriteWidths[445] - labelX;
      cellHeight = (208 - spriteHeights[457] - spriteHeights[445] - 4) / (spriteHeights[3] + spriteHeights[4] + 8);
      boxX = spriteWidths[458] + 2;
      boxY = spriteHeights[457] + 2;
      boxWidth = 176 - boxX * 2;
      boxHeight = 208 - boxY - spriteHeights[445] - 1;
      boxStep = boxHeight / (spriteHeights[1] + 5);
      barWidth = (short)(94 - spriteWidths[430]);
      barStep = (byte)(27 / spriteHeights[1]);
      barX = 159 - spriteWidths[430] - 2;
      barY = 66 - spriteHeights[430] - 2;
      buttonY = 118 - spriteWidths[430] - 2;
      buttonHeight = 174 - spriteHeights[430] - 2;
      iconX = 104 + spriteHeights[6] / 2;
      iconY = iconX - (spriteHeights[1] + 2) * 3;
      // These per-level tables each have 11 entries indexed in parallel. A levelMask entry of -1
      // marks levels without a mask.
      levelStage = new byte[]{0, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9};
      animFrameB = new short[]{124, 161, 162, 162, 161, 162, 124, 124, 162, 124, 161};
      levelMask = new byte[]{0, 1, 2, 2, 3, 4, 5, -1, -1, -1, -1};
      levelGround = new byte[]{0, 2, 4, 5, 7, 9, 11, 13, 15, 17, 19};
      levelOverlay = new byte[]{1, 3, 6, 6, 8, 10, 12, 14, 16, 18, 20};
      animOrder = new short[]{10, 5, 4, 6, 7, 8, 9, 11, 12, 13, 2, 3};
      idleTimer = 15;
      // Each sequence of 12 steps up through seven frames and back down, so it loops smoothly.
      animSeqA = new byte[]{58, 59, 60, 61, 62, 63, 64, 63, 62, 61, 60, 59};
      animSeqB = new byte[]{65, 66, 67, 68, 69, 70, 71, 70, 69, 68, 67, 66};
      animSeqC = new byte[]{89, 90, 91, 92, 93, 94, 95, 94, 93, 92, 91, 90};
      animSeqD = new byte[]{98, 99, 100, 101, 102, 103, 104, 103, 102, 101, 100, 99};
      animSeqE = new byte[]{107, 108, 109, 110, 111, 112, 113, 112, 111, 110, 109, 108};
      animSeqF = new byte[]{118, 119, 120, 121, 122, 123, 124, 123, 122, 121, 120, 119};
      animSeqG = new byte[]{81, 82, -1, 83, -1, 84, 85, 84, -1, 83, -1, 82};
      animSeqH = new byte[]{49, 50, 51, 52, 53, 54, 55, 54, 53, 52, 51, 50};
      animSeqI = new byte[]{26, 27, 28, 29, 30, 31, 32, 31, 30, 29, 28, 27};
      animSeqJ = new byte[]{34, 35, 36, 37, 38, 39, 40, 39, 38, 37, 36, 35};
      animSeqK = new short[]{33, 41, 33, 33, 33, 33, 128};
      animSeqL = new byte[]{75, 76};
      pivotX = 176 - spriteWidths[433];
      pivotY = 208 - spriteHeights[433];
      pivotXAlt = pivotX + 10;
      pivotYAlt = 208 - spriteHeights[434] - 2;
      // Subtraction binds tighter than the shift, so this centres sprite 442. Example: a width of
      // 100 gives 38.
      gridX = 176 - spriteWidths[442] >> 1;
      gridX2 = gridX + 2;
      gridX3 = gridX + 10;
      gridX4 = gridX + 18;
      gridX5 = gridX + 80;
      slotPositions = new int[]{71, 85, 99, 113, 127};
      hudY = 50 + spriteHeights[442];
      hudY2 = hudY + 74;
   }

}
