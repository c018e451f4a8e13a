/*
 * Runs a first-person maze shooter on a full-screen canvas. generateLevel builds a 32 × 32 grid
 * from the level number, and castRays, renderFloor and drawSprites draw it into a 4-4-4 RGB short
 * buffer. Actor.tick and updateDoors advance the world in fixed 100 ms ticks. Key handlers on the
 * UI thread only set bits in the volatile pendingKeys, which the loops poll. runGameLoop is a
 * state machine over menus, text pages, level start and play, and it reloads menu or game assets
 * from a packed resource on each switch. Record 1 of a record store holds the settings and record
 * 2 a saved game.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MazeCanvas extends FullCanvas {
  /**
   * Values for the state field. runGameLoop switches on them, and runMenu stays in its loop only
   * while state is STATE_OPTIONS or STATE_LIST, so setting any other value from a menu action ends
   * the menu.
   */
  final int STATE_PLAY = 1;
  final int STATE_MENU = 2;
  final int STATE_INTRO = 3;
  final int STATE_NEWLEVEL = 4;
  final int STATE_GAMEOVER = 5;
  final int STATE_OPTIONS = 8;
  final int STATE_LIST = 9;
  final int STATE_END = 10;
  final int STATE_CREDIT = 11;
  final int STATE_EXIT = 12;
  final int STATE_BOSS = 13;
  int screenWidth;
  int screenHeight;
  int actorIndex;
  int halfHeight;
  int halfWidth;
  int frameSize;
  /**
   * Screen pixels as 4-4-4 RGB shorts, row-major with stride screenWidth. It is allocated once
   * with one spare row beyond frameSize, and paint hands its first screenHeight - 1 rows to
   * drawPixels.
   */
  short[] frameBuffer;
  /**
   * Off-screen buffer used outside play: runMenu and showScreen compose into it and then copy it
   * into frameBuffer, and flipBuffer renders the background into it. Only loadAssets allocates it,
   * and only when the state is not STATE_PLAY.
   */
  short[] menuBuffer;
  short[] savedBuffer;
  /**
   * Maze grid indexed [row][column], one cell per 32768 position units. Zero means open floor.
   * Otherwise the low 16 bits pick the wall texture, bits 16 to 19 hold the flags below plus the
   * 262144 door trigger, and the top byte of a door cell holds how far it is open, 0 to 31.
   */
  int[][] wallMap = new int[32][32];
  /**
   * Set by castRays when a ray hits the cell; drawMinimap shows such cells and saveGame stores
   * them as one bit per cell.
   */
  final int WALL_SEEN = 65536;
  /**
   * Door cell: castRays draws it recessed and sliding by its open amount, Actor.tick lets actors
   * through once it is open 24 or more, and updateDoors animates it through doorSlots.
   */
  final int WALL_DOOR = 131072;
  /**
   * Drawn as an ordinary wall because it lacks WALL_DOOR, but Actor.tick never blocks on it, so
   * actors walk through; spawnActors uses it to hide dead-end alcoves.
   */
  final int WALL_SECRET = 524288;
  /**
   * Camera position and heading, copied from the player actor each frame. Positions are fixed
   * point with 32768 units per cell, so >> 15 gives the grid index, and angles run from 0 to
   * fullCircle - 1.
   */
  int playerX = 100000;
  int playerY = 100000;
  int playerAngle = 45;
  /**
   * Player turn rate in angle units per tick. Actor.tick builds it up in steps of turnStep / 4 to
   * at most turnStep, and resets it to zero when no turn key is held or the direction flips.
   */
  int turnSpeed = 0;
  /**
   * Per screen column, the half-height in pixels of the wall castRays drew there, so a larger
   * value means a closer wall. renderFloor fills only the rows beyond it, and drawSprites draws
   * only sprite columns whose size exceeds it.
   */
  int[] columnDepth;
  Actor player;
  /**
   * Bit set of held keys, written by keyPressed and keyReleased on the UI thread and polled by the
   * game and menu loops. It is volatile so busy-wait loops such as the one in showScreen see
   * changes. Bits 1, 2, 4 and 8 are forward, back, turn left and turn right; 32 is fire; 64 and
   * 128 strafe; 256 and 16384 are the soft keys; 512 switches weapon; 1024 shows the map; 4096
   * saves.
   */
  volatile int pendingKeys = 0;
  /**
   * Depth of the actor drawSprites last chose as player.target. It is passed to fire so a melee
   * weapon can compare it with its reach in stats[5].
   */
  int hitDistance;
  int backgroundIndex = 0;
  /**
   * Quarter-wave table of screenWidth + 1 entries filled by the constructor. sineValues[k] is
   * about 1024 × cos(k × 90° / screenWidth), clamped to 1023, so entry 0 is 1023 and the last
   * entry is near zero; sinTable and cosTable fold every angle onto it.
   */
  int[] sineValues;
  int reservedValue = 0;
  /**
   * Angle constants in table units, where a quarter turn equals screenWidth; on a 96-pixel screen
   * sixteenthTurn is 24, halfTurn 192 and fullCircle 384. castRays spreads its rays over one
   * screen width of angle, so the view covers a quarter turn.
   */
  int sixteenthTurn;
  int eighthTurn;
  int threeSixteenthsTurn;
  int quarterTurn;
  int fiveSixteenthsTurn;
  int threeEighthsTurn;
  int sevenSixteenthsTurn;
  int halfTurn;
  int nineSixteenthsTurn;
  int fiveEighthsTurn;
  int elevenSixteenthsTurn;
  int threeQuarterTurn;
  int thirteenSixteenthsTurn;
  int sevenEighthsTurn;
  int fifteenSixteenthsTurn;
  int fullCircle;
  boolean vibrateOn = false;
  boolean texturedFloor = false;
  boolean soundOn = true;
  boolean flashOn = true;
  /**
   * Width in pixels of the framed menu box; runMenu sets it before drawing and reuses it for the
   * width of the highlight band.
   */
  int boxWidth = 86;
  /**
   * Floor distance for each row below the horizon, built on first use by renderFloor. Entries 0
   * and 1 stay zero and are not read, because texturing starts at row 4.
   */
  int[] floorDepth;
  boolean wideScreen;
  boolean quitRequested = false;
  boolean hasSave = false;
  Sound sfxChaingun;
  Sound sfxPistol;
  Sound sfxExplode;
  Sound sfxRocket;
  Sound sfxDeath;
  Sound sfxPickup;
  /**
   * Shot sounds indexed by a weapon's stats[9]; loadAssets puts sfxRocket, sfxPistol and
   * sfxChaingun at indexes 0, 1 and 2.
   */
  Sound[] sounds = new Sound[3];
  /**
   * Set when the player touches a kind 24 actor; drawMinimap then also shows walls not yet seen.
   */
  boolean hasMap = false;
  /**
   * Each entry packs a door's column in bits 8 to 15, its row in bits 0 to 7 and its open timer in
   * bits 16 to 23. generateLevel fills at most 20 entries, which leaves the 21st for the door cell
   * spawnActors creates for kind 8.
   */
  int[] doorSlots = new int[21];
  int doorCount = 0;
  int[] spriteTextures;
  /**
   * Packed image words read by loadAssets. In play they hold the HUD images addressed by
   * hudImages; elsewhere they hold the screen pictures and font addressed by screenImages.
   */
  int[] imageData;
  /**
   * Wall and floor texels, two 4-4-4 pixels per int, taken by loadAssets from four level-dependent
   * ranges of the resource. Wall type n uses the 512 ints starting at (n - 1) × 512, laid out as
   * 32 columns of 16 ints; renderFloor reads its texture from int 2560.
   */
  int[] wallTextures;
  /**
   * 256-entry colour table read in play. loadAssets uses it to expand texture bytes, and
   * drawSprites uses it to colour sprite pixels.
   */
  short[] palette;
  /**
   * Menu and story strings as bytes packed little-endian into ints; drawText takes a byte offset
   * into this array.
   */
  int[] textData;
  long lastTime = 0;
  int frameTick = 0;
  /**
   * Frames-per-second estimate, recomputed every fourth frame by runGameLoop.
   */
  int fpsCounter = 0;
  int state;
  int level = 0;
  boolean clearScreen = false;
  int blinkTimer = 0;
  boolean needsRedraw = true;
  /**
   * Status line that paint shows for three seconds after messageTime.
   */
  String message = "";
  long messageTime = 0;
  /**
   * Table of 80 actors; index 0 holds the player once loadLevelActors has run. Entries from
   * actorCount on are spare objects that trySpawnActor and spawnActor reinitialize.
   */
  Actor[] actors;
  int actorCount = 0;
  /**
   * Number of ints used in solidOrder, two per solid actor.
   */
  int solidCount = 0;
  /**
   * Binary tree built by sortActors, four ints per node: the child links packed as left << 16 |
   * right, the parent offset, the depth key and the actor index. 320 ints hold 80 nodes.
   */
  int[] sortKeys = new int[320];
  /**
   * Pairs of depth and actor index, farthest first, rebuilt by sortActors every tick. drawSprites
   * walks it in painter's order, and Actor.tick finds its own entry through sortIndex.
   */
  int[] sortedOrder = new int[160];
  /**
   * The same pairs as sortedOrder, in the same order, restricted to actors with flag 16;
   * Actor.tick uses it for actor-to-actor collisions.
   */
  int[] solidOrder = new int[80];
  int sortCount = 0;
  /**
   * Cursor and buffer shared by writeInt, readInt, saveGame and loadGame. After saveGame(false)
   * the buffer is kept, so loadGame(false) can resume from memory.
   */
  int saveOffset = 0;
  byte[] saveBytes;
  /**
   * Each entry packs the source width in the top 16 bits, the height in bits 32 to 39 and the
   * start offset in imageData in the low 32 bits. Index 4 is the font bitmap drawText uses.
   */
  public static final long[] screenImages = {27021932771672064L, 27021932771673501L, 27021932771674938L, 27021864052199639L, 55450604771743060L};
  /**
   * HUD images in the same packing, drawn by drawBitmapAt. runGameLoop uses entries 12 and 13 and
   * picks the weapon picture by the player's stats[6].
   */
  public static final long[] hudImages = {7318448178724864L, 6755515405172790L, 10133210830733423L, 23362500376395951L, 25895809526530309L, 26177310273044869L, 6755468160533027L, 7036968907047510L, 6474010363691666L, 5066661249942217L, 6755519700140812L, 8725848832082784L, 2251829878457279L, 2251829878457295L};
  /**
   * Per sprite frame: the byte offset into spriteTextures in the low 16 bits and the frame width
   * in texels in the top 8 bits. Directional actors use five consecutive entries, one per view.
   */
  public static final int[] spriteFrames = {186646528, 270532684, 119537916, 304087348, 438305336, 438305816, 455083624, 18876296, 119539600, 203425720, 119539784, 203425908, 18876652, 169871600, 169871684, 270535056, 102763148, 253758144, 421530440, 488639624, 270536020, 505417412, 522195304, 522196068, 538974076, 505420432, 505421132, 522199112, 538977196, 287319492, 287319824, 203434072, 253765984, 287320728, 287321068, 253766980, 169881208, 253767512, 287322256, 287322600, 404763368, 253768620, 270546152, 270546456, 253769540, 253769844, 253770180, 270547700, 320879660, 287325564, 253771440, 236994560, 203440400, 253772320, 304104260, 304104480};

  /**
   * Runs the main list and the options list until a choice sets another state. Each full redraw
   * composes the current frameBuffer, a framed box and the menu text into menuBuffer through an
   * off-screen Image, then copies the result to frameBuffer. The selected row is shown by
   * XOR-inverting an 8-pixel band, so inverting the previous row a second time restores it.
   */
  void runMenu() {
    int rowOffset = 0;
    int fullRowMax = 5;
    int shortRowMax = 4;
    // Without a save the list has one row fewer, and the selection is shifted by one further down
    // so the case numbers stay the same.
    if (!hasSave) {
      fullRowMax = 4;
    }
    int maxRow = fullRowMax;
    int highlightPending = 0;
    savedBuffer = frameBuffer;
    int prevRow = -1;
    pendingKeys = 0;
    int selRow = 0;
    int needDraw = 1;
    state = STATE_LIST;
    try {
      // Backlight fully on; any exception from the device call is ignored.
      DeviceControl.setLights(0, 100);
    } catch (Exception e) {
    }
    while (state == STATE_OPTIONS || state == STATE_LIST) {
      if (needDraw != 0) {
        if (state == STATE_LIST) {
          boxWidth = 94;
        } else {
          boxWidth = 94;
        }
        // A fresh redraw contains no highlight, so no old row is inverted back.
        prevRow = -1;
        highlightPending = 1;
        // A canvas-sized mutable Image serves as a drawing surface, so the Graphics box calls can
        // be mixed with the raw pixel buffers.
        Graphics graphics = Image.createImage(getWidth(), getHeight()).getGraphics();
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Vertical offset that centres the game picture on the canvas, the same offset paint uses.
        int bitmapY = getHeight() - screenHeight >> 1;
        // Puts the current picture into the image so the box appears over it; format 444 is 4-4-4
        // RGB in shorts.
        directGraphics.drawPixels(frameBuffer, false, 0, screenWidth, 0, bitmapY, screenWidth, screenHeight - 1, 0, 444);
        int boxX = getWidth() - boxWidth >> 1;
        int boxY = getHeight() - 58 >> 1;
        graphics.setColor(0);
        graphics.fillRect(boxX, boxY, boxWidth, 58);
        graphics.setColor(12743713);
        graphics.drawRect(boxX, boxY, boxWidth, 58);
        graphics.drawRect(boxX + 1, boxY + 1, boxWidth - 2, 56);
        graphics.setColor(16777215);
        // Reads the composed image back into menuBuffer, which drawText then writes into directly.
        directGraphics.getPixels(menuBuffer, 0, screenWidth, 0, bitmapY, screenWidth, screenHeight - 1, 444);
        System.gc();
        // Text origin in buffer coordinates, four pixels inside the box corner. For example, on a
        // 128 × 84 view with boxWidth 94 and the 58-pixel box height this gives (21, 17).
        int textX = screenWidth - boxWidth >> 1;
        int textY = screenHeight - 58 >> 1;
        textX += 4;
        textY += 4;
        // Each option line shows the string at byte offset 299 or 303 depending on its setting,
        // placed 65 pixels right of the labels in 9-pixel rows.
        if (state == STATE_OPTIONS) {
          int optA;
          if (soundOn) {
            optA = 299;
          } else {
            optA = 303;
          }
          int optB;
          if (texturedFloor) {
            optB = 299;
          } else {
            optB = 303;
          }
          int optC;
          if (vibrateOn) {
            optC = 299;
          } else {
            optC = 303;
          }
          int optD;
          if (flashOn) {
            optD = 299;
          } else {
            optD = 303;
          }
          drawText(208, menuBuffer, textX, textY);
          drawText(optA, menuBuffer, textX + 65, textY + 9);
          drawText(optB, menuBuffer, textX + 65, textY + 18);
          drawText(optC, menuBuffer, textX + 65, textY + 27);
          drawText(optD, menuBuffer, textX + 65, textY + 36);
        }
        if (state == STATE_LIST) {
          if (hasSave) {
            drawText(0, menuBuffer, textX, textY);
          } else {
            drawText(107, menuBuffer, textX, textY);
          }
        }
        copyBuffer(menuBuffer, frameBuffer);
        repaint();
        serviceRepaints();
        needDraw = 0;
      }
      if (highlightPending != 0) {
        // Half of the band width. The band runs from column halfWidth - halfBox - 1 up to
        // halfWidth + halfBox - 1.
        int halfBox = boxWidth - 6 >> 1;
        if (prevRow >= 0) {
          for (int line = 0; line < 8; line++) {
            // The band top is halfHeight - 25 plus 9 pixels per row; in the options list rowOffset
            // adds one row to skip the heading line.
            int rowBase = ((prevRow + rowOffset) * 9 + halfHeight - 25 + line) * screenWidth;
            for (int col = halfWidth - halfBox - 1; col < halfWidth + halfBox; col++) {
              // XOR with all ones flips every colour bit, and a second XOR puts the pixel back.
              frameBuffer[rowBase + col] ^= 0xffffffff;
            }
          }
        }
        for (int line = 0; line < 8; line++) {
          int rowBase = ((selRow + rowOffset) * 9 + halfHeight - 25 + line) * screenWidth;
          for (int col = halfWidth - halfBox - 1; col < halfWidth + halfBox; col++) {
            frameBuffer[rowBase + col] ^= 0xffffffff;
          }
        }
        highlightPending = 0;
        clearScreen = false;
        repaint();
        serviceRepaints();
      }
      if (pendingKeys != 0) {
        // Down key, wrapping from maxRow to 0; the up key below wraps the other way.
        if ((pendingKeys & 2) != 0) {
          prevRow = selRow;
          if (++selRow > maxRow) selRow = 0;
          pendingKeys = 0;
          highlightPending = 1;
        }
        if ((pendingKeys & 1) != 0) {
          prevRow = selRow;
          if (--selRow < 0) selRow = maxRow;
          pendingKeys = 0;
          highlightPending = 1;
        }
        // Right soft key. From the list it resumes play from the in-memory game when a level is
        // under way, and otherwise starts the intro. From options it saves the settings and
        // returns to the list.
        if ((pendingKeys & 16384) != 0) {
          if (state == STATE_MENU || state == STATE_LIST) {
            if (level > 0) {
              state = STATE_PLAY;
              loadGame(false);
              needsRedraw = true;
            } else {
              state = STATE_INTRO;
              needsRedraw = true;
            }
          } else if (state == STATE_OPTIONS) {
            state = STATE_LIST;
            needDraw = 1;
            saveSettings();
            selRow = 3;
            maxRow = fullRowMax;
            rowOffset = 0;
            needsRedraw = true;
          }
        }
        // Left soft key (256) or fire (32) selects the current row.
        if ((pendingKeys & 288) != 0) {
          pendingKeys = 0;
          if (state == STATE_LIST) {
            int item = selRow;
            // Row 0 loads the stored game and exists only when hasSave is set, so without it each
            // row maps to the case one higher.
            if (!hasSave) item++;
            switch (item) {
              case 0:
                // loadGame sets state to STATE_PLAY on success. On failure STATE_MENU ends this
                // loop, and runGameLoop starts the menu again.
                if (loadGame(true)) {
                  needsRedraw = true;
                  continue;
                }
                state = STATE_MENU;
                continue;
              case 1:
                // The STATE_NEWLEVEL handler increments level 0 to 1 before building the maze.
                level = 0;
                state = STATE_NEWLEVEL;
                needsRedraw = true;
                continue;
              case 2:
                state = STATE_CREDIT;
                needsRedraw = true;
                continue;
              case 3:
                // In options, rows 0 to 3 toggle a setting and row 4 returns; rowOffset 1 moves
                // the band below the heading.
                prevRow = -1;
                state = STATE_OPTIONS;
                needDraw = 1;
                selRow = 3;
                maxRow = shortRowMax;
                rowOffset = 1;
                continue;
              case 4:
                state = STATE_END;
                needsRedraw = true;
                continue;
              case 5:
                quitRequested = true;
                state = STATE_EXIT;
                continue;
            }
          } else {
            switch (selRow) {
              // Toggles only change the flags; saveSettings writes them when options are left.
              case 0:
                soundOn = !soundOn;
                needDraw = 1;
                continue;
              case 1:
                texturedFloor = !texturedFloor;
                needDraw = 1;
                continue;
              case 2:
                vibrateOn = !vibrateOn;
                needDraw = 1;
                continue;
              case 3:
                flashOn = !flashOn;
                needDraw = 1;
                continue;
              case 4:
                state = STATE_LIST;
                needDraw = 1;
                saveSettings();
                selRow = 3;
                maxRow = fullRowMax;
                rowOffset = 0;
                continue;
            }
          }
        }
      }
    }
  }

  /**
   * Fills floor and ceiling around the walls castRays left in columnDepth, so it must run after
   * castRays in the same frame. Without texturedFloor each column gets two flat colours. Otherwise
   * each row below the horizon is mapped to a world segment between the left and right view edges
   * and sampled per pixel, and the ceiling mirrors the floor.
   */
  void renderFloor() {
    // Projection constant shared with castRays and drawSprites: a wall at distance d gets
    // half-height projScale / d. On a 96-pixel screen it is 1048512, so a wall one cell (32768)
    // away reaches 31 rows each side of the horizon.
    int projScale = 10922 * screenWidth;
    if (floorDepth == null) {
      floorDepth = new int[halfHeight];
      // Row r below the horizon shows the floor at distance projScale / r, stored divided by 2048;
      // for example, with projScale 1048512, row 4 gives 127.
      for (int row = 2; row < halfHeight; row++)
        floorDepth[row] = projScale / row >> 11;
    }
    if (!texturedFloor) {
      // Each pass fills one ceiling pixel going down from row 0 and one floor pixel going up from
      // the last row, for halfHeight - columnDepth passes: exactly the rows the wall left
      // uncovered.
      for (int column = 0; column < screenWidth; column++) {
        int top = column;
        int bottom = screenWidth * (screenHeight - 1) + column;
        for (int row = columnDepth[column]; row < halfHeight; row++) {
          frameBuffer[top] = 30583;
          frameBuffer[bottom] = 21845;
          top += screenWidth;
          bottom -= screenWidth;
        }
      }
      return;
    }
    // The edge rays at ±halfWidth angle units (±45°) are lengthened by 1 / cos 45°, since
    // sinTable(halfWidth) is about 724, so each row's endpoints lie on the same depth line as its
    // centre.
    int dist = projScale / sinTable(halfWidth);
    int rightAngle = playerAngle + halfWidth;
    // Angles wrap by one fullCircle so they stay in the range the tables accept.
    if (rightAngle >= fullCircle) rightAngle -= fullCircle;
    int rightCos = cosTable(rightAngle) * dist >> 10;
    int rightSin = sinTable(rightAngle) * dist >> 10;
    int leftAngle = playerAngle - halfWidth;
    if (leftAngle < 0) leftAngle += fullCircle;
    int leftCos = cosTable(leftAngle) * dist >> 10;
    int leftSin = sinTable(leftAngle) * dist >> 10;
    int texBase = 2560; // floor texture start
    // Per-column interpolation factor of 2^17 / screenWidth. Across a full row, u advances by
    // (rightX - leftX) << 18 and v by (rightY - leftY) << 17, matching the shifts used to start
    // them.
    int colStep = 131072 / screenWidth;
    for (int row = 4; row < halfHeight; row++) {
      int rowDepth = floorDepth[row];
      int leftX = playerX + rowDepth * leftSin;
      int rightX = playerX + rowDepth * rightSin;
      int leftY = playerY + rowDepth * leftCos;
      int rightY = playerY + rowDepth * rightCos;
      int stepU = (rightX - leftX) * colStep << 1;
      int stepV = (rightY - leftY) * colStep;
      int below = screenWidth * (halfHeight + row);
      int above = screenWidth * (halfHeight - row);
      int rowEnd = below + screenWidth;
      // The left shifts discard the cell number, so the texture tiles the floor. The top 4 bits of
      // u pick one of 16 texel columns, repeating every half cell, and the top 5 bits of v pick
      // one of 32 rows per cell.
      int u = leftX << 18;
      int v = leftY << 17;
      int column = 0;
      while (below < rowEnd) {
        // Skips pixels this column's wall already covers.
        if (columnDepth[column++] < row) {
          // Rows of 16 ints, each int holding two pixels; the cast keeps the low one.
          short color = (short) wallTextures[texBase + (v >>> 27 << 4) + (u >>> 28)];
          frameBuffer[below] = color;
          frameBuffer[above] = color;
        }
        u += stepU;
        v += stepV;
        below++;
        above++;
      }
    }
  }

  /**
   * Stretches screen image idx into frameBuffer over (x0, y0) to (x2, y2), sampling source columns
   * from x1 to sx and rows from sy toward y1 in 10-bit fixed point. Each source pixel is a 6-bit
   * palette index split into two planes: the low 4 bits come from a nibble plane starting at int
   * offset + 33, and the high 2 bits from a 2-bit plane after it. Its 64 colours sit two per int
   * from offset + 1.
   */
  void drawScaledBitmap(int x0, int y0, int x1, int y1, int x2, int y2, int sx, int sy, int idx) {
    long info = screenImages[idx];
    int srcStride = (int) (info >>> 48);
    int offset = (int) info;
    // For example, a 96-wide source over 128 screen columns gives stepX = 96 × 1024 / 128 = 768,
    // three quarters of a texel per pixel. With y1 below sy, stepY is negative, so source rows are
    // read upward while the screen fills downward.
    int stepX = (sx - x1 << 10) / (x2 - x0);
    int stepY = (y1 - sy << 10) / (y2 - y0);
    // imageData[offset] gives the nibble plane's length in nibbles; >> 3 turns that into ints, and
    // << 4 turns the resulting int index into a 2-bit position.
    int highBitsBase = offset + (imageData[offset] >> 3) + 33 << 4;
    int paletteBase = offset + 1;
    int startU = x1 << 10;
    int v = sy << 10;
    for (int row = y0; row < y2; ) {
      int u = startU;
      int dst = row * screenWidth + x0;
      for (int col = x0; col < x2; ) {
        int texel = (u >> 10) + (v >> 10) * srcStride;
        // Nibble positions count 8 per int, so >>> 3 picks the int and (pos & 7) × 4 the shift.
        int lowPos = texel + (offset + 33 << 3);
        int low = imageData[lowPos >>> 3] >>> ((lowPos & 7) << 2) & 0xf;
        int highPos = texel + highBitsBase;
        int colorIndex = low | (imageData[highPos >>> 4] >>> ((highPos & 15) << 1) & 3) << 4;
        // Palette entries are shorts packed two per int, and the low bit of the index picks the
        // half.
        frameBuffer[dst++] = (short) (imageData[paletteBase + (colorIndex >> 1)] >>> ((colorIndex & 1) << 4));
        u += stepX;
        col++;
      }
      v += stepY;
      row++;
    }
  }

  void drawText(int textOffset, short[] dst, int x, int y) {
    long l = screenImages[4];
    int stride = (int) (l >>> 48 & 0xffff); // texture width
    int offset = (int) l; // offset
    int charPos = 0;
    int column = 0;
    while (true) {
      // Bytes are little-endian within each int: byte n is at bits 8 × (n & 3) of int n >> 2.
      int ch = textData[textOffset + charPos >> 2] >>> 8 * ((textOffset + charPos) & 3) & 0xff;
      if (ch == 10) { /* new line */
        y += 9;
        column = 0;
        charPos++;
        continue;
      }
      // Space and '#' are remapped onto glyphs inside the font. After subtracting 42, any byte
      // below 42, such as 0, terminates the text.
      if (ch == 32) ch = 64;
      if (ch == 35) ch = 43;
      ch -= 42;
      if (ch < 0) break;
      int glyphX = ch * 4;
      // A glyph pixel outside dst raises an index exception that is caught here, dropping the
      // remaining rows of that glyph only.
      try {
        for (int row = 0; row < 8; row++) {
          for (int bit = 0; bit < 4; bit++) {
            // Bit index into the font: the bitmap starts at int offset, glyphs are 4 bits apart
            // along a row, and rows are stride bits long.
            int bitIndex = (offset << 5) + glyphX + bit + stride * row;
            if ((imageData[bitIndex >> 5] & 1 << (bitIndex & 31)) != 0) {
              dst[column * 5 + bit + x + (y + row) * screenWidth] = -1;
              dst[column * 5 + 1 + bit + x + (y + row) * screenWidth] = 0;
            }
          }
        }
      } catch (Exception e) {
      }
      column++;
      charPos++;
    }
  }

  public void quit() {
    quitRequested = true;
  }

  /**
   * When the canvas is hidden during play, this sets the left soft key bit, so the game loop
   * stores the game in memory and opens the menu.
   */
  protected void hideNotify() {
    if (state == STATE_PLAY) pendingKeys |= 256;
  }

  /**
   * Writes the four toggles as bytes 0 or 1 into record 1 of the mazedata store, adding the record
   * if the store is empty; the constructor reads them back in the same order. On any failure the
   * whole store is deleted, which also discards a saved game in record 2.
   */
  void saveSettings() {
    try {
      RecordStore store = RecordStore.openRecordStore("mazedata", true);
      byte[] settings = new byte[4];
      if (soundOn) {
        settings[0] = 1;
      } else {
        settings[0] = 0;
      }
      if (texturedFloor) {
        settings[1] = 1;
      } else {
        settings[1] = 0;
      }
      if (vibrateOn) {
        settings[2] = 1;
      } else {
        settings[2] = 0;
      }
      if (flashOn) {
        settings[3] = 1;
      } else {
        settings[3] = 0;
      }
      if (store.getNumRecords() > 0) {
        store.setRecord(1, settings, 0, 4);
      } else {
        store.addRecord(settings, 0, 4);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      try {
        RecordStore.deleteRecordStore("mazedata");
      } catch (Exception e1) {
      }
    }
  }

  /**
   * Loads the settings from record 1, creating it when the store is empty, and notes whether a
   * saved game exists. It then derives the view size and builds the trig table and angle constants
   * from the canvas width, so every angle in the game scales with screenWidth.
   */
  MazeCanvas() {
    try {
      RecordStore store = RecordStore.openRecordStore("mazedata", true);
      if (store.getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        if (record[0] == 1) {
          soundOn = true;
        } else {
          soundOn = false;
        }
        if (record[1] == 1) {
          texturedFloor = true;
        } else {
          texturedFloor = false;
        }
        if (record[2] == 1) {
          vibrateOn = true;
        } else {
          vibrateOn = false;
        }
        if (record[3] == 1) {
          flashOn = true;
        } else {
          flashOn = false;
        }
        if (store.getNumRecords() > 1) {
          hasSave = true;
        }
      } else {
        store.closeRecordStore();
        saveSettings();
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
    screenWidth = getWidth();
    // Height is two thirds of the width rounded down to even, since the mask clears bit 0; width
    // 128 gives 85 and then 84, and width 96 gives 64. It is capped at the canvas height.
    screenHeight = screenWidth * 64 / 96 & 1048574;
    if (screenHeight > getHeight()) screenHeight = getHeight();
    if (screenWidth > 160) {
      wideScreen = true;
    } else {
      wideScreen = false;
    }
    halfHeight = screenHeight >> 1;
    halfWidth = screenWidth >> 1;
    frameSize = screenWidth * screenHeight;
    sineValues = new int[screenWidth + 1];
    int sinAcc = 0;
    int cosAcc = 32768;
    // 51472 / 32768 is about π / 2, so angleStep is one table step in radians scaled by 32768. The
    // loop rotates a (sin, cos) pair by that step, the cosine update using the new sine, and
    // stores the sine backwards so the table reads as a cosine.
    int angleStep = 51472 / screenWidth; // screen angle
    for (int step = 1; step <= screenWidth; step++) {
      sinAcc += angleStep * cosAcc >> 15;
      cosAcc -= angleStep * sinAcc >> 15;
      // >> 5 rescales the 32768-based value to 1024, and the clamp keeps entry 0 at 1023 when the
      // rounding overshoots.
      sineValues[screenWidth - step] = sinAcc >> 5;
      if (sineValues[screenWidth - step] > 1023) sineValues[screenWidth - step] = 1023;
    }
    // The loop writes indexes 0 to screenWidth - 1 only, so the entry read at exactly a quarter
    // turn copies its neighbour.
    sineValues[screenWidth] = sineValues[screenWidth - 1];
    // A quarter turn equals screenWidth units, so a sixteenth is screenWidth / 4; with width 96
    // the constants run 24, 48, 72, 96 and so on up to fullCircle 384.
    sixteenthTurn = screenWidth / 4;
    eighthTurn = screenWidth / 2;
    threeSixteenthsTurn = screenWidth / 2 + screenWidth / 4;
    quarterTurn = screenWidth;
    fiveSixteenthsTurn = screenWidth + sixteenthTurn;
    threeEighthsTurn = screenWidth + eighthTurn;
    sevenSixteenthsTurn = screenWidth + threeSixteenthsTurn;
    halfTurn = screenWidth * 2;
    nineSixteenthsTurn = halfTurn + sixteenthTurn;
    fiveEighthsTurn = halfTurn + eighthTurn;
    elevenSixteenthsTurn = halfTurn + threeSixteenthsTurn;
    threeQuarterTurn = screenWidth * 3;
    thirteenSixteenthsTurn = threeQuarterTurn + sixteenthTurn;
    sevenEighthsTurn = threeQuarterTurn + eighthTurn;
    fifteenSixteenthsTurn = threeQuarterTurn + threeSixteenthsTurn;
    fullCircle = screenWidth * 4;
  }

  /**
   * Builds the current level's maze into wallMap from a seed that depends only on level, so a
   * level always yields the same layout; loadGame relies on this. It carves single-cell passages,
   * opens rooms from level 3 on, and then places up to 20 doors, recording them in doorSlots.
   */
  void generateLevel() {
    hasMap = false;
    int first = 1;
    // Linear congruential step seed = m × seed + m, with the same m throughout and 32-bit
    // wrapping; the start value is m × (level + 1).
    int seed = -1644122275 * level - 1644122275;
    // Cells to carve: 100, plus 10 per level, plus 0 to 127 from the seed, kept under 512; level 2
    // with 5 from the seed gives 125.
    int count = 100 + level * 10 + (seed >>> 23 & 127) & 511;
    int wallType = 1;
    // Every cell starts as the same nonzero filler, so it counts as solid until carved or painted
    // with a wall type.
    for (int col = 0; col < 32; col++)
      for (int row = 0; row < 32; row++)
        wallMap[row][col] = 1048576;
    while (count > 0) {
      seed = -1644122275 * seed - 1644122275;
      // (seed >> 16 & 31) + 1 spans 1 to 32; the clamps below cap it at 30, so every neighbour
      // lookup stays inside the grid.
      int cx = (seed >> 16 & 31) + 1;
      int cy = (seed >> 24 & 31) + 1;
      int wallValue;
      // Only cells with cx < 16 may get wall types 2 or 3; all others use type 1.
      if ((seed >> 12 & 21) == 1 && cx < 16) {
        wallValue = wallType + 2;
      } else if ((seed >> 12 & 7) == 1 && cx < 16) {
        wallValue = wallType + 1;
      } else {
        wallValue = wallType;
      }
      if (cx > 30) cx = 30;
      if (cy > 30) cy = 30;
      // Neighbours are captured before any painting, so the carve test below sees the grid as it
      // was.
      int north = wallMap[cy - 1][cx];
      int northEast = wallMap[cy - 1][cx + 1];
      int northWest = wallMap[cy - 1][cx - 1];
      int south = wallMap[cy + 1][cx];
      int southEast = wallMap[cy + 1][cx + 1];
      int southWest = wallMap[cy + 1][cx - 1];
      int west = wallMap[cy][cx - 1];
      int east = wallMap[cy][cx + 1];
      // The first cell picked is opened unconditionally as the start of the passage network.
      if (first != 0) {
        wallMap[cy][cx] = 0;
        first = 0;
        continue;
      }
      int openSides = 0;
      // A solid candidate gets its solid neighbours painted with the chosen wall type. It is
      // carved only if exactly one neighbour is open and the two diagonal cells on the far side
      // from that opening were solid, so the new cell extends one passage without touching
      // another. Only a carve lowers count.
      if (wallMap[cy][cx] != 0) {
        if (wallMap[cy + 1][cx] == 0) openSides++;
        else wallMap[cy + 1][cx] = wallValue;
        if (wallMap[cy - 1][cx] == 0) openSides++;
        else wallMap[cy - 1][cx] = wallValue;
        if (wallMap[cy][cx + 1] == 0) openSides++;
        else wallMap[cy][cx + 1] = wallValue;
        if (wallMap[cy][cx - 1] == 0) openSides++;
        else wallMap[cy][cx - 1] = wallValue;
        if (openSides == 1) {
          int openCorners = 0;
          if (wallMap[cy + 1][cx - 1] == 0) openCorners++;
          else wallMap[cy + 1][cx - 1] = wallValue;
          if (wallMap[cy + 1][cx + 1] == 0) openCorners++;
          else wallMap[cy + 1][cx + 1] = wallValue;
          if (wallMap[cy - 1][cx + 1] == 0) openCorners++;
          else wallMap[cy - 1][cx + 1] = wallValue;
          if (wallMap[cy - 1][cx - 1] == 0) openCorners++;
          else wallMap[cy - 1][cx - 1] = wallValue;
          if (north == 0 && southEast != 0 && southWest != 0 || south == 0 && northEast != 0 && northWest != 0 || east == 0 && northWest != 0 && southWest != 0 || west == 0 && southEast != 0 && northEast != 0) {
            count--;
            wallMap[cy][cx] = 0;
          }
        }
      }
    }
    /* open rooms */
    if (level > 2) {
      // From level 3, the largest room size is 2 to 5 from the seed, or 8 on level 6, and sizes
      // are tried from largest down to 3.
      int roomSizeMax = (seed >> 18 & 3) + 2;
      if (level == 6) roomSizeMax = 8;
      seed++;
      for (int size = roomSizeMax; size > 2; size--) {
        int tries = seed >> 10 & 15;
        for (int t = 0; t < tries; t++) {
          seed = -1644122275 * seed - 1644122275;
          int rx = seed >> 16 & 31;
          int ry = seed >> 24 & 31;
          // Rejects squares that would reach the outer ring of the grid.
          if (rx < 1 || rx + size > 30 || ry < 1 || ry + size > 30) continue;
          int found = 0;
          // A room's interior is the cells rx + 1 to rx + size - 1 on each axis. It is carved only
          // if all of them are still solid, so a room never cuts into an existing open area.
          for (int xx = rx + size - 1; xx > rx && found == 0; xx--)
            for (int yy = ry + size - 1; yy > ry && found == 0; yy--)
              if (wallMap[yy][xx] == 0) found = 1;
          if (found == 0) {
            for (int xx = rx + size - 1; xx > rx; xx--)
              for (int yy = ry + size - 1; yy > ry; yy--)
                wallMap[yy][xx] = 0;
            // Connects the room by tunnelling from its middle column downward to the first open
            // cell. If there is none below, it tries upward, then left and right from the middle
            // row. Each tunnel carves only when an open cell was found along that line.
            int midX = rx + (size >> 1);
            for (int yy = ry + size; yy < 30 && found == 0; yy++)
              if (wallMap[yy][midX] == 0) found = 1;
            if (found != 0) for (int yy = ry + size; yy < 30 && wallMap[yy][midX] != 0; yy++)
              wallMap[yy][midX] = 0;
            if (found == 0) {
              for (int yy = ry; yy > 0; yy--)
                if (wallMap[yy][midX] == 0) found = 1;
              if (found != 0) for (int yy = ry; yy > 0 && wallMap[yy][midX] != 0; yy--)
                wallMap[yy][midX] = 0;
            }
            if (found == 0) {
              int midY = ry + (size >> 1);
              for (int xx = rx; xx > 0; xx--)
                if (wallMap[midY][xx] == 0) found = 1;
              if (found != 0) for (int xx = rx; xx > 0 && wallMap[midY][xx] != 0; xx--)
                wallMap[midY][xx] = 0;
              if (found == 0) {
                for (int xx = rx + size; xx < 30 && found == 0; xx++)
                  if (wallMap[midY][xx] == 0) found = 1;
                if (found != 0) for (int xx = rx + size; xx < 30 && wallMap[midY][xx] != 0; xx++)
                  wallMap[midY][xx] = 0;
              }
            }
          }
        }
      }
    }
    int attempts = 10000;
    doorCount = 0;
    int doorType = 4;
    // Up to 20 doors in 10000 attempts. A door goes only in an open cell of a straight corridor:
    // open on two opposite sides and flanked on the other two by walls that are not doors.
    while (attempts > 0 && doorCount < 20) {
      seed = -1644122275 * seed - 1644122275;
      int cx = (seed >> 16 & 31) + 1;
      int cy = (seed >> 24 & 31) + 1;
      attempts--;
      if (cx > 30) cx = 30;
      if (cy > 30) cy = 30;
      int north = wallMap[cy - 1][cx];
      int south = wallMap[cy + 1][cx];
      int west = wallMap[cy][cx - 1];
      int east = wallMap[cy][cx + 1];
      int center = wallMap[cy][cx];
      if ((center | east | west) == 0 && south != 0 && (south & WALL_DOOR) == 0 && north != 0 && (north & WALL_DOOR) == 0 || (center | south | north) == 0 && east != 0 && (east & WALL_DOOR) == 0 && west != 0 && (west & WALL_DOOR) == 0) {
        /* door between two walls */
        wallMap[cy][cx] = doorType | WALL_DOOR;
        // Position packed as column << 8 | row; updateDoors later stores the timer in bits 16 to
        // 23.
        doorSlots[doorCount] = cx << 8 | cy;
        doorCount++;
      }
    }
  }

  /**
   * Animates each door once per game tick. A door whose trigger bit 262144 is set, which
   * Actor.tick sets on contact, counts its timer up to 40 and then clears the trigger; otherwise
   * the timer counts down to 0. The opening is the timer capped at 31, so an untouched door opens
   * over 31 ticks and stays fully open while the timer passes 31 to 40 and back, about 19 ticks or
   * nearly two seconds.
   */
  void updateDoors() {
    for (int i = 0; i < doorCount; i++) {
      int x = doorSlots[i] >>> 8 & 0xff; // grid X position
      int y = doorSlots[i] & 0xff; // grid Y position
      int timer = doorSlots[i] >>> 16 & 0xff; // opening timer
      if ((wallMap[y][x] & 262144) != 0) {
        /* door triggered, keep opening */
        if (timer < 40) timer++;
        else wallMap[y][x] &= 0xfffbffff;
      } else {
        /* door closing */
        if (timer > 0) timer--;
      }
      int open = timer;
      if (open > 31) open = 31;
      // Clears the old opening before writing the new one; the low 24 bits keep the texture and
      // flags.
      wallMap[y][x] &= 0xffffff;
      /* store opening amount in the top byte */
      wallMap[y][x] |= open << 24;
      // Keeps the position bits and replaces only the timer byte.
      doorSlots[i] &= 0xffff;
      doorSlots[i] |= timer << 16;
    }
  }

  /**
   * Fills the actors for the current level after generateLevel, in a fixed order. The player comes
   * first so it lands in actors[0], then the kind 8 actor or the level 6 set, then pickups and
   * enemies counted by level. Level 3 adds one 8, one 24, three 23, one 20, one 21, three 1, one
   * 15, five 18, five 17, eight 2, five 22 and seven 16.
   */
  void loadLevelActors() {
    actorCount = 0;
    spawnActors(6 /* player */, 1);
    // From level 2 on, the existing player object, with its health and weapons, replaces the fresh
    // one and takes over only its spawn position and heading.
    if (level > 1 && player != null) {
      player.x = actors[0].x;
      player.y = actors[0].y;
      player.angle = actors[0].angle;
      actors[0] = player;
    }
    /* player */
    player = actors[0];
    // The camera is set from the player before the other spawns, because spawnActors measures the
    // kind 8 actor's distance from playerX and playerY.
    playerX = player.x;
    playerY = player.y;
    playerAngle = player.angle;
    if (level == 6) // boss level
    {
      spawnActors(19 /* boss */, 1);
      spawnActors(20 /* rocket launcher */, 2);
      spawnActors(15 /* chaingun */, 2);
      spawnActors(21 /* rockets */, 2);
      spawnActors(23 /* medkit 25% */, 4);
    } else {
      spawnActors(8 /* lift */, 1);
    }
    spawnActors(24 /* map */, 1);
    spawnActors(23 /* medkit 25% */, level);
    if (level > 2) {
      spawnActors(20 /* rocket launcher */, 1);
      spawnActors(21 /* rockets */, level - 2);
    }
    if (level > 1) {
      spawnActors(1 /* enemy */, level);
      spawnActors(15 /* chaingun */, 1);
      spawnActors(18 /* 7.62mm */, 2 + level);
    }
    spawnActors(17 /* 9mm */, 8 - level);
    spawnActors(2 /* medkit 15% */, 5 + level);
    if (level < 5) {
      spawnActors(22, 5);
    } else {
      spawnActors(26, 3);
      spawnActors(13, 3);
    }
    spawnActors(16 /* enemy */, 10 - level);
  }

  /**
   * Adds count actors of the given kind at random open cells. The random sequence restarts from
   * seed 2 on every call, so placement depends only on the map and earlier actors, which makes it
   * repeatable for loadGame. A cell already holding an actor is rejected, some kinds add rules
   * below, and kinds 8 and 6 also wall in the cells around them.
   */
  void spawnActors(int kind, int count) {
    int seed = 2;
    int sideAX = 0;
    int sideAY = 0;
    int sideBX = 0;
    int sideBY = 0;
    int endIndex = actorCount + count;
    actorIndex = actorCount;
    while (actorIndex < endIndex) {
      Actor actor = new Actor(kind);
      int attempts = 0;
      while (true) {
        int placed = 0;
        int tries = 0;
        int cellX, cellY;
        do {
          tries++;
          seed = -1644122275 * seed - 1644122275;
          cellX = (seed >> 16 & 31) + 1;
          cellY = (seed >> 24 & 31) + 1;
          if (cellX > 30) cellX = 30;
          if (cellY > 30) cellY = 30;
          // After 1000 misses the seed is shifted by adding 69069, and the search for an open cell
          // goes on.
          if (tries > 1000) {
            seed += 69069;
            tries = 0;
          }
        } while (wallMap[cellY][cellX] != 0);
        actor.x = cellX;
        actor.y = cellY;
        // Cell index to position: times 32768 plus 16192, just under half a cell, which puts the
        // actor near the cell centre.
        actor.x <<= 15;
        actor.x += 16192;
        actor.y <<= 15;
        actor.y += 16192;
        for (int other = 0; other < actorIndex; other++) {
          Actor o2 = actors[other];
          // Offsets in whole cells; both below 1 means the cell is taken.
          int dx = o2.x - actor.x >> 15;
          int dy = o2.y - actor.y >> 15;
          if (dx < 0) dx = -dx;
          if (dy < 0) dy = -dy;
          if (dx < 1 && dy < 1) {
            placed = 1;
            break;
          }
        }
        int wallN = wallMap[cellY - 1][cellX];
        int wallS = wallMap[cellY + 1][cellX];
        int wallW = wallMap[cellY][cellX - 1];
        int wallE = wallMap[cellY][cellX + 1];
        if (placed == 0) {
          // Kind 19 needs its four neighbours and the cell two to the east to be open.
          if (kind == 19 && ((wallS | wallN | wallE | wallW) != 0 || wallMap[cellY][cellX + 2] != 0)) {
            placed = 1;
          }
          // These kinds must stand in a dead end with exactly one open or door side; sideA and
          // sideB end up as the two cells flanking that opening.
          if (kind == 8 || kind == 2 || kind == 15 || kind == 20 || kind == 21 || kind == 6 || kind == 18 || kind == 23 || kind == 24 || kind == 17) {
            int openSides = 0;
            attempts++;
            if (wallN == 0 || (wallN & WALL_DOOR) != 0) {
              openSides++;
              sideAX = cellX + 1;
              sideAY = cellY - 1;
              sideBX = cellX - 1;
              sideBY = cellY - 1;
            }
            if (wallS == 0 || (wallS & WALL_DOOR) != 0) {
              openSides++;
              sideAX = cellX + 1;
              sideAY = cellY + 1;
              sideBX = cellX - 1;
              sideBY = cellY + 1;
            }
            if (wallW == 0 || (wallW & WALL_DOOR) != 0) {
              openSides++;
              sideAX = cellX - 1;
              sideAY = cellY + 1;
              sideBX = cellX - 1;
              sideBY = cellY - 1;
            }
            if (wallE == 0 || (wallE & WALL_DOOR) != 0) {
              openSides++;
              sideAX = cellX + 1;
              sideAY = cellY + 1;
              sideBX = cellX + 1;
              sideBY = cellY - 1;
            }
            if (openSides != 1) {
              placed = 1;
            } else if (((kind == 15 || kind == 18) && level == 2 || (kind == 20 || kind == 21) && (level == 3 || level == 4) || kind == 23 || kind == 24) && wallMap[sideAY][sideAX] != 0 && wallMap[sideBY][sideBX] != 0 && (wallMap[sideAY][sideAX] & WALL_DOOR) == 0 && (wallMap[sideBY][sideBX] & WALL_DOOR) == 0) {
              wallMap[sideAY + sideBY >> 1][sideAX + sideBX >> 1] = wallMap[sideAY][sideAX] | WALL_SECRET;
            }
            // The kind 8 actor must be at least 16 cells from the player's start, a squared
            // distance of 256 or more.
            if (kind == 8) {
              int distX = cellX - (playerX >> 15);
              int distY = cellY - (playerY >> 15);
              if (distX * distX + distY * distY < 256) placed = 1;
            } else if (attempts > 500) {
              placed = 0;
            }
          }
        }
        if (placed == 0) {
          if (kind == 8 || kind == 6) {
            if (kind == 8) {
              // The kind 8 cell becomes a door cell with texture 7 and takes a doorSlots entry, so
              // updateDoors animates it and drawMinimap colours it apart.
              wallMap[cellY][cellX] = 131079;
              doorSlots[doorCount++] = cellX << 8 | cellY;
            }
            // Type 8 walls close the three sides other than the opening, leaving only the
            // entrance.
            int openCell = 8;
            if (wallN == 0 || (wallN & WALL_DOOR) != 0) {
              wallMap[cellY + 1][cellX] = openCell;
              wallMap[cellY][cellX - 1] = 8;
              wallMap[cellY][cellX + 1] = 8;
            }
            if (wallS == 0 || (wallS & WALL_DOOR) != 0) {
              wallMap[cellY - 1][cellX] = openCell;
              wallMap[cellY][cellX - 1] = 8;
              wallMap[cellY][cellX + 1] = 8;
            }
            if (wallW == 0 || (wallW & WALL_DOOR) != 0) {
              wallMap[cellY][cellX + 1] = openCell;
              wallMap[cellY - 1][cellX] = 8;
              wallMap[cellY + 1][cellX] = 8;
            }
            if (wallE == 0 || (wallE & WALL_DOOR) != 0) {
              wallMap[cellY][cellX - 1] = openCell;
              wallMap[cellY - 1][cellX] = 8;
              wallMap[cellY + 1][cellX] = 8;
            }
          }
          // The starting heading (0 to 255) and the tick phase come from the seed, which spreads
          // out the timing of enemies' turning and strafing.
          actor.tickCounter = seed;
          actor.angle = seed >> 11 & 255;
          // addActor appends the actor, and ignores it once 80 are present.
          addActor(actor);
          break;
        }
      }
      actorIndex++;
    }
  }

  /**
   * Frees all large arrays, then loads one of two resources depending on state. spr.0, for play,
   * supplies HUD images, a palette, the level's wall and floor texels, sprite bytes and six
   * sounds; spr.1 supplies text and screen pictures. Callers must set state, and for play also
   * level, before calling. Afterwards play gets columnDepth and 80 spare actors and other states
   * get menuBuffer; frameBuffer is created once and kept.
   */
  void loadAssets(boolean reload) {
    try {
      savedBuffer = null;
      wallTextures = null;
      spriteTextures = null;
      imageData = null;
      textData = null;
      menuBuffer = null;
      columnDepth = null;
      actors = null;
      sfxChaingun = null;
      sfxPistol = null;
      sfxExplode = null;
      sfxRocket = null;
      sfxDeath = null;
      sfxPickup = null;
      // Old arrays are released and collected before the new ones are allocated, so the two asset
      // sets are never held at once.
      System.gc();
      if (state == STATE_PLAY) {
        palette = new short[256];
        wallTextures = new int[4096];
        System.gc();
        spriteTextures = new int[4403];
        imageData = new int[991];
      } else {
        imageData = new int[5510];
        textData = new int[342];
      }
      InputStream stream;
      if (state == STATE_PLAY) {
        stream = getClass().getResourceAsStream("/game/spr.0");
      } else {
        stream = getClass().getResourceAsStream("/game/spr.1");
      }
      System.gc();
      byte[] buf4 = new byte[4];
      if (state != STATE_PLAY) {
        for (int i1 = 0; i1 < 342; i1++) {
          stream.read(buf4, 0, 4);
          // Words are stored little-endian in the resource.
          textData[i1] = (buf4[3] & 255) << 24 | (buf4[2] & 255) << 16 | (buf4[1] & 255) << 8 | buf4[0] & 255;
        }
        for (int i1 = 0; i1 < 5510; i1++) {
          stream.read(buf4, 0, 4);
          imageData[i1] = (buf4[3] & 255) << 24 | (buf4[2] & 255) << 16 | (buf4[1] & 255) << 8 | buf4[0] & 255;
        }
      } else {
        for (int i1 = 0; i1 < 991; i1++) {
          stream.read(buf4, 0, 4);
          imageData[i1] = (buf4[3] & 255) << 24 | (buf4[2] & 255) << 16 | (buf4[1] & 255) << 8 | buf4[0] & 255;
        }
        for (int i1 = 0; i1 < 256; i1++) {
          stream.read(buf4, 0, 2);
          palette[i1] = (short) ((buf4[1] & 255) << 8 | buf4[0] & 255);
        }
        // Keeps four windows of 4-byte cells: 768 from (level - 1) × 512, 512 from 3328, 256 from
        // 4352 plus 256 per two levels, and 512 from 5120. That makes 2048 cells, filling the 4096
        // ints. For levels 1 to 6 they appear in that order, so the per-level 256-cell block lands
        // at ints 2560 to 3071, where renderFloor reads.
        int startL = level - 1 << 9;
        int endL = startL + 768;
        int startA = 3328;
        int endA = startA + 512;
        int startB = 4352 + ((level - 1) / 2 << 8);
        int endB = startB + 256;
        int startC = 5120;
        int endC = startC + 512;
        int textureSlot = 0;
        for (int cell = 0; cell < 5632; cell++) {
          if (state == STATE_PLAY && (cell >= startA && cell < endA || cell >= startB && cell < endB || cell >= startL && cell < endL || cell >= startC && cell < endC)) {
            stream.read(buf4, 0, 1);
            // Each byte is a palette index; four bytes become two ints of two pixels each.
            wallTextures[textureSlot << 1] = palette[buf4[0] & 255];
            stream.read(buf4, 0, 1);
            wallTextures[textureSlot << 1] |= (palette[buf4[0] & 255] & 65535) << 16;
            stream.read(buf4, 0, 1);
            wallTextures[(textureSlot << 1) + 1] = palette[buf4[0] & 255];
            stream.read(buf4, 0, 1);
            wallTextures[(textureSlot << 1) + 1] |= (palette[buf4[0] & 255] & 65535) << 16;
            textureSlot++;
          } else {
            stream.skip(4L);
          }
        }
        // Sprite bytes are packed four per int, first byte lowest, for drawSprites.
        for (int byteIdx = 0; byteIdx < 17612; byteIdx++) {
          stream.read(buf4, 0, 1);
          if (state == STATE_PLAY) spriteTextures[byteIdx >> 2] |= (buf4[0] & 255) << ((byteIdx & 3) << 3);
        }
        // Six sound blobs follow in fixed order and sizes; three of them also go into sounds[] for
        // weapon fire.
        byte[] chaingunData = new byte[32];
        stream.read(chaingunData, 0, 32);
        sfxChaingun = new Sound(chaingunData, 1);
        sounds[2] = sfxChaingun;
        byte[] deathData = new byte[23];
        stream.read(deathData, 0, 23);
        sfxDeath = new Sound(deathData, 1);
        byte[] rocketData = new byte[20];
        stream.read(rocketData, 0, 20);
        sfxRocket = new Sound(rocketData, 1);
        sounds[0] = sfxRocket;
        byte[] explodeData = new byte[49];
        stream.read(explodeData, 0, 49);
        sfxExplode = new Sound(explodeData, 1);
        byte[] pistolData = new byte[22];
        stream.read(pistolData, 0, 22);
        sfxPistol = new Sound(pistolData, 1);
        sounds[1] = sfxPistol;
        byte[] pickupData = new byte[28];
        stream.read(pickupData, 0, 28);
        sfxPickup = new Sound(pickupData, 1);
      }
      stream.close();
    } catch (Exception e1) {
    }
    System.gc();
    if (frameBuffer == null) {
      frameBuffer = new short[frameSize + screenWidth];
    }
    if (state == STATE_PLAY) {
      columnDepth = new int[screenWidth];
      // Spare kind 7 actors fill the table, so trySpawnActor and spawnActor always find an object
      // at actors[actorCount] to reinitialize.
      actors = new Actor[80];
      for (int i1 = 0; i1 < 80; i1++) {
        actors[i1] = new Actor(7);
        actors[i1].slot = i1;
      }
    } else {
      menuBuffer = new short[frameSize];
    }
  }

  /**
   * Shows one text page from textData on black and blocks until any key bit is set; callers chain
   * calls for multi-page texts.
   */
  void showScreen(int textOffset) {
    for (int i1 = 0; i1 < frameSize; i1++)
      /* clear black */
      menuBuffer[i1] = 0;
    drawText(textOffset, menuBuffer, (halfWidth - 47) / 4 + 2, halfHeight - 32);
    /* update canvas */
    copyAndRepaint(menuBuffer, frameBuffer);
    pendingKeys = 0;
    /* wait for a key */
    while (pendingKeys == 0) ;
  }

  void copyBuffer(short[] src, short[] dst) {
    for (int i = 0; i < frameSize; i++)
      dst[i] = src[i];
  }

  void copyAndRepaint(short[] src, short[] dst) {
    copyBuffer(src, dst);
    repaint();
    serviceRepaints();
  }

  /**
   * Draws the background picture, shows it and waits for a key. drawScaledBitmap always writes
   * frameBuffer, so frameBuffer is pointed at menuBuffer for the first draw and then restored; the
   * picture is copied to the screen and drawn once more into frameBuffer itself. A caller can
   * preset pendingKeys to skip the wait.
   */
  void flipBuffer() {
    savedBuffer = frameBuffer;
    frameBuffer = menuBuffer; /* menuBuffer is our backbuffer */
    drawBackground();
    frameBuffer = savedBuffer;
    copyAndRepaint(menuBuffer, frameBuffer);
    drawBackground();
    repaint();
    serviceRepaints();
    while (pendingKeys == 0) ;
  }

  /**
   * Main loop until quit(): runs the handler for the current state, and each handler sets the next
   * state. During play the simulation advances in fixed 100 ms ticks and catches up with extra
   * ticks after a slow frame, while rendering happens once per outer pass.
   */
  public void runGameLoop() {
    int lastFpsTime = 1;
    state = STATE_INTRO;
    level = 0;
    savedBuffer = frameBuffer;
    while (true) {
      if (quitRequested) return;
      switch (state) {
        case STATE_PLAY: {
          pendingKeys = 0;
          frameTick = 0;
          long now = 1L;
          long simTime = 0L;
          while (state == STATE_PLAY) {
            System.gc();
            // Runs one tick per 100 ms not yet simulated; if now is 250 ms past simTime, three
            // ticks run before simTime passes it.
            while (now > simTime) {
              // Sorting comes first because Actor.tick reads sortIndex, solidIndex and both sorted
              // arrays for its collision checks.
              sortActors();
              simTime += 100L;
              actorIndex = 0;
              while (actorIndex < actorCount) {
                try {
                  // An exception from one actor is caught, so the rest still run this tick.
                  actors[actorIndex].tick();
                } catch (Exception e) {
                }
                actorIndex++;
              }
              // Key 0 saves to the record store; clearing pendingKeys makes it happen once per
              // press.
              if ((pendingKeys & 4096) != 0) {
                pendingKeys = 0;
                boolean saved = saveGame(true);
                messageTime = System.currentTimeMillis();
                message = saved ? "Game saved" : "Save failed";
              }
              // The player's logic sees keys only through inputBits, which take effect on the next
              // tick.
              player.inputBits = pendingKeys;
              updateDoors();
            }
            if (player.health <= 0) {
              state = STATE_GAMEOVER;
            }
            playerX = player.x;
            playerY = player.y;
            playerAngle = player.angle;
            simTime = System.currentTimeMillis();
            frameTick++;
            if ((frameTick & 3) == 0) {
              // Four frames took simTime - lastFpsTime milliseconds, so 4000 divided by that gives
              // frames per second; the + 1 keeps the divisor nonzero.
              fpsCounter = 4000 / ((int) simTime - lastFpsTime + 1);
              lastFpsTime = (int) simTime;
            }
            // Holding the map key draws drawMinimap instead of the 3D view. Otherwise the order is
            // fixed: castRays fills columnDepth, which renderFloor and drawSprites then use for
            // occlusion, and the HUD images go on top.
            if ((pendingKeys & 1024) != 0) {
              drawMinimap();
            } else {
              try {
                castRays();
              } catch (Exception e) {
              }
              renderFloor();
              try {
                drawSprites(actorCount);
              } catch (Exception e) {
              }
              // The weapon picture is centred at the bottom, chosen by the current weapon's
              // animation frame in stats[6].
              drawBitmapAt(halfWidth, screenHeight, player.stats[6]);
              // x is 2 plus half the width, so image 12 starts 2 pixels from the left edge; image
              // 13 ends 24 pixels from the right edge, leaving room for paint's ammo number.
              drawBitmapAt(2 + (((int) (hudImages[12] >>> 48) & 255) >> 1), screenHeight - 2, 12);
              if ((player.stats[0] & 1) != 0) {
                drawBitmapAt(screenWidth - 24 - (((int) (hudImages[13] >>> 48) & 255) >> 1), screenHeight - 2, 13);
              }
            }
            // Either soft key (256 or 16384) serializes the game into saveBytes in memory, leaves
            // for the menu and switches to menu assets; runMenu can resume the game with
            // loadGame(false).
            if ((pendingKeys & 16640) != 0) {
              saveGame(false);
              state = STATE_MENU;
              loadAssets(true);
            }
            repaint();
            serviceRepaints();
            Thread.yield();
            now = System.currentTimeMillis();
            // Sleeps out the rest of the 100 ms frame and counts that time as elapsed, so the next
            // pass runs exactly one tick.
            if (now < simTime + 100L) {
              try {
                Thread.sleep(simTime + 100L - now);
              } catch (Exception e) {
              }
              now = simTime + 100L;
            }
          }
          // Leaving play swaps back to menu assets before the next handler draws.
          loadAssets(false);
          pendingKeys = 0;
          continue;
        }
        case STATE_MENU:
          runMenu();
          continue;
        // Shows background 0, waits for a key, then runs the menu.
        case STATE_INTRO: {
          loadAssets(true);
          backgroundIndex = 0;
          flipBuffer();
          runMenu();
        }
        continue;
        case STATE_NEWLEVEL: {
          // Menu assets are loaded first for the picture flipBuffer shows, while paint adds the
          // level number; pendingKeys 65536 makes flipBuffer return at once. State must be
          // STATE_PLAY and level already incremented before the second loadAssets, because both
          // choose the resource and texture windows. generateLevel must come before
          // loadLevelActors.
          loadAssets(false);
          level++;
          backgroundIndex = 2;
          pendingKeys = 65536;
          flipBuffer();
          state = STATE_PLAY;
          loadAssets(false);
          System.gc();
          generateLevel();
          loadLevelActors();
        }
        continue;
        case STATE_GAMEOVER: {
          loadAssets(true);
          // Resetting level to 0 makes the menu's right soft key start the intro instead of
          // resuming.
          showScreen(1102);
          backgroundIndex = 1;
          flipBuffer();
          level = 0;
          state = STATE_MENU;
        }
        continue;
        case STATE_END: {
          showScreen(1198);
          backgroundIndex = 0;
          flipBuffer();
          state = STATE_MENU;
        }
        continue;
        // Five text pages, each waiting for a key, then the background picture.
        case STATE_CREDIT:
          showScreen(307);
          showScreen(401);
          showScreen(503);
          showScreen(605);
          showScreen(701);
          backgroundIndex = 0;
          flipBuffer();
          state = STATE_MENU;
          continue;
        // Entered when the kind 19 actor finishes its death animation: seven pages of text, then
        // back to the menu at level 0.
        case STATE_BOSS:
          showScreen(796);
          showScreen(860);
          showScreen(929);
          showScreen(993);
          showScreen(1083);
          showScreen(1198);
          showScreen(1284);
          level = 0;
          state = STATE_MENU;
          continue;
      }
    }
  }

  /**
   * Stretches the whole screenImages[backgroundIndex] picture, with width and height taken from
   * its packed entry, over the full view.
   */
  void drawBackground() {
    long l = screenImages[backgroundIndex /* background image index */];
    drawScaledBitmap(0, 0, 0, 0, screenWidth, screenHeight, (int) (l >>> 48) & 255, (int) (l >>> 32) & 255, backgroundIndex);
  }

  /**
   * Draws hudImages[idx] centred on x with its bottom row at y - 1, moving up one row at a time.
   * Pixels are 4-bit indexes into a 16-colour palette stored two per int at offset, and nibble
   * data starts 8 ints later. Index 0 is not a colour: the next nibble gives a run of pixels to
   * leave untouched, so 0 followed by 3 skips three pixels.
   */
  void drawBitmapAt(int x, int y, int idx) {
    long l = hudImages[idx];
    int width = (int) (l >>> 48) & 255 /* width */;
    int height = (int) (l >>> 32) & 255 /* height */;
    int offset = (int) l /* offset */;
    /* offset at pixel and center at X */
    int dst = x - (width >> 1) + (y - 1) * screenWidth;
    int paletteBase = offset /* texture start offset */;
    int nibblePos = offset + 8 << 3;
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int nibble = imageData[nibblePos >>> 3] >>> ((nibblePos & 7) << 2) & 15;
        if (nibble == 0) {
          /* transparent run */
          nibblePos++;
          for (int run = imageData[nibblePos >>> 3] >>> ((nibblePos & 7) << 2) & 15; run > 0; run--)
            col++;
          // Makes up for the loop's own col++, so the run advances exactly run columns.
          col--;
        } else {
          frameBuffer[dst + col] = (short) (imageData[paletteBase + (nibble >> 1)] >>> ((nibble & 1) << 4));
        }
        nibblePos++;
      }
      dst -= screenWidth;
    }
  }

  /**
   * Fills the 4 × 4 block whose corner is two pixels up and left of (x, y).
   */
  void fillBlock(int x, int y, short color) {
    for (int row = y - 2; row < y + 2; row++) {
      int rowBase = row * screenWidth;
      for (int col = x - 2; col < x + 2; col++)
        frameBuffer[rowBase + col] = color;
    }
  }

  /**
   * Replaces the 3D view with a top-down map centred on the player at 4 pixels per cell, skipping
   * an 8-pixel border. Seen cells are drawn black, with seen doors and the texture-7 door cell in
   * their own colours; with the map item, unseen walls appear in a lighter shade. Three short
   * lines mark the player's heading.
   */
  void drawMinimap() {
    for (int i = screenWidth * screenHeight - 1; i >= 0; i--)
      frameBuffer[i] = -1;
    // Player position in quarter-cell units, which are map pixels, since a cell is 32768 units and
    // 4 pixels.
    int originX = playerX >> 13;
    int originY = playerY >> 13;
    for (int row = 0; row < 32; row++) {
      for (int col = 0; col < 32; col++) {
        int px = halfWidth - originX + (col << 2);
        int py = halfHeight - originY + (row << 2);
        if (px <= 8 || py <= 8 || py >= screenHeight - 8 || px >= screenWidth - 8) continue;
        if (wallMap[row][col] != 0 && hasMap) {
          if ((wallMap[row][col] & WALL_DOOR) != 0) {
            fillBlock(px, py, (short) 170);
          } else {
            fillBlock(px, py, (short) 2730);
          }
        }
        /* cells already seen */
        if ((wallMap[row][col] & WALL_SEEN) != 0) {
          if ((wallMap[row][col] & WALL_DOOR) != 0) {
            if ((wallMap[row][col] & 255) == 7) {
              fillBlock(px, py, (short) 15);
            } else {
              fillBlock(px, py, (short) 221);
            }
          } else {
            fillBlock(px, py, (short) 0);
          }
        }
      }
    }
    /* player arrow */
    for (int t = -22; t < 0; t++) {
      int rightAngle = playerAngle + (sixteenthTurn >> 1);
      int leftAngle = playerAngle - (sixteenthTurn >> 1);
      if (rightAngle >= fullCircle) rightAngle -= fullCircle;
      if (leftAngle < 0) leftAngle += fullCircle;
      // Shifts the arrow about 4 pixels from the centre along the heading.
      int offX = sinTable(playerAngle) >> 8;
      int offY = cosTable(playerAngle) >> 8;
      // Each t plots one point on both side lines and on the centre line, which uses >> 11 and so
      // reaches twice as far.
      int rx = halfWidth + (sinTable(rightAngle) * t >> 12) + offX;
      int ry = halfHeight + (cosTable(rightAngle) * t >> 12) + offY;
      int lx = halfWidth + (sinTable(leftAngle) * t >> 12) + offX;
      int ly = halfHeight + (cosTable(leftAngle) * t >> 12) + offY;
      int cx = offX + (halfWidth + (sinTable(playerAngle) * t >> 11));
      int cy = offY + (halfHeight + (cosTable(playerAngle) * t >> 11));
      frameBuffer[rx + ry * screenWidth] = 3840;
      frameBuffer[lx + ly * screenWidth] = 3840;
      frameBuffer[cx + cy * screenWidth] = 3840;
    }
  }

  /**
   * Maps device keys to bits in pendingKeys, and keyReleased clears the same bits, so held keys
   * stay active across ticks. Soft keys and digits 0, 1 and 3 are matched by raw code, with 1 and
   * 3 combining forward and a turn. Every other key goes through getGameAction: UP, LEFT, RIGHT,
   * DOWN, FIRE and GAME_A to GAME_D.
   */
  protected void keyPressed(int keyCode) {
    switch (keyCode) {
      case -7:
        pendingKeys |= 16384;
        return;
      case -6:
        pendingKeys |= 256;
        return;
      /* save game */
      case 48:
        pendingKeys |= 4096;
        return;
      case 49:
        pendingKeys |= 1;
        pendingKeys |= 4;
        return;
      case 51:
        pendingKeys |= 1;
        pendingKeys |= 8;
        return;
      default:
        switch (getGameAction(keyCode)) {
          case 1:
            pendingKeys |= 1 /* FORWARD */;
            return;
          case 2:
            pendingKeys |= 4 /* TURN_LEFT */;
            return;
          case 5:
            pendingKeys |= 8 /* TURN_RIGHT */;
            return;
          case 6:
            pendingKeys |= 2 /* BACKWARD */;
            return;
          case 8:
            pendingKeys |= 32 /* SHOOT */;
            return;
          case 9:
            pendingKeys |= 64 /* MOVE_LEFT */;
            return;
          case 10:
            pendingKeys |= 128 /* MOVE_RIGHT */;
            return;
          case 11:
            pendingKeys |= 512 /* switch weapon */;
            return;
          case 12:
            pendingKeys |= 1024;
            return;
        }
        return;
    }
  }

  /**
   * Clears the bits keyPressed set for the same key.
   */
  protected void keyReleased(int keyCode) {
    switch (keyCode) {
      case -7:
        pendingKeys &= ~16384;
        return;
      case 49:
        pendingKeys &= ~1;
        pendingKeys &= ~4;
        return;
      case -6:
        pendingKeys &= ~256;
        return;
      case 48:
        pendingKeys &= ~4096;
        return;
      case 51:
        pendingKeys &= ~1;
        pendingKeys &= ~8;
        return;
      default:
        switch (getGameAction(keyCode)) {
          case 1:
            pendingKeys &= ~1;
            return;
          case 2:
            pendingKeys &= ~4;
            return;
          case 5:
            pendingKeys &= ~8;
            return;
          case 6:
            pendingKeys &= ~2;
            return;
          case 8:
            pendingKeys &= ~32;
            return;
          case 9:
            pendingKeys &= ~64;
            return;
          case 10:
            pendingKeys &= ~128;
            return;
          case 11:
            pendingKeys &= ~512;
            return;
          case 12:
            pendingKeys &= ~1024;
            return;
        }
        return;
    }
  }

  /**
   * Blits frameBuffer, centred vertically and in 4-4-4 format, then draws HUD text with Graphics:
   * health, ammo and the status message, each drawn first in black one pixel off as a shadow.
   * Anchor 36 is BOTTOM | LEFT, 40 BOTTOM | RIGHT, 33 BOTTOM | HCENTER and 17 TOP | HCENTER.
   */
  protected void paint(Graphics graphics) {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    int offsetY = getHeight() - screenHeight >> 1;
    if (needsRedraw) {
      needsRedraw = false;
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
    }
    if (frameBuffer != null) {
      // Row 0 is zeroed before every blit, so the top line shows black.
      for (int i1 = 0; i1 < screenWidth; i1++)
        frameBuffer[i1] = 0;
      /* center vertically */
      directGraphics.drawPixels(frameBuffer, false, 0, screenWidth, 0, offsetY, screenWidth, screenHeight - 1, 0, 444);
    }
    if (clearScreen) {
      for (int i1 = 0; i1 < frameSize; i1++)
        frameBuffer[i1] = 0;
    }
    if (state == STATE_PLAY && frameTick > 1) {
      int barWidth = (int) (hudImages[12] >>> 48) & 255;
      graphics.setColor(0);
      graphics.drawString("" + player.health, 3 + barWidth, screenHeight - 1 + offsetY, 36);
      graphics.setColor(16777215);
      graphics.drawString("" + player.health, 4 + barWidth, screenHeight - 2 + offsetY, 36);
      if ((player.stats[0] & 1) != 0) {
        graphics.setColor(0);
        graphics.drawString("" + player.stats[4] /* ammo */, screenWidth - 18, screenHeight - 1 + offsetY, 36);
        graphics.setColor(16777215);
        graphics.drawString("" + player.stats[4] /* ammo */, screenWidth - 19, screenHeight - 2 + offsetY, 36);
      }
      // The message stays up for three seconds after messageTime.
      if (messageTime > System.currentTimeMillis() - 3000L) {
        graphics.setColor(0);
        graphics.drawString(message, halfWidth - 1, screenHeight - 3 + offsetY, 33);
        graphics.setColor(65280);
        graphics.drawString(message, halfWidth - 2, screenHeight - 4 + offsetY, 33);
      }
    }
    graphics.setColor(16777215);
    if (state == STATE_NEWLEVEL) {
      graphics.drawString("Level " + level, halfWidth, screenHeight - 24 + offsetY, 17);
    }
    if (screenWidth > 96 && (state == STATE_MENU || state == STATE_OPTIONS || state == STATE_LIST)) {
      graphics.drawString("Choose", 4, getHeight() - 4, 36);
      graphics.drawString("Back", screenWidth - 4, getHeight() - 4, 40);
    }
    clearScreen = false;
  }

  /**
   * Returns about 1024 × the sine of angle, for angles 0 to fullCircle, by folding the angle into
   * sineValues. With screenWidth 96, angle 144 (135°) reads sineValues[48], about 724.
   * Out-of-range angles give 0.
   */
  int cosTable(int angle) {
    if (angle <= quarterTurn) return sineValues[quarterTurn - angle];
    if (angle < halfTurn) return sineValues[angle - quarterTurn];
    if (angle <= threeQuarterTurn) return -sineValues[threeQuarterTurn - angle];
    if (angle < fullCircle) return -sineValues[angle - threeQuarterTurn];
    return 0;
  }

  /**
   * Returns about 1024 × the cosine: 1023 at angle 0, near 0 at quarterTurn, and negative in the
   * middle half; at halfTurn it gives -sineValues[0] = -1023.
   */
  int sinTable(int angle) {
    if (angle < quarterTurn) return sineValues[angle];
    if (angle <= halfTurn) return -sineValues[halfTurn - angle];
    if (angle < threeQuarterTurn) return -sineValues[angle - halfTurn];
    if (angle <= fullCircle) return sineValues[fullCircle - angle];
    return 0;
  }

  /**
   * Casts one ray per screen column, across a quarter turn centred on playerAngle, through wallMap
   * with a grid walk. Each wall hit is marked seen, its textured column is drawn into frameBuffer,
   * and its half-height is recorded in columnDepth. Doors sit halfway into their cell and slide by
   * their opening, and faces next to a door use the next texture. On faces of one orientation,
   * chosen from the heading, a single ray paints two columns.
   */
  void castRays() {
    int projScale = 10922 * screenWidth;
    int cell = 0;
    int texColumn = 1;
    int distance = 1; /* depth */
    int doubleColumn = 0;
    int halfCols = screenWidth >> 1;
    int wideX;
    int wideY;
    // wideX or wideY picks which hits get doubled columns: X-side hits when the heading is between
    // 1/8 and 3/8 or between 5/8 and 7/8 of a turn, Y-side hits otherwise.
    if (playerAngle > eighthTurn && playerAngle < threeEighthsTurn || playerAngle > fiveEighthsTurn && playerAngle < sevenEighthsTurn) {
      wideX = 1;
      wideY = 0;
    } else {
      wideX = 0;
      wideY = 1;
    }
    for (int col = -halfCols; col < halfCols; col++) {
      int rayAngle = col + playerAngle;
      if (rayAngle < 0) rayAngle += fullCircle;
      if (rayAngle >= fullCircle) rayAngle -= fullCircle;
      // Player offset inside the current cell, 0 to 32767.
      int fracX = playerX & 32767;
      int fracY = playerY & 32767;
      int stepDistY;
      int firstDistY;
      int hitX;
      int stepX;
      int dirY;
      int stepDistX;
      int firstDistX;
      int hitY;
      int stepY;
      int dirX;
      // Per quadrant, stepDist is the ray length between successive grid lines of one axis (about
      // 2^25 over the 10-bit direction component), firstDist is the length to the first such line,
      // hitX or hitY is where the ray crosses it on the other axis, and dir is the map step.
      if (rayAngle < quarterTurn) {
        int cosV = sineValues[quarterTurn - 1 - rayAngle];
        int sinV = sineValues[rayAngle];
        stepDistY = 33554431 / cosV;
        firstDistY = (stepDistY >> 8) * (32767 - fracY) >> 7;
        hitX = playerX + (firstDistY * sinV >> 10);
        stepX = stepDistY * sinV >> 10;
        dirY = 1;
        // At rayAngle 0, sinV is 1023, so stepDistX is about 32800, one cell per line crossed,
        // while the tiny cosV makes stepDistY very large.
        stepDistX = 33554431 / sinV;
        firstDistX = (stepDistX >> 8) * (32767 - fracX) >> 7;
        hitY = playerY + (firstDistX * cosV >> 10);
        stepY = stepDistX * cosV >> 10;
        dirX = 1;
      } else if (rayAngle < halfTurn) {
        int rel = rayAngle - quarterTurn;
        int cosV = sineValues[quarterTurn - 1 - rel];
        int sinV = sineValues[rel];
        stepDistY = 33554431 / sinV;
        firstDistY = (stepDistY >> 8) * (32767 - fracY) >> 7;
        hitX = playerX - (firstDistY * cosV >> 10);
        stepX = -stepDistY * cosV >> 10;
        dirY = 1;
        stepDistX = 33554431 / cosV;
        firstDistX = (stepDistX >> 8) * fracX >> 7;
        hitY = playerY + (firstDistX * sinV >> 10);
        stepY = stepDistX * sinV >> 10;
        dirX = -1;
      } else if (rayAngle < threeQuarterTurn) {
        int rel = rayAngle - halfTurn;
        int cosV = sineValues[quarterTurn - 1 - rel];
        int sinV = sineValues[rel];
        stepDistY = 33554431 / cosV;
        firstDistY = (stepDistY >> 8) * fracY >> 7;
        hitX = playerX - (firstDistY * sinV >> 10);
        stepX = -stepDistY * sinV >> 10;
        dirY = -1;
        stepDistX = 33554431 / sinV;
        firstDistX = (stepDistX >> 8) * fracX >> 7;
        hitY = playerY - (firstDistX * cosV >> 10);
        stepY = -stepDistX * cosV >> 10;
        dirX = -1;
      } else {
        int rel = rayAngle - threeQuarterTurn;
        int cosV = sineValues[quarterTurn - 1 - rel];
        int sinV = sineValues[rel];
        stepDistY = 33554431 / sinV;
        firstDistY = (stepDistY >> 8) * fracY >> 7;
        hitX = playerX + (firstDistY * cosV >> 10);
        stepX = stepDistY * cosV >> 10;
        dirY = -1;
        stepDistX = 33554431 / cosV;
        firstDistX = (stepDistX >> 8) * (32767 - fracX) >> 7;
        hitY = playerY - (firstDistX * sinV >> 10);
        stepY = -stepDistX * sinV >> 10;
        dirX = 1;
      }
      int fisheye;
      // sineValues[|col|] is the cosine of the column's angle from the view centre; scaling ray
      // lengths by it turns them into perpendicular depths.
      if (col > 0) fisheye = sineValues[col];
      else fisheye = sineValues[-col];
      /* fisheye correction */
      int distY = (firstDistY >>> 3) * fisheye >> 7;
      int deltaDistY = (stepDistY >>> 3) * fisheye >> 7;
      int distX = (firstDistX >>> 3) * fisheye >> 7;
      int deltaDistX = (stepDistX >>> 3) * fisheye >> 7;
      int searching = 1;
      int screenCol = col + halfCols;
      int mapY = playerY >> 15;
      int mapX = playerX >> 15;
      while (searching != 0) {
        // Whichever axis has the nearer next grid line is stepped. This loop crosses lines that
        // change mapY while they come first, and the next loop handles the others.
        for (; distY < distX; distY += deltaDistY) {
          mapY += dirY;
          int cellX = hitX >> 15;
          cell = wallMap[mapY][cellX];
          if (cell != 0) {
            /* mark as visible */
            wallMap[mapY][cellX] |= WALL_SEEN;
            distance = distY;
            int prevCell = wallMap[mapY - dirY][cellX];
            // A face next to a door cell takes the door's texture + 1, with the flag bits cleared,
            // so it is drawn as a plain wall.
            if ((prevCell & WALL_DOOR) != 0) cell = prevCell + 1 & 65535;
            /* texture column */
            int hitPos = hitX >> 10;
            if ((cell & WALL_DOOR) == 0) {
              // Subtracting 32 makes the column negative. texBase is the cell type times 512 ints,
              // so columns -32 to -1 land in that type's own block at (type - 1) × 512, while a
              // non-negative column reads the next type's block.
              texColumn = (hitPos & 31) - 32;
              searching = 0;
              if (wideX != 0 && screenCol + 1 < screenWidth) {
                doubleColumn = 1;
                col++;
              } else doubleColumn = 0;
              break;
            }
            // Door hit: hitPos plus half a step is where the ray crosses the door plane, halfway
            // through the cell. If that point is still within the cell, the opening in the top
            // byte shifts the texture; a shifted column under 32 hits the door and adds half a
            // cell of depth, and otherwise the ray passes through the open part.
            texColumn = hitPos + (stepX >> 11);
            if (texColumn >> 5 == cellX) {
              texColumn = (texColumn & 31) + (cell >>> 24);
              if (texColumn < 32) {
                distance += deltaDistY >> 1;
                searching = 0;
                texColumn = (texColumn & 31) - 32;
                if (wideX != 0 && screenCol + 1 < screenWidth) {
                  doubleColumn = 1;
                  col++;
                } else doubleColumn = 0;
                break;
              }
            }
            // If the ray leaves the door cell sideways before reaching the door plane, it hits the
            // cell's side at the other axis's distance, drawn with a non-negative column, which is
            // the next texture.
            if (hitY >> 15 == mapY) {
              texColumn = hitY >> 10 & 31;
              distance = distX;
              searching = 0;
              if (wideY != 0 && screenCol + 1 < screenWidth) {
                doubleColumn = 1;
                col++;
              } else doubleColumn = 0;
              break;
            }
          }
          hitX += stepX;
        }
        // Mirror of the loop above for the other axis.
        for (; distX <= distY; distX += deltaDistX) {
          mapX += dirX;
          int cellY = hitY >> 15;
          cell = wallMap[cellY][mapX];
          if (cell != 0) {
            wallMap[cellY][mapX] |= WALL_SEEN;
            distance = distX;
            int prevCell = wallMap[cellY][mapX - dirX];
            if ((prevCell & WALL_DOOR) != 0) cell = prevCell + 1 & 65535;
            int hitPos = hitY >> 10;
            if ((cell & WALL_DOOR) == 0) {
              texColumn = (hitPos & 31) - 32;
              searching = 0;
              if (wideY != 0 && screenCol + 1 < screenWidth) {
                doubleColumn = 1;
                col++;
              } else doubleColumn = 0;
              break;
            }
            texColumn = hitPos + (stepY >> 11);
            if (texColumn >> 5 == cellY) {
              texColumn = (texColumn & 31) + (cell >>> 24);
              if (texColumn < 32) {
                distance += deltaDistX >> 1;
                searching = 0;
                texColumn = (texColumn & 31) - 32;
                if (wideY != 0 && screenCol + 1 < screenWidth) {
                  doubleColumn = 1;
                  col++;
                } else doubleColumn = 0;
                break;
              }
            }
            if (hitX >> 15 == mapX) {
              texColumn = hitX >> 10 & 31;
              distance = distY;
              searching = 0;
              if (wideX != 0 && screenCol + 1 < screenWidth) {
                doubleColumn = 1;
                col++;
              } else doubleColumn = 0;
              break;
            }
          }
          hitY += stepY;
        }
      }
      /* wall too close, stop drawing */
      if (distance < 2000) return;
      // Half-height of the column in pixels. On a 96 × 64 view, a wall at 65536 units (two cells)
      // gives 15, spanning rows 16 to 47.
      int wallHeight = projScale / distance;
      columnDepth[screenCol] = wallHeight;
      // Texture ints per screen row in 1/1024 units; 16 ints of two pixels each cover the
      // half-height, so height 15 gives a step of 1066.
      int texStep = 16000 / wallHeight;
      int texBase = (cell & 65535) << 19; // texture offset
      int texPos;
      int top;
      int bottom;
      // A column taller than the view starts lower in the texture by the clipped rows and draws
      // from row 1 to screenHeight - 2.
      if (wallHeight < halfHeight) {
        texPos = texBase + (texColumn << 14); // texture column
        top = screenCol + (halfHeight - wallHeight - 1) * screenWidth;
        bottom = screenCol + (halfHeight + wallHeight) * screenWidth;
      } else {
        texPos = texBase + ((texColumn << 14) + texStep * (wallHeight - halfHeight));
        top = screenCol + screenWidth;
        bottom = screenCol + (screenHeight - 2) * screenWidth;
      }
      if (doubleColumn == 0) {
        // Walks in from both ends toward the horizon: each int's low half goes to the bottom pixel
        // and its high half to the mirrored top pixel.
        while (top < bottom) {
          int texel = wallTextures[texPos >> 10];
          frameBuffer[bottom] = (short) texel;
          frameBuffer[top] = (short) (texel >> 16);
          top += screenWidth;
          bottom -= screenWidth;
          texPos += texStep;
        }
      } else {
        // The doubled column also records the depth for the neighbouring column whose ray was
        // skipped.
        columnDepth[screenCol + 1] = wallHeight;
        while (top < bottom) {
          cell = wallTextures[texPos >> 10];
          texColumn = cell >> 16;
          frameBuffer[bottom] = (short) cell;
          frameBuffer[top] = (short) texColumn;
          frameBuffer[bottom + 1] = (short) cell;
          frameBuffer[top + 1] = (short) texColumn;
          top += screenWidth;
          bottom -= screenWidth;
          texPos += texStep;
        }
      }
    }
  }

  /**
   * Draws actors back to front from sortedOrder as upright billboards, clipping each column
   * against columnDepth. It stops at the first actor closer than 8192 units (a quarter cell),
   * which, with the sort, also drops all actors behind the camera. It also sets player.target to
   * the nearest flag 8 actor that covers the screen centre in front of the wall there.
   */
  void drawSprites(int count) {
    int projScale = 10922 * screenWidth;
    player.target = null;
    int sinA = sinTable(fullCircle - 1 - playerAngle);
    int cosA = cosTable(fullCircle - 1 - playerAngle);
    int pos = 0;
    int centerX = this.halfWidth;
    int centerY = this.halfHeight;
    int stride = screenWidth;
    int width = screenWidth;
    while (pos >> 1 < actorCount) {
      Actor actor = actors[sortedOrder[pos + 1]];
      int depth = sortedOrder[pos];
      pos += 2;
      int dx = actor.x - playerX;
      int dy = actor.y - playerY;
      if (depth < 8192) break;
      // Half-height in pixels, as in castRays; the + 1 keeps far actors from getting size 0, which
      // texStep would divide by.
      int size = projScale / depth + 1;
      int texStep = 16000 / size;
      /* pick the view of the sprite from its angle relative to the camera */
      int view;
      int colStep;
      if ((actor.flags & 32) != 0) {
        // The relative facing picks one of five stored views; the side views serve the other side
        // mirrored, drawn with a negative column step. Between 5/16 and 7/16 of a turn shows view
        // 3, and between 9/16 and 11/16 shows view 3 mirrored.
        int relAngle = actor.angle - playerAngle;
        // The range starts at minus a sixteenth turn, so view 0 covers ±1/16 turn.
        if (relAngle <= -sixteenthTurn) relAngle += fullCircle;
        if (relAngle < sevenSixteenthsTurn) {
          if (relAngle < threeSixteenthsTurn) {
            if (relAngle < sixteenthTurn) {
              view = 0;
              colStep = texStep /* scale */;
            } else {
              view = 1;
              colStep = texStep;
            }
          } else if (relAngle < fiveSixteenthsTurn) {
            view = 2;
            colStep = texStep;
          } else {
            view = 3;
            colStep = texStep;
          }
        } else if (relAngle < elevenSixteenthsTurn) {
          if (relAngle < nineSixteenthsTurn) {
            view = 4;
            colStep = texStep;
          } else {
            view = 3;
            colStep = -texStep;
          }
        } else if (relAngle < thirteenSixteenthsTurn) {
          view = 2;
          colStep = -texStep;
        } else {
          view = 1;
          colStep = -texStep;
        }
      } else {
        /* frontal */
        view = 0;
        colStep = texStep;
      }
      int frameIndex = view + actor.spriteFrame;
      int frameInfo = spriteFrames[frameIndex];
      int frameBase = frameInfo & 65535; // sprite index
      int frameWidth = frameInfo >>> 24; // scale
      int texX = 0; // initial offset
      // Mirrored views start at the right edge of the frame and step left.
      if (colStep < 0) texX = frameWidth << 10;
      // Half the on-screen width: a 32-texel frame spans size pixels each side, as wide as it is
      // tall.
      int halfSpan = frameWidth * size >> 5;
      // Lateral offset divided by depth, scaled so that a 45° offset reaches the screen edge.
      int screenX = (dx * cosA + dy * sinA >> 10) * centerX / depth + centerX;
      int right = screenX + halfSpan - 1; // visible width (end)
      int left = screenX - halfSpan; // visible width (start)
      if (width > left && right > 0) {
        // Target selection runs before clipping; since drawing goes far to near, the last
        // qualifying actor, the nearest one, wins.
        if (right > centerX && left < centerX && columnDepth[centerX] < size && (actor.flags & 8) != 0) {
          player.target = actor;
          hitDistance = depth;
        }
        if (left < 0) {
          texX += colStep * -left;
          left = 0;
        }
        int doubled;
        int colAdvance;
        int rowStep;
        // Very close sprites are drawn at half resolution as 2 × 2 blocks, stepping two columns
        // and two rows at a time with doubled texture steps.
        if (size > 2000) {
          doubled = 1;
          colAdvance = 2;
          rowStep = texStep + texStep;
          colStep += colStep;
          if (right >= width) right = width - 1;
        } else {
          doubled = 0;
          colAdvance = 1;
          rowStep = texStep;
          if (right > width) right = width;
        }
        for (int column = left; column < right; column += colAdvance) {
          texX += colStep;
          if (columnDepth[column] < size) {
            // Each texture column stores one int: its top row in the low byte and its bottom row
            // in the next byte, both in 16ths of size within a 2 × size span, and the offset of
            // its pixel bytes relative to frameBase in the high 16 bits.
            int columnInfo = spriteTextures[(frameBase >> 2) + (texX >> 10)];
            int bottomRow = columnInfo >> 8 & 255 /* height */;
            // texPos counts bytes in 1/1024 units; >> 12 picks the int and (>> 10 & 3) the byte
            // within it.
            int texPos = (columnInfo >>> 16) + frameBase << 10 /* offset * 1024 */;
            /* center vertically */
            int topRow = centerY - size + ((size * (columnInfo & 255 /* baseHeight */)) >> 4) - 2;
            int pixel = column + topRow * stride;
            // When clipped at the top, drawing starts at row 1 and the texture advances past the
            // skipped rows.
            if (topRow < 0) {
              pixel = stride + column; // skip first pixel
              texPos -= texStep * topRow; // make up for pixel
            }
            int end = column + (centerY - size + (size * bottomRow >> 4)) * stride;
            if (end > frameSize - stride - stride + column) end = frameSize - stride - stride + column;
            if (doubled == 0) {
              while (pixel < end) {
                int colorIndex = (spriteTextures[texPos >> 12]) >>> ((texPos >> 10 & 3) << 3) & 0xff;
                // Colour index 0 is transparent.
                if (colorIndex != 0) {
                  frameBuffer[pixel] = palette[colorIndex];
                }
                pixel += stride;
                texPos += rowStep;
              }
            } else {
              while (pixel < end) {
                int colorIndex = (spriteTextures[texPos >> 12]) >>> ((texPos >> 10 & 3) << 3) & 0xff;
                if (colorIndex != 0) {
                  short color = palette[colorIndex];
                  frameBuffer[pixel] = color;
                  frameBuffer[pixel + 1] = color;
                  int below = pixel + stride;
                  frameBuffer[below] = color;
                  frameBuffer[below + 1] = color;
                  pixel = below + stride;
                } else {
                  pixel += stride + stride;
                }
                texPos += rowStep;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Orders all actors by depth along the view direction, for drawing and collisions. Every actor
   * but the player is inserted into a binary search tree in sortKeys whose root is the player at
   * depth 0. An in-order walk from the largest key down then writes (depth, index) pairs into
   * sortedOrder farthest first, copies solid actors (flag 16) into solidOrder, and records each
   * actor's position in both lists.
   */
  void sortActors() {
    int sinA = sinTable(fullCircle - 1 - playerAngle);
    int cosA = cosTable(fullCircle - 1 - playerAngle);
    // Root node: no children, parent 65535 as the end marker, key 0 and actor 0.
    sortKeys[0] = 0;
    sortKeys[1] = 65535;
    sortKeys[2] = 0;
    sortKeys[3] = 0;
    sortCount = 4;
    /* insert every actor into a binary tree keyed by depth */
    for (int index = 1; index < actorCount; index++) {
      Actor actor = actors[index];
      // Signed distance in front of the camera; it is negative behind the player.
      int depth = (actor.x - playerX) * sinA - (actor.y - playerY) * cosA >> 10;
      int next = 0;
      int node;
      do {
        node = next;
        int links = sortKeys[node];
        int left = links >>> 16;
        int right = links & 65535;
        // Equal depths go to the right subtree.
        if (depth < sortKeys[node + 2]) next = left;
        else next = right;
      } while (next != 0);
      if (depth < sortKeys[node + 2]) {
        sortKeys[node] |= sortCount << 16;
      } else {
        sortKeys[node] |= sortCount;
      }
      sortKeys[sortCount + 2] = depth;
      sortKeys[sortCount] = 0;
      sortKeys[sortCount + 1] = node;
      sortKeys[sortCount + 3] = index;
      actors[index].nodeIndex = sortCount;
      sortCount += 4;
    }
    /* walk the tree from the deepest node */
    int next = 0;
    int node;
    do {
      node = next;
      next = sortKeys[node] & 65535;
    } while (next != 0);
    // Following right links from the root reaches the largest key, the farthest actor, where
    // output starts.
    int key = sortKeys[node + 2];
    int out = 0;
    solidCount = 0;
    while (node != 65535) {
      sortedOrder[out] = key;
      int actorSlot = sortKeys[node + 3];
      sortedOrder[out + 1] = actorSlot;
      Actor actor = actors[actorSlot];
      actor.sortIndex = out;
      actor.solidIndex = solidCount;
      out += 2;
      if ((actor.flags & 16) != 0) {
        solidOrder[solidCount] = key;
        solidOrder[solidCount + 1] = actorSlot;
        solidCount += 2;
      }
      // With no left child, climb parents until one has a key not above the current one, which is
      // the next smaller key; reaching the 65535 marker above the root ends the walk. With a left
      // child, the next smaller key is the rightmost node of that subtree.
      if (sortKeys[node] >> 16 == 0) {
        do {
          node = sortKeys[node + 1];
          if (node == 65535) return;
        } while (sortKeys[node + 2] > key);
      } else {
        int child = sortKeys[node] >> 16;
        do {
          node = child;
          child = sortKeys[node] & 65535;
        } while (child != 0);
      }
      key = sortKeys[node + 2];
    }
  }

  /**
   * Appends o and sets its slot; once 80 actors exist the call does nothing.
   */
  void addActor(Actor o) {
    System.gc();
    if (actorCount >= 80) return;
    actors[actorCount] = o;
    actors[actorCount].slot = actorCount;
    actorCount++;
  }

  /**
   * Reinitializes the spare object at actorCount as a projectile, and returns false when the table
   * is full, so fire reports no shot.
   */
  boolean trySpawnActor(int x, int y, int angle, int damage) {
    if (actorCount >= 80) return false;
    actors[actorCount].initProjectile(x, y, angle, damage);
    actorCount++;
    return true;
  }

  /**
   * Turns the spare object at actorCount into an actor of the given type at (x, y); the radius set
   * first stays unless setKind sets its own.
   */
  void spawnActor(int x, int y, int type) {
    if (actorCount >= 80) return;
    actors[actorCount].radius = 8000;
    actors[actorCount].setKind(x, y, type);
    actorCount++;
  }

  /**
   * Removes in constant time by swapping the actor with the last live one and shrinking
   * actorCount. Both objects get their new slot, and the removed one gets kind -1 and stays as a
   * spare. The sorted arrays keep the old indexes until the next sortActors.
   */
  void removeActor(int slot) {
    Actor o = actors[slot];
    actorCount--;
    actors[slot] = actors[actorCount];
    actors[actorCount] = o;
    actors[slot].slot = slot;
    o.slot = actorCount;
    o.kind = -1;
  }

  /**
   * Appends value little-endian at saveOffset and advances it by 4.
   */
  void writeInt(int value) {
    saveBytes[saveOffset] = (byte) (value & 255);
    saveBytes[saveOffset + 1] = (byte) (value >>> 8 & 255);
    saveBytes[saveOffset + 2] = (byte) (value >>> 16 & 255);
    saveBytes[saveOffset + 3] = (byte) (value >>> 24 & 255);
    saveOffset += 4;
  }

  /**
   * Advances first, then assembles the 4 bytes just passed, lowest byte first.
   */
  int readInt() {
    saveOffset += 4;
    return (saveBytes[saveOffset - 1] & 255) << 24 | (saveBytes[saveOffset - 2] & 255) << 16 | (saveBytes[saveOffset - 3] & 255) << 8 | saveBytes[saveOffset - 4] & 255;
  }

  /**
   * Restores a game from record 2, or from the bytes saveGame(false) left in saveBytes when
   * fromStore is false. The maze and actors are first rebuilt from the level by generateLevel and
   * loadLevelActors, then the saved seen cells, doors and actor fields overwrite them, read in
   * exactly the order saveGame writes them. It returns false, leaving the game untouched, when no
   * saved game can be read.
   */
  boolean loadGame(boolean fromStore) {
    saveOffset = 0;
    if (fromStore) {
      try {
        RecordStore store = RecordStore.openRecordStore("mazedata", false);
        // Settings live in record 1, so a saved game exists only when there are exactly two
        // records.
        if (store.getNumRecords() != 2) {
          store.closeRecordStore();
          saveBytes = null;
          return false;
        }
        saveBytes = store.getRecord(2);
        if (saveBytes == null) {
          store.closeRecordStore();
          return false;
        }
        store.closeRecordStore();
      } catch (Exception e) {
        saveBytes = null;
        return false;
      }
    }
    level = readInt();
    state = STATE_PLAY;
    loadAssets(false);
    generateLevel();
    loadLevelActors();
    // Actors past the saved count are dropped, and the first actorCount objects are overwritten in
    // place.
    actorCount = readInt();
    if (saveBytes[saveOffset] == 1) hasMap = true;
    else hasMap = false;
    saveOffset++;
    // One int per map column, with bit r marking row r as seen.
    for (int i = 0; i < 32; i++) {
      int seenBits = readInt();
      for (int i1 = 0; i1 < 32; i1++)
        if ((seenBits & 1 << i1) != 0) wallMap[i1][i] |= WALL_SEEN;
    }
    doorCount = readInt();
    for (int i = 0; i < doorCount; i++)
      doorSlots[i] = readInt();
    for (int i = 0; i < actorCount; i++) {
      Actor o = actors[i];
      o.health = readInt();
      o.x = readInt();
      o.y = readInt();
      o.radius = readInt();
      o.angle = readInt();
      // Single-byte fields come back as signed bytes, so these values must stay within -128 to
      // 127; weaponIndex -1 round-trips.
      o.slot = saveBytes[saveOffset];
      saveOffset++;
      o.kind = saveBytes[saveOffset];
      saveOffset++;
      o.flags = readInt();
      o.spriteBase = readInt();
      o.animTick = readInt();
      o.spriteFrame = readInt();
      o.frameCount = saveBytes[saveOffset];
      saveOffset++;
      o.deathFrames = readInt();
      o.chaseFrames = readInt();
      o.attackFrames = readInt();
      o.turnStep = saveBytes[saveOffset];
      saveOffset++;
      o.moveSpeed = readInt();
      o.state = saveBytes[saveOffset];
      saveOffset++;
      o.moveAmount = readInt();
      o.tickCounter = readInt();
      o.stateTime = readInt();
      o.weaponIndex = saveBytes[saveOffset];
      saveOffset++;
      if (o.weaponIndex != -1) {
        o.stats = new int[10];
        for (int i1 = 0; i1 < 10; i1++)
          o.stats[i1] = readInt();
        // Only the player carries all six weapon tables. Its stats is re-pointed at the current
        // one, so both share one array, as setKind arranges, and the ten ints just read are
        // replaced.
        if (i == 0) {
          player = o;
          o.weaponStats = new int[6][10];
          for (int i1 = 0; i1 < 6; i1++)
            for (int i2 = 0; i2 < 10; i2++)
              o.weaponStats[i1][i2] = readInt();
          o.stats = o.weaponStats[o.weaponIndex];
        }
        // Armed actors aim at the player again, since references are not stored.
        o.target = player;
      }
    }
    saveBytes = null;
    return true;
  }

  /**
   * Serializes level, actor count, map flag, seen bits, doors and every actor field into
   * saveBytes. With toStore it writes record 2 and sets hasSave; without it the bytes stay in
   * memory for loadGame(false). The wall layout is not stored, because generateLevel rebuilds it
   * from level.
   */
  public boolean saveGame(boolean toStore) {
    // Worst case: 225 bytes for the header, map bits and 21 doors, 110 bytes for each of 80 armed
    // actors (16 ints, 6 bytes and 10 stats ints), and 240 for the player's 60 weapon ints: 225 +
    // 8800 + 240 = 9265.
    saveBytes = new byte[9265]; // the map, 21 doors and 80 armed actors
    System.gc();
    saveOffset = 0;
    writeInt(level);
    writeInt(actorCount);
    if (hasMap) saveBytes[saveOffset] = 1;
    else saveBytes[saveOffset] = 0;
    saveOffset++;
    for (int i = 0; i < 32; i++) {
      int seenBits = 0;
      for (int i2 = 0; i2 < 32; i2++)
        if ((wallMap[i2][i] & WALL_SEEN) != 0) seenBits |= 1 << i2;
      writeInt(seenBits);
    }
    writeInt(doorCount);
    for (int i = 0; i < doorCount; i++)
      writeInt(doorSlots[i]);
    for (int i = 0; i < actorCount; i++) {
      Actor o = actors[i];
      writeInt(o.health);
      writeInt(o.x);
      writeInt(o.y);
      writeInt(o.radius);
      writeInt(o.angle);
      saveBytes[saveOffset] = (byte) o.slot;
      saveOffset++;
      saveBytes[saveOffset] = (byte) o.kind;
      saveOffset++;
      writeInt(o.flags);
      writeInt(o.spriteBase);
      writeInt(o.animTick);
      writeInt(o.spriteFrame);
      saveBytes[saveOffset] = (byte) o.frameCount;
      saveOffset++;
      writeInt(o.deathFrames);
      writeInt(o.chaseFrames);
      writeInt(o.attackFrames);
      saveBytes[saveOffset] = (byte) o.turnStep;
      saveOffset++;
      writeInt(o.moveSpeed);
      saveBytes[saveOffset] = (byte) o.state;
      saveOffset++;
      writeInt(o.moveAmount);
      writeInt(o.tickCounter);
      writeInt(o.stateTime);
      saveBytes[saveOffset] = (byte) o.weaponIndex;
      saveOffset++;
      if (o.weaponIndex != -1) {
        for (int i1 = 0; i1 < 10; i1++)
          writeInt(o.stats[i1]);
        if (i == 0) for (int i1 = 0; i1 < 6; i1++)
          for (int i2 = 0; i2 < 10; i2++)
            writeInt(o.weaponStats[i1][i2]);
      }
    }
    if (toStore) {
      try {
        RecordStore store = RecordStore.openRecordStore("mazedata", true);
        // Record 2 is created on the first save and replaced afterwards; record 1 must already
        // hold the settings.
        if (store.getNumRecords() != 2) store.addRecord(saveBytes, 0, saveOffset);
        else store.setRecord(2, saveBytes, 0, saveOffset);
        store.closeRecordStore();
      } catch (Exception e) {
        saveBytes = null;
        return false;
      }
      saveBytes = null;
      hasSave = true;
    }
    return true;
  }

  /**
   * One entity of any kind: the player (kind 6), shooters (1, 16, 19), projectiles (7), the kind 8
   * exit and pickups. setKind fills its fields, tick runs its behaviour once per 100 ms step while
   * flag 2 is set, and fire and advanceWeapon drive the weapon table in stats.
   */
  class Actor {
    /**
     * Positions in sortKeys, sortedOrder and solidOrder written by sortActors; tick uses the last
     * two to find nearby actors.
     */
    int nodeIndex;
    int sortIndex;
    int solidIndex;
    /**
     * Hit points; for a projectile, the damage it carries.
     */
    int health = 10;
    int x;
    int y;
    /**
     * Half-size of the square collision box; two boxes overlap when both axis gaps are below the
     * sum of their radii.
     */
    int radius = 8096;
    int angle = 0;
    int slot;
    int kind;
    /**
     * Bit set: 2 runs tick, 8 lets the actor die and be targeted, 16 blocks other actors, 32 draws
     * one of five views by facing with frames 5 entries apart, 64 keeps the views while attacking
     * or hit, 128 keeps them while chasing, and 512 strafes while attacking.
     */
    int flags = 0;
    int spriteBase;
    /**
     * Counts ticks. The sprite frame advances every fourth tick through frameCount frames, and a
     * negative value holds the current frame.
     */
    int animTick;
    int spriteFrame;
    int frameCount;
    /**
     * deathFrames, chaseFrames and attackFrames pack a frame count in the high 16 bits and the
     * first spriteFrames index in the low 16; kind 1's chaseFrames 131114 is 2 frames starting at
     * 42.
     */
    int deathFrames;
    int chaseFrames;
    int attackFrames;
    /**
     * Current weapon table: [0] flags (1 fires projectiles and uses ammo, 2 not owned, 4 animation
     * runs back and forth), [1] cooldown ticks left, [2] cooldown length, [3] damage, [4] ammo,
     * [5] melee reach, [6] HUD frame, [7] first frame, [8] frame count and [9] sound index.
     */
    int[] stats;
    /**
     * Largest turn per tick; setKind scales it by screenWidth / 96 so it is the same fraction of
     * fullCircle on any screen.
     */
    int turnStep = 16;
    int moveSpeed = 8;
    /**
     * Behaviour state: 1 attacking, 2 wandering, 3 dying or exploding.
     */
    int state = 2;
    int moveAmount = 0;
    /**
     * Tick count whose low bits time turning, strafing and backing off; spawnActors seeds it so
     * actors run out of phase.
     */
    int tickCounter;
    int stateTime;
    /**
     * Movement bits. For the player they are copied from pendingKeys each tick; shooters set 64 or
     * 128 to strafe.
     */
    int inputBits;
    Actor target;
    /**
     * Player only: six weapon tables, four of them filled, with stats pointing at the current one.
     */
    int[][] weaponStats;
    /**
     * -1 marks an actor without a weapon, which also decides whether saveGame writes stats.
     */
    int weaponIndex = -1;

    Actor(int kind) {
      setKind(0, 0, kind);
    }

    /**
     * Resets position and kind and sets the per-kind fields; fields a case does not name keep
     * their previous values. Item kinds only get a sprite frame and keep flags at 1, so they
     * neither tick nor block.
     */
    void setKind(int x, int y, int kind) {
      this.x = x;
      this.y = y;
      this.kind = kind;
      flags = 1;
      switch (kind) {
        case 1:
          stats = new int[10];
          stats[4] = 10000;
          stats[3] = 20;
          stats[2] = 40;
          stats[0] |= 1;
          weaponIndex = 0;
          spriteBase = 42;
          animTick = 0;
          frameCount = 2;
          flags |= 0x20;
          deathFrames = 196661;
          chaseFrames = 131114;
          flags |= 0x80;
          attackFrames = 65588;
          radius = 6000;
          health = 50;
          state = 2;
          flags |= 0x21a;
          moveSpeed = 3;
          turnStep = 3 * screenWidth / 96;
          target = player;
          break;
        case 2:
          spriteFrame = 1;
          break;
        // The player gets four weapon tables: 0 is melee with reach 32000, 1 has 20 ammo, and 2
        // and 3 are marked not owned (flag 2) until picked up; it starts on weapon 1.
        case 6:
          health = 100;
          flags |= 2;
          flags |= 8;
          flags |= 0x10;
          moveSpeed = 8;
          turnStep = 7 * screenWidth / 96;
          radius = 8000;
          weaponStats = new int[6][10];
          stats = new int[10];
          stats[3] = 20;
          stats[2] = 12;
          stats[5] = 32000;
          stats[7] = 3;
          stats[6] = 3;
          stats[8] = 3;
          weaponStats[0] = stats;
          stats = new int[10];
          stats[3] = 15;
          stats[2] = 10;
          stats[7] = 0;
          stats[6] = 0;
          stats[8] = 3;
          stats[4] = 20;
          stats[0] = 1;
          stats[9] = 1;
          weaponStats[1] = stats;
          stats = new int[10];
          stats[3] = 16;
          stats[2] = 4;
          stats[7] = 6;
          stats[6] = 6;
          stats[8] = 2;
          stats[0] = 3;
          stats[9] = 2;
          weaponStats[2] = stats;
          stats = new int[10];
          stats[3] = 100;
          stats[2] = 20;
          stats[7] = 8;
          stats[6] = 8;
          stats[8] = 4;
          stats[0] = 3;
          stats[9] = 0;
          weaponStats[3] = stats;
          weaponIndex = 1;
          stats = weaponStats[weaponIndex];
          break;
        case 7:
          initProjectile(0, 0, 0, 0);
          break;
        case 8:
          spriteFrame = 12;
          radius = 12000;
          break;
        case 13:
          spriteFrame = 13;
          break;
        case 15:
          spriteFrame = 6;
          break;
        case 16:
          stats = new int[10];
          stats[4] = 10000;
          stats[3] = 6;
          stats[2] = 40;
          stats[0] |= 1;
          stats[9] = 1;
          weaponIndex = 0;
          spriteBase = 29;
          animTick = 0;
          frameCount = 2;
          flags |= 0x220;
          deathFrames = 131111;
          chaseFrames = 131101;
          flags |= 0x80;
          attackFrames = 65577;
          spriteFrame = 0;
          radius = 8000;
          health = 20;
          state = 2;
          flags |= 2;
          flags |= 8;
          flags |= 0x10;
          moveSpeed = 4;
          turnStep = 4 * screenWidth / 96;
          target = player;
          break;
        case 17:
          spriteFrame = 16;
          break;
        case 18:
          spriteFrame = 17;
          break;
        case 19:
          stats = new int[10];
          stats[4] = 10000;
          stats[3] = 80;
          stats[2] = 60;
          stats[0] |= 1;
          weaponIndex = 0;
          spriteBase = 21;
          animTick = 0;
          frameCount = 1;
          flags |= 0x20;
          deathFrames = 196634;
          chaseFrames = 65557;
          flags |= 0x80;
          attackFrames = 65557;
          flags |= 0x40;
          radius = 6000;
          health = 500;
          state = 2;
          flags |= 0x1a;
          moveSpeed = 3;
          turnStep = 3 * screenWidth / 96;
          target = player;
          break;
        case 20:
          spriteFrame = 19;
          break;
        case 21:
          spriteFrame = 18;
          break;
        case 22:
          spriteFrame = 0;
          break;
        case 23:
          spriteFrame = 15;
          break;
        case 24:
          spriteFrame = 20;
          break;
        case 26:
          spriteFrame = 14;
          break;
        default:
          break;
      }
    }

    /**
     * Turns this object into a projectile from (startX, startY) along dir, placed 10 table steps
     * ahead, about a third of a cell. Damage above 19 selects the slower variant that explodes
     * with sound and frames; smaller damage gets a faster one.
     */
    public void initProjectile(int startX, int startY, int dir, int damage) {
      x = startX + 10 * sinTable(dir);
      y = startY + 10 * cosTable(dir);
      angle = dir;
      kind = 7;
      flags = 2;
      radius = 2048;
      state = 1;
      this.health = damage;
      moveAmount = 10;
      if (damage > 19) {
        moveAmount = 10;
        spriteFrame = 2;
        spriteBase = 2;
        animTick = 0;
        frameCount = 1;
        deathFrames = 196611;
        chaseFrames = 65538;
        attackFrames = 65538;
      } else {
        moveAmount = 20;
        spriteFrame = 7;
        spriteBase = 7;
        animTick = 0;
        frameCount = 1;
        deathFrames = 131080;
        chaseFrames = 65543;
        attackFrames = 65543;
      }
    }

    /**
     * Advances one actor by one step while flag 2 is set. A moving actor tries x and then y
     * separately against the four corners of its box, so it slides along walls and triggers doors
     * it touches, and then checks solid actors near it in depth. The player then handles pickups,
     * weapons and turning from inputBits, projectiles explode on contact, and other actors run a
     * wander, attack and die state machine.
     */
    void tick() {
      if ((flags & 2) != 0) {
        Actor hit = null;
        int dx = 0;
        int dy = 0;
        int startX = this.x;
        int startY = this.y;
        int blocked = 0;
        stateTime++;
        this.animTick++;
        // The frame changes only every fourth tick and not while animTick is negative; directional
        // sprites step 5 entries per frame to skip the other views.
        if (this.animTick >= 0 && (this.animTick & 3) == 0) {
          if (this.animTick >= frameCount << 2) {
            this.animTick = 0;
          }
          if ((flags & 0x20) != 0) {
            spriteFrame = spriteBase + (this.animTick >> 2) * 5;
          } else {
            spriteFrame = spriteBase + (this.animTick >> 2);
          }
        }
        int bumped = 0;
        int doorBlocked = 0;
        if (state == 2 || state == 1 || kind == 6) {
          // Step along the heading of about 1024 × moveAmount / 2: moveSpeed 8 moves 4092 units,
          // an eighth of a cell, per tick.
          int newX = this.x + (sinTable(angle) * moveAmount >> 1);
          int newY = this.y + (cosTable(angle) * moveAmount >> 1);
          // The strafe bits add a sideways step perpendicular to the heading.
          if ((inputBits & 0x40) != 0) {
            newX += cosTable(angle) * this.moveSpeed >> 1;
            newY -= sinTable(angle) * this.moveSpeed >> 1;
          }
          if ((inputBits & 0x80) != 0) {
            newX -= cosTable(angle) * this.moveSpeed >> 1;
            newY += sinTable(angle) * this.moveSpeed >> 1;
          }
          /* horizontal move against the four corners */
          int cornerA = wallMap[this.y + radius >> 15][newX + radius >> 15];
          int cornerB = wallMap[this.y + radius >> 15][newX - radius >> 15];
          int cornerC = wallMap[this.y - radius >> 15][newX + radius >> 15];
          int cornerD = wallMap[this.y - radius >> 15][newX - radius >> 15];
          // x is tested alone, at the new x and the old y, so a block on x still lets the actor
          // slide in y.
          int corners = cornerA | cornerB | cornerC | cornerD;
          int movedX = newX;
          if (corners != 0) {
            int doorMask = WALL_DOOR | WALL_SECRET;
            // A door or secret corner is not solid by itself: touching it sets the trigger bit
            // 262144 for updateDoors, while any plain wall corner blocks.
            if ((corners & doorMask) != 0) {
              if ((cornerA & doorMask) != 0) {
                wallMap[this.y + radius >> 15][newX + radius >> 15] |= 0x40000;
              } else if (cornerA != 0) {
                blocked = 1;
              }
              if ((cornerB & doorMask) != 0) {
                wallMap[this.y + radius >> 15][newX - radius >> 15] |= 0x40000;
              } else if (cornerB != 0) {
                blocked = 1;
              }
              if ((cornerC & doorMask) != 0) {
                wallMap[this.y - radius >> 15][newX + radius >> 15] |= 0x40000;
              } else if (cornerC != 0) {
                blocked = 1;
              }
              if ((cornerD & doorMask) != 0) {
                wallMap[this.y - radius >> 15][newX - radius >> 15] |= 0x40000;
              } else if (cornerD != 0) {
                blocked = 1;
              }
              // A door blocks until its opening reaches 24 of 31; a secret cell among the corners
              // skips this check.
              if ((corners & WALL_SECRET) == 0 && corners >> 24 < 24) {
                blocked = 1;
                doorBlocked = 1;
              }
            } else {
              blocked = 1;
            }
          }
          if (blocked != 0) {
            movedX = this.x;
          }
          blocked = 0;
          /* vertical move against the four corners */
          int edgeA = wallMap[newY + radius >> 15][movedX + radius >> 15];
          int edgeB = wallMap[newY + radius >> 15][movedX - radius >> 15];
          int edgeC = wallMap[newY - radius >> 15][movedX + radius >> 15];
          int edgeD = wallMap[newY - radius >> 15][movedX - radius >> 15];
          // y is then tested at the new y with the x already accepted.
          int edges = edgeA | edgeB | edgeC | edgeD;
          int movedY = newY;
          if (edges != 0) {
            int doorMask = WALL_DOOR | WALL_SECRET;
            if ((edges & doorMask) != 0) {
              if ((edgeA & doorMask) != 0) {
                wallMap[newY + radius >> 15][movedX + radius >> 15] |= 0x40000;
              } else if (edgeA != 0) {
                blocked = 1;
              }
              if ((edgeB & doorMask) != 0) {
                wallMap[newY + radius >> 15][movedX - radius >> 15] |= 0x40000;
              } else if (edgeB != 0) {
                blocked = 1;
              }
              if ((edgeC & doorMask) != 0) {
                wallMap[newY - radius >> 15][movedX + radius >> 15] |= 0x40000;
              } else if (edgeC != 0) {
                blocked = 1;
              }
              if ((edgeD & doorMask) != 0) {
                wallMap[newY - radius >> 15][movedX - radius >> 15] |= 0x40000;
              } else if (edgeD != 0) {
                blocked = 1;
              }
              if ((edges & WALL_SECRET) == 0 && edges >> 24 < 24) {
                blocked = 1;
                doorBlocked = 1;
              }
            } else {
              blocked = 1;
            }
          }
          if (blocked != 0) {
            movedY = this.y;
          }
          // Losing the x move counts as blocked for the wandering logic and for projectiles, even
          // if y moved.
          if (movedX == this.x) {
            blocked = 1;
          }
          // This actor's own depth key from this tick's sort.
          int sortDepth = sortedOrder[sortIndex];
          if (kind == 6) {
            /* pick up items close to the player */
            int end = actorCount << 1;
            int pos = sortIndex + 2;
            // Scans the entries after the player's own in sortedOrder for overlapping boxes. Most
            // pickups apply only below their cap, then remove the item and play the pickup sound.
            while (pos < end && sortedOrder[pos] - sortDepth <= 30000) {
              Actor other = actors[sortedOrder[pos + 1]];
              pos += 2;
              dx = other.x - movedX;
              dy = other.y - movedY;
              if (dx < 0) {
                dx = -dx;
              }
              if (dy < 0) {
                dy = -dy;
              }
              if (dx - radius - other.radius < 0 && dy - radius - other.radius < 0) {
                switch (other.kind) {
                  case 2:
                    if (health < 100) {
                      message = "Medkit 15%";
                      messageTime = System.currentTimeMillis();
                      health += 15;
                      if (health > 100) {
                        health = 100;
                      }
                      removeActor(other.slot);
                      if (soundOn) {
                        sfxPickup.play(1);
                      }
                    }
                    continue;
                  case 8:
                    message = "Lift activated";
                    messageTime = System.currentTimeMillis();
                    // Touching the kind 8 actor ends the level; runGameLoop sees STATE_NEWLEVEL
                    // after this tick.
                    MazeCanvas.this.state = STATE_NEWLEVEL;
                    continue;
                  case 15:
                    message = "Chaingun";
                    messageTime = System.currentTimeMillis();
                    // If weapon table 2 is already owned and holds 250 rounds, nothing happens;
                    // otherwise it is marked owned, gains 50 rounds up to 250 and becomes current.
                    if (weaponStats[2][4] >= 250 && (weaponStats[2][0] & 2) == 0) {
                      continue;
                    }
                    weaponStats[2][0] &= ~2;
                    weaponStats[2][4] += 50;
                    if (weaponStats[2][4] > 250) {
                      weaponStats[2][4] = 250;
                    }
                    weaponIndex = 2;
                    stats = weaponStats[2];
                    removeActor(other.slot);
                    if (soundOn) {
                      sfxPickup.play(1);
                    }
                    continue;
                  case 17:
                    if (weaponStats[1][4] < 100) {
                      message = "9mm x 10";
                      messageTime = System.currentTimeMillis();
                      weaponStats[1][4] += 10;
                      if (weaponStats[1][4] > 100) {
                        weaponStats[1][4] = 100;
                      }
                      removeActor(other.slot);
                      if (soundOn) {
                        sfxPickup.play(1);
                      }
                    }
                    continue;
                  case 18:
                    if (weaponStats[2][4] < 250) {
                      message = "7.62mm x 50";
                      messageTime = System.currentTimeMillis();
                      weaponStats[2][4] += 50;
                      if (weaponStats[2][4] > 250) {
                        weaponStats[2][4] = 250;
                      }
                      removeActor(other.slot);
                      if (soundOn) {
                        sfxPickup.play(1);
                      }
                    }
                    continue;
                  case 20:
                    message = "Rocket Launcher";
                    messageTime = System.currentTimeMillis();
                    if (weaponStats[3][4] >= 20 && (weaponStats[3][0] & 2) == 0) {
                      continue;
                    }
                    weaponStats[3][0] &= ~2;
                    weaponStats[3][4] += 5;
                    if (weaponStats[3][4] > 20) {
                      weaponStats[3][4] = 20;
                    }
                    weaponIndex = 3;
                    stats = weaponStats[3];
                    removeActor(other.slot);
                    if (soundOn) {
                      sfxPickup.play(1);
                    }
                    continue;
                  case 21:
                    if (weaponStats[3][4] < 20) {
                      message = "5 rockets";
                      messageTime = System.currentTimeMillis();
                      weaponStats[3][4] += 5;
                      if (weaponStats[3][4] > 20) {
                        weaponStats[3][4] = 20;
                      }
                      removeActor(other.slot);
                      if (soundOn) {
                        sfxPickup.play(1);
                      }
                    }
                    continue;
                  case 23:
                    if (health < 200) {
                      message = "Medkit 25%";
                      messageTime = System.currentTimeMillis();
                      health += 25;
                      if (health > 200) {
                        health = 200;
                      }
                      if (soundOn) {
                        sfxPickup.play(1);
                      }
                      removeActor(other.slot);
                    }
                    continue;
                  case 24:
                    hasMap = true;
                    removeActor(other.slot);
                    if (soundOn) {
                      sfxPickup.play(1);
                    }
                    message = "Level Map";
                    messageTime = System.currentTimeMillis();
                    continue;
                  default:
                    continue;
                }
              }
            }
          }
          /* collide with solid actors near in depth */
          int index;
          // A solid actor's own entry sits at solidIndex, so the forward scan starts past it; a
          // non-solid one, such as a projectile, starts at solidIndex, the first solid entry after
          // its place.
          if ((flags & 0x10) != 0) {
            index = solidIndex + 2;
          } else {
            index = solidIndex;
          }
          for (; index < solidCount && solidOrder[index] - sortDepth <= 30000; index += 2) {
            Actor other = actors[solidOrder[index + 1]];
            dx = other.x - movedX;
            dy = other.y - movedY;
            if (dx < 0) {
              dx = -dx;
            }
            if (dy < 0) {
              dy = -dy;
            }
            if (dx - radius - other.radius < 0 && dy - radius - other.radius < 0) {
              bumped = 1;
              hit = other;
              break;
            }
          }
          // Second scan, over entries before this actor's place in solidOrder; any overlap cancels
          // the move and records the actor hit.
          for (int back = solidIndex - 2; back >= 0 && sortDepth - solidOrder[back] <= 30000; back -= 2) {
            Actor other = actors[solidOrder[back + 1]];
            dx = other.x - movedX;
            dy = other.y - movedY;
            if (dx < 0) {
              dx = -dx;
            }
            if (dy < 0) {
              dy = -dy;
            }
            if (dx - radius - other.radius < 0 && dy - radius - other.radius < 0) {
              bumped = 1;
              hit = other;
              break;
            }
          }
          // Any actor overlap drops the move on both axes.
          if (bumped == 0) {
            this.x = movedX;
            this.y = movedY;
          }
        }
        if (kind == 6) {
          moveAmount = 0;
          // During cooldown the weapon animates; otherwise fire shoots with hitDistance from
          // drawSprites. An empty ammo weapon then switches to the previous owned one, down to
          // weapon 0, which starts owned.
          if (stats[1] > 0) {
            stats[1]--;
            advanceWeapon();
          } else if ((inputBits & 0x20) != 0) {
            fire(hitDistance);
            if (stats[4] < 1 && (stats[0] & 1) != 0) {
              do {
                if (--weaponIndex < 0) {
                  weaponIndex = 3;
                }
              } while ((weaponStats[weaponIndex][0] & 2) != 0);
              stats = weaponStats[weaponIndex];
            }
          }
          if ((inputBits & 1) != 0) {
            moveAmount = this.moveSpeed;
          }
          if ((inputBits & 2) != 0) {
            moveAmount = -this.moveSpeed;
          }
          // Turning speeds up by a quarter of turnStep per tick up to turnStep; pressing the other
          // direction drops turnSpeed to 0 for one tick first.
          if ((inputBits & 4) != 0 && turnSpeed <= 0) {
            turnSpeed -= turnStep >> 2;
          } else if ((inputBits & 8) != 0 && turnSpeed >= 0) {
            turnSpeed += turnStep >> 2;
          } else {
            turnSpeed = 0;
          }
          if (turnSpeed > turnStep) {
            turnSpeed = turnStep;
          }
          if (turnSpeed < -turnStep) {
            turnSpeed = -turnStep;
          }
          angle += turnSpeed;
          // Clears the switch bit in pendingKeys so one press switches once, then moves forward
          // past weapons that are not owned.
          if ((inputBits & 0x200) != 0) {
            pendingKeys &= ~0x200;
            do {
              if (++weaponIndex > 3) {
                weaponIndex = 0;
              }
            } while ((weaponStats[weaponIndex][0] & 2) != 0);
            stats = weaponStats[weaponIndex];
          }
        } else {
          if (kind == 7) {
            /* projectile explodes on contact */
            if (state != 3 && (bumped != 0 || blocked != 0)) {
              state = 3;
              stateTime = 0;
              if (health > 19) {
                if (soundOn) {
                  sfxExplode.play(1);
                }
                spriteBase = deathFrames & 0xffff;
                spriteFrame = spriteBase;
                frameCount = deathFrames >> 16;
              } else if (hit != null && hit.kind != 19) {
                spriteBase = deathFrames & 0xffff;
                frameCount = deathFrames >> 16;
              } else {
                spriteBase = 10;
                spriteFrame = 10;
                frameCount = 2;
              }
              // Damage over 50 spreads eight fragments, each carrying an eighth of it, 45° apart
              // starting a sixteenth turn off the heading, and halves its own hit: 100 gives eight
              // shots of 12 and a 50-point hit.
              if (health > 50) {
                int spread = fullCircle >> 3;
                for (int piece = 0; piece < 8; piece++) {
                  int dir = angle + spread * piece + sixteenthTurn;
                  if (dir >= fullCircle) {
                    dir -= fullCircle;
                  }
                  trySpawnActor(this.x, this.y, dir, health >> 3);
                }
                health >>= 1;
              }
              if (hit != null) {
                hit.health -= health;
                // A victim that is still alive and wandering switches to attacking.
                if (hit.health > 0 && hit.state == 2) {
                  hit.state = 1;
                  hit.stateTime = 0;
                  if ((hit.flags & 0x40) != 0) {
                    hit.flags |= 0x20;
                  } else {
                    hit.flags &= ~0x20;
                  }
                }
                if (hit == player) {
                  try {
                    if (vibrateOn) {
                      DeviceControl.startVibra(10, 500L);
                    }
                    if (flashOn) {
                      DeviceControl.flashLights(100L);
                    }
                  } catch (Exception e) {
                  }
                }
              }
            }
            if (state == 3) {
              moveAmount = 0;
              // The projectile is removed once its animation has played, about four ticks per
              // frame.
              if (stateTime > (frameCount << 2) - 3) {
                removeActor(slot);
              }
            }
            return;
          }
          int facing = 0;
          int cosF = 0;
          int sinF = 0;
          int visible = 0;
          // Death: an actor with flag 8 at no health switches to its death frames and keeps only
          // flag 2, so it no longer blocks or gets targeted.
          if ((flags & 8) != 0 && health < 1 && state != 3) {
            state = 3;
            stateTime = 0;
            spriteBase = deathFrames & 0xffff;
            frameCount = deathFrames >> 16;
            spriteFrame = spriteBase;
            flags = 2;
            this.animTick = 0;
            if (soundOn) {
              sfxDeath.play(1);
            }
          } else {
            sinF = sinTable(fullCircle - 1 - angle);
            cosF = cosTable(fullCircle - 1 - angle);
            dx = target.x - this.x;
            dy = target.y - this.y;
            // facing is the target's distance along this actor's heading; only targets from 4096
            // to 150000 units ahead (an eighth of a cell to about 4.6 cells) are tested for sight.
            facing = dx * sinF - dy * cosF >> 10;
            if (kind != 6 && stats != null && facing < 150000 && facing > 4096) {
              moveAmount = this.moveSpeed;
              /* check line of sight to the target */
              int coarseX = dx >> 10;
              int coarseY = dy >> 10;
              int steps;
              if (coarseX * coarseX > coarseY * coarseY) {
                if (coarseX < 0) {
                  steps = -dx >> 14;
                } else {
                  steps = dx >> 14;
                }
              } else if (coarseY < 0) {
                steps = -dy >> 14;
              } else {
                steps = dy >> 14;
              }
              if (steps != 0) {
                dx /= steps;
                dy /= steps;
                int rayX = this.x;
                int rayY = this.y;
                visible = 1;
                for (int step = 0; step < steps; step++) {
                  int cell = wallMap[rayY >> 15][rayX >> 15];
                  if (cell != 0 && ((cell & WALL_DOOR) == 0 || (cell & ~0xffffff) < 16)) {
                    visible = 0;
                    break;
                  }
                  rayX += dx;
                  rayY += dy;
                }
              }
            }
          }
          this.tickCounter++;
          switch (state) {
            case 1:
              if (stats[1] > 0) {
                stats[1]--;
              }
              // With the target behind, the actor keeps turning; otherwise it turns toward the
              // side the target lies on, judged by the sign of the lateral offset.
              if (facing <= 0) {
                angle += turnStep;
                break;
              }
              if (dx * cosF + dy * sinF < 0) {
                angle -= turnStep;
              } else {
                angle += turnStep;
              }
              // When the low tick byte is above 50 (205 of every 256 ticks) and the target is more
              // than about one cell away, the actor creeps forward; otherwise it backs off.
              if ((this.tickCounter & 0xff) > 50 && facing > 32000) {
                moveAmount = 1;
              } else {
                moveAmount = -1;
              }
              if ((flags & 0x200) != 0) {
                if ((this.tickCounter & 0x3f) < 32) {
                  inputBits = 64;
                } else {
                  inputBits = 128;
                }
              }
              // Fires once cooled down with a clear line of sight; animTick -10 holds the attack
              // frame for ten ticks.
              if (stats[1] == 0 && visible != 0) {
                stateTime = 0;
                if (angle >= fullCircle) {
                  angle -= fullCircle;
                }
                if (angle < 0) {
                  angle += fullCircle;
                }
                fire(facing);
                spriteFrame = attackFrames & 0xffff;
                if ((flags & 0x40) != 0) {
                  flags |= 0x20;
                } else {
                  flags &= ~0x20;
                }
                this.animTick = -10;
                break;
              }
              if (this.animTick >= 0) {
                spriteBase = chaseFrames & 0xffff;
                frameCount = chaseFrames >> 16;
                if ((flags & 0x80) != 0) {
                  flags |= 0x20;
                } else {
                  flags &= ~0x20;
                }
                // Gives up after more than 100 ticks (10 s) without sight.
                if (visible == 0 && stateTime > 100) {
                  state = 2;
                }
              }
              break;
            case 2:
              if (visible != 0) {
                inputBits = 0;
                state = 1;
                stateTime = 0;
                break;
              }
              // While wandering, the actor turns after hitting a plain wall or another actor, and
              // during the first 20 of every 256 ticks, in a direction that flips every 512 ticks.
              // A closed door does not make it turn, so it keeps walking into the door and
              // triggering it.
              if (blocked != 0 && doorBlocked == 0 || bumped != 0 || (this.tickCounter & 0xff) < 20) {
                if ((this.tickCounter & 0x200) != 0) {
                  angle += turnStep;
                  break;
                }
                angle -= turnStep;
                break;
              }
              moveAmount = this.moveSpeed;
              break;
            case 3:
              // After the death animation the actor stops ticking but stays as a sprite; kind 16
              // drops a kind 17 pickup beside it, and kind 19 ends the game through STATE_BOSS.
              if (stateTime > (frameCount << 2) - 3) {
                flags &= ~2;
                if (kind == 16) {
                  spawnActor(this.x + 2000, this.y, 17);
                }
                if (kind == 19) {
                  MazeCanvas.this.state = STATE_BOSS;
                }
                return;
              }
              break;
            default:
              break;
          }
        }
        if (angle >= fullCircle) {
          angle -= fullCircle;
        }
        if (angle < 0) {
          angle += fullCircle;
        }
      }
    }

    /**
     * Fires the current weapon. A projectile weapon (flag 1) needs ammo and a free actor slot; it
     * then spawns a shot carrying stats[3] damage, starts the cooldown and plays its sound. A
     * melee weapon always starts the cooldown and damages target directly when distance is below
     * stats[5]. Returns whether a shot or hit happened.
     */
    public boolean fire(int distance) {
      if ((stats[0] & 1) != 0) {
        if (stats[4] > 0 && trySpawnActor(x, y, angle, stats[3])) {
          stats[1] = stats[2] - 1;
          if (soundOn) {
            sounds[stats[9]].play(1);
          }
          advanceWeapon();
          return true;
        }
      } else {
        stats[1] = stats[2];
        if (target != null && distance < stats[5]) {
          target.health -= stats[3];
          advanceWeapon();
          return true;
        }
      }
      return false;
    }

    /**
     * Steps the weapon animation from the cooldown: the frame is half the elapsed ticks, wrapping
     * to 0 past stats[8], or with flag 4 running back down (3 frames give 0, 1, 2, 2, 1, 0),
     * offset by stats[7]. When the cooldown reaches zero it resets the frame and spends ammo, two
     * rounds when the cooldown length is under 6, as for the player's weapon 2 with 4.
     */
    public void advanceWeapon() {
      if (stats[1] > 0) {
        if ((stats[0] & 4) != 0) {
          stats[6] = stats[2] - stats[1] >> 1;
          if (stats[6] >= stats[8]) {
            stats[6] = stats[8] - stats[6] + stats[8] - 1;
          }
          if (stats[6] < 0) {
            stats[6] = 0;
          }
        } else {
          stats[6] = stats[2] - stats[1] >> 1;
          if (stats[6] >= stats[8]) {
            stats[6] = 0;
          }
        }
      } else {
        stats[6] = 0;
        stats[4]--;
        if (stats[2] < 6) {
          stats[4]--;
        }
      }
      stats[6] += stats[7];
    }
  }
}
