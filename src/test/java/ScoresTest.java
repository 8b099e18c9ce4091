/*
 * Drives the score tables through the Phone harness. A story score of 9500 goes into the story
 * table, which is then viewed, reset from a menu and checked against its defaults. The tests also
 * check that an empty name takes the default, and they call insertScore by reflection to check its
 * order, ties, dropped scores and table index.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoresTest {
    @Test
    public void aQualifyingScoreIsNamedAndTheTablesSwitchAndReset() throws Exception {
        Phone phone = StoryTest.storyFight();
        phone.set("score", 9500);
        StoryTest.loseMatch(phone);
        phone.press(Phone.DOWN, Phone.SELECT);
        // Declining the retry at mode 38 with DOWN then SELECT heads to name entry rather than
        // back to the fight.
        phone.waitMode(26, 5000);
        phone.press(Phone.SELECT);
        phone.waitMode(15, 5000);
        // 9500 falls below 10000 and above 9000 of the story table, so it takes index 1.
        assertEquals(1, phone.number("newScoreRank"));
        // These keys enter the name ABK checked below, and the final SELECT confirms it.
        phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.BACK, Phone.DOWN, Phone.FIRE, Phone.SELECT);
        phone.waitMode(3, 3000);
        assertArrayEquals(new String[]{"ACE", "ABK", "BLAZE", "COBRA", "DRAKE"},
                ((String[][]) phone.get("nameTable"))[0]);
        assertArrayEquals(new int[]{10000, 9500, 9000, 8000, 7000}, ((int[][]) phone.get("scoreTable"))[0]);
        // Mode 3 opens on the table that just took the score: subCursor 0 here, and 1 after the
        // survival score in the next test.
        assertEquals("the story table is shown", 0, phone.number("subCursor"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.number("subCursor"));
        phone.press(Phone.LEFT, Phone.BACK);
        phone.waitMode(0, 3000);

        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitMode(4, 3000);
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.waitMode(23, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(14, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(23, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(14, 3000);
        // At mode 14 a plain SELECT went back to mode 23, while UP then SELECT goes on to mode 3
        // with the default tables restored.
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitMode(3, 3000);
        assertArrayEquals("defaults again", new String[]{"ACE", "BLAZE", "COBRA", "DRAKE", "EAGLE"},
                ((String[][]) phone.get("nameTable"))[0]);
        assertArrayEquals(new int[]{10000, 9000, 8000, 7000, 6000}, ((int[][]) phone.get("scoreTable"))[0]);
        phone.stop();
    }

    @Test
    public void anEmptyNameTakesTheDefault() throws Exception {
        Phone phone = ModesTest.survivalToNameEntry();
        phone.press(Phone.SELECT);
        phone.waitMode(3, 3000);
        assertEquals("ANON", ((String[][]) phone.get("nameTable"))[1][4]);
        assertEquals("the survival table is shown", 1, phone.number("subCursor"));
        phone.stop();
    }

    @Test
    public void scoresGoAboveEqualOnesAndBelowTheLastAreDropped() throws Exception {
        Phone phone = Phone.atMainMenu();
        // insertScore is private, so it is reached by reflection, with the score and the table
        // index as its arguments.
        java.lang.reflect.Method insert = phone.canvas.getClass().getDeclaredMethod("insertScore", int.class, int.class);
        insert.setAccessible(true);
        // 8000 ties the third entry and goes above it at index 2. The old 8000 and COBRA shift
        // down, and 6000 and EAGLE fall off the end. Index 2 keeps its previous name until one is
        // entered.
        insert.invoke(phone.canvas, 8000, 0);
        assertEquals(2, phone.number("newScoreRank"));
        assertArrayEquals(new int[]{10000, 9000, 8000, 8000, 7000}, ((int[][]) phone.get("scoreTable"))[0]);
        assertArrayEquals(new String[]{"ACE", "BLAZE", "COBRA", "COBRA", "DRAKE"}, ((String[][]) phone.get("nameTable"))[0]);
        // Resetting to -1 lets the next check tell that a score below the last entry leaves
        // newScoreRank unchanged.
        phone.set("newScoreRank", -1);
        insert.invoke(phone.canvas, 1, 2);
        assertEquals("below the last entry", -1, phone.number("newScoreRank"));
        // Table index 2 writes into table 1, where 7 beats the first entry and so lands at index
        // 0.
        insert.invoke(phone.canvas, 7, 2);
        assertEquals("any table but 0 is table 1", 0, phone.number("newScoreRank"));
        assertEquals(7, ((int[][]) phone.get("scoreTable"))[1][0]);
        phone.stop();
    }
}
