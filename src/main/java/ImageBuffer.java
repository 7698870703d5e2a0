import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
*	Wraps an Image with an optional clip rectangle and a copy of pixel data.
*	If the Image is mutable, a Graphics object to modify the contents of the 
*	Image is created.
*/
public class ImageBuffer
{
	/** Wrapped image */
	private Image image;
	/**
	 * Stays null for an immutable image, so getGraphics() returns null then.
	 */
	private Graphics graphics;
	/** Copy of pixel data */
	private int[] pixels;
	private int[][] grid;
	/** Optional clip (marks subimage) */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public ImageBuffer(Image image)
	{
		this.image=image;	
		// see if this image can be modified
		if(image.isMutable()) graphics=image.getGraphics();
	}

	public ImageBuffer(int width, int height)
	{
		// A blank image from createImage(width,height) is mutable, so graphics is always set here.
		image=Image.createImage(width,height);
		graphics=image.getGraphics();
	}

	public ImageBuffer(int id)
	{	
		this(Display.getImage(id));
	}

	/** Same as ImageBuffer(int); the byte argument is ignored */
	public ImageBuffer(int id, byte int_)
	{
		this(Display.getImage(id));
	}

	public void setGrid(int[][] grid)
	{
		this.grid=grid;
	}
	
	public int[][] getGrid()
	{
		return grid;
	}

	public int[] getPixels()
	{
		return pixels;
	}

	public void setPixels(int[] pixels_)
	{
		if(pixels_!=null)
		{
			int i=pixels_.length;
			// The buffer is reused when long enough, so after a shorter copy pixels.length can
			// exceed the copied length and the trailing values are left as they were.
			if(pixels==null || pixels.length<i) pixels=new int[i];
			while(--i>=0) pixels[i]=pixels_[i];
		}
		else pixels=null;
	}

	public void setClip(int x, int y, int width, int height)
	{
		clipX=x;
		clipY=y;
		clipWidth=width;
		clipHeight=height;
		// A zero width or height means no clip, and the drawing clip goes back to the whole image.
		if(isMutable())
		{
			if(hasClip()) graphics.setClip(x,y,width,height);
			else graphics.setClip(0,0,image.getWidth(),image.getHeight());
		}
	}

	public void clearClip()
	{
		setClip(0,0,0,0);
	}

	public boolean hasClip()
	{
		return !(clipWidth==0 || clipHeight==0);
	}

	public int getClipX() { return clipX; }
	public int getClipY() { return clipY; }
	public int getClipWidth() { return clipWidth; }
	public int getClipHeight() { return clipHeight; }
	public Image getImage() { return image; }
	public Graphics getGraphics() { return graphics; }
	/**
	 * Each size falls back to the image's own size only when its own clip value is zero, whatever
	 * hasClip() says.
	 */
	public int getHeight() { return clipHeight!=0 ? clipHeight : image.getHeight(); }
	public void readRgb(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) 
	{
		// Coordinates are relative to the clip origin: with a clip at (16,8), x=2 reads image
		// column 18.
		if(hasClip())
		{
			x+=clipX;
			y+=clipY;
		}
		image.getRGB(rgbData,offset,scanlength,x,y,width,height);
	}
	public int getWidth() { return clipWidth!=0 ? clipWidth : image.getWidth(); }
	public boolean isMutable() { return image.isMutable(); }
}
