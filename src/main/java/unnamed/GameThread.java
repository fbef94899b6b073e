/*
 * Runs the game on its own thread: run shows a splash screen, then runMainMenu loops over the main
 * menu, building a fresh Game for a new game or rebuilding one from the record store for a saved
 * one, before calling EventPump.run. Key presses go through handleKey, which dispatches on the
 * static inputState to one handler per mode. Handlers append ChangeEvents to an AeList, and
 * endTurn applies that list to the current map and the renderer and merges it into
 * Renderer.mapCache under the player's position key. After the player's action, handleKey fires
 * the events of the player's cell, lets visible creatures act, and checks for death or the
 * game-ending event. All state is static and shared, including the Game, the input mode, the
 * ranged target and the help flags that saveGame writes and loadSavedGame reads back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameThread extends Thread {
	/**
	 * Seeded from the clock, so each run rolls a different sequence; roll is its only user here.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * saveGame writes these five flags as booleans in a fixed order (armour, manual, combat,
	 * inventory, weapons), and loadSavedGame reads them back in that same order, so the two must
	 * change together.
	 */
	public static boolean seenManual = false, seenInventoryHelp = false, seenCombatHelp = false, seenWeaponsHelp = false, seenArmourHelp = false;
	/**
	 * Each constant shares the first value 33 and differs in the second; toKey() turns one into a
	 * resource name that is loaded as "/" + key. The second values are not consecutive: 17 and 34
	 * are skipped.
	 */
	public final static Location keyNone = new Location((short)33, (short)0, (byte)0, (byte)0);
	public final static Location keyMove = new Location((short)33, (short)1, (byte)0, (byte)0);
	public final static Location keyWait = new Location((short)33, (short)2, (byte)0, (byte)0);
	public final static Location keyOpen = new Location((short)33, (short)3, (byte)0, (byte)0);
	public final static Location keyClose = new Location((short)33, (short)4, (byte)0, (byte)0);
	public final static Location keyTake = new Location((short)33, (short)5, (byte)0, (byte)0);
	public final static Location keyUse = new Location((short)33, (short)6, (byte)0, (byte)0);
	public final static Location keyDrop = new Location((short)33, (short)7, (byte)0, (byte)0);
	public final static Location keyLook = new Location((short)33, (short)8, (byte)0, (byte)0);
	public final static Location keyTalk = new Location((short)33, (short)9, (byte)0, (byte)0);
	public final static Location keyEat = new Location((short)33, (short)10, (byte)0, (byte)0);
	public final static Location keyDrink = new Location((short)33, (short)11, (byte)0, (byte)0);
	public final static Location keyRead = new Location((short)33, (short)12, (byte)0, (byte)0);
	public final static Location keyPush = new Location((short)33, (short)13, (byte)0, (byte)0);
	public final static Location keyPull = new Location((short)33, (short)14, (byte)0, (byte)0);
	public final static Location keyEnter = new Location((short)33, (short)15, (byte)0, (byte)0);
	public final static Location keyLeave = new Location((short)33, (short)16, (byte)0, (byte)0);
	public final static Location keyAttack = new Location((short)33, (short)18, (byte)0, (byte)0);
	public final static Location keyDefend = new Location((short)33, (short)19, (byte)0, (byte)0);
	public final static Location keyRest = new Location((short)33, (short)20, (byte)0, (byte)0);
	public final static Location keyWake = new Location((short)33, (short)21, (byte)0, (byte)0);
	public final static Location keyTitle = new Location((short)33, (short)22, (byte)0, (byte)0);
	public final static Location keyLogo = new Location((short)33, (short)23, (byte)0, (byte)0);
	public final static Location keyBanner = new Location((short)33, (short)24, (byte)0, (byte)0);
	public final static Location keyIcon = new Location((short)33, (short)25, (byte)0, (byte)0);
	public final static Location keyFont = new Location((short)33, (short)26, (byte)0, (byte)0);
	public final static Location keySound = new Location((short)33, (short)27, (byte)0, (byte)0);
	public final static Location keyMusic = new Location((short)33, (short)28, (byte)0, (byte)0);
	public final static Location keyMap = new Location((short)33, (short)29, (byte)0, (byte)0);
	public final static Location keyScript = new Location((short)33, (short)30, (byte)0, (byte)0);
	public final static Location keyCursor = new Location((short)33, (short)31, (byte)0, (byte)0);
	public final static Location keyLevel = new Location((short)33, (short)32, (byte)0, (byte)0);
	public final static Location keyStart = new Location((short)33, (short)33, (byte)0, (byte)0);
	public final static Location keyEnd = new Location((short)33, (short)35, (byte)0, (byte)0);
	public final static Location keyManual = new Location((short)33, (short)36, (byte)0, (byte)0);
	public final static Location keyData = new Location((short)33, (short)37, (byte)0, (byte)0);
	public final static Location keyMidi = new Location((short)33, (short)38, (byte)0, (byte)0);
	/**
	 * Used only to call notifyDestroyed when the player picks Exit game.
	 */
	private static MIDlet midlet = null;
	/**
	 * Holds the current music Player so stopMusic can stop and release it; null while nothing
	 * plays.
	 */
	private static Player player = null;
	public static Game game;
	/**
	 * Set by loadLevel; supplies the prologue, the epilogue, the start position and the credits
	 * text.
	 */
	private static Adventure story = null;

	/**
	 * Sums count dice with sides faces each, every die giving 1..sides. For example, roll(2, 6)
	 * yields 2..12. The sum is a byte, so totals above 127 wrap to negative values. A count of
	 * zero or less returns 0, and sides must be positive for nextInt.
	 */
	public static byte roll(int count, int sides) {
		byte sum = 0;
		for (byte i = 0; i < count;) {
			sum += (byte)(random.nextInt(sides) + 1);
			i++;
		}
		return sum;
	}

	/**
	 * Read by handleUseWithKey, which looks for events only when this is non-null, and by
	 * openActionMenu.
	 */
	public static Item useWithItem = null;
	/**
	 * Index into game.player.targets, with -1 meaning no target; handleRangedKey resets it to -1
	 * after each shot.
	 */
	public static byte selectedTarget = -1;
	// Current input mode; selects the key handler used by handleKey
	public static int inputState = -1;
	/**
	 * Created in the constructor; all drawing goes into its buffer graphics and appears after
	 * repaint.
	 */
	private static GameCanvas canvas;

	/**
	 * Swallows InterruptedException, so a pause can end early without the caller knowing.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Loads the MIDI resource named by keyMidi and starts it. IO and media failures are ignored
	 * and leave the game silent. A new Player replaces the field, which stopMusic later clears.
	 */
	private static void playMusic() {
		try {
			player = Manager.createPlayer(new Object().getClass().getResourceAsStream("/" + GameThread.keyMidi.toKey()), "audio/midi");
			player.start();
		} catch (IOException ex) {
		} catch (MediaException ex) {
		}
	}

	/**
	 * Does nothing when no Player exists; otherwise stops, closes and clears it, so the next
	 * playMusic builds a fresh Player.
	 */
	private static void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
			player.close();
			player = null;
		}
	}

	/**
	 * Shows the canvas at once; it must be built before the thread starts, because run and every
	 * handler draw on it.
	 */
	public GameThread(Display display, MIDlet dlet) {
		canvas = new GameCanvas();
		display.setCurrent(canvas);
		midlet = dlet;
	}

	/**
	 * Loops until Exit game is chosen. Each pass repaints the backdrop and the credits, so
	 * returning from a game or from the manual shows a clean menu. Music starts once here and is
	 * stopped just before play begins.
	 */
	private static void runMainMenu() throws Exception {
		playMusic();
		while (true) {
			String[] itemNames = {"Manual", "Journey onward", "New game", "Exit game"};
			String[] itemDescs = {"Read the manual", "Continue saved game", "Starts a new game", "Exits the game"};
			String[] credits = TextTable.credits;
			// Collects the height of the credit lines, each plus a 4-pixel gap, to place the menu
			// below them. If font 1 lines are 12 pixels high and font 0 lines are 10, y ends at
			// 1+16+14+16+16 = 63.
			int y = 1;
			Graphics g = canvas.getBufferGraphics();
			Image wake = Renderer.getSprite(GameThread.keyWake);
			canvas.getBufferGraphics().setColor(134, 156, 73);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			g.drawImage(wake, (canvas.getWidth() - wake.getWidth()) / 2, (canvas.getHeight() - wake.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			TextRenderer.drawText(credits[0], (byte)1, (byte)1, canvas, 0, y);
			y += TextRenderer.getLineHeight((byte)1) + 4;
			TextRenderer.drawText(credits[1], (byte)0, (byte)1, canvas, 0, y);
			y += TextRenderer.getLineHeight((byte)0) + 4;
			TextRenderer.drawText(credits[2], (byte)1, (byte)1, canvas, 0, y);
			y += TextRenderer.getLineHeight((byte)1) + 4;
			TextRenderer.drawText(credits[3], (byte)1, (byte)1, canvas, 0, y);
			y += TextRenderer.getLineHeight((byte)1) + 4;
			// The fifth credit line sits on the bottom edge, 3 pixels in, independent of y.
			TextRenderer.drawText(credits[4], (byte)0, (byte)0, canvas, 3, canvas.getHeight() - TextRenderer.getLineHeight((byte)0));
			canvas.repaint();
			String choice = Menu.showAt((byte)1, -1, y, canvas, "Main Menu", itemNames, itemDescs);
			// The comparison is by reference, so it matches only when Menu.showAt hands back one
			// of the array's own String objects.
			if (choice == "Manual") {
				MessageBox.show(canvas, TextTable.createManual());
			} else if (choice == "New game") {
				// The Game must exist before loadLevel, because the ObjectReader built there is
				// given the game. TextTable data is loaded first.
				game = new Game(-1, -1, -1, -1);
				Renderer.init(canvas);
				loadGameData();
				loadLevel(GameThread.keyManual.toKey());
				g.setColor(0);
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.repaint();
				sleep(500L);
				HelpSection prologue = new HelpSection("Prolog");
				prologue.addPage(new String[] {"", story.getProlog()});
				MessageBox.show(canvas, prologue);
				// Places the player at the story's start, loads the map for that position key,
				// resets the viewport and puts the player unit on its tile before the first full
				// redraw.
				game.setPlayerPos(story.start);
				Renderer.setMap(game);
				Renderer.currentMap = GameDataLoader.loadData(game.getPlayerPos().toKeyString(), game);
				Renderer.resetViewport();
				Renderer.currentMap.getTile(game.getPlayerPos().subX, game.getPlayerPos().subY).unit = game.player;
				Renderer.redraw(true);
				AeList cmds = new AeList();
				// Fires the starting cell's events once, as handleKey does after each move, and
				// applies them through endTurn.
				triggerCell(cmds, game.getPlayerPos().subX, game.getPlayerPos().subY);
				endTurn(cmds);
				inputState = 0;
				updateVisibility();
				// Equips the last and the second-to-last entries of the loaded item list.
				game.player.equip((Item)GameDataLoader.getItems().getAt((short)(GameDataLoader.getItems().size - 1)));
				game.player.equip((Item)GameDataLoader.getItems().getAt((short)(GameDataLoader.getItems().size - 2)));
				stopMusic();
				// run is called directly, so the menu resumes only after it returns;
				// Renderer.reset then clears the renderer for the next pass.
				new EventPump((short)800, 0, 1500).run((byte)0);
				Renderer.reset();
			} else if (choice == "Journey onward") {
				Renderer.init(canvas);
				// Returns null when the record store holds no records; then only the renderer is
				// reset and the menu shows again.
				ObjectMap changes = loadSavedGame(1);
				if (changes != null) {
					String playerKey = game.getPlayerPos().toKeyString();
					Renderer.currentMap = GameDataLoader.loadData(playerKey, game);
					Renderer.currentMap.getTile(game.getPlayerPos().subX, game.getPlayerPos().subY).unit = game.player;
					// Replays the saved changes on every other map without drawing; the player's
					// own map is handled below, once the viewport is set.
					for (byte i = 0; i < changes.size(); i++) {
						String key = (String)changes.getKey(i);
						if (!key.equals(playerKey)) {
							AeList cmds = (AeList)changes.getValue(i);
							GameMap map = GameDataLoader.loadData(key, game);
							map.applyCommands(cmds, false);
						}
					}
					// Replaces mapCache with the loaded changes, so later endTurn calls merge onto
					// them and saveGame writes them out again.
					Renderer.mapCache = changes;
					// The current map's saved list is applied to both the map and the renderer
					// after the viewport reset, and then the view is redrawn.
					AeList cmds = (AeList)Renderer.mapCache.get(playerKey);
					Renderer.resetViewport();
					Renderer.currentMap.applyCommands(cmds, false);
					Renderer.applyChanges(cmds, false);
					updateVisibility();
					Renderer.redraw(true);
					inputState = 0;
					stopMusic();
					new EventPump((short)800, 0, 1500).run((byte)0);
				}
				Renderer.reset();
			} else if (choice == "Exit game") {
				// Returning ends runMainMenu and then run, which finishes the thread.
				midlet.notifyDestroyed();
				return;
			}
		}
	}

	/**
	 * Fills TextTable from the resource named by keyData; both new and loaded games call it before
	 * loadLevel.
	 */
	private static void loadGameData() throws IOException {
		String resName = "/" + GameThread.keyData.toKey();
		DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(resName));
		TextTable.load(in);
		in.close();
	}

	/**
	 * Reads one stream holding, in order, the adventure, items, map, NPCs, action groups and image
	 * index. The sections follow each other, so this order has to match the resource. Each loader
	 * gets the same mapping and reader.
	 */
	private static void loadLevel(String name) throws IOException {
		String resName = "/" + name;
		DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(resName));
		ObjectReader reader = new ObjectReader(game);
		story = ObjectReader.readAdventure(in, reader);
		ObjectMap mapping = new ObjectMap();
		GameDataLoader.loadItems(in, mapping, reader);
		GameDataLoader.loadMap(in, mapping, reader);
		GameDataLoader.loadNpcs(in, mapping, reader);
		GameDataLoader.loadActionGroups(in, mapping, reader);
		GameDataLoader.loadImageIndex(in, reader);
		in.close();
	}

	/**
	 * Returns true when play should go back to the main menu: after the end event, after the
	 * player dies, or when a handler returns true (the Main menu choice). A turn proceeds as
	 * follows: the handler fills cmds, endTurn applies them, cell events chain, then creatures
	 * act.
	 */
	public static boolean handleKey(int key) throws Exception {
		AeList cmds = new AeList();
		boolean result;
		// States: 0 move, 1 inspect, 2 watch, 3 use, 4 melee, 5 use with, 6 ranged.
		switch (inputState) {
			case 5 :
				result = handleUseWithKey(key, cmds);
				break;
			case 4 :
				result = handleMeleeKey(key, cmds);
				break;
			case 6 :
				result = handleRangedKey(key);
				break;
			case 0 :
				result = handleMoveKey(key, cmds);
				break;
			case 2 :
				result = handleWatchKey(key, cmds);
				break;
			case 1 :
				result = handleInspectKey(key, cmds);
				break;
			case 3 :
				result = handleUseKey(key, cmds);
				break;
			default :
				throw new RuntimeException("Could not handle input-state " + inputState);
		}
		// Handlers add ChangeEvent.EMPTY when an action should use up a turn without changing
		// anything, so cmds is non-empty here and creatures get to act. An empty list means no
		// turn passed.
		boolean findTargets = cmds.size > 0;
		endTurn(cmds);
		// Repeats while the last batch is non-empty and hasPrimary holds. Each pass rebuilds cmds
		// from the player's current cell events and applies them, so chained cell events run
		// within one key press.
		while (cmds.size > 0 && cmds.hasPrimary()) {
			cmds.clear();
			triggerCell(cmds, game.getPlayerPos().subX, game.getPlayerPos().subY);
			if (cmds.size > 0) {
				endTurn(cmds);
				for (short i = 0; i < cmds.size; i++) {
					ChangeEvent cmd = (ChangeEvent)cmds.getAt(i);
					// Event type 14 ends the game
					if (cmd.type == 14) {
						// Plays music, shows the epilogue on a black screen, then the credits,
						// resets the renderer and returns true before any creature acts.
						playMusic();
						canvas.getBufferGraphics().setColor(0, 0, 0);
						canvas.getBufferGraphics().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
						canvas.repaint();
						sleep(500L);
						HelpSection epilog = new HelpSection("Gerettet");
						epilog.addPage(new String[] {"", story.getEpilog()});
						MessageBox.show(canvas, epilog);
						sleep(500L);
						canvas.getBufferGraphics().setColor(0, 0, 0);
						canvas.getBufferGraphics().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
						canvas.repaint();
						Renderer.showCredits(story);
						Renderer.reset();
						return true;
					}
				}
			}
		}
		if (findTargets) {
			cmds.clear();
			// Each snapshot other than the player's own gets to act. Each creature's commands are
			// applied and cleared at once, so later creatures act on a map that already holds
			// earlier creatures' changes.
			ObjectList snapshots = Renderer.currentMap.findTargetsFor(game.getPlayerPos().mainX, game.getPlayerPos().mainY, -1);
			for (short i = 0; i < snapshots.size; i++) {
				StateSnapshot snapshot = (StateSnapshot)snapshots.getAt(i);
				if (snapshot.actor != game.player) {
					((Creature)snapshot.actor).act(snapshot, cmds);
					if (cmds.size > 0) {
						endTurn(cmds);
						cmds.clear();
					}
				}
			}
		}
		// Checked after the creatures act, so a hit from any of them this turn ends the game.
		if (game.player.health <= 0) {
			Renderer.showDialog("Lev died. " + "<br> Be more careful " + "the next time.", "");
			return true;
		}
		// Repaints the player's tile in move mode, so any marker drawn by another mode is
		// replaced.
		if (inputState == 0) {
			Renderer.drawTileAt(game.getPlayerPos().subX, game.getPlayerPos().subY);
		}
		return result;
	}

	/**
	 * Keys 4 and 6 cycle selectedTarget through -1..size-1 with wraparound. With three targets, 6
	 * gives -1,0,1,2,-1 and 4 gives -1,2,1,0,-1. With no targets both keys leave -1.
	 */
	private static boolean handleRangedKey(int keyCode) throws Exception {
		AeList cmds = new AeList();
		// Filled by updateVisibility, which adds only creatures with a clear path to the player.
		ObjectList targets = game.player.targets;
		if (keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM4) {
			if (keyCode == Canvas.KEY_NUM6) {
				selectedTarget++;
				if (selectedTarget >= targets.size) {
					selectedTarget = (byte)-1;
				}
			} else {
				selectedTarget--;
				if (selectedTarget < (byte)-1) {
					selectedTarget = (byte)(targets.size - 1);
				}
			}
			// Repaints the selected target's tile, or the player's tile when no target is
			// selected.
			if (selectedTarget != (byte)-1) {
				StateSnapshot target = (StateSnapshot)targets.getAt(selectedTarget);
				Renderer.drawTileAt(target.point.subX, target.point.subY);
			} else {
				Renderer.drawTileAt(game.getPlayerPos().subX, game.getPlayerPos().subY);
			}
		} else if (keyCode == Canvas.KEY_NUM5) {
			if (selectedTarget == (byte)-1) {
				// With no target selected, key 5 opens the action menu instead of firing.
				return openActionMenu(cmds);
			} else {
				StateSnapshot target = (StateSnapshot)targets.getAt(selectedTarget);
				// The shot's commands go into this local list and are applied here by endTurn.
				// handleKey's own list stays empty, so creatures do not get a turn from this path.
				String message = Item.resolveHit(game.player, target.actor, cmds, (byte)4);
				Renderer.showMessage(message, game.player.position.subX, game.player.position.subY, target.point.subX, target.point.subY);
				endTurn(cmds);
				sleep(350L);
				Renderer.drawTileAt(game.getPlayerPos().subX, game.getPlayerPos().subY);
				selectedTarget = (byte)-1;
				inputState = 0;
			}
		}
		return false;
	}

	/**
	 * Applies cmds to the map first and then to the renderer, and recomputes visibility only when
	 * there were changes. The player's position is read after applying, and its key picks the
	 * mapCache list that gets the merge; the list is created on first use.
	 */
	public static void endTurn(AeList cmds) throws Exception {
		Renderer.currentMap.applyCommands(cmds, false);
		Renderer.applyChanges(cmds, true);
		if (cmds.size > 0) {
			updateVisibility();
		}
		String pos = game.getPlayerPos().toKeyString();
		AeList cache = (AeList)Renderer.mapCache.get(pos);
		if (cache == null) {
			cache = new AeList();
			Renderer.mapCache.put(pos, cache);
		}
		cache.mergeFrom(cmds);
	}

	/**
	 * A direction key attacks whatever unit stands in the next cell and always returns to move
	 * mode. resolveHit's commands go into cmds, so handleKey applies them and creatures act. Other
	 * keys, except 5, keep melee mode.
	 */
	private static boolean handleMeleeKey(int key, AeList cmds) throws Exception {
		short[] cellPos = GameCanvas.offsetPosition(game.getPlayerPos().subX, game.getPlayerPos().subY, key);
		if (GameCanvas.isGameKey(key)) {
			inputState = 0;
			Character target = Renderer.currentMap.getTile(cellPos[0], cellPos[1]).unit;
			if (target != null) {
				String text = Item.resolveHit(game.player, target, cmds, (byte)3);
				Renderer.showSpeech(text, game.getPlayerPos().subX, game.getPlayerPos().subY, cellPos[0], cellPos[1]);
			}
		} else if (key == Canvas.KEY_NUM5) {
			return openActionMenu(cmds);
		}
		return false;
	}

	/**
	 * Maps the chosen label to an input mode and returns true only for Main menu. Save writes slot
	 * 1. A label matching none of the branches leaves inputState unchanged.
	 */
	private static boolean openActionMenu(AeList cmds) throws Exception {
		String[] items = {"Use", "Inspect", "Watch", "Inventory...", "Save", "Main menu", "Cancel"};
		String[] itemsDesc = {"Uses an item", "Gives more infos", "Look around freely", "Opens the inventory", "Saves the game", "Back to the main menu", "Exit Menu"};
		String sel = Menu.show(canvas, "What now...", items, itemsDesc);
		if (sel == "Use") {
			inputState = 3;
		} else if (sel == "Inspect") {
			inputState = 1;
		} else if (sel == "Watch") {
			inputState = 2;
		} else if (sel == "Use with...") {
			if (useWithItem == null) {
				inputState = 0;
				return false;
			}
			inputState = 5;
		} else if (sel == "Inventory...") {
			inputState = 0;
			sel = InventoryScreen.showInventory(canvas, game.getPlayerPos().subX, game.getPlayerPos().subY, Renderer.currentMap.getTile(game.getPlayerPos().subX, game.getPlayerPos().subY));
			if (sel == "Use with...") {
				inputState = 5;
			} else {
				// Closing the inventory without choosing Use with... still uses up a turn.
				cmds.addMerged(ChangeEvent.EMPTY);
			}
		} else if (sel == "Save") {
			saveGame(1);
			inputState = 0;
		} else if (sel == "Main menu") {
			inputState = 0;
			return true;
		} else if (sel == "Cancel") {
			inputState = 0;
		}
		return false;
	}

	/**
	 * Runs the category-1 events of every part's owner on the tile. Each owner's list goes through
	 * useEvents separately, so one owner may show its own menu.
	 */
	private static void triggerCell(AeList cmds, int x, int y) throws Exception {
		Equipment cell = Renderer.currentMap.getTile(x, y);
		ItemPart[] parts = cell.parts;
		for (byte i = 0; i < parts.length; i++) {
			Room room = parts[i].owner;
			ObjectList events = room.getEventsAt((byte)1);
			useEvents(events, cmds, x, y);
		}
	}

	/**
	 * Counts the satisfied events of category 1 and category 0. A menu is shown when any
	 * category-0 event is satisfied, or when two or more category-1 events are. Otherwise every
	 * event whose execute returns true emits commands. For example, two satisfied category-1
	 * events and no category-0 event give a menu with three entries, Cancel last.
	 */
	private static void useEvents(ObjectList events, AeList cmds, int x, int y) throws Exception {
		if (events.size != 0) {
			short enterCount = 0;
			short useCount = 0;
			for (short i = 0; i < events.size; i++) {
				Event event = (Event)events.getAt(i);
				if (event.category == 1 && event.condition.allSatisfied()) {
					enterCount++;
				} else if (event.category == 0 && event.condition.allSatisfied()) {
					useCount++;
				}
			}
			// Because && binds tighter than ||, this reads as: useCount != 0, or enterCount is at
			// least 2.
			if (useCount != 0 || enterCount != 1 && enterCount != 0) {
				String[] names = new String[useCount + enterCount + 1];
				short idx = 0;
				for (short i = 0; i < events.size; i++) {
					Event event = (Event)events.getAt(i);
					if (event.category != 2 && event.condition.allSatisfied()) {
						names[idx] = event.getText();
						idx++;
					}
				}
				names[names.length - 1] = "Cancel";
				String selectedName = Menu.show(canvas, "What now...", names, names);
				Renderer.redraw(false);
				// Matches the chosen label against each event's text by reference; each match
				// whose execute returns true emits commands at (x, y).
				if (selectedName != "Cancel") {
					for (byte i = 0; i < events.size; i++) {
						Event event = (Event)events.getAt(i);
						if (event.getText() == selectedName && event.execute(game)) {
							event.emitCommands(cmds, x, y);
						}
					}
				}
				// Category-2 events run after the choice, whether or not Cancel was picked.
				applyEvents((byte)2, events, cmds, x, y);
			} else {
				// Nothing to choose from: run every applicable event
				applyEvents((byte)-1, events, cmds, x, y);
			}
		} else {
			return;
		}
	}

	/**
	 * A type of -1 accepts every category. execute acts as a gate: commands are emitted only when
	 * it returns true.
	 */
	private static void applyEvents(byte type, ObjectList events, AeList cmds, int x, int y) throws Exception {
		for (short i = 0; i < events.size; i++) {
			Event event = (Event)events.getAt(i);
			if (event.category == type || type == (byte)-1) {
				if (event.execute(game)) {
					event.emitCommands(cmds, x, y);
				}
			}
		}
	}

	/**
	 * Writes the following layout: five help flags; the player's four position shorts and health;
	 * one short per equipment slot, holding an index into the item list or -1; the inventory count
	 * and item indices; then, for each mapCache entry, its key, its command count and each
	 * command. game.loadPlayer and ChangeEvent(in, type) read this back, so the layouts must stay
	 * in step.
	 */
	private static void saveGame(int slot) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(seenArmourHelp);
		out.writeBoolean(seenManual);
		out.writeBoolean(seenCombatHelp);
		out.writeBoolean(seenInventoryHelp);
		out.writeBoolean(seenWeaponsHelp);
		Character player = game.player;
		Rect pos = player.position;
		out.writeShort(pos.mainX);
		out.writeShort(pos.mainY);
		out.writeShort(pos.subX);
		out.writeShort(pos.subY);
		out.writeShort(player.health);
		for (short i = 0; i < Character.slotIds.length; i++) {
			Item item = player.getEquipped((short)Character.slotIds[i]);
			if (item != null) {
				out.writeShort(GameDataLoader.getItems().indexOf(item));
			} else {
				out.writeShort(-1);
			}
		}
		ObjectList inventory = player.inventory;
		out.writeShort(inventory.size);
		for (short i = 0; i < inventory.size; i++) {
			out.writeShort(GameDataLoader.getItems().indexOf(inventory.getAt(i)));
		}
		ObjectMap maps = Renderer.mapCache;
		out.writeShort(maps.size());
		for (short i = 0; i < maps.size(); i++) {
			out.writeUTF((String)maps.getKey(i));
			AeList cmds = (AeList)maps.getValue(i);
			out.writeShort(cmds.size);
			for (short j = 0; j < cmds.size; j++) {
				ChangeEvent cmd = (ChangeEvent)cmds.getAt(j);
				out.writeByte(cmd.type);
				out.writeShort(cmd.position.mainX);
				out.writeShort(cmd.position.mainY);
				out.writeShort(cmd.position.subX);
				out.writeShort(cmd.position.subY);
				out.writeShort(GameDataLoader.getMapParts().indexOf(cmd.target));
				// Each command type adds its own fields after the common header. An unknown type
				// throws before the record store is touched, so the previous save stays as it was.
				switch (cmd.type) {
					case 3 : {
						out.writeShort(cmd.index);
						break;
					}
					case 9 :
					case 8 : {
						out.writeShort(cmd.questIndex);
						break;
					}
					case 13 : {
						out.writeShort(cmd.groupId);
						break;
					}
					case 11 : {
						out.writeShort(cmd.groupId);
						break;
					}
					case 2 : {
						out.writeByte(cmd.subtype);
						break;
					}
					case 4 : {
						out.writeShort(cmd.index);
						break;
					}
					case 5 : {
						out.writeShort(cmd.groupId);
						out.writeShort(cmd.anchorX);
						out.writeShort(cmd.anchorY);
						out.writeByte(cmd.amount);
						out.writeByte(cmd.subtype);
						break;
					}
					case 6 : {
						out.writeShort(cmd.groupId);
						out.writeByte(cmd.stackCount);
						break;
					}
					case 15 : {
						out.writeShort(cmd.groupId);
						out.writeByte(cmd.amount);
						break;
					}
					default : {
						throw new RuntimeException("Could not interpret " + "changeEvent-type " + cmd.type);
					}
				}
			}
		}
		byte[] data = bytes.toByteArray();
		RecordStore rs = RecordStore.openRecordStore("SavedGames.sav", true);
		// Record IDs start at 1, so one existing record is enough for setRecord with slot 1.
		while (rs.getNumRecords() < 1) {
			rs.addRecord(null, 0, 0);
		}
		rs.setRecord(slot, data, 0, data.length);
		out.close();
		rs.closeRecordStore();
	}

	/**
	 * Opens the tile's loose items if any. Otherwise it opens the first container part. A
	 * container whose state differs from maxLevel is reported locked and nothing opens.
	 */
	private static boolean handlePickKey(int key, AeList cmds) throws Exception {
		// Mode is reset first, so every exit leaves the player in move mode.
		inputState = 0;
		if (GameCanvas.isGameKey(key)) {
			// Marks the attempt as a spent turn, even when nothing turns out to be there.
			cmds.addMerged(ChangeEvent.EMPTY);
			short[] cellPos = GameCanvas.offsetPosition(game.getPlayerPos().subX, game.getPlayerPos().subY, key);
			Attachable containerTarget = null;
			Equipment cell = Renderer.currentMap.getTile(cellPos[0], cellPos[1]);
			if (cell.getAttached().size > 0) {
				containerTarget = cell;
			} else {
				ItemPart[] parts = cell.parts;
				for (int i = 0; i < parts.length && containerTarget == null; i++) {
					ItemPart part = parts[i];
					if (part.owner.isContainer) {
						Room room = part.owner;
						// A container whose state differs from maxLevel stops the search at once,
						// even if a later part would open.
						if (room.state != room.maxLevel) {
							Renderer.showDialog("Locked.", "");
							return false;
						}
						containerTarget = room;
					}
				}
			}
			if (containerTarget != null) {
				String str = InventoryScreen.showInventory(canvas, cellPos[0], cellPos[1], containerTarget);
				if (str == "Use with...") {
					inputState = 5;
				} else {
					inputState = 0;
				}
			} else {
				Renderer.showDialog("There is nothing to pick up.", "");
			}
		} else {
			inputState = 0;
		}
		return false;
	}

	/**
	 * Builds one page from each part owner's name for its current state, then each attached item's
	 * name and details, separated by break markup. Empty names are skipped, and an empty result
	 * shows a fallback line. A direction key uses up a turn, and any key returns to move mode.
	 */
	private static boolean handleInspectKey(int key, AeList cmds) throws Exception {
		if (GameCanvas.isGameKey(key)) {
			cmds.addMerged(ChangeEvent.EMPTY);
			short[] cellPos = GameCanvas.offsetPosition(game.getPlayerPos().subX, game.getPlayerPos().subY, key);
			Equipment cell = Renderer.currentMap.getTile(cellPos[0], cellPos[1]);
			ItemPart[] parts = cell.parts;
			HelpSection section = new HelpSection("");
			StringBuffer text = new StringBuffer();
			for (byte i = 0; i < parts.length; i++) {
				String str = parts[i].owner.getName(parts[i].owner.state);
				if (str.length() > 0) {
					if (text.length() > 0) {
						text.append(" <br> <br> ");
					}
					text.append(str);
				}
			}
			ObjectList items = cell.getAttached();
			for (byte i = 0; i < items.size; i++) {
				if (text.length() > 0) {
					text.append(" <br> <br> ");
				}
				Item item = (Item)items.getAt(i);
				text.append(item.getName());
				text.append(" <br> ");
				text.append(item.getDetails());
			}
			if (text.length() > 0) {
				section.addPage(new String[] {"", text.toString()});
			} else {
				section.addPage(new String[] {"", "You see nothing special."});
			}
			MessageBox.show(canvas, section);
		}
		inputState = 0;
		return false;
	}

	/**
	 * Moves the camera one cell per direction key, without using up a turn. dx and dy are old
	 * minus new, so a step from (5,5) to (6,5) passes dx = -1 to scrollBy. Key 0 waits one turn,
	 * and key 5 recentres on the player and leaves watch mode.
	 */
	private static boolean handleWatchKey(int key, AeList cmds) throws IOException {
		if (GameCanvas.isGameKey(key)) {
			short[] newPos = GameCanvas.offsetPosition(Renderer.cameraX, Renderer.cameraY, key);
			int dx = Renderer.cameraX - newPos[0];
			int dy = Renderer.cameraY - newPos[1];
			Renderer.cameraX = newPos[0];
			Renderer.cameraY = newPos[1];
			Renderer.scrollBy(dx, dy, false);
		} else if (key == Canvas.KEY_NUM0) {
			cmds.addMerged(ChangeEvent.EMPTY);
		} else if (key == Canvas.KEY_NUM5) {
			Renderer.setCamera(game.getPlayerPos().subX, game.getPlayerPos().subY);
			inputState = 0;
		}
		return false;
	}

	/**
	 * With no unit in the next cell, the category-0 events of all parts are tried first, then
	 * container parts, then loose items. With a unit, its category-0 effects run through
	 * useEvents. Key 5 opens the action menu and key 0 cancels.
	 */
	private static boolean handleUseKey(int key, AeList cmds) throws Exception {
		short[] newPos = GameCanvas.offsetPosition(game.getPlayerPos().subX, game.getPlayerPos().subY, key);
		if (GameCanvas.isGameKey(key)) {
			inputState = 0;
			// The cast requires any unit found here to be a Creature.
			Creature target = (Creature)Renderer.currentMap.getTile(newPos[0], newPos[1]).unit;
			if (target == null) {
				boolean wasUsed = false;
				ItemPart[] parts = Renderer.currentMap.getTile(newPos[0], newPos[1]).parts;
				ObjectList events = new ObjectList();
				for (int i = 0; i < parts.length; i++) {
					events.addAll(parts[i].owner.getEventsAt((byte)0));
				}
				if (events.size > 0) {
					useEvents(events, cmds, newPos[0], newPos[1]);
					wasUsed = true;
				} else {
					for (int i = 0; i < parts.length; i++) {
						if (parts[i] != null && parts[i].owner.isContainer) {
							handlePickKey(key, cmds);
							wasUsed = true;
						}
					}
				}
				// Loose items are opened only when neither events nor containers were found.
				if (!wasUsed && Renderer.currentMap.getTile(newPos[0], newPos[1]).count() > 0) {
					handlePickKey(key, cmds);
					wasUsed = true;
				}
				if (!wasUsed) {
					Renderer.showDialog("There is nothing to use.", "");
				}
				return false;
			}
			ObjectList effects = target.getEffects((byte)0);
			if (effects.size > 0) {
				useEvents(effects, cmds, newPos[0], newPos[1]);
			}
		} else if (key == Canvas.KEY_NUM5) {
			return openActionMenu(cmds);
		} else if (key == Canvas.KEY_NUM0) {
			inputState = 0;
		}
		return false;
	}

	/**
	 * Looks, on every part of the next cell, for category-2 events tied to useWithItem and runs
	 * them through useEvents. Any key leaves use-with mode.
	 */
	private static boolean handleUseWithKey(int key, AeList cmds) throws Exception {
		if (GameCanvas.isGameKey(key)) {
			inputState = 0;
			boolean wasUsed = false;
			if (useWithItem != null) {
				short[] cellPos = GameCanvas.offsetPosition(game.getPlayerPos().subX, game.getPlayerPos().subY, key);
				ItemPart[] parts = Renderer.currentMap.getTile(cellPos[0], cellPos[1]).parts;
				for (byte i = 0; i < parts.length; i++) {
					ObjectList events = parts[i].owner.findEvents((byte)2, useWithItem);
					if (events.size > 0) {
						useEvents(events, cmds, cellPos[0], cellPos[1]);
						wasUsed = true;
					}
				}
			}
			if (!wasUsed) {
				Renderer.showDialog("There is nothing to use.", "");
			}
		} else {
			inputState = 0;
		}
		return false;
	}

	/**
	 * Returns null when the store holds no records; otherwise it returns each saved map key with
	 * its command list. The help flags are read first, in saveGame's order. The game data and the
	 * level are reloaded into a new Game before game.loadPlayer, because saveGame wrote equipment
	 * and inventory as indices into the loaded item list.
	 */
	private static ObjectMap loadSavedGame(int slot) throws Exception {
		ObjectMap changes = null;
		RecordStore rs = RecordStore.openRecordStore("SavedGames.sav", true);
		if (rs.getNumRecords() == 0) {
			rs.closeRecordStore();
			return changes;
		}
		ByteArrayInputStream bytes = new ByteArrayInputStream(rs.getRecord(slot));
		rs.closeRecordStore();
		DataInputStream in = new DataInputStream(bytes);
		changes = new ObjectMap();
		seenArmourHelp = in.readBoolean();
		seenManual = in.readBoolean();
		seenCombatHelp = in.readBoolean();
		seenInventoryHelp = in.readBoolean();
		seenWeaponsHelp = in.readBoolean();
		loadGameData();
		game = new Game(-1, -1, -1, -1);
		loadLevel(GameThread.keyManual.toKey());
		game.loadPlayer(in);
		Renderer.setMap(game);
		short numMaps = in.readShort();
		for (int i = 0; i < numMaps; i++) {
			String key = in.readUTF();
			short numEvents = in.readShort();
			AeList cmds = new AeList();
			for (int j = 0; j < numEvents; j++) {
				byte type = in.readByte();
				ChangeEvent cmd = new ChangeEvent(in, type);
				cmds.addMerged(cmd);
			}
			changes.put(key, cmds);
		}
		return changes;
	}

	/**
	 * A direction key only queues a type-1 move command carrying the direction index; endTurn
	 * applies it. A blocked or out-of-bounds step adds nothing, so no turn passes. Key 5 picks a
	 * mode: melee when nearestTargetDistance is 1, ranged when the target is farther and the item
	 * in slot 4 has kind 2, use otherwise. For example, a distance of 3 with such an item gives
	 * mode 6.
	 */
	private static boolean handleMoveKey(int key, AeList cmds) throws Exception {
		if (GameCanvas.isGameKey(key)) {
			short[] newPos = GameCanvas.offsetPosition(game.getPlayerPos().subX, game.getPlayerPos().subY, key);
			if (isInside(newPos[0], newPos[1])) {
				// The player leaves the current tile
				Renderer.currentMap.getTile(game.getPlayerPos().subX, game.getPlayerPos().subY).unit = null;
				cmds.addMerged(new ChangeEvent((byte)1, newPos[0], newPos[1], null, GameCanvas.keyToIndex(key)));
			}
		} else if (key == Canvas.KEY_POUND) {
			String command = InventoryScreen.showInventory(canvas, game.getPlayerPos().subX, game.getPlayerPos().subY, Renderer.currentMap.getTile(game.getPlayerPos().subX, game.getPlayerPos().subY));
			if (command == "Use with...") {
				inputState = 5;
			} else {
				inputState = 0;
			}
		} else if (key == Canvas.KEY_NUM5) {
			if (game.player.nearestTargetDistance() == 1) {
				inputState = 4;
			} else if ((game.player.nearestTargetDistance() > 1) && (game.player.getEquipped((short)4) != null) && (game.player.getEquipped((short)4).kind == 2)) {
				inputState = 6;
			} else {
				inputState = 3;
			}
		} else if (key == Canvas.KEY_STAR) {
			inputState = 1;
		}
		return false;
	}

	/**
	 * Checks the map bounds before getTile, so out-of-range cells never reach the tile lookup.
	 */
	private static boolean isInside(int px, int py) {
		if (px < 0 || py < 0 || px >= Renderer.currentMap.width || py >= Renderer.currentMap.height) {
			return false;
		}
		return Renderer.currentMap.getTile(px, py).isWalkable();
	}

	/**
	 * Rebuilds the player's target list and the target list of each creature found. Only creatures
	 * with a clear path become targets, and they get the player as their own target. A full redraw
	 * happens when the list changes between empty and non-empty.
	 */
	private static void updateVisibility() throws Exception {
		short oldTargetCount = game.player.targets.size;
		ObjectList targets = Renderer.currentMap.findTargetsFor(game.getPlayerPos().mainX, game.getPlayerPos().mainY, 1);
		game.player.targets.clear();
		for (short i = 0; i < targets.size; i++) {
			StateSnapshot target = (StateSnapshot)targets.getAt(i);
			target.actor.targets.clear();
			if (Creature.isPathClear(game.getPlayerPos().subX, game.getPlayerPos().subY, target.point.subX, target.point.subY)) {
				target.actor.targets.add(new StateSnapshot(game.player, new Rect(game.getPlayerPos())));
				game.player.targets.add(target.copy());
				// seenCombatHelp is saved with the game, so the combat help appears once per save.
				if (!seenCombatHelp) {
					Renderer.redraw(false);
					seenCombatHelp = true;
					HelpSection combatHelp = new HelpSection("");
					combatHelp.addPage(TextTable.getCombatHelp());
					MessageBox.show(canvas, combatHelp);
					Renderer.redraw(false);
				}
			}
		}
		if (oldTargetCount == 0 && game.player.targets.size != 0
				|| oldTargetCount != 0 && game.player.targets.size == 0) {
			Renderer.redraw(false);
		}
	}

	/**
	 * Draws three images centred on white, separated by gaps of a third of the free height,
	 * clamped to 0..10. For example, with height 208 and images of 40, 60 and 50 pixels, the gap
	 * is min(58/3, 10) = 10. The logo then goes at y=10, the title at 60 and the banner at 130.
	 */
	public final void run() {
		try {
			Graphics g = canvas.getBufferGraphics();
			g.setColor(16777215);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			Image title = Renderer.createImageSafe("/" + GameThread.keyTitle.toKey());
			Image logo = Renderer.createImageSafe("/" + GameThread.keyTake.toKey());
			Image banner = Renderer.createImageSafe("/" + GameThread.keyClose.toKey());
			int gap = (canvas.getHeight()
					- title.getHeight() - logo.getHeight()
					- banner.getHeight()) / 3;
			if (gap < 0) {
				gap = 0;
			} else if (gap > 10) {
				gap = 10;
			}
			g.drawImage(logo, (canvas.getWidth() - logo.getWidth()) / 2, gap, Graphics.TOP | Graphics.LEFT);
			g.drawImage(title, (canvas.getWidth() - title.getWidth()) / 2, gap + logo.getHeight() + gap, Graphics.TOP | Graphics.LEFT);
			g.drawImage(banner, (canvas.getWidth() - banner.getWidth()) / 2, gap + logo.getHeight() + gap + title.getHeight() + gap, Graphics.TOP | Graphics.LEFT);
			canvas.repaint();
			sleep(2500L);
			runMainMenu();
		} catch (Throwable ex) {
			ex.printStackTrace();
			Graphics g = canvas.getBufferGraphics();
			g.setColor(16777215);
			try {
				int y = 10;
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				g.setColor(0);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString("An exception occured!", 0, y, Graphics.TOP | Graphics.LEFT);
				y = y + TextRenderer.getLineHeight((byte)0);
				g.drawString(ex.toString(), 0, y, Graphics.TOP | Graphics.LEFT);
				y = y + TextRenderer.getLineHeight((byte)0);
				canvas.repaint();
				sleep(5000L);
			} catch (Exception inner) {
			}
		}
	}
}
