import java.io.EOFException;

/**
*	An animation made of frame layers, each shown for a duration on a timeline.
*	Frames may reuse the frame layer of another frame.
*/
public class Animation
{
	/** Y position of the base rectangle */
	private int baseY;
	/** X position of the base rectangle */
	private int baseX;
	/** Width of rectangle defining the entire animation */
	private int baseWidth;
	/** Height of rectangle defining the entire animation */
	private int baseHeight;
	/** List of frameLayers composing this animation */
	private SpritePart[] parts;
	/** List of durations for frames of this animation */
	private int[] durations;
	/**
	 * Durations 100, 50 and 200 give start times 0, 100 and 150 and a totalLength of 350.
	 */
	private int[] startTimes;
	/** ID's that indicate which frameLayer to reuse for each frame */
	private int[] groupIds;
	/** Duration of entire animation; Integer.MAX_VALUE if a frame has no fixed duration */
	private int totalLength=Integer.MAX_VALUE;
	/** Indicates whether this animation is looping or not */
	private boolean looping;
	/** When set, frame layers get the animation time instead of the time within the frame */
	private boolean reversible;
	/** Optional tracks, read together with the bound rectangle */
	private ValueCurve[] tracks;
	/** Y position of the bound rectangle (defaults to base rectangle) */
	private int boundY;
	/** X position of the bound rectangle (defaults to base rectangle) */
	private int boundX;
	/** Width of the bound rectangle */
	private int boundWidth;
	/** Height of the bound rectangle */
	private int boundHeight;
	/** Indicates whether animation is enabled */
	private boolean enabled=true;
	private int frameRate;
	/** Used to quickly initialize startTimes or groupIds */
	private final static int[] ZERO_ARRAY=new int[1];
	/** Used to quickly initialize durations */
	private final static int[] MAX_ARRAY={Integer.MAX_VALUE};
	/** Dummy frameLayer used by default for 'first-order' animations */
	private static SpritePart[] sharedParts;

	/** Initialize durations etc. for 'first-order' animation */
	private void initDefaults()
	{
		// Created once and shared by every first-order animation; the first one to get here
		// becomes its owner.
		if(sharedParts==null)
		{	
			// create dummy frameLayer for first-order animations
			sharedParts=new SpritePart[1];
			sharedParts[0]=new SpritePart(true,this);
		}
		parts=sharedParts;
		durations=MAX_ARRAY;
		// With one part, hasOwnPart() is false before groupIds is read, so the single zero entry
		// is never used as a reference.
		groupIds=ZERO_ARRAY;
		startTimes=ZERO_ARRAY;
	}

	public Animation duplicate()
	{
		Animation duplicate=new Animation();
		// copy basics; size etc.
		duplicate.durations=durations;
		duplicate.startTimes=startTimes;
		duplicate.groupIds=groupIds;
		duplicate.looping=looping;
		duplicate.totalLength=totalLength;
		duplicate.reversible=reversible;
		duplicate.baseX=baseX;
		duplicate.baseY=baseY;
		duplicate.baseWidth=baseWidth;
		duplicate.baseHeight=baseHeight;
		duplicate.frameRate=frameRate;
		duplicate.boundX=boundX;
		duplicate.boundY=boundY;
		duplicate.boundWidth=boundWidth;
		duplicate.boundHeight=boundHeight;
		// tracks can be the same instance
		duplicate.tracks=tracks;
		duplicate.enabled=enabled;

		// duplicate frames
		int length=parts.length;
		duplicate.parts=new SpritePart[length];
		// All layers are created before any references are filled in, so a reusing frame may name
		// a frame of higher index.
		for(int i=0; i<length; i++) if(!hasOwnPart(i)) duplicate.parts[i]=parts[i].duplicate(duplicate); 
		// fill in by-reference duplicates
		if(length>1) for(int i=0; i<length; i++)
		{
			int j=groupIds[i];
			if(hasOwnPart(i)) duplicate.parts[i]=duplicate.parts[j];
		}

		return duplicate;
	}

	private Animation()
	{
	}

	public Animation(int id, boolean mayCompress) throws EOFException
	{
		// handle first-order Animation
		if(id==-1)
		{
			initDefaults();
			return;
		}

		if(!mayCompress) ImageLoader.resetCursor();

		DataReader in=Display.openData(id);
		// flags byte
		int packed=in.readUnsignedByte();
		// some fields can be stored in byte or short, byte used if flag==true
		boolean positionByte=(packed&0x01)==0;
		// if flag==false, duration is stored in 1 byte, if true, in short
		boolean durationShort=(packed&0x02)==0;
		// number of frameLayers
		int usedFrames=in.readUnsignedByte();
		// create variables for frame timing
		durations=new int[usedFrames];
		startTimes=new int[usedFrames];
		// store id used for frames
		if(usedFrames>1) groupIds=new int[usedFrames];
		// create empty frames without content; 'content' frame indices are moved to frames after reading
		parts=new SpritePart[usedFrames];
		// set booleans
		looping=in.readBoolean();
		reversible=in.readBoolean();
		// read size of entire animation
		if(positionByte)
		{
			baseX=in.readByte();
			baseY=in.readByte();
			baseWidth=in.readUnsignedByte();
			baseHeight=in.readUnsignedByte();
		}
		else
		{
			baseX=in.readShort();
			baseY=in.readShort();
			baseWidth=in.readShort();
			baseHeight=in.readShort();
		}
		frameRate=in.readUnsignedByte();
		for(int i=0; i<usedFrames; i++)
		{
			// 255 marks a frame that gets a layer of its own; any other value is the index of the
			// frame whose layer it reuses.
			int id_=in.readUnsignedByte();
			if(usedFrames>1) groupIds[i]=id_;
			// create frame if it is 'content frame'
			if(!hasOwnPart(i)) parts[i]=new SpritePart(false,this);
		}
		// read frame animation info
		int length=0;
		boolean randomDuration=false;
		for(int i=0; i<usedFrames; i++)
		{
			int duration;
			// Masking the short reads it as unsigned, from 0 to 65535.
			if(durationShort) duration=in.readUnsignedByte();
			else duration=in.readShort()&0xFFFF;
			if(duration==0)
			{
				// 0 value means the frame has no fixed duration
				duration=Integer.MAX_VALUE;
				randomDuration=true;
			}
			durations[i]=duration;
			startTimes[i]=length;
			length+=duration;
		}
		// don't set length if even 1 frame has no fixed duration
		if(!randomDuration) totalLength=startTimes[usedFrames-1]+durations[usedFrames-1];

		// read if hasTicks
		boolean hasTicks=in.readBoolean();
		// Without tracks, the bound rectangle stays equal to the base rectangle.
		boundX=baseX;
		boundY=baseY;
		boundWidth=baseWidth;
		boundHeight=baseHeight;
		if(hasTicks)
		{
			if(positionByte)
			{
				boundX=in.readByte();
				boundY=in.readByte();
				boundWidth=in.readUnsignedByte();
				boundHeight=in.readUnsignedByte();
			}
			else
			{
				boundX=in.readShort();
				boundY=in.readShort();
				boundWidth=in.readShort();
				boundHeight=in.readShort();
			}
			// The tracks are read after the timing pass because each is built with the finished
			// totalLength; in the stream they come before the frame layer data.
			tracks=new ValueCurve[6];
			for(int i=0; i<6; i++)
			{
				tracks[i]=new ValueCurve(i,getTotalLength());
				tracks[i].load(in,positionByte);
			}
		}
		// fill frames with info
		for(int i=0; i<usedFrames; i++)
			if(!hasOwnPart(i)) parts[i].read(in,positionByte,mayCompress);
		// fill in by-reference duplicates
		if(usedFrames>1)
			for(int i=0; i<usedFrames; i++)
			{
				// This runs only after every layer is read, because a frame may reuse the layer of
				// a later frame.
				int j=groupIds[i];
				if(hasOwnPart(i)) parts[i]=parts[j];
			}
	}

	/*
	*	Getters/setters
	*/

	public int getBaseX()
	{
		return baseX;
	}

	public int getBaseY()
	{
		return baseY;
	}

	public int getBaseWidth()
	{
		return baseWidth;
	}

	public int getBaseHeight()
	{
		return baseHeight;
	}

	public int getBoundX()
	{
		return boundX;
	}

	public int getBoundY()
	{
		return boundY;
	}

	public int getBoundWidth()
	{
		return boundWidth;
	}

	public int getBoundHeight()
	{
		return boundHeight;
	}

	public int getTotalLength()
	{
		return totalLength;
	}

	public int getStartTime(int partIndex)
	{
		return startTimes[partIndex];
	}

	public int getDuration(int partIndex)
	{
		return durations[partIndex];
	}

	/** Finds part that belongs to specified time on timeline */
	public int findPartIndex(int time)
	{
		// Scans from the last frame for the latest start not after time: with starts 0, 100 and
		// 150, time 120 gives 1. A negative time gives -1.
		int i=durations.length;
		while(--i>=0) if(time >= startTimes[i]) return i;
		return -1;
	}

	public void paint(int x, int y, int animTime)
	{
		int time=animTime;
		// Time wraps by totalLength whatever the looping flag says; an open-ended animation
		// (MAX_VALUE) never wraps. With a length of 350, time 470 becomes 120.
		if(time>=getTotalLength()) time%=getTotalLength();
		int part=findPartIndex(time);
		// Time 120 falls in frame 1, which starts at 100, so its layer gets 20. A reversible
		// animation passes animTime before the wrap.
		if(!isReversible()) animTime=time-getStartTime(part);
		parts[part].paint(x,y,animTime);
	}

	public SpritePart getPart(int index)
	{
		return parts[index];
	}

	public boolean hasOwnPart(int index)
	{
		// True when the frame reuses the layer named by groupIds[index]; 255 or a single part
		// means a layer of its own. The count test comes first so a null groupIds is never read.
		return getPartCount()>1 && groupIds[index]!=255;
	}

	/** Returns the value of a track at the given time */
	public int getTrackValue(int trackIndex, int animTime, boolean isMirrored)
	{
		// tracks is null unless the data held tracks; hasTracks() returns true only when it is
		// set.
		return tracks[trackIndex].valueAt(animTime,isMirrored);
	}

	public boolean hasTracks()
	{
		if(tracks!=null)
		{
			int i=6;
			while(--i>=0) if(tracks[i].size()>0) return true;
		}
		return false;
	}

	public void release()
	{
		int j=parts.length;
		while(--j>=0) parts[j].release(); 
		ImageLoader.applyAnimation(this,-1);
	}

	public int getPartCount()
	{
		return parts.length;
	}

	public boolean isLooping()
	{
		return looping;
	}

	public boolean isReversible()
	{
		return reversible;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	
}
