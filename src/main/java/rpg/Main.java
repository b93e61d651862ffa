/*
 * Runs the MIDlet lifecycle and keeps the game's shared state in statics: the screen, menu,
 * character, current map and event runner. Resources are read through getFile, which picks a
 * packed resource file by id / 100 and an entry within it by id % 100. Game progress lives in its
 * own record store. Record 1 holds the character, the script flags and the current map id. Record
 * 2 maps map ids to record ids, and later records hold each map's event data. Options live in a
 * separate store. gameBegin or gameContinue opens the save, startMapLoading builds the map on a
 * background thread, and gameSave and gameEnd write it back.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable {
	
	/**
	 * Set by the constructor so the static methods can reach the running MIDlet; quitApp clears it
	 * after notifyDestroyed.
	 */
	static Main instance;
	static GameScreen gameScreen = null;
	static Menu menu = null;
	static Chara chara = null;
	static Map map = null;
	static Eventer eventer = null;
	/**
	 * gameSave holds this lock while it writes the character, flags and map as one unit.
	 */
	final static Object syncLock = new Object();
	private Random random = new Random();
	private String[] langData = null;
	
	/**
	 * True when a saved game exists to continue; it is restored from byte 2 of the options record
	 * and written back by saveOptions.
	 */
	private boolean gameCreated = false;
	
	public Main() {
		instance = this;
	}
	
	/**
	 * Only the first call loads strings from resource 401 (entry 1 of /l.dat), opens the options
	 * store, builds the menu and screen and starts the screen thread. Later calls, such as
	 * resuming after a pause, only show the screen again.
	 */
	public void startApp() {
		if (first) {
			first = false;
			loadLang(401);
			try {
				optionsRms = RecordStore.openRecordStore(optionsRmsName, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			menu = new Menu();
			gameScreen = new GameScreen();
			// loadOptions writes the view size into gameScreen, so the screen must already exist.
			loadOptions();
			gameScreen.startThread();
		}
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	public void pauseApp() {
	}

	/**
	 * The screen thread is stopped and its scene cleared first. Then options are saved, and
	 * gameEnd saves and releases any running game; it returns at once if none runs. Both stores
	 * are closed last. If gameRms is null the exception is logged after optionsRms is already
	 * closed.
	 */
	public void destroyApp(boolean unconditional) {
		gameScreen.killThread();
		gameScreen.setScene(null, 0);
		saveOptions();
		gameEnd(false, false, true);
		try {
			optionsRms.closeRecordStore();
			gameRms.closeRecordStore();
			gameRms = null;
		} catch (Exception e) {
			Debugger.logE(e);
		}
	}
	
	/**
	 * destroyApp is called before notifyDestroyed because the platform does not call destroyApp in
	 * response to notifyDestroyed.
	 */
	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * Indexed by id / 100, so ids 0–99 read /r.dat, 100–199 read /t.dat, and so on up to 600–699
	 * for /f.dat.
	 */
	private static String[] resFileName = {"/r.dat", "/t.dat", "/m.dat", "/g.dat", "/l.dat", "/o.dat", "/f.dat"};
	
	/**
	 * Returns file with corresponding id
	 */
	public static byte[] getFile(int id) {
		try {
			InputStream is = instance.getClass().getResourceAsStream(resFileName[id / 100]);
			DataInputStream dis = new DataInputStream(is);
			int k, len, slen;
			
			// The remainder picks the entry within the file. Entries are stored back to back, each
			// as an unsigned 16-bit length XORed with 0xaaaa and followed by that many bytes.
			id %= 100;
			
			// Skips every entry before the wanted one. skip may return fewer bytes than asked, so
			// it loops until the whole entry is passed. Example: id 203 opens /m.dat and skips
			// entries 0, 1 and 2.
			for (k = 0; k < id; k++) {
				slen = dis.readUnsignedShort() ^ 0xaaaa;
				do {
					slen -= dis.skip(slen);
				} while (slen > 0);
			}
			
			len = dis.readUnsignedShort() ^ 0xaaaa;
			byte[] result = new byte[len];
			dis.readFully(result);
			
			dis.close();
			dis = null;
			is = null;

			for (k = 0; k < result.length; k++) {
				result[k] ^= 0xaa;
			}
			
			return result;
		} catch (Exception e) {
			// Any failure yields null, including an id past the file's last entry or a file index
			// above 6, so callers must handle null.
			return null;
		}
	}
	
	/**
	 * Guards the one-time setup in startApp.
	 */
	private boolean first = true;
	
	public final static int SWORD = 0;
	public final static int HEART = 1;
	public final static int MANA = 2;
	public final static int SHIELD = 3;
	public final static int MAGIC = 4;
	
	public final static int MENU_NEW = 5;
	public final static int MENU_CONT = 6;
	public final static int MENU_EXIT = 7;
	public final static int MENU_SAVE = 8;
	public final static int MENU_CHARNAME = 9;
	public final static int MENU_BACK = 10;
	public final static int MENU_LANG = 12;
	public final static int MENU_LANG_CZ = 13;
	public final static int MENU_LANG_EN = 14;
	public final static int MENU_LEVELUP = 15;
	public final static int MENU_NEWCHAR = 16;
	public final static int MENU_FREEPOINTS = 17;
	public final static int MENU_TOMENU = 18;
	public final static int MENU_NOCONT = 19;
	public final static int MENU_WARNINGNEW = 20;
	public final static int PROP_STR = 21;
	public final static int PROP_MAG = 22;
	public final static int PROP_DEF = 23;
	public final static int LOADING = 24;
	public final static int GAME_CHARA = 25;
	public final static int GAME_INV = 26;
	public final static int GAME_EQUIP = 27;
	public final static int PROP_LIFE = 28;
	public final static int PROP_MANA = 29;
	public final static int PROP_DMGPHYS = 30;
	public final static int PROP_DMGMAG = 31;
	public final static int PROP_EXP = 32;
	public final static int PROP_LVL = 33;
	public final static int PROP_MONEY = 34;
	
	public final static int ITM_BASE = 35;
	
	public final static int PROP_GOLD_SHORT = 36;
	
	public final static int IP_BASE = 45;
	public final static int IP_MINLEVSHORT = 78;

	public final static int GAME_ITEM = 63;
	
	public final static int MENU_ITM_USE = 64;
	public final static int MENU_ITM_TOBACKPACK = 65;
	public final static int MENU_ITM_INFO = 66;
	
	public final static int FIGHT_ATKPHYS = 67;
	public final static int FIGHT_ATKMAG = 68;
	public final static int FIGHT_ITEM = 69;
	public final static int FIGHT_FLEE = 70;
	public final static int GAME_FIGHT = 71;
	public final static int FIGHT_ACT_PLAYATK = 72;
	public final static int FIGHT_ACT_PLAYMAG = 73;
	public final static int FIGHT_ACT_ITEM = 74;
	public final static int FIGHT_ACT_FLEE = 75;
	public final static int FIGHT_ACT_MONSTERATK = 76;
	public final static int FIGHT_ACT_ENDFIGHT = 77;
	
	public final static int TEXT_DEATH = 79;
	public final static int FIGHT_STAT_MISSED = 80;
	public final static int FIGHT_STAT_HIT = 81;
	
	public final static int DIALOG_NEXT = 82;
	public final static int DIALOG_FINISH = 83;
	
	// records
	static Hashtable mapList = null;
	/**
	 * Null whenever no game store is open. gameBegin and gameContinue open it; gameDeleteSave and
	 * destroyApp close and clear it.
	 */
	static RecordStore gameRms = null;
	static RecordStore optionsRms = null;
	public static final String gameRmsName = "game";
	public static final String optionsRmsName = "options";

	/**
	 * Passed from startMapLoading to run on the loader thread; -1 means a new game starting on map
	 * 0.
	 */
	private int mapIdForLoading = 0;
	
	public static boolean gameCanContinue() {
		Debugger.log("o gameCanContinue() " + instance.gameCreated);
		return instance.gameCreated;
	}
	
	/**
	 * Clears the event runner and creates a fresh character; it opens no store and loads no map.
	 */
	public static void gameInit() {
		Debugger.log("> gameInit()");
		eventer = null;
		chara = new Chara();
		Debugger.log("< gameInit()");
	}
	
	/**
	 * Starts a new game, replacing any saved one
	 */
	public static void gameBegin() {
		Debugger.log("> gameBegin()");
		gameScreen.setScene(menu, 7);
		// Deleting the old store first means the new one starts empty, so the two records added
		// below get ids 1 and 2. gameSave and saveMapList write to those ids.
		gameDeleteSave();
		try {
			gameRms = RecordStore.openRecordStore(gameRmsName, true);
			gameRms.addRecord(null, 0, 0);			// charainfo
			gameRms.addRecord(null, 0, 0);			// maplist
			instance.gameCreated = true;
			mapList = new Hashtable();
			eventer = new Eventer();
			Debugger.log("o gameBegin " + gameRms.getNextRecordID() + " " + gameRms.getNumRecords());
		} catch (Exception e) {
			Debugger.logE(e);
		}
		// Loading starts even if the store could not be opened; -1 tells run to load map 0 and run
		// script 0.
		startMapLoading(-1);
		instance.gameRunning = true;
		Debugger.log("< gameBegin()");
	}
	
	public static void gameDeleteSave() {
		Debugger.log("> gameDeleteSave()");
		try {
			// The store is closed first because deleteRecordStore fails on a store that is still
			// open.
			if (gameRms != null) {
				gameRms.closeRecordStore();
				gameRms = null;
			}
			
			// Cleared before the delete, so a failed delete still reports that no game can be
			// continued.
			instance.gameCreated = false;
			RecordStore.deleteRecordStore(gameRmsName);
		} catch (Exception e) {
			Debugger.logE(e);
		}
		Debugger.log("< gameDeleteSave()");
	}
	
	/**
	 * Continues the saved game
	 * @return false if the save could not be read
	 */
	public static boolean gameContinue() {
		Debugger.log("> gameContinue()");
		try {
			gameScreen.setScene(menu, 7);
			eventer = new Eventer();
			// The store may still be open from this session, because gameEnd closes it only when
			// it deletes the save.
			if (gameRms == null) {
				gameRms = RecordStore.openRecordStore(gameRmsName, false);
			}
			
			// Record 1 is read in the order gameSave writes it: the character, one int per script
			// flag, then one byte of map id.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(gameRms.getRecord(1)));

			chara = new Chara(dis);
			// The map list must be loaded before startMapLoading, because Map finds its saved
			// events through getMapRecordId.
			instance.loadMapList();
			for (int f = 0; f < eventer.scriptFlags.length; f++) {
				eventer.scriptFlags[f] = dis.readInt();
			}
			
			// The map id was written as one byte and read back unsigned, so map ids must lie in
			// 0–255 to survive a save.
			startMapLoading(dis.read());
		} catch (Exception e) {
			Debugger.logE(e);
			Debugger.log("< gameContinue() false");
			return false;
		}
		Debugger.log("< gameContinue() true");
		instance.gameRunning = true;
		
		return true;
	}
	
	/**
	 * Saves game to RMS
	 */
	public static void gameSave() {
		Debugger.log("> gameSave()");
		// Returns without saving when no game runs, so callers need not check first.
		if (!instance.gameRunning) {
			Debugger.log("< gameSave() notr");
			return;
		}
		synchronized (syncLock) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				DataOutputStream dos = new DataOutputStream(baos);
				// write character info
				chara.saveToStream(dos);
				// event flags
				for (int f = 0; f < eventer.scriptFlags.length; f++) {
					dos.writeInt(eventer.scriptFlags[f]);
				}
				// write current map id
				dos.write(map.getId());
				byte[] ba = baos.toByteArray();
				dos.close();
				dos = null;
				baos = null;
				
				// Overwrites record 1 created by gameBegin; this layout must match what
				// gameContinue reads.
				gameRms.setRecord(1, ba, 0, ba.length);
				ba = null;
				
				// Saving the map's events can add a new map-list entry, so the map list is written
				// after them.
				map.saveToRms();
				instance.saveMapList();
			} catch (Exception e) {
				Debugger.logE(e);
			}
			Debugger.log("< gameSave()");
		}
	}
	
	/**
	 * When screenSet is true the menu is shown while ending and switched once state is cleared.
	 * saveGame runs before deleteSave, so with both true the save is written and then removed.
	 */
	public static void gameEnd(boolean screenSet, boolean deleteSave, boolean saveGame) {
		Debugger.log("> gameEnd()");
		if (!instance.gameRunning) {
			Debugger.log("< gameEnd() notr");
			return;
		}
		if (screenSet) gameScreen.setScene(menu, 7);
		if (saveGame) gameSave();
		if (deleteSave) gameDeleteSave();
		map = null;
		chara = null;
		eventer = null;
		mapList = null;
		if (screenSet) gameScreen.setScene(menu, 1);
		instance.gameRunning = false;
		Debugger.log("< gameEnd()");
	}
	
	private boolean gameRunning = false;
	
// OPTIONS RMS HANDLING
	private void loadOptions() {
		Debugger.log("> loadOptions()");
		try {
			// A missing record, or one shorter than three bytes, leaves the current view size and
			// gameCreated untouched.
			if (optionsRms.getNumRecords() == 0) {
				Debugger.log("< loadOptions() numrec0");
				return;
			}
			
			byte[] opt = optionsRms.getRecord(1);

			if (opt == null) {
				Debugger.log("< loadOptions() opt null");
				return;
			}
			if (opt.length < 3) {
				Debugger.log("< loadOptions() optl<3");
				return;
			}
			// The view size is stored in 16-pixel units, one signed byte each; for example, byte
			// 15 gives a 240-pixel width.
			gameScreen.viewWidth = opt[0] * 16;
			gameScreen.viewHeight = opt[1] * 16;
			gameCreated = (opt[2] == 1);
		} catch (Exception e) {
			Debugger.logE(e);
		}
		Debugger.log("< loadOptions()");
	}
	
	private void saveOptions() {
		Debugger.log("> saveOptions()");
		try {
			byte[] opt = new byte[3];
			// Dividing by 16 drops the remainder, so a width of 250 is stored as 15 and reloads as
			// 240. The record is added on the first save and rewritten as record 1 after that.
			opt[0] = (byte) (gameScreen.viewWidth / 16);
			opt[1] = (byte) (gameScreen.viewHeight / 16);
			opt[2] = (byte) (gameCreated ? 1 : 0);
			if (optionsRms.getNumRecords() == 0) {
				optionsRms.addRecord(opt, 0, opt.length);
			} else {
				optionsRms.setRecord(1, opt, 0, opt.length);
			}
		} catch (Exception e) {
			Debugger.logE(e);
		}
		Debugger.log("< saveOptions()");
	}
	
// MAP MANAGING METHODS
	/**
	 * Reads the whole maplist from RMS
	 */
	private void loadMapList() {
		Debugger.log("> loadMapList()");
		mapList = new Hashtable();
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(gameRms.getRecord(2)));
			// Record 2 is a short count followed by that many pairs of short map id and short
			// record id, as saveMapList writes them. A read error keeps the pairs read so far.
			int cnt = dis.readShort();
			for (int i = 1; i <= cnt; i++) {
				int mapId = dis.readShort();
				int rmsId = dis.readShort();
				mapList.put(new Integer(mapId), new Integer(rmsId));
			}
		} catch (Exception e) {
			Debugger.logE(e);
		}
		Debugger.log("< loadMapList()");
	}
	
	/**
	 * Saves current map list to RMS
	 */
	private void saveMapList() {
		Debugger.log("> saveMapList()");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(mapList.size());
			// Hashtable order is arbitrary; loadMapList rebuilds a table keyed by map id, so order
			// does not matter.
			Enumeration en = mapList.keys();
			while (en.hasMoreElements()) {
				Object o = en.nextElement();
				int key = ((Integer) o).intValue();
				int value = ((Integer) mapList.get(o)).intValue();
				dos.writeShort(key);
				dos.writeShort(value);
			}
			byte[] ba = baos.toByteArray();
			gameRms.setRecord(2, ba, 0, ba.length);
			baos.close();
		} catch (Exception e) {
			Debugger.logE(e);
		}
		Debugger.log("< saveMapList()");
	}
	
	/**
	 * Reads USED record id for given map id
	 * @return -1 if the map has no record yet
	 */
	public static int getMapRecordId(int mapId) {
		Debugger.log("> getMapRecordId() " + mapId);
		// mapList must be non-null, so this is only valid after gameBegin or gameContinue.
		Object o = mapList.get(new Integer(mapId));
		if (o == null) {
			Debugger.log("< getMapRecordId() -1");
			return -1;
		}
		int res = ((Integer)o).intValue();
		Debugger.log("< getMapRecordId() " + res);
		return res;
	}
	
	/**
	 * Writes the map to Record Store
	 */
	public static void writeMapToRms(int mapId, byte[] data) {
		Debugger.log("> writeMapToRms() " + mapId);
		try {
			int rid = getMapRecordId(mapId);
			// A known map overwrites its record. A first save appends a record and registers its
			// id in mapList, which reaches storage only on the next saveMapList.
			if (rid != -1) {
				Debugger.log("o writeMapToRms rid " + rid);
				gameRms.setRecord(rid, data, 0, data.length);
			} else {
				rid = gameRms.addRecord(data, 0, data.length);
				Debugger.log("o writeMapToRms new " + rid);
				mapList.put(new Integer(mapId), new Integer(rid));
			}
		} catch (Exception e) {
			Debugger.logE(e);			
		}
		Debugger.log("< writeMapToRms() " + mapId);
	}
	
	/**
	 * Reads the map data from given rms
	 * @return null if the map has no record
	 */
	public static byte[] readMapFromRms(int mapId) {
		Debugger.log("> readMapFromRms() " + mapId);
		try {
			int rid = getMapRecordId(mapId);
			if (rid == -1) {
				Debugger.log("< readMapFromRms() -1/null");
				return null;
			}
			Debugger.log("< readMapFromRms() " + rid);
			return gameRms.getRecord(rid);
		} catch (Exception e) {
			Debugger.logE(e);
		}
		Debugger.log("< readMapFromRms() null");
		return null;
	}
	
	/**
	 * Starts map loading
	 */
	public static void startMapLoading(int mapId) {
		Debugger.log("> startMapLoading() " + mapId);
		menu.setMaximum(0, 1);
		gameScreen.setScene(menu, 7);
		instance.mapIdForLoading = mapId;
		// The map is built on a new thread running this MIDlet's run method, so this returns at
		// once; mapIdForLoading must be set before start.
		new Thread(instance).start();
		Debugger.log("< startMapLoading() " + mapId);
	}
	
	public void run() {
		Debugger.log("> run() mapload " + mapIdForLoading);
		// A value of -1 loads map 0 as a new game. For a saved game, chara.setPos runs once the
		// map exists. Only a new game runs script 0, after the game scene is shown.
		map = new Map(mapIdForLoading == -1 ? 0 : mapIdForLoading);
		menu.loadingStep(1);
		if (mapIdForLoading != -1) {
			chara.setPos();
		}
		gameScreen.setScene(gameScreen, 0);
		if (mapIdForLoading == -1) {
			Debugger.log("o run() mapload autorun script");
			eventer.scriptRun(0);
		}
		Debugger.log("< run() mapload " + mapIdForLoading);
	}
	
	/**
	 * Gives 0 to to-1 from the absolute value of a random int, so to must be positive. The
	 * two-argument form is inclusive: range(3, 5) adds 3 to range(3), giving 3, 4 or 5.
	 */
	public static int range(int to) {
		int num = instance.random.nextInt();
		if (num < 0) num = -num;
		return num % to;
	}
	
	public static int range(int from, int to) {
		return range(to - from + 1) + from;
	}

	/**
	 * Throws if key is outside the loaded table or no strings were loaded.
	 */
	public static String get(int key) {
		return instance.langData[key];
	}
	
	/**
	 * Loads the language strings from the given resource file:
	 * a short count followed by that many UTF strings
	 */
	public void loadLang(int fileId) {
    	// A failure before the count is read keeps the previous table; a failure during reading
    	// leaves the remaining entries null.
    	try {
    		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(getFile(fileId)));
    		int cnt = dis.readShort();
        	langData = new String[cnt];
        	for (int i = 0; i < cnt; i++) {
        		langData[i] = dis.readUTF();
        	}
        	dis.close();
		} catch (Exception e) { }
    }
}
