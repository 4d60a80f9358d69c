/*
 * Holds the shared state of a game sprite: world position and size, type, visibility, a state
 * number and its clock values. It also has helpers that turn world units into screen pixels and
 * that toggle a blink phase over time.
 */
package app.game;

public abstract class Sprite {
    public static final int[] kindSizes = new int[]{1, 1, 2, 1, 2, 1};
    public int posX;
    public int posY;
    public int frame;
    public int priority;
    public int width;
    public int height;
    public int type;
    public boolean visible;
    public boolean blinkPhase;
    public int state;
    public long nextBlinkTime;
    public long clock;
    public long imageId;
    public long deadlineTime;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getType() {
        return type;
    }

    public static int scaleUnits(int val) {
        // Shifting left 7 and right 13 divides by 64 and rounds down, so 512 gives 8; this holds
        // while the magnitude of val stays below 2^24.
        return (val << 7) >> 13;
    }

    public final int screenX(int val) {
        return scaleUnits(val) + 0;
    }

    public final int screenY(int val) {
        // Screen y is shifted down by 4 pixels, which matches the clip origin used in drawing.
        return scaleUnits(val) + 4;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    /**
     * Flips the phase at most once per call, whenever time has passed the stored next-flip time,
     * and returns the phase.
     */
    public final boolean updateBlink(int interval, long time) {
        if (time > nextBlinkTime) {
            blinkPhase = !blinkPhase;
            nextBlinkTime = time + interval;
        }
        return blinkPhase;
    }

    public static int randomSign() {
        if (MathUtil.randomInt(0, 9) < 5) return 1;
        return -1;
    }
}
