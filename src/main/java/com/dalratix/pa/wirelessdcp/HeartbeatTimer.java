package com.dalratix.pa.wirelessdcp;

import java.lang.ref.WeakReference;

/**
 * Calls onTimeout about every 4950 ms until stop() is called. The listener is held weakly, so the
 * timer does not keep it alive.
 */
public class HeartbeatTimer implements java.lang.Runnable {
    public interface TimeoutListener {
        void onTimeout();
    }

    private Object lock = null;
    private boolean stopped = false;
    private WeakReference<TimeoutListener> listenerRef = null;

    HeartbeatTimer(TimeoutListener listener) {
        listenerRef = new WeakReference<TimeoutListener>(listener);
        lock = new Object();
    }

    /**
     * The notify ends the current wait early, and run() then returns without a final onTimeout.
     */
    public void stop() {
        synchronized (lock) {
            lock.notify();
            stopped = true;
        }
        if (listenerRef != null) {
            listenerRef.clear();
            listenerRef = null;
        }
    }

    @Override
    public void run() {
        while (true) {
            if (!stopped) {
                synchronized (lock) {
                    try {
                        lock.wait(4950);    // 5s
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Checked after the wait, so a stop that arrives during the wait never produces a
            // callback.
            if (stopped) return;

            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onTimeout();
            }
        }
    }
}
