/*
 * Moves a flying bonus in world units on each update. It is hidden when it leaves the field or,
 * once still, after LIFE ms; a hit bonus instead drops a pickup at its middle and disappears.
 * isReady, isCharged, isSpent, isActive and isOpen are the per-type hit rules. They share
 * startTime, charge and awake, and isCharged and isSpent each count a hit on every call. clock is
 * refreshed in update, so the timing rules read the time of the last update.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * A flying bonus, anchored at bottom centre and sized by Tables.bonusSizes[type]. Shots mark it hit
 * (Track.handleHit) under a rule of its type; a hit bonus drops an item on its next update.
 * 0 hovers where it appears and counts hits after 500 ms; 1 falls, rests and needs 10 hits;
 * 2 flies in a diagonal flock of three, lets shots through and is spent by its second contact;
 * 3 sleeps where it appears, wakes on the first hit and flees upwards; 4 crosses the field and
 * counts hits only while open. x = -1 lets it pick its own place above the player's head.
 */
public final class Bonus extends Sprite {
    private static final int SPEED = 96;
    /** ms a still bonus stays. */
    private static final int LIFE = 6000;
    private static boolean enabled;
    public boolean hit;
    private int vx;
    private int vy;
    private int charge;
    private boolean awake;
    private long startTime;

    public Bonus(int type, int x, int y) {
        this.type = type;
        width = Tables.bonusSizes[type][0];
        height = Tables.bonusSizes[type][1];
        visible = true;
        clock = startTime = GameState.clock;
        if (x == -1) {
            // The random place keeps the bonus clear of the sides by its size, and vertically
            // between the field top and the top of the player's head.
            x = MathUtil.randomInt(512 + width, 14848 - width);
            y = MathUtil.randomInt(512 + height, 14848 - GameState.player.getLimit());
        }
        posX = x;
        posY = y;
        if (type == 1) {
            vy = SPEED >> 1;
        } else if (type == 2 || type == 4) {
            // 7680 is half the 15360-unit width, so it heads away from the nearer side; the flock
            // also drifts vertically, at a third of the speed, toward the far half.
            vx = x < 7680 ? SPEED : -SPEED;
            if (type == 2) vy = y < 7424 ? SPEED / 3 : -SPEED / 3;
        }
    }

    /**
     * init(on) switches flying bonuses on or off for a game; isEnabled() tells which.
     */
    public static void init(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public void update() {
        clock = GameState.clock;
        if (hit) {
            GameState.addPickup(-1, posX, posY - (height >> 1));
            visible = false;
            return;
        }
        posX += vx;
        posY += vy;
        if (type == 1 && vy != 0 && Layer.isSolid(GameState.tileMap.getLayer(0).cellAt(posX, posY))) {
            // rests on top of the tile, and its stay starts
            posY = posY / 512 * 512;
            vy = 0;
            startTime = clock;
        }
        // Leaving counts only in the direction of travel, so a bonus entering from off screen is
        // not removed before it arrives; a woken type 3 leaves through the top.
        if (posX < -width && vx < 0 || posX > 15360 + width && vx > 0 || posY < 0 && vy < 0
                || vx == 0 && vy == 0 && clock - startTime > LIFE) visible = false;
    }

    public boolean isDestroyed() {
        return hit || !visible;
    }

    public boolean isReady(int ms) {
        return clock - startTime >= ms;
    }

    /**
     * Counts this hit; true from the n-th.
     */
    public boolean isCharged(int n) {
        // charge grows on every call, including calls that return false.
        return ++charge >= n;
    }

    public boolean isSpent() {
        return isCharged(2);
    }

    /**
     * True when it was awake already; wake = true wakes it.
     */
    public boolean isActive(boolean wake) {
        boolean was = awake;
        if (wake && !awake) {
            awake = true;
            // Waking sets it flying straight up at twice SPEED.
            vy = -(SPEED << 1);
        }
        return was;
    }

    /**
     * Open for the first second of every two.
     */
    public boolean isOpen() {
        // 2500 ms after the start gives 2 % 2 = 0, open; 3500 ms gives 1, closed.
        return (clock - startTime) / 1000L % 2L == 0L;
    }

    /**
     * Types 0 to 3 use GameState.bonusSprites[type], type 4 the sheet of type 3: animation 0
     * while it flies, frame 0 for the flock and for a sleeping or closed bonus.
     */
    public void draw(Graphics g) {
        if (!visible) return;
        Images sheet = GameState.bonusSprites[type < 4 ? type : 3];
        int x = screenX(posX);
        int y = screenY(posY);
        // Transform 2 mirrors the frame while the bonus moves left.
        int flip = vx < 0 ? 2 : 0;
        if (type == 2 || type == 3 && !awake || type == 4 && !isOpen()) sheet.drawFrame(g, 0, x, y, flip);
        else sheet.drawAnimation(g, 0, clock - startTime, x, y, flip, true);
    }
}
