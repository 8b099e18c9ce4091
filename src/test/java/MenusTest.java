/*
 * Walks the options, key setup, special-move and help screens from the main menu. Sound cycles
 * through its three settings. Key setup refuses a key that is already bound, restores the defaults
 * on BACK, and saves a full set of bindings that then moves the fighter in a fight. Special moves
 * are stored for each fighter. The help and text screens scroll and stop at their ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Options and help. */
public class MenusTest {
    /**
     * Key codes of the characters '2', '4', '6', '8', '5', '7', '9' and '0', in binding order.
     * Slot 0 is shown as "2/up".
     */
    static final int[] DEFAULT_KEYS = {50, 52, 54, 56, 53, 55, 57, 48};

    static Phone options() throws Exception {
        Phone phone = Phone.atMainMenu();
        // The fourth main-menu entry opens the options, mode 4.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitMode(4, 3000);
        return phone;
    }

    @Test
    public void soundSettingCycles() throws Exception {
        Phone phone = options();
        assertEquals(0, phone.number("soundMode"));
        // Each SELECT moves soundMode one step around 0, 1, 2 and back to 0.
        phone.press(Phone.SELECT);
        assertEquals(1, phone.number("soundMode"));
        phone.press(Phone.SELECT, Phone.SELECT);
        assertEquals(0, phone.number("soundMode"));
        phone.press(Phone.BACK);
        phone.waitMode(0, 3000);
        phone.stop();
    }

    @Test
    public void keySetupBindsDistinctKeysThatThenMoveTheFighter() throws Exception {
        Phone phone = options();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitMode(19, 3000);
        phone.press(Phone.SELECT);
        assertEquals("the key list", 3, phone.number("cursor"));
        // Binds '3' to the first slot, then tries '3' again on the second. That is refused with
        // message 154, and the cursor stays on slot 1.
        phone.press('3', Phone.DOWN, '3');
        assertEquals("a key bound twice is refused", 154, phone.number("messageId"));
        assertEquals(1, phone.number("subCursor"));
        phone.press(Phone.BACK);
        assertArrayEquals("back restores the defaults", DEFAULT_KEYS, (int[]) phone.get("keyCodes"));
        int[] keys = {'3', '4', '6', '8', '5', '7', '9', '0'};
        // Binds one key per slot, moving down after each. Only the first slot changes from the
        // defaults, from '2' to '3' (code 51).
        for (int key : keys) {
            phone.press(key, Phone.DOWN);
        }
        phone.press(Phone.SELECT);
        phone.waitMode(2, 3000);
        assertArrayEquals(new int[]{51, 52, 54, 56, 53, 55, 57, 48}, (int[]) phone.get("keyCodes"));
        phone.press(Phone.BACK);
        phone.waitMode(0, 3000);

        // The first play offers the tutorial in mode 20. DOWN then SELECT declines it, and the six
        // SELECTs pass the screens up to the fight.
        phone.press(Phone.SELECT);
        phone.waitMode(20, 3000);
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.waitMode(12, 3000);
        phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT, Phone.SELECT, Phone.SELECT, Phone.SELECT);
        phone.fight();
        // '3' now holds the first slot, which was '2' by default, and pressing it makes the
        // fighter jump (bit 32 of column 3).
        Phone.display().keyPressed('3');
        phone.waitFighter(0, 3, 32, 32, 1500);
        Phone.display().keyReleased('3');
        phone.stop();
    }

    @Test
    public void specialMovesAreStoredPerFighter() throws Exception {
        Phone phone = options();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitMode(19, 3000);
        // The second key-setup entry lists the fighters. Picking the first one shows its specials,
        // and choosing the kick special lists its moves at cursor 30.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("the fighter list", 10, phone.number("cursor"));
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("the moves of the kick special", 30, phone.number("cursor"));
        // Move choices are stored per fighter, so only entry 0 of each array changes.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertArrayEquals(new int[]{15, -1, -1, -1, -1}, (int[]) phone.get("specialKicks"));
        phone.press(Phone.UP, Phone.SELECT, Phone.SELECT);
        assertArrayEquals(new int[]{10, -1, -1, -1, -1}, (int[]) phone.get("specialPunches"));
        phone.press(Phone.BACK, Phone.BACK, Phone.BACK);
        phone.waitMode(4, 3000);
        phone.stop();
    }

    @Test
    public void helpShowsTheBoundKeysAndItsTextsScroll() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.waitMode(2, 3000);
        Method keyName = phone.canvas.getClass().getDeclaredMethod("getKeyName", int.class);
        // Names follow the bound codes in slot order: slot 0 is "2/up" and slot 7 is "0".
        assertEquals("2/up", keyName.invoke(phone.canvas, 0));
        assertEquals("0", keyName.invoke(phone.canvas, 7));
        // Fourteen DOWN presses reach the end of the help text, subCursor 60. A single UP then
        // moves back.
        for (int i = 0; i < 14; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals("scrolls to the end", 60, phone.number("subCursor"));
        phone.press(Phone.UP);
        assertTrue("scrolls back while up is held", phone.number("subCursor") < 60);
        phone.press(Phone.BACK);
        phone.waitMode(0, 3000);

        // The fifth main-menu entry, mode 5, leads to the two text screens, modes 21 and 22.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitMode(5, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(21, 3000);
        phone.press(Phone.DOWN);
        assertTrue(phone.number("subCursor") > 0);
        // Twenty DOWN presses are more than the text has pages, so subCursor stops at its last
        // page.
        for (int i = 0; i < 20; i++) {
            phone.press(Phone.DOWN);
        }
        int last = phone.number("subCursor");
        assertTrue("stops at the last page: " + last, last > 1 && last < 20);
        phone.press(Phone.BACK);
        phone.waitMode(5, 3000);
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.waitMode(22, 3000);
        phone.press(Phone.BACK, Phone.BACK);
        phone.waitMode(0, 3000);
        phone.stop();
    }
}
