/*
 * Keeps a ring buffer of 444 pixels, two tiles wider and taller than the area given to setSize,
 * rendered from the map's 8x8 tiles, and scrolls it by redrawing only the tiles that enter.
 * setSize allocates the buffers, setView fills the whole ring, and scrollTo then moves viewX/viewY
 * in steps. scrollX/scrollY, shared with drawTiles, decide which map tile each ring tile shows.
 * drawSprite draws into the same ring and records rectangles that flushPending later restores from
 * tiles, and paintTo blits the ring with its wrap undone.
 */
import com.nokia.mid.ui.DirectGraphics;

public class TileMap
{
    public TileMap() { }

    /**
     * Top-left corner of the visible area, in map pixels.
     */
    public int viewX;
    public int viewY;
    /**
     * Map pixel at the ring's origin tile; its low 3 bits tell how much of the entering tile
     * column (or row) has been redrawn so far.
     */
    private int scrollX;
    private int scrollY;
    private int tileCols;
    private int tileRows;
    private int bufWidth;
    private int bufHeight;
    public byte[] tilePixels;
    /**
     * mapWidth cells per row; bit 15 mirrors the tile horizontally and the low 15 bits pick it,
     * where indices below tileLut.length are solid colours.
     */
    public short[] cells;
    public byte[] tileLut;
    public byte[][] sprites;
    public short[][] palettes;
    public int mapWidth;
    public int mapHeight;
    public int mapPixelWidth;
    public int mapPixelHeight;
    // ring buffer of pixels, wrapped in both directions while scrolling
    private short[] backBuffer;
    /**
     * Four shorts per rectangle, so the 512 entries hold 128 rectangles.
     */
    private short[] pendingRects;
    private int pendingCount;
    public boolean deferred;

    /**
     * Precedence applies the +2 before the shift, so 16 columns give tileCols 18 and bufWidth 144.
     * Must run before setView, which also needs cells, tile data, palettes and the map sizes
     * filled in.
     */
    public void setSize(int mapCols, int mapRows)
    {
        tileCols = mapCols + 2;
        tileRows = mapRows + 2;
        bufWidth = mapCols + 2 << 3;
        bufHeight = mapRows + 2 << 3;
        backBuffer = null;
        backBuffer = new short[bufWidth * bufHeight];
        pendingRects = null;
        pendingRects = new short[512];
    }

    /**
     * Fills a ring rectangle given in ring coordinates, in chunks that never cross a tile edge,
     * wrapping at bufWidth and bufHeight. A nonzero tileStride skips each cell equal to the one
     * that offset away.
     */
    private void drawTiles(int startX, int startY, int width, int height, int tileStride)
    {
        // tileCol is the ring column holding the tile at scrollX; ring columns left of it have
        // wrapped, so they show the map column tileCols further on.
        int tileCol = (scrollX >> 3) % tileCols;
        int tileRow = (scrollY >> 3) % tileRows;
        // Mid-scroll, column tileCol is replaced tile row by tile row, with tileRows/8 rows per
        // pixel: tileRows 16 and scrollX&7 = 5 give blendTop 10, so its top 10 tiles already show
        // the entering column. blendLeft does the same for row tileRow.
        int blendTop = (scrollX & 7) * tileRows >> 3;
        int blendLeft = (scrollY & 7) * tileCols >> 3;
        int mapBaseX = (scrollX >> 3) - tileCol;
        int mapBaseY = (scrollY >> 3) - tileRow;
        short[] pix = backBuffer;
        byte[] tileData = tilePixels;
        short[] dPal = palettes[0];
        int curY = startY;
        for(int remH = height; remH > 0;)
        {
            int tH = 8 - (curY & 7);
            if(tH > remH)
                tH = remH;
            int curX = startX;
            for(int remW = width; remW > 0;)
            {
                int tW = 8 - (curX & 7);
                if(tW > remW)
                    tW = remW;
                int rawCol = mapBaseX + (curX >> 3);
                int rawRow = mapBaseY + (curY >> 3);
                if(curX >> 3 < tileCol || curX >> 3 == tileCol && curY >> 3 < blendTop)
                    rawCol += tileCols;
                if(curY >> 3 < tileRow || curY >> 3 == tileRow && curX >> 3 < blendLeft)
                    rawRow += tileRows;
                int cellIdx = rawCol + rawRow * mapWidth;
                // tileStride is the cell offset to what this ring tile showed before the step, for
                // example -tileCols when scrolling right; equal cells already have the right
                // pixels, and 0 redraws everything.
                int cell = cells[cellIdx];
                // skip tiles identical to the neighbour already on screen
                if(tileStride == 0 || cell != cells[cellIdx + tileStride])
                {
                    int dIdx = curX + curY * bufWidth;
                    int tIdx = cell & 0x7fff;
                    if(tIdx < tileLut.length)
                    {
                        // single-colour tile
                        int palIdx = tileLut[tIdx] & 0xff;
                        short tPix = dPal[palIdx];
                        for(int iy = 0; iy < tH; iy++)
                        {
                            // The cases fall through on purpose: entering at case tW writes
                            // exactly tW pixels.
                            switch(tW)
                            {
                            case 8:
                                pix[dIdx++] = tPix;

                            case 7:
                                pix[dIdx++] = tPix;

                            case 6:
                                pix[dIdx++] = tPix;

                            case 5:
                                pix[dIdx++] = tPix;

                            case 4:
                                pix[dIdx++] = tPix;

                            case 3:
                                pix[dIdx++] = tPix;

                            case 2:
                                pix[dIdx++] = tPix;

                            case 1:
                                pix[dIdx++] = tPix;
                                break;
                            }
                            dIdx += bufWidth - tW;
                        }

                    } else
                    {
                        int srcIdx = tIdx - tileLut.length;
                        if((cell & 0x8000) == 0)
                        {
                            // Tiles are 64 bytes of 8x8 row-major indices; the offset picks the
                            // chunk's corner inside the tile.
                            int csIdx = (curX & 7) + ((curY & 7) << 3) + (srcIdx << 6);
                            for(int iy = 0; iy < tH; iy++)
                            {
                                switch(tW)
                                {
                                case 8:
                                    pix[dIdx++] = dPal[tileData[csIdx++] & 0xff];

                                case 7:
                                    pix[dIdx++] = dPal[tileData[csIdx++] & 0xff];

                                case 6:
                                    pix[dIdx++] = dPal[tileData[csIdx++] & 0xff];

                                case 5:
                                    pix[dIdx++] = dPal[tileData[csIdx++] & 0xff];

                                case 4:
                                    pix[dIdx++] = dPal[tileData[csIdx++] & 0xff];

                                case 3:
                                    pix[dIdx++] = dPal[tileData[csIdx++] & 0xff];

                                case 2:
                                    pix[dIdx++] = dPal[tileData[csIdx++] & 0xff];

                                case 1:
                                    pix[dIdx++] = dPal[tileData[csIdx++] & 0xff];
                                    break;
                                }
                                // Returns to the chunk's first column on the next tile row.
                                csIdx += 8 - tW;
                                dIdx += bufWidth - tW;
                            }

                        } else
                        {
                            // horizontally mirrored tile
                            int csIdx = 7 - (curX & 7) + ((curY & 7) << 3) + (srcIdx << 6);
                            for(int iy = 0; iy < tH; iy++)
                            {
                                switch(tW)
                                {
                                case 8:
                                    pix[dIdx++] = dPal[tileData[csIdx--] & 0xff];

                                case 7:
                                    pix[dIdx++] = dPal[tileData[csIdx--] & 0xff];

                                case 6:
                                    pix[dIdx++] = dPal[tileData[csIdx--] & 0xff];

                                case 5:
                                    pix[dIdx++] = dPal[tileData[csIdx--] & 0xff];

                                case 4:
                                    pix[dIdx++] = dPal[tileData[csIdx--] & 0xff];

                                case 3:
                                    pix[dIdx++] = dPal[tileData[csIdx--] & 0xff];

                                case 2:
                                    pix[dIdx++] = dPal[tileData[csIdx--] & 0xff];

                                case 1:
                                    pix[dIdx++] = dPal[tileData[csIdx--] & 0xff];
                                    break;
                                }
                                // Reading moved left by tW, so adding 8 + tW reaches the same
                                // start column one row down: tW 8 starting at column 7 ends at -1
                                // and moves on to 15.
                                csIdx += 8 + tW;
                                dIdx += bufWidth - tW;
                            }

                        }
                    }
                }
                curX += tW;
                // Chunks stop at tile edges and bufWidth is a multiple of 8, so a single
                // subtraction wraps exactly.
                if(curX >= bufWidth)
                    curX -= bufWidth;
                remW -= tW;
            }

            curY += tH;
            if(curY >= bufHeight)
                curY -= bufHeight;
            remH -= tH;
        }

    }

    /**
     * Sizes are in map pixels; the rectangle is cut to what the buffer can hold around the view.
     */
    public void renderArea(int left, int top, int width, int height)
    {
        // With viewX 40 and bufWidth 144, a rectangle at left 10 and width 50 becomes left 24 and
        // width 36.
        if(left < viewX - 16)
        {
            width -= viewX - 16 - left;
            left = viewX - 16;
        }
        if(left + width > viewX + bufWidth)
            width = viewX + bufWidth - left;
        if(width <= 0)
            return;
        if(top < viewY - 16)
        {
            height -= viewY - 16 - top;
            top = viewY - 16;
        }
        if(top + height > viewY + bufHeight)
            height = viewY + bufHeight - top;
        if(height <= 0)
            return;
        // Map pixels reduced modulo the ring size give the ring position; drawTiles wraps anything
        // running past the edge.
        drawTiles(left % bufWidth, top % bufHeight, width, height, 0);
    }

    private int clamp(int value, int lo, int hi)
    {
        if(value < lo)
            return lo;
        return value <= hi ? value : hi;
    }

    public void setView(int px, int py)
    {
        // scrollX trails the view by 8, leaving up to 8 spare pixels on each side.
        viewX = clamp(px, 0, mapPixelWidth - bufWidth + 16);
        viewY = clamp(py, 0, mapPixelHeight - bufHeight + 16);
        // With mapPixelWidth 400 and bufWidth 144, viewX reaches at most 272 and scrollX at most
        // 256; px 100 gives viewX 100 and scrollX 92.
        scrollX = clamp(px - 8, 0, mapPixelWidth - bufWidth);
        scrollY = clamp(py - 8, 0, mapPixelHeight - bufHeight);
        // Nothing in the ring matches the new position, so every tile is redrawn with stride 0.
        drawTiles(0, 0, bufWidth, bufHeight, 0);
    }

    /**
     * Moves the view toward px, py in steps that each stop at a multiple of 8, so one step changes
     * at most one tile column or row of the ring. All horizontal steps finish before the vertical
     * ones start.
     */
    public void scrollTo(int px, int py)
    {
        int tx = clamp(px, 0, mapPixelWidth - bufWidth + 16);
        while(viewX > tx)
        {
            // Distance down to the previous multiple of 8, from 1 to 8: viewX 21 gives 5, and
            // viewX 16 gives 8.
            int step = viewX - (viewX - 1 & ~7);
            if(step > viewX - tx)
                step = viewX - tx;
            viewX -= step;
            // Within the first and last 8 pixels only viewX moves, using the ring's spare margin,
            // which keeps scrollX inside the same range setView clamps it to.
            if(viewX >= 8 && viewX < (mapPixelWidth - bufWidth) + 8)
            {
                scrollX -= step;
                // from and to are tile-row boundaries in pixels between the old and new blendTop.
                // With tileRows 16, a fraction of 2 and a step of 3, they are 32 and 80, so tile
                // rows 4 to 9 are redrawn.
                int from = (scrollX & 7) * tileRows & ~7;
                int to = ((scrollX & 7) + step) * tileRows & ~7;
                // The strip lies in the column at the new scrollX, and stride tileCols compares
                // each tile with the cell it showed, tileCols further right.
                drawTiles((scrollX & ~7) % bufWidth, from, 8, to - from, tileCols);
            }
        }

        while(viewX < tx)
        {
            // Distance up to the next multiple of 8: viewX 21 gives 3, and viewX 16 gives 8.
            int step = (viewX + 8 & ~7) - viewX;
            if(step > tx - viewX)
                step = tx - viewX;
            viewX += step;
            if(viewX > 8 && viewX <= (mapPixelWidth - bufWidth) + 8)
            {
                int from = (scrollX & 7) * tileRows & ~7;
                int to = ((scrollX & 7) + step) * tileRows & ~7;
                int prevScroll = scrollX;
                scrollX += step;
                // Uses the column from before the step. A step that reaches a tile boundary
                // completes this column, which then sits behind the new tileCol and wraps.
                drawTiles((prevScroll & ~7) % bufWidth, from, 8, to - from, -tileCols);
            }
        }

        int ty = clamp(py, 0, mapPixelHeight - bufHeight + 16);
        while(viewY > ty)
        {
            int step = viewY - (viewY - 1 & ~7);
            if(step > viewY - ty)
                step = viewY - ty;
            viewY -= step;
            if(viewY >= 8 && viewY < (mapPixelHeight - bufHeight) + 8)
            {
                scrollY -= step;
                int from = (scrollY & 7) * tileCols & ~7;
                int to = ((scrollY & 7) + step) * tileCols & ~7;
                // Same scheme along the other axis: the strip runs across the tile row at scrollY,
                // and the stride is the cell tileRows map rows below.
                drawTiles(from, (scrollY & ~7) % bufHeight, to - from, 8, mapWidth * tileRows);
            }
        }

        while(viewY < ty)
        {
            int step = (viewY + 8 & ~7) - viewY;
            if(step > ty - viewY)
                step = ty - viewY;
            viewY += step;
            if(viewY > 8 && viewY <= (mapPixelHeight - bufHeight) + 8)
            {
                int from = (scrollY & 7) * tileCols & ~7;
                int to = ((scrollY & 7) + step) * tileCols & ~7;
                int prevScroll = scrollY;
                scrollY += step;
                drawTiles(from, (prevScroll & ~7) % bufHeight, to - from, 8, -mapWidth * tileRows);
            }
        }

    }

    /**
     * Draws a sprite into the ring at a map position, offset by the anchor in header bytes 2 and
     * 3. facing 0 draws it as stored and 4 mirrors it, while any other value skips the x anchor
     * and leaves stepRate 0.
     */
    public void drawSprite(int spriteX, int spriteY, int spriteIdx, int palIdx, int facing)
    {
        byte[] spr = sprites[spriteIdx];
        short[] pal = palettes[palIdx];
        int srcWidth = spr[0];
        int h = spr[1];
        int rowStride = spr[0];
        int startLeft = 0;
        int stepRate = 0;
        switch(facing)
        {
        default:
            break;

        case 0:
            spriteX -= spr[2];
            stepRate = 1;
            break;

        case 4:
            // mirrored: read each row right to left
            spriteX -= spr[0] - spr[2];
            stepRate = -1;
            startLeft = spr[0] - 1;
            break;
        }
        spriteY -= spr[3];
        // Clips to the view; startLeft moves by the hidden width times stepRate, so a mirrored
        // sprite starts further left in its source row.
        if(spriteX < viewX)
        {
            startLeft += (viewX - spriteX) * stepRate;
            srcWidth -= viewX - spriteX;
            spriteX = viewX;
        }
        if(spriteX + srcWidth > viewX + bufWidth)
            srcWidth = viewX + bufWidth - spriteX;
        if(srcWidth <= 0)
            return;
        if(spriteY < viewY)
        {
            startLeft += (viewY - spriteY) * rowStride;
            h -= viewY - spriteY;
            spriteY = viewY;
        }
        if(spriteY + h > viewY + bufHeight)
            h = viewY + bufHeight - spriteY;
        if(h <= 0)
            return;
        // Map pixels modulo the ring size give the ring position.
        int startX = spriteX % bufWidth;
        int startY = spriteY % bufHeight;
        // pixel data follows the 4-byte sprite header
        int srcIdx = startLeft + 4;
        int curY = startY;
        int firstWidth = srcWidth;
        int wrapWidth = 0;
        // A row crossing the buffer's right edge is split: firstWidth pixels up to the edge,
        // wrapWidth pixels from column 0.
        if(startX + srcWidth > bufWidth)
        {
            firstWidth = bufWidth - startX;
            wrapWidth = srcWidth - firstWidth;
        }
        for(int i = 0; i < h; i++)
        {
            if(curY >= bufHeight)
                curY -= bufHeight;
            int dIdx = startX + curY * bufWidth;
            // second pass draws the part wrapped to the start of the row
            for(int r = 0; r < 2; r++)
            {
                for(int tEnd = dIdx + (r == 0 ? firstWidth : wrapWidth); dIdx < tEnd;)
                {
                    byte b = spr[srcIdx];
                    if(b != 0)
                        backBuffer[dIdx] = pal[b];
                    dIdx++;
                    srcIdx += stepRate;
                }

                // After a split first pass dIdx sits at the next row start; this returns to the
                // start of the same row. Unsplit rows have wrapWidth 0, so the second pass draws
                // nothing.
                dIdx -= bufWidth;
            }

            curY++;
            // Brings srcIdx back to the starting column one row down: a width of 10 clipped to 6
            // adds 4, or 16 when mirrored.
            srcIdx += rowStride - srcWidth * stepRate;
        }

        // Listed rectangles are overdrawn with tiles by flushPending; deferred sprites stay in
        // the buffer. Stored h, w, y, x so popping yields drawTiles order. A 129th rectangle
        // before a flush overruns pendingRects and throws.
        if(!deferred)
        {
            pendingRects[pendingCount++] = (short) h;
            pendingRects[pendingCount++] = (short) srcWidth;
            pendingRects[pendingCount++] = (short) startY;
            pendingRects[pendingCount++] = (short) startX;
        }
    }

    /**
     * Redraws with tiles, at stride 0, every rectangle recorded since the last call, most recent
     * first, erasing those sprites from the ring and leaving the list empty.
     */
    public void flushPending()
    {
        for(; pendingCount > 0; drawTiles(pendingRects[--pendingCount], pendingRects[--pendingCount], pendingRects[--pendingCount], pendingRects[--pendingCount], 0));
    }

    /**
     * Blits the ring as repeated copies so its wrap seam lands in place. With bufWidth 144 and
     * viewX 200, copies start at -56 and 88, and the loop stops before any copy that would start
     * at or past bufWidth - 16, the view's width. The caller's clip trims the rest.
     */
    public void paintTo(DirectGraphics g, int xOffset, int yOffset)
    {
        for(int yPos = -viewY % bufHeight; yPos < bufHeight - 16; yPos += bufHeight)
        {
            for(int xPos = -viewX % bufWidth; xPos < bufWidth - 16; xPos += bufWidth)
                g.drawPixels(backBuffer, false, 0, bufWidth, xOffset + xPos, yOffset + yPos, bufWidth, bufHeight, 0, 444);

        }

    }
}
