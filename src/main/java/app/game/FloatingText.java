/*
 * A plain record of a tile-break effect, made with the clock time and the tile cell so its
 * animation can be timed and placed.
 */
package app.game;

/**
 * A tile-break effect: the time it started and the tile column (x) and row (y) it plays on.
 */
public final class FloatingText {
    public long startTime;
    public int x;
    public int y;

    public FloatingText(long startTime, int x, int y) {
        this.startTime = startTime;
        this.x = x;
        this.y = y;
    }
}
