/*
 * Plays the tutorial, survival and versus modes from the main menu through to each one's result.
 * The tests set the canvas fields phase and unlockedLevels directly to skip the tutorial offer and
 * unlock the modes. They end fights by forcing a knock-out and follow the mode numbers that come
 * after it. Survival carries the player's remaining health into each next fight against a
 * different opponent, and a loss ends in name entry with the count of opponents beaten placed in
 * score table 1. Versus picks both fighters and a time limit, while a single fight starts at full
 * health.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tutorial, survival and versus, each from the main menu to its result. */
public class ModesTest {
    @Test
    public void tutorialIsOfferedOnTheFirstPlayAndStepsThroughItsHints() throws Exception {
        Phone phone = Phone.atMainMenu();
        // On the first play, mode 20 offers the tutorial, and SELECT accepts it, giving gameMode
        // 1.
        phone.press(Phone.SELECT);
        phone.waitMode(20, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(30, 30000);
        assertEquals(1, phone.number("gameMode"));
        // Each SELECT moves to the next hint up to 12, and a further SELECT stays on hint 12.
        for (int hint = 1; hint <= 12; hint++) {
            phone.press(Phone.SELECT);
            assertEquals(hint, phone.number("tutorialStep"));
        }
        phone.press(Phone.SELECT);
        assertEquals("the last hint stays", 12, phone.number("tutorialStep"));
        long start = ((Number) phone.get("fightStart")).longValue();
        // A low health value should be put back, and the clock restarted, within 300 ms.
        phone.fighters()[0][7] = 3;
        Thread.sleep(300);
        assertTrue("no time limit: the clock restarts", ((Number) phone.get("fightStart")).longValue() > start);
        assertEquals("health is pinned", 100, phone.fighters()[0][7]);
        // BACK opens mode 36 here, and UP then SELECT leaves the tutorial for mode 12.
        phone.press(Phone.BACK);
        phone.waitMode(36, 3000);
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitMode(12, 3000);
        phone.stop();
    }

    @Test
    public void survivalIsLockedUntilTheStoryIsBeatenThenRunsUntilALoss() throws Exception {
        survivalToNameEntry().stop();
    }

    static Phone survivalToNameEntry() throws Exception {
        Phone phone = Phone.atMainMenu();
        // Phase 1 skips the tutorial offer, so SELECT leads straight to mode 12.
        phone.set("phase", (byte) 1);
        phone.press(Phone.SELECT);
        phone.waitMode(12, 3000);
        // The second entry, survival, is refused with message 155 and the mode stays 12 while the
        // levels are locked.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(155, phone.number("messageId"));
        assertEquals("locked", 12, phone.mode());
        phone.set("unlockedLevels", (byte) 4);
        // Setting unlockedLevels to 4 unlocks survival, and the pause lets the refusal message
        // pass before the next press.
        Thread.sleep(2000);
        phone.press(Phone.SELECT);
        phone.waitMode(17, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(13, 3000);
        // In fighter select, mode 13, RIGHT then SELECT picks fighter 1.
        phone.press(Phone.RIGHT, Phone.SELECT);
        phone.fight();
        assertEquals(2, phone.number("gameMode"));
        byte[] fighters = (byte[]) phone.get("fighters");
        assertEquals(1, fighters[0]);
        assertEquals("full health at the first fight", 100, phone.fighters()[0][12]);
        // Each win forces the player's health to 50 and knocks the computer out. Column 12, the
        // next fight's starting health, must then hold what was left, score counts the wins, and a
        // different opponent comes in.
        for (int won = 1; won <= 2; won++) {
            byte before = fighters[1];
            phone.fighters()[0][7] = 50;
            phone.knockOut(1);
            phone.waitMode(35, 5000);
            int left = phone.fighters()[0][7];
            phone.press(Phone.SELECT);
            phone.fight();
            fighters = (byte[]) phone.get("fighters");
            assertEquals("the health left carries over", left, phone.fighters()[0][12]);
            assertEquals("opponents beaten", won, phone.number("score"));
            assertNotEquals("a new opponent", before, fighters[1]);
            assertNotEquals("never the player's fighter", fighters[0], fighters[1]);
        }
        // The player's loss leads through modes 35, 37 and 26 to name entry, mode 15. Two
        // opponents beaten rank fifth (index 4) in table 1.
        phone.knockOut(0);
        phone.waitMode(35, 5000);
        phone.press(Phone.SELECT);
        phone.waitMode(37, 5000);
        phone.press(Phone.SELECT);
        phone.waitMode(26, 5000);
        phone.press(Phone.SELECT);
        phone.waitMode(15, 5000);
        assertEquals("2 opponents make the fifth place of table 1", 4, phone.number("newScoreRank"));
        assertEquals(2, ((int[][]) phone.get("scoreTable"))[1][4]);
        return phone;
    }

    @Test
    public void versusPicksTwoFightersAndATimeLimit() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.set("phase", (byte) 1);
        phone.set("unlockedLevels", (byte) 4);
        phone.press(Phone.SELECT);
        phone.waitMode(12, 3000);
        // The third entry opens mode 16, where the third choice starts versus (gameMode 6) and
        // sets the time limit in mode 24.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitMode(16, 3000);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitMode(24, 3000);
        assertEquals(6, phone.number("gameMode"));
        // Pressing DOWN stops at 60, and two UP steps from there give 70, so each step is 5 s. The
        // fight then uses 70000 ms.
        phone.press(Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("60 is the least", 60, phone.number("timeLimit"));
        phone.press(Phone.UP, Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitMode(17, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(13, 3000);
        // RIGHT, RIGHT, SELECT picks fighter 2 for side 0, and LEFT, SELECT picks fighter 1 for
        // side 1.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SELECT, Phone.LEFT, Phone.SELECT);
        phone.fight();
        assertArrayEquals(new byte[]{2, 1}, (byte[]) phone.get("fighters"));
        assertEquals("70 s", 70000, phone.number("timeLimitMs"));
        phone.fighters()[0][7] = 30;
        phone.knockOut(1);
        phone.waitMode(35, 5000);
        // Once the versus fight ends, SELECT returns to the main menu, mode 0.
        phone.press(Phone.SELECT);
        phone.waitMode(0, 5000);
        phone.press(Phone.SELECT);
        phone.waitMode(12, 3000);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitMode(16, 3000);
        // The first choice in mode 16 is the single fight, gameMode 4, which starts at full health
        // in column 12.
        phone.press(Phone.SELECT);
        phone.waitMode(24, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(17, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(13, 3000);
        phone.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        phone.fight();
        assertEquals(4, phone.number("gameMode"));
        assertEquals("a single fight starts at full health", 100, phone.fighters()[0][12]);
        phone.stop();
    }
}
