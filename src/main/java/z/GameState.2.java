package z;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pang.Mid;

public final class GameState extends Canvas {
	public static TileRenderer screen = null;

	public static TileMap screen2 = null;

	public static int hintFlag = 0;

	public static Spawner player;

	public static Vector effects;

	public static Vector bullets;

	public static Vector items;

	public static Vector bonuses;

	public static Vector effects2 = null;

	public static Vector hits;

	public static Vector particles;

	public static Vector hazards;

	public static Images background2 = null;

	public static Images[] hudSprites = null;

	public static Images blocksSprite = null;

	public static Images button = null;

	public static Images fieldSprite = null;

	public static int difficulty = 1;

	public static int ballsLeft;

	public static int lives;

	public static int selectedIndex;

	public static int comboLevel;

	public static int frameIndex;

	public static PageScreen dialog2 = null;

	public static PageScreen dialogB = null;

	public static byte state = -1;

	public static byte mode2 = -1;

	public static int currentState = 0;

	public static byte cursorPos = 0;

	private int[] barOffsets = new int[2];

	public static int backgroundColor = 0xff000000;

	public static String[] strings = null;

	public static final byte[] checkpointIndexes = { 1, 3, 7, 11, 15, 17, 18 };

	/**
	 * The size equals the last checkpoint index, 18.
	 */
	public static final byte[] cellStates = new byte[checkpointIndexes[checkpointIndexes.length - 1]];

	public static int[] costs = new int[11];

	public static int tick = 0;

	public static int cellProgress = 0;

	public static int doneCount = 0;

	public static boolean cleared = false;

	public static boolean finished = false;

	public static int score = 0;

	public static int hoverIndex = -1;

	public static int elapsed = 0;

	public static long lastTapTime = 0;

	public static int cursorIndex = -1;

	public static int dragDistance = 0;

	public static int[] statCounters = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public static Image selectImage = null;

	public static Overlay dialog = null;

	public static Image[] logoImages = null;

	public static TextLayout[] fonts = null;

	public static int mode;

	public static int[][] bestTimes = null;

	public static final int[] costs2 = { 31, 15, 7, 3, 1 };

	public static int level;

	public static int levelRows;

	public static int frameCount;

	public static int frameTime;

	public static T9InputBuffer input;

	public static final char[] defaultLayout;

	public static char[] saveNameChars = null;

	public static byte leftSoftKeyMode;

	public static byte nextFlag;

	public static short[] stageIndexes;

	public static short[][] levelLayouts;

	public static Image[] bgImages = null;

	public static int loadStep;

	public static int loadTotal;

	public static boolean loading = false;

	private Vector eventQueue = null;

	public static int offsetX;

	public static final String[] saveFileNames;

	public static int fpsCounter;

	public static int comboCount;

	public static int comboBest;

	public static int heartbeat;

	public static long frameStart;

	public static long fpsStamp;

	public static long frameDelta;

	public static int backTarget;

	public static int delayCounter;

	private static int pendingSound;

	public static long clock;

	public static long scrollOffset;

	public static boolean pendingDialog;

	public static boolean fpsVisible;

	public static boolean exitPending;

	public static boolean running;

	public static boolean busy;

	private void paintFloatingTexts(Graphics graphics) {
		if (eventQueue != null && eventQueue.size() > 0) {
			int scaleX = TileRenderer.scaleUnits(512);
			int scaleY = TileRenderer.scaleUnits(512);
			for (int i = 0; i < eventQueue.size(); i++) {
				FloatingText entry = (FloatingText) eventQueue.elementAt(i);
				// An entry is removed once drawAnimation returns -1. The i-- keeps the loop from
				// skipping the element that shifts into this slot.
				if (blocksSprite.drawAnimation(graphics, 0, clock - entry.startTime, entry.x * scaleX + 0,
						entry.y * scaleY + 4, 0, false) == -1)
					eventQueue.removeElementAt(i--);
			}
		}
	}

	private void paintHud(Graphics graphics) {
		int lineX = 5;
		graphics.setClip(0, 0, 320, 240);
		fillRect(graphics, 240, 0, 81, 241, 0x111133);
		fillRect(graphics, 0, 0, 0, 240, 0x111133);
		fillRect(graphics, 0, 236, 240, 4, 0x111133);
		fillRect(graphics, 240, 0, 0, 232, 0x111133);
		graphics.setClip(240, 0, 81, 241);
		graphics.setColor(0x595971);
		for (int lineStart = -235; lineStart < 320; lineStart += 10, lineX += 10)
			graphics.drawLine(Math.max(0, lineStart), Math.max(0, -lineStart), Math.min(320, lineX),
					Math.min(240, 240 - (lineX - 320)));
		if (mode != 1) {
			int flash = 0;
			// Frame 15 is used only when cursorPos is neither 0 nor 5, dragDistance is at most 10
			// and canFire(100, 1) holds.
			if (cursorPos != 0 && cursorPos != 5 && dragDistance <= 10 && canFire(100, 1))
				flash = 15;
			String label = padDigits(dragDistance, 3);
			int x = 240 + GameData.hudOffsets[0];
			int y = 0 + GameData.hudOffsets[1];
			hudSprites[frameIndex].drawFrame(graphics, flash, x, y, 0);
			int tx = 240 + GameData.hudOffsets[2];
			int ty = 0 + GameData.hudOffsets[3];
			fonts[2].drawString(graphics, label, tx, ty, 36);
			cursorIndex = dragDistance;
		} else {
			int x = 240 + GameData.hudOffsets[16];
			int y = 0 + GameData.hudOffsets[17];
			fonts[2].drawText(graphics, strings[122], x, y, 320 - x, fonts[2].lineHeight, 3);
			fonts[2].drawText(graphics, padDigits(level + 1, 2), x, y + fonts[2].lineHeight, 320 - x,
					fonts[2].lineHeight, 3);
			levelRows = hoverIndex;
			int barX = 240 + GameData.hudOffsets[14];
			int barY = 0 + GameData.hudOffsets[15];
			hudSprites[frameIndex].drawFrame(graphics, 16, barX, barY, 0);
			barX += 4;
			int fillY = barY - hudSprites[frameIndex].frameOffsetY(16);
			fillY += 4;
			int barWidth = hudSprites[frameIndex].frameWidth(16) - 8;
			int barHeight = hudSprites[frameIndex].frameHeight(16) - 8;
			// For example, barWidth 60, frameTime 30 and frameCount 120 give 15. The covering fill
			// grows from the bar's right edge.
			int fillWidth = barWidth * frameTime / frameCount;
			if (level == 99)
				fillWidth = barWidth;
			graphics.setColor(0x111133);
			graphics.fillRect(barX + barWidth - fillWidth, fillY, fillWidth, barHeight);
		}
		String scoreText = padDigits(score, 8);
		int scoreX = 240 + GameData.hudOffsets[10];
		int scoreY = 0 + GameData.hudOffsets[11];
		fonts[3].drawString(graphics, scoreText, scoreX, scoreY, 40);
		int spriteIndex = 2;
		int index;
		if (cursorPos == 5) {
			spriteIndex = (index = 4);
		} else if (player.boosted) {
			spriteIndex = (index = 3);
		}
		int livesX = 240 + GameData.hudOffsets[12];
		int livesY = 0 + GameData.hudOffsets[13];
		int iconWidth = hudSprites[frameIndex].frameWidth(4);
		String livesText = new StringBuffer().append("x").append(lives).toString();
		hudSprites[frameIndex].drawAnimation(graphics, spriteIndex, clock - scrollOffset, livesX, livesY, 0,
				spriteIndex != 3);
		if (lives >= 0)
			fonts[2].drawString(graphics, livesText, livesX + iconWidth, livesY - 1, 6);
		selectedIndex = lives;
		graphics.setClip(0, 0, 320, 240);
		hudSprites[frameIndex].drawFrame(graphics, offsetX + 1, 240 + GameData.hudOffsets[4],
				0 + GameData.hudOffsets[5], 0);
		// While the player moves, offsetX cycles 0, 1, 2, so the frame drawn above cycles 1, 2, 3.
		offsetX = player.isMoving() ? (offsetX + 1) % 3 : 0;
		if (player.itemType != 0)
			background2.drawFrame(graphics, player.itemType - 1, 240 + GameData.hudOffsets[4],
					0 + GameData.hudOffsets[5], 0);
	}

	private void initGame() {
		lastTapTime = 0;
		dragDistance = 0;
		comboLevel = 1;
		bullets = new Vector();
		Enemy.setPaused(true);
		items = new Vector();
		Track.setPaused(true);
		bonuses = new Vector();
		Bonus.init(mode == 0);
		tickRepaint();
		particles = new Vector();
		hazards = new Vector();
		effects = new Vector();
		ballsLeft = 0;
		Ball.resetAll();
		Ball.setActive(true);
		Ball.setVisible(true);
		Ball.setSpeed(1);
		tickRepaint();
		hits = new Vector();
		screen2.runEvents();
		if (mode == 1) {
			// In mode 1, whatever runEvents put into effects is discarded and the count restarts
			// before startLevel builds the level.
			effects.removeAllElements();
			ballsLeft = 0;
			player.itemType = 2;
			startLevel(level);
		}
		tickRepaint();
		setState((byte) 0);
		input.reset();
		clearSlots();
		System.currentTimeMillis();
		dialog = new Overlay(120, 110, 240, 139, true);
	}

	private static void loadLanguage(int index, boolean apply) {
		// The choice is stored before the file is loaded. For example, a code of "en" would read
		// "langen.dat". strings becomes null if loading fails.
		if (apply) {
			Mid.language = index;
			Mid.storeSettings();
		}
		strings = loadStrings(new StringBuffer().append("lang").append(Mid.languageCodes[index]).append(".dat")
				.toString());
	}

	public static final String replaceAll(String text, String target, String replacement) {
		if (text.length() == 0)
			return text;
		int length;
		if ((length = target.length()) == 0)
			return text;
		StringBuffer buffer = new StringBuffer();
		int indexOf;
		while ((indexOf = text.indexOf(target)) != -1) {
			// Since length equals target.length(), this prefix is text.substring(0, indexOf). For
			// example, replaceAll("a^b^", "^", "\n") gives "a\nb\n". An empty text or an empty
			// target is returned unchanged.
			if (indexOf != 0)
				buffer.append(new StringBuffer().append(
						text.substring(0, indexOf - length + target.length())).append(
						replacement).toString());
			else
				buffer.append(replacement);
			// Drop the consumed prefix and the match, so the next indexOf searches only what
			// remains.
			text = text.substring(indexOf + length);
		}
		buffer.append(text);
		return buffer.toString();
	}

	private static String[] loadStrings(String name) {
		return readLines(name, true);
	}

	public static Ball addEffect(int x, int y, int kind, int level, int speed, int count,
			int extra, boolean flag) {
		Ball ball = null;
		int passes = 1;
		// For kind 0 with flag set, count + 1 copies are spawned with count zeroed, so count > 0
		// yields several balls and count <= 0 yields one.
		if (flag && kind == 0) {
			passes = count > 0 ? count + 1 : 1;
			count = 0;
		}
		for (int pass = 0; pass < passes; pass++) {
			// Insert before the first entry whose size is at least level, which keeps effects
			// sorted by ascending size.
			int insertAt = effects.size();
			for (int k = 0; k < effects.size(); k++) {
				if ((ball = (Ball) effects.elementAt(k)).size >= level) {
					insertAt = k;
					break;
				}
			}
			// The ball gets ballsLeft + 1 before ballsLeft is raised below.
			ball = new Ball(x, y, kind, level, speed, count, extra, ballsLeft + 1);
			// Each copy is advanced by its stagger offset so that copies do not overlap on the
			// first frame.
			int steps = stepOffset(pass, passes);
			for (int k = 0; k < steps; k++)
				ball.advance();
			effects.insertElementAt(ball, insertAt);
			if (mode == 1 && (kind == 1 || kind == 0)) {
				// level must be 0..4 to index costs2. Each entry is twice the next plus one, for
				// example 31 = 2 * 15 + 1.
				ballsLeft += costs2[level];
			} else
				++ballsLeft;
		}
		// Only the last ball created is returned.
		return ball;
	}

	// Frames to advance the given copy so that several copies start staggered.
	private static int stepOffset(int index, int count) {
		// Spacing narrows as count grows: 3 frames for up to 4 copies, 10 for 5 or 6, 5 for 7 to
		// 9, and 1 above 9. For example, 6 copies start at 0, 10, 20, 30, 40 and 50. An index past
		// the listed cases gets 0.
		if (count > 9) {
			switch (index) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 7;
			case 8:
				return 8;
			case 9:
				return 9;
			case 10:
				return 10;
			default:
				return 0;
			}
		} else if (count == 7 || count == 8 || count == 9) {
			switch (index) {
			case 0:
				return 0;
			case 1:
				return 5;
			case 2:
				return 10;
			case 3:
				return 15;
			case 4:
				return 20;
			case 5:
				return 25;
			case 6:
				return 30;
			case 7:
				return 35;
			case 8:
				return 40;
			default:
				return 0;
			}
		} else if (count == 5 || count == 6) {
			switch (index) {
			case 0:
				return 0;
			case 1:
				return 10;
			case 2:
				return 20;
			case 3:
				return 30;
			case 4:
				return 40;
			case 5:
				return 50;
			default:
				return 0;
			}
		} else if (count == 4) {
			switch (index) {
			case 0:
				return 0;
			case 1:
				return 3;
			case 2:
				return 6;
			case 3:
				return 9;
			default:
				return 0;
			}
		} else if (count <= 3) {
			switch (index) {
			case 0:
				return 0;
			case 1:
				return 3;
			case 2:
				return 6;
			case 3:
				return 9;
			default:
				return 0;
			}
		} else
			return 0;
	}

	// Splits a UTF-8 resource into lines; '^' in a line stands for a line break.
	private static String[] readLines(String name, boolean flag) {
		Object placeholder = null;
		try {
			byte[] bytes = ResourceLoader.getInstance().loadBytes(name, true, flag);
			Vector lines = new Vector();
			ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int read;
			// A line is emitted only when byte 10 arrives, so bytes after the last newline are
			// never added.
			while ((read = input.read()) != -1) {
				line.write(read);
				if (read == 10) {
					lines.addElement(new String(line.toByteArray(), "UTF-8"));
					line.reset();
				}
			}
			String[] result = new String[lines.size()];
			for (int i = 0; i < lines.size(); i++) {
				result[i] = (String) lines.elementAt(i);
				// Only a CRLF ending is stripped; a line ending in a bare '\n' keeps that
				// character.
				if (result[i].endsWith("\r\n"))
					result[i] = result[i].substring(0, result[i].length() - 2);
				result[i] = replaceAll(result[i], "^", "\n");
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean loadData(int index) {
		DataInputStream in;
		// A missing record is replaced by defaults, which resetData also writes back. The method
		// then returns false.
		if ((in = Mid.openRecord(saveFileNames[index])) == null) {
			resetData(index);
			return false;
		}
		try {
			// Each case must read fields in exactly the order and types that saveData writes them.
			switch (index) {
			case 0:
				if (bestTimes == null)
					bestTimes = new int[3][5];
				for (int i = 0; i < 3; i++)
					for (int j = 0; j < bestTimes[i].length; j++)
						bestTimes[i][j] = in.readInt();
				break;
			case 1:
				cellProgress = in.readInt();
				doneCount = in.readInt();
				lives = in.readInt();
				cleared = in.readBoolean();
				finished = in.readBoolean();
				score = in.readInt();
				elapsed = in.readInt();
				difficulty = in.readInt();
				for (int i = 0; i < costs.length; i++)
					costs[i] = in.readInt();
				for (int i = 0; i < cellStates.length; i++)
					cellStates[i] = in.readByte();
				break;
			case 2:
				for (int i = 0; i < 10; i++)
					statCounters[i] = in.readInt();
				break;
			case 3:
				for (int i = 0; i < 12; i++) {
					rankTable[i][0] = in.readInt();
					rankTable[i][1] = in.readInt();
				}
				break;
			case 4:
				// The name is stored length-first, then one char per element.
				saveNameChars = new char[in.readInt()];
				for (int i = 0; i < saveNameChars.length; i++)
					saveNameChars[i] = in.readChar();
				break;
			}
			return true;
		} catch (IOException e) {
			resetData(index);
			return false;
		}
	}

	private static void resetData(int index) {
		switch (index) {
		case 0:
			if (bestTimes == null)
				bestTimes = new int[3][5];
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < bestTimes[i].length; j++)
					bestTimes[i][j] = 500000 * (5 - j);
			break;
		case 1:
			cellProgress = 0;
			doneCount = 0;
			lives = 2;
			cleared = false;
			finished = false;
			score = 0;
			elapsed = 0;
			for (int i = 0; i < costs.length; i++)
				costs[i] = 0;
			for (int i = 0; i < cellStates.length; i++)
				cellStates[i] = (byte) (i < checkpointIndexes[cellProgress] ? 1 : 0);
			break;
		case 2:
			for (int i = 0; i < 10; i++)
				statCounters[i] = 0;
			break;
		case 3:
			for (int i = 0; i < 12; i++) {
				rankTable[i][0] = 0;
				rankTable[i][1] = 0;
			}
			break;
		case 4:
			saveNameChars = new char[defaultLayout.length];
			System.arraycopy(defaultLayout, 0, saveNameChars, 0, defaultLayout.length);
			break;
		}
		// Resetting always persists, so the next load finds a record.
		saveData(index);
	}

	public static void saveData(int index) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			switch (index) {
			case 0:
				for (int i = 0; i < 3; i++)
					for (int j = 0; j < bestTimes[i].length; j++)
						out.writeInt(bestTimes[i][j]);
				break;
			case 1:
				out.writeInt(cellProgress);
				out.writeInt(doneCount);
				out.writeInt(lives);
				out.writeBoolean(cleared);
				out.writeBoolean(finished);
				out.writeInt(score);
				out.writeInt(elapsed);
				out.writeInt(difficulty);
				for (int i = 0; i < costs.length; i++)
					out.writeInt(costs[i]);
				for (int i = 0; i < cellStates.length; i++)
					out.writeByte(cellStates[i]);
				break;
			case 2:
				for (int i = 0; i < 10; i++)
					out.writeInt(statCounters[i]);
				break;
			case 3:
				for (int i = 0; i < 12; i++) {
					out.writeInt(rankTable[i][0]);
					out.writeInt(rankTable[i][1]);
				}
				break;
			case 4:
				out.writeInt(saveNameChars.length);
				for (int i = 0; i < saveNameChars.length; i++)
					out.writeChar(saveNameChars[i]);
				break;
			}
			Mid.writeRecord(saveFileNames[index], bytes);
			out.close();
			bytes.close();
		} catch (Exception e) {
			Exception ex = e;
			e.printStackTrace();
		}
	}

	public final void showNotify() {
		delayCounter++;
		refreshState();
	}

	public final void hideNotify() {
		backTarget++;
		refreshState();
	}

	private static void refreshState() {
		// pendingDialog makes repeated show and hide notifications do this only once. States 0 and
		// 10 and an already open dialogB are left alone.
		if (dialogB == null && strings != null && !pendingDialog && state != 10
				&& state != 0) {
			Audio.stop();
			Audio.reset();
			input.reset();
			pendingDialog = true;
			if (state == 1)
				button = new Images(ResourceLoader.getInstance().getResource("ui", false), 0, 1,
						true, false, "ui");
		}
		if (exitPending)
			Mid.instance.refresh();
	}

	public final void paint(Graphics graphics) {
		paintState(graphics);
		if (fonts != null && fpsVisible && fonts[3] != null) {
			// This uses the previous frameStart, so it measures the time since fpsStamp up to the
			// last paint.
			frameDelta = frameStart - fpsStamp;
			frameStart = System.currentTimeMillis();
			int lineHeight = fonts[3].lineHeight;
			graphics.setColor(0xFF0000);
			graphics.fillRect(133, 0, 53, lineHeight);
			// About once a second the frame count is shown and the counters restart. In between,
			// the last stored values are shown.
			if (frameDelta >= 1000) {
				graphics.setColor(0xFF00FF);
				graphics.fillRect(133, 0, 53, lineHeight);
				fonts[3].drawString(graphics, new StringBuffer().append(fpsCounter).append("").toString(),
						140, lineHeight, 33);
				heartbeat = comboBest;
				comboCount = fpsCounter;
				fpsCounter = 0;
				comboBest = 0;
				fpsStamp = frameStart;
			} else {
				fonts[3].drawString(graphics, new StringBuffer().append(comboCount).append("").toString(),
						140, lineHeight, 33);
				fonts[3].drawString(graphics, new StringBuffer().append(heartbeat).append("").toString(),
						180, lineHeight, 33);
			}
		}
	}

	private void paintState(Graphics graphics) {
		if (!running) {
			fillRect(graphics, 0, 0, 320, 240, 0xFF000000);
			return;
		}
		if (loading) {
			if (loadTotal > 0 && loadStep <= loadTotal && loadStep >= 0)
				paintProgress(graphics);
			return;
		}
		if (dialogB != null) {
			dialogB.paint(graphics);
			return;
		}
		if (dialog2 != null) {
			dialog2.paint(graphics);
			return;
		}
		// Nothing is drawn while the state is switching and mode2 has not caught up.
		if (state != mode2)
			return;
		if (busy)
			return;
		switch (state) {
		case 0:
			paintTransition(graphics);
			break;
		case 1:
			paintMenu(graphics);
			break;
		case 2:
		case 11:
			paintGame(graphics);
			break;
		case 3:
			paintByState(graphics);
			break;
		case 5:
			paintMessage(graphics);
			break;
		case 6:
			paintResult(graphics);
			break;
		case 8:
			paintTitle(graphics);
			break;
		case 9:
			paintPageSelect(graphics);
			break;
		case 12:
			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
			fonts[0].drawText(graphics, strings[3], 0, 0, 320, 240, 3);
			// Return here so that the soft-key options are not painted over the message.
			return;
		}
		paintOptions(graphics, leftSoftKeyMode, nextFlag);
	}

	private static void paintMenu(Graphics graphics) {
		graphics.setColor(MathUtil.color(pendingSound, 100, 100));
		graphics.fillRect(0, 0, 320, 240);
		graphics.drawImage(bgImages[frameIndex], 160, 120, 3);
		fonts[0].drawText(graphics, strings[1], 0, 180, 320, 240, 17);
	}

	public static final void fillTiles(Graphics graphics, int y, int anchor) {
		int width = selectImage.getWidth();
		int x = 0;

		// Using <= draws one more tile so that the right edge is covered even when 320 is not a
		// multiple of the width.
		while (x <= 320) {
			graphics.drawImage(selectImage, x, y - 2, anchor);
			x += width;
		}
	}

	private final void paintGame(Graphics graphics) {
		paintHud2(graphics);
		graphics.setClip(0, 0, 320, 240);
		if (currentState == 5) {
			fillTiles(graphics, 9, 17);
			fonts[0].drawString(graphics, strings[levelLayouts[16][mode]], 160, 9, 17);
		} else if (currentState == 0) {
			graphics.drawImage(logoImages[frameIndex], 160, -2, 17);
		} else if (currentState == 2) {
			fillTiles(graphics, 9, 17);
			int index = MenuState.selection >= 0 ? MenuState.selection : 0;
			fonts[0].drawString(graphics, Mid.titles[index], 160, 9, 17);
		} else {
			fillTiles(graphics, 9, 17);
			fonts[0].drawString(graphics, strings[stageIndexes[currentState]], 160, 9, 17);
		}
		// The board is hidden until the overlay reports done.
		if (dialog != null && !dialog.isDone())
			return;
		paintBoard(graphics);
		if (dialog != null)
			dialog.paint(graphics);
	}

}
