/*
 * Runs a collectible item that drops onto the ground, lies there for a set time, blinks and then
 * disappears, and applies a reward by type when touched. Each update copies the global clock,
 * advances the rest-and-blink timer, moves the item down and checks contact, in that order. posX
 * is the horizontal centre and posY the bottom edge, in world units that scaleUnits turns into
 * pixels. The state field holds 0 while falling, 1 while resting, 2 while blinking and 3 while the
 * type 7 explosion plays; draw reads it to choose what to show.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Sprite {
    /**
     * Probe point one fall step below the item, rewritten on every snapVertical call.
     */
    private int targetY;
    private int value;
    private int imageIndex;
    /**
     * Chooses the strength of the effect for types 6 to 10.
     */
    private int upgradeLevel;
    /**
     * Total time on the ground, including the final 2000-unit blinking phase.
     */
    private long delay;
    /**
     * Static, so one flag is shared by every instance.
     */
    private static boolean enabled;

    /**
     * The item starts falling (state 0) with the size listed for its type, and is pushed sideways
     * out of any wall it was placed in; groundTime 5000 gives 3000 units of rest and then 2000 of
     * blinking.
     */
    public Enemy(int x, int y, int imageOffset, int type, int groundTime, int value, int upgradeLevel) {
        super.visible = true;
        state = 0;
        width = GameData.spriteSizes[type][0];
        height = GameData.spriteSizes[type][1];
        this.upgradeLevel = upgradeLevel;
        posX = pushOutOfWalls(x, y, width);
        posY = y;
        this.type = type;
        imageIndex = imageOffset;
        this.value = value;
        delay = groundTime;
    }

    /**
     * Tests the cells at the left and right edges (centre plus or minus half the width) on layer
     * 0; a value of 1 is a wall. Example: width 512 tests x - 256 and x + 256. A left edge in a
     * wall is tested first and moves the item right; otherwise a right edge in a wall moves it
     * left; otherwise x is kept.
     */
    private static int pushOutOfWalls(int startX, int y, int width) {
        Layer layer;
        byte left = (layer = GameState.tileMap.getLayer(0)).cellAt(startX - (width >> 1), y);
        byte right = layer.cellAt(startX + (width >> 1), y);
        if (left == 1) {
            // The step comes before the test, so a start in a wall moves at least one unit; the
            // walk stops at 15360 going right or 0 going left, even if still in a wall.
            do {
                startX++;
            } while (layer.cellAt(startX - (width >> 1), y) == 1 && startX < 15360);
            return startX;
        } else if (right == 1) {
            do {
                startX--;
            } while (layer.cellAt(startX + (width >> 1), y) == 1 && startX > 0);
            return startX;
        } else {
            return startX;
        }
    }

    /**
     * Hidden items draw nothing; a blinking item is drawn only while updateBlink reports phase
     * true, which flips every 100 clock units.
     */
    public final void draw(Graphics g) {
        if (super.visible) {
            if (state == 2 && !updateBlink(100, super.clock)) return;
            // scaleUnits(512) is 8 pixels, so the clip is x 8, y 12, width 224, height 216: the
            // play area minus one tile on each side.
            g.setClip(0 + scaleUnits(512), 4 + scaleUnits(512), 240 - (scaleUnits(512) << 1), 232 - (scaleUnits(512) << 1));
            if (state == 3) {
                // Image 54 plays until drawAnimation returns -1, and then the enemy is hidden.
                if (GameState.itemsSprite.drawAnimation(g, 54, super.clock, screenX(posX), screenY(posY), 0, false) == -1) {
                    super.visible = false;
                    return;
                }
            } else {
                GameState.itemsSprite.drawAnimation(g, imageIndex, super.clock, screenX(posX), screenY(posY), 0, true);
            }
        }
    }

    /**
     * Visibility is checked only once, so if updateState hides the item, snapVertical and
     * triggerAction still run in the same call.
     */
    public final void update() {
        if (super.visible) {
            super.clock = GameState.clock;
            // In state 3 only the explosion plays: the pickup's effect was started once.
            if (state == 3) return;
            updateState();
            snapVertical();
            triggerAction(false);
        }
    }

    /**
     * Collects the item when force is true, when a visible shot is inside its box (types 12 and up
     * only), or when its box overlaps the player's body; the item is then hidden except for type
     * 7.
     */
    public final void triggerAction(boolean force) {
        boolean inRange = force;
        if (type >= 12) {
            for (int i = 0; i < GameState.shotGroups.size(); i++) {
                Vector list = (Vector) GameState.shotGroups.elementAt(i);
                for (int j = 0; j < list.size(); j++) {
                    Track track;
                    // Shot points must lie strictly inside the box, from centre minus half the
                    // width to centre plus half, and from the top up to the bottom edge.
                    if ((track = (Track) list.elementAt(j)).visible && track.getPosX() > posX - (width >> 1) && track.getPosX() < posX + (width >> 1)
                            && track.getPosY() > posY - height && track.getPosY() < posY) {
                        inRange = true;
                        // The break leaves only the inner loop, so one shot from each group can be
                        // charged for the same item.
                        track.consumeBudget(1);
                        break;
                    }
                }
            }
        }

        if (!inRange) {
            int playerWidth = GameState.player.getBodyWidth();
            int x = GameState.player.getPosX() - (playerWidth >> 1);
            int playerHeight = GameState.player.getBodyHeight();
            // The player box uses the same centre-bottom anchor.
            if (MathUtil.rectsOverlap(x, GameState.player.getPosY() - playerHeight, playerWidth, playerHeight, posX - (width >> 1), posY - height, width, height)) {
                inRange = true;
            }
        }

        if (inRange) {
            int amount;
            // Types 0 to 5 set the player's weapon to type + 1; types 15 and up match no case and
            // are only hidden.
            switch (type) {
                case 0:
                    GameState.player.weapon = 1;
                    break;
                case 1:
                    GameState.player.weapon = 2;
                    break;
                case 2:
                    GameState.player.weapon = 3;
                    break;
                case 3:
                    GameState.player.weapon = 4;
                    break;
                case 4:
                    GameState.player.weapon = 5;
                    break;
                case 5:
                    GameState.player.weapon = 6;
                    break;
                case 6:
                    // Type 6 passes the upgrade level plus one, 1 to 4, as the third argument.
                    switch (upgradeLevel) {
                        case 0:
                            GameState.player.startEffect(type, value, 1);
                            break;
                        case 1:
                            GameState.player.startEffect(type, value, 2);
                            break;
                        case 2:
                            GameState.player.startEffect(type, value, 3);
                            break;
                        case 3:
                            GameState.player.startEffect(type, value, 4);
                            break;
                    }

                    break;
                case 7:
                    // Type 7 adds 20 per upgrade level, so level 2 passes 40.
                    switch (upgradeLevel) {
                        case 0:
                            GameState.player.startEffect(7, value, 0);
                            break;
                        case 1:
                            GameState.player.startEffect(7, value, 20);
                            break;
                        case 2:
                            GameState.player.startEffect(7, value, 40);
                            break;
                        case 3:
                            GameState.player.startEffect(7, value, 60);
                            break;
                    }

                    // Instead of being hidden the item switches to state 3 and returns, which
                    // keeps it visible so draw plays the explosion until it ends.
                    state = 3;
                    return;
                case 8:
                    // Types 8 and 9 add 2000 per upgrade level, so level 3 passes 6000.
                    switch (upgradeLevel) {
                        case 0:
                            GameState.player.startEffect(8, value, 0);
                            break;
                        case 1:
                            GameState.player.startEffect(8, value, 2000);
                            break;
                        case 2:
                            GameState.player.startEffect(8, value, 4000);
                            break;
                        case 3:
                            GameState.player.startEffect(8, value, 6000);
                    }
                    break;
                case 9:
                    switch (upgradeLevel) {
                        case 0:
                            GameState.player.startEffect(9, value, 0);
                            break;
                        case 1:
                            GameState.player.startEffect(9, value, 2000);
                            break;
                        case 2:
                            GameState.player.startEffect(9, value, 4000);
                            break;
                        case 3:
                            GameState.player.startEffect(9, value, 6000);
                    }
                    break;
                case 10:
                    // This is integer division, so a value of 5000 with upgrade level 2 adds 5 + 30 =
                    // 35.
                    value /= 1000;
                    switch (upgradeLevel) {
                        case 0:
                            GameState.timeLimit += value;
                            break;
                        case 1:
                            GameState.timeLimit += value + 15;
                            break;
                        case 2:
                            GameState.timeLimit += value + 30;
                            break;
                        case 3:
                            GameState.timeLimit += value + 45;
                            break;
                    }

                    break;
                case 11:
                    ++GameState.lives;
                    break;
                case 12:
                    // Coins use the fixed reward for type 12, and the particle of kind 0 shows the
                    // amount at the item's position.
                    amount = GameData.rewards[12];
                    GameState.coins += amount;
                    GameState.addParticle(posX, posY, amount, 0);
                    break;
                case 13:
                    // Score types add a random multiple of ten to the fixed reward and show it as
                    // a particle of kind 1.
                    amount = MathUtil.randomInt(0, 10) * 10 + GameData.rewards[13];
                    GameState.score += amount;
                    GameState.addParticle(posX, posY, amount, 1);
                    break;
                case 14:
                    amount = MathUtil.randomInt(0, 10) * 10 + GameData.rewards[14];
                    GameState.score += amount;
                    GameState.addParticle(posX, posY, amount, 1);
            }

            // Any upgrade level outside 0..3 is hidden without any effect.
            super.visible = false;
        }
    }

    /**
     * Moves the item down 128 units per update until the point 128 below its bottom is in a solid
     * cell, then aligns the bottom to 512-unit tile rows.
     */
    private void snapVertical() {
        targetY = posY + 128;
        if (Layer.isSolid(GameState.tileMap.getLayer(0).cellAt(posX, targetY))) {
            // Example: posY 1000 gives a probe at 1128; when that cell is solid, 1128 / 512 = 2,
            // so posY becomes 1024.
            targetY /= 512;
            posY = targetY * 512;
            if (state == 0) {
                state = 1;
                // The timer starts only on the first landing from state 0; the resting phase ends
                // 2000 before the total ground time runs out, which leaves exactly 2000 for
                // blinking.
                deadlineTime = super.clock + delay - 2000L;
                return;
            }
        } else {
            posY = targetY;
            // With no solid ground below, the item falls again, and any rest or blink timer starts
            // over at the next landing.
            state = 0;
        }
    }

    /**
     * After its deadline a resting item starts blinking and gets 2000 more units; a blinking item
     * is hidden once that deadline passes. Both tests use a strict greater-than.
     */
    private void updateState() {
        switch (state) {
            case 1:
                if (super.clock > deadlineTime) {
                    deadlineTime = super.clock + 2000L;
                    state = 2;
                }
                break;
            case 2:
                if (super.clock > deadlineTime) super.visible = false;
                break;
        }
    }

    public final int getType() {
        return type;
    }

    public static void setEnabled(boolean val) {
        enabled = val;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
