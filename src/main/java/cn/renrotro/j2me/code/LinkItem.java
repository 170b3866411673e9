/*
 * Form item that draws its label as underlined text on a 30-pixel band. When activated, it asks
 * the platform to open linkUrl and then ends the MIDlet held in the static exitMidlet. Focus
 * arrives through traverse and leaves through traverseOut, and paint changes the band's color to
 * match. The tag strings are public so the form builder can find link markup in text.
 */
package cn.renrotro.j2me.code;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class LinkItem extends CustomItem {

    private String linkText;
    private String linkUrl;
    private int itemX;
    private int itemY;
    private int minWidth;
    private int minHeight;
    private boolean focused;
    private static MIDlet exitMidlet = null;
    public static String linkOpenTag = "{link ";
    public static String linkCloseTag = "{/link}";
    public static String linkSrcOpenTag = "{link src:";
    public static String linkSrcTemplate = "{link src:{0}}";

    public LinkItem(String label) {
        super(label);
        linkText = label;
    }

    /**
     * Returning true keeps focus inside the item until the platform calls traverseOut.
     */
    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        focused = true;
        repaint();
        return true;
    }

    protected void traverseOut() {
        focused = false;
        super.traverseOut();
    }

    protected void pointerPressed(int x, int y) {
        // The static field is cleared after use, so only the first activation across all link
        // items opens a URL and destroys the MIDlet. A failed request is printed, and the MIDlet
        // is destroyed anyway.
        if (LinkItem.exitMidlet != null) {
            try {
                LinkItem.exitMidlet.platformRequest(linkUrl);
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
            LinkItem.exitMidlet.notifyDestroyed();
            LinkItem.exitMidlet = null;
        }
        repaint();
    }

    protected int getMinContentHeight() {
        return minHeight;
    }

    protected int getMinContentWidth() {
        return minWidth;
    }

    protected int getPrefContentHeight(int width) {
        return 30;
    }

    protected int getPrefContentWidth(int height) {
        return 200;
    }

    protected void paint(Graphics g, int w, int h) {
        drawLink(g, this.linkText, itemX, itemY, w, h);
    }

    private void drawLink(Graphics g, String text, int x, int y, int w, int h) {

        if (focused) {
            g.setColor(0xccc);
        } else {
            g.setColor(0xffffff);
        }
        g.fillRect(x, y, w, 30);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
        g.setColor(0x01, 0x01, 0x0);
        // The text goes at y = (h - 10) / 2, so a height of 30 gives y = 10. It starts at x = 2
        // regardless of itemX.
        g.drawString(text, 2, (h - 10) / 2, Graphics.LEFT | Graphics.TOP);
    }

    protected void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.FIRE && LinkItem.exitMidlet != null) {
            try {
                LinkItem.exitMidlet.platformRequest(linkUrl);
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
            LinkItem.exitMidlet.notifyDestroyed();
            LinkItem.exitMidlet = null;
        }
    }
}
