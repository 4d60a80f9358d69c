/*
 * Runs the player each frame. update first ends expired effects, calling splitAll for 7 and 18,
 * then refreshes paused and boosted from the effect list, and finally reads the input slots to
 * fire or take a step. Effects live in one Vector of long pairs that hasEffect scans, so
 * startEffect removes an older entry of the same kind before adding. Health and the shield share
 * one counter: effect 6 raises it above 1, hurt spends it, and stop(6) brings it back to 1. draw
 * blinks during grace and lays the shield over the body.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player; posX is the centre and posY the feet. It walks on the held left and right slots and
 * fires its weapon on the fire slot. Timed effects are kept in effects as long[]{kind, end time}:
 * 6 shield (extra = hits it takes), 8 slow balls and 9 stopped balls and level clock (extra =
 * added ms), 15 grace after a hit, 17 faster walk. When 7 runs out every ball chain-splits,
 * when 18 runs out every ball splits in a cascade.
 */
public final class Player extends Sprite {
    /** 0 is the default shot; items 0 to 5 give 1 to 6. */
    public int weapon;
    public int health = 1;
    /** Set to 1 by the intro of the last stage. */
    public int flag;
    /** The level clock stands still (effect 9). */
    public boolean paused;
    /** Out of health, by a ball or the time limit. */
    public boolean done;
    public boolean boosted;
    public Vector effects = new Vector();
    private boolean moving;
    private boolean facingLeft;
    /**
     * Starts 200 ms in the past, so the firing animation is not shown at clock 0.
     */
    private long shotTime = -200L;
    /** ms of effect 15. */
    private static final int GRACE = 2000;

    public Player(int x, int y, int weapon) {
        posX = x;
        posY = y;
        height = Tables.playerHeights[GameState.difficulty];
        // Width is half the height chosen for the difficulty.
        width = height >> 1;
        this.weapon = weapon;
        visible = true;
    }

    public int getBodyWidth() {
        return width;
    }

    public int getBodyHeight() {
        return height;
    }

    /**
     * Room the player takes above the field bottom: from the bottom edge to the top of the head.
     */
    public int getLimit() {
        // Feet at 14848 with a height of 1536 give 1536.
        return 14848 - posY + height;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean hasEffect(int kind) {
        for (int i = 0; i < effects.size(); i++) {
            if (((long[]) effects.elementAt(i))[0] == kind) return true;
        }
        return false;
    }

    /**
     * Starts (or restarts) effect kind for duration ms.
     */
    public void startEffect(int kind, int duration, int extra) {
        // The old entry goes first; for a shield, stop(6) resets health to 1 before it is set to 1
        // + extra.
        stop(kind);
        if (kind == 6) health = 1 + extra;
        // Only 8 and 9 add extra: a duration of 5000 and extra of 1000 at clock 20000 end at
        // 26000.
        effects.addElement(new long[]{kind, GameState.clock + duration + (kind == 8 || kind == 9 ? extra : 0)});
    }

    public void stop(int kind) {
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (((long[]) effects.elementAt(i))[0] == kind) effects.removeElementAt(i);
        }
        if (kind == 6 && health > 1) health = 1;
    }

    /**
     * A ball touched the player; true when it cost health. A shield hit leaves a grace time.
     */
    public boolean hurt() {
        // A dead player or one in grace takes no damage and returns false, so the ball does not
        // count the touch.
        if (health <= 0 || hasEffect(15)) return false;
        if (--health <= 0) {
            done = true;
        } else {
            // Once the shield is down to its last point, the shield effect ends.
            if (health == 1) stop(6);
            // Grace follows only a hit that leaves health, since the hit that reaches 0 ends the
            // player.
            startEffect(15, GRACE, 0);
        }
        return true;
    }

    /**
     * The level is won: effects end and the player stands still.
     */
    public void restart() {
        effects.removeAllElements();
        paused = boosted = moving = false;
    }

    /**
     * The time is up: the player is out.
     */
    public void reset() {
        health = 0;
        done = true;
        moving = false;
    }

    public void update() {
        clock = GameState.clock;
        // Walks backwards, so removing entries does not skip any.
        for (int i = effects.size() - 1; i >= 0; i--) {
            long[] e = (long[]) effects.elementAt(i);
            if (e[1] <= clock) {
                stop((int) e[0]);
                // The splits are scheduled at the moment the effect runs out, on every linked ball
                // without a pending action.
                if (e[0] == 7) Ball.splitAll(2);
                else if (e[0] == 18) Ball.splitAll(4);
            }
        }
        paused = hasEffect(9);
        boosted = hasEffect(17);
        moving = false;
        // Effects are still kept up for a player out of health, but input is not read.
        if (health <= 0) return;
        // the fire slot wins; otherwise the newest held direction
        int slot = GameState.findNewestSlot();
        if (slot == 4) {
            // Popping the slot makes each press give at most one shot; shotTime changes only when
            // fireShot reports a shot.
            GameState.popSlot((byte) 4);
            if (GameState.fireShot(weapon, posX, posY, true)) shotTime = clock;
        } else if (slot == 2 || slot == 3) {
            facingLeft = slot == 2;
            int step = boosted ? 192 : 128;
            int x = facingLeft ? posX - step : posX + step;
            int edge = facingLeft ? x - (width >> 1) : x + (width >> 1);
            // Only the leading edge at half height is tested, so the step is taken only into an
            // empty cell: at posX 5000, walking right with a width of 512 and a step of 128, it
            // tests x 5384.
            if (GameState.tileMap.getLayer(0).cellAt(edge, posY - (height >> 1)) == 0) {
                posX = x;
                moving = true;
            }
        }
    }

    /**
     * Animations of the character sheet: 0 standing, 1 walking, 2 firing; the boosted player
     * uses the second palette. The shield sheet's animation 0 is drawn over a shielded player.
     */
    public void draw(Graphics g) {
        long now = GameState.clock;
        // During grace, the player is skipped on the off phase of a 100 ms blink.
        if (hasEffect(15) && !updateBlink(100, now)) return;
        g.setClip(8, 12, 224, 216);
        int x = screenX(posX);
        int y = screenY(posY);
        int anim = now - shotTime < 200L ? 2 : moving ? 1 : 0;
        (boosted ? GameState.boostedPlayerSprite : GameState.playerSprite).drawAnimation(g, anim, now, x, y, facingLeft ? 2 : 0, true);
        if (hasEffect(6)) GameState.shieldSprite.drawAnimation(g, 0, now, x, y, 0, true);
    }
}
