/*
 * Walks the startup screens to the main menu, checking sprite loading and the sound prompt, then
 * opens each main menu entry and comes back from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startupScreensLeadToTheMainMenu() throws Exception {
        Phone phone = Phone.start(null);
        // Startup gets 30 seconds, far longer than the other waits, and the interface images must
        // be loaded by the time mode -7 appears.
        phone.waitMode(-7, 30000);
        assertNotNull("the interface images are loaded", ((Object[]) phone.get("sprites"))[26]);
        phone.press(Phone.SELECT);
        phone.waitMode(-3, 5000);
        assertEquals("yes on the sound prompt turns sound on", 0, ((Number) phone.get("soundMode")).intValue());
        phone.press(Phone.FIRE);
        phone.waitMode(0, 5000);
        phone.stop();
    }

    @Test
    public void everyMainMenuEntryOpensItsScreenAndLeadsBack() throws Exception {
        Phone phone = Phone.atMainMenu();
        int[] screens = {2, 3, 4, 5};
        for (int screen : screens) {
            // Each pass starts from the top entry after BACK, so screen minus one DOWN presses
            // pick the entry that opens that mode: mode 2 needs one press, mode 5 needs four.
            for (int i = 0; i < screen - 1; i++) {
                phone.press(Phone.DOWN);
            }
            phone.press(Phone.SELECT);
            phone.waitMode(screen, 3000);
            phone.press(Phone.BACK);
            phone.waitMode(0, 3000);
        }
        // UP from the first entry reaches the entry that opens mode 6.
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitMode(6, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(0, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(20, 3000);
        phone.stop();
    }
}
