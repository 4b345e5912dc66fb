package com.dalratix.pa.wirelessdcp;

import java.lang.ref.WeakReference;

/**
 * Calls onTick after every 16 s with no poke. A poke restarts the wait without a tick.
 */
public class PollingTimer implements Runnable {
    public interface TickListener {
        void onTick();
    }

    private Object lock = null;
    private boolean stopped = false;
    private boolean kicked = false;
    private WeakReference<TickListener> listenerRef = null;

    PollingTimer(TickListener c) {
        listenerRef = new WeakReference<TickListener>(c);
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
                        // 16s
                        lock.wait(16000);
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
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onTick();
            }
        }
    }
}
