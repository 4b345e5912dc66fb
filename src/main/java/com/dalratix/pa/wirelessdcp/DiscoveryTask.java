/*
 * Runs a repeating mDNS discovery cycle for the "_ypa-scp._tcp.local." service type on the network
 * interface given by address, and is meant to run on its own thread. After a first 500 ms wait,
 * each cycle asks the callback's shouldRefresh whether to open a JmDNS instance and register the
 * listener, listens for 6 seconds, calls onRefresh, closes the instance, then waits out the rest
 * of a second 6-second window. stop(), called from another thread, sets stopped and wakes the
 * current wait through lock so the loop closes JmDNS and exits. requestServiceInfo can be called
 * from other threads, but it only has an effect while an instance is open.
 */
package com.dalratix.pa.wirelessdcp;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

public class DiscoveryTask implements Runnable {
    /**
     * Set only inside the lock by stop(), and checked by the loop after each wait to decide
     * whether to exit.
     */
    private boolean stopped = false;
    private JmDNS jmdns = null;
    /**
     * Held weakly, so this task does not keep the listener alive; a listener that has been
     * collected is simply not registered.
     */
    private WeakReference<ServiceListener> listenerRef = null;
    private InetAddress address = null;
    /**
     * The monitor for every timed wait; stop() notifies it to end a wait early.
     */
    private Object lock = null;
    /**
     * Held weakly like the listener; stop() clears it so no callback runs after stopping.
     */
    private WeakReference<DiscoveryCallback> callbackRef = null;

    /**
     * shouldRefresh is asked at the start of each cycle whether to open JmDNS; onRefresh is called
     * after the 6-second listening window, before the instance is closed.
     */
    public interface  DiscoveryCallback {
        public void onRefresh();

        public boolean shouldRefresh();
    }

    DiscoveryTask(DiscoveryCallback callback, ServiceListener listener, InetAddress address) {
        callbackRef = new WeakReference<DiscoveryCallback>(callback);
        listenerRef = new WeakReference<ServiceListener>(listener);
        this.address = address;
        lock = new Object();
    }

    /**
     * Returns after timeout ms or as soon as stop() notifies lock, and returns at once if stopped
     * is already set.
     */
    private void waitTimeout(long timeout) {
        if(stopped) return;
        synchronized (lock) {
            try {
                // Checked again under the lock, so a stop's notify can't come before the wait.
                if(!stopped) lock.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    //破棄
    private void unregisterAndClose() {
        if(jmdns != null) {
            // The reference is read once, as stop() may clear it from another thread.
            WeakReference<ServiceListener> ref = listenerRef;
            ServiceListener listener = ref != null ? ref.get() : null;
            if(listener != null) {
                jmdns.removeServiceListener("_ypa-scp._tcp.local.", listener);
            }

            try {
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            jmdns = null;
        }
    }

    //開始
    private void openJmdns() {
        try {
            // If this throws, jmdns keeps its previous value, which is null after a close.
            // requestServiceInfo then does nothing.
            jmdns = JmDNS.create(address);
            WeakReference<ServiceListener> ref = listenerRef;
            ServiceListener listener = ref != null ? ref.get() : null;
            if(listener != null) {
                jmdns.addServiceListener("_ypa-scp._tcp.local.", listener);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //探索
    private void discoveryLoop() {
        boolean firstTime = true;
        while(true) {
            if(firstTime) {
                waitTimeout(500);
                firstTime = false;
                if(stopped) break;
            }
            else {
                WeakReference<DiscoveryCallback> ref = callbackRef;
                DiscoveryCallback callback = ref != null ? ref.get() : null;
                if(callback != null && callback.shouldRefresh()) {
                    openJmdns();
                }

                // The listening window: registered services can be reported to the listener during
                // these 6 seconds.
                waitTimeout(6000);
                if(stopped) {
                    unregisterAndClose();
                    break;
                }

                ref = callbackRef;
                callback = ref != null ? ref.get() : null;
                if(callback != null) {
                    callback.onRefresh();
                }
                // The close time is subtracted from the pause, so each closed phase lasts about 6
                // seconds; for example, a close taking 1500 ms leaves a wait of 4500 ms.
                long beginAt = System.currentTimeMillis();
                unregisterAndClose();
                long passed = System.currentTimeMillis() - beginAt;
                if(passed < 6000) {
                    waitTimeout(6000 - passed);
                }
                if(stopped) break;
            }
        }
    }

    //終了
    public void stop() {
        // Both steps happen while holding lock, so a thread woken from wait() resumes only after
        // stopped is already true.
        synchronized (lock) {
            lock.notify();
            stopped = true;
        }

        if(callbackRef != null) {
            callbackRef.clear();
            callbackRef = null;
        }

        if(listenerRef != null) {
            listenerRef.clear();
            listenerRef = null;
        }
    }

    public void requestServiceInfo(String type, String name) {
        // Read once into a local, because the loop thread sets the field to null when it closes
        // the instance.
        JmDNS jmdns = this.jmdns;
        if(jmdns != null) {
            jmdns.requestServiceInfo(type, name);
        }
    }

    @Override
    public void run() {
        // 探索開始
        discoveryLoop();
    }
}
