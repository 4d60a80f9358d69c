/*
 * Reads a named resource from the class-path root into a byte array, and builds images and
 * sprite-sheet data on top of that read. A missing resource or a failed read becomes a
 * RuntimeException carrying the name, so callers never get null. One shared instance is created on
 * first use.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the root of the class path. The boolean arguments of the
 * callers select nothing: every resource is read whole.
 */
public final class ResourceLoader {
	private static ResourceLoader instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	/**
	 * Copies the stream into a growing buffer in 4096-byte chunks until read reports no more
	 * bytes, then closes the stream and returns all bytes read.
	 */
	public byte[] loadBytes(String name, boolean raw) {
		try {
			InputStream in = getClass().getResourceAsStream("/" + name);
			if (in == null) {
				throw new IOException();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + name);
		}
	}

	public byte[] loadBytes(String name, boolean raw, boolean whole) {
		return loadBytes(name, raw);
	}

	/**
	 * Decodes the complete byte array as one image.
	 */
	public Image loadImage(String name) {
		byte[] data = loadBytes(name, true);
		return Image.createImage(data, 0, data.length);
	}

	// data of the sprite sheet or font "name", for Images and TextLayout
	public byte[] loadSpriteData(String name, boolean raw) {
		// Appends ".spr" to the name, so "font" reads the resource "/font.spr".
		return loadBytes(name + ".spr", raw);
	}
}
