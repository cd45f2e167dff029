package com.obmerel.ranatbasem;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every intervalMillis on the main thread. The owner starts it by posting runnable
 * to handler and setting running; runnable runs the task and posts itself again while running.
 */
public class BlinkTimer {

    public boolean running;
    public final Handler handler = new Handler( Looper.getMainLooper() );
    public final Runnable runnable;
    public long intervalMillis = 500;

    public BlinkTimer( final Runnable task ) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if ( running ) {
                    handler.postDelayed( this, intervalMillis );
                }
            }
        };
    }

    /**
     * Stops the timer and drops a run already posted.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks( runnable );
    }
}
