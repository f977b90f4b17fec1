package com.welterex.androidsdk.sbs.video;

import android.util.Log;

import java.util.LinkedList;

/**
 * Utility to log FPS at regular intervals. Very crude.
 * Call {@link #tick} on regular intervals, construct with some meaningful name.
 */
class FpsLogger
{

    private String name;
    private final LinkedList<Long> frameTimes = new LinkedList<>();
    private final Object lock = new Object();
    private int frameCount;

    FpsLogger(String name)
    {
        this.name = name;
    }

    void tick()
    {
        // clear old entries
        synchronized (lock)
        {
            // The window is capped at about 21 timestamps, so the fps is an average over recent
            // frames only.
            while (frameTimes.size() > 20)
            {
                frameTimes.remove();
            }
            frameTimes.add(System.currentTimeMillis());
        }
        // Logs on the first tick and then every 120 ticks; with one timestamp there is no interval
        // and dt is zero, which gives NaN.
        if (frameCount % 120 == 0)
        {
            float fps;
            synchronized (lock)
            {
                if (frameTimes.size() == 0)
                {
                    fps = 0.0f;
                } else
                {
                    float dt = (frameTimes.getLast() - frameTimes.getFirst()) / 1000.0f;
                    fps = (frameTimes.size() - 1) / dt;
                }
            }
            Log.i("FpsLogger", "Go4V '" + name + "' fps: " + fps);
        }
        frameCount++;
    }

}
