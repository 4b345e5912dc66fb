package com.dalratix.pa.wirelessdcp;

import java.lang.ref.WeakReference;

/**
 * Calls onIdleTimeout after every 16 s with no poke. A poke restarts the wait without a tick.
 */
public class PollingTimer implements Runnable {
    public interface TickListener {
        void onIdleTimeout();
    }

    private Object lock = null;
    private boolean stopped = false;
    private boolean kicked = false;
    private WeakReference<TickListener> listenerRef = null;

    PollingTimer(TickListener listener) {
        listenerRef = new WeakReference<TickListener>(listener);
        lock = new Object();
    }

    /**
     * At most one poke counts per wait. kicked stays set until run() consumes it.
     */
    public void poke() {
        if (stopped) return;
        if (kicked) return;
        synchronized (lock) {
            lock.notify();
            kicked = true;
        }
    }

    /**
     * Wakes the waiting thread so it exits at once instead of finishing the 16 s wait.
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
                        // 16s. Checked under the lock: a stop, or a poke that came while no wait
                        // was running, ends this turn at once instead of being lost.
                        if (!stopped && !kicked) lock.wait(16000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (stopped) return;
            // The wake came from poke, so the tick is skipped and the wait starts again.
            if (kicked) {
                kicked = false;
                continue;
            }
            // Read once, as stop() may clear the reference at any time.
            WeakReference<TickListener> ref = listenerRef;
            TickListener listener = ref != null ? ref.get() : null;
            if (listener != null) {
                listener.onIdleTimeout();
            }
        }
    }
}
