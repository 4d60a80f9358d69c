package z;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import z.playw.pang.LinkEntry;
import z.playw.pang.Mid;

public final class GameState extends Canvas
{
	public static TileRenderer screen = null;
	public static TileMap screen2 = null;
	public static Spawner player;
	public static Vector items;
	public static Vector effects2 = null;
	public static Images[] colorSprites = null;
	public static Images cursor = null;
	public static Images achievementsSprite = null;
	public static Images background2 = null;
	public static Images hero = null;
	public static Images bgSprite = null;
	public static Images blocksSprite = null;
	public static Images frameSprite = null;
	public static Images hud = null;
	public static Images arrow = null;
	public static Images layerTitle = null;
	public static Images button = null;
	public static Images tutorialSprite = null;

	public static int menuIndex = 0;
	public static int difficulty = 1;
	public static int lives;
	public static int frameIndex;
	public static int[] bonusWeights;
	public static byte state = -1;
	public static byte previousState = -1;
	public static int currentState = 0;
	public static boolean firstRun = false;
	public static byte subState = 0;
	public static String[] strings = null;
	public static final byte[] checkpointIndexes = {1, 3, 7, 11, 15, 17, 18};
	public static final byte[] cellStates = new byte[18];
	public static int tick = 0;
	public static int counter = 0;
	public static int cellProgress = 0;
	public static boolean cleared = false;
	public static boolean finished = false;
	public static int score = 0;
	public static int animationTick = 0;
	public static int elapsed = 0;
	public static byte lastSoundKey = -1;
	// menu music
	public static byte menuMusic;
	// game music
	public static byte gameMusic;
	public static byte alternateMenu;
	public static byte deadMusic;
	public static boolean[] flags = new boolean[6];
	public static Image kingImage = null;
	public static int mapOverlayWidth;
	public static int mapOverlayHeight;
	public static Image cellImageOff = null;
	public static Image cellImageOn = null;
	public static Image bigImage = null;
	public static Image cursorImage = null;
	public static int cameraX;
	public static int cameraY;
	public static int cursorX;
	public static int cursorY;
	public static Images backdrop = null;
	public static Overlay dialog = null;
	public static Image[] logoImages = null;
	public static Image[] icons = null;
	public static TextLayout[] fonts = null;
	public static int mode;
	public static int[][] bestTimes = (int[][]) null;
	public static int levelRows;
	public static int frameCount;
	public static int frameTime;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static T9InputBuffer input;
	public static boolean inTurn;
	public static char[] saveNameChars;
	public static byte endReason;
	public static byte leftSoftKeyMode;
	public static byte nextFlag;
	public static int stageIndex;
	public static boolean saved;
	public static short[][] levelLayouts;
	public static short[] levelTiles;
	public static int[] stateStack;
	public static int menuCursor;
	public static Image[] bgImages;
	public static int[] popupBounds;
	public static int loadStep;
	public static int loadTotal;
	public static boolean loading;
	public static int offsetX;
	public static int fpsCounter;
	public static int comboCount;
	public static int comboBest;
	public static int heartbeat;
	public static int backTarget;
	public static int delayCounter;
	public static LinkEntry[] menuItems;
	public static int menuSelected;
	private static Board highscores;
	public int level2;
	public static boolean endless;
	public static boolean gameOver;
	public static boolean running;

	private void loadMenuResources()
	{
		loadData(4);
		loading = true;
		loadTotal = 10 + 6;
		loadStep = 0;
		tickRepaint();
		loadUiBars();
		tickRepaint();
		if (logoImages == null)
		{
			logoImages = new Image[2];
			logoImages[0] = ResourceLoader.getInstance().loadImage("logo.png");
		}
		loadSounds();
		if (Mid.language == -1)
		{
			Mid.language = 0;
			firstRun = true;
		}
		loadLanguage(Mid.language, true);
		backdrop = new Images(ResourceLoader.getInstance().loadSheet("mbg", false), 0, 1, true, false);
		tickRepaint();
		loadStep = loadTotal;
		tickRepaint();
		highscores = new Board();
		loading = false;
	}

	private static void freeMenuResources()
	{
		backdrop = null;
		fonts = null;
		background2 = null;
		kingImage = null;
		cellImageOff = null;
		cellImageOn = null;
		bigImage = null;
		cursorImage = null;
		System.gc();
	}

	private final void loadSounds()
	{
		Audio.getInstance();
		menuMusic = Audio.load("menu.mid");
		tickRepaint();
		Audio.getInstance();
		gameMusic = Audio.load("game.mid");
		Audio.getInstance();
		alternateMenu = Audio.load("MenuConfirm.mid");
		tickRepaint();
		Audio.getInstance();
		deadMusic = Audio.load("dead.mid");
		tickRepaint();
	}

	private void loadSplash()
	{
		loading = true;
		loadStep = 0;
		loadTotal = 5;
		tickRepaint();
		loadData(1);
		tickRepaint();
		loadData(0);
		tickRepaint();
		loadData(2);
		tickRepaint();
		loadData(3);
		tickRepaint();

		bgImages = new Image[2];
		bgImages[0] = ResourceLoader.getInstance().loadImage("splash.png");

		tickRepaint();
		loading = false;
	}

	private static void freeSplash()
	{
		bgImages = null;
	}

	private static void loadEmptyScreen()
	{
		loading = true;
		loadStep = 0;
		loadTotal = 1 + 1;
		loading = false;
	}

	private void loadWinScreen()
	{
		loading = true;
		loadStep = 0;
		loadTotal = 2;
		icons = new Image[2];
		icons[0] = ResourceLoader.getInstance().loadImage("win.png");
		tickRepaint();
		loading = false;
	}

	private static void freeWinScreen()
	{
		icons = null;
	}

	private void loadTutorial()
	{
		loading = true;
		loadStep = 0;
		loadTotal = 1;
		tutorialSprite = new Images(ResourceLoader.getInstance().loadSheet("tuto_", false), 0, 1, true, false, "tuto_");
		tickRepaint();
		loading = false;
	}

	private static void freeTutorial()
	{
		tutorialSprite = null;
	}

	private void loadLevelSprites()
	{
		loading = true;
		loadStep = 0;
		loadTotal = 1 + 1;
		tickRepaint();
		hud = new Images(ResourceLoader.getInstance().loadSheet(GameData.spriteNames[difficulty], false), 0, 1, true, false, GameData.spriteNames[difficulty]);
		hud.setFrame(0);
		tickRepaint();
		layerTitle = new Images(ResourceLoader.getInstance().loadSheet("spiral", false), 0, 1, true, false);
		tickRepaint();
		loading = false;
	}

	private static void freeLevelSprites()
	{
		hud = null;
		arrow = null;
		layerTitle = null;
	}

	private void loadMoreGames()
	{
		int menuIcon = 0;
		int menuType = Mid.openedInGame ? Mid.onlineEnabled ? 2 : 9 : Mid.openedOnExit ? 7 : 6;
		if (Mid.onlineEnabled)
		{
			menuIcon = 5;
		}
		setScene(currentState, (byte) menuIcon, (byte) menuType, 0, true, false);
		int fixedItems = 1;
		int count = Mid.entryCount + fixedItems;
		loading = true;
		loadStep = 0;
		loadTotal = 2 + 1;
		if (Mid.multipleEntries)
		{
			loadTotal += count - 1;
		}
		tickRepaint();
		sleepBriefly();
		menuItems = new LinkEntry[count];
		menuItems[count - 1] = new LinkEntry();
		menuItems[count - 1].title = strings[12];
		if (!Mid.onlineEnabled)
		{
			menuItems[count - 1].text = replaceToken(strings[13], "$MGINFOURL", Mid.infoUrl);
		}
		else
		{
			menuItems[count - 1].text = Mid.chargeMode.equals("off") ? strings[15] : strings[14];
			if (!Mid.skipNotice)
			{
				menuItems[count - 1].text += strings[16];
			}
			menuItems[count - 1].text += strings[17];
		}
		menuItems[count - 1].url = Mid.infoUrl;
		tickRepaint();
		for (int idx = 0; idx < count - 1; idx++)
		{
			menuItems[idx] = Mid.getEntry(idx);
			tickRepaint();
		}
		dialog = null;
		dialog = new Overlay(160, 124, 320, 158, false);
		menuSelected = 0;
		sleepBriefly();
		tickRepaint();
		loading = false;
	}

	private static void sleepBriefly()
	{
		try
		{
			Thread.sleep(250L);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private static int[] newFilledArray(int n, int val)
	{
		int[] a = new int[n];
		for (int i = 0; i < a.length; i++)
		{
			a[i] = val;
		}
		return a;
	}

	public static void setScene(int state, byte subState, byte fade, int mode, boolean playMusic, boolean saveState)
	{
		endReason = 0;
		input.clear();
		clearSlots();
		if (state == 0)
		{
			menuCursor = -1;
		}
		if (saveState)
		{
			pushScene();
		}
		GameState.currentState = state;
		leftSoftKeyMode = subState;
		nextFlag = fade;
		stageIndex = mode;
		saved = playMusic;
		if (mode != 5 && state >= 0)
		{
			buildLayout(mode, playMusic);
			setupMenu(mode);
		}
	}

	private static void setupMenu(int mode)
	{
		if (mode == 5)
		{
			levelTiles = null;
			Board.mode = mode;
			return;
		}

		if (mode == 7)
		{
			Board.setup(mode, popupBounds, newFilledArray(levelTiles.length, fonts[3].height), 4, 1, 0, 0, 0);
		}
		else if (mode == 10)
		{
			Board.setup(mode, popupBounds, newFilledArray(levelTiles.length, fonts[2].height), 0, 1, 0, 0, 0);
		}
		else if (mode == 12)
		{
			Board.setup(mode, popupBounds, newFilledArray(levelTiles.length, 18), 2, 1, 0, 0, 0);
		}
		else if (mode == 8)
		{
			Board.setup(mode, popupBounds, newFilledArray(levelTiles.length, 41), 4, 0, 1, 0, 0);
		}
		else if (mode == 13 || mode == 14)
		{
			Board.setup(mode, popupBounds, newFilledArray(levelTiles.length, 60), 4, 0, 1, 0, 0);
		}
		else if (mode == 11)
		{
			Board.setup(mode, popupBounds, newFilledArray(levelTiles.length, 30), 4, 0, 1, 0, 0);
		}
		else if (mode == 4)
		{
			Board.setup(mode, popupBounds, newFilledArray(levelTiles.length, 158), 4, 0, 0, 0, 0);
			int firstActive = -1;
			int si = 0;

			// find the first cell whose state is 1
			while (si < 18)
			{
				if (cellStates[si] == 1)
				{
					firstActive = si;
					si = 18;
				}
				si++;
			}

			int focusIndex;
			if (firstActive != -1)
			{
				Board.topIndex = firstActive;
				Board.anchorIndex = firstActive;
				focusIndex = firstActive;
			}
			else
			{
				focusIndex = 17;
			}
			Board.select(focusIndex);
			cameraX = 0;
			cameraY = 0;
			cursorX = -1;
			cursorY = -1;
		}
		else if (mode == 3)
		{
			Board.setup(mode, popupBounds, newFilledArray(levelTiles.length, fonts[2].height), 4, 0, 1, 0, 0);
		}
		else
		{
			Board.setup(mode, popupBounds, newFilledArray(levelTiles.length, fonts[2].height), 4, 1, 0, 0, 0);
		}
	}

	private static void buildLayout(int sceneType, boolean buildPopupPath)
	{
		if (sceneType == 3)
		{
			levelTiles = new short[bestTimes[mode].length];
		}
		else if (GameState.currentState == 8)
		{
			int cpIdx = (GameState.endless || GameState.gameOver) ? (checkpointIndexes.length - 1) : cellProgress;
			levelTiles = new short[checkpointIndexes[cpIdx] + 1];
			int si = 0;

			while (si < levelTiles.length - 1)
			{
				levelTiles[si] = (short) (86 + si * 2 + 0);
				si++;
			}
			levelTiles[levelTiles.length - 1] = 68;
		}
		else if (GameState.currentState == 10)
		{
			levelTiles = new short[13];
			int si = 0;

			while (si < levelTiles.length)
			{
				levelTiles[si] = (short) (186 + si);
				si++;
			}
		}
		else if (GameState.currentState == 14)
		{
			levelTiles = new short[11];
			int si = 0;

			while (si < levelTiles.length)
			{
				levelTiles[si] = (short) (171 + si);
				si++;
			}
		}
		else if (GameState.currentState == 11)
		{
			levelTiles = new short[9];
			int si = 0;

			while (si < levelTiles.length)
			{
				levelTiles[si] = (short) (142 + si);
				si++;
			}
		}
		else if (GameState.currentState == 12)
		{
			levelTiles = new short[12];
			int si = 0;

			while (si < levelTiles.length)
			{
				levelTiles[si] = (short) (152 + si);
				si++;
			}
		}
		else if (GameState.currentState == 19)
		{
			levelTiles = new short[8];
			int si = 0;

			while (si < levelTiles.length)
			{
				levelTiles[si] = (short) (235 + si);
				si++;
			}
		}
		else if (GameState.currentState == 20)
		{
			levelTiles = new short[4];
			int si = 0;

			while (si < levelTiles.length)
			{
				levelTiles[si] = (short) (248 + si);
				si++;
			}
		}
		else if (GameState.currentState == 21)
		{
			levelTiles = new short[10];
			int si = 0;

			while (si < levelTiles.length)
			{
				levelTiles[si] = (short) (48 + si);
				si++;
			}
		}
		else
		{
			levelTiles = levelLayouts[GameState.currentState];
		}

		// popupBounds holds x, y, width and height
		switch (GameState.currentState)
		{
			case 0:
				popupBounds[0] = 0;
				popupBounds[1] = -2 + logoImages[frameIndex].getHeight();
				popupBounds[2] = 320;
				popupBounds[3] = 135;
				break;
			case 8:
				popupBounds[0] = 0;
				popupBounds[1] = 0;
				popupBounds[2] = 320;
				popupBounds[3] = 228 + (fonts[3].height << 1);
				break;
			case 14:
				popupBounds[0] = 0;
				popupBounds[1] = 60;
				popupBounds[2] = 320;
				popupBounds[3] = 120;
				break;
			case 17:
				popupBounds[0] = 16;
				popupBounds[1] = 45;
				popupBounds[2] = 288;
				popupBounds[3] = 122;
				break;
			default:
				popupBounds[0] = 0;
				popupBounds[1] = 52;
				popupBounds[2] = 320;
				popupBounds[3] = 135;
				break;
		}

		if (buildPopupPath)
		{
			GameState.dialog = null;
			GameState.dialog = GameState.currentState == 8 ? new Overlay(160, 120, GameState.mapOverlayWidth, GameState.mapOverlayHeight, false) : new Overlay(GameState.popupBounds[0] + (GameState.popupBounds[2] >> 1), GameState.popupBounds[1] + (GameState.popupBounds[3] >> 1), GameState.popupBounds[2], GameState.popupBounds[3], false);
		}
	}

	// each saved scene takes six slots of stateStack
	private static void pushScene()
	{
		if (GameState.menuCursor >= 10)
		{
			return;
		}
		GameState.menuCursor++;
		int slot = GameState.menuCursor * 6;
		GameState.stateStack[slot] = GameState.currentState;
		slot++;
		GameState.stateStack[slot] = Board.mode;
		slot++;
		GameState.stateStack[slot] = GameState.leftSoftKeyMode;
		slot++;
		GameState.stateStack[slot] = GameState.nextFlag;
		slot++;
		GameState.stateStack[slot] = Board.selected;
		slot++;
		GameState.stateStack[slot] = GameState.saved ? 1 : 0;
	}

	private static void popScene()
	{
		int slot = GameState.menuCursor * 6;
		GameState.currentState = GameState.stateStack[slot];
		slot++;
		final int menuMode = GameState.stateStack[slot];
		slot++;
		final byte softKeyMode = (byte) GameState.stateStack[slot];
		slot++;
		final byte next = (byte) GameState.stateStack[slot];
		slot++;
		final int selected = GameState.stateStack[slot];
		slot++;
		final int wasSaved = GameState.stateStack[slot];
		GameState.menuCursor--;
		setScene(GameState.currentState, softKeyMode, next, menuMode, wasSaved != 0, false);
		Board.select(selected);
		clearSlots();
	}

	private static void setFlag(final byte n)
	{
		GameState.flags[n] = true;
	}

	public static void stopAllSounds()
	{
		Audio.getInstance();
		Audio.stopAll();
		for (int i = 0; i < 6; i++)
		{
			GameState.flags[i] = false;
		}
	}

	public static void resumeSounds()
	{
		if (Mid.soundEnabled)
		{
			Audio.getInstance();
			Audio.stopAll();
			int i = 0;
			while (i < 6)
			{
				if (GameState.flags[i])
				{
					Audio.getInstance().play(i, true);
				}
				i++;
			}
		}
	}

	public static void playSound(byte note, boolean stopOthers, boolean forceStart, boolean preloadNote)
	{
		if(!Mid.soundEnabled)
		{
			return;
		}
		try
		{
			if(note == GameState.lastSoundKey)
			{
				return;
			}
			if(forceStart)
			{
				GameState.setFlag(note);
			}
			if(stopOthers)
			{
				Audio.getInstance();
				Audio.stopAll();
			}
			if(preloadNote)
			{
				Audio.getInstance();
				Audio.prefetch(note);
			}
			Audio.getInstance().play(note, forceStart);
		}
		catch(final Exception e)
		{
			return;
		}
	}

	public final void keyPressed(final int n)
	{
		if(!GameState.loading && GameState.inTurn)
		{
			GameState.input.pressKey(n);
		}
	}

	public final void keyReleased(final int n)
	{
		if(!GameState.loading && GameState.inTurn)
		{
			GameState.input.pressAltKey(n);
		}
	}

	// process input from the queue
	private void processInput()
	{
		if(GameState.input == null || !GameState.inTurn || GameState.loading)
		{
			return;
		}
		while(GameState.input.hasPending)
		{
			final char key = GameState.input.nextChar();
			switch(GameState.input.mode)
			{
				case 0:
					if(shouldIgnoreKey(key))
					{
						return;
					}
					this.handleGameKey(key);
					break;
				case 1:
					this.handleCharInput(key);
					break;
				default:
					continue;
			}
			GameState.input.mode = -100;
		}
	}

	public final void handleCharInput(final char key)
	{
		switch(state)
		{
			case 2:
				handleConfirmKey(key);
				return;
			case 3:
				mapKeyToDirection(key);
				break;
		}
	}

	private static void mapKeyToDirection(final char key)
	{
		if(GameState.subState == 5)
		{
			return;
		}
		byte dir = -1;
		if (key == GameState.saveNameChars[2] || key == '\u0003')
		{
			dir = 2;
		}
		else if (key == GameState.saveNameChars[3] || key == '\u0004')
		{
			dir = 3;
		}
		else if (key == GameState.saveNameChars[0] || key == '\u0005')
		{
			dir = 0;
		}
		else if (key == GameState.saveNameChars[1] || key == '\u0006')
		{
			dir = 1;
		}
		if (dir == -1)
		{
			return;
		}
		popSlot(dir);
	}

	private static void handleConfirmKey(final char key)
	{
		if(GameState.dialog != null && !GameState.dialog.isReady())
		{
			return;
		}
		Board.update();
		if(Board.status == 1 && (key == GameState.saveNameChars[2] || key == GameState.saveNameChars[3] || key == GameState.saveNameChars[0] || key == GameState.saveNameChars[1] || key == GameState.saveNameChars[4] || key == '\u0003' || key == '\u0004' || key == '\u0005' || key == '\u0006' || key == '\u0002'))
		{
			popSlot((byte) 2);
			popSlot((byte) 3);
			popSlot((byte) 0);
			popSlot((byte) 1);
		}
	}

	private void handleGameKey(final char key)
	{
		switch(GameState.state)
		{
			case 0:
				break;
			case 1:
				if(key == '\u0002')
				{
					queueState((byte) 2);
					if(Mid.soundEnabled)
					{
						playSound(menuMusic, true, true, false);
					}
				}
				break;
			case 2:
				this.handleEditKey(key);
				break;
			case 3:
				this.handleGameKey2(key);
				break;
			case 4:
				break;
			case 5:
				if(key != '\u0000' && key != '\u0001')
				{
					break;
				}
				GameState.inTurn = false;
				if(GameState.mode == 1)
				{
					final int savedElapsed = GameState.elapsed, difficulty = GameState.difficulty;
					loadData(1);
					GameState.difficulty = ((difficulty == GameState.difficulty) ? GameState.difficulty : difficulty);
					GameState.elapsed = savedElapsed;
					saveData(1);
					GameState.resetCounters();
				}
				GameState.saveData(3);
				if(key == '\u0000')
				{
					switch(GameState.mode)
					{
						case 0:
							loadData(1);
							GameState.score = 0;
							GameState.lives = 2;
							GameState.currentState = 8;
							GameState.tick = this.level2 * 3;
							stopAllSounds();
							saveData(1);
							GameState.resetLevel();
							break;
						case 1:
							stopAllSounds();
							GameState.resetGame();
							GameState.resetLevel();
							loadData(1);
							break;
						case 2:
							GameState.score = 0;
							GameState.lives = 2;
							GameState.resetLevel();
							break;
					}
				}
				else
				{
					queueState((byte) 2);
					if(Mid.soundEnabled)
					{
						playSound(menuMusic, true, true, false);
					}
					setScene(0, (byte) 1, (byte) 0, 0, true, false);
				}
				GameState.inTurn = true;
				break;
			case 6:
				if(key == '\u0000')
				{
					if(GameState.mode == 1)
					{
						final int savedElapsed = GameState.elapsed;
						loadData(1);
						GameState.elapsed = savedElapsed;
					}
					else
					{
						GameState.finished = true;
					}
					queueState((byte) 2);
					setScene(0, (byte) 1, (byte) 0, 0, true, false);
					saveData(1);
				}
				break;
			case 8:
				if(key == '\u0000')
				{
					if(GameState.menuIndex == 6)
					{
						GameState.cleared = true;
						saveData(1);
						queueState((byte) 3);
						GameState.resetCounters();
						break;
					}
					GameState.menuIndex = Math.min(6, GameState.menuIndex + 1);
					break;
				}
				else if(key == '\u0001')
				{
					if(GameState.menuIndex == 0)
					{
						this.showLevelIntro();
						break;
					}
					GameState.menuIndex = Math.max(0, GameState.menuIndex - 1);
					break;
				}
				break;
			case 9:
				if(GameState.dialog != null && !GameState.dialog.isReady())
				{
					return;
				}
				if(Mid.multipleEntries && (key == GameState.saveNameChars[2] || key == '\u0003'))
				{
					GameState.menuSelected = Math.max(0, GameState.menuSelected - 1);
					return;
				}
				if(Mid.multipleEntries && (key == GameState.saveNameChars[3] || key == '\u0004'))
				{
					GameState.menuSelected = Math.min(GameState.menuItems.length - 1, GameState.menuSelected + 1);
					return;
				}
				if(key == '\u0000')
				{
					if(Mid.onlineEnabled)
					{
						try
						{
							Audio.getInstance();
							Audio.stopAll();
							GameState.openLink(GameState.menuItems[GameState.menuSelected].url);
						}
						catch(final Exception e)
						{
							break;
						}
						break;
					}
				}
				if(key == '\u0001')
				{
					if(Mid.openedFromMenu)
					{
						queueState((byte) 2);
						setScene(0, (byte) 1, (byte) 0, 0, true, false);
					}
					else if(Mid.openedOnExit)
					{
						final int answer = MessageBox.show(1, 1, GameState.strings[41].toCharArray(), null, GameState.fonts[3], this, (byte) 5, (byte) 6);
						if(answer == 1)
						{
							GameState.running = false;
						}
						else
						{
							queueState((byte) 2);
							setScene(0, (byte) 1, (byte) 0, 0, true, false);
						}
					}
					else if(Mid.openedInGame)
					{
						queueState((byte) 1);
						setScene(GameState.currentState, (byte) 0, (byte) 0, 0, false, false);
					}
					if(GameState.previousState == 2 && GameState.currentState == 0)
					{
						int index = 0;
						while(index < GameState.levelLayouts[0].length)
						{
							if(GameState.levelLayouts[0][index] == 12)
							{
								Board.select(index);
								break;
							}
							index++;
						}
					}
					break;
				}
				break;
			case 11:
				this.handleKey(key);
				break;
		}
	}
}
