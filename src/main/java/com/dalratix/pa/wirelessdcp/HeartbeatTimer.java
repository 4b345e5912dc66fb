package com.dalratix.pa.wirelessdcp;

import java.lang.ref.WeakReference;

/**
 * Calls onHeartbeat about every 4950 ms until stop() is called. The listener is held weakly, so the
 * timer does not keep it alive.
 */
public class HeartbeatTimer implements java.lang.Runnable {
    public interface TimeoutListener {
        void onHeartbeat();
    }

    private Object lock = null;
    private boolean stopped = false;
    private WeakReference<TimeoutListener> listenerRef = null;

    HeartbeatTimer(TimeoutListener listener) {
        listenerRef = new WeakReference<TimeoutListener>(listener);
        lock = new Object();
    }

    /**
     * The notify ends the current wait early, and run() then returns without a final onHeartbeat.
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
                        // Checked under the lock, so a stop's notify can't come between the
                        // check and the wait.
                        if (!stopped) lock.wait(4950);    // 5s
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Checked after the wait, so a stop that arrives during the wait never produces a
            // callback.
            if (stopped) return;

            // Read once, as stop() may clear the reference at any time.
            WeakReference<TimeoutListener> ref = listenerRef;
            TimeoutListener listener = ref != null ? ref.get() : null;
            if (listener != null) {
                listener.onHeartbeat();
            }
        }
    }
}
