/*
 * Wraps an AWT image that ImageIO decodes from a range of bytes. ImageIO.read returns null for
 * data it can't recognise, and the constructor turns that into a NullPointerException instead of
 * an unusable Image.
 */
package javax.microedition.lcdui;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Image {
    private java.awt.Image img;

    private Image(java.awt.Image awtImage) {
        if (awtImage == null){
            throw new NullPointerException();
        }
        img = awtImage;
    }

    static int counter = 1;
    public static Image createImage(byte[] data, int offset, int length) throws IOException {
        java.awt.Image awtImage = ImageIO.read(new ByteArrayInputStream(data, offset, length));
        return new Image(awtImage);
    }

    public int getWidth() {
        return img.getWidth(null);
    }

    public java.awt.Image getInternal() {
        return img;
    }

    public int getHeight() {
        return img.getHeight(null);
    }
}
