/*
 * Plain public fields, all null until Mid.getEntry fills them.
 */
package app.game.playw.pang;

import javax.microedition.lcdui.Image;

/**
 * One entry of the "more games" link page: a title, a text, the address it opens and an optional
 * picture (null when there is none).
 */
public final class LinkEntry {
    public String title;
    public String text;
    public String url;
    public Image image;
}
