import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: sets MicroEmulator up in-process the way org.microemu.app.Headless does (default
 * device, record store in memory, system class loader), then opens a MIDlet context on the calling
 * thread as the emulator does before it creates a MIDlet. After setUp a test can create the canvas,
 * use the record store and construct the MIDlet.
 */
public final class Emulator {

    private static boolean ready;

    private Emulator() {
    }

    /** Sets the emulator up once; later calls only open a MIDlet context on the calling thread. */
    public static synchronized void setUp() {
        if (!ready) {
            System.setProperty("java.awt.headless", "true");
            try {
                // Headless builds its EmulatorContext and the emulator (Common); main() then starts a MIDlet.
                Field field = Headless.class.getDeclaredField("emulator");
                field.setAccessible(true);
                Common emulator = (Common) field.get(new Headless());
                List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system"}));
                emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            } catch (Exception e) {
                throw new IllegalStateException("MicroEmulator setup failed: " + e);
            }
            ready = true;
        }
        if (MIDletBridge.getMIDletContext() == null) {
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        }
    }
}
