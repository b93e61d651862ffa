/*
 * Draws a grid map of tiles cut from one image, using Sprite's slicing to count the tiles. The
 * constructor records each tile's top-left pixel in reading order. Cells store tile numbers, where
 * 0 means empty and n means tile n-1. paint draws only the cells near the clip area, offset by the
 * layer's position. The cells are kept row by row in one array of mapWidth*mapHeight.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledLayer extends Sprite {
    private int[] data;
    private int mapWidth;
    private int mapHeight;
    private int[] tilesPosX;
    private int[] tilesPosY;

    public TiledLayer(int mapWidth, int mapHeight, Image image, int tileWidth, int tileHeight) {
        super(image, tileWidth, tileHeight);
        data = new int[mapWidth * mapHeight];
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        // There is one entry per tile, filled in the same left-to-right, top-to-bottom order that
        // Sprite uses for frame numbers.
        tilesPosX = new int[frameCount];
        tilesPosY = new int[frameCount];
        int tilePos = 0;
        for (int iy = 0; iy < imageHeight; iy += height) {
            for (int ix = 0; ix < imageWidth; ix += width) {
                tilesPosX[tilePos] = ix;
                tilesPosY[tilePos] = iy;
                tilePos++;
            }
        }
    }

    public void setCell(int x, int y, int tile) {
        // The index is row-major: in a map 10 wide, cell (3,2) is at index 23.
        data[x + (y * mapWidth)] = tile;
    }

    public void fillCells(int x, int y, int w, int h, int tile) {
        for (int ix = x; ix < x + w; ix++)
            for (int iy = y; iy < y + h; iy++)
                setCell(ix, iy, tile);
    }

    public int getCell(int x, int y) {
        return data[x + (y * mapWidth)];
    }

    @Override
    public void paint(Graphics g) {
        int loopX1, loopY1, loopX2, loopY2, srcX, srcY;
        int tx, ty, dstX1, dstY1, dstX2, dstY2;
        int tileIndex;

        // The first visible column comes from the layer offset: with x = -100 and 16-wide tiles,
        // -x/width - 1 = 6 - 1 = 5. A layer at a positive offset clamps to 0.
        loopX1 = -x / width - 1;
        loopY1 = -y / height - 1;
        if (loopX1 < 0) loopX1 = 0;
        if (loopY1 < 0) loopY1 = 0;
        // The window spans the clip width plus two spare tiles: a 240-wide clip with 16-wide tiles
        // adds 17, so columns 5 to 22 are drawn, limited to the last map column.
        loopX2 = loopX1 + g.getClipWidth() / width + 2;
        loopY2 = loopY1 + g.getClipHeight() / height + 2;
        if (loopX2 >= mapWidth)
            loopX2 = mapWidth-1;
        if (loopY2 >= mapHeight)
            loopY2 = mapHeight-1;

        for (int iy = loopY1; iy <= loopY2; iy++) {
            for (int ix = loopX1; ix <= loopX2; ix++) {
                // Empty cells are skipped, and any other value is shifted down by one to index
                // tilesPosX/tilesPosY.
                if ((tileIndex = data[ix + (iy * mapWidth)]) == 0) continue;
                tx = this.x + ix * width;
                ty = this.y + iy * height;
                tileIndex--;
                // Draw Area
                dstX1 = tx;
                dstY1 = ty;
                // dstX1 equals tx, so each tile fills exactly width by height pixels starting at
                // its grid position.
                dstX2 = dstX1 + width - (dstX1 - tx);
                dstY2 = dstY1 + height - (dstY1 - ty);

                if (dstX1 >= dstX2 || dstY1 >= dstY2) continue;

                // Image Crop Area
                srcX = tilesPosX[tileIndex] + (dstX1 - tx);
                srcY = tilesPosY[tileIndex] + (dstY1 - ty);
                g.drawImage(img, dstX1, dstY1, dstX2, dstY2, srcX, srcY, srcX + (dstX2 - dstX1), srcY + (dstY2 - dstY1));
            }
        }
    }
}
