/**
 * Mutable record of a kind, a position, a size and flags, read and written through plain
 * accessors. Kind starts at -1 and the other fields at zero. Flags can be set but has no getter.
 */
public class ScoreRecord
{
    private int kind;
    private int posX;
    private int posY;
    private int width;
    private int height;
    private int flags;

	public ScoreRecord() {
		super();
		this.kind = -1;
	}
	
    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
