/*
 * Decodes image resources into ImageBuffer textures and Animation objects, and tracks them in two
 * slot tables. The texture table keeps parallel arrays of id, type, key and use counter beside the
 * cacheObjects vector. resolveEntry either builds a texture at once or queues it in cacheIndex,
 * and advanceCursor drains that queue one entry per call. The sprite table, filled by openSprite,
 * holds SpritePlayer objects whose reference counts applyAnimation raises or lowers. loadPalettes
 * must run before any palette-indexed texture is built, because createTexture reads
 * palettes[type].
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
	/**
	 * These four arrays share their slot numbers with cacheObjects and start with 397 entries.
	 * resolveEntry doubles all of them together when a new slot reaches their length.
	 */
	private static Vector cacheObjects =
			new Vector(397, 397);

	private static short[] cacheTimers =
			new short[397];

	private static int[] cacheIds =
			new int[397];

	private static byte[] cacheFlags =
			new byte[397];

	private static short[] cacheKeys =
			new short[397];

	/**
	 * Position in cacheIndex of the next queued entry. loadImage rewinds it to zero unless
	 * keepCursor is set.
	 */
	public static int cursor;

	private static int cacheCount;

	/**
	 * Pending textures, stored as five ints per entry: slot, id, type, extra and scale. It is null
	 * when nothing is queued.
	 */
	private static int[] cacheIndex;

	private static byte[] pixelData;

	private static int[][] palettes;

	private static Vector loadedSprites;

	private static short[] refCounts;

	private static int[] loadedIds;

	private static Object lock;

	public static void loadPalettes()
	{
		// This resource is read as a list of four-byte palette ids, so its size shifted right by
		// two gives the palette count.
		DataSource source =
				Display.openSource(1310726);
		int count =
				source.size() >> 2;
		palettes = new int[count][];
		for (int i = 0; i < count; i++)
		{
			try
			{
				DataSource paletteSource =
						Display.openSource(source.readInt());
				// Colours are stored as RGB byte triples, so 30 bytes give 10 colours, each made
				// fully opaque.
				int colors =
						paletteSource.size() / 3;
				palettes[i] = new int[colors];
				for (int index = 0; index < colors; index++)
				{
					int red =
							paletteSource.readUnsignedByte();
					int green =
							paletteSource.readUnsignedByte();
					int blue =
							paletteSource.readUnsignedByte();
					palettes[i][index] = red << 16 | green << 8 | blue | 0xff000000;
				}
				// first palette entry is transparent
				palettes[i][0] = 0;
			}
			catch (IOException ex)
			{
			}
		}
	}

	public static void resetCursor()
	{
		cursor = 0;
	}

	/**
	 * Returns null when the Animation constructor throws IOException.
	 */
	public static Animation loadImage(int id, boolean keepCursor)
	{
		if (!keepCursor)
		{
			resetCursor();
		}
		Animation anim =
				null;
		try
		{
			anim = new Animation(id, keepCursor);
		}
		catch (IOException ex)
		{
		}
		return anim;
	}

	public static Animation loadImageById(int id)
	{
		return loadImage(id, false);
	}

	public static Animation[] loadImages(int[] ids, boolean keepCursor)
	{
		Animation[] anims =
				new Animation[ids.length];
		for (int index = 0; index < ids.length; index++)
		{
			anims[index] = loadImage(ids[index], keepCursor);
		}
		return anims;
	}

	public static Animation[] loadImageList(int[] ids)
	{
		return loadImages(ids, false);
	}

	public static Image getImage(int id)
	{
		return getTexture(id).getImage();
	}

	/**
	 * A six-byte resource is a reference. The high nibble of its first byte plus one is an integer
	 * scale, followed by a texture id and a type byte. A first byte of 0x10 gives scale 2, passed
	 * on as 2048 in the 1024-based fixed point that scaleDimension uses.
	 */
	public static ImageBuffer getTexture(int id)
	{
		ImageBuffer image =
				null;
		if (id != -1)
		{
			DataSource source =
					Display.openSource(id);
			if (source.size() == 6)
			{
				try
				{
					int scale =
							(source.readUnsignedByte() >> 4) + 1;
					image = createTexture(source.readInt(), source.readUnsignedByte(), 0, scale << 10, -1);
				}
				catch (IOException ex)
				{
				}
			}
			else
			{
				// Any other resource is loaded as an animation. Only the first image of its part 0
				// is kept, and then the animation is released.
				Animation anim =
						loadImage(id, true);
				ImageBuffer[] images =
						new ImageBuffer[1];
				anim.getPart(0).getImages(images);
				image = images[0];
				anim.release();
			}
		}
		return image;
	}

	/**
	 * The queue starts at 1985 ints, room for 397 entries, and doubles when full. Each new entry
	 * is moved backward past entries with a larger id: with ids 7 and 9 queued, a new 8 swaps once
	 * and lands between them.
	 */
	private static void insertEntry(int slot, int id, int type, int extra, int scale)
	{
		if (cacheIndex == null)
		{
			cacheIndex = new int[1985];
		}
		int offset =
				cacheCount * 5;
		if (offset == cacheIndex.length)
		{
			int[] grown =
					new int[cacheIndex.length << 1];
			System.arraycopy(cacheIndex, 0, grown, 0, offset);
			cacheIndex = grown;
		}
		cacheIndex[offset] = slot;
		cacheIndex[offset + 1] = id;
		cacheIndex[offset + 2] = type;
		cacheIndex[offset + 3] = extra;
		cacheIndex[offset + 4] = scale;
		cacheCount++;
		// keep pending entries sorted by id
		for (; offset > 0 && cacheIndex[offset + 1] < cacheIndex[offset + 1 - 5]; offset -= 5)
		{
			swapRange(cacheIndex, offset, offset - 5, 5);
		}
	}

	/**
	 * The key packs scale minus one above the extra byte, so scale 2 with extra 0 gives 256. On a
	 * miss the highest-numbered free slot is reused, or a new one is appended. result[0] receives
	 * the slot, and result[1] receives value on both paths.
	 */
	public static void resolveEntry(int id, int type, int value, int scale, boolean direct, int[] result)
	{
		int hasValue =
				1;
		int extra =
				0;
		result[1] = 0;
		int key =
				scale - 1 << 8 | extra;
		int found =
				findEntry(id, type, key);
		if (found == -1)
		{
			int slot =
					findEntry(-1, 0, 0);
			if (slot == -1)
			{
				slot = cacheObjects.size();
				if (slot == cacheIds.length)
				{
					int[] newIds = new int[slot << 1];
					byte[] newFlags = new byte[slot << 1];
					short[] newTimers = new short[slot << 1];
					short[] newKeys = new short[slot << 1];
					System.arraycopy(cacheIds, 0, newIds, 0, slot);
					System.arraycopy(cacheFlags, 0, newFlags, 0, slot);
					System.arraycopy(cacheTimers, 0, newTimers, 0, slot);
					System.arraycopy(cacheKeys, 0, newKeys, 0, slot);
					cacheIds = newIds;
					cacheFlags = newFlags;
					cacheTimers = newTimers;
					cacheKeys = newKeys;
				}
				// Only a freshly appended slot has its use counter cleared. A reused free slot
				// keeps its old counter.
				cacheTimers[slot] = 0;
			}
			cacheIds[slot] = id;
			cacheFlags[slot] = (byte) type;
			cacheKeys[slot] = (short) key;
			if (slot == cacheObjects.size())
			{
				cacheObjects.addElement(null);
			}
			if (direct)
			{
				ImageBuffer image =
						createTexture(id, type, extra, scale << 10, -1);
				cacheObjects.setElementAt(image, slot);
			}
			else
			{
				insertEntry(slot, id, type, extra, scale);
			}
			result[0] = slot;
			if (hasValue != 0)
			{
				result[1] = value;
			}
			return;
		}
		result[0] = found;
		if (hasValue != 0)
		{
			result[1] = value;
		}
	}

	public static int getCount()
	{
		return cacheCount;
	}

	/**
	 * Call this only while cursor is below getCount(), because cacheIndex is null otherwise. After
	 * the last queued entry is handled, the queue is discarded.
	 */
	public static void advanceCursor()
	{
		int offset =
				cursor * 5;
		int slot =
				cacheIndex[offset++];
		if (getCachedImage(slot) == null)
		{
			ImageBuffer image =
					createTexture(cacheIndex[offset++], cacheIndex[offset++], cacheIndex[offset++], cacheIndex[offset] << 10, -1);
			cacheObjects.setElementAt(image, slot);
		}
		cursor++;
		if (cursor == cacheCount)
		{
			clearCache();
		}
	}

	private static void clearCache()
	{
		cacheIndex = null;
		cursor = 0;
		cacheCount = 0;
	}

	public static void swapRange(int[] values, int from, int to, int count)
	{
		while (--count >= 0)
		{
			int tmp =
					values[from];
			values[from] = values[to];
			values[to] = tmp;
			from++;
			to++;
		}
	}

	/**
	 * The first two data bytes hold the width, big-endian. Types 254 and 255 carry 3 or 4 bytes
	 * per pixel after that, so with width 10 and 302 bytes of type 254 the height is 300/10/3 =
	 * 10. Other types use one palette index per pixel after a 10-byte header. The palette argument
	 * reaches buildTexture in its flip position.
	 */
	private static ImageBuffer createTexture(int id, int type, int palette, int scale, int paletteIndex)
	{
		if (type == 253)
		{
			if (paletteIndex == -1)
			{
				return new ImageBuffer(id);
			}
			return new ImageBuffer(id, pixelData[paletteIndex]);
		}
		else
		{
			byte[] data =
					Display.loadBytes(id);
			int stride =
					data[0] << 8 | data[1] & 0xff;
			int[] paletteValues =
					null;
			int rows;
			int offset;
			int count;
			// 254 is packed RGB, 255 is packed ARGB, anything else indexes a palette
			if (type == 254 || type == 255)
			{
				rows = type;
				offset = 2;
				int entries =
						(data.length - offset) / stride;
				if (type == 254)
				{
					count = entries / 3;
				}
				else
				{
					count = entries >> 2;
				}
			}
			else
			{
				offset = 10;
				count = (data.length - offset) / stride;
				paletteValues = palettes[type];
				rows = -1;
			}
			return buildTexture(paletteValues, data, stride, count, rows, offset, palette, scale);
		}
	}

	/**
	 * Never returns less than one. A size of 30 at scale 512 gives 15, and a size of 1 at 512
	 * gives 1 instead of 0.
	 */
	private static int scaleDimension(int size, int scale)
	{
		int scaled =
				size * scale >> 10;
		return scaled > 0 ? scaled : 1;
	}

	/**
	 * Scaling runs before flipping, so flipPixels works on the scaled width and height.
	 */
	private static int[] decodePixels(int[] paletteValues, byte[] data, int width, int height, int mode, int offset, int flip, int scale)
	{
		int[] pixels =
				new int[width * height];
		int pixelIndex =
				0;
		int dataIndex =
				offset;
		int rows =
				height;
		while (--rows >= 0)
		{
			if (mode == -1)
			{
				int cols =
						width;
				while (--cols >= 0)
				{
					pixels[pixelIndex++] = paletteValues[data[dataIndex++] & 0xff];
				}
				continue;
			}
			int cols =
					width;
			while (--cols >= 0)
			{
				int red =
						(data[dataIndex++] & 0xff) << 16;
				int green =
						(data[dataIndex++] & 0xff) << 8;
				int blue =
						data[dataIndex++] & 0xff;
				int alpha =
						-16777216;
				if (mode == 255)
				{
					alpha = (data[dataIndex++] & 0xff) << 24;
				}
				pixels[pixelIndex++] = alpha | red | green | blue;
			}
		}
		if (scale != 1024)
		{
			pixels = resampleImage(pixels, width, height, scale);
			width = scaleDimension(width, scale);
			height = scaleDimension(height, scale);
		}
		flipPixels(pixels, width, height, flip);
		return pixels;
	}

	/**
	 * Uses nearest-neighbour sampling. Doubling a width of 4 to 8 maps output column 5 to source
	 * column 5*4/8 = 2.
	 */
	private static int[] resampleImage(int[] source, int width, int height, int scale)
	{
		int outW =
				scaleDimension(width, scale);
		int outH =
				scaleDimension(height, scale);
		int[] result =
				new int[outW * outH];
		int index =
				0;
		for (int y = 0; y < outH; y++)
		{
			int rowStart =
					y * height / outH * width;
			for (int x = 0; x < outW; x++)
			{
				result[index++] = source[rowStart + x * width / outW];
			}
		}
		return result;
	}

	/**
	 * Alpha is processed except for mode 254, whose pixels are always opaque. This keeps palette
	 * entry 0 transparent.
	 */
	public static ImageBuffer buildTexture(int[] paletteValues, byte[] data, int width, int height, int mode, int offset, int flip, int scale)
	{
		int[] pixels =
				decodePixels(paletteValues, data, width, height, mode, offset, flip, scale);
		int outW =
				scaleDimension(width, scale);
		int outH =
				scaleDimension(height, scale);
		return new ImageBuffer(Image.createRGBImage(pixels, outW, outH, mode != 254));
	}

	/**
	 * A flip code with both low bits set reverses the whole array, a 180 degree turn. Bit 0 alone
	 * mirrors each row. Any other nonzero code mirrors the image top to bottom.
	 */
	public static void flipPixels(int[] pixels, int width, int height, int flip)
	{
		if (flip == 0)
		{
			return;
		}
		else if ((flip & 3) == 3)
		{
			int lo = 0;
			int total = width * height;
			int half = total >> 1;
			int hi = total - 1;
			// With five pixels, the swapped pairs are 4 and 0, then 3 and 1, then 2 with itself.
			while (hi >= half)
			{
				int tmp = pixels[hi];
				int idx = hi;
				hi = idx - 1;
				pixels[idx] = pixels[lo];
				pixels[lo++] = tmp;
			}
		}
		else if ((flip & 1) != 0)
		{
			int half = width >> 1;
			int start = 0;
			int rows = height;
			while (--rows >= 0)
			{
				int hi = start + width - 1;
				int mid = start + half;
				while (start < mid)
				{
					int tmp = pixels[start];
					pixels[start++] = pixels[hi];
					int idx = hi;
					hi = idx - 1;
					pixels[idx] = tmp;
				}
				// After half a row is swapped, start sits at the row's midpoint. Adding width
				// minus half moves it to the next row, so with width 5 it goes from 2 to 5.
				start += width - half;
			}
		}
		else
		{
			int bottom = (height - 1) * width;
			// Each column swaps row r with row height-1-r for the top half of the rows. With an
			// odd height the middle row stays in place.
			int halfRows = (height >> 1) * width;
			int col = width;
			while (--col >= 0)
			{
				int top = col;
				int other = bottom + col;
				int limit = top + halfRows;
				while (top < limit)
				{
					int tmp = pixels[top];
					pixels[top] = pixels[other];
					pixels[other] = tmp;
					top += width;
					other -= width;
				}
			}
		}
	}

	/**
	 * Skips parts the animation owns. Type 1 rows change the texture use counter of slot entry[3]
	 * by delta, clamped at zero. Type 9 rows change the sprite reference count at entry[4]. A call
	 * with +1 followed by one with -1 leaves the counts balanced.
	 */
	public static void applyAnimation(Animation anim, int delta)
	{
		if (anim == null)
		{
			return;
		}
		int part = anim.getPartCount();
		while (--part >= 0)
		{
			if (anim.hasOwnPart(part))
			{
				continue;
			}
			int[][] grid = anim.getPart(part).getRows();
			int count = grid.length;
			while (--count >= 0)
			{
				int[] entry = grid[count];
				int type = entry[0];
				if (type == 1)
				{
					int slot = entry[3];
					int value = cacheTimers[slot] + delta;
					if (value < 0)
					{
						value = 0;
					}
					cacheTimers[slot] = (short) value;
				}
				else if (type == 9)
				{
					adjustRef(entry[4], delta);
				}
			}
		}
	}

	/**
	 * Once the count reaches zero, the sprite is disposed and its slot emptied, so openSprite can
	 * reuse the slot.
	 */
	private static void adjustRef(int index, int delta)
	{
		refCounts[index] += delta;
		if (refCounts[index] <= 0)
		{
			refCounts[index] = 0;
			SpritePlayer sprite =
					getLoadedSprite(index);
			if (sprite != null)
			{
				sprite.dispose();
				loadedSprites.setElementAt(null, index);
			}
		}
	}

	/**
	 * Scans slots from the highest down. With id -1, any free slot matches whatever its type and
	 * key; otherwise id, type and key must all match.
	 */
	private static int findEntry(int id, int type, int key)
	{
		int size =
				cacheObjects.size();
		while (--size >= 0)
		{
			if (cacheIds[size] == id && (id == -1 || type == (cacheFlags[size] & 0xff) && key == cacheKeys[size]))
			{
				return size;
			}
		}
		return -1;
	}

	/**
	 * Frees each slot whose counter is zero and that holds a texture, setting its id to -1 so
	 * resolveEntry can hand it out again. Queued slots that have no texture yet are left alone.
	 */
	public static void releaseUnused()
	{
		int size =
				cacheObjects.size();
		while (--size >= 0)
		{
			if (cacheTimers[size] == 0 && getCachedImage(size) != null)
			{
				cacheObjects.setElementAt(null, size);
				cacheIds[size] = -1;
			}
		}
	}

	public static final int sinFixed(int angle)
	{
		return SineTable.sin(angle);
	}

	public static final int cosFixed(int angle)
	{
		return SineTable.cos(angle);
	}

	/**
	 * Degrees are converted to a circle of 65536 units, so 90 becomes 16384.
	 */
	public static final int sinDegrees(int degrees)
	{
		return FixedMath.ratioToFixed(cosFixed((256 * degrees << 8) / 360), 32768);
	}

	public static final int cosDegrees(int degrees)
	{
		return FixedMath.ratioToFixed(sinFixed((256 * degrees << 8) / 360), 32768);
	}

	/**
	 * If a slot already holds a sprite for this id, that sprite's animation data is duplicated
	 * into a new player instead of being loaded again. The first empty slot, or a new one at the
	 * end, receives the sprite. The id and count arrays double when that slot reaches their
	 * length.
	 */
	public static int openSprite(int id, boolean keepCursor)
	{
		if (loadedIds == null)
		{
			loadedIds = new int[397];
			refCounts = new short[397];
			loadedSprites = new Vector(397);
		}
		int size =
				loadedSprites.size();
		SpritePlayer sprite =
				null;
		for (int index = 0; index < size; index++)
		{
			// The instanceof test skips a slot that still holds the lock placeholder.
			if (id == loadedIds[index] && loadedSprites.elementAt(index) != null && loadedSprites.elementAt(index) instanceof SpritePlayer)
			{
				Animation anim =
						getLoadedSprite(index).getData().duplicate();
				sprite = new SpritePlayer(anim);
				break;
			}
		}
		int index;
		for (index = 0; index < size && loadedSprites.elementAt(index) != null; index++)
		{
		}
		if (index >= loadedIds.length)
		{
			int length =
					loadedIds.length;
			int newLength =
					length << 1;
			short[] newRefs = new short[newLength];
			int[] newIds = new int[newLength];
			System.arraycopy(refCounts, 0, newRefs, 0, length);
			System.arraycopy(loadedIds, 0, newIds, 0, length);
			refCounts = newRefs;
			loadedIds = newIds;
		}
		if (index == size)
		{
			loadedSprites.addElement(null);
		}
		if (lock == null)
		{
			lock = new Object();
		}
		if (sprite == null)
		{
			// reserve the slot while the animation loads
			loadedSprites.setElementAt(lock, index);
			Animation anim =
					loadImage(id, keepCursor);
			sprite = new SpritePlayer(anim);
		}
		sprite.selectSequence(0, -2, false);
		loadedSprites.setElementAt(sprite, index);
		loadedIds[index] = id;
		return index;
	}

	public static ImageBuffer getCachedImage(int slot)
	{
		return (ImageBuffer) cacheObjects.elementAt(slot);
	}

	public static SpritePlayer getLoadedSprite(int slot)
	{
		return (SpritePlayer) loadedSprites.elementAt(slot);
	}

	/**
	 * Green is interpolated while still shifted left by 8 and then masked. Alpha uses an unsigned
	 * shift, so a top byte of 0xff is read as 255.
	 */
	public static int blendColor(int startColor, int endColor, int step, int total)
	{
		return lerp(startColor >>> 24, endColor >>> 24, step, total) << 24 | lerp(startColor >> 16 & 0xff, endColor >> 16 & 0xff, step, total) << 16
				| lerp(startColor & 0xff00, endColor & 0xff00, step, total) & 0xff00 | lerp(startColor & 0xff, endColor & 0xff, step, total);
	}

	/**
	 * Integer division truncates, so lerp(0, 255, 1, 2) gives 127. A total of zero throws
	 * ArithmeticException.
	 */
	public static int lerp(int start, int end, int step, int total)
	{
		return start + (end - start) * step / total;
	}
}
