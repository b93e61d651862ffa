/*
 * Builds one game map from packed resources and draws it as three tile layers. The ground layer
 * uses 8-pixel quarter tiles, and two 16-pixel upper layers are split by tile flag 0x10.
 * Construction reads the shared neighbour table once. loadMap then reads the map entry, loads the
 * matching tilesets and their per-tile flag bytes, and decodes the cells. It fills the ground
 * layer last, choosing quarters from neighbouring tiles. Event data comes from the saved record if
 * there is one, otherwise from the rest of the map resource.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class Map {
	private TiledLayer lower = null;
	private TiledLayer upperBelowHero = null;
	private TiledLayer upperAboveHero = null;
	
	// chip indices (4 per entry) for each of the 256 neighbour combinations
	private static int[][] surround = null;
	private static final int[] surroundXDelta = {-1, 0, 1, -1, 1, -1, 0, 1};
	private static final int[] surroundYDelta = {-1, -1, -1, 0, 0, 1, 1, 1};
	
	/**
	 * Column and row offsets, in 8-pixel chips within a tile's block, for each of the 40 chip
	 * indices that surround entries refer to.
	 */
	private static final int[] mapChipXDelta = {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 0, 1};
	private static final int[] mapChipYDelta = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 7, 7};
	
	/**
	 * Indexed [x][y] and holds the ground tile per cell; eventMap holds an event id, or -1 for
	 * none.
	 */
	private short[][] lowerMap = null;
	private short[][] eventMap = null;
	public short[] flagsUpper;
	private short[] flagsLower;
	
	private int width = 0;
	private int height = 0;
	private int flags = 0;
	private int tileset;
	private int tilesetUpper;
	private int lowerWidth = 0;
	
	public int id = -1;
	
	private void loadMap(int mapId) throws IOException {
		// Main.map still points at the old map during construction, so the old map is saved before
		// it is replaced.
		if (Main.map != null) Main.gameSave();
		id = mapId;
		// Map data is resource 200 + mapId, so maps come from /m.dat entries 0–99.
		ByteArrayInputStream is = new ByteArrayInputStream(Main.getFile(200 + mapId));
		DataInputStream dis = new DataInputStream(is);
		int x, y, flag, tile;
		tileset = dis.read();
		tilesetUpper = dis.read();
		flags = dis.readInt();
		width = dis.read();
		height = dis.read();
		// Reserves two progress steps per cell: one while decoding here and one in fillLower.
		Main.menu.incMaximum(width * height * 2);
		loadTileset();
		lowerMap = new short[width][height];
		eventMap = new short[width][height];
		for (y = 0; y < height; y++) {
			for (x = 0; x < width; x++) {
				eventMap[x][y] = -1;
				// If bit 0x80 of a cell's first byte is clear, that byte is the ground tile. If it
				// is set, a ground byte follows, then an upper tile when 0x40 is set and an event
				// id when 0x20 is set. Example: 0xE0 is followed by ground, upper and event bytes.
				flag = dis.read();
				if ((flag & 0x80) == 0) {
					lowerMap[x][y] = (short) flag;
				} else {
					lowerMap[x][y] = (short) dis.read();
					if ((flag & 0x40) != 0) {
						tile = dis.read();
						// Cells are stored as tile + 1 because 0 means an empty TiledLayer cell.
						if ((flagsUpper[tile] & 0x10) != 0) {
							upperAboveHero.setCell(x, y, tile + 1);
						} else {
							upperBelowHero.setCell(x, y, tile + 1);
						}
					}
					if ((flag & 0x20) != 0) {
						eventMap[x][y] = (short) dis.read();
					}
				}
				Main.menu.loadingStep(1);
			}
		}
		// fillLower runs only after every cell is read, because neighbour-dependent tiles look at
		// adjacent cells.
		fillLower();
		// A saved record for this map replaces the event data that follows the cells in the
		// resource.
		byte[] ba = Main.readMapFromRms(id);
		if (ba != null) {
			DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(ba));
			Main.eventer.loadEvents(dis2);
			dis2 = null;
		} else {
			Main.eventer.loadEvents(dis);
		}
		dis.close();
		dis = null;
	}
	
	/**
	 * Returns a bitmask of the 8 neighbours that hold the same tile
	 * (positions outside the map count as matching)
	 */
	private int getSurround(int x, int y, int tile) {
		// Bit order follows the delta tables: bit 0 up-left, 1 up, 2 up-right, 3 left, 4 right, 5
		// down-left, 6 down, 7 down-right. A mid-map tile matching only its left and right
		// neighbours gives 0x18.
		int result = 0;
		for (int dir = 0; dir < 8; dir++) {
			int ax = x + surroundXDelta[dir], ay = y + surroundYDelta[dir];
			if (ax < 0 || ay < 0 || ax >= width || ay >= height) {
				result |= 1 << dir;
			} else {
				if (lowerMap[ax][ay] == tile) {
					result |= 1 << dir;
				}
			}
		}
		return result;
	}
	
	private void fillLower() {
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int tile = lowerMap[x][y];
				int flag = flagsLower[tile];
				// Each ground tile is a 2x2 block of chips in an image lowerWidth tiles wide, so a
				// tile row spans 4 * lowerWidth chips. Example: with lowerWidth 8, tile 10 starts
				// at 10 % 8 * 2 + 10 / 8 * 32 = 36.
				int base = (tile % lowerWidth * 2) + (tile / lowerWidth * lowerWidth * 4);
				// Flag 0x20 selects four chips from the surround table by neighbour mask. Those
				// table values are 1-based, and chip rows are 2 * lowerWidth apart.
				if ((flag & 0x20) != 0) {
					int neighbours = getSurround(x, y, tile);
					for (int sub = 0; sub < 4; sub++) {
						int chipIndex = surround[neighbours][sub] - 1;
						int tid = base + mapChipXDelta[chipIndex] + (mapChipYDelta[chipIndex] * 2 * lowerWidth);
						lower.setCell((x * 2) + (sub % 2), (y * 2) + (sub / 2), tid + 1);
					}
				} else {
					// Other tiles copy their own block: quarters 0 and 1 come from the top chip
					// row and quarters 2 and 3 from the next row.
					for (int sub = 0; sub < 4; sub++) {
						lower.setCell((x * 2) + (sub % 2), (y * 2) + (sub / 2), base + (sub % 2) + ((sub / 2) * lowerWidth * 2) + 1);
					}
				}
				Main.menu.loadingStep(1);
			}
		}
	}
	
	private void loadTileset() throws IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(Main.getFile(300));
		DataInputStream dis = new DataInputStream(is);
		int t, f, png, numflags;
		// Resource 300 is a count byte, then for each tileset an image id byte, an unsigned short
		// flag count and that many flag bytes. Only the ground and upper tilesets are loaded; each
		// of the count entries reports five progress steps.
		int count = dis.read();
		Main.menu.incMaximum(count * 5);
		for (t = 0; t < count; t++) {
			png = dis.read();
			numflags = dis.readUnsignedShort();
			if (tileset == t) {
				byte[] dat = Main.getFile(100 + png);
				Image img = Image.createImage(dat, 0, dat.length);
				dat = null;
				// Ground images hold 16-pixel tiles, so lowerWidth counts tiles per image row. The
				// layer is twice the map size because its cells are 8-pixel quarters.
				lowerWidth = img.getWidth() / 16;
				lower = new TiledLayer(width * 2, height * 2, img, 8, 8);
				lower.fillCells(0, 0, width * 2, height * 2, 0);
				Main.menu.loadingStep(2);
				
				flagsLower = new short[numflags];
				for (f = 0; f < numflags; f++) {
					flagsLower[f] = (short) dis.read();
				}
				Main.menu.loadingStep(3);
			} else if (tilesetUpper == t) {
				byte[] dat = Main.getFile(100 + png);
				Image img = Image.createImage(dat, 0, dat.length);
				dat = null;
				
				upperBelowHero = new TiledLayer(width, height, img, 16, 16);
				upperBelowHero.fillCells(0, 0, width, height, 0);
				upperAboveHero = new TiledLayer(width, height, img, 16, 16);
				upperAboveHero.fillCells(0, 0, width, height, 0);
				Main.eventer.loadUpper(img);
				Main.menu.loadingStep(2);
				
				flagsUpper = new short[numflags];
				for (f = 0; f < numflags; f++) {
					flagsUpper[f] = (short) dis.read();
				}
				Main.menu.loadingStep(3);
			} else {
				do {
					numflags -= dis.skip(numflags);
				} while (numflags > 0);
				Main.menu.loadingStep(5);
			}
		}
		dis.close();
		dis = null;
		is = null;
	}
	
	/**
	 * Resource 400 supplies 1024 signed bytes, four per neighbour mask.
	 */
	private void loadSurround() throws IOException {
		byte[] data = Main.getFile(400);
		int pos = 0;
		surround = new int[256][4];
		for (int row = 0; row < 256; row++) {
			for (int col = 0; col < 4; col++) {
				surround[row][col] = data[pos++];
			}
		}
	}
	
	public Map(int mapId) {
		try {
			// The neighbour table is static, so only the first Map built reads it.
			if (surround == null) {
				loadSurround();
			}
			
			loadMap(mapId);
		} catch (Exception e) { }
	}
	
	public void drawLower(Graphics g, int x, int y) {
		// x and y are the view's scroll offset; each layer is placed at the clip origin minus that
		// offset, ground first.
		x = -x + g.getClipX();
		y = -y + g.getClipY();
		lower.setPosition(x, y);
		lower.paint(g);
		upperBelowHero.setPosition(x, y);
		upperBelowHero.paint(g);
	}
	
	public void drawUpper(Graphics g, int x, int y) {
		// Paints only the tiles with flag 0x10, at the same offset drawLower uses.
		upperAboveHero.setPosition(-x + g.getClipX(), -y + g.getClipY());
		upperAboveHero.paint(g);
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getFlagsLower(int x, int y) {
		if (x >= 0 && y >= 0 && x < width && y < height) {
			return flagsLower[lowerMap[x][y]];
		}
		return 0;
	}
	
	public int getFlagsUpper(int x, int y) {
		if (x >= 0 && y >= 0 && x < width && y < height) {
			// The below-hero layer is checked first. A cell with no upper tile in either layer
			// reports 15; positions outside the map report 0.
			int i = upperBelowHero.getCell(x, y) - 1;
			if (i == -1)
				i = upperAboveHero.getCell(x, y) - 1;
			if (i == -1)
				return 15;
			else
				return flagsUpper[i];
		}
		return 0;
	}
	
	public int getEventId(int x, int y) {
		// Does no bounds check, so callers must pass coordinates inside the map; getEventIdSafe
		// returns -1 outside.
		return eventMap[x][y];
	}
	
	public int getEventIdSafe(int x, int y) {
		if (x >= 0 && y >= 0 && x < width && y < height) {
			return eventMap[x][y];
		}
		return -1;
	}
	
	public int getId() {
		return id;
	}
	
	public void saveToRms() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Only event state is stored per map; cells are rebuilt from the resource on every load.
		Main.eventer.saveEvents(dos);
		Main.writeMapToRms(this.id, baos.toByteArray());
		try {
			dos.close();
		} catch (IOException ex) {
		}
		dos = null;
		baos = null;
	}
}
