/*
 * Plays story mode through the Phone harness. Shared helpers walk from the main menu into the
 * first fight, win a round, lose a whole match up to the retry prompt, or quit through the pause
 * menu, and ScoresTest reuses storyFight and loseMatch. The tests climb the ladder to the end of
 * the story and its score entry, and check that retrying a lost match replays the same opponent
 * from no rounds won.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    /** Main menu to the first story fight: Play, no tutorial, Story, normal, the story screens. */
    static Phone storyFight() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.press(Phone.SELECT);
        phone.waitMode(20, 3000);
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.waitMode(12, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(17, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(7, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(8, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(18, 3000);
        phone.press(Phone.SELECT);
        phone.fight();
        return phone;
    }

    /**
     * Knocks out fighter 1 and waits for the given result mode, which is 31 after a first round
     * and 35 after the match-winning one in these tests, then dismisses it with SELECT.
     */
    static void winRound(Phone phone, int result) throws Exception {
        phone.knockOut(1);
        phone.waitMode(result, 5000);
        phone.press(Phone.SELECT);
    }

    /** Loses two rounds, then the lost-match prompt, up to the retry prompt. */
    static void loseMatch(Phone phone) throws Exception {
        // The first knockout of fighter 0 shows mode 31 and needs a new fight. The second ends the
        // match at mode 35, and two SELECTs then lead through mode 37 to the retry prompt.
        phone.knockOut(0);
        phone.waitMode(31, 5000);
        phone.press(Phone.SELECT);
        phone.fight();
        phone.knockOut(0);
        phone.waitMode(35, 5000);
        phone.press(Phone.SELECT);
        phone.waitMode(37, 5000);
        phone.press(Phone.SELECT);
        phone.waitMode(38, 5000);
    }

    /** Quits the fight through the pause menu and its quit prompt. */
    static void quitFight(Phone phone) throws Exception {
        phone.press(Phone.BACK);
        phone.waitMode(32, 3000);
        // UP then SELECT is pressed twice: once in the pause menu at mode 32, and again on the
        // quit prompt at mode 36.
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitMode(36, 3000);
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitMode(0, 3000);
    }

    @Test
    public void storyLaddersThroughTheOpponentsToTheNameEntry() throws Exception {
        Phone phone = storyFight();
        assertArrayEquals("with few fighters unlocked the player is fighter 0 against 1", new byte[]{0, 1},
                (byte[]) phone.get("fighters"));
        // isFlashing is set before every won round in these tests.
        phone.set("isFlashing", true);
        winRound(phone, 31);
        phone.fight();
        assertEquals("second round", 2, phone.number("round"));
        phone.set("isFlashing", true);
        winRound(phone, 35);
        // After the match-winning round the game passes through mode 26 and, on SELECT, shows the
        // next opponent at mode 18.
        phone.waitMode(26, 5000);
        phone.press(Phone.SELECT);
        phone.waitMode(18, 5000);
        assertEquals("the next opponent of the ladder", 2, ((byte[]) phone.get("fighters"))[1]);
        assertTrue("the match adds its bonus to the score", phone.number("score") > 0);

        // Stage 3 makes the next match the last of the ladder, so winning it ends the story, as
        // the checks below show.
        phone.set("stage", (byte) 3);
        phone.press(Phone.SELECT);
        phone.fight();
        phone.set("isFlashing", true);
        winRound(phone, 31);
        phone.fight();
        phone.set("isFlashing", true);
        winRound(phone, 35);
        // Winning the last match leads to mode 37 instead of to a next opponent.
        phone.waitMode(37, 5000);
        assertEquals("the story beaten unlocks every fighter", 4, phone.number("unlockedLevels"));
        assertEquals("and ends the saved story", -1, ((int[]) phone.get("savedGame"))[0]);
        phone.press(Phone.SELECT);
        phone.waitMode(26, 5000);
        phone.press(Phone.SELECT);
        phone.waitMode(15, 5000);
        assertTrue("the score makes the story table", phone.number("newScoreRank") >= 0);
        phone.stop();
    }

    @Test
    public void aLostMatchOffersARetryAgainstTheSameOpponent() throws Exception {
        Phone phone = storyFight();
        loseMatch(phone);
        // SELECT on the retry prompt takes the retry, whereas DOWN then SELECT, as in ScoresTest,
        // declines it.
        phone.press(Phone.SELECT);
        phone.waitMode(18, 5000);
        assertEquals("the same opponent", 1, ((byte[]) phone.get("fighters"))[1]);
        phone.press(Phone.SELECT);
        phone.fight();
        // roundsWon goes back to zero for both fighters.
        assertArrayEquals("the rounds start again", new byte[]{0, 0}, (byte[]) phone.get("roundsWon"));
        phone.stop();
    }
}
