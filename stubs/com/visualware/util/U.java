// Stand-in for the MySpeed Server host (com.visualware.util.U): only the members the plug-in calls.
package com.visualware.util;

public class U
{
    /**
     * Gets the time now.
     * @return the milliseconds since the epoch.
     */
    public static long time()
    {
        return System.currentTimeMillis();
    }

    /**
     * Waits for a thread to end, but no longer than a given time.
     * @param thread the thread to wait for; null means there is nothing to wait for.
     * @param ms the most milliseconds to wait.
     */
    public static void wait(Thread thread, long ms)
    {
        if (thread != null)
        {
            try
            {
                thread.join(ms);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
