/*
 * Subclass of DeviceCheckSequence that connects to the given address on construction and passes
 * each of its six result callbacks on to an EventCallback, adding a caller-chosen tag. Holding the
 * callback weakly lets its owner be collected while the check is still running.
 */
package com.dalratix.pa.wirelessdcp;

import java.lang.ref.WeakReference;

/**
 * Forwards DeviceCheckSequence callbacks to an EventCallback held weakly, always with tag as the first
 * argument. Events are dropped silently once the callback is collected.
 */
public class WeakCallbackForwarder extends DeviceCheckSequence {

    /**
     * Each method mirrors a DeviceCheckSequence callback with tag added as the first argument, so
     * one callback object can tell several forwarders apart.
     */
    public interface EventCallback {
        void onParamsetMismatch(String tag, String deviceAddress);

        void onRunModeFailed(String tag, String deviceAddress, String runMode);

        void onSyncComplete(String tag, String deviceAddress, String deviceName, String productName, String unitId, String serialNo);

        void onDcpExistMismatch(String tag, String deviceAddress);

        void onPacketError(String tag, String deviceAddress);

        void onEncodingError(String tag, String deviceAddress);

    }

    private WeakReference<EventCallback> listenerRef = null;
    /**
     * Set once in the constructor and passed unchanged on every forwarded call.
     */
    private String tag;

    /**
     * Both fields are set before connect(ip, 5000), so any callback raised from then on already
     * sees the listener and the tag.
     */
    WeakCallbackForwarder(EventCallback callback, String tag, String ip) {
        super(ip);
        listenerRef = new WeakReference<EventCallback>(callback);
        this.tag = tag;
        connect(ip, 5000);
    }

    @Override
    protected void onSyncComplete(String deviceAddress, String deviceName, String productName, String unitId, String serialNo) {
        // The device details pass through unchanged, in the same order, after tag.
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onSyncComplete(tag, deviceAddress, deviceName, productName, unitId, serialNo);
        }
    }

    @Override
    protected void onPacketError(String deviceAddress) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onPacketError(tag, deviceAddress);
        }
    }

    @Override
    protected void onRunModeFailed(String deviceAddress, String runMode) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onRunModeFailed(tag, deviceAddress, runMode);
        }
    }

    @Override
    protected void onDcpExistMismatch(String deviceAddress) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onDcpExistMismatch(tag, deviceAddress);
        }
    }

    @Override
    protected void onParamsetMismatch(String deviceAddress) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onParamsetMismatch(tag, deviceAddress);
        }
    }

    @Override
    protected void onEncodingError(String deviceAddress) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onEncodingError(tag, deviceAddress);
        }
    }
}
