// 存储单帧数据 - 从数据流读取 Frame 数组和绘制命令数组，执行绘制命令，管理图层和缓冲区
public final class SpritePart {
    /**
     * Read by read and returned through SpritePlayer's getFrameWidth and getFrameHeight.
     */
    private int originX;
    private int originY;
    /**
     * Searched by id in getFrame; SpritePlayer.getFrame reads it.
     */
    private Frame[] parts;
    /**
     * Each entry holds its command type at index 0; the layout of the rest for each type is set in
     * read.
     */
    private int[][] commands;
    /**
     * Created lazily by getBuffer and shared with every copy made by duplicate once it exists.
     */
    private ImageBuffer cachedBuffer;
    private Animation sheet;
    /**
     * Shared zero-length arrays for empty parts, so loops over them need no null check.
     */
    private static final Frame[] EMPTY_PARTS = new Frame[0];
    private static final Layer[] EMPTY_LAYERS = new Layer[0];
    private static final int[][] EMPTY_COMMANDS = new int[0][];
    /**
     * A static two-int result slot filled by ImageLoader.resolveEntry; because every instance shares
     * it, loads must not overlap.
     */
    private static int[] scratch = new int[2];
    private Layer[] layers;

    private SpritePart() {
    }

    /**
     * Shares the buffer, commands and parts with this part and points the copy at owner. Only
     * layers are deep-copied: each gets new FrameNode objects, SpritePlayer copies and its emitter
     * settings copied field by field. The number copied equals the count of non-null layers, read
     * from the front of the array, so non-null layers must come first.
     */
    public final SpritePart duplicate(Animation owner) {
        SpritePart copy;
        (copy = new SpritePart()).sheet = owner;
        copy.cachedBuffer = this.cachedBuffer;
        copy.commands = this.commands;
        copy.parts = this.parts;
        copy.originX = this.originX;
        copy.originY = this.originY;
        if (this.layers != null) {
            SpritePart source = this;
            int layerCount;
            if (this.layers == null) {
                layerCount = 0;
            } else {
                int nonNull = 0;

                for (int i = 0; i < source.layers.length; ++i) {
                    if (source.layers[i] != null) {
                        ++nonNull;
                    }
                }

                layerCount = nonNull;
            }

            copy.layers = new Layer[layerCount];

            for (int i = 0; i < layerCount; ++i) {
                Layer[] targetLayers = copy.layers;
                int slot = i;
                Layer original = this.layers[i];
                Layer clone = new Layer();
                int nodeCount = original.nodes.length;
                clone.nodes = new FrameNode[nodeCount];

                while (--nodeCount >= 0) {
                    // The nodes are fresh FrameNode objects of the same count; no node state is
                    // copied.
                    clone.nodes[nodeCount] = new FrameNode();
                }

                clone.sprites = new SpritePlayer[original.sprites.length];

                for (int j = 0; j < original.sprites.length; ++j) {
                    // SpritePlayer.copy retains the animations again and starts its playback from part 0.
                    clone.sprites[j] = original.sprites[j].copy();
                }

                clone.type = original.type;
                clone.startX = original.startX;
                clone.startY = original.startY;
                clone.rangeX = original.rangeX;
                clone.rangeY = original.rangeY;
                clone.speedMin = original.speedMin;
                clone.speedMax = original.speedMax;
                clone.angle = original.angle;
                clone.angleRange = original.angleRange;
                clone.gravityX = original.gravityX;
                clone.gravityY = original.gravityY;
                clone.lifeMin = original.lifeMin;
                clone.lifeMax = original.lifeMax;
                clone.rate = original.rate;
                clone.maxCount = original.maxCount;
                clone.colorStart = original.colorStart;
                clone.colorEnd = original.colorEnd;
                clone.scaleStart = original.scaleStart;
                clone.scaleEnd = original.scaleEnd;
                clone.alphaStart = original.alphaStart;
                clone.alphaEnd = original.alphaEnd;
                clone.delay = original.delay;
                clone.duration = original.duration;
                clone.spin = original.spin;
                clone.flags = original.flags;
                targetLayers[slot] = clone;
            }
        }

        return copy;
    }

    public SpritePart(boolean empty, Animation owner) {
        // An empty part gets the shared zero-length arrays; otherwise parts and commands stay null
        // until read fills them.
        if (empty) {
            this.parts = EMPTY_PARTS;
            this.layers = EMPTY_LAYERS;
            this.commands = EMPTY_COMMANDS;
        }

        this.sheet = owner;
    }

    public final int getWidth() {
        return this.originX;
    }

    public final int getHeight() {
        return this.originY;
    }

    /**
     * Reads one frame from the stream. compact selects one-byte fields instead of shorts; origins,
     * widths and heights are unsigned in compact form, and offsets are signed. Then come up to 255
     * parts (id, x, y, width, height), a short command count, and the commands, each led by a type
     * byte.
     */
    public final void read(DataReader reader, boolean compact, boolean preload) {
        if (compact) {
            this.originX = reader.readUnsignedByte();
            this.originY = reader.readUnsignedByte();
        } else {
            this.originX = reader.readShort();
            this.originY = reader.readShort();
        }

        int count = reader.readUnsignedByte();
        if (count == 0) {
            this.parts = EMPTY_PARTS;
        } else {
            this.parts = new Frame[count];

            for (int i = 0; i < count; ++i) {
                int id = reader.readUnsignedByte();
                short partX;
                short partY;
                int width;
                int height;
                if (compact) {
                    partX = reader.readByte();
                    partY = reader.readByte();
                    width = reader.readUnsignedByte();
                    height = reader.readUnsignedByte();
                } else {
                    partX = reader.readShort();
                    partY = reader.readShort();
                    width = reader.readShort();
                    height = reader.readShort();
                }

                this.parts[i] = new Frame(partX, partY, width, height, id);
            }
        }

        count = reader.readShort();
        if (count == 0) {
            this.commands = EMPTY_COMMANDS;
        } else {
            this.commands = new int[count][];
        }

        for (int i = 0; i < count; ++i) {
            int commandType = reader.readUnsignedByte();
            int[] command;
            if (commandType == 1) {
                command = new int[5];
                if (compact) {
                    command[1] = reader.readByte();
                    command[2] = reader.readByte();
                } else {
                    command[1] = reader.readShort();
                    command[2] = reader.readShort();
                }

                int packed;
                // The high nibble plus one and the low nibble go to resolveEntry separately; for a
                // packed byte of 53, 53 >> 4 = 3 gives 4, and 53 & 15 = 5.
                int upper = ((packed = reader.readUnsignedByte()) >> 4) + 1;
                // Java evaluates arguments left to right, so the int is read before the byte,
                // matching the stream order; slots 3 and 4 come back through scratch.
                ImageLoader.resolveEntry(reader.readInt(), reader.readUnsignedByte(), packed & 15, upper, preload, scratch);
                command[3] = scratch[0];
                command[4] = scratch[1];
            } else if (commandType == 9) {
                command = new int[5];
                if (compact) {
                    command[1] = reader.readByte();
                    command[2] = reader.readByte();
                } else {
                    command[1] = reader.readShort();
                    command[2] = reader.readShort();
                }

                // One byte is read and dropped; slot 4 gets the handle that paint later passes to
                // getLoadedSprite.
                reader.readUnsignedByte();
                command[4] = ImageLoader.openSprite(reader.readInt(), preload);
            } else if (commandType == 7) {
                // Clip rectangle: x and y go in slots 1 and 2, width and height in slots 3 and 4.
                command = new int[5];
                if (compact) {
                    command[1] = reader.readByte();
                    command[2] = reader.readByte();
                    command[3] = reader.readUnsignedByte();
                    command[4] = reader.readUnsignedByte();
                } else {
                    command[1] = reader.readShort();
                    command[2] = reader.readShort();
                    command[3] = reader.readShort();
                    command[4] = reader.readShort();
                }
            } else {
                // For all other types the colour comes first in the stream and is stored in slot 1
                // after the four coordinates are read into slots 2 to 5.
                int color = reader.readInt();
                command = new int[6];
                if (compact) {
                    command[2] = reader.readByte();
                    command[3] = reader.readByte();
                    // Line endpoints can be negative, so compact type 4 reads signed bytes, while
                    // other types read their last two values unsigned.
                    if (commandType == 4) {
                        command[4] = reader.readByte();
                        command[5] = reader.readByte();
                    } else {
                        command[4] = reader.readUnsignedByte();
                        command[5] = reader.readUnsignedByte();
                    }
                } else {
                    for (int j = 0; j < 4; ++j) {
                        command[j + 2] = reader.readShort();
                    }
                }

                command[1] = color;
            }

            // The type is written last because each branch creates its own array.
            command[0] = commandType;
            this.commands[i] = command;
        }

    }

    // 命令类型: 1 图片, 7 裁剪区域, 9 子动画, 4 直线, 2 填充矩形
    public final void paint(int x, int y, int time) {
        boolean clipSaved = false;
        int savedClipX = 0;
        int savedClipY = 0;
        int savedClipWidth = 0;
        int savedClipHeight = 0;
        Widget profile = Display.getWidget();
        int savedX = profile.getWidth();
        int savedY = profile.getHeight();
        profile.setPosition(x, y);
        int commandCount = this.commands.length;

        for (int i = 0; i < commandCount; ++i) {
            int[] command;
            int commandType;
            if ((commandType = (command = this.commands[i])[0]) == 1) {
                int imageX = command[1];
                int imageY = command[2];
                ImageBuffer image = ImageLoader.getCachedImage(command[3]);
                profile.setModelArea(image, imageX, imageY, 0, 20);
            } else if (commandType == 7) {
                // The caller's clip is saved on the first type 7 and restored before each later
                // one, so every clip is intersected with the original rather than with the
                // previous clip.
                if (!clipSaved) {
                    clipSaved = true;
                    savedClipX = profile.getLeft();
                    savedClipY = profile.getTop();
                    savedClipWidth = profile.getRight() - savedClipX;
                    savedClipHeight = profile.getBottom() - savedClipY;
                } else {
                    profile.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                }

                int left = command[1] + x;
                int top = command[2] + y;
                int width = command[3];
                int height = command[4];
                int clipX = profile.getLeft();
                int clipY = profile.getTop();
                int clipWidth = profile.getRight() - clipX;
                int clipHeight = profile.getBottom() - clipY;
                // Intersects with the current clip. With a clip of 0,0,100,100 and a rect at
                // 90,-10 sized 20x30: right 110 becomes 100, bottom is 20 and top becomes 0,
                // giving setClip(90, 0, 10, 20).
                if (left + width > clipX && top + height > clipY && left < clipX + clipWidth && top < clipY + clipHeight) {
                    int right;
                    if ((right = left + width) > clipX + clipWidth) {
                        right = clipX + clipWidth;
                    }

                    if (left < clipX) {
                        left = clipX;
                    }

                    int bottom;
                    if ((bottom = top + height) > clipY + clipHeight) {
                        bottom = clipY + clipHeight;
                    }

                    if (top < clipY) {
                        top = clipY;
                    }

                    profile.setClip(left, top, right - left, bottom - top);
                } else {
                    // With no overlap the clip becomes empty, hiding later commands until the next
                    // type 7 or the end.
                    profile.setClip(clipX, clipY, 0, 0);
                }
            } else if (commandType == 9) {
                int spriteX = command[1] + x;
                int spriteY = command[2] + y;
                SpritePlayer sprite;
                Animation set = (sprite = ImageLoader.getLoadedSprite(command[4])).getData();
                // Skips the sub-sprite when its collision box, placed at (spriteX, spriteY), lies
                // wholly outside the clip.
                if (spriteX - set.getBoundX() + set.getBoundWidth() > profile.getLeft()
                        && spriteY - set.getBoundY() + set.getBoundHeight() > profile.getTop()
                        && spriteX - set.getBoundX() < profile.getRight()
                        && spriteY - set.getBoundY() < profile.getBottom()) {
                    // seekTo rebuilds the sub-sprite's position from the parent time on every
                    // draw, so its earlier state does not carry over.
                    sprite.seekTo(time);
                    sprite.paintAt(spriteX, spriteY);
                }
            } else {
                int color = command[1];
                profile.setState(color);
                if (commandType == 4) {
                    // Line and rectangle go straight to Graphics, so the context translation is
                    // added to their coordinates here.
                    int x1 = command[2] + profile.getWidth();
                    int x2 = command[4] + profile.getWidth();
                    int y1 = command[3] + profile.getHeight();
                    int y2 = command[5] + profile.getHeight();
                    profile.drawRegion(x1, y1, x2, y2);
                } else if (commandType == 2) {
                    int rectX = command[2] + profile.getWidth();
                    int rectY = command[3] + profile.getHeight();
                    profile.fillRegion(rectX, rectY, command[4], command[5]);
                }
            }
        }

        if (clipSaved) {
            profile.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }

        profile.setPosition(savedX, savedY);
    }

    /**
     * Searches from the end, so with duplicate ids the last part wins; returns null when no part
     * matches.
     */
    public final Frame getFrame(int id) {
        int i = this.parts.length;

        while (--i >= 0) {
            if (this.parts[i].id == id) {
                return this.parts[i];
            }
        }

        return null;
    }

    public final int[][] getRows() {
        return this.commands;
    }

    /**
     * Sized to the owning sheet's frame box; copies made before the first call get their own
     * buffer, because they copied a null reference.
     */
    public final ImageBuffer getBuffer() {
        if (this.cachedBuffer == null) {
            int width = this.sheet.getBaseWidth();
            int height = this.sheet.getBaseHeight();
            this.cachedBuffer = new ImageBuffer(width, height);
        }

        return this.cachedBuffer;
    }

    /**
     * SpritePlayer.paintAt uses this to decide whether the cached buffer needs redrawing.
     */
    public final boolean isShared() {
        int[][] cmds = this.commands;

        for (int i = cmds.length; --i >= 0; ) {
            if (cmds[i][0] == 9) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only drops this part's reference; the next getBuffer allocates a new buffer, and copies keep
     * theirs.
     */
    public final void release() {
        if (this.cachedBuffer != null) {
            this.cachedBuffer = null;
        }

    }

    /**
     * Fills the array with the images of the type 1 commands, in order, up to its length, but
     * returns the full count. With capacity 2 and 3 images it writes 2 and returns 3; an empty
     * array yields just the count.
     */
    public final int getImages(ImageBuffer[] buffer) {
        int count = 0;
        int capacity = buffer.length;
        int commandCount = this.commands.length;

        for (int i = 0; i < commandCount; ++i) {
            int[] command;
            if ((command = this.commands[i])[0] == 1) {
                if (count < capacity) {
                    buffer[count] = ImageLoader.getCachedImage(command[3]);
                }

                ++count;
            }
        }

        return count;
    }
}
