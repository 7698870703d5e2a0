/*
 * Declares the calls an implementing class must provide to move, resize, fill with items, labels
 * and spans, reset and paint itself, plus getting and setting rows by position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
*	Receives layout and paint calls.
*/
public interface Painter
{	
	void moveTo(int x, int y);
	void resize(int scale, int indices);
	void addItem(int position, int value, String text, Image[] icons, int style);
	void addLabel(String url, Image image, int align);
	void drawSpan(int position, int size, int animFrame);
	void reset();
	void paintAt(Graphics g, int x, int y);

	int[] getRow(int position);
	void setRow(int position, int value);
}
