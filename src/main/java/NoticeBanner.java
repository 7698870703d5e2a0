/*
 * Draws a one-line notice on a coloured strip across the screen: centred if the text fits in 95%
 * of the width, scrolled leftwards otherwise. show sets the text and phase -1, tick turns -1 into
 * 0 and then adds elapsed time, and finish either hides the banner or restarts it. The phase is
 * static, so every banner shares it, and each constructor call disables them all.
 */
import javax.microedition.lcdui.Graphics;

public class NoticeBanner {
    /**
     * -3 off, -2 hide pending, -1 start pending, 0 or more counts the time since start, summed
     * from tick deltas.
     */
    private static int phase;
    private int baseY;
    private String text;
    private int textWidth;
    private boolean fitsWidth;
    private int afterFlag;
    BitmapFont font;
	
    public NoticeBanner(int posY) {
		this.baseY = posY;
        font = GameState.smallFont;
        disable();
    }

    public void paint(Graphics g) {

		if(phase == -3) {
			return;
		}
		
		// fill
		int w = Display.getScreenWidth();
		int x = 0;
		int y =  this.baseY - (font.getLineHeight()>>1) - 4 + -0;
		g.setColor(2114124);
		g.fillRect(x, y + font.getLineHeight()/4, w, font.getLineHeight());
		g.setColor(1138336);
		g.drawRect(x - 1, y - 1 + font.getLineHeight()/4, w + 1, font.getLineHeight() + 1);
		
		// At phases -1 and -2 only the strip is drawn; text appears once tick has moved the phase
		// to 0 or more.
		if(phase >= 0) {
			if(fitsWidth) {
				font.drawString(g, text, x + w/2, this.baseY - (font.getLineHeight()>>1) + -0, 17);
			} else {
				// scrolls left at 45 pixels per second
				x = w - (phase*45/1000);
				// For example, with a screen width of 240 and phase 2000 the text starts at 240 -
				// 90 = 150.
				font.drawString(g, text, x , this.baseY - (font.getLineHeight()>>1) + -0, 20);
				
				if(x + textWidth < 0) {
					//TEXT offscreen to left
					finish();
				}
			}
		}
		
	}
	
	public void hide() {
		phase = -2;
	}
	
	public static void disable() {
		phase = -3;
	}
	
	private void finish() {
		// A zero afterFlag hides the banner; any other value sets phase back to 0, so the text
		// shows again from the start.
		if(afterFlag == 0) hide();
		else phase = 0;
	}
	
	public void tick(int delta) {
		if(phase == -3) return;
		
		// Pending states settle one tick later: -1 becomes 0 and -2 becomes -3.
		if(phase < 0) {
			if(phase == -1) phase = 0;
			else phase = -3; // hide banner
		} else {
			phase += delta;
			
			if(fitsWidth) {
				// Fitting text stays up for 4000 delta units before finish runs; scrolling text is
				// ended from paint once it has left the screen.
				if(phase >= 4000) finish();
			}
		}
	}
	
	public int getPhase() {
		
		return phase;
	}
	
	public int getAfterFlag() {
		
		return afterFlag;
	}
	
	public void show(int stringId, int afterFlag) {
		phase = -1;
		text = Display.getText(stringId);
		textWidth = font.measureWidth(text);
		
		// For example, on a 240-pixel screen text narrower than 228 pixels is centred and anything
		// wider scrolls.
		if(textWidth < Display.getScreenWidth() * 95 / 100) {
			
			fitsWidth = true;
		} else {
			
			fitsWidth = false;
		}
		
		this.afterFlag = afterFlag;
	}
}
