/*
 * Integer helpers that share one Random: uniform integers, integer square root, box overlap, a
 * sampled segment-against-circle test and HSV-to-RGB conversion, all without floating point.
 */
package app.game;

import java.util.Random;

/**
 * Integer helpers: random numbers, square root, overlap tests and HSV colours.
 */
public final class MathUtil {
    private static final Random random = new Random();

    /**
     * A random number from lo to hi, both included: randomInt(0, 1) gives 0 or 1.
     */
    public static int randomInt(int lo, int hi) {
        // If hi is below lo, the bound given to nextInt is zero or negative, which Random rejects.
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * Floor of the square root: isqrt(8) is 2, isqrt(9) is 3.
     */
    public static int isqrt(int n) {
        int r = 0;
        // Works out the root bit by bit: bit starts at the highest even power of two and drops two
        // places each step while r gathers the root, so n 9 ends with r 3; a negative n gives 0.
        for (int bit = 1 << 30; bit != 0; bit >>>= 2) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
        }
        return r;
    }

    /**
     * Edges count as touching, so a box of zero width or height still meets what it crosses.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    /**
     * Tests a segment from (px,py) to (x,y), thick units wide, against the circle (cx,cy,r) at n + 1
     * evenly spaced points; withStart and withEnd say whether the two end points are tested.
     */
    public static boolean sweepHit(int x, int y, int px, int py, int thick, int cx, int cy, int r, int n, boolean withStart, boolean withEnd) {
        // reach is compared squared, so no root is needed; a sample within r plus half the
        // thickness counts as a hit.
        int reach = r + (thick >> 1);
        reach *= reach;
        for (int i = withStart ? 0 : 1; i <= (withEnd ? n : n - 1); i++) {
            // Sample i lies i/n of the way from (px,py) to (x,y); with n 4 the samples are at 0,
            // 1/4, 1/2, 3/4 and 1, and n must not be zero.
            int dx = px + (x - px) * i / n - cx;
            int dy = py + (y - py) * i / n - cy;
            if (dx * dx + dy * dy <= reach) return true;
        }
        return false;
    }

    /**
     * HSV to 0xRRGGBB: h in degrees 0..359, s and v in 0..100.
     */
    public static int color(int h, int s, int v) {
        // Negative hues wrap around, so -30 becomes 330.
        h = (h % 360 + 360) % 360;
        int max = v * 255 / 100;
        int min = max * (100 - s) / 100;
        // For h 90, s 100 and v 100: max is 255, min is 0 and part is 127, and sector 1 gives r
        // 128, g 255, b 0.
        int part = (max - min) * (h % 60) / 60;
        int r, g, b;
        switch (h / 60) {
            case 0: r = max; g = min + part; b = min; break;
            case 1: r = max - part; g = max; b = min; break;
            case 2: r = min; g = max; b = min + part; break;
            case 3: r = min; g = max - part; b = max; break;
            case 4: r = min + part; g = min; b = max; break;
            default: r = max; g = min; b = max - part;
        }
        return r << 16 | g << 8 | b;
    }
}
