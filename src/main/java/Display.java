import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The platform: screen size, keys, soft-key commands, texts, resources, record store, config and
 * sound, and the one game Canvas that hands its events and paint to the MIDlet.
 * A resource id is (file << 16) | entry, -1 for none; its bytes are the jar entry
 * /res/<file>/<entry> (both decimal), images as PNG.
 */
public class Display extends Canvas implements CommandListener {

    // The one game canvas.
    private static final Display canvas = new Display();
    private static MIDlet midlet;
    private static MenuController settings;
    private static BitmapFont defaultFont;
    private static final Widget widget = new DrawContext();

    // Key events waiting for the next processInput: {keyCode, type}.
    private static final Vector events = new Vector();

    // Registered commands by id, the ids shown on the soft keys, and the id last put on each
    // slot (-1 none).
    private static final Hashtable commands = new Hashtable();
    private static final Vector shown = new Vector();
    private static final int[] slots = {-1, -1, -1, -1};

    private static boolean saving = true;
    private static int tickRate;
    private static Player player;

    private Display() {
        setCommandListener(this);
    }

    public static void setMidlet(MIDlet m) {
        midlet = m;
    }

    /** Makes the game canvas the current screen, or leaves none current. */
    public static void showCanvas(boolean show) {
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(show ? canvas : null);
    }

    /** Creates the trial controller, which reads its config and record. */
    public static void loadGameData() {
        settings = new MenuController();
    }

    public static MenuController getSettings() {
        return settings;
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    /** Height of the soft-key bar: one line of the default font. */
    public static int getGradient() {
        return defaultFont.getLineHeight();
    }

    public static void setDefaultFont(BitmapFont font) {
        defaultFont = font;
    }

    public static Widget getWidget() {
        return widget;
    }

    //------------------------------------------------------------------------
    // Keys
    //------------------------------------------------------------------------

    /** Raw key code to keypad code: digits, '*' and '#' stay, the joystick gives 2/4/5/6/8. */
    public static int mapKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }
        switch (canvas.getGameAction(keyCode)) {
            case UP:
                return 50;
            case LEFT:
                return 52;
            case FIRE:
                return 53;
            case RIGHT:
                return 54;
            case DOWN:
                return 56;
            default:
                return keyCode;
        }
    }

    protected void keyPressed(int keyCode) {
        post(new int[] {keyCode, 0});
    }

    protected void keyReleased(int keyCode) {
        post(new int[] {keyCode, 1});
    }

    /** A chosen command reaches the game as a key event of type 3 carrying its id. */
    public void commandAction(Command c, Displayable d) {
        for (int i = 0; i < shown.size(); i++) {
            Integer id = (Integer) shown.elementAt(i);
            if (commands.get(id) == c) {
                post(new int[] {id.intValue(), 3});
                return;
            }
        }
    }

    private static void post(int[] event) {
        synchronized (events) {
            events.addElement(event);
        }
    }

    /** Hands the key events that came in since the last frame to the MIDlet, in order. */
    public static void processInput() {
        int[][] pending;
        synchronized (events) {
            pending = new int[events.size()][];
            events.copyInto(pending);
            events.removeAllElements();
        }
        for (int i = 0; i < pending.length; i++) {
            GameMidlet.instance.onPointer(pending[i][0], pending[i][1]);
        }
    }

    /** Drops the key events not yet handed on (on pause, resume and after each frame). */
    public static void flushKeys(int reason) {
        synchronized (events) {
            events.removeAllElements();
        }
    }

    /** Asks for the frame to be painted. */
    public static void updateLayout() {
        canvas.repaint();
    }

    protected void paint(Graphics g) {
        // Sprites drawn with paintAt draw into the Graphics the draw context was last given.
        widget.paint(g);
        GameMidlet.instance.paintProgress(g);
    }

    //------------------------------------------------------------------------
    // Soft-key commands
    //------------------------------------------------------------------------

    /**
     * Registers a command, taking off the soft keys the one shown under the same id; with no label
     * its text is the text id's. Type 2 is a back command.
     */
    public static void registerCommand(int id, int textId, String label, int type) {
        Integer key = new Integer(id);
        if (shown.removeElement(key)) {
            canvas.removeCommand((Command) commands.get(key));
        }
        commands.put(key, new Command(label != null ? label : getText(textId), type == 2 ? Command.BACK : Command.OK, 1));
    }

    /**
     * Shows a registered command on the soft keys; slot 1 is the one FIRE triggers. Commands stay
     * shown until the next clearCommands.
     */
    public static void showCommand(int id, int slot) {
        Integer key = new Integer(id);
        slots[slot] = id;
        if (!shown.contains(key)) {
            shown.addElement(key);
            canvas.addCommand((Command) commands.get(key));
        }
    }

    /** Takes every command off the soft keys. */
    public static void clearCommands() {
        for (int i = 0; i < shown.size(); i++) {
            canvas.removeCommand((Command) commands.get(shown.elementAt(i)));
        }
        shown.removeAllElements();
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
    }

    /** The command on a soft-key slot, -1 for none. */
    public static int pollKey(int slot) {
        return slots[slot];
    }

    //------------------------------------------------------------------------
    // Texts
    //------------------------------------------------------------------------

    /** No text table ships: a text is a placeholder naming its id. */
    public static String getText(int id) {
        return "#" + id;
    }

    /** Platform string by index, a placeholder naming the index. */
    public static String getSuffix(int index) {
        return "#s" + index;
    }

    /** Fills {0}, {1}, ... in the template with the arguments. */
    public static String format(String template, String[] args) {
        StringBuffer out = new StringBuffer();
        int pos = 0;
        while (pos < template.length()) {
            int open = template.indexOf('{', pos);
            int close = open == -1 ? -1 : template.indexOf('}', open);
            if (close == -1) {
                break;
            }
            out.append(template.substring(pos, open));
            int index = Integer.parseInt(template.substring(open + 1, close));
            out.append(args[index]);
            pos = close + 1;
        }
        return out.append(template.substring(pos)).toString();
    }

    //------------------------------------------------------------------------
    // Resources
    //------------------------------------------------------------------------

    private static InputStream open(int id) {
        if (id == -1) {
            return null;
        }
        return Display.class.getResourceAsStream("/res/" + (id >>> 16) + "/" + (id & 0xffff));
    }

    /** The bytes of a resource, null if there is none. */
    public static byte[] loadBytes(int id) {
        InputStream in = open(id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("resource " + id + ": " + e);
        }
    }

    /** A PNG resource as an image, null if there is none. */
    public static Image getImage(int id) {
        byte[] data = loadBytes(id);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    /** A resource as a stream (font metrics), null if there is none. */
    public static DataInputStream getLabel(int id) {
        InputStream in = open(id);
        return in == null ? null : new DataInputStream(in);
    }

    public static DataSource openSource(int id) {
        byte[] data = loadBytes(id);
        return data == null ? null : ByteDataReader.wrap(data, 0, data.length);
    }

    public static DataReader openData(int id) {
        byte[] data = loadBytes(id);
        if (data == null) {
            return null;
        }
        DataReader reader = new DataReader();
        reader.input = new DataInputStream(new ByteArrayInputStream(data));
        reader.size = data.length;
        reader.opened = true;
        return reader;
    }

    /**
     * Registers an entry of the entry table: the platform's own soft-key command with that id,
     * labelled by the text of the same id (type 2 is a back command).
     */
    public static void addEntry(byte type, int id, Image image, byte flags) {
        registerCommand(id, id, null, type);
    }

    public static void setTickRate(int rate) {
        tickRate = rate;
    }

    //------------------------------------------------------------------------
    // Record store
    //------------------------------------------------------------------------

    /** The data saved under a name, null if none. */
    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new RuntimeException("record " + name + ": " + e);
        }
    }

    /** Saves the first len bytes under a name, unless saving is off. */
    public static void writeRecord(String name, byte[] data, int len) {
        if (!saving) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, len);
                } else {
                    store.setRecord(1, data, 0, len);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new RuntimeException("record " + name + ": " + e);
        }
    }

    public static void setSaving(boolean on) {
        saving = on;
    }

    //------------------------------------------------------------------------
    // Config, properties, locale
    //------------------------------------------------------------------------

    /** Config value by index: the app property named by the index, null if absent. */
    public static String getProperty(int index) {
        return midlet.getAppProperty(Integer.toString(index));
    }

    public static String readSetting(String name) {
        return midlet.getAppProperty(name);
    }

    public static String getLocale() {
        return System.getProperty("microedition.locale");
    }

    //------------------------------------------------------------------------
    // Sound
    //------------------------------------------------------------------------

    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
                throw new RuntimeException(e.toString());
            }
        }
    }

    public static void closeCurrentPlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void stopAndClearMusic() {
        stopMusic();
        closeCurrentPlayer();
    }
}
