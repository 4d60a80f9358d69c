/*
 * Moves and draws the balls in world units, 512 to a tile, with the field's top edge at 512. Each
 * moving frame, advance moves x and then y, and eight rim probes are tested against tile layer 0;
 * a blocked axis bounces. advance then checks the player's box. Shared static state (rate, speed,
 * tickCount, shown) decides on which frames balls move and whether they are drawn. schedule,
 * splitAll and setHandled feed GameState.updateBalls, which acts once fireTime passes. draw picks
 * the pop animation, the hex sheet, the enemy-ball sheet or the size frame.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * A ball; (ballX, ballY) is its centre in world units and size runs from 0 (largest) to 4.
 * Kinds 0 and 2 to 7 fall and bounce off the floor at the speed Tables.dyA[size]; kind 1 keeps
 * its speed and reflects off every tile. A shot schedules an action that GameState.updateBalls
 * carries out once fireTime has passed; the ball then pops.
 */
public final class Ball extends Sprite {
    /**
     * Added to dy on every step for kinds other than 1, so a falling ball speeds up by 7 units per
     * moving frame until a floor bounce resets dy.
     */
    private static final int GRAVITY = 7;
    /** Unit vectors (times 256) of the eight probe directions, starting right, clockwise. */
    private static final int[] DIRECTIONS = {256, 0, 181, 181, 0, 256, -181, 181, -256, 0, -181, -181, 0, -256, 181, -181};
    /** Per size: the probe directions, as indexes into DIRECTIONS. */
    public static final int[][] shapes = new int[5][];
    /** Per size: x,y offsets of the probes, one radius from the centre. */
    public static final int[][] shapeOffsets = new int[5][];
    public static int tickCount;
    public static int tickLimit = 1000;
    private static boolean shown = true;
    private static int speed = 1;
    /** Balls move on every rate-th frame; 0 holds them. */
    private static int rate = 1;

    public int ballX;
    public int ballY;
    public int size;
    /** 0 none, 1 split, 2 chain split, 4 split with delayed splits of the children. */
    public int actionType;
    public long fireTime;
    public boolean handled;
    /** Colour index of the level's ball sheets. */
    public int colorIndex;
    /** Times it has cost the player health. */
    public int hitCount;
    /** Can take part in chain and cascade splits: kinds 0 to 2. */
    public boolean isLinked;
    /** Hitting it scores and counts for the combo: only the splitting kinds 0 to 2. */
    public boolean scoring;
    private int dx;
    private int dy;

    static {
        // Probe offsets are worked out once per size: for direction 1, (181,181), and a radius of
        // 256, each axis gets 181*256>>8 = 181, a rim point at 45 degrees.
        for (int s = 0; s < 5; s++) {
            shapes[s] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
            int r = Tables.ballRadii[s];
            shapeOffsets[s] = new int[shapes[s].length << 1];
            for (int i = 0; i < shapes[s].length; i++) {
                shapeOffsets[s][i << 1] = DIRECTIONS[shapes[s][i] << 1] * r >> 8;
                shapeOffsets[s][(i << 1) + 1] = DIRECTIONS[(shapes[s][i] << 1) + 1] * r >> 8;
            }
        }
    }

    /**
     * dx and dy are the starting speeds in world units per step; id is the ball count at spawn.
     */
    public Ball(int x, int y, int kind, int size, int dx, int dy, int colorIndex, int id) {
        ballX = x;
        ballY = y;
        type = kind;
        this.size = size;
        this.dx = dx;
        this.dy = dy;
        this.colorIndex = colorIndex;
        visible = true;
        scoring = isLinked = kind <= 2;
    }

    public int radius() {
        return Tables.ballRadii[size];
    }

    public void advance() {
        if (handled) return;
        // x is tested and moved before y, so a corner hit reverses only the axis that actually
        // collides.
        if (blocked(ballX + dx, ballY)) dx = -dx;
        else ballX += dx;
        if (type != 1) dy += GRAVITY;
        // a ball above the field (one dropped in from the top) turns down instead of rising out
        if (dy < 0 && ballY - radius() < 512) dy = -dy;
        // A falling ball of kinds other than 1 always leaves the floor at -|dyA[size]|, so its
        // bounce height stays fixed per size and does not drift; kind 1 and upward hits just
        // reverse dy.
        if (blocked(ballX, ballY + dy)) dy = type != 1 && dy > 0 ? -Math.abs(Tables.dyA[size]) : -dy;
        else ballY += dy;
        // nearest point of the player's box to the centre
        Player p = GameState.player;
        if (p != null) {
            int r = radius();
            // Clamping the centre into the box [posX-width/2, posX+width/2] by [posY-height, posY]
            // gives the nearest point: with a box spanning x 1000..1256 and a centre at x 1400, nx
            // is 1256-1400 = -144.
            int nx = Math.max(p.posX - (p.width >> 1), Math.min(ballX, p.posX + (p.width >> 1))) - ballX;
            int ny = Math.max(p.posY - p.height, Math.min(ballY, p.posY)) - ballY;
            // hitCount rises only when hurt accepts the contact, so touches during grace or after
            // death do not add to it.
            if (nx * nx + ny * ny < r * r && p.hurt()) hitCount++;
        }
    }

    /**
     * Any tile stops a ball, but one still entering from above the field passes the top row.
     */
    private boolean blocked(int x, int y) {
        Layer layer = GameState.tileMap.getLayer(0);
        int[] o = shapeOffsets[size];
        // inside is taken from the current position, not from the probed one, so a whole move is
        // judged by where the ball starts.
        boolean inside = ballY - radius() >= 512;
        for (int i = 0; i < o.length; i += 2) {
            int px = x + o[i];
            int py = y + o[i + 1];
            // Probes above y 512 block only a ball already inside the field, so a ball dropping in
            // from above passes until its top clears 512; after that the top edge acts as a
            // ceiling.
            if (py < 512 ? inside : layer.cellAt(px, py) != 0) return true;
        }
        return false;
    }

    /**
     * Action 3, from the player's shots, splits as 1 does.
     */
    public void schedule(long when, int action, int extra) {
        fireTime = when;
        actionType = action == 3 ? 1 : action;
    }

    /**
     * Schedules action now on every ball that can chain (kinds 0 to 2) and has none yet.
     */
    public static void splitAll(int action) {
        for (int i = 0; i < GameState.balls.size(); i++) {
            Ball b = (Ball) GameState.balls.elementAt(i);
            // Balls with an action already pending keep it, so repeated chain triggers never push
            // their fireTime back.
            if (b.isLinked && b.actionType == 0) b.schedule(GameState.clock, action, 0);
        }
    }

    /**
     * A handled ball stops and plays its pop, then is hidden.
     */
    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public void draw(Graphics g) {
        if (!visible) return;
        // the field inside its 8-pixel border
        g.setClip(8, 12, 224, 216);
        int x = screenX(ballX);
        int y = screenY(ballY);
        if (handled) {
            // The pop animation runs from fireTime without looping; frameAt gives -1 when it ends,
            // and the ball is then hidden for good.
            if (GameState.ballFxSprites[colorIndex].drawAnimation(g, size, GameState.clock - fireTime, x, y, 0, false) == -1) visible = false;
        } else if (type == 1) {
            GameState.hexFxSprites[colorIndex].drawAnimation(g, size, GameState.clock, x, y, 0, true);
        } else if (type >= 3) {
            GameState.eballsSprite.drawFrame(g, type - 3, x, y, 0);
        } else {
            // Kind 2 always uses sheet 3, whatever its colour index.
            GameState.ballSpritesB[type == 2 ? 3 : colorIndex].drawFrame(g, size, x, y, 0);
        }
    }

    /**
     * Once a frame: effect 9 holds the balls, effect 8 halves their pace.
     */
    public static void update() {
        Player p = GameState.player;
        // With speed 1, effect 8 gives rate 2, so balls move on even ticks only; effect 9 gives
        // rate 0, and movesThisFrame stays false.
        rate = p.hasEffect(9) ? 0 : p.hasEffect(8) ? speed << 1 : speed;
        // shown is forced back on whenever balls move, so a blink left off at the end of effect 9
        // cannot keep them hidden.
        if (rate != 0) shown = true;
    }

    /**
     * Whether balls move this frame.
     */
    public static boolean movesThisFrame() {
        // rate is checked first, so the modulo never divides by zero.
        return rate > 0 && tickCount % rate == 0;
    }

    /**
     * Whether balls are drawn; they blink at the end of effect 9.
     */
    public static boolean isShown() {
        return shown;
    }

    public static void setShown(boolean on) {
        shown = on;
    }

    /**
     * Balls move on every n-th frame; 1 is full pace.
     */
    public static void setSpeed(int n) {
        // rate is set too, so the new pace takes effect before the next update.
        speed = rate = n;
    }

    public static void resetAll() {
        tickCount = 0;
        shown = true;
        speed = rate = 1;
    }
}
