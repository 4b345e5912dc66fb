package com.dalratix.pa.wirelessdcp;

import java.lang.ref.WeakReference;

/**
 * Forwards DeviceCheckSequence callbacks to an EventCallback held weakly, always with tag as the first
 * argument. Events are dropped silently once the callback is collected.
 */
public class WeakCallbackForwarder extends DeviceCheckSequence {

    public interface EventCallback {
        void onNotify(String srcId, String dstId);

        void onNotifyWithValue(String srcId, String dstId, String arg);

        void onNotifyFull(String scpMode1, String scpMode2, String scpMode3, String id1, String id2, String id3);

        void onError(String errCode, String errDetail);

        void onSetValue(String srcId, String value);

        void onGetValue(String srcId, String value);

    }

    private WeakReference<EventCallback> listenerRef = null;
    private String tag;

    WeakCallbackForwarder(EventCallback c, String tag, String ip) {
        super(ip);
        listenerRef = new WeakReference<EventCallback>(c);
        this.tag = tag;
        connect(ip, 5000);
    }

    @Override
    protected void onSyncComplete(String value1, String value2, String value3, String value4, String value5) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onNotifyFull(tag, value1, value2, value3, value4, value5);
        }
    }

    @Override
    protected void onPacketError(String p) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onSetValue(tag, p);
        }
    }

    @Override
    protected void onRunModeFailed(String errCode, String errDetail) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onNotifyWithValue(tag, errCode, errDetail);
        }
    }

    @Override
    protected void onDcpExistMismatch(String errCode) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onError(tag, errCode);
        }
    }

    @Override
    protected void onParamsetMismatch(String errDetails) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onNotify(tag, errDetails);
        }
    }

    @Override
    protected void onEncodingError(String errDetails) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onGetValue(tag, errDetails);
        }
    }
}
