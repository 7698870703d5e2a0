/**
 * open loads the message text, measures it with the font and flags whether it is narrower than 95%
 * of the screen width; refreshStatus then maps choice 0 to status -2, and any other choice to 0.
 */
public final class TextDialog {
	
	public TextDialog( final int m ) {
		messageId = m;
		font = Fonts.textFont;
		statusCode = -3;
	}
	
	final void refreshStatus () {
		if ( choice == 0 )
		{
			statusCode = -2;
		} else 
			statusCode = 0;
	}
	
	public final void open ( final int m, final int c ) {
		statusCode = -1; 
		text = Screen.getString( m ); 
		textWidth = font.stringWidth( text );
		
		if ( textWidth < Screen.getScreenWidth() * 95 / 100 ) {
			fits = true;
		} else
			fits = false;
		
		choice = c;
	}
	
	int messageId;
	String text;
	int textWidth;
	boolean fits;
	int choice;
	Font font;
	/**
	 * Static, so every dialog reads and writes this one status value.
	 */
	static int statusCode;
}
