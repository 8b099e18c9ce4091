/*
 * Drives fights in the emulator through Phone. Keys go to the display, and the tests poll columns
 * of the canvas's fighterStates rows until they show the expected bits or values. The tests check
 * that moves hit and knock out, that the computer attacks and plans its timing, and that a
 * time-out scores the round. They also check the pause menu, what happens when the game is hidden,
 * and, through reflection, the hit-frame and reach helpers and the damage formula. Each test
 * starts its own story fight and ends with phone.stop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class FightTest {
    /**
     * Column indices within one fighterStates row.
     */
    static final int X = 0, FLAGS = 3, ANIM = 5, HEALTH = 7, HEAT = 17;
    /**
     * Bits of the FLAGS column.
     */
    static final int ATTACKING = 4, JUMPING = 32, CROUCHING = 64, SPECIAL = 128, HIT = 8, LYING = 256;

    /** Walks the player up to the computer, which stays idle. */
    static Phone closeUp() throws Exception {
        Phone phone = StoryTest.storyFight();
        phone.set("isFlashing", true);
        walkUp(phone);
        return phone;
    }

    /** Holds right until the player stands at the computer. */
    static void walkUp(Phone phone) throws Exception {
        int[][] fighters = phone.fighters();
        Phone.display().keyPressed('6');
        // 45 in x counts as contact. The loop gives up after 200 polls of 20 ms, about 4 s, and
        // the assertion below reports the failure.
        for (int i = 0; i < 200 && fighters[1][X] - fighters[0][X] >= 45; i++) {
            Thread.sleep(20);
        }
        Phone.display().keyReleased('6');
        // Lets the walk stop after the key is released before the gap is measured.
        Thread.sleep(160);
        assertTrue("walked up to contact", fighters[1][X] - fighters[0][X] < 45);
    }

    /**
     * Holds the key until the masked bits of the column equal value within 1.5 s. A mask of -1
     * compares the whole value. The key is then released, and the 700 ms pause lets the move
     * finish before the next step.
     */
    static void pressAndSee(Phone phone, int key, int column, int mask, int value) throws Exception {
        Phone.display().keyPressed(key);
        phone.waitFighter(0, column, mask, value, 1500);
        Phone.display().keyReleased(key);
        Thread.sleep(700);
    }

    @Test
    public void keysPlayMovesThatHitAndKnockOut() throws Exception {
        Phone phone = closeUp();
        int[][] fighters = phone.fighters();
        pressAndSee(phone, '5', ANIM, -1, 10);
        // Health starts at 100, so after the first punch it must be 100 minus damage(10, 1, 1).
        assertEquals("a punch of the same fighter's power", 100 - GameCanvas.damage(10, 1, 1), fighters[1][HEALTH]);
        pressAndSee(phone, '7', ANIM, -1, 13);
        assertEquals("then a kick", 100 - GameCanvas.damage(10, 1, 1) - GameCanvas.damage(13, 1, 1), fighters[1][HEALTH]);
        // Binds attack 12 as the punch special in the first entry, so key '1' plays animation 12.
        phone.set("specialPunches", new int[]{12, -1, -1, -1, -1});
        pressAndSee(phone, '1', ANIM, -1, 12);
        pressAndSee(phone, '2', FLAGS, JUMPING, JUMPING);
        // Gives the jump time to land before the crouch starts.
        Thread.sleep(1000);
        Phone.display().keyPressed('8');
        phone.waitFighter(0, FLAGS, CROUCHING, CROUCHING, 1500);
        // While '8' holds the crouch, '5' plays animation 8 instead of the standing punch 10.
        pressAndSee(phone, '5', ANIM, -1, 8);
        Phone.display().keyReleased('8');
        Thread.sleep(500);

        walkUp(phone);
        // Full heat lets '0' start the special move. The test waits up to 3 s for the SPECIAL bit
        // to clear before it compares health and heat.
        fighters[0][HEAT] = 100;
        int health = fighters[1][HEALTH];
        pressAndSee(phone, '0', FLAGS, SPECIAL, SPECIAL);
        phone.waitFighter(0, FLAGS, SPECIAL, 0, 3000);
        assertTrue("the special move hits", fighters[1][HEALTH] < health);
        assertTrue("and drains the heat", fighters[0][HEAT] < 100);

        // Waits until the computer is neither hit nor lying, so the next punch lands on a standing
        // fighter.
        phone.waitFighter(1, FLAGS, HIT | LYING, 0, 5000);
        // With health at 1, a single punch knocks the computer out.
        fighters[1][HEALTH] = 1;
        walkUp(phone);
        phone.press('5');
        // After the knock-out, mode 31 must show replayState 2 with the round counted as {1, 0}.
        // The loop then goes on to mode 33 for the next round.
        phone.waitMode(31, 5000);
        assertEquals("the knock-out is replayed", 2, phone.number("replayState"));
        assertArrayEquals(new byte[]{1, 0}, (byte[]) phone.get("roundsWon"));
        phone.waitMode(33, 30000);
        phone.stop();
    }

    @Test
    public void theComputerWalksUpAndAttacks() throws Exception {
        Phone phone = StoryTest.storyFight();
        phone.waitFighter(1, FLAGS, ATTACKING, ATTACKING, 20000);
        int[][] fighters = phone.fighters();
        // Polls for up to 10 s (200 polls of 50 ms) after the computer's first attack starts.
        for (int i = 0; i < 200 && fighters[0][HEALTH] == 100; i++) {
            Thread.sleep(50);
        }
        assertTrue("the computer's attacks hurt", fighters[0][HEALTH] < 100);
        phone.stop();
    }

    @Test
    public void theComputerPlansItsRetreatRightAfterItsAttackWindow() throws Exception {
        Phone phone = StoryTest.storyFight();
        phone.set("isFlashing", true);
        settle(phone);
        // Clears the plan and sets the fight clock to second 32, so the computer must plan again
        // at that second.
        phone.set("nextActionTime", -1);
        phone.set("fightStart", System.currentTimeMillis() - 32000);
        for (int i = 0; i < 200 && phone.number("nextActionTime") == -1; i++) {
            Thread.sleep(10);
        }
        // Moves the clock on to second 33 so the plan made at 32 can be read. The attack second
        // must fall in [32, 47), and the retreat must start actionDelay after it.
        phone.set("fightStart", System.currentTimeMillis() - 33000);
        Thread.sleep(300);
        int attack = phone.number("nextActionTime");
        assertTrue("planned at second 32 for the next 15 s", attack >= 32 && attack < 47);
        assertEquals(attack + phone.number("actionDelay"), phone.number("retreatStart"));
        phone.stop();
    }

    @Test
    public void timeOutScoresTheRoundAndEqualHealthIsADraw() throws Exception {
        Phone phone = StoryTest.storyFight();
        phone.set("isFlashing", true);
        settle(phone);
        phone.fighters()[0][HEALTH] = phone.fighters()[1][HEALTH];
        // A limit of 0 ends the round at once. With equal health this gives mode 34 and leaves
        // roundsWon at {0, 0}.
        phone.set("timeLimitMs", 0);
        phone.waitMode(34, 5000);
        assertArrayEquals("a draw scores nobody", new byte[]{0, 0}, (byte[]) phone.get("roundsWon"));
        // Restores the limit before the round is replayed, so the repeat does not time out
        // immediately.
        phone.set("timeLimitMs", 180000);
        phone.press(Phone.SELECT);
        phone.fight();
        assertEquals("the round is fought again", 1, phone.number("round"));
        phone.set("isFlashing", true);
        settle(phone);
        // Puts the player at 50, below the computer's health, so the time-out gives the round to
        // side 1, sets timedOut and shows message 40.
        phone.fighters()[0][HEALTH] = 50;
        phone.set("timeLimitMs", 0);
        phone.waitMode(31, 5000);
        assertArrayEquals("more health takes the round", new byte[]{0, 1}, (byte[]) phone.get("roundsWon"));
        assertEquals("time over", true, phone.get("timedOut"));
        assertEquals(40, phone.number("resultMessage"));
        phone.stop();
    }

    /** Waits until both sides stand idle: no attack, hit, jump, special or lying down. */
    static void settle(Phone phone) throws Exception {
        for (int side = 0; side < 2; side++) {
            phone.waitFighter(side, FLAGS, ATTACKING | HIT | JUMPING | SPECIAL | LYING, 0, 5000);
            // Animation 1 is the idle sequence.
            phone.waitFighter(side, ANIM, -1, 1, 5000);
        }
    }

    @Test
    public void pauseMenuResumesSetsSoundAndQuits() throws Exception {
        Phone phone = StoryTest.storyFight();
        phone.press(Phone.BACK);
        phone.waitMode(32, 3000);
        // The second pause entry moves soundMode from 0 to 1. The third entry opens the
        // confirmation in mode 36, where SELECT returns to mode 32 and a second SELECT resumes the
        // fight in mode 30.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("sound: effects", 1, phone.number("soundMode"));
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.waitMode(36, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(32, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(30, 3000);
        phone.press(Phone.BACK);
        phone.waitMode(32, 3000);
        // The fourth pause entry also opens mode 36. There, UP then SELECT leaves for the main
        // menu, mode 0.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitMode(36, 3000);
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitMode(0, 3000);
        phone.stop();
    }

    @Test
    public void hidingTheGamePausesTheFightAndHoldsTheIntro() throws Exception {
        Phone phone = StoryTest.storyFight();
        // Showing a Form hides the canvas, which pauses the fight in mode 32. Coming back shows
        // mode 39, which waits for SELECT.
        Phone.display().setCurrent(new Form("call"));
        phone.waitMode(32, 3000);
        Phone.display().setCurrent(phone.canvas);
        phone.waitMode(39, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(30, 3000);

        phone.knockOut(1);
        phone.waitMode(31, 5000);
        phone.press(Phone.SELECT);
        phone.waitMode(33, 5000);
        // Hides the game during the next round's intro. The intro then ends in the hold, mode 39,
        // instead of going straight to mode 30.
        Phone.display().setCurrent(new Form("call"));
        Thread.sleep(300);
        Phone.display().setCurrent(phone.canvas);
        phone.cutIntro();
        assertEquals("the intro ends in the hold", 39, phone.mode());
        phone.press(Phone.SELECT);
        phone.waitMode(30, 3000);
        phone.stop();
    }

    @Test
    public void attacksHitOnTheirHoldFrameWithinTheirReach() throws Exception {
        Phone phone = StoryTest.storyFight();
        Object canvas = phone.canvas;
        // Sequence 8 is {15, 16, 17, 18, 18, 17}, so the pair of 18s at indices 3 and 4 gives 4.
        // Sequence 22 has three pairs, and the last one, the 33s at 7 and 8, gives 8.
        assertEquals("the last of two equal frames", 4, call(canvas, "findDuplicateIndex", 0, 8));
        assertEquals(8, call(canvas, "findDuplicateIndex", 0, 22));
        assertEquals("the attack whose hit frame it is", 9, call(canvas, "findMoveForFrame", 0, 19));
        assertEquals(-1, call(canvas, "findMoveForFrame", 0, 0));
        int[] reach = (int[]) phone.get("attackRanges");
        // Each reach is the hit-frame offset plus 20. For example, attack 8 reaches 22 + 20 = 42,
        // and attack 15 reaches 50 + 20 = 70.
        assertArrayEquals("offset plus half the frame", new int[]{42, 46, 50, 54, 58, 62, 66, 70}, reach);
        // Attacks 9..11 reach 46, 50 and 54, which are past 45. Attack 8's reach of 42 is not, and
        // no reach gets to 80.
        int move = call(canvas, "pickMoveInRange", 45);
        assertTrue("an attack reaching just past 45: " + move, move >= 9 && move <= 11);
        assertEquals("nothing reaches 80", -1, call(canvas, "pickMoveInRange", 80));

        // With power 5 and defense 1: attack 9 gives 5, 13 gives 9, 14 gives 14, 15 gives 18, and
        // the jump attack 16 gives 5.
        assertEquals(GameConstants.ATTACK_POWER[2], GameCanvas.damage(9, 2, 3));
        assertEquals(2 * GameConstants.ATTACK_POWER[2] - GameConstants.DEFENSE[3], GameCanvas.damage(13, 2, 3));
        assertEquals(3 * GameConstants.ATTACK_POWER[2] - GameConstants.DEFENSE[3], GameCanvas.damage(14, 2, 3));
        assertEquals(4 * GameConstants.ATTACK_POWER[2] - 2 * GameConstants.DEFENSE[3], GameCanvas.damage(15, 2, 3));
        assertEquals("the jump attack", GameConstants.ATTACK_POWER[2], GameCanvas.damage(16, 2, 3));
        phone.stop();
    }

    /**
     * Calls a private int method of the canvas by name. Every argument is passed as an int, and
     * getDeclaredMethod searches only the canvas's own class.
     */
    static int call(Object canvas, String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method method = canvas.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return (Integer) method.invoke(canvas, values);
    }
}
