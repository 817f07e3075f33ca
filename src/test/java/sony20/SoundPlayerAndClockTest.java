/*
 * Tests SoundPlayer.create's profile checks and its single shared instance, as well as Clock's
 * hold timer, which is driven by setting Clock.now, and its rate-limited tick counter.
 */
package sony20;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundPlayerAndClockTest {
    @Test
    public void createRefusesUnknownProfilesAndKeepsItsFirstPlayer() throws Exception {
        try {
            SoundPlayer.create(1);
            fail("profile 1 accepted");
        } catch (Exception e) {
            assertEquals("type 1 not supported", e.getMessage());
        }
        SoundPlayer silent = SoundPlayer.create(0);
        assertTrue(silent instanceof NullSound);
        // Profile 2 returns the player already built for profile 0, so the first created player is
        // kept.
        assertSame(silent, SoundPlayer.create(2));
    }

    @Test
    public void aHoldLastsItsDurationAndTicksFollowTheInterval() throws Exception {
        Clock.reset();
        Clock.now = 1000;
        Clock.hold(100);
        Clock.now = 1050;
        // A 100 ms hold from 1000 is still running at 1050 and has ended by 1120; hold(0) ends at
        // once.
        assertTrue(Clock.checkHold());
        Clock.now = 1120;
        assertFalse(Clock.checkHold());
        assertFalse(Clock.checkHold());
        Clock.hold(0);
        assertFalse(Clock.checkHold());

        // 4 ticks a second: one tick per 250 ms at most
        Clock.setTickInterval(3);
        Clock.tick();
        int ticks = Clock.ticks;
        Clock.tick();
        assertEquals(ticks, Clock.ticks);
        // Waiting 260 ms passes the 250 ms interval, so exactly one more tick is counted.
        Thread.sleep(260);
        Clock.tick();
        assertEquals(ticks + 1, Clock.ticks);
    }
}
