/**
 * The rectangle of one part inside a sprite frame, with the part's id. SpritePart reads these from
 * the sprite data and SpritePlayer.getFrame hands them out by id.
 */
public final class Frame {
    int x;
    int y;
    int width;
    int height;
    int id;

    public Frame(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
