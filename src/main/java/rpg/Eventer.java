/*
 * Runs the map's event layer for a tile-based RPG: a small bytecode interpreter for scripts,
 * per-tile events that are drawn and fired, turn-based fights and paged dialogs. Fights and
 * dialogs are drawn and driven as scenes 0 and 2 of the game screen. Scripts are parsed once from
 * file 303 into int arrays, and triggerSector starts one when the player acts on a tile whose
 * event condition matches. A script runs until a command yields control, for example by opening a
 * dialog or a fight, and its id and instruction pointer stay in scriptId and scriptIp so
 * scriptResume can continue it later. Registers, flags and event records are shared state that
 * scripts, fights and dialogs all read and write, and register 0 carries results such as the
 * chosen dialog answer back to scripts.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Eventer implements ScreenScene
{
	// логика скриптов
	private static final int[] scriptParamsCount = {1,1,1,1,2,1,1,1,2,1,1,1,1,2,1,2,2,2,2,2,2,2,2,2,2,2,2,1,2,2,1,4,1,1,1,3,0,2,2,2,2,2,2,2,2,2,2,1,1,1,4,4,1,0,0,0,1,1,1,3,2};
	
	/**
	 * Indexed as scripts[script][command][slot]: slot 0 holds the opcode and slots 1 onward its
	 * parameters, whose count scriptParamsCount gives by opcode (for example opcode 31 carries
	 * four, opcode 36 none).
	 */
	private int scripts[][][] = null;
 	/**
 	 * -1 while no script is active; scriptFinish restores it from the stack when the outermost
 	 * script ends.
 	 */
 	public int scriptId = -1;
 	/**
 	 * Index of the next command to execute; scriptProcessCmdAtIp advances it before running a
 	 * command, so inside a command it is one past the current one.
 	 */
 	private int scriptIp = -1;
 	/**
 	 * Return stack for nested scripts, ten levels deep: each scriptRun pushes the caller's id and
 	 * ip here and each scriptFinish pops them.
 	 */
 	private int scriptStack[][] = new int[10][2];	// id, ip
 	private int scriptStackPtr = 0;
 	/**
 	 * Eight script registers; register 0 receives the results of item, gold and dialog commands
 	 * and is also checked by triggerSector.
 	 */
 	private int scriptReg[] = new int[8];
 	/**
 	 * Flags persist across script runs and are reset only in loadScripts; scripts index them by
 	 * parameter value, so indexes must stay below 128.
 	 */
 	public int scriptFlags[] = new int[128];
 	
 	// бой
 	private int fightMon, fightEvent, fightLife, fightSelect, fightPos;
 	/**
 	 * Time of the last executed fight step; zero makes the next step run on the next draw.
 	 */
 	private long fightTime;
 	/**
 	 * Five fight step codes, built on each player choice and consumed one per second by drawScene
 	 * through fightEvent.
 	 */
 	private int[] fightData = new int[5];
 	private String fightStatus = null;
 	
 	// диалог
 	private String dialogTitle = "", dialogText = "";
 	private String[] dialogAnswers = new String[4];
 	/**
 	 * dialogTextPos counts the characters already paged through, equals dialogTextLength on the
 	 * last page, and is -1 while the answer list is shown.
 	 */
 	private int dialogAnswersCount = 0, dialogSelect = 0, dialogTextLength, dialogTextPos = 0, dialogTextPosBlock = 0, dialogTextHeight = 0, dialogDefaultSelect = -1;
 	
 	// события
 	private Sprite upperSprite = null;
 	/**
 	 * One row per map event: type, trigger condition, a data byte (item id, monster id or
 	 * upper-tile frame, depending on the type) and a script id, where 65535 means no script.
 	 */
 	private int eventInfo[][] = null;
 	private static final int E_TYPE = 0, E_CONDITION = 1, E_DATA = 2, E_SCRIPT = 3;
 	/**
 	 * ET_DISABLED events are neither drawn nor acted on; picked-up items and killed monsters are
 	 * switched to it.
 	 */
 	private static final int ET_ITEM = 0, ET_MONSTER = 1, ET_SCRIPT = 2, ET_DISABLED = 3;
 	public static final int EC_ENTER = 0, EC_TOUCHSUCC = 1, EC_TOUCHUNSUCC = 2, EC_LEAVE = 3, EC_NEVER = 4;
	
	public Eventer()
	{
		// Exceptions are swallowed, so a failed load leaves scripts null or partly filled, and
		// Item and Monster loading is skipped if script loading throws.
		try {
			loadScripts();
			
			Item.loadItems();
			Monster.loadMonsters();
		} catch (Exception e) {}
	}
	
	private void loadScripts()
		throws IOException
	{
		// Layout: an unsigned short script count, then for each script one byte giving its command
		// count, then for each command an opcode byte followed by scriptParamsCount[opcode]
		// unsigned shorts.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Main.getFile(303)));
		// сбрасываем переменную и флаги
		for (int i = 0; i < scriptReg.length; i++)
			scriptReg[i] = 0;
		for (int i = 0; i < scriptFlags.length; i++)
			scriptFlags[i] = 0;
		// читаем кол-во функций
		scripts = new int[dis.readUnsignedShort()][][];
		// читаем функции
		for (int i = 0; i < scripts.length; i++)
		{
			// The command count is a single byte, so a script holds at most 255 commands.
			scripts[i] = new int[dis.read()][];	// кол-во операторов
			// читаем функцию
			for (int i2 = 0; i2 < scripts[i].length; i2++)
			{
				int cmdId = dis.read();
				// Parameters are unsigned 16-bit values: those of 0x8000 and above are register
				// references decoded by scriptGetParam, and 65535 is the no-script marker.
				int paramsCnt = scriptParamsCount[cmdId];
				scripts[i][i2] = new int[paramsCnt + 1];
				scripts[i][i2][0] = cmdId;
				// читаем параметры
				for (int i3 = 0; i3 < paramsCnt; i3++)
					scripts[i][i2][i3 + 1] = dis.readUnsignedShort();
			}
		}
		
		dis.close();
		dis = null;
	}
	
	// загрузим тайлсет для верхней клетки
	public void loadUpper(Image img)
	{
		// The image is cut into 16x16 frames; the data byte of an ET_SCRIPT event picks the frame.
		upperSprite = new Sprite(img, 16, 16);
	}
	
	// загрузим события
	public void loadEvents(DataInputStream dis)
	{
		try {
			// A count byte, then for each event a flags byte, a data byte and an unsigned short
			// script id. Bits 3 and 4 of the flags byte are ignored; for example, flags 0x22 give
			// type 2 (ET_SCRIPT) and condition 1 (EC_TOUCHSUCC). On a read error the remaining
			// rows keep zero values.
			int count = dis.read();
			eventInfo = new int[count][4];
			
			for (int i = 0; i < count; i++)
			{
				int e = dis.read();
				eventInfo[i][E_TYPE] = e & 7;
				eventInfo[i][E_CONDITION] = (e >> 5) & 7;
				eventInfo[i][E_DATA] = dis.read();
				eventInfo[i][E_SCRIPT] = dis.readUnsignedShort();
			}
		} catch (Exception e) {
		}
	}
	
	// запишем события
	public void saveEvents(DataOutputStream dos)
	{
		try {
			// Mirrors loadEvents, with the type in bits 0-2 and the condition in bits 5-7, so save
			// and reload keep all four fields as long as the data fits a byte and the script id
			// fits 16 bits.
			dos.write(eventInfo.length);
			
			for (int i = 0; i < eventInfo.length; i++)
			{
				int e = eventInfo[i][E_TYPE] & 7;
				e |= (eventInfo[i][E_CONDITION] & 7) << 5;
				dos.write(e);
				dos.write(eventInfo[i][E_DATA]);
				dos.writeShort(eventInfo[i][E_SCRIPT]);
			}
		} catch (Exception e) {
		}
	}
	
	// выведем обработанный список событий
	public void drawEvents(Graphics g, int x, int y, int plx, int ply)
	{
		// ucnt is the last index of flagsUpper; ET_SCRIPT events whose data equals it have no
		// upper tile to draw.
		int cpx = Main.chara.getPosX() / 16, cpy = Main.chara.getPosY() / 16, ucnt = Main.map.flagsUpper.length - 1;
		// сначала определим координаты видимой области
		// добавим тайлы, которые могут быть выше перса
		int bx1 = (x / 16) - 1, by1 = (y / 16) - 1, bx2, by2;
		bx2 = bx1 + (Main.gameScreen.viewWidth / 16) + 2;
		by2 = by1 + (Main.gameScreen.viewHeight / 16) + 2;
		if (bx1 < 0) bx1 = 0;
		if (by1 < 0) by1 = 0;
		if (bx2 >= Main.map.getWidth()) bx2 = Main.map.getWidth() - 1;
		if (by2 >= Main.map.getHeight()) by2 = Main.map.getHeight() - 1;		
		// поправка по клиппингу (уменьшим координаты отрисовки)
		x -= g.getClipX();
		y -= g.getClipY();

		// первым делом нужно вывести все события и персонажа
		for (int i2 = by1; i2 <= by2; i2++)
		{
			// Rows run top to bottom and columns right to left, so lower rows paint over upper
			// ones. The player is drawn right after the event on its own tile, so it covers that
			// event and is covered by tiles drawn later.
			for (int i = bx2; i >= bx1; i--)
			{
				int eid;
				// выводим событие
				if ((eid = Main.map.getEventId(i, i2)) != -1)
					switch (eventInfo[eid][E_TYPE])
					{
					case ET_ITEM:
						// i << 4 is i * 16, the tile's pixel position.
						Item.getItem(eventInfo[eid][E_DATA]).drawItem(g, (i << 4) - x, (i2 << 4) - y);
						break;
					case ET_MONSTER:
						// Monsters are drawn 4 pixels left of and 16 pixels above the tile origin,
						// so they rise out of their tile.
						Monster.drawMonster(g, (i << 4) - x - 4, (i2 << 4) - y - 16, eventInfo[eid][E_DATA]);
						break;
					case ET_SCRIPT:
						if (eventInfo[eid][E_DATA] == ucnt)
							break;
						upperSprite.setFrame(eventInfo[eid][E_DATA]);
						upperSprite.setPosition((i << 4) - x, (i2 << 4) - y);
						upperSprite.paint(g);
						break;
					}
				
				if (i == cpx && i2 == cpy)
					Main.chara.drawPlayer(g, plx, ply);
			}
		}
	}

	// сработка события на указанном тайле
	// возвращает - источник комманды отработал или нет
	public boolean triggerSector(int x, int y, int ec)
	{
		// true is returned when this tile has no event or the event waits on a condition other
		// than ec.
		int eid = Main.map.getEventIdSafe(x, y);
		if (eid == -1)
			return true;
		if (eventInfo[eid][E_CONDITION] != ec)
			return true;
		
		switch (eventInfo[eid][E_TYPE])
		{
		// прыгаем в скрипт
		case ET_SCRIPT:
			scriptRun(eventInfo[eid][E_SCRIPT]);
			int f;
			// After the script, register 0 equal to 1 gives false. An event with no upper tile
			// gives true; otherwise the upper tile's flags are tested against the player's
			// direction, in the column picked by the event's type as the script left it, since a
			// script may retype its own event.
			if (scriptReg[0] == 1) return false;
			if (Main.map.flagsUpper.length == (eventInfo[eid][E_DATA] + 1)) return true;
			f = Main.map.flagsUpper[eventInfo[eid][E_DATA]];
			return (f & Chara.DIR_FLAGS[Main.chara.getPosDir() - 1][eventInfo[eid][E_TYPE] == ET_DISABLED ? 0 : 1]) != 0;
		case ET_ITEM:
			// On a successful pickup the event is made ET_DISABLED before its script runs, so the
			// item is not drawn or picked up again, and the script can still retype the event. The
			// result is true whether or not the pickup succeeded.
			if (Main.chara.pickupItem(Item.getItem(eventInfo[eid][E_DATA])))
			{
				// отключаем событие
				eventInfo[eid][E_TYPE] = ET_DISABLED;
				// запускаем скрипт
				scriptRun(eventInfo[eid][E_SCRIPT]);
			}
			break;
		case ET_MONSTER:
			// Touching a monster always returns false: NPCs run their script, and any other
			// monster starts a fight bound to this event.
			if (Monster.get(eventInfo[eid][E_DATA]).isNPC())
			{
				scriptRun(eventInfo[eid][E_SCRIPT]);
			} else
			{
				startFight(eid, false);
			}
			return false;
		}
		
		return true;
	}
	
	public void startFight(int event, boolean noevent)
	{
		// With noevent, event is itself a monster id (as used by script opcode 30), and fightEvent
		// -1 keeps endFight from changing any event.
		if (noevent)
		{
			fightEvent = -1;
			fightMon = event;
		} else
		{
			fightEvent = event;
			fightMon = eventInfo[event][E_DATA];
		}
		// The fight starts with the monster at full life; scene 0 is the fight screen in
		// drawScene.
		fightLife = Monster.get(fightMon).getLife();
		fightSelect = 0;
		Main.gameScreen.setScene(this, 0);
	}
	
	private void scriptFinish()
	{
		// Restores the id and ip that were current when this script was called, which are -1 and
		// -1 if nothing was running then.
		scriptStackPtr--;
		scriptId = scriptStack[scriptStackPtr][0];
		scriptIp = scriptStack[scriptStackPtr][1];
	}
	
	// по сути - переход на другой скрипт
	public void scriptRun(int id)
	{
		// 65535 is the no-script marker stored in events; -1 is also treated as no script.
		if (id == 65535 || id == -1)
			return;
		// The caller's position is saved so that the callee's scriptFinish returns to it; the
		// stack array limits nesting to ten levels.
		scriptStack[scriptStackPtr][0] = scriptId;
		scriptStack[scriptStackPtr][1] = scriptIp;
		scriptStackPtr++;
		scriptId = id;
		scriptIp = 0;
		scriptResume();
	}
	
	// запускает скрипт с места остановки (если такая имела место)
	public void scriptResume()
	{
		// Runs commands until one yields by returning false. Only reaching the end of the command
		// list pops the script here; yielding commands that end the script pop it themselves.
		while (scriptIp < scripts[scriptId].length)
		{
			if (!scriptProcessCmdAtIp())
				return;
		}
		scriptFinish();
	}
	
	// взятие параметра - если не переменная, то число
	private int scriptGetParam(int param)
	{
		// scriptIp is already one past the current command, hence the -1. A value with bit 15 set
		// names a register by its low 15 bits: 0x8003 reads register 3, while 3 is the literal 3.
		int v = scripts[scriptId][scriptIp - 1][param];
		if ((v & 0x8000) == 0)
			return v;
		else
			return scriptReg[v & 0x7fff];
	}
	
	// true - продолжить
	// false - выйти
	// ИП дадет результат - всегда будет ИП + 1 - следующая комманда, а ИП - текущая комманда
	private boolean scriptProcessCmdAtIp()
	{
		int ip = scriptIp;
		int i;
		// ИП - это указатель текущего выполняемого оператора (комманды)
		scriptIp++;
		switch (scripts[scriptId][ip][0])
		{
		// Opcodes 0, 1 and 3 pass the negated parameter to hit, spendMana and spendGold, the
		// opposite of opcodes 5, 6 and 7, which pass it unchanged.
		case 0:
			Main.chara.hit(-scriptGetParam(1));
			return true;
		case 1:
			Main.chara.spendMana(-scriptGetParam(1));
			return true;
		case 2:
			Main.chara.gainExp(scriptGetParam(1));
			return true;
		case 3:
			Main.chara.spendGold(-scriptGetParam(1));
			return true;
		case 4:
			Main.chara.propsBase[scriptGetParam(1)] += scriptGetParam(2);
			Main.chara.recount();
			return true;
		case 5:
			// When hit reports true, the game switches to menu scene 3 and the script is popped
			// without running its remaining commands.
			if (Main.chara.hit(scriptGetParam(1)))
			{
				Main.gameScreen.setScene(Main.menu, 3);
				scriptFinish();
				return false;
			}
			return true;
		case 6:
			Main.chara.spendMana(scriptGetParam(1));
			return true;
		case 7:
			// Register 0 becomes 1 when spendGold succeeds and 0 otherwise, ready for a following
			// compare.
			scriptReg[0] = Main.chara.spendGold(scriptGetParam(1)) ? 1 : 0;
			return true;
		case 8:
			i = scriptGetParam(1);
			Main.chara.propsBase[i] -= scriptGetParam(2);
			if (Main.chara.propsBase[i] < 1)
				Main.chara.propsBase[i] = 1;	// не уроним до нуля, начальное значение - 1
			Main.chara.recount();
			return true;
		case 9:
			// Opcodes 9 to 12, like every register write below, mask the destination parameter
			// straight to an index instead of decoding it, so the destination is a register
			// whether or not bit 15 is set.
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] = Main.chara.mana;
			return true;
		case 10:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] = Main.chara.life;
			return true;
		case 11:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] = Main.chara.exp;
			return true;
		case 12:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] = Main.chara.gold;
			return true;
		case 13:
			// Opcodes 13, 17, 19 to 22 and 29 read with their first parameter and write to the
			// register named by the second.
			scriptReg[scripts[scriptId][ip][2] & 0x7fff] = Main.chara.propsBase[scriptGetParam(1)];
			return true;
		case 14:
			Main.chara.gold = scriptGetParam(1);
			return true;
		case 15:
			// Flag and event indexes come straight from parameters, so they must stay in range: 0
			// to 127 for flags and below the loaded event count for events.
			scriptFlags[scriptGetParam(1)] += scriptGetParam(2);
			return true;
		case 16:
			scriptFlags[scriptGetParam(1)] -= scriptGetParam(2);
			return true;
		case 17:
			scriptReg[scripts[scriptId][ip][2] & 0x7fff] = scriptFlags[scriptGetParam(1)];
			return true;
		case 18:
			scriptFlags[scriptGetParam(1)] = scriptGetParam(2);
			return true;
		case 19:
			// Opcodes 19 to 26 read and rewrite event records at run time; saveEvents stores these
			// changes.
			scriptReg[scripts[scriptId][ip][2] & 0x7fff] = eventInfo[scriptGetParam(1)][E_CONDITION];
			return true;
		case 20:
			scriptReg[scripts[scriptId][ip][2] & 0x7fff] = eventInfo[scriptGetParam(1)][E_SCRIPT];
			return true;
		case 21:
			scriptReg[scripts[scriptId][ip][2] & 0x7fff] = eventInfo[scriptGetParam(1)][E_TYPE];
			return true;
		case 22:
			scriptReg[scripts[scriptId][ip][2] & 0x7fff] = eventInfo[scriptGetParam(1)][E_DATA];
			return true;
		case 23:
			eventInfo[scriptGetParam(1)][E_CONDITION] = scriptGetParam(2);
			return true;
		case 24:
			eventInfo[scriptGetParam(1)][E_SCRIPT] = scriptGetParam(2);
			return true;
		case 25:
			// Type 3 disables an event, and types 0 to 2 make it an item, monster or script event.
			eventInfo[scriptGetParam(1)][E_TYPE] = scriptGetParam(2);
			return true;
		case 26:
			eventInfo[scriptGetParam(1)][E_DATA] = scriptGetParam(2);
			return true;
		case 27:
			// результат кладем в нулевую переменную
			scriptReg[0] = Main.chara.pickupItem(Item.getItem(scriptGetParam(1))) ? 1 : 0;
			return true;
		case 28:
			scriptReg[0] = Main.chara.countItem(Item.getItem(scriptGetParam(1)), scriptGetParam(2) != 0, true);
			return true;
		case 29:
			scriptReg[scripts[scriptId][ip][2] & 0x7fff] = Main.chara.countItem(Item.getItem(scriptGetParam(1)), true, false);
			return true;
		case 30:
			// Only non-NPC monsters are fought, but the command yields in both cases, leaving the
			// script suspended at its next command until scriptResume is called.
			i = scriptGetParam(1);
			if (!Monster.get(i).isNPC())
			{
				// с NPC не сражаемся
				startFight(i, true);
			}
			return false;
		case 31:
			i = scriptGetParam(1);
			// Target tile coordinates are multiplied by 16 into pixels, and the direction is
			// stored plus one. On the same map the player is only repositioned; otherwise a load
			// of map i is requested.
			Main.chara.setPosX(scriptGetParam(2) * 16);
			Main.chara.setPosY(scriptGetParam(3) * 16);
			Main.chara.setPosDir(scriptGetParam(4) + 1);
			if (i == Main.map.getId())
				Main.chara.setPos();
			else
				Main.gameScreen.requireMapLoad(i);
			return true;
		case 32:
			dialogTitle = Main.get(scriptGetParam(1));
			return true;
		case 33:
			dialogTitle = Monster.get(scriptGetParam(1)).getName();
			return true;
		case 34:
			dialogText = Main.get(scriptGetParam(1));
			return true;
		case 35:
			i = scriptGetParam(1);
			// Answer slots may be filled in any order, and the count grows to the highest slot
			// plus one; dialogAnswers limits slots to 0-3. A nonzero third parameter makes the
			// slot the default chosen with the pound key.
			if (dialogAnswersCount <= i)
				dialogAnswersCount = i + 1;
			dialogAnswers[i] = Main.get(scriptGetParam(2));
			if (scriptGetParam(3) != 0)
				dialogDefaultSelect = i;
			return true;
		case 36:
			// Yields with scriptIp on the next command; dialogHide later writes the chosen answer
			// index to register 0.
			dialogShow();
			return false;
		case 37:
			// Opcodes 37 to 47 do register arithmetic, with the destination register in the first
			// parameter and the operand decoded from the second; division or remainder by zero
			// throws ArithmeticException. For example, 38 with parameters 0x8002 and 5 adds 5 to
			// register 2.
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] = scriptGetParam(2);
			return true;
		case 38:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] += scriptGetParam(2);
			return true;
		case 39:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] -= scriptGetParam(2);
			return true;
		case 40:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] *= scriptGetParam(2);
			return true;
		case 41:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] /= scriptGetParam(2);
			return true;
		case 42:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] %= scriptGetParam(2);
			return true;
		case 43:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] &= scriptGetParam(2);
			return true;
		case 44:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] |= scriptGetParam(2);
			return true;
		case 45:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] <<= scriptGetParam(2);
			return true;
		case 46:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] >>= scriptGetParam(2);
			return true;
		case 47:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] = ~scriptReg[scripts[scriptId][ip][1] & 0x7fff];
			return true;
		case 48:
			// A no-op that marks a jump target for opcodes 49 to 51 and is identified by its
			// parameter.
			return true;
		case 49:
			scriptJumpTo(scriptGetParam(1));
			return true;
		case 50:
		case 51:
			// 0 - ==
			// 1 - !=
			// 2 - >
			// 3 - <
			// 4 - >=
			// 5 - <=
			boolean result;
			// The decoded parameters 1 and 3 are compared with the operator in parameter 2, and an
			// unknown operator gives false. For example, opcode 50 with 0x8000, 2, 10, 7 jumps to
			// label 7 when register 0 is above 10.
			i = scriptGetParam(1);
			int i2 = scriptGetParam(3);
			switch (scriptGetParam(2))
			{
			default:
				result = false;
				break;
			case 0:
				result = i == i2;
				break;
			case 1:
				result = i != i2;
				break;
			case 2:
				result = i > i2;
				break;
			case 3:
				result = i < i2;
				break;
			case 4:
				result = i >= i2;
				break;
			case 5:
				result = i <= i2;
				break;
			}
			
			// Opcode 51 is the negated form and jumps when the comparison fails, including with an
			// unknown operator.
			if (scripts[scriptId][ip][0] == 51)
				result = !result;
			if (result)
				scriptJumpTo(scriptGetParam(4));
			return true;
		case 52:
			// The depth returns to i only when the callee has already been popped, that is, when
			// it ran to its end or ended itself.
			i = scriptStackPtr;
			scriptRun(scriptGetParam(1));
			return scriptStackPtr == i;	// false while the called script waits, e.g. at a dialog
		case 53:
			// Ends the current script early and yields, which hands control back to the loop of
			// the script that called it.
			scriptFinish();
			return false;
		case 54:
			scriptFinish();
			Main.gameScreen.requireMapLoad(-2);
			return false;
		case 56:
			// >> 4 turns pixel positions into tile coordinates, the inverse of the * 16 in opcode
			// 31.
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] = Main.chara.getPosX() >> 4;
			return true;
		case 57:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] = Main.chara.getPosY() >> 4;
			return true;
		case 58:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] = Main.chara.getPosDir();
			return true;
		case 59:
			scriptReg[scripts[scriptId][ip][1] & 0x7fff] = Main.range(scriptGetParam(2), scriptGetParam(3));
			return true;
		case 60:
			// Appends " (", the amount and the short gold label to answer slot parameter 1, so
			// that slot should already hold its text.
			dialogAnswers[scriptGetParam(1)] += new StringBuffer(" (").append(scriptGetParam(2)).append(Main.get(Main.PROP_GOLD_SHORT));
			return true;
		}
		// Opcodes without a case, such as 55, do nothing and execution continues.
		return true;
	}
	
	private void scriptJumpTo(int labelId)
	{
		// Searches from the start for the first opcode 48 whose raw parameter equals labelId. The
		// ip lands on the label itself, which then runs as a no-op; if no label matches, ip is
		// left alone and execution continues after the jump.
		for (int i = 0; i < scripts[scriptId].length; i++)
		{
			if (scripts[scriptId][i][0] != 48)
				continue;
			if (scripts[scriptId][i][1] == labelId)
			{
				scriptIp = i;
				break;
			}
		}
	}

	public void showScene(GameScreen screen, int id) {
		// Scene 1 resets the step timer and switches to scene 0.
		if (id == 1)
		{
			fightTime = 0;
			screen.setScene(this, 0);
		}
	}
	
	public void drawScene(GameScreen screen, Graphics g, int id) {
		int w, h, fh;
		String mn;
		SpriteFont f;
		screen.drawOutline(g);
		// Layout uses percentages of screen height: the player block starts at 16% and the monster
		// block at 42%.
		if (id == 0)
		{
			w = Main.gameScreen.width;
			h = Main.gameScreen.height;
			f = screen.font;
			Chara ch = Main.chara;
			mn = Monster.get(fightMon).getName();
			fh = f.getCharHeight();
			// выведем героя
			f.setCurrentFont(GameScreen.FONT_HI);
			f.textOut(g, 36, (h * 16) / 100, Main.get(Main.MENU_CHARNAME));
			// по xpos = x - 36 - ширина строки, а ширина = ширина экрана - 46
			f.textOut(g, ((w - 36) - (f.getTextWidth(mn))), ((h * 42) / 100) + 4, mn); // Монстр
			f.setCurrentFont(GameScreen.FONT_NORM);
			ch.drawPlayerStanding(g, 10, (h * 16) / 100);
			StringBuffer s = new StringBuffer(Main.get(Main.HEART));	// ХП
			s.append(ch.life);
			s.append("/");
			s.append(ch.lifeMax);
			s.append(" ");
			s.append(Main.get(Main.MANA)); // МНА
			s.append(ch.mana);
			s.append("/");
			s.append(ch.manaMax);
			f.textOut(g, 36, ((h * 16) / 100) + fh, s.toString());
			screen.drawBar(g, 36, ((h * 16) / 100) + (fh * 2), w - 46, 8, ch.life, ch.lifeMax, 0xff0000);
			screen.drawBar(g, 36, ((h * 16) / 100) + 8 + (fh * 2), w - 46, 8, ch.mana, ch.manaMax, 0x0000ff);
			
			// теперь монстра
			Monster.drawMonster(g, w - 32 - 2, (h * 42) / 100, fightMon);
			s = new StringBuffer(Main.get(Main.HEART));	// ХП
			s.append(fightLife);
			s.append("/");
			s.append(Monster.get(fightMon).getLife());
			f.textOut(g, ((w - 36) - (f.getTextWidth(s.toString()))), ((h * 42) / 100) + 4 + fh, s.toString());
			screen.drawBar(g, 10, ((h * 42) / 100) + 4 + (fh * 2), w - 46, 8, fightLife, Monster.get(fightMon).getLife(), 0x00ff00);
			s = null;
			
			// поехали дальше, надо вывести надпись что выбираем и пунктики какие тама операции выбрать можно...
			screen.drawTextCenter(g, Main.get(Main.GAME_FIGHT), -11, -1);
			// While a turn plays out, a step runs at most once every 1000 ms and the status line
			// shows its text; step code 6 hands control back by setting fightSelect to 0.
			if (fightSelect < 0)
			{
				// ход не наш, выполняем следующее действие из последовательности
				if (System.currentTimeMillis() > fightTime + 1000)
				{
					fightPos++;
					if (fightPos < 5)
					{
						fightEvent(fightData[fightPos]);
						fightTime = System.currentTimeMillis();
					}
				}
				if (fightStatus != null)
					screen.drawTextCenter(g, fightStatus, 70, -2);
			} else
			{
				screen.drawTextCenter(g, Main.get(Main.FIGHT_ATKPHYS), 67, fightSelect == 0 ? -3 : -2);
				// The magic option is hidden when the player has no mana, and keyPressed skips
				// over it then.
				if (Main.chara.mana != 0)
					screen.drawTextCenter(g, Main.get(Main.FIGHT_ATKMAG), 74, fightSelect == 1 ? -3 : -2);
				screen.drawTextCenter(g, Main.get(Main.FIGHT_ITEM), 81, fightSelect == 2 ? -3 : -2);
				screen.drawTextCenter(g, Main.get(Main.FIGHT_FLEE), 88, fightSelect == 3 ? -3 : -2);	// атака, магия, защита, бегство
			}
		} else if (id == 2)
		{
			screen.drawTextCenter(g, dialogTitle, -10, -1);
			screen.font.textOutRect(g, 12, 20, screen.width - 24, dialogTextHeight, dialogText);
			
			// Before the answer list is shown, the prompt line shows the only answer on the last
			// page and a "next" label on earlier pages.
			if (dialogTextPos != -1)
				screen.drawTextCenter(g, dialogTextPos == dialogTextLength ? dialogAnswers[0] : Main.get(Main.DIALOG_NEXT), -dialogTextHeight - 28, -3);
			else
			{
				for (int i = 0; i < dialogAnswersCount; i++)
					screen.drawTextCenter(g, dialogAnswers[i], -(dialogTextHeight + 28 + i * Main.gameScreen.font.getCharHeight()), dialogSelect == i ? -3 : -2);
			} 
		}
	}

	public void keyPressed(GameScreen screen, int key, int id) {
		if (id == 0)
		{
			// Keys are ignored while a turn plays out.
			if (fightSelect < 0) return;
			switch (key)
			{
			// пермещаем селектор и правим если действие недоступное
			case GameScreen.K_UP:
			case GameScreen.K_DOWN:
				int k = ((key - GameScreen.K_UP) * 2) - 1;// -1 для K_UP и 1 для K_DOWN
				fightSelect += k;
				// Moving onto magic with zero mana steps once more in the same direction, and the
				// wrap below keeps the range 0 to 3. For example, pressing down from 0 with no
				// mana gives 1 and then 2.
				if (fightSelect == 1 && Main.chara.mana == 0) fightSelect += k;
				
				if (fightSelect < 0) fightSelect = 3;
				if (fightSelect > 3) fightSelect = 0;
				break;
			// выбираем действие
			case GameScreen.K_FIRE:
				if (fightSelect == 1 && Main.chara.mana == 0) break;
				// генерируем последовательность действий хода
				if (getFirstAttacker())
				{
					fightData[0] = 7 + fightSelect;
					fightData[1] = fightSelect;
					fightData[2] = 11;
					fightData[3] = 4;
				} else
				{
					fightData[0] = 11;
					fightData[1] = 4;
					fightData[2] = 7 + fightSelect;
					fightData[3] = fightSelect;
				}
				fightData[4] = 6;
				// fightPos -1 with fightTime 0 makes drawScene run step 0 on its next frame.
				fightTime = 0;
				fightSelect = -1;
				fightPos = -1;
				break;
			}
		} else if (id == 2)
		{
			// Fire advances the page or closes the dialog, up and down wrap through the answers,
			// and pound jumps to the default answer and advances.
			if (key == GameScreen.K_FIRE)
				dialogNextSubScreen();
			else
			if (key == GameScreen.K_UP || key == GameScreen.K_DOWN)
			{
				int k = ((key - GameScreen.K_UP) * 2) - 1;// -1 для K_UP и 1 для K_DOWN
				dialogSelect += k;
				if (dialogSelect < 0)
					dialogSelect = dialogAnswersCount - 1;
				if (dialogSelect >= dialogAnswersCount)
					dialogSelect = 0;
			} else
			if (key == GameScreen.K_POUND && dialogDefaultSelect != -1)
			{
				dialogSelect = dialogDefaultSelect;
				dialogNextSubScreen();
			}
		}
	}

	// eventId - очередное действие из последовательности хода
	private void fightEvent(int eventId)
	{
		switch (eventId)
		{
		// атака физическая
		case 0:
			// A killing blow replaces the next step with 5, so the fight ends a second later
			// instead of letting the other side act. Attacks sit only at positions 1 and 3, so the
			// write stays inside fightData, replacing end-of-turn code 6 when it falls on the last
			// slot.
			if (playerAttack(true))
				fightData[fightPos + 1] = 5;
			break;
		// атака магическая
		case 1:
			if (playerAttack(false))
				fightData[fightPos + 1] = 5;
			break;
		// защита
		case 2:
			Main.chara.show(false, true);
			break;
		// убежать
		case 3:
			// Fleeing ends the fight without touching fightLife, so there is no event change or
			// experience unless the monster is already at zero.
			endFight();
			break;
		// атака монстра
		case 4:
			if (monsterAttack())
				fightData[fightPos + 1] = 5;
			break;
		// конец боя
		case 5:
			endFight();
			break;
		// конец хода
		case 6:
			fightStatus = null;
			// Setting fightSelect back to 0 returns to input with the first option selected.
			fightSelect = 0;
			break;
		// строки статуса
		case 7:
			fightStatus = Main.get(Main.FIGHT_ACT_PLAYATK);
			break;
		case 8:
			fightStatus = Main.get(Main.FIGHT_ACT_PLAYMAG);
			break;
		case 9:
			fightStatus = Main.get(Main.FIGHT_ACT_ITEM);
			break;
		case 10:
			fightStatus = Main.get(Main.FIGHT_ACT_FLEE);
			break;
		case 11:
			fightStatus = Main.get(Main.FIGHT_ACT_MONSTERATK);
			break;
		}
	}
	
	private int getCth(int astr, int ddef, int bonus)
	{
		// Hit chance in percent is 50, plus 5 per point of attack over defense, plus the bonus,
		// clamped to 5..95. For example, 7 against 4 with no bonus gives 65, and 20 against 0
		// gives 150, clamped to 95.
		int cth = bonus + ((astr - ddef) * 5) + 50;
		if (cth > 95) cth = 95;
		if (cth < 5) cth = 5;
		return cth;
	}
	
	private boolean getFirstAttacker()
	{
		Chara ch = Main.chara;
		// чей ход берем по скорости
		int a = getCth(ch.speed, Monster.get(fightMon).getSpeed(), 0);
		// The player acts first when the roll does not exceed the speed-based chance.
		int v = Main.range(1, 100);
		return v <= a;
	}
	
	// завершит бой
	private void endFight()
	{
		Chara ch = Main.chara;
		ch.frameReset = true;
		fightStatus = null;
		
		// Event changes and experience need the player alive and the monster at zero; fights
		// started by opcode 30 have no event to change.
		if (ch.life > 0 && fightLife == 0)
		{
			if (fightEvent != -1)
			{
				// монстр убит: событие отключаем или превращаем в выпавший предмет
				if (Monster.get(fightMon).getItem() == -1)
					eventInfo[fightEvent][E_TYPE] = ET_DISABLED;
				else
				{
					// A monster with a drop becomes an item event that fires on entering the tile
					// and has no script.
					eventInfo[fightEvent][E_TYPE] = ET_ITEM;
					eventInfo[fightEvent][E_DATA] = Monster.get(fightMon).getItem();
					eventInfo[fightEvent][E_SCRIPT] = 65535;
					eventInfo[fightEvent][E_CONDITION] = EC_ENTER;
				}
			}
		}
		// Life 0 leads to menu scene 3, otherwise play returns to game screen scene 0; experience
		// is granted after the scene switch.
		if (ch.life == 0)
			Main.gameScreen.setScene(Main.menu, 3);
		else
			Main.gameScreen.setScene(Main.gameScreen, 0);
		// монстер проигрывает, то опыт за него возьмем
		if (ch.life > 0 && fightLife == 0)
			ch.gainExp(Monster.get(fightMon).getExp());
	}
	
	// атака монстра, вернет true, если персонаж погиб
	private boolean monsterAttack()
	{
		Chara ch = Main.chara;
		Monster m = Monster.get(fightMon);
		if (m.getFighter() == Monster.MF_PHYS)
		{
			// ближний бой
			int a = getCth(m.getStr(), ch.physdef, 0);
			int v = Main.range(1, 100);
			fightStatus = "";
			if (a < v)
			{
				fightStatus += Main.get(Main.FIGHT_STAT_MISSED);
				return false;
			}
			a = Main.range(m.getDmgMin(), m.getDmgMax());
			fightStatus += new StringBuffer(Main.get(Main.FIGHT_STAT_HIT)).append(a).append(Main.get(Main.HEART)).toString();
			return ch.hit(a);
		} else
		{
			// магическая атака
			int a = Main.range(m.getDmgMin(), m.getDmgMax()) - ch.magdef;
			if (a < 1)
			{
				fightStatus = Main.get(Main.FIGHT_STAT_MISSED);
				return false;
			}
			fightStatus = new StringBuffer(Main.get(Main.FIGHT_STAT_HIT)).append(a).append(Main.get(Main.HEART)).toString();
			return ch.hit(a);
		}
	}
	
	// если вернет тру - значит мы его прикончили =]
	// true - физическая, false - магическая
	private boolean playerAttack(boolean phys)
	{
		Chara ch = Main.chara;
		Monster m = Monster.get(fightMon);
		if (phys)
		{
			int a = getCth(ch.props[Chara.P_STR], m.getDefPhys(), ch.cth);
			int v = Main.range(1, 100);
			fightStatus = "";
			if (a < v)
			{
				fightStatus += Main.get(Main.FIGHT_STAT_MISSED);
				return false;
			}
			// Damage is a roll in dmg[4]..dmg[5] less the monster's magic defense, floored at 0,
			// plus a roll in dmg[0]..dmg[1]. For example, rolls of 3 and 6 against defense 5 give
			// 0 + 6 = 6.
			a = Main.range(ch.dmg[4], ch.dmg[5]) - m.getDefMag();
			if (a < 0) a = 0;
			a += Main.range(ch.dmg[0], ch.dmg[1]);
			fightLife -= a;
			fightStatus += new StringBuffer(Main.get(Main.FIGHT_STAT_HIT)).append(a).append(Main.get(Main.HEART)).toString();
			// Life is clamped at 0 so that the fightLife == 0 check in endFight matches a kill.
			if (fightLife < 0) fightLife = 0;
			return fightLife == 0;
			
		} else
		{
			int a = Main.range(ch.dmg[2], ch.dmg[3]) - m.getDefMag();
			if (a < 1)
			{
				fightStatus = Main.get(Main.FIGHT_STAT_MISSED);
				return false;
			}
			// урон ограничен запасом маны, на каждые 2 единицы урона тратится 1 мана
			if (a > ch.mana * 2)
				a = ch.mana * 2;
			// For example, a roll of 7 with 3 mana is capped at 6 and spends (6 + 1) / 2 = 3,
			// while with 10 mana it stays 7 and spends 4. The dmg[4]..dmg[5] bonus is added after
			// the cost, so it uses no mana.
			ch.spendMana((a + 1) / 2);
			a += Main.range(ch.dmg[4], ch.dmg[5]);
			fightLife -= a;
			fightStatus = new StringBuffer(Main.get(Main.FIGHT_STAT_HIT)).append(a).append(Main.get(Main.HEART)).toString();
			if (fightLife < 0) fightLife = 0;
			return fightLife == 0;
		}
	}

	private void dialogNextSubScreen()
	{
		// While paged text remains, one more page is prepared; otherwise the dialog closes.
		if (dialogTextPos != -1 && dialogTextPos != dialogTextLength)
		{
			// вывести текст диалога
			if (dialogAnswersCount == 0)
			{
				dialogAnswersCount = 1;
				dialogAnswers[0] = Main.get(Main.DIALOG_FINISH);
				dialogDefaultSelect = 0;
			}
			// Drops the characters shown on the previous page; on the first call
			// dialogTextPosBlock is 0 and the whole text stays.
			dialogText = dialogText.substring(dialogTextPosBlock);
			// Space left for text is the screen height minus 38 pixels and one line per answer.
			dialogTextHeight = Main.gameScreen.height - 38 - (dialogAnswersCount * Main.gameScreen.font.getCharHeight());
			// With several answers there is no paging: the rest of the text is drawn in one
			// clipped box and the answer list shows at once.
			if (dialogAnswersCount == 1)
			{
				// With null graphics, textOutRect's result is used as the number of characters
				// that fit. For example, with 100 characters of which 60 fit, dialogTextPos
				// becomes 60; the next call keeps the last 40, and if they fit, dialogTextPos
				// reaches 100, the last page.
				dialogTextPosBlock = Main.gameScreen.font.textOutRect(null, 12, 20, Main.gameScreen.width - 24, dialogTextHeight, dialogText);
				if (dialogTextPosBlock > dialogText.length()) dialogTextPosBlock = dialogText.length();
				dialogTextPos += dialogTextPosBlock;
			} else
				dialogTextPos = -1;
		} else
			// выйти из диалога
			dialogHide();
	}
	
	private void dialogShow()
	{
		// Switches to scene 2 first, then resets paging and builds the first page.
		Main.gameScreen.setScene(this, 2);
		dialogTextPos = 0;
		dialogTextPosBlock = 0;
		dialogTextLength = dialogText.length();
		dialogSelect = 0;
		dialogNextSubScreen();
	}
	
	private void dialogHide()
	{
		// Hands the chosen answer index to the waiting script through register 0, then clears the
		// answers so the next dialog starts empty; a dialog closed from its single-answer page
		// reports 0.
		scriptReg[0] = dialogSelect;
		Main.gameScreen.setScene(Main.gameScreen, 0);
		dialogText = "";
		dialogAnswersCount = 0;
		dialogSelect = 0;
		dialogDefaultSelect = -1;
	}
}
