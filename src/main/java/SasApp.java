/*
 * Runs a scrolling shooting game as a MIDlet: the constructor loads sound, tile, sprite, palette
 * and collision data and hands the view to the canvas, and run() then drives everything on one
 * thread. That thread alternates between a menu over a slowly scrolling random map and a chain of
 * missions, each of which loads a level file and then, every 35 ms frame, moves bullets,
 * explosions, map objects, turrets and the player, queues sprites, depth-sorts them and draws
 * them. Nearly all game state lives in static fields shared by run() and its helpers. Bullets and
 * particles come from fixed pools handed out through ring-indexed free lists, and map objects are
 * found through a linked-list grid of 64-pixel cells. Terrain blocking comes from per-tile 4-bit
 * collision codes read by both collides() and rayCost(), while the sound setting, the highest
 * unlocked level and the high score persist as two-byte record stores.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SasApp extends MIDlet implements Runnable {
	/**
	 * Started at most once, from startApp; the started flag keeps a second startApp from calling
	 * start() again on the same thread.
	 */
	private Thread thread = new Thread(this);

	private GameScreen canvas;

	/**
	 * Tile id per map cell in row-major order, tilesWide per row; loadTiles hands the same array
	 * to gameView.cells, so gate edits made in run() reach the renderer. Bit 15 of an id swaps
	 * which collision nibble a 4-pixel column reads.
	 */
	private short[] tileMap;

	/**
	 * Two bytes per tile id, one for each 4-pixel row of the tile; each byte holds two 4-bit
	 * codes, one per 4-pixel column. collides() treats codes 1, 4 and 5 as solid and codes 0 and 2
	 * as two ground kinds that may not be straddled; rayCost() gives its own costs.
	 */
	private byte[] tileCollisionData;

	private boolean started;

	/**
	 * Set by pauseApp; the mission loop reads it each frame and opens the pause menu, which clears
	 * it on resume.
	 */
	private boolean paused;

	/**
	 * Row 0 is the main menu, row 1 the level list (entry i starts level 2 * i), row 2 the sound
	 * choice whose index is stored directly as soundOn, and row 3 help text whose lines are not
	 * selectable.
	 */
	private static final String[][] menus = {
		{ "START", "OPTIONS", "HELP", "EXIT" },
		{ "PERIMETER", "WAREHOUSE ALPHA", "HANGARS", "DOCKYARD", "MISSILE FACTORY", "SILO COMPLEX A" },
		{ "SOUND ON", "SOUND OFF" },
		{ "PRESS 2 4 6 8", "KEYS TO MOVE", "", "PRESS 5 KEY", "TO SHOOT", "", "FOLLOW COMPASS", "FOR MISSION" }
	};

	/**
	 * Only rows 3 and 4 can be selected; the pause loop's selected value is a row index into this
	 * array.
	 */
	private static final String[] pauseMenu = { "GAME PAUSED", "", "", "RESUME", "EXIT" };

	/**
	 * 0 means sounds play and 1 means silent, since every play call is guarded by soundOn == 0; a
	 * first run reads 0 from the empty record store, so sound starts on.
	 */
	private static int soundOn;

	/**
	 * Highest level reached, stored in record "l"; the level list shows (unlockedLevel + 2) >> 1
	 * entries, so reaching level 3 offers two starting points.
	 */
	private static int unlockedLevel;

	/**
	 * Best score from record "s"; like score it is shown with "00" appended, so a stored 12 reads
	 * as 1200.
	 */
	private static int hiScore;

	private static Random random;

	private static String[] currentMenu;
	
	/**
	 * Number of rows of currentMenu that are drawn and selectable; for the level list it is less
	 * than the array length.
	 */
	private static int menuSize;

 	/**
 	 * Level index 0 to 7; its hexadecimal form names the map resource, and reaching 8 ends the
 	 * game as complete.
 	 */
 	private static int level;
	
 	private static int lives;
	
 	/**
 	 * Kept across missions and reset only when a game starts from the menu.
 	 */
 	private static int score;

 	/**
 	 * Each row: [0] type, 0 meaning free; [1] direction for sprite choice; [2],[3] position and
 	 * [4],[5] velocity per frame, all in 8.8 fixed point; [6] the rayCost limit and [7] a frame
 	 * count for type 1. Type 3 reuses [6] as vertical speed and [7] as height.
 	 */
 	private static int[][] bullets; // are  [16] [8]
	
 	/**
 	 * Free slot indices used as a ring: spawnBullet takes the entry at stackSize, and each removal
 	 * writes its index back at freeBullets, both masked to 16 entries. stackSize - freeBullets is
 	 * the number of live bullets, so spawning stops at 16.
 	 */
 	private static byte[] bulletStack; // is  [16]
	
 	private static int stackSize;

 	private static int freeBullets;
	
 	/**
 	 * Each row: [0] type (0 free, 3 explosion), [1] age in frames, negative while delayed, [2],[3]
 	 * pixel position; freed slots go back to particleStack at freeParticles.
 	 */
 	private static int[][] particles; // are  [8] [4]
	
 	private static byte[] particleStack; // is  [8]
	
 	private static int freeParticles;
	
 	private static int particleStackSize;
	
 	private static int mapCols;
	
 	private static int mapRows;
	
 	/**
 	 * One byte per 64-pixel cell (8 by 8 tiles) holding the index of the first node of that cell's
 	 * object list, or 0xff for an empty cell.
 	 */
 	private static byte[] occupancy; // list head per 64 pixel cell
	
 	/**
 	 * cellEntries[b] is the object index of node b and cellNext[b] the following node, 0xff ending
 	 * the list; node indices must stay below 255, so all objects together may cover at most 255
 	 * cells.
 	 */
 	private static byte[] cellEntries; // is  [255]
	
 	private static byte[] cellNext; // is  [255]
	
 	/**
 	 * Each row: [0] type, [1] the frame it last updated, so objects listed in several cells update
 	 * once, [2],[3] pixel position, [4] hit-flash frames, [5] life (0 retired), [6] to [10]
 	 * per-type state.
 	 */
 	private static int[][] objects; // is  [] object count [11]
	
 	/**
 	 * Each row: [0],[1] pixel position, [2] hit-flash frames, [3] strength (negative free, 0
 	 * dying), [4] heading in eighths with cos/sin index [4] >> 1, [5] timer, [6] owner object
 	 * index, [7] off-screen frames, [8] fade, [9],[10] frames of death and of turning down, [11] 1
 	 * while firing.
 	 */
 	private static int[][] turrets; // are  [2] [12]

 	/**
 	 * Per-frame sprite queue: [0] sort key, [1],[2] world position, [3] sprite, [4] palette, [5]
 	 * flip flags; queueSprite drops entries beyond 24.
 	 */
 	private static int[][] draw; // are [24] [6]
	
 	private static int drawCount;
	
 	/**
 	 * Camera lead in pixels, easing one pixel per frame toward 24 times the movement direction, so
 	 * the view looks ahead of the ship.
 	 */
 	private static int scrollX;
	
 	private static int scrollY;
	
 	/**
 	 * HUD cursor position, computed in run() as 109 and 4 minus a 6-pixel step toward the
 	 * objective.
 	 */
 	private static int radarX;
	
 	private static int radarY;

 	/**
 	 * Indexed by quarter turn: 0 up, 1 right, 2 down, 3 left, with y growing downward; sinTable
 	 * holds the y components.
 	 */
 	private static final byte[] cosTable = { 0, 1, 0, -1 };
	
 	private static final byte[] sinTable = { -1, 0, 1, 0 };
	
 	private static int spawnX;
	
 	private static int spawnY;
	
 	/**
 	 * Player shield from 0 to 32; 0 means the ship is dead until respawn.
 	 */
 	private static int lifePoints;
	
 	/**
 	 * Frames left of the palette-1 flash on the player sprite; set to 4 by each damagePlayer call.
 	 */
 	private static int hitFlash;
	
 	private static int deathTime;
	
 	private static int hitTime;
	
 	/**
 	 * Frame an air strike started; the strike stays active while t - strikeTime < 256.
 	 */
 	private static int strikeTime;
	
 	private static int strikeX;
	
 	private static int strikeY;
	
 	private static int strikeType;
	
 	/**
 	 * Position of the countdown marker and of its explosions; the countdown runs while t -
 	 * explodeTime < 100 and goes off on age 100.
 	 */
 	private static int explodeX;
	
 	private static int explodeY;
	
 	private static int explodeTime;
	
 	/**
 	 * Object set to life 1 when the countdown ends, or -1 for none.
 	 */
 	private static int explodeObject;
	
 	/**
 	 * Number of explosions spawned when the countdown ends.
 	 */
 	private static int explodeRemaining;
	
 	/**
 	 * Each row: [0] kind, [1],[2] target in pixels, [3] to [5] kind-specific arguments such as an
 	 * object index; eventIndex walks the rows in order.
 	 */
 	private static int[][] missionEvents;
	
 	private static String[] missionMessages;
	
 	private static String missionName;
	
 	private TileMap gameView = new TileMap();
	
 	/**
 	 * Map size in tiles, always a power of two because loadTiles reads exponents.
 	 */
 	private int tilesWide;
	
 	private int tilesHigh;

	/**
	 * Byte length of each tone in /sfx, read back to back in this order; the indices used below
	 * are 0 turret destroyed, 1 explosion, 2 mission complete, 3 player death, 4 player hit, 5
	 * start or respawn, 6 objective reached.
	 */
	private static final int[] soundLengths = { 13, 18, 24, 16, 13, 17, 17 };
	private static Sound[] sounds;

	/**
	 * Loads every shared asset before creating the canvas; an exception in the first block is
	 * printed and the assets after it in that block stay unloaded, while the canvas and collision
	 * data are still set up.
	 */
	public SasApp() {
		try {
			DataInputStream sfx = new DataInputStream(getClass().getResourceAsStream("/sfx"));
			sounds = new Sound[soundLengths.length];
			for (int i = 0; i < sounds.length; i++) {
				byte[] data = new byte[soundLengths[i]];
				sfx.readFully(data);
				// Type 1 is the Nokia tone format; gain 255 is the top of the setGain range.
				sounds[i] = new Sound(data, 1);
				sounds[i].setGain(255);
			}
			sfx.close();

			gameView.tileLut = new byte[]{ 45, 14, 45, 61, 58, 120, 125, 32, 83, 10, 68, 9, 117, 41, 122, 39 };
			// Tile pixel data has a fixed length; readFully fails if the resource is shorter.
			gameView.tilePixels = loadResource("/til", 29312);

			DataInputStream spr = new DataInputStream(getClass().getResourceAsStream("/spr"));
			// Each of the 128 records starts with width and height bytes; the buffer keeps them in
			// slots 0 and 1 and reads w*h + 2 further bytes after them, so a sprite occupies w*h +
			// 4 bytes.
			gameView.sprites = new byte[128][];
			for (int i = 0; i < gameView.sprites.length; i++) {
				int w = spr.readUnsignedByte();
				int h = spr.readUnsignedByte();

				gameView.sprites[i] = new byte[w * h + 4];
				gameView.sprites[i][0] = (byte) w;
				gameView.sprites[i][1] = (byte) h;

				spr.readFully(gameView.sprites[i], 2, w * h + 2);
			}
			spr.close();

			DataInputStream pal = new DataInputStream(getClass().getResourceAsStream("/pal"));
			// Palette 0 has 256 colours and palettes 1 to 24 have 16 each, read in that order from
			// one stream; the palette numbers passed to drawSprite select among these.
			gameView.palettes = new short[25][];

			gameView.palettes[0] = readShorts(pal, 256);
			for (int i = 1; i < gameView.palettes.length; i++) {
				gameView.palettes[i] = readShorts(pal, 16);
			}
			pal.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		canvas = new GameScreen(this, gameView);

		Display.getDisplay(this).setCurrent(canvas);
		canvas.loadResources();
		
		// Collision codes load last, still inside the constructor, so they are in place before
		// startApp starts the game thread.
		tileCollisionData = loadResource("/col", 948);
	}

	/**
	 * Returns the floor of the square root by trying bits from 0x4000 down and keeping each one
	 * whose square still fits; e.g. n = 50 keeps 4, 2 and 1 for 7, since 49 <= 50 < 64. Roots
	 * above 32767 are out of range.
	 */
	private static final int isqrt(int n) {
		int root = 0;

		for (int b = 0x4000; b != 0; b >>= 1) {
			int r = root | b;

			if (r * r <= n)
				root = r;
		}

		return root;
	}
	
	/**
	 * Does nothing when all 16 slots are in use. With stackSize 20 and freeBullets 5, 15 are
	 * alive, so the index at bulletStack[20 & 15], entry 4, is the slot filled.
	 */
	private static void spawnBullet(int type, int direction, int x, int y, int vx, int vy, int cost, int power) {
		if (stackSize < freeBullets + 16) {
			int i = bulletStack[stackSize++ & 0xf];
			int[] bullet = bullets[i];
		
			bullet[0] = type;
			bullet[1] = direction;
			bullet[2] = x;
			bullet[3] = y;
			bullet[4] = vx;
			bullet[5] = vy;
			bullet[6] = cost;
			bullet[7] = power;
		}
	}
	
	/**
	 * Same ring scheme with 8 slots: particleStackSize counts taken slots, freeParticles returned
	 * ones. The sound plays even when the pool is full.
	 */
	private static void spawnParticle(int type, int age, int x, int y) {
		if (soundOn == 0 && type == 3)  {
			try {
				sounds[1].play(1);
			} catch (Exception e) {}
		}

		if (particleStackSize < freeParticles + 8) {
			int i = particleStack[particleStackSize++ & 7];
			int[] particle = particles[i];
		
			particle[0] = type;
			particle[1] = age;
			particle[2] = x;
			particle[3] = y;
		}
	}
	
	/**
	 * Fills the first free slot of the two and returns true, or returns false when both are taken,
	 * in which case every caller leaves its object unchanged. Strength grows with level, e.g. 2 +
	 * (5 >> 2) = 3 on level 5.
	 */
	private boolean spawnTurret(int x, int y, int mode, int timer, int owner, int fade) {
		for (int i = 0; i < turrets.length; i++) {
			int[] turret = turrets[i];

			// inactive turrets have a negative strength
			if (turret[3] < 0) {
				turret[0] = x;
				turret[1] = y;
				turret[2] = 0;
				turret[3] = 2 + (level >> 2); // strength
				turret[4] = mode;
				turret[5] = timer;
				turret[6] = owner; // object id associated with the turret
				turret[7] = 0; // off-screen counter
				turret[8] = fade;
				turret[11] = 0; // firing state
		
				return true;
			}
		}
		
		return false;
	}
		
	/**
	 * Appends one sprite for this frame; the sort key, not queue order, decides what is drawn on
	 * top.
	 */
	private void queueSprite(int sortY, int x, int y, int spriteIdx, int palIdx, int facing) {
		if (drawCount < draw.length) {
			int[] sprite = draw[drawCount++];
	
			sprite[0] = sortY;
			sprite[1] = x;
			sprite[2] = y;
			sprite[3] = spriteIdx;
			sprite[4] = palIdx;
			sprite[5] = facing;
		}
	}
	
	/**
	 * True when a 12 by 4 pixel footprint centred on (x, y) would overlap the map edge, a solid or
	 * mixed collision cell, a live object, a turret with strength, the player at (pX, pY) when
	 * self is not null, or the block of the current kind 2 event. self is the mover's own row so
	 * it never blocks itself; the player passes null.
	 */
	private boolean collides(int x, int y, int pX, int pY, int eventIndex, int[] self) {
		// check collision with the map bounds
		int left = x - 6;
		if (left < 0)
			return true;

		int right = x + 6;
		if (right >= tilesWide << 3)
			return true;

		int top = y - 2;
		if (top < 0)
			return true;

		int bottom = y + 2;
		if (bottom >= tilesHigh << 3)
			return true;

		// check collision with the tiles' collision cells
		boolean fg = false;
		boolean bg = false;

		// Collision cells are 4 pixels, half a tile, so cx >> 1 and cy >> 1 give the tile and cx &
		// 1, cy & 1 the quarter within it.
		for (int cy = top >> 2; cy <= bottom >> 2; cy++) {
			for (int cx = left >> 2; cx <= right >> 2; cx++) {
				short id = tileMap[(cx >> 1) + (cy >> 1) * tilesWide];
				int col = tileCollisionData[(id << 1 & 0xfffe) + (cy & 1)];

				// Even columns read the low nibble and odd columns the high one, swapped when bit
				// 15 of the id is set. Codes not listed here, such as 3, never block.
				switch (col >> ((cx << 2 ^ id >> 13) & 4) & 0xf) {
					case 0:
						fg = true;
						break;
					case 1:
						return true;
					case 2:
						bg = true;
						break;
					case 4:
					case 5:
						return true;
				}
			}
		}
		
		// blocked when straddling both kinds of cell
		if (fg && bg)
			return true;

		// collide with other objects on the map
		int grid = (left >> 6) + (top >> 6) * mapCols;

		// Walks the 64-pixel cells the footprint spans, row by row, with grid as a running index
		// into occupancy.
		for (int cy = top >> 6; cy <= bottom >> 6; cy++) {
			for (int cx = left >> 6; cx <= right >> 6; cx++) {
				for (int b = occupancy[grid] & 0xff; b != 0xff; b = cellNext[b] & 0xff) {
					int[] other = objects[cellEntries[b] & 0xff];
					
					// Only objects with life above 0 block; types 0 to 3 each get their own box
					// around [2],[3], and any other type is skipped by the continue, which moves
					// on to the next list node.
					if (other != self
						&& other[5] > 0) {
						
						int oleft = other[2];
						int oright = other[2];
						int otop = other[3];
						int obottom = other[3];

						switch (other[0]) {
							case 0:
								oleft -= 8;
								oright += 8;
								otop -= 4;
								obottom += 4;
								break;
							case 1:
								oleft -= 8;
								oright += 8;
								otop -= 4;
								obottom += 2;
								break;
							case 2:
								oleft -= 6;
								oright += 6;
								otop -= 2;
								obottom += 2;
								break;
							case 3:
								oleft -= 8;
								oright += 8;
								otop -= 20;
								obottom += 4;
								break;
							default:
								continue;
						}

						if (right > oleft && left < oright && bottom > otop && top < obottom)
							return true;
					}
				}
				
				grid++;
			}

			// The inner loop advanced grid once per column; this jumps to the first column in the
			// next row. On a 16-column map spanning columns 2 and 3, grid ends a row at 4 and
			// moves to 18.
			grid += mapCols - ((right >> 6) - (left >> 6) + 1);
		}

		// collide with other turrets
		for (int i = 0; i < turrets.length; i++) {
			int[] other = turrets[i];

			// Turrets block only while strength is above 0, so dying turrets and free slots do
			// not.
			if (other != self
				&& other[3] > 0
				&& right > other[0] - 6
				&& left < other[0] + 6
				&& bottom > other[1] - 2
				&& top < other[1] + 2) {
				return true;
			}
		}

		if (self != null && right > pX - 6 && left < pX + 6 && bottom > pY - 2 && top < pY + 2) {
			// collision with the player

			return true;
		}

		// the current mission event may block its own position
		int[] event = missionEvents[eventIndex];
		// An event of kind 3 uses the block of the event before it, so a kind 3 event must not be
		// the first.
		if (event[0] == 3)
			event = missionEvents[eventIndex - 1];

		if (event[0] == 2) {
			int pLeft = event[1] - 6;
			int pRight = event[1] + 6;
			int pTop = event[2] - 2;
			int pBottom = event[2] + 2;

			if (right > pLeft && left < pRight && bottom > pTop && top < pBottom)
				return true;
		}

		return false;
	}

	/**
	 * True when the point lies outside the 128-pixel view widened by 8 pixels left and right and 4
	 * pixels above and below.
	 */
	private boolean isOffScreen(int x, int y) {
		return x < gameView.viewX - 8
			|| x > gameView.viewX + 136
			|| y < gameView.viewY - 4
			|| y > gameView.viewY + 132;
	}
	
	/**
	 * Scans collision cells straight down from (x, y) to the map bottom, adding 3 per code 3 cell
	 * and 4 per code 5 cell, and returns the sum at a code 0 or 1 cell; a code 2 cell returns the
	 * sum plus at least 1024, as does a start outside the map. A shot with limit 3 + 8 = 11 is
	 * removed once the scan from its position meets a code 2 cell or sums above 11.
	 */
	private int rayCost(int x, int y) {
		int cost = 0;
	
		int gx = x >> 2;
		if (gx < 0)
			return 1024;
		if (gx >= tilesWide << 1)
			return 1024;
	
		int gy = y >> 2;
		if (gy < 0)
			return 1024;
		if (gy >= tilesHigh << 1)
			return 1024;
	
		// Reaching the map bottom without a stopping cell returns the sum gathered so far.
		while (gy < tilesHigh << 1) {
			short id = tileMap[(gx >> 1) + (gy >> 1) * tilesWide];
			int col = tileCollisionData[(id << 1 & 0xfffe) + (gy & 1)];

			switch (col >> ((gx << 2 ^ id >> 13) & 4) & 0xf) {
				case 0:
				case 1:
					return cost;
				case 2:
					if (level == 8) {
						if (gx >= 24 && gx < 256 && gy >= 12 && gy < 34) {
							return cost + 3072;
						} else if (gx >= 164 && gx < 176 && gy >= 34 && gy < 50) {
							return cost + 3072;
						} else if (gx >= 24 && gx < 118 && gy >= 42 && gy < 64) {
							return cost + 2048;
						} else if (gx >= 24 && gx < 118 && gy >= 42 && gy < 64) {
							return cost + 2048;
						} else if (gx >= 126 && gx < 176 && gy >= 60 && gy < 98) {
							return cost + 2048;
						} else if (gx >= 226 && gx < 256 && gy >= 42 && gy < 52) {
							return cost + 2048;
						}
					}
					
					return cost + 1024;
				case 3:
					cost += 3;
					break;
				case 5:
					cost += 4;
					break;
			}

			gy++;
		}
		
		return cost;
	}
	
	/**
	 * For a vector with vx and vy at least 0, returns 0, 3 or 6 as the slope vy/vx passes two
	 * fixed ratios, compared by cross-multiplying. (10, 1) gives 0, (10, 10) gives 3 and (1, 10)
	 * gives 6.
	 */
	private int fineAngle(int vx, int vy) {
		if (vy * 181641 < vx * 50160)
			return 0;
		else if (vy * 75240 < vx * 121094)
			return 3;
		else
			return 6;
	}
	
	/**
	 * Maps a vector to a facing from 0 to 21 in steps of 3, with 0 up, 6 right, 12 down and 18
	 * left, by mirroring fineAngle into each quadrant. (0, 10) gives 18 - 6 = 12; the zero vector
	 * reaches the last branch as 18 + 6 = 24 and wraps to 0.
	 */
	private int fullAngle(int vx, int vy) {
		if (vx > 0) { // right
			if (vy > 0) // down
				return 6 + fineAngle(vx, vy);
			else
				return 6 - fineAngle(vx, -vy);
		} else {
			if (vy > 0) // down
				return 18 - fineAngle(-vx, vy);
			else {
				int a = 18 + fineAngle(-vx, -vy);
				return a == 24 ? 0 : a;
			}
		}
	}
	
	/**
	 * Like fineAngle but with three thresholds and the uneven results 0, 6, 9 or 12 for a
	 * first-quadrant vector.
	 */
	private int coarseAngle(int vx, int vy) {
		if (vy * 163473 < vx * 72820) {
			return 0;
		} else if (vy * 109230 < vx * 108982) {
			return 6;
		} else if (vy * 38355 < vx * 128554) {
			return 9;
		} else {
			return 12;
		}
	}
	
	/**
	 * Only downward vectors get an angle: down-right gives 12 to 24 and down-left 24 to 36, with
	 * vx = 0 taking the down-left branch as 36 - 12 = 24; any vector with vy <= 0 returns 0, which
	 * type 7 objects treat as out of reach.
	 */
	private int quadrantAngle(int vx, int vy) {
		if (vy > 0) {
			if (vx > 0) // down/right
				return 12 + coarseAngle(vx, vy);
			else // down/left
				return 36 - coarseAngle(-vx, vy);
		} else { // up
			return 0;
		}
	}

	/**
	 * Letters map to font sprites 77 to 102, digits to 103 to 112 and ':', ''' and '.' to 113 to
	 * 115; other characters such as spaces draw nothing. x and y are relative to the view's
	 * top-left corner.
	 */
	private void drawChar(int c, int x, int y, int p) {
		int charId;
		if (c >= 'A' && c <= 'Z') {
			charId = c - 'A';
		} else if (c >= '0' && c <= '9') {
			charId = 26 + (c - '0');
		} else if (c == ':') {
			charId = 36;
		} else if (c == '\'') {
			charId = 37;
		} else if (c == '.') {
			charId = 38;
		} else
			return;

		gameView.drawSprite(gameView.viewX + x, gameView.viewY + y, 77 + charId, p, 0);
	}
	
	/**
	 * Advances 8 pixels per character, blanks included, and draws only the first speed characters,
	 * which gives the typewriter effect; a negative speed draws nothing.
	 */
	private void drawText(String text, int sx, int y, int p, int speed) {
		for (int i = 0, x = sx; i < text.length() && i < speed; i++, x += 8) {
			drawChar(text.charAt(i), x, y, p);
		}
	}
	
	/**
	 * Reads exactly size bytes from a bundled resource; an IOException, including a resource that
	 * is too short, yields null.
	 */
	public byte[] loadResource(String id, int size) {
		byte[] result = null;

		try {
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream(id));

			result = readBytes(input, size);

			input.close();
		} catch (IOException e) {
		}

		return result;
	}
	
	/**
	 * Returns the first record's first two bytes as an unsigned big-endian value, e.g. 0x01 and
	 * 0x2C give 300; an empty store or an error gives 0. The store is created if missing.
	 */
	private int loadRecord(String id) {
		try {
			RecordStore store = RecordStore.openRecordStore(id, true);
			RecordEnumeration enumRecords = store.enumerateRecords(null, null, false);
	
			if (enumRecords.hasNextElement()) {
				byte[] data = enumRecords.nextRecord();
	
				store.closeRecordStore();
	
				return data[0] << 8 & 0xff00 | data[1] & 0xff;
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Deletes and recreates the store so it holds exactly one record; the delete fails with a
	 * printed trace when the store does not exist yet, which does not stop the write. Only the low
	 * 16 bits of value are kept.
	 */
	private void saveRecord(String id, int value) {
		// put the value on a byte array
		byte[] data = new byte[2];
		data[0] = (byte) (value >> 8);
		data[1] = (byte) value;
		
		// overwrite the old record
		try {
			RecordStore.deleteRecordStore(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			RecordStore store = RecordStore.openRecordStore(id, true);
			store.addRecord(data, 0, data.length);

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static byte[] readBytes(DataInputStream input, int size) throws IOException {
		byte[] result = new byte[size];

		input.readFully(result);

		return result;
	}

	private static short[] readShorts(DataInputStream input, int size) throws IOException {
		short[] result = new short[size];

		for (int i = 0; i < size; i++) {
			result[i] = input.readShort();
		}

		return result;
	}

	/**
	 * The started flag survives pauses, so resuming after pauseApp does not start the thread
	 * again.
	 */
	public void startApp() throws MIDletStateChangeException {
		if (!started) {
			thread.start();
		}

		started = true;
	}

	public void destroyApp(boolean flag) throws MIDletStateChangeException {
		
	}

	/**
	 * Only flags the pause; the game thread notices it at the end of its next mission frame and
	 * blocks in the pause menu.
	 */
	public void pauseApp() {
		paused = true;
	}

	/**
	 * Does nothing beyond the flash once lifePoints is 0. A hit that takes the shield to 0 or
	 * below clamps it to 0 and records now as deathTime and hitTime, e.g. 3 points hit by an
	 * explosion's 4 become 0 and the death sound plays; smaller hits play the hit sound.
	 */
	private static void damagePlayer(int amount, int now) {
		hitFlash = 4;

		if (lifePoints > 0) {
			lifePoints -= amount;
	
			if (lifePoints <= 0) {
				lifePoints = 0;
				deathTime = now;
				hitTime = now;
				
				if (soundOn == 0) {
					try {
						sounds[3].play(1);
					} catch (Exception e) {}
				}
			} else {
				if (soundOn == 0)  {
					try {
						sounds[4].play(1);
					} catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Leaves only on EXIT, which calls notifyDestroyed, or on an exception, which is printed and
	 * ends the thread. Each pass of the outer loop shows the menu until a choice fills the
	 * transition bar, then plays missions until lives run out or level 8 is reached, then builds
	 * the result screen that the next menu pass displays.
	 */
	public void run() {
		// set the initial position of the radar
		radarX = 109;
		radarY = 4;

		try {
			// Records are read once per application start; the loops below write back changes to
			// sound, the unlocked level and the high score.
			soundOn = loadRecord("a");
			unlockedLevel = loadRecord("l");
			hiScore = loadRecord("s");
			random = new Random(System.currentTimeMillis());
			
			currentMenu = menus[0];
			menuSize = currentMenu.length;
			
			for (;;) {
				// Menus use the full 16 by 16 tile view with no HUD; missions later shrink it to
				// 14 rows.
				gameView.setSize(16, 16);
				canvas.active = true;
				canvas.hasHud = false;
				
				// set a random map as the background for the menu
				try {
					// Picks one of the map resources 0 to 7 at random as the menu background; the
					// mask keeps the remainder non-negative.
					DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/" + Integer.toHexString((random.nextInt() & 0x7fffffff) % 8)));
					
					loadTiles(input);
					
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				level = 0;
				
				int index = 0;
				int complete = 0;
				boolean prevUp = false;
				boolean prevDown = false;
				// Starting at 1 means a fire key still held from the previous screen must be
				// released before it can select.
				int prevFire = 1;
				
				int sx, dx, sy, dy;
				
				// Starts at the middle of the scroll range: the view is 16 tiles wide, so the
				// range is (tilesWide - 16) << 3 pixels, 384 on a 64-tile map, and this gives 192.
				sx = (tilesWide  - 16) << 2;
				sy = (tilesHigh  - 16) << 2;
				// (r & 2) - 1 is either -1 or 1, a random initial direction per axis.
				dx = (random.nextInt() & 2) - 1;
				dy = (random.nextInt() & 2) - 1;

				gameView.setView(sx, sy);
				
				// Keeps running after a choice sets complete until canvas.barLevel has climbed to
				// 8, so the transition finishes before the mission loads.
				while (complete == 0 || canvas.barLevel < 8) {
					long t = System.currentTimeMillis();
					
					if (complete == 0) {
						boolean up = canvas.keyStates[Canvas.UP];
						boolean down = canvas.keyStates[Canvas.DOWN];
						// Right acts as a second select key alongside fire.
						int fire = canvas.keyStates[Canvas.RIGHT]
							|| canvas.keyStates[Canvas.FIRE] ? 1 : 0;
						
						if (up && !prevUp && index > 0)
							index--;
						
						if (down && !prevDown && index < menuSize - 1)
							index++;
						
						// Selection acts on the press edge only: fire this frame and none in the
						// previous one.
						if (fire !=0 && prevFire == 0) {
							if (currentMenu == menus[0]) {
								switch (index) {
									case 0:
										// With one level or none unlocked, START begins level 0
										// directly; otherwise it opens the level list.
										if (unlockedLevel > 1) {
											currentMenu = menus[1];
											menuSize = unlockedLevel + 2 >> 1;
										} else {
											complete = 1;
										}
										break;
									case 1:
										index = soundOn;
										currentMenu = menus[2];
										menuSize = currentMenu.length;
										break;
									case 2:
										currentMenu = menus[3];
										menuSize = currentMenu.length;
										break;
									case 3:
										notifyDestroyed();
										return;
								}
							} else if (currentMenu == menus[1]) {
								// Entry i starts level 2 * i, so only even levels can be chosen.
								level = index << 1;
								complete = 1;
							} else {
								// sound on/off
								if (currentMenu == menus[2] && soundOn != index) {
									// Stored only when it changes; index is 0 for SOUND ON and 1
									// for SOUND OFF, the same encoding as soundOn.
									soundOn = index;
		
									saveRecord("a", index);
								}
		
								// Any other screen, including help and the mission result, returns
								// to the main menu on select.
								currentMenu = menus[0];
								menuSize = currentMenu.length;
							}
							
							// The sound list keeps index at soundOn, so the current setting is
							// highlighted when it opens.
							if (complete == 0 && currentMenu != menus[2])
								index = 0;
						}
						
						prevUp = up;
						prevDown = down;
						prevFire = fire;
					}
					
					// Reverses each axis when it reaches 0 or the far edge; starting from a
					// multiple of 4 and moving 1 pixel per frame, it lands on those values
					// exactly.
					if (sx == 0 || sx == (tilesWide - 16) << 3)
						dx = -dx;

					if (sy == 0 || sy == (tilesHigh - 16) << 3)
						dy = -dy;

					sx += dx;
					sy += dy;
					
					gameView.scrollTo(sx, sy);
					
					// Centres the rows in 128 pixels: each row takes 12 pixels and the last needs
					// only 8, so 4 rows start at 64 - 22 = 42.
					int y = 64 - (menuSize * 12 - 4 >> 1);
					
					for (int i = 0; i < menuSize; i++) {
						// (16 - length) << 2 centres 8-pixel letters in 128 pixels, e.g. "START"
						// starts at 44. On the three selectable menus the chosen row uses palette
						// 18 and the others 19; other screens draw every row in 18.
						drawText(currentMenu[i], 16 - currentMenu[i].length() << 2, y + i * 12, currentMenu == menus[0] || currentMenu == menus[1] || currentMenu == menus[2]
								? i == index ? 18 : 19
								: 18, 32);
					}
					
					// Result screens are recognised by their first line, and each gets its own
					// sprite below the text.
					if (currentMenu[0].equals("MISSION FAILED"))
						gameView.drawSprite(gameView.viewX + 64, gameView.viewY + y + 52, 24, 2, 0);
					
					if (currentMenu[0].equals("MISSION COMPLETE"))
						gameView.drawSprite(gameView.viewX + 64, gameView.viewY + y + 52, 4, 2, 0);
					
					// The bar rises one step per frame toward 8 after a choice and falls toward 0
					// otherwise.
					if (complete != 0) {
						if (canvas.barLevel < 8)
							canvas.barLevel++;
					} else {
						if (canvas.barLevel > 0) {
							canvas.barLevel--;
						}
					}
					
					canvas.repaint();
					canvas.serviceRepaints();

					gameView.flushPending();
					
					// Spins for the rest of a 35 ms frame, giving about 28 frames per second.
					while (System.currentTimeMillis() - t < 35) {
						Thread.yield();
					}
				}
				
				// Lives and score carry over between missions and reset only when a game starts
				// from the menu.
				lives = 3;
				score = 0;

				// leave room for the HUD
				gameView.setSize(16, 14);
				canvas.hasHud = true;
				
				// One pass per mission; it breaks out to the menu on failure or after level 7.
				while (true) {
					// Frame counter for this mission, incremented before each frame's work, so the
					// first frame is 1; objects start with [1] = 0 and therefore all update on
					// frame 1.
					int t = 0;
					
					spawnX = 0;
					spawnY = 0;

					missionName = null;

					// Pools are rebuilt per mission with every index in its ring and both counters
					// at 0, so all 16 bullets and 8 particles start free.
					bullets = new int[16][8];
					bulletStack = new byte[16];
					stackSize = 0;
					freeBullets = 0;

					for (int i = 0; i < bulletStack.length; i++) {
						bulletStack[i] = (byte) i;
					}
					
					particles = new int[8][4];
					particleStack = new byte[8];
					particleStackSize = 0;
					freeParticles = 0;
					
					for (int i = 0; i < particleStack.length; i++) {
						particleStack[i] = (byte) i;
					}
					
					occupancy = null;
					cellEntries = new byte[255];
					cellNext = new byte[255];
					
					objects = null;
					
					// Two turret slots, marked free with strength -1.
					turrets = new int[2][12];
					for (int i = 0; i < turrets.length; i++)
						turrets[i][3] = -1; // mark the turret as inactive
					
					// Starting 256 frames back keeps the air strike and countdown idle at mission
					// start.
					strikeTime = -256;
					explodeTime = -256;
					
					missionEvents = null;
					missionMessages = null;
					
					// load the map
					try {
						// The level file is named by the level in hex, so levels 0 to 7 load "/0"
						// to "/7", the same set the menu draws from.
						DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/" + Integer.toHexString(level)));
						
						loadTiles(input);
						
						// The spawn point is stored in tiles and converted to pixels.
						spawnX = input.readUnsignedByte() << 3;
						spawnY = input.readUnsignedByte() << 3;
		
						missionName = input.readUTF();
						
						// All objects together must cover at most 255 cells, as node indices are
						// bytes and 0xff ends a list.
						int objectCount = input.readUnsignedByte();
		
						// A 64-pixel cell is 8 tiles square.
						mapCols = tilesWide >> 3;
						mapRows = tilesHigh >> 3;
		
						occupancy = new byte[mapCols * mapRows];
						
						for (int i = 0; i < mapCols * mapRows; i++)
							occupancy[i] = (byte) 0xff;
						
						objects = new int[objectCount][11];
		
						// b is the next free list node, shared by all objects of the level.
						for (int i = 0, b = 0; i < objectCount; i++) {
							int[] object = objects[i];
	
							// Record layout: type, x and y in tiles, plus two more bytes for type
							// 2; the tile position becomes pixels below.
							int type = input.readUnsignedByte();
							int x = input.readUnsignedByte();
							int y = input.readUnsignedByte();
	
							object[2] = x << 3;
							object[3] = y << 3;
							object[5] = 1; // life
							
							// covered area in tiles
							int mX = 0;
							int mY = 0;
							int mX2 = 0;
							int mY2 = 0;
							
							// Each case sets life and the tile rectangle from (mX, mY) to (mX2,
							// mY2) whose cells will list the object. Types 0 and 1 scale life with
							// level, e.g. type 0 on level 4 gets 4 + 2 = 6.
							switch (type) {
								case 0:
									object[5] = 4 + (level >> 1);
									mX = x - 2;
									mY = y - 4;
									mX2 = x + 1;
									mY2 = y;
									break;
								case 1:
									object[5] = 7 + (level >> 2);
									object[6] = 108;  // delay before the first action
									object[7] = 1; // hovering
									mX = x - 2;
									mY = y - 3;
									mX2 = x + 1;
									mY2 = y;
									break;
								case 2: {
									// Type 2 patrols the rectangle from its start tile to (endX,
									// endY), so its grid area spans the whole route.
									int endX = input.readUnsignedByte();
									int endY = input.readUnsignedByte();
									
									// patrol rectangle corners
									object[6] = x << 3;
									object[7] = y << 3;
									object[8] = endX << 3;
									object[9] = endY << 3;
									object[10] = 0; // current direction
									mX = x - 1;
									mY = y - 3;
									mX2 = endX;
									mY2 = endY;
									break;
								}
								case 3:
									object[3] += 4;
									object[5] = 3;
									mX = x - 1;
									mY = y - 2;
									mX2 = x;
									mY2 = y + 1;
									break;
								// Type 4 shifts half a tile right and falls through; type 5 shares
								// its area and is stored as type 4, so both behave alike
								// afterwards.
								case 4:
									object[2] += 4;
								case 5:
									mX = x - 1;
									mY = y - 3;
									mX2 = x + 1;
									mY2 = y - 1;
									type = 4;
									break;
								case 6:
									object[3] -= 4;
									object[5] = 2;
									mX = x - 2;
									mY = y - 2;
									mX2 = x + 1;
									mY2 = y + 1;
									break;
								case 7:
									object[2] += 4;
									object[3] -= 2;
									mX = x - 1;
									mY = y;
									mX2 = x;
									mY2 = y + 1;
									break;
								case 8:
									mX = x - 2;
									mY = y - 3;
									mX2 = x + 1;
									mY2 = y + 1;
									break;
							}
		
							object[0] = type;
							
							// convert to 64 pixel cells
							mX >>= 3;
							mY >>= 3;
							mX2 >>= 3;
							mY2 >>= 3;
		
							// A negative tile coordinate shifts to -1 and is clamped to cell 0,
							// e.g. x = 1 gives mX = -1, then -1, then 0; far edges clamp to the
							// last cell.
							if (mX < 0)
								mX = 0;
							if (mY < 0)
								mY = 0;
							if (mX2 >= mapCols)
								mX2 = mapCols - 1;
							if (mY2 >= mapRows)
								mY2 = mapRows - 1;
							
							// link the object into every cell it covers
							for (int n = mX + mY * mapCols, cy = mY; cy <= mY2; cy++) {
								// Each covered cell gets a new node pushed on the front of its
								// list, so a cell lists objects in reverse load order.
								for (int cx = mX; cx <= mX2; cx++, n++) {
									cellEntries[b] = (byte) i;
									cellNext[b] = occupancy[n];
		
									occupancy[n] = (byte) b++;
								}
		
								// Moves from past this row's last covered cell to the first
								// covered column of the next row.
								n += mapCols - (mX2 - mX + 1);
							}
						}
		
						// Event record: kind, x and y in tiles, three argument bytes and a UTF
						// message, one message per event.
						int eventCount = input.readUnsignedByte();
		
						missionEvents = new int[eventCount][6];
						missionMessages = new String[eventCount];
						for (int i = 0; i < missionEvents.length; i++) {
							int[] event = missionEvents[i];
	
							event[0] = input.readUnsignedByte();
							event[1] = input.readUnsignedByte() << 3;
							event[2] = input.readUnsignedByte() << 3;
	
							for (int n = 3; n < 6; n++) {
								event[n] = input.readUnsignedByte();
							}
							
							missionMessages[i] = input.readUTF();
						}
		
						input.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// initialise before entering the mission
					
					paused = false;
					// Player position in pixels, the point the camera follows.
					int followX = spawnX;
					int followY = spawnY;
					// Facing in eighths, 0 up and turning clockwise, so 4 faces down; even values
					// are the four cardinal directions, with cos/sin taken at direction >> 1.
					int direction = 4;
					int turnDir = 0;

					hitFlash = 0;
					lifePoints = 32;
					deathTime = 0;
					hitTime = 0;
					scrollX = 0;
					scrollY = 0;
					
					draw = new int[24][6];
					drawCount = 0;
					
					// The first message starts typing once t passes 96, after the mission name's
					// 63 frames; until then messageAge is negative and drawText draws nothing.
					int messageTime = 96;
					int eventIndex = 0;
					// -16 keeps t < shakeTime + 8 false from the first frame.
					int shakeTime = -16;

					// renders the view from the player's perspective
					gameView.setView(followX - 64, followY - 64);
					
					// reset hud before drawing
					int lifeLevel = 0;
					// lifeLevel eases toward lifePoints by one per frame and lifeBar is lifeLevel
					// >> 2, 0 to 8, so the bar fills from empty at the start.
					int lifeBar = 0;
					canvas.drawLives(lives);
					canvas.drawLifeBar(lifeBar);
					
					complete = 0;
					
					if (soundOn == 0)  {
						try {
							sounds[5].play(1);
						} catch (Exception e) {}
					}
					
					// Same exit rule as the menu: after completion or death the frames go on until
					// the bar fills.
					while (complete == 0 || canvas.barLevel < 8) {
						long tick = System.currentTimeMillis();
						
						t++;
						
						// Centres the 128-pixel view on the player plus the lead offset.
						int camX = followX + scrollX - 64;
						int camY = followY + scrollY - 64;
	
						// screen shake
						if (t < shakeTime + 8) {
							camX += (random.nextInt() % 5) - 2;
							camY += (random.nextInt() % 5) - 2;
						}
	
						gameView.scrollTo(camX, camY);
						
						// Bullet pass: each live bullet is tested at its current position, then
						// moved and queued; removal returns its index to the ring at freeBullets.
						for (int n = 0; n < bullets.length; n++) {
							int[] bullet = bullets[n];
							
							if (bullet[0] == 0)
								continue;
							
							// Offset from the bullet to the player in pixels; a hit needs the
							// bullet within 8 pixels either side and 1 to 15 pixels above the
							// player's point.
							int disX = followX - (bullet[2] >> 8);
							int disY = followY - (bullet[3] >> 8);
							
							boolean offscreen = isOffScreen(bullet[2] >> 8, bullet[3] >> 8);
							// Blocked once the terrain cost under the bullet exceeds the limit
							// stored when it was fired.
							boolean blocked = rayCost(bullet[2] >> 8, bullet[3] >> 8) > bullet[6];
							
							// hit detection with the player
							boolean hit = disX > -8 && disX < 8 && disY > 0 && disY < 16;
							
							// Type 1 never hits the player, and type 3 ignores screen edges and
							// terrain, ending only when its height drops below 0.
							switch (bullet[0]) {
							case 1:
								if (offscreen || blocked) {
									bullet[0] = 0;
									
									bulletStack[freeBullets++ & 0xf] = (byte) n;
									
									break;
								}
								
								bullet[2] += bullet[4];
								bullet[3] += bullet[5];
								
								// The first two frames of a player shot are not drawn.
								if (++bullet[7] > 2) {
									// Sort key y + 16 puts the shot over sprites standing up to 16
									// pixels below it.
									queueSprite((bullet[3] >> 8) + 16, bullet[2] >> 8, bullet[3] >> 8,
											31 + (bullet[1] & 1) + (random.nextInt() & 2),
											3, (bullet[1] & 2) << 1);
								}
								
								break;
							case 2:
								// A type 2 shot does no damage itself; on a hit it leaves an
								// explosion, which hurts the player.
								if (offscreen || blocked || hit) {
									// The explosion is placed half a step back along the velocity,
									// midway through the shot's last move.
									if (blocked || hit)
										spawnParticle(3, 0, bullet[2] - (bullet[4] >> 1) >> 8, bullet[3] - (bullet[5] >> 1) >> 8);
									
									bullet[0] = 0;
									
									bulletStack[freeBullets++ & 0xf] = (byte) n;
									
									break;
								}
								
								bullet[2] += bullet[4];
								bullet[3] += bullet[5];
								
								// Direction 0 to 7 selects a 4-bit field of each packed constant.
								int shift = bullet[1] << 2;
								
								// nibble tables: sprite offset and flip flags per direction
								queueSprite((bullet[3] >> 8) + 16, bullet[2] >> 8, bullet[3] >> 8,
										40 + (839914036 >> shift & 0xf),
										5, 1145044992 >> shift & 0xf);
								
								break;
							case 3:
								// missile on an arc
								if (bullet[7] < 0) {
									// Height [7] rises by the vertical speed [6], which loses 256
									// each frame; height 2048 with speed 1050 climbs to 4738 and
									// drops below 0 on the eleventh move.
									spawnParticle(3, 0, bullet[2] - (bullet[4] >> 1) >> 8, bullet[3] - (bullet[5] >> 1) >> 8);

									bullet[0] = 0;
									
									bulletStack[freeBullets++ & 0xf] = (byte) n;
									
									break;
								}
	
								bullet[2] += bullet[4];
								bullet[3] += bullet[5];
								bullet[7] += bullet[6];
								bullet[6] -= 256;
								
								// Sprite 52 stays at ground level; sprite 51 is drawn raised by
								// the height in pixels.
								queueSprite((bullet[3] >> 8) + 4, bullet[2] >> 8, bullet[3] >> 8,
										52, 7, 0);
								queueSprite((bullet[3] >> 8) + 4, bullet[2] >> 8, bullet[3] - bullet[7] >> 8,
										51, 7, 0);
								break;
							case 4:
							case 5:
								// Both types take 1 point from the player on a hit; type 5 also
								// leaves an explosion, which can take more.
								if (bullet[0] == 5 && (blocked || hit))
									spawnParticle(3, 0, bullet[2] - (bullet[4] >> 1) >> 8, bullet[3] - (bullet[5] >> 1) >> 8);
								
								if (offscreen || blocked || hit) {
									if (hit)
										damagePlayer(1, t);
									
									bullet[0] = 0;
									
									bulletStack[freeBullets++ & 0xf] = (byte) n;
									
									break;
								}
	
								bullet[2] += bullet[4];
								bullet[3] += bullet[5];
								
								// Type 4 flickers between frames 57 and 58; type 5 uses 59 plus
								// sprite 60 drawn 16 pixels lower.
								int frame = random.nextInt() & 1;
								if (bullet[0] == 5) {
									frame = 2;

									queueSprite((bullet[3] >> 8) + 16, bullet[2] >> 8, (bullet[3] >> 8) + 16,
											60, 13, 0);
								}
								
								queueSprite((bullet[3] >> 8) + 16, bullet[2] >> 8, bullet[3] >> 8,
										57 + frame, 13, 0);
	
								break;
							}
						}
						
						// Particle pass; every slot ages by one each frame, free ones included.
						for (int n = 0; n < particles.length; n++) {
							int[] particle = particles[n];
							
							switch (particle[0]) {
								case 3:
									// explosion
									
									// delayed explosions are not drawn yet
									if (particle[1] >= 0) {
										// Age 1 is the one frame an explosion hurts: the player
										// here, objects and turrets in their own passes.
										if (particle[1] == 1) {
											int disX = followX - particle[2];
											int disY = followY - particle[3];
											
											// hit detection with the player
											if (disX > -16 && disX < 16 && disY > -8 && disY < 24) {
												// Reaches 16 pixels either side and from 8 pixels
												// above to 24 below the blast point.
												damagePlayer(4, t);
											}
										} else if (particle[1] == 12) {
											// discards the particle
											particle[0] = 0;
											
											// At age 12 the slot is returned; ages 0 to 11 show
											// frames 71 to 76, two frames each.
											particleStack[freeParticles++ & 7] = (byte) n;
											
											break;
										}
										
										queueSprite(particle[3] + 24, particle[2], particle[3],
												71 + (particle[1] >> 1),
												17, 0);
									}
									
									break;
							}
							
							// Delayed explosions with negative ages are not drawn but still count
							// up toward 0, when they start to show.
							particle[1]++;
						}
						
						// Current objective; the compass target pX, pY defaults to its position
						// and may move below onto the object or turret it names.
						int[] event = missionEvents[eventIndex];
						
						int pX = event[1];
						int pY = event[2];
						
						// Range of 64-pixel cells overlapping the 128 by 112 view above the HUD.
						int vx0 = gameView.viewX >> 6;
						int vy0 = gameView.viewY >> 6;
						int vx1 = gameView.viewX + 127 >> 6;
						int vy1 = gameView.viewY + 111 >> 6;
						
						int grid = vx0 + vy0 * mapCols;
						
						for (int y = vy0; y <= vy1; y++) {
							for (int x = vx0; x <= vx1; x++) {
								// Only objects listed in visible cells update, so anything off
								// screen stays frozen.
								for (int b = occupancy[grid] & 0xff; b != 0xff; b = cellNext[b] & 0xff) {
									int objectIndex = cellEntries[b] & 0xff;
									
									int[] object = objects[objectIndex];
									
									// skip objects already processed this frame or destroyed
									if (object[1] == t || object[5] <= 0)
										continue;
									
									// mark this object as already processed
									object[1] = t;
									
									int damage = 0;
									
									// Types 0 to 3 can take damage; each gets a box 16 pixels wide
									// whose top and bottom are set per type below.
									if (object[0] <= 3) {
										int oLeft = object[2] - 8;
										int oRight = object[2] + 8;
										// Top and bottom both start at y + 2, an empty box: a type
										// 3 object with life 1 keeps it and cannot be hit, since
										// bullets must lie strictly inside.
										int oTop = object[3] + 2;
										int oBottom = object[3] + 2;
										
										switch (object[0]) {
											// With its shield up, type 3 falls through to the type
											// 0 box from y - 20 to y - 4.
											case 3:
												if (object[5] == 1)
													break;
											case 0:
												oTop -= 16 + 6;
												oBottom -= 6;
												break;
											// Types 1 and 2 get y - 16 to y + 2.
											case 1:
											case 2:
												oTop -= 16 + 2;
												break;
										}
										
										for (int d = 0; d < bullets.length; d++) {
											int[] bullet = bullets[d];
											
											if (bullet[0] == 0)
												continue;
											
											int bX = bullet[2] >> 8;
											int bY = bullet[3] >> 8;
											
											if (bX > oLeft && bX < oRight && bY > oTop && bY < oBottom) {
												// Types 1 and 4 count 1 each; types 2 and 5 cancel
												// their own count and leave an explosion instead;
												// type 3 passes through untouched.
												switch (bullet[0]) {
												case 1:
												case 4:
													break;
												case 2:
												case 5:
													spawnParticle(3, 0, bX, bY);
													
													damage--;
													break;
												default:
													continue;
												}
												
												damage++;
												
												bullet[0] = 0;
												
												// The bullet is used up, so it cannot also hit
												// another object later this frame.
												bulletStack[freeBullets++ & 0xf] = (byte) d;
											}
										}
										
										for (int d = 0; d < particles.length; d++) {
											int[] particle = particles[d];
											
											if (particle[0] == 3 && particle[1] == 1) {
												int pX2 = particle[2];
												int pY2 = particle[3];
												
												if (pX2 + 8 > oLeft && pX2 - 8 < oRight && pY2 + 8 > oTop && pY2 - 8 < oBottom) {
													damage += 4; // an explosion counts as 4 bullets
												}
											}
										}
									}
									
									// Two frames of palette-1 flash; each draw below decrements
									// [4].
									if (damage > 0)
										object[4] = 2;
									
									int disX = followX - object[2];
									int disY = followY - object[3];
									
									switch (object[0]) {
									case 0: {
										// Shifts the aim point 8 pixels vertically from the
										// player's position.
										disY += 8;
										
										object[5] -= damage;
										
										// Losing all life scores 10 while the rest of this update
										// still runs; later frames skip it because life is no
										// longer above 0.
										if (object[5] <= 0) {
											spawnParticle(3, 0, object[2], object[3] - 8);
				
											score += 10;
										}
										
										// [6] is the fire delay and [7] the facing from 0 to 23.
										object[6]--;
										
										// rotate the turret towards the player position
										int dir = fullAngle(disX, disY) - object[7];
										
										// Turns one step per frame the shorter way round 24 steps:
										// a difference of 1 to 11 counts up, 12 to 23 counts down.
										// A shot goes only when already facing the player with the
										// delay run out, then waits 48 frames.
										if (dir != 0) {
											if (dir < 0)
												dir += 24;
											
											if (dir < 12) {
												object[7]++;
												if (object[7] == 24)
													object[7] = 0;
											} else {
												object[7]--;
												if (object[7] == -1)
													object[7] = 23;
											}
										} else if (object[6] < 0 && (disX != 0 || disY != 0)) {
											// Weighting x by 2 and y by 3 slows vertical shots:
											// straight across, magnitude is 2|dx| and the speed
											// 1024, 4 pixels a frame; straight down it is 3|dy|
											// and about 682.
											int magnitude = isqrt(disX * disX * 4 + disY * disY * 9);
											// Reduces the 24 facings to 8 directions, rounding to
											// the nearest and wrapping 23 to 0; facing 5 gives 2.
											int angle = object[7] == 23 ? 0 : (object[7] + 1) / 3;
											int shift = angle << 3;
											
											// muzzle offsets packed as bytes
											spawnBullet(2, angle,
													object[2] + (byte) (-651623392796210680L >> shift) << 8,
													object[3] + (byte) (-1228362317482955032L >> shift) << 8,
													disX * 2048 / magnitude, disY * 2048 / magnitude,
													rayCost(object[2], object[3]) + 12,
													0);
											
											object[6] = 48; // set the next delay
										}
										
										int shift = (object[7] + 1) / 3 << 2;
										
										// Palette 1 while the hit flash lasts, otherwise 4.
										queueSprite(object[3], object[2], object[3],
												35 + (839914036 >> shift & 0xf),
												object[4]-- > 0 ? 1 : 4, 1145044992 >> shift & 0xf);
										break;
									}
									case 1: {
										// A hit on a hovering type 1 drops a turret 6 pixels above
										// it, heading right when the player is to the right and
										// left otherwise; it stops hovering only if a slot was
										// free.
										if (damage > 0) {
											if (object[7] == 1
													&& spawnTurret(object[2], object[3] - 6, disX > 0 ? 2 : 6,
															16, objectIndex, 0))
												object[7] = 0; // stop hovering
											
											object[5] -= damage;
											
											if (object[5] <= 0) {
												spawnParticle(3, 0, object[2], object[3] - 8);
												
												score += 5;
											}
										}
										
										int a = 5;
										int flipX = 0;
										
										// While hovering, [6] is a countdown driving a script: the
										// initial 108 counts down to 99, jumps to 15 and runs to
										// -1, where the next phase is picked.
										if (object[7] == 1) {
											int newDelay = object[6] - 1;
											
											switch (newDelay) {
											case -1:
												// Within 96 pixels of the player each way, 115, 215
												// or 323 can be picked, 323 at double weight;
												// farther off only 115 or 215.
												switch (random.nextInt() & (disX > -96 && disX < 96 && disY > -96 && disY < 96 ? 3 : 1)) {
												case 0:
													newDelay = 115;
													break;
												case 1:
													newDelay = 215;
													break;
												case 2:
												case 3:
													newDelay = 323;
													break;
												}
												break;
											// Each phase ends by jumping to 15, a short wait
											// before the next pick; the 323 phase fires a missile
											// on its way down at 314.
											case 99:
											case 199:
											case 299:
												newDelay = 15;
												break;
											case 314: {
												// Farther targets get a higher, longer arc: the
												// initial vertical speed is magnitude * 10.5 and the
												// starting height 2048.
												int magnitude = isqrt(disX * disX * 4 + disY * disY * 9);
												
												spawnBullet(3, 0, object[2] << 8, object[3] << 8,
														disX * 3072 / magnitude, disY * 3072 / magnitude,
														magnitude * 21 >> 1,
														2048);
												break;
											}
											}
											
											object[6] = newDelay;
											
											// 320 to 323 show frame 2, 316 to 319 frame 3, 300 to
											// 315 frame 4, 200 to 299 frame 1 mirrored, 100 to 199
											// frame 1 and below 100 frame 0.
											if (newDelay < 100) {
												a = 0;
											} else if (newDelay < 200) {
												a = 1;
											} else if (newDelay < 300) {
												a = 1;
												flipX = 4;
											} else if (newDelay < 316) {
												a = 4;
											} else if (newDelay < 320) {
												a = 3;
											} else {
												a = 2;
											}
										}
										 
										// A mirrored sprite is nudged 1 pixel right.
										queueSprite(object[3], object[2] + (flipX == 4 ? 1 : 0), object[3],
												45 + a,
												object[4]-- > 0 ? 1 : 6, flipX);
										
										break;
									}
									case 2: {
										// Projects the player offset onto heading [10] (forward)
										// and across it (side); the turret trigger below is a
										// 90-degree cone ahead, side within plus or minus forward
										// and forward under 64 pixels.
										int forward = disX * cosTable[object[10]] + disY * sinTable[object[10]]; 
										int side = disX * sinTable[object[10]] - disY * cosTable[object[10]];
										
										// turn into a turret when the player is ahead or on a hit
										if ((forward > 0 && forward < 64
												&& side > -forward && side < forward
												|| damage > 0)
												&& spawnTurret(object[2], object[3], object[10] << 1, 2, objectIndex, 0)) {
											// Life 0 retires the walker; the turret keeps its
											// object index and can restore it later.
											object[5] = 0;
											
											break;
										}
										
										// walk around the patrol rectangle
										switch (object[10]) {
											// Heading 0 climbs until y returns to the start row, 1
											// moves right to endX, 2 down to endY, 3 left to the
											// start column; the exact tests work because it moves
											// 1 pixel at a time from tile-aligned points.
											case 0:
												if (object[3] == object[7])
													object[10] = 1;
												break;
											case 1:
												if (object[2] == object[8])
													object[10] = 2;
												break;
											case 2:
												if (object[3] == object[9])
													object[10] = 3;
												break;
											case 3:
												if (object[2] == object[6])
													object[10] = 0;
												break;
										}
										
										int nX = object[2] + cosTable[object[10]];
										int nY = object[3] + sinTable[object[10]];
										
										// A blocked walker stays put this frame and tries again
										// the next.
										if (!collides(nX, nY, followX, followY, eventIndex, object)) {
											object[2] = nX;
											object[3] = nY;
										}
										
										int shift = object[10] << 2;
										
										// The walk frame cycles every 4 frames on a base picked by
										// heading from packed nibbles.
										queueSprite(object[3], object[2], object[3],
												(t >> 2 & 3) + (28798 >> shift & 0xf),
												object[4]-- > 0 ? 1 : 8,
												16384 >> shift & 0xf);
										
										// the compass follows this object
										if (event[0] == 4 && event[3] == objectIndex) {
											pX = object[2];
											pY = object[3];
										}
										
										break;
									}
									case 3:
										// Life above 1 means the shield is up; hits bring it down
										// to 1, which also empties the hit box.
										if (object[5] > 1) {
											object[5] -= damage;
											
											if (object[5] <= 1) {
												// destroy the shield
												object[5] = 1;
												// [6] now holds the frame the shield fell; 16 frames
												// later the object retires.
												object[6] = t;
												
												spawnParticle(3, 0, object[2], object[3] - 8);
												
												shakeTime = t;
												
												score++;
											}
										} else if (t - object[6] > 16) {
											// Retiring advances the mission only when the current
											// event is a kind 10 naming this object.
											object[5] = 0;
											
											if (event[0] == 10 && objectIndex == event[3]) {
												eventIndex++;
												
												messageTime = t;
												    
												event = missionEvents[eventIndex];
												pX = event[1];
												pY = event[2];
												
												score += 20;
												
												if (soundOn == 0)  {
													try {
														sounds[6].play(1);
													} catch (Exception e) {}
												}
												
												// Gives the next run of consecutive kind 10 targets
												// life 2; the walk stops at the first event of
												// another kind, so such a run must be followed by
												// one.
												for (int b2 = eventIndex; missionEvents[b2][0] == 10; b2++) {
													objects[missionEvents[b2][3]][5] = 2;
												}
											}
											
											break;
										}
										
										// Drawn only while the shield is up.
										if (object[5] > 1) {
											queueSprite(object[3], object[2], object[3], 66, object[4]-- > 0 ? 1 : 15, 0);
										}
												
										if (event[0] == 10 && event[3] == objectIndex) {
											pX = object[2];
											pY = object[3];
										}
										
										break;
									case 4:
										// When its delay has run out, the player is no more than
										// 64 pixels above it and the spot 2 pixels up is clear, it
										// releases a turret heading right that fades in through
										// palettes 11, 10 and 9.
										if (--object[6] < 0 && disY > -64
												&& !collides(object[2], object[3] - 2, followX, followY, eventIndex, object)
												&& spawnTurret(object[2], object[3] - 2, 2, 16, objectIndex, 4)) {
											// The next release waits 40 + (12 - level) * 5 frames,
											// 100 on level 0 and 65 on level 7; if no slot is free
											// the delay stays negative and it retries every frame.
											object[6] = 40 + (12 - level) * 5;
										}
										
										break;
									case 6: {
										// Shifts the aim point 8 pixels the opposite way from type
										// 0.
										disY -= 8;
										
										object[6]--;
										
										// Life 2 is the armed state, turning and firing like type
										// 0 but with type 5 shots at speed 3072 and a 96-frame
										// delay; any other life means a countdown set it off and
										// it is rising.
										if (object[5] == 2) {
											int dir2 = fullAngle(disX, disY) - object[7];
											
											if (dir2 != 0) {
												if (dir2 < 0)
													dir2 += 24;
												
												if (dir2 < 12) {
													object[7]++;
													if (object[7] == 24)
														object[7] = 0;
												} else {
													object[7]--;
													if (object[7] == -1)
														object[7] = 23;
												}
											} else if (object[6] < 0 && (disX != 0 || disY != 0)) {
												int magnitude = isqrt(disX * disX * 4 + disY * disY * 9);
												int angle = object[7] == 23 ? 0 : (object[7] + 1) / 3;
												int shift = angle << 3;
												
												spawnBullet(5, angle,
														object[2] + (byte) (-724810159472243968L >> shift) << 8,
														object[3] + (byte) (-432336725050590475L >> shift) << 8,
														disX * 3072 / magnitude, disY * 3072 / magnitude,
														rayCost(object[2], object[3]),
														0);
												
												object[6] = 96; // next delay
											}
										} else {
											// [8] holds the frame it was set off; it is drawn
											// rising 32 pixels per frame from then and retires
											// after 16 frames.
											if (t - object[8] > 16) {
												object[5] = 0;
											}
	
											// spins while rising
											object[7] += 3;
											if (object[7] >= 24)
												object[7] -= 24;
										}
	
										int shift = (object[7] + 1) / 3 << 2;
										
										queueSprite(object[3], object[2], object[3] - (object[5] > 1 ? 0 : t - object[8] << 5),
												61 + (839914036 >> shift & 0xf),
												14, 1145044992 >> shift & 0xf);
	
										break;
									}
									case 7: {
										disY -= 8;
										// [7] is 0 when idle, otherwise an aim angle from 12 to 36
										// as quadrantAngle gives.
										int targetAngle = quadrantAngle(disX, disY);
										
										// From idle it snaps to straight down, 24, as soon as the
										// player is in reach.
										if (object[7] == 0) {
											if (targetAngle > 12 && targetAngle < 36)
												object[7] = 24;
										} else {
											int j = 0;
											
											if (targetAngle > 12 && targetAngle < 36) {
												j = targetAngle - object[7];
											} else {
												// Out of reach it steps back to 24 and then returns
												// to idle, clearing the burst state.
												if (object[7] == 24) {
													object[7] = 0;
												} else {
													j = 24 - object[7];
												}
												
												object[6] = 0;
												object[8] = 0;
											}
											
											// Moves one step per frame toward the target angle.
											if (j > 0) {
												object[7]++;
											} else if (j < 0) {
												object[7]--;
											}
										}
										
										object[6]--;

										int f3 = 0;
										int variation = 0;
										
										// Picks the frame from the angle; angles from 26 up use
										// mirrored frames with a 1-pixel nudge.
										if (object[7] > 0) {
											if (object[7] < 20) {
												f3 = 3;
											} else if (object[7] < 23) {
												f3 = 2;
											} else if (object[7] < 26) {
												f3 = 1;
											} else if (object[7] < 29) {
												f3 = 2;
												variation = 4;
											} else {
												f3 = 3;
												variation = 4;
											}
										}
										
										// Fires while aimed, or locked by an earlier burst, at a
										// nonzero target, on two of every four frames, and only
										// while [6] is above 32 or has run out.
										if ((object[7] == targetAngle || object[8] == 1)
												&& targetAngle != 0
												&& (t & 2) == 0
												&& (object[6] > 32 || object[6] < 0)) {
											// Only every eighth frame actually spawns a shot.
											if ((t & 7) == 0) {
												int magnitude = isqrt(disX * disX * 4 + disY * disY * 9);
												int shift = (object[7] - 17) / 3 << 2;
												// Speed 2304 before level 6 and 3072 after, scaled
												// by the same 2-by-3 weighting as other guns; the
												// shot starts two moves ahead of the muzzle.
												int speed = level < 6 ? 2304 : 3072;
												int vx = disX * speed / magnitude;
												int vy = disY * speed / magnitude;
												
												spawnBullet(4, 0,
														(object[2] + (84175 >> shift & 0xf) - 8 << 8) + (vx << 1),
														(object[3] + (699306 >> shift & 0xf) << 8) + (vy << 1),
														vx, vy, 16, 0);
											}
				
											// Restarting the counter at 56, or 64 on level 7,
											// gives a burst while it counts above 32 and then a
											// pause until it goes negative.
											if (object[6] < 0) {
												object[6] = level > 6 ? 64 : 56;
											}
					
											// lock in on direction until the firing is finished
											object[8] = 1;
										}
										
										queueSprite(object[3], object[2] + (variation == 4 ? 1 : 0), object[3],
												53 + f3,
												12, variation);
										
										break;
									}
									case 8:
										// shield refill
										if (disX > -16 && disX < 16
												&& disY > -12 && disY < 12
												&& lifePoints < 32) {
											// Touching a refill within 16 by 12 pixels restores
											// the full shield and removes it, but only when the
											// shield is not already full.
											lifePoints = 32;
											
											object[5] = 0;
											
											score += 10;
											
											if (soundOn == 0) {
												try {
													sounds[6].play(1);
												} catch (Exception e) {}
											}
										}
										
										queueSprite(object[3], object[2], object[3],
												125 + (25 >> (t >> 1 & 6) & 3),
												24, 0);
										break;
									}
								}
								
								grid++;
							}
							
							grid += mapCols - (vx1 - vx0 + 1);
						}
						
						for (int d = 0; d < turrets.length; d++) {
							int[] turret = turrets[d];

							// Strength 0 means destroyed: the turret first turns one step per
							// frame to heading 4, noting the arrival frame in [10], then shuts
							// down.
							if (turret[3] == 0) {
								if (turret[4] == 4) {
									// a counts 2-frame steps since it faced down; at 32, 64
									// frames, the slot is freed, and from 16 the sprite blinks.
									int a = t - turret[10] >> 1;

									if (a == 32) {
										turret[3] = -1;

										// If the current kind 4 event names this turret's owner,
										// freeing the slot completes the objective.
										if (event[0] == 4
												&& turret[6] == event[3]) {
											eventIndex++;

											messageTime = t;

											event = missionEvents[eventIndex];
											pX = event[1];
											pY = event[2];
											score += 20;
											
											if (soundOn == 0)  {
												try {
													sounds[6].play(1);
												} catch (Exception e) {}
											}
										}
									} else if (a < 16 || (a & 1) == 0) {
										// Frames 27 to 30, holding the last one.
										if (a > 6)
											a = 6;

										queueSprite(turret[1], turret[0],
												turret[1], 27 + (a >> 1),
												turret[2]-- > 0 ? 1 : 8, 0);
									}
								} else {
									if (turret[4] > 4)
										turret[4]--;
									else
										turret[4]++;

									if (turret[4] == 4)
										turret[10] = t;

									int shift = turret[4] << 2;

									queueSprite(
											turret[1],
											turret[0],
											turret[1],
											24 + (554701090 >> shift & 0xf),
											turret[2]-- > 0 ? 1 : 8,
											71303168 >> shift & 0xf);
								}

								// Sprite 23 rises 16 pixels per frame from the moment of
								// destruction, as for the player.
								queueSprite(turret[1] + 2, turret[0],
										turret[1] - (t - turret[9] << 4), 23, 8, 0);
							} else if (turret[3] > 0) {
								int mX = turret[0];
								int mY = turret[1];

								// A turret off screen for over 96 frames whose owner is also off
								// screen is freed: a type 1 owner still alive resumes hovering and
								// a type 2 walker returns with life 1.
								if (isOffScreen(mX, mY)) {
									if (++turret[7] > 96) {
										int[] owner = objects[turret[6]];

										if (isOffScreen(owner[2],
												owner[3])) {
											switch (owner[0]) {
												case 1:
													if (owner[5] > 0)
														owner[7] = 1;
													break;
												case 2: 
													owner[5] = 1;
													break;
											}

											turret[3] = -1;
										}
									}
								} else {
									turret[7] = 0;
								}

								int damage = 0;

								// Hit box 16 wide, from 16 pixels above to 2 below the turret
								// point; hits count as for objects.
								int mLeft = mX - 8;
								int mRight = mX + 8;
								int mTop = mY - 16;
								int mBottom = mY + 2;

								for (int n = 0; n < bullets.length; n++) {
									int[] bullet = bullets[n];

									if (bullet[0] == 0) continue;

									int bX = bullet[2] >> 8;
									int bY = bullet[3] >> 8;

									if (bX > mLeft && bX < mRight
											&& bY > mTop && bY < mBottom) {
										switch (bullet[0]) {
										case 1:
										case 4:
											break;
										case 2:
										case 5:
											spawnParticle(3, 0, bX, bY);
											
											damage--;
											break;
										default:
											continue;
										}

										damage++;
										
										bullet[0] = 0;
										
										bulletStack[freeBullets++ & 0xf] = (byte) n;
									}
								}

								for (int n = 0; n < particles.length; n++) {
									int[] explosion = particles[n];
									
									if (explosion[0] == 3 && explosion[1] == 1) {
										int pX2 = explosion[2];
										int pY2 = explosion[3];
										
										if (pX2 + 8 > mLeft && pX2 - 8 < mRight && pY2 + 8 > mTop && pY2 - 8 < mBottom) {
											damage += 4; // an explosion counts as 4 bullets
										}
									}
								}
								
								if (damage > 0) {
									turret[2] = 2;

									turret[3] -= damage;

									// Destruction records the frame in [9] and [10] and scores 2.
									if (turret[3] <= 0) {
										turret[3] = 0;
										turret[9] = t;
										turret[10] = t;
										score += 2;
										
										if (soundOn == 0) {
											try {
												sounds[0].play(1);
											} catch (Exception e) {}
										}
									}
								}

								// [5] counts down every frame; a firing burst ends when it reaches
								// 0, returning to walking for 32 to 63 frames.
								turret[5]--;

								if (turret[11] == 1 && turret[5] == 0) {
									turret[11] = 0;
									turret[5] = 32 + (random.nextInt() & 0x1f);
								}

								int vx = followX - mX;
								int vy = followY - mY;

								// While walking it steps 1 pixel along its heading when time
								// remains, the player is not level with it across the heading
								// (forward beyond 4 either way) and the step is clear.
								if (turret[11] == 0) {
									int nX = mX + cosTable[turret[4] >> 1];
									int nY = mY + sinTable[turret[4] >> 1];

									int mode = turret[4];

									int forward = vx * cosTable[mode >> 1] + vy * sinTable[mode >> 1]; // dot

									if (turret[5] != 0 && (forward <= -4 || forward >= 4)
											&& !collides(nX, nY, followX, followY, eventIndex, turret)) {
										int side = vx * sinTable[mode >> 1] + vy * cosTable[mode >> 1];

										// A player within 4 pixels of its line, ahead of it, with
										// the timer under 32, makes it stop and fire for 16
										// frames.
										if (side > -4 && side < 4
												&& forward > 0 && turret[5] < 32) {
											turret[11] = 1;
											turret[5] = 16;
										} else {
											mX = nX;
											turret[0] = nX;
											mY = nY;
											turret[1] = nY;
										}
									} else {
										// turn towards the side of the player
										int side = vx * cosTable[mode + 2 >> 1 & 3]
												+ vy * sinTable[mode + 2 >> 1 & 3] > 0 ? 2 : -2;
										int newMode;

										// Otherwise it turns a quarter toward the player's side,
										// or the other way if that side is blocked.
										if (collides(mX + cosTable[mode + side >> 1 & 3],
												mY + sinTable[mode + side >> 1 & 3], followX,
												followY, eventIndex, turret)) {
											turret[4] = newMode = mode - side & 0x7;
										} else {
											turret[4] = newMode = mode + side & 0x7;
										}

										// After turning, a player who was level across the old
										// heading and lies ahead on the new one triggers a burst
										// of 16 frames, 24 from level 6; otherwise it walks again
										// for 32 to 63 frames.
										boolean faced = forward > -4 && forward < 4
												&& vx * cosTable[newMode >> 1]
														+ vy * sinTable[newMode >> 1] > 0;

										if (faced) {
											turret[11] = 1;
											turret[5] = level < 6 ? 16 : 24;
										} else {
											turret[11] = 0;
											turret[5] = 32 + (random.nextInt() & 0x1f);
										}
									}
								}

								// Headings stay even while alive, so turret[4] << 1 picks one of
								// four 4-bit fields, matching the walker's object[10] << 2.
								int mode = turret[4] << 1;
								int animFrame;
								
								if (turret[11] == 1) {
									animFrame = 4 + (t >> 1 & 1);
								} else {
									animFrame = t >> 2 & 3;
								}
								
								// palette 8 + turret[8] for the first frames after spawning
								int palette = 8;
								// With a fade of 4, palettes 11, 10 and 9 come first, then 8.
								if (--turret[8] > 0) palette += turret[8];
								
								queueSprite(mY, mX,
										mY, animFrame + (28798 >> mode & 0xf),
										turret[2]-- > 0 ? 1 : palette, 16384 >> mode & 0xf);

								// The two slots fire on alternating frames by slot parity.
								if (turret[11] == 1
										&& (t & 2) == (d & 1) * 2) {
									int shift = mode << 1;
									
									byte muzzleX = (byte) (-218362364 >> shift);
									byte muzzleY = (byte) (-150669335 >> shift);
									
									// One shot per 8 frames, at frame 4 for slot 0 and 6 for slot
									// 1.
									if ((t & 7) == 4 + (d & 1) * 2) {
										int speed = level < 6 ? 3 : 4;
										// Speed is 300 per step across or 200 vertically, times 3
										// or 4 by level, with a random sideways spread below speed
										// * 15 in either direction.
										int sX = cosTable[turret[4] >> 1] * speed * 300
												+ sinTable[turret[4] >> 1] * random.nextInt() % (speed * 15);
										int sY = sinTable[turret[4] >> 1] * speed * 200
												+ cosTable[turret[4] >> 1] * random.nextInt() % (speed * 10);
										
										spawnBullet(4, 0,
												(turret[0] + muzzleX << 8) + (sX << 1),
												(turret[1] + muzzleY << 8) + (sY << 1),
												sX, sY,
												rayCost(turret[0], turret[1]) + 8, 0);
									}
								}
							}

							// The compass follows a live or dying turret whose owner the current
							// kind 4 event names.
							if (event[0] == 4 && turret[6] == event[3]
									&& turret[3] >= 0) {
								pX = turret[0];
								pY = turret[1];
							}
						}

						// Read after this frame's object and turret passes, which may already have
						// advanced eventIndex.
						String message = missionMessages[eventIndex];
												
						// 256 frames after an event of kind 5. Every 16 frames a new strike point
						// is chosen within 64 px of the player, and it explodes on the 15th. A
						// nonzero strikeType makes the sprite slide in 24 px steps.
						int strikeAge = t - strikeTime;
						
						if (strikeAge < 256) {
							// ff is the frame within the 16-frame cycle.
							int ff = strikeAge & 0xf;
							
							if (ff == 0) {
								strikeX = followX + (random.nextInt() & 0x7f) - 64;
								strikeY = followY + (random.nextInt() & 0x7f) - 64;
							} else if (ff == 15) {
								spawnParticle(3, 0, strikeX, strikeY - 8);
								
								shakeTime = t;
							}

							int fx = strikeType == 0 ? strikeX : strikeX + (15 - ff) * 24;
		
							queueSprite(strikeY, fx, strikeY,
									67 + (strikeType << 1) + 1,
									16, 0);
							// The falling sprite starts 240 pixels up and lands on frame 15, drawn
							// in palette 1 at impact.
							queueSprite(strikeY, fx, strikeY - (15 - ff << 4),
									67 + (strikeType << 1),
									ff == 15 ? 1 : 16, 0);
						}
						
						if (lifePoints == 0) {
							// Respawn comes 60 frames after death, 12 frames after the bar starts
							// filling at 48.
							if (t > deathTime + 60) {
								// spawn the player at the start position
								followX = spawnX;
								followY = spawnY;
								
								direction = 4;
								turnDir = 0;
								hitFlash = 0;
								lifePoints = 32;
								scrollX = 0;
								scrollY = 0;
								
								lives--;
	
								// The last life ends the mission loop at once, without waiting for
								// the bar.
								if (lives == 0) break; // Mission Failed
								
								gameView.setView(followX - 64, followY - 64);
								
								canvas.drawLives(lives);
								
								if (soundOn == 0)  {
									try {
										sounds[5].play(1);
									} catch (Exception e) {}
								}
							}
	
							// displays the ship shutting down
							if (direction == 4) {
								// Facing down, it plays frames 27 to 30 over 16 frames from
								// hitTime; any other facing first turns one step per frame toward
								// 4, resetting hitTime on arrival.
								int frame = t - hitTime >> 2;
								if (frame > 3) frame = 3;
								
								queueSprite(followY, followX, followY,
										27 + frame,
										hitFlash-- > 0 ? 1 : 2, 0);
							} else {
								if (direction > 4) {
									direction--;
								} else {
									direction++;
								}
								
								if (direction == 4)
									hitTime = t;
								
								int shift = direction << 2;
								
								queueSprite(followY, followX, followY,
										24 + (554701090 >> shift & 0xf),
										hitFlash-- > 0 ? 1 : 2,
										71303168 >> shift & 0xf);
							}
							
							// The same rising sprite 23 as a destroyed turret, 16 pixels per frame
							// since deathTime.
							queueSprite(followY + 2, followX, followY - (t - deathTime << 4),
									23, 2, 0);
						} else {
							boolean fire = canvas.keyStates[Canvas.FIRE];
							
							// direction packed as nibbles, indexed by the pressed keys
							int turn = (int) (-38655430129L >>> ((canvas.keyStates[Canvas.UP] ? 4 : 0)
									| (canvas.keyStates[Canvas.RIGHT] ? 8 : 0)
									| (canvas.keyStates[Canvas.DOWN] ? 16 : 0)
									| (canvas.keyStates[Canvas.LEFT] ? 32 : 0))) & 0xf;
							
							// Holding fire stops movement: a diagonal facing completes its turn,
							// and every fourth frame a shot leaves along the cardinal facing at
							// 2048 across or 1536 vertically, plus jitter of -64 to 63.
							if (fire) {
								if ((direction & 1) == 1)
									direction = direction + turnDir & 0x7;
								
								if ((t & 3) == 0) {
									int shift = direction << 2;
									
									spawnBullet(1, direction >> 1,
											followX + (byte) (-117700604 >> shift) << 8,
											followY + (byte) (-134285326 >> shift) << 8,
											cosTable[direction >> 1] * 2048 + (random.nextInt() & 0x7f) - 64,
											sinTable[direction >> 1] * 1536 + (random.nextInt() & 0x7f) - 64,
											rayCost(followX, followY) + 8, 0);
								}
							} else if (turn != 15) {
								// Turns one eighth per frame the shorter way; facing 4 with turn 6
								// gives (6 - 4) & 7 = 2, so it turns clockwise to 5. Movement
								// already uses turn, not the facing.
								if (turn != direction) {
									if ((turn - direction & 7) < 4)
										turnDir = 1;
									else
										turnDir = -1;
									
									direction = direction + turnDir & 0x7;
								}
								
								int cos = cosTable[turn >> 1];
								int sin = sinTable[turn >> 1];
								
								// slides the view towards the moving direction
								if (scrollX < cos * 24) scrollX++;
								if (scrollX > cos * 24) scrollX--;
								if (scrollY < sin * 24) scrollY++;
								if (scrollY > sin * 24) scrollY--;
								
								// 3 pixels across or 2 vertically per frame.
								int nX = followX + cos * 3;
								int nY = followY + sin * 2;
								
								// When blocked, looks for a 1-pixel sidestep: a side qualifies
								// when the sidestep is free and so is the target point shifted 4,
								// 8 or 16 pixels that way, both sides being tried at each
								// distance.
								if (collides(nX, nY, followX, followY, eventIndex, null)) {
									// checks in which direction the ship can slide
									search:
									for (int step = 4; step <= 16; step <<= 1) {
										for (int dir2 = -1; dir2 <= 1; dir2 += 2) {
											int dX1 = followX + dir2 * sin;
											int dY1 = followY - dir2 * cos;
											
											int dX2 = nX + step * dir2 * sin;
											int dY2 = nY - step * dir2 * cos;
											
											if (!collides(dX1, dY1, followX, followY, eventIndex, null)
												&& !collides(dX2, dY2, followX, followY, eventIndex, null)) {
												followX += dir2 * sin;
												followY -= dir2 * cos;
												
												break search;
											}
										}
									}
								} else {
									followX = nX;
									followY = nY;
								}
							} else if ((direction & 1) == 1) {
								// With no key held, a diagonal facing still completes its turn.
								direction = direction + turnDir & 0x7;
							}
							
							int animFrame;
							
							// Firing alternates frames 4 and 5, standing still shows 6, and moving
							// cycles 0 to 3.
							if (fire) {
								animFrame = 4 + (t >> 1 & 1);
							} else if (turn == 15) {
								animFrame = 6;
							} else {
								animFrame = t >> 2 & 3;
							}
							
							// Base frame by facing: up adds 14, sideways 7, down 0; diagonals use
							// fixed frames 22 and 21.
							switch (direction) {
								case 0:
									animFrame += 14;
									break;
								case 1:
								case 7:
									animFrame = 22;
									break;
								case 2:
								case 6:
									animFrame += 7;
									break;
								case 3:
								case 5:
									animFrame = 21;
									break;
							}
							
							queueSprite(followY, followX,
									followY, animFrame, hitFlash-- > 0 ? 1 : 2, 1145044992 >> (direction << 2) & 0xf);
						}
						
						// Countdown marker at the blast site while the countdown runs.
						if (t - explodeTime < 100)
							queueSprite(explodeY, explodeX, explodeY, 122, 23, 0);
						
						// Key -127 sorts below the other sprites, so the pointer at pX, pY is
						// drawn first and anything else covers it.
						queueSprite(-127, pX, pY, 119 + (t >> 1) % 3, 23, 0);
						
						// marker on the current objective
						int iconId = -1;
						// Kinds 2 and 3 use sprite 6 in palette 2; the others use palette 23.
						int size = 23;
						int iconX = pX;
						int iconY = pY;
						
						switch (event[0]) {
							case 1:
								iconId = 122;
								break;
							case 3:
								// Kind 3 marks the previous event's spot, the same block
								// collides() uses.
								iconX = missionEvents[eventIndex - 1][1];
								iconY = missionEvents[eventIndex - 1][2];
							case 2:
								iconId = 6;
								size = 2;
								break;
							case 5:
								iconId = 123;
								break;
							case 6:
								iconId = 124;
								break;
						}
						
						if (iconId >= 0)
							queueSprite(iconY, iconX, iconY, iconId, size, 0);
						
						// Bubble sort by key, highest first; drawing pops from the end, so lower
						// keys go first and sprites lower on the map cover those above them.
						for (int n = drawCount - 1; n > 0; n--) {
							for (int b = 0; b < n; b++) {
								int[] object = draw[b];
								int[] next = draw[b + 1];
								
								// sort in descending order
								if (object[0] < next[0]) {
									draw[b] = next;
									draw[b + 1] = object;
								}
							}
						}
						
						while (drawCount > 0) {
							int[] object = draw[--drawCount];
							
							gameView.drawSprite(object[1], object[2], object[3], object[4], object[5]);
						}

						// The bar starts filling 48 frames after death, or once the mission is
						// complete.
						if (lifePoints == 0 && t > deathTime + 48 || complete != 0) {
							if (canvas.barLevel < 8)
								canvas.barLevel++;
						} else {
							if (canvas.barLevel > 0) {
								canvas.barLevel--;
							}
						}
						
						// Key state 13 opens the pause menu only while the bar is empty; pauseApp
						// can pause at any time.
						boolean pausing = paused || canvas.keyStates[13] && canvas.barLevel == 0;

						// Offset from the objective to the player; the objective checks and
						// compass are skipped in any frame where it is exactly zero.
						int lastX = followX - pX;
						int lastY = followY - pY;
						
						if (!(lastX == 0 && lastY == 0)) {
							int magnitude = isqrt(lastX * lastX + lastY * lastY);
							
							// Standing within 16 by 12 pixels of the target completes it, except
							// for kinds 4 and 10, which need their object destroyed.
							if (lastX > -16 && lastX < 16 && lastY > -12 && lastY < 12 && event[0] != 4 && event[0] != 10) {
								// player reached the objective
								if (eventIndex < missionEvents.length - 1) {
									// Not the last event: restarts the message timer, applies the
									// event's effect and moves on to the next event.
									messageTime = t;
									
									// Kind 5 starts an air strike whose style is argument [3].
									switch (event[0]) {
										case 5:
											strikeTime = t;
											strikeType = event[3];
											break;
										case 7: // open gate tiles
											// Clears 4 rows of event[5] tiles starting at tile
											// (event[3], event[4]) and redraws them.
											for (int y = 0; y < 4; y++) {
												for (int x = 0; x < event[5]; x++) {
													tileMap[event[3] + x + (event[4] + y) * tilesWide] = 0;
												}
											}
											
											// Redraws the 4 cleared tile rows, 32 pixels, so the
											// opening shows.
											gameView.renderArea(event[3] << 3, event[4] << 3, event[5] << 3, 32);
											break;
										// Kind 8 starts a 100-frame countdown ending in three
										// explosions, and holds back the next message until it is
										// over.
										case 8:
											explodeX = event[1];
											explodeY = event[2];
											explodeTime = t;
											explodeObject = -1;
											explodeRemaining = 3;

											messageTime += 100;
											break;
										case 9:
											explodeX = event[1];
											explodeY = event[2];
											// Kind 9 starts the same countdown 60 frames in,
											// leaving 40, with one explosion that also sets off
											// object [3]; the next message waits those 40 frames.
											explodeTime = t - 60;
											explodeObject = event[3];
											explodeRemaining = 1;
											
											messageTime += 40;
											break;
									}
									
									eventIndex++;
									
									int[] next = missionEvents[eventIndex];
									
									score += 20;

									if (soundOn == 0)  {
										try {
											sounds[6].play(1);
										} catch (Exception e) {}
									}
									
									switch (next[0]) {
										case 4:
											// If the next target has life 0 and none of its
											// turrets is alive or dying, it is restored to life 1
											// so it can be destroyed again.
											if (objects[next[3]][5] == 0) {
												boolean found = false;
												
												for (int d = 0; d < turrets.length; d++) {
													int[] turret = turrets[d];
													
													// checks to see if a turret
													// belongs to this object
													if (turret[3] >= 0 && turret[6] == next[3]) {
														found = true;
														
														break;
													}
												}
												
												// brings it back if it was destroyed before
												if (!found)
													objects[next[3]][5] = 1;
											}
											break;
										case 10:
											// Arms the run of kind 10 targets starting here, as
											// the type 3 branch does.
											for (int b = eventIndex; missionEvents[b][0] == 10; b++) {
												objects[missionEvents[b][3]][5] = 2;
											}
											break;
									}
								} else {
									// Reaching the last event completes the mission.
									complete = 1;
									
									if (soundOn == 0)  {
										try {
											sounds[2].play(1);
										} catch (Exception e) {}
									}
								}
							}
							
							// Typewriter text shows messageAge characters and stays 96 frames
							// after fully typed. A messageTime pushed ahead delays it.
							int messageAge = t - messageTime;
							
							// display the objective's message as a typewriter text
							if (messageAge < message.length() + 96 && !pausing) {
								// Uses palette 18 at row y 96, above the HUD.
								drawText(message, 8, 96, 18, messageAge);
							}
							
							if ((t & 7) == 1) {
								if (radarY > -3)
									canvas.clearCursor(radarX, radarY);
								
								// Places the cursor 6 pixels from (109, 4) toward the objective,
								// rounding to nearest; lastX -30, lastY 40, magnitude 50 give
								// radarX 109 - (-155 / 50) = 112 and radarY 4 - 265 / 50 = -1.
								// Redrawn every 8 frames after clearing the old spot.
								radarX = 109 - (6 * lastX + (magnitude >> 1)) / magnitude;
								radarY = 4 - (6 * lastY + (magnitude >> 1)) / magnitude;

								// The HUD cursor shows only while radarY > -3; the dot on the
								// in-view compass below only while radarY < 2.
								if (radarY > -3)
									canvas.drawCursor(radarX, radarY);
							}
							
							// draws the compass
							gameView.drawSprite(gameView.viewX + 96, gameView.viewY + 104, 117, 21, 0);
							
							// draws the compass dot
							if (radarY < 2)
								gameView.drawSprite(gameView.viewX + radarX, gameView.viewY + radarY + 112, 118, 22, 0);
						}
						
						int explodeAge = t - explodeTime;
						
						if (explodeAge < 100) {
							if (!pausing) {
								// Counts 5 down to 1: age 0 shows "00:05", age 60 "00:02" and age
								// 99 "00:01".
								String timer = "00:0" + ((119 - explodeAge) / 20);
								
								drawText(timer, 8, 8, 18, 32);
							}
						} else if (explodeAge == 100) {
							// Explosion n starts at age -2n, so they go off two frames apart
							// within a 32-pixel square around the site.
							for (int n = 0; n < explodeRemaining; n++) {
								spawnParticle(3, -n << 1, explodeX - 16 + (random.nextInt() & 0x1f), explodeY - 24 + (random.nextInt() & 0x1f));
							}
							
							// The named object gets life 1 and [8] = t, which for type 6 starts
							// its rise.
							if (explodeObject >= 0) {
								int[] object = objects[explodeObject];
								
								object[5] = 1;
								object[8] = t;
								
								spawnParticle(3, 0, object[2], object[3]);
							}
							
							shakeTime = t;
						}
						
						// Mission name centred for the first 63 frames, hidden while pausing.
						if (t < 64 && !pausing)
							drawText(missionName, 16 - missionName.length() << 2, 52, 18, 32);
						
						if (lifeLevel > lifePoints)
							lifeLevel--;
						if (lifeLevel < lifePoints)
							lifeLevel++;
						// The HUD bar is redrawn only when its 0 to 8 segment changes.
						if (lifeBar != lifeLevel >> 2) {
							lifeBar = lifeLevel >> 2;
							canvas.drawLifeBar(lifeBar);
						}
	
						canvas.repaint();
						canvas.serviceRepaints();
	
						// Blocks the game: repaints the pause menu until fire or right picks
						// RESUME (row 3) or EXIT (row 4), and needs a fresh press.
						if (pausing) {
							int selected = 3;
	
							prevUp = false;
							prevDown = false;
							prevFire = 1;
	
							while (true) {
								boolean up = canvas.keyStates[Canvas.UP];
								boolean down = canvas.keyStates[Canvas.DOWN];
								int fire = canvas.keyStates[Canvas.RIGHT]
									|| canvas.keyStates[Canvas.FIRE] ? 1 : 0;
								
								if (up && !prevUp && selected > 3) {
									selected--;
								}
								
								if (down && !prevDown && selected < 4) {
									selected++;
								}
								
								if (fire != 0 && prevFire == 0) {
									if (selected == 3) {
										// deferred is set true after each paint in the pause loop
										// and cleared on resume.
										gameView.deferred = false;
										paused = false;
										break;
									}
									
									notifyDestroyed();
									return;
								}
								
								prevUp = up;
								prevDown = down;
								prevFire = fire;
								
								// Starts the five rows at 64 - 30 - 2 = 32.
								int oy = 64 - pauseMenu.length * 6 - 2;
								
								for (int i = 0; i < pauseMenu.length; i++) {
									drawText(pauseMenu[i], 16 - pauseMenu[i].length() << 2, oy + i * 12,
											i >= 3 && i != selected ? 19 : 18, 32);
								}
								
								canvas.repaint();
								canvas.serviceRepaints();
								
								gameView.deferred = true;
							}
						}
						
						gameView.flushPending();
						
						// Same 35 ms pacing as the menu.
						while (System.currentTimeMillis() - tick < 35) {
							Thread.yield();
						}
					}
					
					// The high score is checked after every mission, passed or failed.
					if (score > hiScore) {
						hiScore = score;
						
						saveRecord("s", hiScore);					
					}
					
					// Built after each mission but shown only when the loop breaks; both scores
					// gain "00".
					currentMenu = new String[]{ "MISSION FAILED", "", "", "", "", "", "",
							"SCORE " + score + "00", "HISCORE " + hiScore + "00" };
					menuSize = currentMenu.length;

					if (lives == 0) {
						currentMenu[0] = "MISSION FAILED";
						break;
					}
					
					level++;
					// Level 8 means all eight maps are done.
					if (level == 8) {
						currentMenu[0] = "MISSION COMPLETE";
						break;
					}
					
					// Unlocks are saved only when a new highest level is reached.
					if (level > unlockedLevel) {
						unlockedLevel = level;
						
						saveRecord("l", unlockedLevel);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The header holds width and height as powers of two, e.g. 6 and 5 give 64 by 32 tiles, 512 by
	 * 256 pixels, followed by the tile ids.
	 */
	private void loadTiles(DataInputStream input) throws IOException {
		tilesWide = 1 << input.readUnsignedByte();
		tilesHigh = 1 << input.readUnsignedByte();

		gameView.mapWidth = tilesWide;
		gameView.mapHeight = tilesHigh;
		gameView.mapPixelWidth = tilesWide << 3;
		gameView.mapPixelHeight = tilesHigh << 3;
		
		tileMap = readShorts(input, tilesWide * tilesHigh);
		// The renderer shares this array, so later edits to tileMap show once the area is rendered
		// again.
		gameView.cells = tileMap;
	}
}
