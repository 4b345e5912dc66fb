/*
 * Declares the callbacks through which device traffic reaches a screen. They cover responses,
 * together with the line they arrived on, and directory, file and device names delivered one per
 * call. They also cover login, password and run-mode outcomes, sync and preset-recall events, play
 * and media status changes, socket connection and loss, emergencies and finish.
 */
package com.dalratix.pa.wirelessdcp;

/**
 * Callbacks through which DeviceClient tells the attached screen what the device answered or
 * reported; implementers must provide every method.
 */
public interface ParamListener {
    void onDirNameReceived(int index, String name);
    void onPacketReceived(MtxCmdResponse response, String line);
    void onIllegalRunMode(String runMode);
    void onCurrentSongUpdated(boolean samePath);
    void onPasswordChanged(boolean isAdmin, boolean changed);
    void onPlayModeUpdated();
    void onFileNameReceived(int index, String name);
    void onDeviceNameReceived(String loginUser);
    void onPasswordResetResult(boolean cleared);
    void onRunModeNormal();
    void onScpError(String message);
    void onDcpExistChecked(boolean exists);
    void onPresetRecallStarted();
    void onDeviceTimeSet(boolean caught);
    void onSocketConnected();
    void onAlreadyLoggedInByUser();
    void onInvalidArgument();
    void onPresetsReceived();
    void onSyncFinished();
    void onSyncRequested();
    void onListRefreshed();
    void onAlreadyLoggedInByAdmin();
    void onSyncStatusInactive();
    void onPlayStatusChanged();
    void onSyncPresetRecall();
    void onEditorSync();
    void onMediaStatusChanged();
    void onLoginFailed();
    void onEmergency();
    void finish();
    void onConnectionLost();
}
