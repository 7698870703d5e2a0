/*
 * Tests trial limits and more-games links with MIDlet properties written straight into the
 * emulator's JAD manifest attributes, which are reached by reflection on Common's jad field.
 * tearDown clears those attributes, so each test starts with none set. The start helper pauses a
 * new MIDlet and calls run. frames drives the MIDlet by calling onKey(40) and paintProgress on a
 * screen-sized image, and key sends one pointer event followed by 40 frames. The checks read
 * GameState.id, the quitting flag, MenuController.state and AdBanner.buildLinks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The trial controller and the more-games links, with the MIDlet's properties set as a JAD
 * (--propertiesjad) sets them.
 */
public class TrialTest {

    /**
     * Main attributes of the JAD manifest; a value put here is read as a MIDlet property.
     */
    private Attributes properties;

    @Before
    public void setUp() throws Exception {
        Emulator.setUp();
        new DCInfinity();
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        properties = ((java.util.jar.Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
    }

    @After
    public void tearDown() {
        // Cleared so properties set by one test do not reach the next.
        properties.clear();
    }

    /** Starts the MIDlet with its loop paused and runs frames and key events as MenuFlowTest does. */
    private DCInfinity start() {
        DCInfinity midlet = new DCInfinity();
        midlet.pauseApp();
        midlet.run();
        return midlet;
    }

    private void frames(DCInfinity midlet, int count) {
        Graphics g = Image.createImage(Display.getScreenWidth(), Display.getScreenHeight()).getGraphics();
        for (int i = 0; i < count; i++) {
            midlet.onKey(40);
            midlet.paintProgress(g);
        }
    }

    private void key(DCInfinity midlet, int key, int type) {
        midlet.onPointer(key, type);
        frames(midlet, 40);
    }

    @Test
    public void aRunBeyondTheLimitOpensOnTheTrialScreen() throws Exception {
        properties.putValue("10", "nolink");
        properties.putValue("12", "2");
        try {
            // Removing the "pc" store makes the run count start from nothing; a store that does
            // not exist is ignored.
            RecordStore.deleteRecordStore("pc");
        } catch (RecordStoreNotFoundException e) {
        }
        // With property "12" set to 2, the first two controllers open on state 0 and the third,
        // beyond the limit, opens on 1.
        assertEquals(0, new MenuController().state);
        assertEquals(0, new MenuController().state);
        assertEquals(1, new MenuController().state);
    }

    @Test
    public void theTimeLimitPassedEndsTheRunOnTheTrialScreen() {
        properties.putValue("10", "nolink");
        properties.putValue("11", "1");
        DCInfinity midlet = start();
        frames(midlet, 60);
        assertEquals(GameState.TRIAL, GameState.id);
        // Key -5 leaves the trial screen for the main menu.
        key(midlet, -5, 0);
        assertEquals(GameState.MAIN_MENU, GameState.id);
        // Ticking the settings by 1001 and running 40 more frames brings the trial screen back.
        Display.getSettings().tick(1001);
        frames(midlet, 40);
        assertEquals(GameState.TRIAL, GameState.id);
        // Key 6 of type 3 on the trial screen sets quitting.
        key(midlet, 6, 3);
        assertTrue(midlet.quitting);
    }

    @Test
    public void openingALinkLeavesTheMoreGamesScreen() {
        properties.putValue("5", "http://a/");
        DCInfinity midlet = start();
        frames(midlet, 60);
        // Two -2 keys and then -5 reach the more-games screen, and a further -5 opens the link and
        // returns to the main menu.
        key(midlet, -2, 0);
        key(midlet, -2, 0);
        key(midlet, -5, 0);
        assertEquals(GameState.MORE_GAMES, GameState.id);
        key(midlet, -5, 0);
        assertEquals(GameState.MAIN_MENU, GameState.id);
    }

    @Test
    public void theLinksComeFromConfigValueFiveAndTheirOverrides() {
        // Four entries separated by "!.!": the first gets query parameters appended, "none"
        // becomes null, the empty entry becomes "nolink", and the fourth is replaced by the
        // DCHOC-GMG-3 override.
        properties.putValue("5", "http://a/?x=1!.!none!.!!.!http://c/");
        properties.putValue("DCHOC-GMG-3", "http://d/");
        String[] links = AdBanner.buildLinks();
        assertEquals(4, links.length);
        assertEquals("http://a/?x=1&aid=YOUR_APP_ID&clk=0&car=null&lng=#379", links[0]);
        assertNull(links[1]);
        assertEquals("nolink", links[2]);
        assertEquals("http://d/", links[3]);
    }
}
