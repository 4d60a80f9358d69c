/*
 * Holds the one list on screen as static state. setup stores the bounds and row heights and
 * selects the start row. setCursor works out whether the rows overflow, the scroll window topIndex
 * and the drawn range firstIndex..lastIndex. press turns direction keys into cursor moves, with
 * key repeat. update clears the held direction so the next press acts at once, and
 * drawScrollArrows reads the drawn range. Row heights include spacing through itemHeight, and
 * every sum runs over rowHeights, so setup must come before any other call.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * The menu list on screen (one at a time, so all static): bounds, row heights, the selected row,
 * the rows that fit in the bounds, and the direction key held on it. GameState paints the rows
 * by style.
 */
public final class Board {
    // 0 text rows, 3 numbers, 4 map panel, 7/13 ball icons, 8 item info, 9 cards, 10 shop rows,
    // 11 achievements, 12 keys, 14 bonus banners, 15 debug rows; 5 means no list
    public static int style;
    // 1 and 100 clip the rows to the board's height
    public static int variant;
    public static int left;
    public static int top;
    public static int width;
    public static int height;
    public static int[] rowHeights;
    // rows can be selected; otherwise the list only scrolls
    public static boolean selectable;
    // the rows do not all fit in the bounds
    public static boolean scrollable;
    public static int cursor;
    // first row of the scroll window, and the row the last key move started from
    public static int topIndex;
    public static int anchorIndex;
    // rows drawn: firstIndex to lastIndex
    public static int firstIndex;
    public static int lastIndex;
    // 1 while a list is shown
    public static int status;
    // held direction: 1 previous, 0 next, -1 none
    public static int heldDirection = -1;
    private static int spacing;
    private static boolean wrap;
    private static long repeatTime;

    // bounds {x, y, w, h}; spacing is added below each row; a non-zero scrollOnly makes the list not
    // selectable
    public static void setup(int style, int[] bounds, int[] heights, int spacing, int wrap, int scrollOnly, int cursor, int variant) {
        Board.style = style;
        left = bounds[0];
        top = bounds[1];
        width = bounds[2];
        height = bounds[3];
        rowHeights = heights;
        Board.spacing = spacing;
        Board.wrap = wrap != 0;
        selectable = scrollOnly == 0;
        Board.variant = variant;
        // topIndex is reset before setCursor, so an earlier list's scroll position cannot carry
        // into the new one.
        topIndex = 0;
        anchorIndex = cursor;
        heldDirection = -1;
        status = 1;
        setCursor(cursor);
    }

    public static int itemHeight(int n) {
        return rowHeights[n] + spacing;
    }

    private static int rowsHeight(int from, int to) {
        int h = 0;
        for (int i = from; i < to; i++) {
            h += itemHeight(i);
        }
        return h;
    }

    // y of the first row drawn; a list that fits is centred in the bounds
    public static int startOffset() {
        // With a bounds height of 100 and rows totalling 60, the first row starts at top + 20,
        // centring the list.
        return scrollable ? top : top + (height - rowsHeight(0, rowHeights.length) >> 1);
    }

    // selects a row and scrolls it into view; in a scroll-only list the row becomes the top one
    public static void setCursor(int index) {
        int n = rowHeights.length;
        cursor = index;
        scrollable = rowsHeight(0, n) > height;
        if (!scrollable) {
            topIndex = 0;
        } else if (!selectable || index < topIndex) {
            topIndex = index;
        }
        // Drops rows from the top until topIndex..index fits: with a height of 100 and rows of 30,
        // selecting row 4 ends with topIndex 2, since rows 2..4 take 90.
        while (topIndex < index && rowsHeight(topIndex, index + 1) > height) {
            topIndex++;
        }
        firstIndex = topIndex;
        // lastIndex starts at topIndex and grows while one more row still fits, so at least one
        // row is drawn even when it is taller than the bounds.
        for (lastIndex = topIndex; lastIndex + 1 < n && rowsHeight(topIndex, lastIndex + 2) <= height; lastIndex++) {
        }
        // With no rows, lastIndex ends at -1.
        lastIndex = Math.min(lastIndex, n - 1);
    }

    /**
     * Key 5 (or the player's up key) moves to the previous row, 6 (or down) to the next; a
     * scroll-only list scrolls by a row. While the same direction is held, GameState sends it
     * every frame and it repeats after 400 ms, then every 120 ms.
     */
    public static void press(char key, long clock) {
        int dir = key == 5 || key == GameState.keyLayout[0] ? 1 : key == 6 || key == GameState.keyLayout[1] ? 0 : -1;
        if (dir < 0) {
            return;
        }
        // Holding the same direction repeats first after 400 ms and then every 120 ms; a new
        // direction moves at once.
        if (dir == heldDirection) {
            if (clock < repeatTime) {
                return;
            }
            repeatTime = clock + 120;
        } else {
            heldDirection = dir;
            repeatTime = clock + 400;
        }
        int n = rowHeights.length;
        int next = dir == 1 ? cursor - 1 : cursor + 1;
        if (!selectable) {
            // A scroll-only list moves up only while a row lies above, and down only while rows
            // remain below the window, so the last page stays full.
            if (dir == 1 ? cursor > 0 : lastIndex < n - 1) {
                setCursor(next);
            }
            return;
        }
        if (next < 0 || next >= n) {
            // Without wrap, the cursor stops at either end; with wrap, it goes from the first row
            // to the last and back.
            if (!wrap || n == 0) {
                return;
            }
            next = next < 0 ? n - 1 : 0;
        }
        anchorIndex = cursor;
        setCursor(next);
    }

    // a key went up (GameState also calls it each frame of the map): the held direction ends
    public static void update() {
        heldDirection = -1;
        // status falls to 0 once style 5, no list, is set.
        status = style == 5 ? 0 : 1;
    }

    // marks above and below the rows while more rows lie that way
    public static void drawScrollArrows(Graphics g, int color) {
        int x = left + (width >> 1);
        int y = top + height;
        g.setColor(color);
        if (firstIndex > 0) {
            g.fillTriangle(x, top - 7, x - 6, top - 1, x + 6, top - 1);
        }
        if (lastIndex < rowHeights.length - 1) {
            g.fillTriangle(x, y + 6, x - 6, y, x + 6, y);
        }
    }
}
