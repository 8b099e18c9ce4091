/*
 * Checks what survives between runs and what a story in progress does. The first test changes
 * settings and the saved story, exits through the menus, and then starts a second emulator on the
 * same in-memory record store to compare every value it reads back. The second test quits a story
 * fight and checks that Continue resumes the same round, score and opponent. It also checks that a
 * new game first asks: no keeps the saved story, and yes clears it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What lasts: exit writes the record store, the next start reads it back; a story resumes. */
public class KeptTest {
    @Test
    public void exitWritesWhatTheNextStartReadsBack() throws Exception {
        Phone phone = StoryTest.storyFight();
        StoryTest.winRound(phone, 31);
        phone.fight();
        phone.press(Phone.BACK);
        phone.waitMode(32, 3000);
        // The second pause entry sets soundMode to 1. The third opens mode 36, where UP then
        // SELECT leads to the main menu.
        phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        phone.waitMode(36, 3000);
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitMode(0, 3000);
        // These fields are changed in memory after the fight, so they can only come back in the
        // next run if they are written at exit.
        phone.set("keyCodes", new int[]{49, 52, 54, 56, 53, 55, 57, 48});
        phone.set("specialKicks", new int[]{-1, 15, -1, -1, -1});
        ((String[][]) phone.get("nameTable"))[1][0] = "ZED";
        // The copy is taken before exit so that it can be compared with what the next run loads.
        // Its entry 0 holds the round, here 2.
        int[] saved = ((int[]) phone.get("savedGame")).clone();
        assertEquals("the story in progress: second round", 2, saved[0]);

        phone.press(Phone.UP, Phone.SELECT);
        phone.waitMode(6, 3000);
        phone.press(Phone.UP, Phone.SELECT);
        // Waits up to 5 s (100 polls of 50 ms) for the game thread to end before the next run
        // starts.
        for (int i = 0; i < 100 && ((Thread) phone.get("thread")).isAlive(); i++) {
            Thread.sleep(50);
        }
        // Hands on the same record store manager, so the next run reads what this one wrote.
        Phone next = Phone.start(phone.emulator.getRecordStoreManager());
        next.waitMode(-7, 30000);
        assertEquals("sound setting", 1, next.number("soundMode"));
        assertEquals("tutorial offered already", 1, next.number("phase"));
        assertArrayEquals(new int[]{49, 52, 54, 56, 53, 55, 57, 48}, (int[]) next.get("keyCodes"));
        assertArrayEquals(new int[]{-1, 15, -1, -1, -1}, (int[]) next.get("specialKicks"));
        assertEquals("ZED", ((String[][]) next.get("nameTable"))[1][0]);
        assertArrayEquals(saved, (int[]) next.get("savedGame"));
        next.stop();
    }

    @Test
    public void aStoryInProgressResumesAndANewGameAsksFirst() throws Exception {
        Phone phone = StoryTest.storyFight();
        StoryTest.winRound(phone, 31);
        phone.fight();
        StoryTest.quitFight(phone);

        phone.press(Phone.SELECT);
        phone.waitMode(12, 3000);
        phone.press(Phone.SELECT);
        phone.fight();
        assertEquals("Continue resumes the story", 0, phone.number("gameMode"));
        assertEquals("at its round", 2, phone.number("round"));
        assertArrayEquals(new byte[]{1, 0}, (byte[]) phone.get("roundsWon"));
        assertArrayEquals("against its opponent", new byte[]{0, 1}, (byte[]) phone.get("fighters"));

        StoryTest.quitFight(phone);
        phone.press(Phone.SELECT);
        phone.waitMode(12, 3000);
        // Starting a new game while a story is saved asks first, in mode 25. SELECT there answers
        // no and goes back to mode 12.
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.waitMode(25, 3000);
        phone.press(Phone.SELECT);
        phone.waitMode(12, 3000);
        assertEquals("no keeps the story", 2, ((int[]) phone.get("savedGame"))[0]);
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.waitMode(25, 3000);
        // UP then SELECT answers yes, which goes on to mode 17 and sets savedGame[0] to -1.
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitMode(17, 3000);
        assertEquals("yes starts afresh", -1, ((int[]) phone.get("savedGame"))[0]);
        phone.stop();
    }
}
