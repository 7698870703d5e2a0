/*
 * Declares static logging state (a five-slot line array, counters, timing values and a font), but
 * log and logIf both return at once, so no call ever changes that state.
 */
import javax.microedition.lcdui.Font;

public class DebugLog {
    
    private static String[] lines = new String[5];
    private static int lineCount = 0; 
    private static String lastMessage = "";
    private static String lastTag = "";
    private static boolean enabled = false;
    private static long startTime = 0;
    private static long interval = 10000;
    private static Font font = Font.getFont(32, 0, 8);
    private static int counter = 0;  

    public static void log(String tag) {
        return;
    }    

    public static void logIf(boolean condition, String tag) {
         return;
    }

}
