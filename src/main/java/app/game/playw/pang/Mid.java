/*
 * Starts and stops the game. The first startApp reads the saved language and sound flag, reads the
 * link-page properties, builds the one GameState canvas and starts a thread that runs its loop.
 * Later startApp calls only show the canvas again. The settings go back to a one-record store on
 * pause and on destroy, through openRecord and writeRecord, which any other caller can use too.
 * Everything is kept in static fields, so the values read at start are visible to the rest of the
 * game without being passed.
 */
package app.game.playw.pang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.game.GameState;

/**
 * The MIDlet: shows the game canvas and runs its loop on a thread, keeps the language and sound
 * settings in a record store, maps the phone's keys to the game's chars and reads the link-page
 * values from the application properties.
 */
public final class Mid extends MIDlet implements Runnable {
    /**
     * Set by the first startApp. getEntry calls through it, so it must not run before that.
     */
    public static Mid instance;
    /**
     * Non-null once startup has run, which is the test startApp uses to tell a resume from a first
     * start.
     */
    public static GameState gameState;

    // per language: file code (lang<code>.dat), own name, title of the language screen
    public static final String[] languageCodes = {"en", "de"};
    public static final String[] languageNames = {"English", "Deutsch"};
    public static final String[] languageTitles = {"Language", "Sprache"};
    // rows of the language menu (string 9, "Language"; the rows show languageNames) and their language
    public static final short[] languageLayout = {9, 9};
    /**
     * Row i of the language menu selects language languageRows[i], so row 1 is "de".
     */
    public static final int[] languageRows = {0, 1};
    // -1 until a language has been chosen
    public static int language = -1;
    public static boolean soundEnabled = true;

    public static String version;
    public static boolean hasPointer;

    // link page ("more games"): Link-Page is "menu", "start" or "exit"
    public static boolean openedFromMenu;
    public static boolean openedOnStart;
    public static boolean openedOnExit;
    public static boolean onlineEnabled;
    public static boolean skipNotice;
    public static boolean closeAfterLink;
    public static boolean hasEntries;
    public static int entryCount;
    public static String infoUrl;
    public static String chargeMode;

    private static final String SETTINGS = "settings";

    protected void startApp() {
        // A resume after pauseApp only shows the canvas, so no second loop thread is started.
        if (gameState != null) {
            refresh();
            return;
        }
        instance = this;
        // The read order, a byte language and then a boolean sound flag, must match the write
        // order in storeSettings.
        DataInputStream in = openRecord(SETTINGS);
        if (in != null) {
            try {
                language = in.readByte();
                // If the record ends after the first byte, the language is still set and sound
                // keeps its default of true.
                soundEnabled = in.readBoolean();
            } catch (Exception e) {
            }
        }
        version = property("MIDlet-Version", "1.0.0");
        // Only an exact, trimmed match sets a flag, so any other value leaves all three false.
        String page = property("Link-Page", "menu");
        openedFromMenu = page.equals("menu");
        openedOnStart = page.equals("start");
        openedOnExit = page.equals("exit");
        onlineEnabled = property("Link-Online", "false").equals("true");
        skipNotice = property("Link-Skip-Notice", "false").equals("true");
        closeAfterLink = property("Link-Close", "false").equals("true");
        // A value that is not a number makes parseInt throw NumberFormatException out of startApp.
        entryCount = Integer.parseInt(property("Link-Count", "0"));
        hasEntries = entryCount > 0;
        infoUrl = property("Link-Info-URL", "http://www.example.com/");
        chargeMode = property("Link-Charge", "off");
        // The canvas is created only after every static setting above is set.
        gameState = new GameState();
        hasPointer = gameState.hasPointerEvents();
        refresh();
        // The thread starts after the canvas is current, and run hands it to runGameLoop.
        new Thread(this).start();
    }

    public void run() {
        gameState.runGameLoop();
    }

    protected void pauseApp() {
        // Settings are written before hideNotify is passed on to the canvas.
        storeSettings();
        gameState.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        storeSettings();
        // Only clears the running flag, after saving the settings.
        GameState.running = false;
    }

    // shows the game canvas again
    public void refresh() {
        Display.getDisplay(this).setCurrent(gameState);
    }

    private String property(String key, String def) {
        String value = getAppProperty(key);
        // Present values are trimmed, while defaults are returned as given, including null.
        return value == null ? def : value.trim();
    }

    // link entry index (0-based) from Link-<n>-Title, -Text, -URL and -Image, n from 1
    public static LinkEntry getEntry(int index) {
        LinkEntry entry = new LinkEntry();
        // Index 0 reads the keys "Link-1-Title" and so on.
        String key = "Link-" + (index + 1) + "-";
        entry.title = instance.property(key + "Title", "");
        entry.text = instance.property(key + "Text", "");
        entry.url = instance.property(key + "URL", infoUrl);
        // The default is null, so a missing key leaves the image null. A name that createImage
        // cannot load also leaves it null.
        String image = instance.property(key + "Image", null);
        if (image != null) {
            try {
                entry.image = Image.createImage(image);
            } catch (Exception e) {
            }
        }
        return entry;
    }

    public static void storeSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // writeByte keeps the low 8 bits, so -1 is stored as 0xFF.
            out.writeByte(language);
            out.writeBoolean(soundEnabled);
            // Any failure is ignored and the earlier record, if there is one, stays as it was.
            writeRecord(SETTINGS, bytes);
        } catch (Exception e) {
        }
    }

    // the first record of the store, or null when it is missing or unreadable
    public static DataInputStream openRecord(String name) {
        RecordStore store = null;
        try {
            // Passing false means a missing store throws instead of being created, which yields
            // null. getRecord returns the bytes as an array, so the store can be closed before the
            // caller reads the stream.
            store = RecordStore.openRecordStore(name, false);
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    // writes the bytes as the first record of the store, creating it when needed
    public static void writeRecord(String name, ByteArrayOutputStream bytes) throws RecordStoreException {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            byte[] data = bytes.toByteArray();
            // The first write adds the record, and later writes overwrite record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            // Write errors reach the caller, but the store is closed first.
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The game's char for a key code: '\0' and '\1' the left and right soft keys, '\2' fire,
     * '\3'..'\6' left, right, up, down, the keypad's '0'..'9', '*', '#', and 8 for any other key.
     */
    public static char keyToChar(int keyCode) {
        // These keys come back as their own chars because their MIDP key codes equal those chars.
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return (char) keyCode;
        }
        // -6 gives the left soft key's 0 and -7 the right soft key's 1. Both are checked before
        // getGameAction.
        if (keyCode == -6) {
            return 0;
        }
        if (keyCode == -7) {
            return 1;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for an invalid code. The action then
            // stays 0, which matches no case and gives 8.
            action = gameState.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.FIRE:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.UP:
                return 5;
            case Canvas.DOWN:
                return 6;
        }
        // Any game action not named above, such as GAME_A, also gives 8.
        return 8;
    }
}
