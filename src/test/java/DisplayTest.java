/*
 * Runs Display's static key mapping, soft-key commands, record storage and resource loading inside
 * the emulator set up once before every test, checking results directly or through reflection on
 * the canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The platform class Display: keys, soft-key commands, the record store and resources. */
public class DisplayTest {

    @BeforeClass
    public static void emulator() {
        Emulator.setUp();
    }

    @Test
    public void rawKeysBecomeKeypadCodes() {
        // The emulator's joystick codes: up -1, down -2, left -3, right -4, fire -5.
        int[] raw = {-1, -3, -5, -4, -2, 48, 57, 42, 35};
        // Joystick codes map onto the keypad digits up 2 (50), left 4 (52), fire 5 (53), right 6
        // (54) and down 8 (56), while digit, star and hash codes come back unchanged.
        int[] keypad = {50, 52, 53, 54, 56, 48, 57, 42, 35};
        for (int i = 0; i < raw.length; i++) {
            assertEquals(keypad[i], Display.mapKey(raw[i]));
        }
    }

    @Test
    public void fireTriggersTheCommandOnSlotOneUntilCleared() throws Exception {
        // The static canvas field is read with a null receiver so the test can count the commands
        // attached to it.
        Field field = Display.class.getDeclaredField("canvas");
        field.setAccessible(true);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Object canvas = field.get(null);
        // Soft keys that an earlier test left shown go first.
        Display.clearCommands();
        // Registered and shown again, as the ranking does each time it shows its rows.
        for (int i = 0; i < 2; i++) {
            Display.registerCommand(24, 385, null, 0);
            Display.showCommand(24, 1);
        }
        assertEquals(24, Display.pollKey(1));
        assertEquals(-1, Display.pollKey(3));
        // Registering and showing the same command twice still leaves one command on the canvas,
        // and only slot one reports it.
        assertEquals(1, ((Vector) commands.invoke(canvas)).size());
        Display.clearCommands();
        assertEquals(-1, Display.pollKey(1));
        assertEquals(0, ((Vector) commands.invoke(canvas)).size());
    }

    @Test
    public void recordsRoundTripUntilSavingIsOff() {
        assertNull(Display.readRecord("test"));
        Display.writeRecord("test", new byte[] {5, 6}, 1);
        Display.writeRecord("test", new byte[] {7, 8}, 2);
        assertArrayEquals(new byte[] {7, 8}, Display.readRecord("test"));
        // While saving is off the write is dropped, so the read afterwards still returns the
        // earlier bytes.
        Display.setSaving(false);
        Display.writeRecord("test", new byte[] {9}, 1);
        Display.setSaving(true);
        assertArrayEquals(new byte[] {7, 8}, Display.readRecord("test"));
    }

    @Test
    public void resourceIsReadByFileAndEntry() throws Exception {
        // (255 << 16) | 1 is the jar entry /res/255/1.
        assertEquals(5, Display.loadBytes(0xff0001).length);
        // The first four bytes of that five-byte entry read as the int 0x0102.
        assertEquals(0x0102, Display.openSource(0xff0001).readInt());
    }

    @Test
    public void missingResourceIsNull() {
        assertNull(Display.loadBytes(-1));
        assertNull(Display.getImage(-1));
        assertNull(Display.getLabel(-1));
        // File 255 exists but its entry 2 does not, so both the source and the image come back
        // null.
        assertNull(Display.openSource(0xff0002));
        assertNull(Display.getImage(0xff0002));
    }
}
