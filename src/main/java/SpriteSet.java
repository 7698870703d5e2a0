// Animated sprite: timed parts plus optional effect curves.
public final class SpriteSet {
	/**
	 * Built once, by the first placeholder set, and shared by every set made with index -1.
	 */
	private static SpritePart[] sharedPart;
	/**
	 * A single 0, used both as part start and as link for placeholder sets; with one part, links
	 * are never read.
	 */
	private static final int[] defaultLinks = new int[1];
	/**
	 * The placeholder's single part never ends.
	 */
	private static final int[] defaultDurations = {Integer.MAX_VALUE};
	
	private int boxHeight;
	private int boxWidth;
	private ValueCurve[] effects;
	private int originY;
	private int originX;
	private boolean looping;
	// total length of all parts; Integer.MAX_VALUE if a part never ends
	private int totalDuration;
	/**
	 * When true, drawFrame passes the caller's full time to the part instead of time relative to
	 * the part's start.
	 */
	private boolean absoluteTime;
	private int collisionX;
	private int collisionY;
	private int collisionWidth;
	private int collisionHeight;
	private SpritePart[] parts;
	private boolean valid;
    private int[] partStarts;
    private int[] partDurations;
    /**
     * Null when there is one part. 0xFF means the part has its own data; any other value is the
     * index of the part whose SpritePart it reuses.
     */
    private int[] partLinks;
    private int frameOffset;
    
    /**
     * Used only by copy, which fills every field itself.
     */
    private SpriteSet() {
    	this.totalDuration = Integer.MAX_VALUE;
    	this.valid = true;
    }

    /**
     * Index -1 builds a placeholder with one never-ending shared part. Any other index reads one
     * record in fixed order: flags, part count, looping, absoluteTime, origin and box,
     * frameOffset, one link byte per part, durations, an optional collision box with six effect
     * curves, then part data. Reads must stay in this order to match the data.
     */
    public SpriteSet(int index, boolean canUnload) {
    	this.totalDuration = Integer.MAX_VALUE;
    	this.valid = true;
        if (index == -1) {
            if (sharedPart == null) {
                sharedPart = new SpritePart[1];
                sharedPart[0] = new SpritePart(true, this);
            }
            
            this.parts = sharedPart;
            this.partDurations = defaultDurations;
            this.partLinks = defaultLinks;
            this.partStarts = defaultLinks;
            return;
        }
        if (!canUnload) {
            SpriteCache.beginLoad();
        }

        DataReader reader = GameScreen.openLevelReader(index);
        int flags = reader.readUnsignedByte();
        // Flag bit 0 clear means origin, box and collision fields are bytes rather than shorts;
        // bit 1 clear means durations are bytes.
        boolean smallLayout = (flags & 1) == 0;
        
        boolean uniformDurations = (flags & 2) == 0;
        
        int partCount = reader.readUnsignedByte();
        this.partDurations = new int[partCount];
        this.partStarts = new int[partCount];
        if (partCount > 1) {
            this.partLinks = new int[partCount];
        }
        
        this.parts = new SpritePart[partCount];
        this.looping = reader.readBoolean();
        this.absoluteTime = reader.readBoolean();
        if (smallLayout) {
            this.originX = reader.readSignedByte();
            this.originY = reader.readSignedByte();
            this.boxWidth = reader.readUnsignedByte();
            this.boxHeight = reader.readUnsignedByte();
        } else {
            this.originX = reader.readShort();
            this.originY = reader.readShort();
            this.boxWidth = reader.readShort();
            this.boxHeight = reader.readShort();
        }
        
        this.frameOffset = reader.readUnsignedByte();

        for (int i = 0; i < partCount; i++) {
            int linkTo = reader.readUnsignedByte();
            if (partCount > 1) {
                this.partLinks[i] = linkTo;
            }
            // Linked parts get no SpritePart here; their slot is filled once all parts are loaded.
            if (!isPartLinked(i)) {
                this.parts[i] = new SpritePart(false, this);
            }
        }
        
        boolean hasInfiniteDuration = false;
        
        int play = 0;
        int part = 0;
        while (part < partCount) {
            // The mask makes a 16-bit duration unsigned, so up to 65535.
            int playTime = uniformDurations ? reader.readUnsignedByte() : (reader.readShort() & 65535);
            // A stored zero means the part never ends; totalDuration then keeps Integer.MAX_VALUE,
            // so drawFrame never wraps.
            if (playTime == 0) {
                playTime = Integer.MAX_VALUE;
                hasInfiniteDuration = true;
            }
            this.partDurations[part] = playTime;
            // Starts are running sums. Example: durations 10, 20, 5 give starts 0, 10, 30 and a
            // totalDuration of 30 + 5 = 35.
            this.partStarts[part] = play;
            play += playTime;
            
            part++;
        }
        
        if (!hasInfiniteDuration) {
        	this.totalDuration = (this.partStarts[partCount - 1] + this.partDurations[partCount - 1]);
        }
        
        boolean hasProperties = reader.readBoolean();
        // Without extra properties, the collision box is the visual box.
        this.collisionX = this.originX;
        this.collisionY = this.originY;
        this.collisionWidth = this.boxWidth;
        this.collisionHeight = this.boxHeight;
        
        if (hasProperties) {
            if (smallLayout) {
                this.collisionX = reader.readSignedByte();
                this.collisionY = reader.readSignedByte();
                this.collisionWidth = reader.readUnsignedByte();
                this.collisionHeight = reader.readUnsignedByte();
            } else {
                this.collisionX = reader.readShort();
                this.collisionY = reader.readShort();
                this.collisionWidth = reader.readShort();
                this.collisionHeight = reader.readShort();
            }
            
            // Six curves, each spanning totalDuration; effectValue and hasEffects rely on this
            // count.
            this.effects = new ValueCurve[6];
            for (int i = 0; i < 6; i++) {
                this.effects[i] = new ValueCurve(i, this.totalDuration);
                this.effects[i].load(reader, smallLayout);
            }
        }
        
        // Part data follows the effect curves in the data, so it is read only after them.
        for (int i = 0; i < partCount; i++) {
            if (!isPartLinked(i)) {
                this.parts[i].load(reader, smallLayout, canUnload);
            }
        }
        
        // Links are resolved after every owning part is loaded, so a linked slot gets a loaded
        // object.
        if (partCount > 1) {
            for (int i = 0; i < partCount; i++) {
                int linkTo = this.partLinks[i];
                if (isPartLinked(i)) {
                    this.parts[i] = this.parts[linkTo];
                }
            }
        }
    }
    
 	/**
 	 * Durations, starts, links and effect curves stay shared with the original. Only the parts are
 	 * copied, through copyFor, and linked slots point to the copy's own parts, keeping the same
 	 * sharing pattern.
 	 */
 	public final SpriteSet copy() {
        SpriteSet copy = new SpriteSet();
        copy.partDurations = this.partDurations;
        copy.partStarts = this.partStarts;
        copy.partLinks = this.partLinks;
        copy.looping = this.looping;
        copy.totalDuration = this.totalDuration;
        copy.absoluteTime = this.absoluteTime;
        copy.originX = this.originX;
        copy.originY = this.originY;
        copy.boxWidth = this.boxWidth;
        copy.boxHeight = this.boxHeight;
        copy.frameOffset = this.frameOffset;
        copy.collisionX = this.collisionX;
        copy.collisionY = this.collisionY;
        copy.collisionWidth = this.collisionWidth;
        copy.collisionHeight = this.collisionHeight;
        copy.effects = this.effects;
        copy.valid = this.valid;
        
        int partCount = this.parts.length;
        copy.parts = new SpritePart[partCount];
        for (int i = 0; i < partCount; i++) {
            // this.partLinks is the same array as the copy's, so the link test gives the same
            // answer for both.
            if (!isPartLinked(i)) {
                copy.parts[i] = this.parts[i].copyFor(copy);
            }
        }
        
        if (partCount > 1) {
            for (int i = 0; i < partCount; i++) {
                int partIndex = this.partLinks[i];
                if (isPartLinked(i)) {
                    copy.parts[i] = copy.parts[partIndex];
                }
            }
        }
        
        return copy;
    }

    public final int getOriginX() {
        return this.originX;
    }

    public final int getOriginY() {
        return this.originY;
    }

    public final int getBoxWidth() {
        return this.boxWidth;
    }

    public final int getBoxHeight() {
        return this.boxHeight;
    }

    public final int getCollisionX() {
        return this.collisionX;
    }

    public final int getCollisionY() {
        return this.collisionY;
    }

    public final int getCollisionWidth() {
        return this.collisionWidth;
    }

    public final int getCollisionHeight() {
        return this.collisionHeight;
    }

    // the number of parts
    public final int getPartCount() {
        return this.parts.length;
    }

    public final boolean isLooping() {
        return this.looping;
    }

    public final int getTotalDuration() {
        return this.totalDuration;
    }

    public final int getPartStart(int index) {
        return this.partStarts[index];
    }

    public final int getPartDuration(int index) {
        return this.partDurations[index];
    }

    /**
     * The time wraps only when it reaches totalDuration. The loop then takes the last part whose
     * start is not after it. Example: starts 0, 10, 30 and total 35 with time 47 give 12, which
     * selects part 1 at local time 2. The time must not be negative, since part 0 starts at 0 and
     * any value from 0 selects a part.
     */
    public final void drawFrame(int x, int y, int time) {
    	int timeElapsed = -1;
    	int wrapped = time;
        if (wrapped >= this.totalDuration) {
            wrapped %= this.totalDuration;
        }
        for (int i = (this.partDurations.length - 1); i >= 0; i--) {
            if (wrapped >= partStarts[i]) {
                timeElapsed = i;
                break;
            }
        }
        
        // absolute-time parts get the unwrapped time
        if (!this.absoluteTime) {
            time = (wrapped - this.partStarts[timeElapsed]);
        }
        
        this.parts[timeElapsed].draw(x, y, time);
    }
    
    public final SpritePart getPart(int index) {
        return this.parts[index];
    }
    
    /**
     * A one-part set is never linked and its partLinks, which may be null, is not read.
     */
    public final boolean isPartLinked(int index) {
        if (this.parts.length > 1 && this.partLinks[index] != 0xFF) {
            return true;
        }
        return false;
    }
    

    /**
     * Valid only for sets loaded with properties, where effects exists, and only for idx 0 to 5.
     */
    public final int effectValue(int idx, int s, boolean ignoreZeroCase) {
        return this.effects[idx].valueAt(s, ignoreZeroCase);
    }

    /**
     * True only if at least one of the six curves has entries; placeholder sets and sets without
     * properties give false.
     */
    public final boolean hasEffects() {
        if (this.effects != null) {
            for (int i = (6 - 1); i >= 0; i--) {
                if (this.effects[i].size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isValid() {
        return this.valid;
    }
    
    /**
     * Releases each slot, then removes this set from SpriteCache with -1.
     */
    public final void releaseParts() {
        for (int i = (this.parts.length - 1); i >= 0; i--) {
            this.parts[i].release();
        }
        SpriteCache.release(this, -1);
    }
}
