/*
 * Declares a drawable element that paints onto a Graphics, takes its model from an ImageBuffer or
 * a region of one, and has a position, size, bounds and clip. It also has frame, index, mode and
 * visibility state, start and stop calls, region fill and draw, edge queries, and a way to attach
 * a buffer at a point.
 */
import javax.microedition.lcdui.Graphics;

public interface Widget {

    void paint(Graphics g);

    void setModel(ImageBuffer buffer);

    void setModelArea(ImageBuffer buffer, int x, int y, int width, int height);

    void setPosition(int x, int y);

    int getWidth();

    int getHeight();

    void setScroll(int scroll);

    void setIndex(int index);

    void setSize(int width, int height);

    void reset();

    void setBounds(int x, int y, int width, int height);

    void setClip(int x, int y, int width, int height);

    void setState(int state);

    int getOffsetX();

    int getOffsetY();

    int getCount();

    int getIndex();

    boolean contains(ImageBuffer buffer);

    int getFrame();

    void setVisible(int index, boolean visible);

    int getMode();

    void setFrame(int frame);

    void start();

    void stop();

    void fillRegion(int x, int y, int width, int height);

    void drawRegion(int x, int y, int width, int height);

    int getLeft();

    int getTop();

    int getRight();

    int getBottom();

    int getLength();

    void attach(ImageBuffer buffer, int x, int y);

    int getThickness();
}
