/*
 * Turns key codes into characters and queues them, each with its press or release mode, for a
 * consumer that polls nextChar. Twelve letter keys are read as the keypad symbols 0 to 9, * and #,
 * and other keys go through Mid.keyToChar. In cycle mode, a letter key that neither route maps
 * takes the first character of its entry in a 26-entry table, which is parsed from a '^'-separated
 * string.
 */
package app.game;

import app.game.playw.pang.Mid;

/**
 * Ring buffer of key events. Each slot pairs a mode (0 from pressKey, 1 from releaseKey) with a
 * character. The producers and nextChar, which drains the buffer, are synchronized.
 */
public final class T9InputBuffer {
    public byte mode;
    public char character;
    public boolean pressEnabled = true;
    public boolean releaseEnabled = true;
    public boolean hasPending = false;
    /**
     * One character array per letter a to z; entries missing from the string become empty arrays.
     */
    private char[][] letterTable;
    private short readIndex;
    private short writeIndex;
    private byte[] modeQueue;
    private char[] charQueue;
    private boolean cycleMode = false;

    public T9InputBuffer(String letters, boolean cycle, int bufSize) {
        configure(letters, cycle, bufSize);
    }

    private void configure(String letters, boolean cycle, int bufSize) {
        char[][] table = new char[26][];
        // Entry i of the split string belongs to the letter 'a' + i.
        String[] entries = GameState.split(letters, '^');

        for (int i = 0; i < table.length; i++) {
            String entry;
            if ((entry = entries[i]) != null) {
                table[i] = new char[entry.length()];
                for (int j = 0; j < entry.length(); j++) table[i][j] = entry.charAt(j);
            } else {
                table[i] = new char[0];
            }
        }
        // The queues always hold 60 slots, whatever bufSize is.
        initBuffers(table, 60);
        cycleMode = cycle;
    }

    /**
     * Drops every queued event by moving the reader to the writer; the arrays are kept.
     */
    public final synchronized void reset() {
        readIndex = writeIndex;
        hasPending = false;
    }

    private void initBuffers(char[][] table, int bufSize) {
        letterTable = table;
        writeIndex = 0;
        readIndex = 0;
        modeQueue = new byte[bufSize];
        charQueue = new char[bufSize];
        hasPending = false;
    }

    /**
     * Returns 8 when nothing is queued and leaves mode and character unchanged; otherwise it
     * stores the oldest event in those fields, so a caller can read mode afterwards to tell a
     * press from a release.
     */
    public final synchronized char nextChar() {
        if (!hasPending) return 8;
        mode = modeQueue[readIndex];
        character = charQueue[readIndex];
        advance();
        return character;
    }

    /**
     * Outside cycle mode a key is dropped when it is neither a mapped letter nor turned by
     * Mid.keyToChar into a value other than 8.
     */
    public final synchronized void pressKey(int keyCode) {
        if (!pressEnabled) return;

        if (cycleMode) {
            pressKeyInMode((byte) 0, keyCode);
        } else {
            int idx;
            if ((idx = digitIndex(keyCode)) != -1) {
                enqueue((byte) 0, "0123456789*#".charAt(idx));
            } else {
                char ch;
                if ((ch = Mid.keyToChar(keyCode)) != 8) enqueue((byte) 0, ch);
            }
        }
    }

    public final synchronized void releaseKey(int keyCode) {
        if (!releaseEnabled) return;

        if (cycleMode) {
            pressKeyInMode((byte) 1, keyCode);
        } else {
            int idx;
            if ((idx = digitIndex(keyCode)) != -1) {
                enqueue((byte) 1, "0123456789*#".charAt(idx));
            } else {
                char ch;
                if ((ch = Mid.keyToChar(keyCode)) != 8) enqueue((byte) 1, ch);
            }
        }
    }

    /**
     * Tries the keypad mapping first, then Mid.keyToChar, and only then the letter table; keys
     * outside a to z that the first two leave unmapped are ignored.
     */
    private synchronized void pressKeyInMode(byte mode, int keyCode) {
        int idx;
        if ((idx = digitIndex(keyCode)) != -1) {
            enqueue(mode, "0123456789*#".charAt(idx));
        } else if (Mid.keyToChar(keyCode) != 8) {
            enqueue(mode, Mid.keyToChar(keyCode));
        } else {
            if (letterIndex(keyCode) == -1) return;
            enqueue(mode, letterTable[letterIndex(keyCode)][0]);
        }
    }

    private static int letterIndex(int keyCode) {
        // Gives 0 to 25 for 'a' to 'z', so 'c' gives 2.
        if (keyCode < 'a' || keyCode > 'z') return -1;
        return keyCode - 97;
    }

    // Maps keyboard letters to their position in "0123456789*#".
    private static int digitIndex(int keyCode) {
        // The keys r t y, f g h and v b n give 1 to 9 in three rows; m gives 0, u gives * and j
        // gives #.
        switch (keyCode) {
            case 'f':
                return 4;
            case 'g':
                return 5;
            case 'h':
                return 6;
            case 'v':
                return 7;
            case 'b':
                return 8;
            case 'n':
                return 9;
            case 'y':
                return 3;
            case 'j':
                return 11;
            case 't':
                return 2;
            case 'r':
                return 1;
            case 'u':
                return 10;
            case 'm':
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Writes are never refused: an event written while 60 are unread overwrites the oldest slot.
     */
    private void enqueue(byte mode, char ch) {
        modeQueue[writeIndex] = mode;
        charQueue[writeIndex] = ch;
        if (++writeIndex == charQueue.length) writeIndex = 0;
        hasPending = true;
    }

    private void advance() {
        if (++readIndex == charQueue.length) readIndex = 0;
        // The queue counts as empty as soon as the reader catches up with the writer.
        hasPending = readIndex != writeIndex;
    }
}
