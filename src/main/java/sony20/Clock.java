/*
 * Keeps a millisecond clock with a tick counter and a timed hold flag, all in static fields shared
 * by every caller. tick() samples the system time into now, and checkHold() and hold() read that
 * value, so tick() must keep running for a hold to expire.
 */
package sony20;

public final class Clock
{
    static boolean holding = false;
    static long holdDuration = 0;
    static long holdStart = 0;
    static long lastCheck = 0;
    public static int ticks = 0;
    static long tickInterval = 1;
    public static long lastTick = 0, now = 0;

    public static void reset()
    {
        holding = false;

    	now = 0;
    	lastTick = 0;
    	tickInterval = 1;
    	
    	holdDuration = 0;
    	holdStart = 0;
    	lastCheck = 0;
    	ticks = 0;
    }

    public static void tick()
    {
    	now = System.currentTimeMillis();
    	// A tick counts only once more than tickInterval ms have passed; reset() sets lastTick to
    	// 0, so the first tick() after it counts at once.
    	if ((now - lastTick) > tickInterval)
    	{
    		ticks++;
    		lastTick = now;
    	}
    }

    public static long getNow()
    {
    	return now;
    }
    
    public static boolean checkHold()
    {
		if (holdDuration == 0)
		{
			holding = false;
			return false;
		}
	    if (!holding)
	    {
            holdDuration = 0;
            return false;
        }
        // Example: hold(500) at now 1000 makes checkHold() return true until now reaches 1500,
        // then the hold is cleared.
        if (now - holdStart >= holdDuration)
        {
            holding = false;
            holdDuration = 0;
            holdStart = 0;
            lastCheck = 0;
            return false;
        }
        lastCheck = now;
        return true;
	}

    public static void hold(int duration)
    {
    	if (duration == 0)
    	{
    		holding = false;
    		lastCheck = holdStart = now;
    		holdDuration = duration;
    	}
    	else
    	{
			holding = true;
			lastCheck = holdStart = now;
			holdDuration = duration;
		}
	}

	public static void setTickInterval(long interval)
	{
	    // Example: interval 9 gives 1000 / 10 = 100 ms between ticks, and interval 0 gives 1000
	    // ms.
	    tickInterval = 1000 / (interval + 1);
	}
}
