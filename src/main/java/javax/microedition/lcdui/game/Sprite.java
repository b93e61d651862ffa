/*
 * Cuts one image into equal frames and draws the current frame at a position. Frames are numbered
 * left to right, then top to bottom. A frame sequence lists which frame each step shows: nextFrame
 * moves forward and wraps to the start, and setFrame jumps to a step. paint turns the current
 * frame number into its source rectangle in the image and has Graphics copy it to the sprite's
 * position.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    protected Image img;
    protected int imageWidth;
    protected int imageHeight;
    protected int width;
    protected int height;
    protected int frameSequence[];
    protected int framePointer;
    protected int frameCount;
    protected int x, y;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        img = image;
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        // The frame size must divide the image exactly: for example, a 64x32 image with 16x16
        // frames gives 4x2 = 8 frames. A zero frame size throws ArithmeticException here.
        if (imageWidth % frameWidth != 0 || imageHeight % frameHeight != 0)
            throw new IllegalArgumentException();
        else {
            width = frameWidth;
            height = frameHeight;
            setFrameSequence(null);
        }
    }

    public void setFrameSequence(int[] sequence) {
        if (sequence == null) {
            frameCount = (imageWidth / width) * (imageHeight / height);
            frameSequence = new int[frameCount];
            for (int i = 0; i < frameCount; i++)
                frameSequence[i] = i;
        } else {
            // A custom sequence is checked against frameCount from the default slicing, and it may
            // repeat frames or differ in length.
            for (int i = 0; i < sequence.length; i++)
                if (sequence[i] < 0 || sequence[i] >= frameCount)
                    throw new IllegalArgumentException();
            // The caller's array is kept as given, so later changes to it change the animation.
            frameSequence = sequence;
        }
        framePointer = 0;
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public void nextFrame() {
        framePointer++;
        if (framePointer >= frameSequence.length)
            framePointer = 0;
    }

    public void paint(Graphics g) {
        int dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2;

        // Draw Area
        dx1 = x;
        dy1 = y;
        // dx1 equals x here, so dx2 is simply x + width and dy2 is y + height.
        dx2 = dx1 + width - (dx1-x);
        dy2 = dy1 + height - (dy1-y);

        if (dx1 >= dx2 || dy1 >= dy2)
            return;

        // Image Crop Area
        sx1 = (frameSequence[framePointer] * width) % imageWidth + (dx1 - x);
        sy1 = (frameSequence[framePointer] * width) / imageWidth * height + (dy1 - y);
        sx2 = sx1 + (dx2 - dx1);
        sy2 = sy1 + (dy2 - dy1);
        g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
    }

    /**
     * The argument is an index into the frame sequence, not a frame number.
     */
    public void setFrame(int frame) {
        if (frame >= 0 && frame < frameSequence.length) {
            framePointer = frame;
        } else {
            throw new IllegalArgumentException();
        }
    }
}
