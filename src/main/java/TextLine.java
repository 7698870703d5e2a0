/**
 * Holds one line of level text in the default font. layout loads the string, records its pixel
 * width and whether it is under 95% of the screen width. updateStatus writes a code into the
 * shared static lastStatus.
 */
public final class TextLine {
    public TextLine(int fontResource) {
        this.type = fontResource;
        this.font = GameScreen2.defaultFont;
    	lastStatus = -3;
    }

    static int lastStatus;

	public final void layout(int textId, int sharedTextResourceIndex) {
    	lastStatus = -1;
        this.text = GameScreen.readLevelString(textId);
        this.width = this.font.stringWidth(this.text);
        // Example: on a 240-pixel screen the limit is 240 * 95 / 100 = 228, so a 228-pixel line
        // does not fit.
        if (this.width < GameScreen.getScreenWidth() * INTRO_TEXT_WIDTH_RATIO / 100) {
        	this.fits = true;
        } else {
        	this.fits = false;
        }
        this.sharedTextIndex = sharedTextResourceIndex;
    }
    
	/**
	 * Writes -2 when sharedTextIndex is 0, otherwise 0.
	 */
	final void updateStatus() {
    	int status = 0;
        if (this.sharedTextIndex == 0) {
        	status = -2;
        }
        lastStatus = status;
    }

	boolean fits;
	int type;
	int sharedTextIndex;
	String text;
	// width of text (in pixels)
	int width;
	BitmapFont font;
	// percent of the screen width
	private static final int INTRO_TEXT_WIDTH_RATIO = 95;
}
