/*
 * Draws a scrolling tile map and layered sprites. Map tiles are cached in an offscreen image that
 * wraps in both axes, keeping map pixel (X, Y) at (X mod bufWidth, Y mod bufHeight), so scrolling
 * redraws only the strip of cells it uncovers, spread over the pixel steps of a tile. Sprite and
 * effect images are assembled as PNG bytes from packed frame data and a per-page palette, either
 * all at once when pages load or on first draw. Each frame, callers push up to two sprite records;
 * render draws the background, animations and effects, expands each record into shadows and queued
 * parts, then draws the part queue from its end, leaving both queues filled until clearQueues
 * runs.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {
    /**
     * Shared by every instance; buildPage waits until this canvas is shown and then forces it to
     * repaint.
     */
    public static GameCanvas gameCanvas;

    /**
     * Buffer size in tiles, two more than the visible count passed to initBuffer; map column c is
     * cached in buffer column c % tileCols.
     */
    private int tileCols;

    /**
     * Row counterpart of tileCols; map row r is cached in buffer row r % tileRows.
     */
    private int tileRows;

    /**
     * Buffer size in pixels, tileCols * 8 and tileRows * 8.
     */
    private int bufWidth;

    private int bufHeight;

    /**
     * Lowest x that centerCamera and scrollTo accept for both the view and the buffer origin.
     */
    public int mapLeft;

    /**
     * Right bound for scrolling: the view stops at mapPixelWidth - bufWidth + 16 and the buffer
     * origin at mapPixelWidth - bufWidth.
     */
    public int mapPixelWidth;

    /**
     * Offscreen tile cache, redrawn by drawTiles and copied to the screen by drawBackground.
     */
    private Image buffer;

    private Graphics bufferGraphics;

    private DirectGraphics directBuffer;

    /**
     * Map pixel at the buffer's logical top-left, kept 8 pixels left of the view by centerCamera;
     * its low three bits tell drawTiles how far the cell column under startCol has been refreshed.
     */
    private int camX;

    private int camY;

    /**
     * View position in map pixels; background, animation, shadow and sprite drawing all subtract
     * it.
     */
    public int scrollX;

    public int scrollY;

    /**
     * Tiles are stacked one per 8-pixel row in a single column; drawTiles shifts this image up by
     * tile number * 8 so the wanted tile lands in the clipped cell.
     */
    public Image tileSheet;

    /**
     * Horizontally flipped copy of tileSheet, used for map cells with bit 15 set.
     */
    public Image mirrorSheet;

    /**
     * Packed frames per page: byte 0 width, 1 height, 2 and 3 the draw anchor, 4 to 43 bytes
     * copied into the PNG head, 44 onward the pixel rows, then two 8-byte blocks used by buildPng.
     */
    public byte[][][] frameData;

    /**
     * One 780-byte block per page, copied unchanged into every PNG built for that page.
     */
    public byte[][] palette;

    /**
     * Map cells, row-major with mapStride cells per row; bit 15 selects mirrorSheet and the low 15
     * bits give the tile number.
     */
    public short[] tileIndex;

    public int mapStride;

    public int mapRows;

    /**
     * Width bound scrollTo uses to decide whether a horizontal step still moves camX and redraws a
     * column.
     */
    public int scrollLimitX;

    public int mapPixelHeight;

    /**
     * Built-image cache per page: 0 and 1 are the sides used by drawSprite, 2 holds parts whose
     * frame-table flag is 1; render builds any null entry on first draw.
     */
    public Image[][] pageImages;

    /**
     * Queued parts, five shorts each: x, y, frame, page, mirror.
     */
    private short[] drawQueue;

    /**
     * Parts per page and animation index, six shorts each: frame number, x offset, y offset and a
     * flag where 1 routes the part to page 2; the other two fields are not read here.
     */
    public short[][][] frameTable;

    public int drawQueueSize;

    /**
     * Width per side and animation index from computeExtents; drawSprite uses it as the shadow
     * width.
     */
    public int[][] extents;

    /**
     * Shadow records of three shorts (x, width, side), filled by drawSprite and read by render.
     */
    public short shadowSize = 0;
    public short[] shadowData = new short[8];

    private Image[] overlayImages;

    /**
     * Per mapIndex, each row is: overlay image index, x, y, cell width, cell height, current
     * frame, tick counter, last frame, with frames laid side by side in the overlay image. The
     * last three fields change as drawAnimations runs.
     */
    public int[][][] animTable = {{{0, 100, 125, 23, 63, 0, 0, 3}, {0, 275, 125, 23, 63, 0, 0, 3}}, {{1, 55, 148, 17, 24, 0, 0, 2}, {1, 375, 148, 17, 24, 0, 0, 2}}, {{2, 160, 95, 29, 56, 0, 0, 2}, {2, 247, 95, 29, 56, 2, 0, 2}, {2, 327, 95, 29, 56, 1, 0, 2}}, {{2, 90, 95, 29, 56, 0, 0, 2}}};

    /**
     * Fixed bytes copied verbatim by buildPng: these 8 at the start, the 13 below after the
     * palette, and the 12 below at the end.
     */
    private static final byte[] pngHeaderBytes = {-119, 80, 78, 71, 13, 10, 26, 10};

    private static final byte[] pngMidBytes = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};

    private static final byte[] pngTrailerBytes = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    public final int spriteBufferSize = 10;

    /**
     * Two sprite records of five ints (x, y, frame index, side, mirror), written by pushSprite and
     * read by render.
     */
    public int[] spriteBuffer = new int[10];

    /**
     * Next write position in spriteBuffer, counted in ints, not records.
     */
    public int spriteCount = 0;

    /**
     * Screen copy in 4444 ARGB, taken by render when flashFrames is 10 and replayed shrunk while
     * it counts down.
     */
    public static short[] screenPixels;

    /**
     * Remaining flash frames; render decrements it once per call while positive.
     */
    public static int flashFrames = 0;

    /**
     * Row of animTable used by drawAnimations.
     */
    public byte mapIndex = 0;

    /**
     * A missing resource leaves tileSheet and mirrorSheet as they were and only prints the name.
     */
    public void loadTileSheet(String fname) {
        try {
            tileSheet = Image.createImage("/" + fname);
            mirrorSheet = Image.createImage(tileSheet.getWidth(), tileSheet.getHeight());
            // Rows keep their y, so tile offsets match tileSheet.
            DirectUtils.getDirectGraphics(mirrorSheet.getGraphics()).drawImage(tileSheet, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } catch (Exception ex) {
            System.out.println("Problem in TIl " + fname);
        }
    }

    /**
     * Width byte of a packed frame, read as a signed byte.
     */
    int frameWidth(int book, int index) {
        return frameData[book][index][0];
    }

    public int getExtent(int book, int index) {
        return extents[book][index];
    }

    /**
     * Sizes extents[book] by index and fills one width for each animation in frameTable[book]: the
     * span from the leftmost part x to the right edge of the rightmost, counting only flag-0
     * parts. Example: parts at x -10 (width 20) and x 5 (width 30) give min -10, max 35, extent
     * 45. An animation with no flag-0 parts gets 0 - 1000 = -1000.
     */
    public void computeExtents(int book, int index) {
        int minX;
        int maxX;
        extents[book] = new int[index];
        for (int i = 0; i < frameTable[book].length; i++) {
            minX = 1000;
            maxX = 0;
            for (int frame = 0; frame < getFrameCount(i, book); frame++) {
                if (frameTable[book][i][frame * 6 + 3] == 0) {
                    if (frameTable[book][i][frame * 6 + 1] < minX) {
                        minX = frameTable[book][i][frame * 6 + 1];
                    }
                    if (frameTable[book][i][frame * 6 + 1] + frameWidth(book, frameTable[book][i][frame * 6 + 0]) > maxX) {
                        maxX = frameTable[book][i][frame * 6 + 1] + frameWidth(book, frameTable[book][i][frame * 6 + 0]);
                    }
                }
            }
            extents[book][i] = maxX - minX;
        }
    }

    public void loadPagesAll(int db, int length) {
        loadPages(db, length, true);
    }

    /**
     * Allocates page db's cache; with loadPNG false the images stay null until render builds them
     * on first draw. Extents are computed either way.
     */
    public void loadPages(int db, int length, boolean loadPNG) {
        pageImages[db] = new Image[length];
        if (loadPNG) {
            for (int i = 0; i < length; i++) {
                buildPage(i, db, 0);
            }
        }
        computeExtents(db, length);
    }

    /**
     * Fills page 2, which serves flag-1 parts; no extents are computed for it.
     */
    public void loadOverlayPages(int db) {
        pageImages[2] = new Image[db];
        for (int i = 0; i < db; i++) {
            buildPage(i, 2, 0);
        }
    }

    /**
     * Sizes the per-page tables: three palettes and frame sets, two extent sides, four frame
     * tables. Overlay load failures are ignored, leaving null entries.
     */
    public MapRenderer(GameCanvas canvas) {
        gameCanvas = canvas;
        palette = new byte[3][780];
        extents = new int[2][];
        frameData = new byte[3][][];
        frameTable = new short[4][][];
        screenPixels = new short[GameCanvas.screenWidth * GameCanvas.screenHeight];
        pageImages = new Image[3][];
        try {
            loadOverlays();
        } catch (Exception ex) {
            ;
        }
    }

    public void loadOverlays() {
        try {
            // Entries load in the order 2, 0, 1; a failure ends the sequence, so the ones after it
            // stay null.
            overlayImages = new Image[3];
            overlayImages[2] = Image.createImage("/flag.png");
            overlayImages[0] = Image.createImage("/foge.png");
            overlayImages[1] = Image.createImage("/fire.png");
        } catch (Exception ex) {
            ;
        }
    }

    public final void initQueue() {
        // Five shorts per part, so 51 parts fit.
        drawQueue = new short[256];
    }

    /**
     * Example: 22 by 20 visible tiles give a 24 by 22 tile buffer of 192 by 176 pixels. The new
     * buffer is blank until centerCamera fills it.
     */
    public final void initBuffer(int tilesX, int tilesY) {
        tileCols = tilesX + 2;
        tileRows = tilesY + 2;
        bufWidth = (tilesX + 2) << 3;
        bufHeight = (tilesY + 2) << 3;
        // Dropping the old references first lets the previous image be reclaimed before the new
        // one is allocated.
        buffer = null;
        bufferGraphics = null;
        buffer = Image.createImage(bufWidth, bufHeight);
        bufferGraphics = buffer.getGraphics();
        directBuffer = DirectUtils.getDirectGraphics(bufferGraphics);
    }

    // Redraws a region of the wrap-around tile buffer, tile by tile
    private void drawTiles(int left, int top, int width, int height, int overlapTest) {
        // Buffer column startCol holds camX's map column; columns left of it hold map columns
        // tileCols further on, since the buffer wraps. Within column startCol, rows above
        // subColFlag have already been refreshed for the next lap while the rest still show the
        // old one. Example: tileRows 20 and camX & 7 = 4 give subColFlag 10, so rows 0 to 9 of
        // that column read the column tileCols ahead. Rows follow the same rule with startRow and
        // subRowFlag.
        int startCol = (camX >> 3) % tileCols;
        int startRow = (camY >> 3) % tileRows;
        int subColFlag = ((camX & 0x07) * tileRows) >> 3;
        int subRowFlag = ((camY & 0x07) * tileCols) >> 3;
        int baseCol = (camX >> 3) - startCol;
        int baseRow = (camY >> 3) - startRow;
        int curY = top;
        while (height > 0) {
            // Cells are cut at 8-pixel boundaries so each clip covers part of one tile only.
            int stripHeight = 8 - (curY & 0x07);
            if (stripHeight > height) {
                stripHeight = height;
            }
            int curX = left;
            int rem = width;
            while (rem > 0) {
                int stripWidth = 8 - (curX & 0x07);
                if (stripWidth > rem) {
                    stripWidth = rem;
                }
                // The clip confines the full sheet draw below to this cell.
                bufferGraphics.setClip(curX, curY, stripWidth, stripHeight);
                int colIndex = baseCol + (curX >> 3);
                int rowIndex = baseRow + (curY >> 3);
                if ((curX >> 3) < startCol || (curX >> 3) == startCol && (curY >> 3) < subColFlag) {
                    colIndex += tileCols;
                }
                if ((curY >> 3) < startRow || (curY >> 3) == startRow && (curX >> 3) < subRowFlag) {
                    rowIndex += tileRows;
                }
                // Example: entry 5 draws tileSheet shifted up by 40 pixels; entry 32773 draws the
                // same row from mirrorSheet.
                int tileEntry = tileIndex[colIndex + rowIndex * mapStride];
                // overlapTest is the tileIndex offset to the tile this cell held before: tileCols
                // or mapStride * tileRows, signed by scroll direction. An equal tile is not
                // redrawn; zero forces drawing.
                if (overlapTest == 0 || tileEntry != tileIndex[colIndex + rowIndex * mapStride + overlapTest]) {
                    bufferGraphics.drawImage((tileEntry & 32768) == 0 ? tileSheet : mirrorSheet, curX & 0xFFFFFFF8, (curY & 0xFFFFFFF8) - ((tileEntry << 3) & 0x0003FFF8), Graphics.TOP | Graphics.LEFT);
                }
                curX += stripWidth;
                // Regions may cross the buffer edge and continue from 0.
                if (curX >= bufWidth) {
                    curX -= bufWidth;
                }
                rem -= stripWidth;
            }
            curY += stripHeight;
            if (curY >= bufHeight) {
                curY -= bufHeight;
            }
            height -= stripHeight;
        }
    }

    /**
     * low is tested first, so it wins when low exceeds high.
     */
    public final int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    /**
     * Sets view and buffer origin from scratch and redraws the whole buffer. The buffer starts 8
     * pixels up and left of the view, and the view may go 16 pixels past the buffer's upper bound.
     * Example: x = 100 within range gives scrollX 100 and camX 92. Values are cut to 16 bits.
     */
    public void centerCamera(int x, int y) {
        scrollX = (short) clamp(x, mapLeft, (mapPixelWidth - bufWidth) + 16);
        scrollY = (short) clamp(y, 0, (mapPixelHeight - bufHeight) + 16);
        camX = (short) clamp(x - 8, mapLeft, mapPixelWidth - bufWidth);
        camY = (short) clamp(y - 8, 0, mapPixelHeight - bufHeight);
        drawTiles(0, 0, bufWidth, bufHeight, 0);
    }

    /**
     * Moves the view toward (x, y), horizontal first, in steps that never cross an 8-pixel
     * boundary, so each step touches at most one buffer column or row. Each step redraws only the
     * share of that column matching how far camX moved into its tile, so a full tile of movement
     * refreshes the whole column once.
     */
    public void scrollTo(int x, int y) {
        int startX;
        int endY;
        int endX;
        int startY;
        int deltaY;
        int deltaX;
        int targetX = clamp(x, mapLeft, (mapPixelWidth - bufWidth) + 16);
        while (scrollX > targetX) {
            // Distance back to the previous multiple of 8, from 1 to 8. Example: scrollX 21 gives
            // 21 - 16 = 5, cut to the remaining distance.
            deltaX = scrollX - (scrollX - 1 & 0xFFFFFFF8);
            if (deltaX > scrollX - targetX) {
                deltaX = scrollX - targetX;
            }
            scrollX -= deltaX;
            // Near the map edges only the view moves; camX and the buffer stay put.
            if (scrollX >= 8 && scrollX < (scrollLimitX - bufWidth) + 8) {
                camX -= deltaX;
                // Pixel rows to redraw cover the sub-tile range the step swept. Example: tileRows
                // 20, camX & 7 = 6 after a step of 2: 120 to 160, rows 15 to 19.
                startY = ((camX & 0x07) * tileRows) & 0xFFFFFFF8;
                endY = (((camX & 0x07) + deltaX) * tileRows) & 0xFFFFFFF8;
                drawTiles((camX & 0xFFFFFFF8) % bufWidth, startY, 8, endY - startY, tileCols);
            }
        }
        while (scrollX < targetX) {
            deltaX = (scrollX + 8 & 0xFFFFFFF8) - scrollX;
            if (deltaX > targetX - scrollX) {
                deltaX = targetX - scrollX;
            }
            scrollX += deltaX;
            if (scrollX > 8 && scrollX <= (scrollLimitX - bufWidth) + 8) {
                // Computed from camX before the move. Example: camX & 7 = 0, step 3, tileRows 20:
                // pixels 0 to 56, the first seven rows of the column camX is leaving.
                startY = ((camX & 0x07) * tileRows) & 0xFFFFFFF8;
                endY = (((camX & 0x07) + deltaX) * tileRows) & 0xFFFFFFF8;
                camX += deltaX;
                // The column redrawn is the one camX left, which now takes map data tileCols
                // further right.
                drawTiles((camX - deltaX & 0xFFFFFFF8) % bufWidth, startY, 8, endY - startY, -tileCols);
            }
        }
        // Vertical steps mirror the horizontal ones with rows and columns swapped, bounded by
        // mapPixelHeight instead of scrollLimitX.
        int targetY = clamp(y, 0, (mapPixelHeight - bufHeight) + 16);
        while (scrollY > targetY) {
            deltaY = scrollY - (scrollY - 1 & 0xFFFFFFF8);
            if (deltaY > scrollY - targetY) {
                deltaY = scrollY - targetY;
            }
            scrollY -= deltaY;
            if (scrollY >= 8 && scrollY < (mapPixelHeight - bufHeight) + 8) {
                camY -= deltaY;
                startX = ((camY & 0x07) * tileCols) & 0xFFFFFFF8;
                endX = (((camY & 0x07) + deltaY) * tileCols) & 0xFFFFFFF8;
                drawTiles(startX, (camY & 0xFFFFFFF8) % bufHeight, endX - startX, 8, mapStride * tileRows);
            }
        }
        while (scrollY < targetY) {
            deltaY = (scrollY + 8 & 0xFFFFFFF8) - scrollY;
            if (deltaY > targetY - scrollY) {
                deltaY = targetY - scrollY;
            }
            scrollY += deltaY;
            if (scrollY > 8 && scrollY <= (mapPixelHeight - bufHeight) + 8) {
                startX = ((camY & 0x07) * tileCols) & 0xFFFFFFF8;
                endX = (((camY & 0x07) + deltaY) * tileCols) & 0xFFFFFFF8;
                int oldCamY = camY;
                camY += deltaY;
                drawTiles(startX, (oldCamY & 0xFFFFFFF8) % bufHeight, endX - startX, 8, -mapStride * tileRows);
            }
        }
    }

    /**
     * Builds one page image into the cache and counts it toward load progress.
     */
    public void buildPage(int index, int source, int mode) {
        GameCanvas.loadDone++;
        int lastProgress = GameCanvas.subCursor;
        // Progress runs 0-130 over loadTotal pages while the loading screen shows; elsewhere
        // (the move preview in the options) subCursor is a menu cursor and stays. A repaint
        // is forced only when the value changes.
        if (GameCanvas.mode == -8) {
            GameCanvas.subCursor = (GameCanvas.loadDone * 130) / GameCanvas.loadTotal;
        }
        // Blocks, yielding, until the canvas is shown, so a call while it is hidden does not
        // return until it is displayed.
        while (!gameCanvas.isShown()) {
            Thread.yield();
        }
        byte[] frame = frameData[source][index];
        byte[] pal = palette[source];
        pageImages[source][index] = buildPng(frame, pal, mode);
        // repaint with serviceRepaints updates the screen before the next page is built.
        if (lastProgress != GameCanvas.subCursor) {
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
        }
    }

    // Assembles a PNG from the frame's stored chunks, the shared palette and its pixel rows,
    // optionally mirroring each row horizontally
    public Image buildPng(byte[] frame, byte[] pal, int mirror) {
        // Output size is 861 fixed bytes plus height * (width + 1) row bytes. Example: 16 by 16
        // gives 17 * 16 = 272, length 287, array 1133. Width and height are signed bytes, so the
        // layout holds only up to 127.
        int length;
        byte[] png;
        // Any nonzero mirror is treated as 1.
        if (mirror != 0) {
            mirror = 1;
        }
        length = (frame[0] + 1) * frame[1] + 15;
        int outPos = 0;
        int trailerOffset = 826 + length + 20;
        png = new byte[trailerOffset];
        for (int i = 0; i < 8; i++) {
            png[0 + i + outPos] = pngHeaderBytes[i];
        }
        outPos += 8;
        for (int i = 0; i < 25; i++) {
            png[0 + i + outPos] = frame[4 + i];
        }
        outPos += 25;
        for (int i = 0; i < 780; i++) {
            png[0 + i + outPos] = pal[i];
        }
        outPos += 780;
        for (int i = 0; i < 13; i++) {
            png[0 + i + outPos] = pngMidBytes[i];
        }
        outPos += 13;
        for (int i = 0; i < 15; i++) {
            png[0 + i + outPos] = frame[29 + i];
        }
        outPos += 15;
        // each row is preceded by one filter byte
        if (mirror == 0) {
            for (int row = 0; row < frame[1]; row++) {
                for (int col = 0; col < frame[0]; col++) {
                    png[1 + col + row * (frame[0] + 1) + outPos] = frame[44 + col + row * frame[0]];
                }
            }
            outPos += frame[1] * (frame[0] + 1);
            for (int i = 0; i < 8; i++) {
                // The first 8-byte block after the pixels goes with unmirrored rows.
                png[0 + i + outPos] = frame[44 + i + frame[0] * frame[1]];
            }
        } else {
            for (int row = 0; row < frame[1]; row++) {
                for (int col = 0; col < frame[0]; col++) {
                    // Bytes are reversed within each row, one byte per column.
                    png[1 + col + row * (frame[0] + 1) + outPos] = frame[44 + frame[0] - 1 - col + row * frame[0]];
                }
            }
            outPos += frame[1] * (frame[0] + 1);
            for (int i = 0; i < 8; i++) {
                // The mirrored layout uses the second 8-byte block.
                png[0 + i + outPos] = frame[44 + 8 + i + frame[0] * frame[1]];
            }
        }
        outPos += 8;
        for (int i = 0; i < 12; i++) {
            png[0 + i + outPos] = pngTrailerBytes[i];
        }
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Number of six-short parts; resId comes first but indexes the second dimension.
     */
    public int getFrameCount(int resId, int category) {
        return frameTable[category][resId].length / 6;
    }

    /**
     * swapSprites uses this test to decide the sprites' draw order.
     */
    public boolean isPlayerAttacking() {
        return ((GameCanvas.fighterStates[0][3] & 4) != 0) || ((GameCanvas.fighterStates[0][3] & 128) != 0);
    }

    public void resetSprites() {
        spriteCount = 0;
    }

    /**
     * Exchanges the two sprite records by add and subtract with no temporary; wrapping overflow
     * still yields the right values. Example: 3 and 7 become 10, then 3, then 7. Since render
     * draws the first record on top, this changes which sprite covers the other.
     */
    public void swapSprites() {
        if (isPlayerAttacking()) {
            for (int i = 0; i < 5; i++) {
                spriteBuffer[i] = spriteBuffer[i] + spriteBuffer[i + 5];
                spriteBuffer[i + 5] = spriteBuffer[i] - spriteBuffer[i + 5];
                spriteBuffer[i] = spriteBuffer[i] - spriteBuffer[i + 5];
            }
            return;
        }
    }

    /**
     * Holds two records; once spriteCount reaches 10 the next push restarts at 0 and overwrites
     * the first.
     */
    public void pushSprite(int x, int y, int frame, int side, int mirror) {
        if (spriteCount > 5) {
            spriteCount = 0;
        }
        spriteBuffer[spriteCount++] = x;
        spriteBuffer[spriteCount++] = y;
        spriteBuffer[spriteCount++] = frame;
        spriteBuffer[spriteCount++] = side;
        spriteBuffer[spriteCount++] = mirror;
    }

    /**
     * Returns with no shadow or parts when index is beyond the fighter's frame count. Otherwise
     * records a shadow, then queues parts from last to first; since render drains the queue from
     * its end, part 0 is drawn first and later parts over it.
     */
    public void drawSprite(int xpos, int ypos, int index, int side, int mirror) {
        int page;
        int partCount;
        byte markers;
        int frameChanged;
        short anchorX = GameConstants.anchorX[GameCanvas.fighters[side]];
        short anchorY = GameConstants.anchorY[GameCanvas.fighters[side]];
        if (index + 1 > GameConstants.frameCounts[GameCanvas.fighters[side]]) {
            return;
        }
        shadowData[shadowSize++] = (short) xpos;
        shadowData[shadowSize++] = (short) getExtent(side, index);
        shadowData[shadowSize++] = (short) side;
        partCount = getFrameCount(index, side);
        byte lastRow = -1;
        markers = -2;
        frameChanged = 1;
        // Walks drawCommands backwards to the second -1 marker. If field 3 of the two compared
        // commands is equal, frameChanged is cleared and flag-1 parts are suppressed.
        for (int i = GameCanvas.commandIndex - 2; i > 0; i--) {
            if (GameCanvas.drawCommands[i][0] == -1 && lastRow == -1) {
                lastRow = (byte) (i + 1);
            } else if (GameCanvas.drawCommands[i][0] == -1) {
                markers++;
                if (markers == -1) {
                    byte previousRow = (byte) (i + 1);
                    // Row selection moves one row down when field 4 does not match, so the same
                    // side is compared in both blocks.
                    if (GameCanvas.drawCommands[previousRow][4] != side) {
                        previousRow++;
                    }
                    if (GameCanvas.drawCommands[previousRow][4] != GameCanvas.drawCommands[lastRow][4]) {
                        lastRow++;
                    }
                    if (GameCanvas.drawCommands[previousRow][3] == GameCanvas.drawCommands[lastRow][3]) {
                        frameChanged = 0;
                    }
                    break;
                }
            }
        }
        for (int i = partCount - 1; i > -1; i--) {
            // Flag-1 parts come from shared page 2 and are skipped when frameChanged is 0.
            page = (frameTable[side][index][i * 6 + 3] == 1 ? 2 : side);
            if (page != 2 || frameChanged != 0) {
                if (mirror == 0) {
                    enqueueDraw(xpos - anchorX + frameTable[side][index][i * 6 + 1], ypos + frameTable[side][index][i * 6 + 2] - anchorY, frameTable[side][index][i * 6 + 0], page, mirror);
                } else {
                    // A nonzero mirror flips part offsets around the anchor.
                    enqueueDraw(xpos + anchorX - frameTable[side][index][i * 6 + 1], ypos + frameTable[side][index][i * 6 + 2] - anchorY, frameTable[side][index][i * 6 + 0], page, mirror);
                }
            }
        }
    }

    public void enqueueDraw(int x, int y, int frame, int page, int mirror) {
        // Parts for pages 0 and 1 beyond the fighter's sprite count are dropped; page 2 is not
        // checked. Coordinates are cut to 16 bits.
        if (!(page != 2 && frame + 1 > GameConstants.spriteCounts[GameCanvas.fighters[page]])) {
            drawQueue[drawQueueSize++] = (short) x;
            drawQueue[drawQueueSize++] = (short) y;
            drawQueue[drawQueueSize++] = (short) frame;
            drawQueue[drawQueueSize++] = (short) page;
            drawQueue[drawQueueSize++] = (short) mirror;
        }
    }

    /**
     * render never empties the queues; without this call, parts and shadows pile up across frames.
     */
    public void clearQueues() {
        drawQueueSize = 0;
        shadowSize = 0;
    }

    /**
     * The buffer keeps map pixel X at X mod bufWidth, so drawing it at -scrollX mod bufWidth (zero
     * or negative in Java) puts map pixel scrollX at screen x 0, and a copy one buffer width on
     * covers the seam. Example: scrollX 40, bufWidth 192: copies at -40 and 152, since 152 < 176.
     */
    public void drawBackground(Graphics g) {
        int bx;
        int by;
        int x = -scrollX % bufWidth;
        int y = -scrollY % bufHeight;
        for (by = y; by < bufHeight - 16; by += bufHeight) {
            for (bx = x; bx < bufWidth - 16; bx += bufWidth) {
                g.drawImage(buffer, bx, by, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Each entry is clipped to its cell on screen and its image shifted left by frame * width,
     * showing one frame. Frames advance every fourth tick and wrap after the last; the tick
     * counter runs 1 to 100. Each call advances them, so extra calls per frame speed them up.
     * Example: the first entry at frame 2 draws its image at map x 100 - 46 = 54.
     */
    public final void drawAnimations(Graphics g) {
        for (byte i = 0; i < animTable[mapIndex].length; i++) {
            int[] anim = animTable[mapIndex][i];
            g.setClip(anim[1] - scrollX, anim[2] - scrollY, anim[3], anim[4]);
            g.drawImage(overlayImages[anim[0]], anim[1] - anim[5] * anim[3] - scrollX, anim[2] - scrollY, Graphics.TOP | Graphics.LEFT);
            anim[5] = (anim[6] & 3) == 0 ? (anim[5] == anim[7] ? 0 : anim[5] + 1) : anim[5];
            anim[6] = anim[6] == 100 ? 1 : anim[6] + 1;
        }
        // Resetting the clip keeps later drawing from being confined to the last cell.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draw order: background, animations, storm, replay frame, sprites, shadows, queued parts,
     * then the flash. Modes below 30 skip the background, storm, swap and shadows. index and
     * lastElement are not read.
     */
    public void render(Graphics g, DirectGraphics gd, int index, int lastElement) {
        if (GameCanvas.mode >= 30) {
            drawBackground(g);
            drawAnimations(g);
            // Counts the storm down once per call, filling the screen white on every tenth tick
            // and drawing 20 random slanted lines; nextInt() % 176 can be negative, so some lines
            // start off-screen.
            if (GameCanvas.stormTicks > 0) {
                GameCanvas.stormTicks--;
                g.setColor(16777215);
                if (GameCanvas.stormTicks % 10 == 0) {
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                Random r = new Random();
                for (int i = 0; i < 20; i++) {
                    int rx = r.nextInt() % 176;
                    int ry = r.nextInt() % 176;
                    g.drawLine(rx, ry, rx - 8, ry + 15);
                }
            }
        }
        if (GameCanvas.replayState == 2) {
            // Six rectangles in two alternating colors, each inset 8 pixels more, form a nested
            // frame.
            for (int i = 0; i < 6; i++) {
                g.setColor(i % 2 == 0 ? 16711680 : 13369344);
                g.fillRect(i * 8, i * 8, GameCanvas.screenWidth - i * 16, GameCanvas.screenHeight - i * 16);
            }
        }
        if (GameCanvas.mode >= 30) {
            swapSprites();
        }
        for (int i = 0; i < spriteCount; ) {
            drawSprite(spriteBuffer[i++], spriteBuffer[i++], spriteBuffer[i++], spriteBuffer[i++], spriteBuffer[i++]);
        }
        resetSprites();
        if (GameCanvas.mode >= 30) {
            for (int ij = 0; ij < shadowSize; ) {
                short shadowX = shadowData[ij++];
                short shadowWidth = shadowData[ij++];
                short shadowSide = shadowData[ij++];
                g.setColor(2894892);
                // Shadows are centred on x at fixed map y 200, 6 pixels high.
                g.fillRoundRect(shadowX - scrollX - (shadowWidth >> 1), 200 - scrollY, shadowWidth, 6, 10, 10);
            }
        }
        // Reads five-short entries backward from the end; idx > 3 ensures a whole entry remains.
        int idx = drawQueueSize - 1;
        while (idx > 3) {
            short mirror = drawQueue[idx--];
            short page = drawQueue[idx--];
            short frame = drawQueue[idx--];
            short y = drawQueue[idx--];
            short x = drawQueue[idx--];
            // In mode 19 only page 0 parts are drawn.
            if (!(page == 0 || GameCanvas.mode != 19)) {
                continue;
            }
            byte[] image = frameData[page][frame];
            byte width = image[0];
            byte anchorX = image[2];
            byte anchorY = image[3];
            if (pageImages[page][frame] == null) {
                buildPage(frame, page, 0);
            }
            if (mirror == 0) {
                g.drawImage(pageImages[page][frame], x - scrollX - anchorX, y - scrollY - anchorY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Flipped parts anchor from the right edge, width - anchorX.
                gd.drawImage(pageImages[page][frame], x - scrollX - (width - anchorX), y - scrollY - anchorY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        if (flashFrames == 10) {
            // The screen is captured once, on the first of 10 flash frames, in 4444 ARGB format.
            gd.getPixels(screenPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        if (flashFrames > 0) {
            // Each frame shows the capture shrunk more: step 1 at 10 and 9, 2 at 8 and 7, up to 5
            // at 2 and 1.
            gd.drawPixels(downsample(screenPixels, flashFrames), true, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            flashFrames--;
        }
    }

    /**
     * Copies every step-th pixel to row y / step, column x / step of a new array, leaving the rest
     * zero, which is fully transparent in 4444 ARGB. Example: step 2 gives a half-size copy in the
     * top-left quarter.
     */
    public short[] downsample(short[] s, int access) {
        int step = ((10 - access) >> 1) + 1;
        short[] out = new short[s.length];
        for (int x = 0; x < GameCanvas.screenWidth; x += step) {
            for (int y = 0; y < GameCanvas.screenHeight; y += step) {
                out[(y * GameCanvas.screenWidth / step) + (x / step)] = s[(y * GameCanvas.screenWidth) + x];
            }
        }
        return out;
    }
}
