/*
 * Opens the lunar calendar, checks that the left soft key's tools menu reports state, screen and
 * selection 1, then moves up past row 0 to row 6 and selects it, expecting the MIDlet to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The tools menu marks the screen shown, switches screens, and row 6 ends the MIDlet. */
public class ExitTest {

    @Test
    public void toolsMenuMarksTheScreenAndRowSixExits() throws Exception {
        Host.start();
        Host.open(1);
        Host.keys(Host.SOFT_LEFT);
        assertEquals(1, MenuState.menuState);
        assertEquals(1, MenuState.currentScreen);
        assertEquals(1, MenuState.menuSelection);
        Host.keys(Host.UP, Host.UP);
        Host.access().keyPressed(Host.SELECT);
        // Waits up to 100 rounds of 20 ms for the exit to clear Main.instance.
        for (int i = 0; i < 100 && Main.instance != null; i++) {
            Thread.sleep(20);
        }
        assertNull(Main.instance);
        assertNotSame(Host.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
