package app.game;

import javax.microedition.lcdui.Graphics;

import app.game.playw.pang.Mid;

public final class PageScreen {

	public int result;
	public GameState game;
	public int mode;
	public int style;
	public TextLayout font;
	public char[] title;
	public short[][] pageData;
	public char[] caption;
	public int padX;
	public int headerHeight;
	public int width;
	public int height;
	public int bodyTop;
	public int bottomY;
	public int arrowWidth;
	public int arrowHeight;
	public int contentX;
	public int contentY;
	public int contentWidth;
	public int contentHeight;
	public int totalHeight;
	public int scrollDir;
	public boolean scrollable;
	public boolean running;
	public int scrollOffset;
	public int pageRows;
	public byte leftKey;
	public byte rightKey;
	private static Overlay overlay;
	public static byte pendingKey;
	public static long elapsed;
	private boolean looping;
	public long lastTick;

	private PageScreen(int mode, int screenStyle, char[] title, char[] caption, TextLayout font, GameState game, byte leftKey,
			byte rightKey) {
		this.result = 0;
		this.mode = 0;
		this.style = 0;
		this.title = new char[0];
		this.caption = new char[0];
		this.padX = 0;
		this.headerHeight = 0;
		this.width = 0;
		this.height = 0;
		this.bodyTop = 0;
		this.bottomY = 0;
		this.arrowWidth = 0;
		this.arrowHeight = 0;
		this.contentX = 0;
		this.contentY = 0;
		this.contentWidth = 0;
		this.contentHeight = 0;
		this.totalHeight = 0;
		this.scrollDir = -1;
		this.scrollable = false;
		this.running = true;
		this.scrollOffset = 0;
		this.pageRows = 0;
		this.lastTick = 0L;
		this.init(mode, screenStyle, title, new char[0], caption, font, game, leftKey, rightKey);
	}

	private void init(int mode, int screenStyle, char[] title, char[] unused, char[] caption, TextLayout font,
			GameState game, byte leftKey, byte rightKey) {
		this.mode = mode;
		this.style = screenStyle;
		this.title = title;
		this.caption = caption;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		this.font = font;
		this.game = game;
		this.scrollable = false;
		this.running = true;
		switch (screenStyle) {
			case 0:
				this.padX = 16;
				this.headerHeight = 24;
				this.width = 288;
				this.height = 180;
				break;
			case 1:
			case 2:
				this.padX = 16;
				this.headerHeight = 62;
				this.width = 288;
				this.height = 125;
				break;
			case 3:
				this.padX = 0;
				this.headerHeight = 0;
				this.width = 320;
				this.height = 240;
				break;
			default:
				break;
		}

		this.bodyTop = this.headerHeight + 2;
		this.bottomY = this.headerHeight + this.height -2;
		
		this.arrowHeight = 4;
		
		this.arrowWidth = this.arrowHeight * 2;
		
		this.contentX = this.padX + 2;
		this.contentY = this.bodyTop + this.arrowHeight + 2 + 4;
		this.contentWidth = this.width - 4;
		this.contentHeight = this.height - 4 - (this.arrowHeight << 1) - 4 -  8;

		if (title != null) {
			this.pageData = font.wrap(title, this.contentWidth - 8);
			this.totalHeight = this.pageData.length * (font.lineHeight + font.lineGap) - font.lineGap;
			this.scrollDir = -1;
			if (this.totalHeight > this.contentHeight) {
				this.scrollable = true;
			}
		}

		this.pageRows = this.contentHeight / (font.lineHeight + font.lineGap);
		overlay = null;
		if (screenStyle != 3) {
			overlay = new Overlay(this.contentX + (this.contentWidth >> 1),
					this.contentY + (this.contentHeight >> 1), this.contentWidth, this.contentHeight + 8, false);
		}

		switch (screenStyle) {
			case 2:
				this.contentY += (this.contentHeight - this.totalHeight - 16 - 8) >> 1;
				break;
			default:
				return;
		}
	}

	public final void paint(Graphics graphics) {
		this.paintBackground(graphics);
		if (overlay != null && !overlay.isOpen()) {
			return;
		}

		this.paintBody(graphics);
		this.paintOverlay(graphics);
		if (this.scrollable) {
			this.paintScrollArrows(graphics, -1);
		}

		if (this.mode != 2) {
			GameState.paintSoftKeys(graphics, this.leftKey, this.rightKey);
		}

	}

	private static void paintOverlay(Graphics graphics) {
		if (overlay != null) {
			overlay.paintFront(graphics);
		}

	}

	private void paintBackground(Graphics graphics) {
		graphics.setClip(0, 0, 320, 240);
		switch (this.style) {
			case 0:
				GameState.fillRect(graphics, 0, 0, 320, 240, -16777216);
				return;
			case 1:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				GameState.paintBackdrop(graphics);
				if (overlay != null) {
					overlay.paintBack(graphics);
					return;
				}
				break;
			default:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				break;
		}

	}

	private void paintUpgrade(Graphics graphics) {
		graphics.setClip(0, 0, 320, 240);
		GameState.itemsSprite.drawAnimation(graphics, GameState.shopItem, 0L, 33, 54, 0, false);
		GameState.paintCoinBox(graphics);
		GameState.paintUpgradeLevel(graphics, Math.min(3, GameState.upgradeLevels[GameState.shopItem] + 1), 75, 48);
		int level;
		if ((level = GameState.upgradeLevels[GameState.shopItem]) >= 3) {
			this.font.drawString(graphics, GameState.strings[170], 160, 192, 3);
		} else if (GameState.upgradePrices[GameState.shopItem * 3 + level] > GameState.coins) {
			this.font.drawString(graphics, GameState.strings[169], 160, 192, 3);
		} else {
			this.font.drawString(graphics, GameState.strings[168], 160, 192, 3);
		}

		graphics.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
	}

	private void paintBody(Graphics graphics) {
		if (this.caption != null && this.caption.length > 0) {
			GameState.paintHighlight(graphics, 9, 17);
			GameState.fonts[0].drawChars(graphics, this.caption, 160, 9, 17);
		}

		graphics.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
		switch (this.mode) {
			case 3:
				this.paintUpgrade(graphics);
			case 0:
			case 1:
			case 2:
				if (this.scrollable) {
					this.font.drawLines(graphics, this.title, this.pageData, this.contentX, this.contentY
							- this.scrollOffset % (this.font.lineHeight + this.font.lineGap), this.contentWidth, 3, this.scrollOffset
							/ (this.font.lineHeight + this.font.lineGap), this.pageRows + 1);
				} else {
					this.font.drawWrapped(graphics, this.title, this.contentX + 4, this.contentY, this.contentWidth - 8,
							this.contentHeight, 3);
				}
			default:
				break;
		}
	}

	private void paintScrollArrows(Graphics graphics, int color) {
		if (this.scrollable) {
			graphics.setColor(color);
			graphics.setClip(0, 0, 320, 240);

			for (int index = 0; index < this.arrowHeight; ++index) {
				int lineWidth = this.arrowWidth - 2 * index;
				int lineX = 320 - lineWidth >> 1;
				if (this.scrollOffset < (this.pageData.length - this.pageRows) * (this.font.lineHeight + this.font.lineGap)) {
					graphics.drawLine(lineX, this.bottomY - this.arrowHeight + index, lineX + lineWidth - 1,
							this.bottomY - this.arrowHeight + index);
				}

				if (this.scrollOffset > 0) {
					graphics.drawLine(lineX, this.bodyTop + this.arrowHeight - index - 1, lineX + lineWidth - 1,
							this.bodyTop + this.arrowHeight - index - 1);
				}
			}
		}

	}

	public static int openScreen(int mode, int style, char[] title, char[] caption, TextLayout font, GameState game,
			byte leftKey, byte rightKey) {
		GameState.pageScreen = new PageScreen(mode, style, title, caption, font, game, leftKey, rightKey);
		GameState.pageScreen.runLoop();
		int result = GameState.pageScreen.result;
		GameState.pageScreen = null;
		System.gc();
		return result;
	}

	public static int showScreen(int mode, int style, char[] title, char[] caption, TextLayout font, GameState game,
			byte leftKey, byte rightKey) {
		GameState.pauseScreen = new PageScreen(mode, style, title, caption, font, game, leftKey, rightKey);
		GameState.input.reset();
		GameState.suspend();
		GameState.pauseScreen.runTimedLoop();
		if (GameState.pageScreen != null) {
			GameState.pageScreen.scrollDir = -1;
		}

		GameState.pauseScreen = null;
		GameState.resumeSounds();
		return 0;
	}

	private void tick() {
		elapsed += 40L;
		if (overlay != null) {
			overlay.update();
		} else if (this.style != 3) {
			overlay = new Overlay(this.contentX + (this.contentWidth >> 1), this.contentY + (this.contentHeight >> 1),
					this.contentWidth, this.contentHeight, false);
			overlay.open();
		}

		if (pendingKey == 3) {
			pendingKey = 0;
			this.onKey('\u0000');
		} else if (pendingKey == 4) {
			pendingKey = 0;
			this.onKey('\u0001');
		}

		if (GameState.pausePending) {
			showScreen(1, 3, GameState.strings[24].toCharArray(), null, GameState.fonts[0],
					Mid.gameState, (byte) 1, (byte) 0);
			GameState.pausePending = false;
		} else {
			if (this.scrollable) {
				if (this.scrollDir == 1) {
					this.scroll(4, true);
				} else if (this.scrollDir == 2) {
					this.scroll(4, false);
				}
			}

		}
	}

	private void pollInput() {
		if (GameState.input != null && this.running) {
			while (GameState.input.hasPending) {
				this.scrollDir = -1;
				char key = GameState.input.nextChar();
				switch (GameState.input.mode) {
					case 0:
						if (this.handleKey(key)) {
							return;
						}
						this.onKey(key);
						break;
					case 1:
						this.scrollDir = -1;
						this.game.handleKeyRelease(key);
				}
			}

			GameState.input.mode = -100;
		}
	}

	private boolean handleKey(char key) {
		if (pendingKey != 0) {
			return true;
		} else if (this.leftKey != 0 && key == '\u0000') {
			pendingKey = 1;
			GameState.softKeyTime = 0L;
			return true;
		} else if (this.rightKey != 0 && key == '\u0001') {
			pendingKey = 2;
			GameState.softKeyTime = 0L;
			return true;
		} else {
			return false;
		}
	}

	private void onKey(char key) {
		if (overlay != null && !overlay.isOpen()) {
			return;
		}

		if (key != GameState.keyLayout[1] && key != 6) {
			if (key == GameState.keyLayout[0] || key == 5) {
				if (this.scrollable) {
					this.scrollDir = 1;
					this.scroll(4, true);
					return;
				}
			} else if (key == 0) {
				switch (this.mode) {
					case 0:
					case 3:
						if (this.leftKey != 1 && this.leftKey != 5) {
							return;
						}
						break;
					case 1:
						break;
					default:
						return;
				}

				this.result = 1;
				this.looping = false;
			} else if (key == 1) {
				switch (this.mode) {
					case 0:
						if (this.rightKey != 0) {
							break;
						}

						return;
					case 1:
					case 3:
						if (this.rightKey != 0) {
							this.result = 2;
							break;
						}

						return;
					default:
						return;
				}

				this.looping = false;
			}
		} else if (this.scrollable) {
			this.scrollDir = 2;
			this.scroll(4, false);
			return;
		}

	}

	private void scroll(int amount, boolean backward) {
		this.scrollOffset = backward ? this.scrollOffset - amount : this.scrollOffset + amount;
		if (this.scrollOffset >= (this.pageData.length - this.pageRows) * (this.font.lineHeight + this.font.lineGap)) {
			this.scrollOffset = (this.pageData.length - this.pageRows) * (this.font.lineHeight + this.font.lineGap);
		}

		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}

	}

	private void runLoop() {

		GameState.input.reset();
		GameState.lastFrameTime = System.currentTimeMillis();
		GameState.accumulatedTime = 0;
		this.looping = true;

		while (this.looping && GameState.running) {
			GameState.frameUpdated = false;
			int frameTime = (int) (GameState.accumulatedTime + GameState.elapsedFrameTime());
			// run fixed 40 ms ticks for the accumulated time
			while (true) {
				GameState.accumulatedTime = frameTime;
				if (GameState.accumulatedTime <= 40 || !this.looping) {
					break;
				}
				GameState.frameUpdated = true;
				this.tick();
				frameTime = GameState.accumulatedTime - 40;
			}

			if (GameState.frameUpdated) {
				this.game.repaint();
				this.game.serviceRepaints();
			}

			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.pollInput();
		}
		GameState.overlay = new Overlay(GameState.menuBounds[0] + (GameState.menuBounds[2] >> 1),
				GameState.menuBounds[1] + (GameState.menuBounds[3] >> 1), GameState.menuBounds[2], GameState.menuBounds[3], false);
		GameState.input.reset();
	}

	private void runTimedLoop() {
		int frames = 0;
		long accumulated = 0L;
		this.lastTick = System.currentTimeMillis();
		this.looping = true;

		while (this.looping && GameState.running) {
			int drew = 0;
			long pending = accumulated + this.elapsedMillis();
			while (true) {
				accumulated = pending;
				if (pending <= 40L) {
					break;
				}

				this.tickFrame();
				drew = 1;
				pending = accumulated - 40L;
			}

			if (drew != 0) {
				this.game.repaint();
				this.game.serviceRepaints();
			}

			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			this.pollInput();
		}

		GameState.input.reset();
	}

	private long elapsedMillis() {
		long currentTimeMillis;
		long delta = (currentTimeMillis = System.currentTimeMillis()) - this.lastTick;
		this.lastTick = currentTimeMillis;
		if (delta < 80L) {
			return delta;
		} else {
			return 80L;
		}
	}

	private void tickFrame() {
		if (pendingKey == 3) {
			pendingKey = 0;
			this.onKey('\u0000');
		} else if (pendingKey == 4) {
			pendingKey = 0;
			this.onKey('\u0001');
		}

		if (overlay != null) {
			overlay.update();
		}

	}
}
