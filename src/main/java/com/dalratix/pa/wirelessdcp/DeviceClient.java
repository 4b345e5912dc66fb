/*
 * Runs one shared client session with an audio device over a line-based command protocol. It
 * connects, logs in, and then follows a handshake in which each accepted reply sends the next
 * request: login, then encoding, then keep-alive, then device name. The parameter-set version, run
 * mode, current preset and DCP checks are started through public request methods. Every received
 * line goes through onReceive, which parses it into an MtxCmdResponse and routes it by kind to a
 * handler. Each handler updates the DeviceState cache, sends a follow-up request or calls the
 * attached ParamListener. Shared flags such as loginUser, cancelRequested, logoutInProgress and
 * socketErrorNotified decide whether disconnect2 logs out first, which packets are dropped during
 * a cancel, and whether a lost connection is reported; startSession resets most of them for each
 * new connection.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;

import app.scp.log.Logger;
import app.scp.response.ScpCommands;
import app.scp.response.ScpSocket;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only one instance exists: the constructor is private and the static field is created eagerly.
 * Every caller of getInstance therefore shares one socket, one cache, one listener and one set of
 * session flags.
 */
public class DeviceClient
        extends ScpSocket
        implements HeartbeatTimer.TimeoutListener, PollingTimer.TickListener {

    /**
     * Created when the class is loaded, so getInstance never returns null and needs no locking.
     */
    private static DeviceClient instance = new DeviceClient();

    private static Logger log = new Logger("DeviceGateway", true);

    /**
     * Set by attachListener and cleared by clearListener; callback sites check it for null, and
     * emergency and recall events are held in pending flags while it is missing.
     */
    private ParamListener listener = null;
    /**
     * Count announced by the latest SsNum reply; storePreset compares each arriving SsInfo index
     * with it to detect the last preset.
     */
    private int expectedPresetCount = 0;

    // 接続キャンセル要求フラグ
    private boolean cancelRequested = false;

    // 切断要求中フラグ
    private boolean logoutInProgress = false;

    /**
     * Events that could not be delivered yet; each is read and cleared in one step by
     * takePendingEmergency or takePendingResync, so several held events collapse into one.
     */
    private boolean pendingEmergency = false;
    private boolean pendingResync = false;

    // タイマー
    private HeartbeatTimer heartbeatTimer = null;
    /**
     * Recreated on each accepted keep-alive reply and stopped by logout; onReceive pokes it for
     * every non-null line, empty lines included.
     */
    private PollingTimer watchdogTimer = null;
    /**
     * Armed when an SsRecall notification arrives and cancelled by the SsCurrent notification; if
     * it fires first, the session is handled as lost.
     */
    private Timer recallTimeoutTimer = null;

    /**
     * Holds presets, DCP page and index data, folder and song lists and player state; startSession
     * and attachArtistList reset it, and getPlayerCache hands out this same object.
     */
    private DeviceState cache = new DeviceState();


    // 管理者パスワード
    private String adminPassword = null;
    // ログインユーザ(ログアウト時に利用)
    private String loginUser;
    // デバイス名
    private String deviceName = null;
    // RunMode送信リトライ回数
    private int runModeRetries;
    /**
     * Set only by attachArtistList and cleared by startSession; isReady reports it.
     */
    private boolean sessionStarted = false;
    // ソケットエラー通知済みフラグ
    private boolean socketErrorNotified = false;

    // 切断検出用
    private boolean noActivity = false;

    /**
     * Filled from the parameter-set version reply. startSession does not reset these four fields,
     * and the supports methods all decide from majorVersion and minorVersion.
     */
    private String  paramPrefix     = null;
    private int     majorVersion    = 0;
    private int     minorVersion    = 0;
    private int     manageVersion   = 0;

    /**
     * Written only by the constructor and setOnline, and read only by isOnline.
     */
    private boolean available;
    /**
     * Holds 0 or 1 only, through setDcpMode; 1 makes handleDirectoryChange list songs instead of
     * folders.
     */
    private int dcpMode;

    /**
     * Private so that getInstance stays the only way in; the session flags set here are set again
     * by startSession for every connection.
     */
    private DeviceClient() {
        cancelRequested = false;
        logoutInProgress = false;

        available = true;
        dcpMode = 0;
    }

    /**
     * Sends 104 requests in this order: 4 page templates, 32 index values, 32 index names, 32
     * parameter types and 4 page names. onReceive treats the Dcp_Page_Name reply for page index 3 as the
     * end of the set.
     */
    private void sendDcpIndexQueries() {
        // The counts 4 and 32 must agree with onReceive, which treats the Dcp_Page_Name reply for
        // page index 3 as the end of the set; sending fewer page names would mean onSyncFinished
        // is never called.
        for (int i = 0; i < 4; i++) {
            String command = buildDcpPageTemplate(i);
            log.info("out send(to device) packet:" + command);
            send2(command);
        }

        for (int i = 0; i < 32; i++) {
            String command = buildDcpIndexValue(i);
            log.info("out send(to device) packet:" + command);
            send2(command);
        }

        for (int i = 0; i < 32; i++) {
            String command = buildDcpIndexName(i);
            log.info("out send(to device) packet:" + command);
            send2(command);
        }

        for (int i = 0; i < 32; i++) {
            String command = buildDcpIndexParamType(i);
            log.info("out send(to device) packet:" + command);
            send2(command);
        }

        for (int i = 0; i < 4; i++) {
            String command = buildDcpPageName(i);
            log.info("out send(to device) packet:" + command);
            send2(command);
        }
    }

    public static DeviceClient getInstance() {
        return instance;
    }

    //
    // ユーザーパスワード消去要求送信
    //
    private void sendClearUserPassword() {
        // This is the second step of the password-clearing chain and reuses the password that
        // clearPasswords stored. The log line carries only the command name, not the request with
        // its password.
        String request = ScpCommands.buildEvent(
                "MTX:Rmt_ClrUserPass",
                adminPassword);
        log.info("out send(to device) packet:event MTX:Rmt_ClrUserPass");
        send2(request);
    }

    //....................................................................
    //.. イベント通知
    //....................................................................
    private void handleEmergency() {
        // With no listener or no login yet, the event is kept in pendingEmergency and consumed once
        // through takePendingEmergency.
        if (this.listener == null || this.loginUser == null) {
            this.pendingEmergency = true;
            return;
        }

        this.listener.onEmergency();
    }

    /**
     * The recall timeout timer is cancelled even when the event itself is deferred to pendingResync.
     */
    private void handlePresetRecalled() {
        // Cancelling first keeps the 10 s recall timeout from treating a finished recall as a lost
        // connection, even when the event itself is deferred.
        if (this.recallTimeoutTimer != null) {
            this.recallTimeoutTimer.cancel();
            this.recallTimeoutTimer = null;
        }

        if (this.listener == null || this.loginUser == null) {
            this.pendingResync = true;
            return;
        }

        this.listener.onSyncPresetRecall();
    }

    /**
     * Runs when an SsRecall notification arrives. Any earlier timer is replaced, and
     * onDisconnected runs after 10 s unless an SsCurrent notification cancels the timer through
     * handlePresetRecalled first.
     */
    private void handlePresetRecallStarted() {
        // The listener hears of the start only when it is attached and loginUser is set, but the
        // timeout below is armed in every case.
        if (this.listener != null && this.loginUser != null) {
            this.listener.onPresetRecallStarted();
        }

        if (this.recallTimeoutTimer != null) {
            this.recallTimeoutTimer.cancel();
            this.recallTimeoutTimer = null;
        }

        // Timer(true) runs its task on a daemon thread; the delay passed to schedule is in
        // milliseconds, so 10000L is 10 s.
        this.recallTimeoutTimer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A timeout takes the same path as a dropped socket: a single onConnectionLost
                // report, then logout.
                DeviceClient.this.onDisconnected();
            }
        };
        this.recallTimeoutTimer.schedule(task, 10000L);
    }

    //....................................................................
    //.. ログアウト応答受信処理
    //....................................................................
    private void handleLogoutResponse()
    {
        // When logout has already cleared loginUser, disconnect2 here closes the socket instead of
        // sending another logout request.
        log.info("DisConnect recvRmtLogout response received");
        // ログアウトしたのでソケットもおさらばです
        disconnect2();
    }

    /**
     * Reaching this handler means both clear steps were answered, so success is reported before
     * the connection is closed.
     */
    private void handleUserPassCleared() {
        if (this.listener != null) {
            this.listener.onPasswordResetResult(true);
        }
        log.info("DisConnect recvUserClrPass received");
        disconnect2();
    }

    /**
     * Requests names for a window of list positions around targetIndex, in blocks of at most ten,
     * and skips any block whose titles are all already held. Directories occupy positions 0 to
     * dirList.size()-1 and files follow them. Example: targetIndex 20, distance 10, 25 dirs and 40
     * files give the window 10 to 39. Dirs 10 to 24 become requests dirindex=10-19 and
     * dirindex=20-24, and files 0 to 14 become fileindex=0-9 and fileindex=10-14.
     */
    private void requestDirAndFileRanges(int targetIndex, int distance,
                                         ArrayList<TextHolder> dirList,
                                         ArrayList<TextHolder> fileList) {
        // A null fileList returns before anything is sent, even when dirList has missing titles.
        if (fileList == null) {
            log.info("fileArr null");
            return;
        }

        boolean hasAllTitles;
        int rangeCount;
        int full10Count;
        int modulo10RangeCount;

        IndexRange range;

        // With a null dirList the range gets a directory count of 0, so every window position is
        // read directly as a file index; requestFileRange uses this.
        if (dirList != null) {
            range = new IndexRange(targetIndex, distance, dirList.size(), fileList.size());
            if (!range.hasDirs()) {
                // no folders
            } else {
                // フォルダ要求情報作成
                rangeCount = range.clampedEnd() - range.clampedStart() + 1;

                // Splits the count into full blocks of ten and a remainder; 15 gives one full
                // block and a remainder of 5.
                full10Count = rangeCount / 10;
                modulo10RangeCount = rangeCount % 10;

                log.info("reqSubDirIndexRange : " + rangeCount);
                log.info("full10RangeCount    : " + full10Count);
                log.info("modulo10RangeCount  : " + modulo10RangeCount);

                // 10個区切りでフォルダがあるかどうかチェック
                for (int index = 0; index < full10Count; index++) {
                    // itemTitle receive flg
                    hasAllTitles = true;
                    for (int p = 0; p < 10; p++) {
                        String title = dirList.get(range.clampedStart() +
                                (index * 10) + p).getTitle();

                        log.info("full10[" + p + "] title : " + title);

                        // A null title marks an entry whose name has not arrived; one missing
                        // title is enough to request the whole block again.
                        if (title == null) {
                            hasAllTitles = false;
                            break;
                        }
                    }

                    // フォルダが無い場合のみ要求を行う
                    if (!hasAllTitles) {
                        // The dirindex range is inclusive on both ends; block index 0 starting at
                        // 10 requests 10-19.
                        String request = ScpCommands.buildEvent(
                                "MTX:AudioPlayerGetDirNameList",
                                "dirindex=" +
                                        (range.clampedStart() + index * 10) +
                                        "-" +
                                        (range.clampedStart() + (index + 1) * 10 - 1));
                        log.info("out send(to device) packet:" + request);
                        send2(request);
                    }
                }

                // 10個区切りの余りがフォルダかどうかチェック
                if (modulo10RangeCount > 0) {

                    // itemTitle receive flg
                    hasAllTitles = true;
                    for ( int p = 0; p < modulo10RangeCount; p++ ) {
                        // The remainder block starts right after the last full block; clampedStart
                        // 10 with one full block starts at 20.
                        String title = dirList.get(range.clampedStart() + (full10Count * 10) + p).getTitle();

                        log.info("modulo10[" + p + "] title : " + title);

                        if (title == null) {
                            hasAllTitles = false;
                            break;
                        }
                    }

                    // フォルダが無い場合のみ要求を行う
                    if (hasAllTitles == false) {
                        String request = ScpCommands.buildEvent(
                                "MTX:AudioPlayerGetDirNameList",
                                "dirindex=" +
                                        (range.clampedStart() + (full10Count * 10)) +
                                        "-" +
                                        (range.clampedStart() + (full10Count * 10) + modulo10RangeCount - 1));
                        log.info("out send(to device) packet:" + request);
                        send2(request);
                    }
                }
            }
        } else {
            // Without directories only the file half of the range is used below.
            range = new IndexRange(targetIndex, distance, 0, fileList.size());
        }

        if (!range.hasFiles()) {
            // no files
        } else {
            // ファイル要求情報作成
            rangeCount = range.fileEndIndex() - range.fileStartIndex() + 1;

            full10Count = rangeCount / 10;
            modulo10RangeCount = rangeCount % 10;

            // 10個区切りでファイルがあるかどうかチェック
            for (int index = 0; index < full10Count; index++) {
                hasAllTitles = true;
                for (int p = 0; p < 10; p++) {
                    String title = fileList.get(range.fileStartIndex() +
                            (index * 10) + p).getTitle();
                    // As with folders, one missing file name sends a request for the whole block.
                    if (title == null) {
                        hasAllTitles = false;
                        break;
                    }
                }

                // ファイルが無い場合のみ要求を行う
                if (hasAllTitles == false) {
                    String request = ScpCommands.buildEvent(
                            "MTX:AudioPlayerGetFileNameList",
                            "fileindex=" +
                                    (range.fileStartIndex() + index * 10) +
                                    "-" +
                                    (range.fileStartIndex() + (index + 1) * 10 - 1));
                    log.info("out send(to device) packet:" + request);
                    send2(request);
                }
            }

            // 10個区切りの余りがファイルかどうかチェック
            if (modulo10RangeCount > 0) {

                hasAllTitles = true;

                for (int p = 0; p < modulo10RangeCount; p++) {
                    String title = fileList.get(range.fileStartIndex() + (full10Count * 10) + p).getTitle();
                    if (title == null) {
                        hasAllTitles = false;
                        break;
                    }
                }

                // ファイルが無い場合のみ要求を行う
                if (hasAllTitles == false) {
                    // The remainder request ends at fileStartIndex + full10Count*10 +
                    // modulo10RangeCount - 1, which equals fileEndIndex.
                    String request = ScpCommands.buildEvent(
                            "MTX:AudioPlayerGetFileNameList",
                            "fileindex=" +
                                    (range.fileStartIndex() + (full10Count * 10)) +
                                    "-" +
                                    (range.fileStartIndex() + (full10Count * 10) + modulo10RangeCount - 1));
                    log.info("out send(to device) packet:" + request);
                    send2(request);
                }
            }
        }
    }

    /**
     * Drops negative indexes and null data without counting them. Completion is detected by index,
     * not by how many presets are stored: with a count of 3, onPresetsReceived fires when index 2
     * arrives, whatever else has arrived by then.
     */
    private void storePreset(int index, PresetInfo preset)
    {
        if (index < 0) {
            return;
        }
        if (preset == null) {
            return;
        }

        this.cache.addPreset(preset);

        if (index + 1 == this.expectedPresetCount &&
                this.listener != null) {
            this.listener.onPresetsReceived();
        }
    }

    /**
     * Handles unsolicited event notifications of five kinds; any other event notification is
     * ignored here but still reaches onPacketReceived.
     */
    private void handleEventNotify(MtxCmdResponse response) {
        if (response.isAudioPlayerSetCurrentSong()) {
            handleSongChanged(response.getEventValue());
        } else if (response.isAudioPlayerTransport()) {
            handleTransportChanged(response.getEventValue());
        } else if (response.isAudioPlayerSetPlayMode()) {
            handlePlayModeChanged(response.getEventValue());
        } else if (response.isMedia()) {
            handleSdcardStatus(response.getEventValue());
        } else if (response.isSynchronizationSetStatus()) {
            handleSyncSetStatus(response.getEventValue());
        }
    }

    /**
     * Handles replies to event commands that this client sent. Set-style replies go through the
     * same handlers as notifications, while Get-style replies only update the cache.
     */
    private void handleEventReply(MtxCmdResponse response) {
        if (response.isAudioPlayerGetDirNameList()) {
            handleDirNames(response.getEventValue());
        } else if (response.isAudioPlayerGetFileNameList()) {
            handleFileNames(response.getEventValue());
        } else if (response.isAudioPlayerSetCurrentSong()) {
            handleSongChanged(response.getEventValue());
        } else if (response.isAudioPlayerTransport()) {
            handleTransportChanged(response.getEventValue());
        } else if (response.isAudioPlayerSetPlayMode()) {
            handlePlayModeChanged(response.getEventValue());
        } else if (response.isAudioPlayerGetCurrentSong()) {
            // These Get replies do not notify on their own; the listener sees them through
            // onPacketReceived at the end of onReceive, after the cache is updated.
            cache.updateCurrentSong(response.getEventValue());
        } else if (response.isAudioPlayerGetPlayMode()) {
            cache.setPlayMode(response.getEventValue());
        } else if (response.isAudioPlayerGetStatus()) {
            cache.setPlayStatus(response.getEventValue());
        } else if (response.isAbsoluteTime()) {
            // Every remaining branch handles a reply to a request sent elsewhere in this class,
            // such as setAbsoluteTime, changePassword, setCurrentDir, logout or login.
            handleAbsoluteTimeResult(response.getEventValue());
        } else if (response.isRmtClrAdminPass()) {
            // This is the second step of the password-clearing chain started in clearPasswords.
            sendClearUserPassword();
        } else if (response.isRmtClrUserPass()) {
            handleUserPassCleared();
        } else if (response.isRmtChgAdminPass()) {
            handleAdminPassResult(response.getEventValue());
        } else if (response.isRmtChgUserPass()) {
            handleUserPassResult(response.getEventValue());
        } else if (response.isAudioPlayerSetCurrentDir()) {
            handleDirectoryChange(response.getEventValue());
        } else if (response.isRmtLogout()) {
            handleLogoutResponse();
        } else if (response.isRmtLogin()) {
            handleLoginResult(response.getEventValue());
        } else if (response.isSynchronizationGetStatus()) {
            handleSyncGetStatus(response.getEventValue());
        }
    }

    /**
     * Text-valued DCP replies: sub-address Y carries the index that was queried, and the extra
     * argument carries the text.
     */
    private void handleDcpTextReply(MtxCmdResponse response) {
        if (response.isDcpIndexName()) {
            cache.setIndexName(response.getSubAddressY(), response.getExtraArg());
        } else if (response.isDcpPageName()) {
            cache.setPageName(response.getSubAddressY(), response.getExtraArg());
        }
    }

    /**
     * Value DCP replies, shared by set notifications and get/set address replies; the page
     * template is stored as an int, and the others as strings.
     */
    private void handleDcpValueReply(MtxCmdResponse response) {
        if (response.isDcpIndexVal()) {
            cache.setIndexValue(response.getSubAddressY(), response.getExtraArg());
        } else if (response.isDcpPageTemplate()) {
            cache.setPageTemplate(response.getSubAddressY(), response.getExtraArgInt());
        } else if (response.isDcpIndexPrmType()) {
            cache.setIndexParamType(response.getSubAddressY(), response.getExtraArg());
        }
    }

    /**
     * A timer listener callback; it is handled exactly like a dropped connection.
     */
    @Override
    public void onIdleTimeout() {
        onDisconnected();
    }

    /**
     * Returns null when the folder file list is null or empty; otherwise position must lie within
     * the list, since ArrayList.get throws for anything outside it.
     */
    public String getItemTitle(int position) {
        ArrayList<TextHolder> dirList = getPlayerCache().getFolderFiles();
        return (dirList == null || dirList.size() == 0) ? null : dirList.get(position).getTitle();
    }

    /**
     * Doubles each percent sign when escape is true, for example "Hall 50%" becomes "Hall 50%%"; a
     * null name or escape false returns the stored name unchanged.
     */
    public String getEscapedDeviceName(boolean escape) {
        String deviceName = this.deviceName;
        if (!escape || deviceName == null) {
            return deviceName;
        }
        return deviceName.replaceAll("%", "%%");
    }

    public void attachListener(Context context) {
        // The cast throws ClassCastException at attach time if the Context does not implement
        // ParamListener.
        listener = (ParamListener)context;
    }

    //
    // ScpSocketイベントリスナ
    //

    @Override
    public void onReceive(String packet) {
        // A null line is only logged; the watchdog is not poked for it.
        if (packet == null) {
            log.error("line null");
            return;
        }

        // キープアライブ(KEEPALIVE)タイマー更新
        if (watchdogTimer != null) {
            // The poke comes before the empty-line check, so a bare line feed from the device
            // still counts as traffic for watchdogTimer, whose tick calls onDisconnected.
            watchdogTimer.poke();
        }

        // An empty line carries no command, so it stops here after having counted as activity.
        if (packet.length() == 0) {
            log.info("line LF");
            return;
        }

        // Lines that do not parse are logged and dropped without reaching the listener.
        MtxCmdResponse response = MtxCmdResponse.splitArgs(packet);
        if (response == null) {
            log.error("cmdRes null");
            log.error("illegal packet : " + packet);
            return;
        }

        // 切断要求中はRMT Logoutをのぞき受け付けない
        if (cancelRequested) {
            // The first packet after cancelConnection starts a logout, which sets
            // logoutInProgress, and is swallowed. While that logout runs, only the Rmt_Logout
            // reply goes on to normal handling. The run mode retry count is also reset, so a later
            // session starts from zero.
            if (this.logoutInProgress) {
                if (!response.isRmtLogout()) {
                    return;
                }
            } else {
                this.runModeRetries = 0;
                logout();

                log.info("connection canceled.");
                return;
            }
        }

        // Busy errors are only logged, invalid-argument errors get their own callback, and every
        // other error passes the raw line to onScpError.
        if (response.isError()) {
            if (response.isBusySet()) {
                log.info("error set busy : " + packet);
            } else if (response.isInvalidArgumentEvent()) {
                if (this.listener != null) {
                    this.listener.onInvalidArgument();
                }
            } else if (this.listener != null) {
                this.listener.onScpError(packet);
            }
        } else if (response.isNotify()) {
            // Recall start and recall end drive the 10 s timeout; set notifications carry DCP
            // values in the same form as get replies.
            if (response.isSsRecallNotify()) {
                handlePresetRecallStarted();
            } else if (response.isSsCurrentNotify()) {
                handlePresetRecalled();
            } else if (response.isEmergency()) {
                handleEmergency();
            } else if (response.isSetNotify()) {
                handleDcpValueReply(response);
            } else if (response.isEventNotify()) {
                handleEventNotify(response);
            }
        } else if (response.isGetOrSetAddress()) {
            // Any get or set address reply ends the demo mode that handleDcpAliveResult enables
            // for a device whose DCP is not alive.
            cache.clearDemoMode();
            handleDcpValueReply(response);
            // DCPが動作状態かどうか?
            if (response.isGetAddress()) {
                // Alive and exist checks arrive only as get replies; their extra argument is the
                // status code.
                if (response.isDcpAlive()) {
                    handleDcpAliveResult(response.getExtraArg());
                } else if (response.isDcpExist()) {
                    handleDcpExistResult(response.getExtraArg());
                }
            }
        } else if (response.isGetTAddress()) {
            // Text replies come from the buildGett requests for index and page names.
            handleDcpTextReply(response);
            if (response.isDcpPageName()) {
                // Page names are requested for page indexes 0 to 3, so a Dcp_Page_Name reply for index 3
                // is taken as the last page, and the listener is told it can go on.
                if (response.getSubAddressY() + 1 == 4) {
                    // 同期のテンプレート最終ページの受信を受け取った場合
                    log.info("Synchronize final page packet");
                    if (listener != null) {
                        // 次に進む為にリスナーに通知する
                        listener.onSyncFinished();
                    }
                }
            }
        } else if (response.isEventComplete()) {
            handleEventReply(response);

        } else if (response.isSsNumReady()) {
            // Starts the preset download chain that storePreset completes.
            handlePresetCount(response.getSsNumNumber());

        } else if (response.isSsInfoReady()) {
            storePreset(response.getSsInfoNumber(), response.getSsInfoData());

        } else if (response.isDeviceNameInfo()) {
            handleDevName(response.getDevInfoValue());

        } else if (response.isSsCurrentReady()) {
            // Reply to requestSystemStatus; it continues with the Dcp_Alive query.
            handleSsCurrentReply(response.getSsCurrentNumber());
        } else if (response.isSsRecallReady()) {
            // The recall reply needs no action here; progress is followed through the SsRecall and
            // SsCurrent notifications.
            handleNoop();
        // キープアライブ設定応答
        } else if (response.isKeepAliveScpMode()) {
            // These three replies form the handshake after login: encoding, keep-alive, and the
            // parameter-set version check.
            handleKeepAliveResult(response.getScpModeInt());

        } else if (response.isParamSetVerInfo()) {
            handleParamSetVersion(response.getDevInfoValue());

        } else if (response.isEncodingScpMode()) {
            handleEncodingResult(response.getScpModeValue());

        } else if (response.isRunModeStatus()) {
            handleRunModeResult(response.getDevStatusValue());
        }

        // 各ポーリングコマンドの処理後に画面描画に通知する
        if (this.listener != null) {
            // Every parsed packet that survives the cancel filter arrives here, errors included,
            // after its handler has run, so the listener sees the cache already updated.
            this.listener.onPacketReceived(response, packet);
        }
    }

    /**
     * Only the exact reply "caught" counts as success; null or any other text reports failure.
     */
    private void handleAbsoluteTimeResult(String arg) {
        if (arg != null && arg.equals("caught")) {
            if (this.listener != null) {
                this.listener.onDeviceTimeSet(true);
            }
        } else if (this.listener != null) {
            this.listener.onDeviceTimeSet(false);
        }
    }

    /**
     * The first argument true marks the administrator password; only the exact text
     * "AdminPass=changed" counts as success.
     */
    private void handleAdminPassResult(String arg) {
        if (arg != null && arg.equals("AdminPass=changed")) {
            if (this.listener != null) {
                this.listener.onPasswordChanged(true, true);
            }
        } else if (this.listener != null) {
            this.listener.onPasswordChanged(true, false);
        }
    }

    /**
     * "active" reports editor sync; "inactive" turns DCP mode off before asking the listener to
     * resync; null and other values are ignored.
     */
    private void handleSyncSetStatus(String arg) {
        if (arg == null) {
            return;
        } else if (arg.equals("active")) {
            if (listener != null) {
                listener.onEditorSync();
            }
        } else if (arg.equals("inactive")) {
            setDcpMode(false);
            if (listener != null) {
                listener.onSyncRequested();
            }
        }
    }

    /**
     * "inactive" with no listener attached is kept in pendingResync for takePendingResync.
     */
    private void handleSyncGetStatus(String arg) {
        // The "active" reply is reported through onConnectionLost; null and any value other than
        // "active" or "inactive" are ignored.
        if (arg == null) {
            return;
        } else if (arg.equals("active")) {
            if (listener != null) {
                listener.onConnectionLost();
            }
        } else if (arg.equals("inactive")) {
            if (listener != null) {
                listener.onSyncStatusInactive();
            } else {
                pendingResync = true;
            }
        }
    }

    /**
     * The first argument false marks the user password; only "UserPass=changed" counts as success.
     */
    private void handleUserPassResult(String arg) {
        if (arg != null && arg.equals("UserPass=changed")) {
            if (this.listener != null) {
                this.listener.onPasswordChanged(false, true);
            }
        } else if (this.listener != null) {
            this.listener.onPasswordChanged(false, false);
        }
    }

    /**
     * Status "1" starts the 104 DCP queries, whose last page-name reply ends sync. Any other
     * non-null status switches the cache to demo mode and ends sync at once. Null does nothing.
     */
    private void handleDcpAliveResult(String status) {
        log.info("DcpAliveCode : " + status);
        if (status != null && status.equals("1")) {
            sendDcpIndexQueries();
        } else if (status != null && !status.equals("1")) {
            cache.enableDemoMode();
            if (listener != null) {
                listener.onSyncFinished();
            }
        }
    }

    /**
     * Status "1" reports that DCP exists; any other non-null status reports its absence and
     * disconnects; null does nothing.
     */
    private void handleDcpExistResult(String status) {
        log.info("DcpExistCode : " + status);
        if (status != null && status.equals("1")) {
            log.info("passRecvProc ADDRESS_DCP_EXIST check OK");
            if (this.listener != null) {
                log.info("mEnterPasswordNotify.onFinishedDcpExist(false) call");
                this.listener.onDcpExistChecked(true);
            }
        } else if (status != null && !status.equals("1")) {
            if (this.listener != null) {
                log.info("mEnterPasswordNotify.onFinishedDcpExist(false) call");
                this.listener.onDcpExistChecked(false);
            }
            disconnect2();
        }
    }

    /**
     * The value 15000 is the interval requested in handleEncodingResult. Existing timers are
     * stopped before being replaced, so at most one of each runs, and the device name request is
     * the next handshake step.
     */
    private void handleKeepAliveResult(int status) {
        if ( status == 15000 ) {
            log.info("passRecvProc KEEPALIVE check OK");

            // ポーリングタスク(タイマ)終了
            if (this.watchdogTimer != null) {
                this.watchdogTimer.stop();
                this.watchdogTimer = null;
            }

            // ポーリングタスク(タイマ)設定
            this.watchdogTimer = new PollingTimer(this);
            // watchdogTimer's tick calls onDisconnected, and onReceive pokes it on every received
            // line.
            new Thread(this.watchdogTimer).start();

            // The heartbeat sends a bare line terminator through onHeartbeat, which keeps the
            // connection carrying traffic in both directions.
            if (this.heartbeatTimer != null) {
                this.heartbeatTimer.stop();
                this.heartbeatTimer = null;
            }
            this.heartbeatTimer = new HeartbeatTimer(this);
            // heartbeatTimer's timeout sends a bare line terminator to the device.
            new Thread(this.heartbeatTimer).start();

            requestDeviceName();
        } else {
            log.info("passRecvProc KEEPALIVE check NG");
            if (this.listener != null) {
                this.listener.onScpError(null);
            }
        }
    }

    /**
     * Accepts a version line such as "MTX:1.2.0", which sets prefix MTX, major 1, minor 2 and
     * manage 0; a line without a match leaves the four fields as they were.
     */
    private void handleParamSetVersion(String line) {
        log.info("paramsetver : " + line);

        // The leading group is greedy, so "A:B:1.2.3" gives prefix "A:B"; find also accepts the
        // pattern inside a longer line.
        Matcher m = Pattern.compile("(.+):(\\d+)\\.(\\d+)\\.(\\d+)").matcher(line);
        if (m.find() && m.groupCount() == 4) {
            paramPrefix = m.group(1);
            try {
                majorVersion  = Integer.parseInt(m.group(2));
                minorVersion  = Integer.parseInt(m.group(3));
                manageVersion = Integer.parseInt(m.group(4));
            } catch (NumberFormatException e) {
                log.error("paramset NumberFormatException");
                majorVersion  = 0;
                minorVersion  = 0;
                manageVersion = 0;
            }
        }

        log.info("paramset_prefix  : " + paramPrefix);
        log.info("paramset_majorversion  : " + majorVersion);
        log.info("paramset_minorversion  : " + minorVersion);
        log.info("paramset_manageversion : " + manageVersion);

        // The prefix must be exactly "MTX" and the major version at least 1; anything else counts
        // as a protocol error and closes the connection.
        if (paramPrefix == null ||
                !paramPrefix.equals("MTX") ||
                majorVersion <= 0) {
            if (this.listener != null) {
                this.listener.onScpError(null);
            }
            // 不正なデバイスなので切断
            disconnect2();
            return;
        }

        // Version 1.2 and above asks the device for its sync state; 1.1 and below goes straight to
        // the inactive path, as if the device had answered "inactive".
        if (supportsSync()) { // Sync対応バージョンの場合は同期状態を要求
            String request = ScpCommands.buildEvent("MTX:SynchronizationGetStatus");
            log.info("out send(to device) packet:" + request);
            send2(request);
        } else if (listener != null) {
            listener.onSyncStatusInactive();
        }
    }

    private void handleEncodingResult(String line) {
        // Either "utf8" or "ascii" is accepted; null or any other encoding is a protocol error and
        // the connection stays open.
        if (line != null && line.equals("utf8") || line != null && line.equals("ascii") ) {
            log.info("recvScpmodeEncoding ENCODING_UTF8(ASCII) check OK");
            // 15*1000 gives 15000, the exact value handleKeepAliveResult accepts in its reply.
            String request = ScpCommands.buildKeepAlive(15*1000);
            log.info("out send(to device) packet:" + request);
            send2(request);
        } else {
            log.info("recvScpmodeEncoding ENCODING_UTF8(ASCII) check NG");
            if (this.listener != null) {
                this.listener.onScpError(null);
            }
        }
    }

    /**
     * A "normal" run mode ends the handshake; any other value is polled again, with 1 s pauses, up
     * to five times.
     */
    private void handleRunModeResult(String params) {
        if (params.equals("normal")) {
            log.info("recvDevstatusRunmode RUNMODE_NORMAL check OK");
            this.runModeRetries = 0;
            // Once loginUser is cleared, later disconnect2 calls close the socket without a
            // logout. handleEmergency and handlePresetRecalled also fall back to their pending
            // flags from then on.
            this.loginUser = null;
            if (this.listener != null) {
                log.info("onNormalRunmode() call");
                this.listener.onRunModeNormal();
            }
        } else {
            log.info("passRecvProc RUNMODE_NORMAL check NG(" + this.runModeRetries + ") : " + params);
            // Trace: the first non-normal reply sees 0 and retries, and the fifth raises the count
            // to 5; the sixth sees 5 and gives up with onIllegalRunMode and disconnect2.
            if (this.runModeRetries < 5) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                this.runModeRetries++;
                String request = ScpCommands.buildRunModeQuery();
                log.info("out send(to device) packet:" + request);
                send2(request);
                log.info("runmode retry request count : " + this.runModeRetries);
            } else {
                log.error("passRecvProc RUNMODE_NORMAL timeout");
                this.runModeRetries = 0;

                if (this.listener != null) {
                    log.info("mEnterPasswordNotify.onIllegalRunmode() call");

                    this.listener.onIllegalRunMode(params);
                }
                disconnect2();
                return;
            }
        }
    }
    //
    // ScpSocketイベント処理
    //

    private void handleNoop() {

    }

    /**
     * Stores the current preset index, then checks whether DCP is alive, which leads to the DCP
     * query set or to demo mode.
     */
    private void handleSsCurrentReply(int status) {
        // -1 leaves the selected index untouched and sends no DCP query.
        if (status == -1) return;;

        this.cache.setSelectedIndex(status);

        // DCP状態取得
        String request = ScpCommands.buildGet("MTX:Dcp_Alive", "0", "0");
        log.info("out send(to device) packet:" + request);
        send2(request);
    }

    /**
     * Passes loginUser, which is the whole "Login=..." reply text, or null once the run mode check
     * or a logout has cleared it.
     */
    private void handleDevName(String name) {
        log.info("devname : " + name);
        deviceName = name;
        if (this.listener != null) {
            this.listener.onDeviceNameReceived(this.loginUser);
        }
    }

    /**
     * Parses a reply such as "dirname12=Rock|dirname13=Jazz" into the pairs (12, "Rock") and (13,
     * "Jazz") for the listener; pieces that do not match are skipped.
     */
    private void handleDirNames(String arg) {
        if (arg == null) {
            log.error("arg null");
            return;
        }
        // The pipe is escaped because split takes a regular expression; names therefore cannot
        // carry a literal pipe.
        String names[] = arg.split("\\|");

        // One Matcher is reused for every piece through reset, instead of compiling a new one each
        // time.
        Matcher m = Pattern.compile("dirname(\\d+)=(.+)").matcher("");
        for (int i = 0; i < names.length; i++) {
            m.reset(names[i]);

            if (m.find() == true && m.groupCount() == 2) {
                int dirIndex = Integer.valueOf(m.group(1));
                String dirName = m.group(2);

                if (this.listener != null) {
                    this.listener.onDirNameReceived(dirIndex, dirName);
                }
            }
        }
    }

    /**
     * Clears the stored presets, then requests one SsInfo entry for each index from 0 to
     * presetCount - 1. Zero refreshes the listener at once, and a negative count is ignored.
     */
    private void handlePresetCount(int presetCount) {
        if (presetCount < 0) {
            return;
        }

        // Old presets are cleared before any request goes out, so results from an earlier count
        // never mix with the new set.
        this.cache.clearPresets();
        this.expectedPresetCount = presetCount;

        if (presetCount == 0) {
            if (this.listener != null) {
                this.listener.onPresetsReceived();
            }
        } else {
            // One SsInfo request goes out per index; each reply is handled by storePreset.
            for (int i = 0; i < presetCount; i++) {
                String request = ScpCommands.buildSsInfoQuery(i);
                log.info("out send(to device) packet:" + request);
                send2(request);
            }
        }
    }

    /**
     * Same parsing as handleDirNames, with "fileN=" keys; "filename3=a.mp3" reports index 3 and
     * name "a.mp3".
     */
    private void handleFileNames(String arg) {
        if (arg == null) {
            log.error("arg null");
            return;
        }
        String names[] = arg.split("\\|");

        Matcher m = Pattern.compile("filename(\\d+)=(.+)").matcher("");
        for (int i = 0; i < names.length; i++) {
            m.reset(names[i]);
            if (m.find() == true && m.groupCount() == 2) {
                int index = Integer.valueOf(m.group(1));
                String name = m.group(2);

                if (this.listener != null) {
                    this.listener.onFileNameReceived(index, name);
                }
            }
        }
    }

    /**
     * Any media notification turns DCP mode off and refreshes the listener, whether the card was
     * inserted or removed.
     */
    private void handleSdcardStatus(String arg) {
        if (arg == null) {
            log.error("arg null");
            return;
        }

        // メディアステータス(Sd Card)
        if ( arg.equals("sdcard=inserted") ) {
            // Only the exact value "sdcard=inserted" counts as insertion and re-requests player
            // status; any other non-null value is handled as removal.
            requestPlayerStatus();
            cache.resetSdCardStatus();
        } else {
            cache.onSdcardRemoved();
        }

        setDcpMode(false);

        // 画面更新
        if (this.listener != null) {
            this.listener.onMediaStatusChanged();
        }
    }

    /**
     * ログイン時の処理
     */
    private void handleLoginResult(String arg) {
        // A successful login stores the reply text in loginUser, so from then on disconnect2 sends
        // a logout instead of closing the socket directly. Every other reply reports its reason
        // and disconnects.
        if (arg == null) {
            return;
        }

        // If user logged in as administrator or user
        if (arg.equals("Login=administrator") || arg.equals("Login=user")) {
            // Held user name in case of Logout.
            loginUser = arg;

            // SCP mode設定リクエスト
            String request = ScpCommands.buildEncodingSet("utf8");
            // The encoding request is the next handshake step; handleEncodingResult answers it by
            // asking for keep-alive.
            log.info("out send(to device) packet:" + request);
            send2(request);
        } else if (arg.equals("already logged in by administrator")) {
            if (this.listener != null) {
                this.listener.onAlreadyLoggedInByAdmin();
            }
            disconnect2();
        } else if (arg.equals("already logged in by user")) {
            if (this.listener != null) {
                this.listener.onAlreadyLoggedInByUser();
            }

            disconnect2();
        } else {
            // Any reply text not matched above, including a wrong password, counts as a failed
            // login.
            if (this.listener != null) {
                this.listener.onLoginFailed();
            }

            disconnect2();
        }
    }

    /**
     * In DCP mode the new directory is listed as songs; otherwise it is browsed as folders and
     * files.
     */
    private void handleDirectoryChange(String currentDir) {
        if (isDcpMode()) {
            cache.browseSongs(currentDir);
        } else {
            cache.browseDirectory(currentDir);
        }

        if (listener != null) {
            listener.onListRefreshed();
        }
    }

    /**
     * Compares the playing directory before and after the update. Example: if the path was "/a"
     * before and is "/a" after, isSamePath is true; if the old path was null, it stays false.
     */
    private void handleSongChanged(String currentSong) {
        if (currentSong == null) {
            log.error("arg null");
            return;
        }

        String oldPath = cache.getPlayingDirPath();
        cache.updateCurrentSong(currentSong);
        String currentPath = cache.getPlayingDirPath();
        boolean isSamePath = false;
        if (oldPath != null && oldPath.equals(currentPath)) {
            log.info("same path");
            isSamePath = true;
        }

        if (this.listener != null) {
            log.info("onNowPlayingUpdateCurrentSong");
            this.listener.onCurrentSongUpdated(isSamePath);
        }
    }

    private void handlePlayModeChanged(String playMode) {
        if (playMode == null) {
            log.error("arg null");
            return;
        }

        // Null values are dropped above, so the cache only ever receives a real mode string.
        cache.setPlayMode(playMode);

        if (this.listener != null) {
            log.info("onNowPlayingUpdatePlayMode");
            this.listener.onPlayModeUpdated();
        }
    }

    private void handleTransportChanged(String status) {
        if (status == null) {
            log.error("arg null");
            return;
        }

        // The cache is updated before the listener is told, so onPlayStatusChanged can read the
        // new status.
        cache.setPlayStatus(status);

        if (this.listener != null) {
            log.info("onNowPlayingUpdateTransport");
            this.listener.onPlayStatusChanged();
        }
    }

    //
    // Utility
    //

    public void clearListener() {
        // After this, emergency and recall-complete events are held in their pending flags instead
        // of being delivered.
        this.listener = null;
    }

    // 切断検出用状態取得
    public boolean isNoActivity() {
        // Set by onDisconnected when no listener was attached, and cleared by startSession or
        // clearNoActivity.
        return this.noActivity;
    }

    /**
     * True for 1.2 and above, such as 1.5 or 2.0, and false for 1.1 or any 0.x;
     * supportsDeviceControl, supportsSync, supportsRemoteFiles and supportsPlayback use the same
     * test.
     */
    public boolean supportsDcpAccess() {
        return (majorVersion == 1 && minorVersion > 1) || majorVersion > 1;
    }

    // 端末API対応バージョン確認用
    public boolean supportsDeviceControl() {
        return (majorVersion == 1 && minorVersion > 1) || majorVersion > 1;
    }

    public boolean supportsSync() {
        return (majorVersion == 1 && minorVersion > 1) || majorVersion > 1;
    }

    public boolean isOnline() {
        return available;
    }

    public void setOnline(boolean online) {
        available = online;
    }

    /**
     * True only after setDcpMode(true); media changes and an inactive sync state set it back to
     * false.
     */
    public boolean isDcpMode() {
        return dcpMode == 1;
    }

    /**
     * Returns true once per stored emergency and clears the flag, so the caller handles it once.
     */
    public boolean takePendingEmergency() {
        if (this.pendingEmergency) {
            this.pendingEmergency = false;
            return true;
        }
        return false;
    }

    public boolean takePendingResync() {
        if (this.pendingResync) {
            this.pendingResync = false;
            return true;
        }
        return false;
    }

    /**
     * False means nothing was sent; true means the request was handed to a new thread, and its
     * result comes later through onPresetsReceived.
     */
    public boolean requestPresets() {
        if (!supportsDcpAccess()) {
            log.info("not available");
            return false;
        }

        new Thread(new Runnable() {
            public void run() {
                String request = ScpCommands.buildSsNumQuery();
                log.info("out send(to device) packet:" + request);
                send2(request);
            }
        }).start();
        return true;
    }

    public boolean supportsRemoteFiles() {
        return (majorVersion == 1 && minorVersion > 1) || (majorVersion > 1);
    }

    // 端末API対応バージョン確認用
    public boolean supportsPlayback() {
        return (majorVersion == 1 && minorVersion > 1) || majorVersion > 1;
    }

    /**
     * Gives each fragment this same shared instance.
     */
    public void attachFragments(ArrayList<ControllerFragment> fragments) {
        for (ControllerFragment fragment : fragments) {
            fragment.setDevice(this);
        }
    }

    /**
     * Resets the session flags and the cache, then connects. The version fields, loginUser and the
     * listener are left as they were.
     */
    public void startSession(String address, String deviceName) {
        noActivity = false;
        sessionStarted = false;
        dcpMode = 0;
        socketErrorNotified = false;

        this.deviceName = deviceName;

        this.cancelRequested = false;     // 切断要求中フラグ
        this.logoutInProgress = false;    // 切断要求中フラグ

        if (this.cache != null) {
            this.cache.reset();
        }

        int TIME_OUT = 5000;
        // The connection outcome arrives through onConnected or onDisconnected.
        super.connect(address, TIME_OUT);
    }

    /**
     * Marks the session ready for isReady and starts the cache afresh with the given storage
     * paths.
     */
    public void attachArtistList(
            String bmpStorageDir, String artistsPath,
            String albumsPath, String tracksPath) {
        sessionStarted = true;
        dcpMode = 0;

        this.cache.reset();
        this.cache.initialize(
                bmpStorageDir, artistsPath,
                albumsPath, tracksPath);
    }

    /**
     * Numeric items use buildGet and their replies go to handleDcpValueReply; name items use
     * buildGett, whose replies arrive on the isGetTAddress branch of onReceive.
     */
    private String buildDcpIndexValue(int index) {
        return ScpCommands.buildGet("MTX:Dcp_Index_Val", "0", String.valueOf(index));
    }
    private String buildDcpIndexParamType(int index) { return ScpCommands.buildGet("MTX:Dcp_Index_PrmType", "0", String.valueOf(index)); }
    private String buildDcpIndexName(int index) { return ScpCommands.buildGett( "MTX:Dcp_Index_Name", "0", String.valueOf(index)); }

    private String buildDcpPageTemplate(int index) {
        return ScpCommands.buildGet("MTX:Dcp_Page_Template", "0", String.valueOf(index));
    }

    private String buildDcpPageName(int index) {
        return ScpCommands.buildGett("MTX:Dcp_Page_Name", "0", String.valueOf(index));
    }

    /**
     * Maps 1 to stop, 2 to play, 3 to pause, 4 to prev and 5 to next; any other value sends stop.
     */
    private String buildTransportCommand(int operation) {
        switch(operation) {
            case 1:
                return ScpCommands.buildEvent("MTX:AudioPlayerTransport", "operation=stop");
            case 2:
                return ScpCommands.buildEvent("MTX:AudioPlayerTransport", "operation=play");
            case 3:
                return ScpCommands.buildEvent("MTX:AudioPlayerTransport", "operation=pause");
            case 4:
                return ScpCommands.buildEvent("MTX:AudioPlayerTransport", "operation=prev");
            case 5:
                return ScpCommands.buildEvent("MTX:AudioPlayerTransport", "operation=next");
            default:
                return ScpCommands.buildEvent("MTX:AudioPlayerTransport", "operation=stop");
        }
    }

    /**
     * Maps 2 to repeat one, 3 to all, 4 to repeat all and 5 to shuffle; 1 and any other value send
     * one.
     */
    private String buildPlayModeCommand(int playMode) {
        switch(playMode) {
            case 2:
                return ScpCommands.buildEvent("MTX:AudioPlayerSetPlayMode", "playmode=repeat one");
            case 3:
                return ScpCommands.buildEvent("MTX:AudioPlayerSetPlayMode", "playmode=all");
            case 4:
                return ScpCommands.buildEvent("MTX:AudioPlayerSetPlayMode", "playmode=repeat all");
            case 5:
                return ScpCommands.buildEvent("MTX:AudioPlayerSetPlayMode", "playmode=shuffle");
            default:
                return ScpCommands.buildEvent("MTX:AudioPlayerSetPlayMode", "playmode=one");
        }
    }

    public boolean isReady() {
        return sessionStarted;
    }

    /**
     * Both kinds send the current and new password joined by one space, for example "old new"; the
     * reply is handled by handleAdminPassResult or handleUserPassResult.
     */
    public void changePassword(final String current, final String newPassword, final boolean isAdmin) {
        new Thread(new Runnable() {
            public void run() {
                String value;
                String command;
                if (isAdmin) {
                    // Administrator Password
                    value = current + " " + newPassword;
                    command = "MTX:Rmt_ChgAdminPass";
                } else {
                    // User Password
                    value = current + " " + newPassword;
                    command = "MTX:Rmt_ChgUserPass";
                }
                String request = ScpCommands.buildEvent(command, value);
                // Only the command name is logged, so the passwords stay out of the log.
                log.info("out send(to device) packet:event " + command);
                send2(request);
            }
        }).start();
    }

    /**
     * Returns the live cache object, so changes the handlers make are visible to holders of this
     * reference.
     */
    public DeviceState getPlayerCache() {
        return cache;
    }

    //
    // Commands to control the device
    //

    public void requestFileRange(int targetIndex, int distance) {
        // A null dirList makes targetIndex and the window plain song-list indexes.
        requestDirAndFileRanges(targetIndex, distance,
                null, getPlayerCache().getSongList());
    }

    public void requestDirRange(int targetIndex, int distance) {
        // Here positions count the sub-directories first and then the folder's files.
        requestDirAndFileRanges(targetIndex, distance,
                getPlayerCache().getFolderSubDirs(), getPlayerCache().getFolderFiles());
    }

    // RunMode問い合わせ
    public void requestRunMode() {
        // The reply goes to handleRunModeResult, which retries on its own when the mode is not
        // normal.
        String request = ScpCommands.buildRunModeQuery();
        log.info("out send(to device) packet:" + request);
        send2(request);
    }

    public void cancelConnection() {
        // 切断実行
        this.cancelRequested = true;
        // Setting socketErrorNotified stops a later onDisconnected from reporting the loss or
        // starting a second logout.
        this.socketErrorNotified = true;
        // With cancelRequested set, the next packet onReceive receives either starts a logout or
        // is dropped.
        disconnect2();
    }

    /**
     * Logged in means a logout request first, which ends in disconnect; otherwise the socket is
     * closed directly.
     */
    public void disconnect2() {
        if (loginUser == null) {
            disconnect();
        } else {
            logout();
        }
    }

    public void recallPreset(final int dcpIndex) {
        new Thread(new Runnable() {
            public void run() {
                // The reply needs no handling; the recall's progress is followed through the
                // SsRecall and SsCurrent notifications.
                String request = ScpCommands.buildSsRecall(dcpIndex);
                log.info("out send(to device) packet:" + request);
                send2(request);
            }
        }).start();
    }

    // RMTログイン要求
    public void login(String password) {
        String request = ScpCommands.buildEvent("MTX:Rmt_Login", password);
        // The log line leaves out the password argument.
        log.info("out send(to device) packet:event MTX:Rmt_Login");
        send2(request);
    }

    public void requestDeviceName() {
        String request = ScpCommands.buildDeviceNameQuery();
        log.info("out send(to device) packet:" + request);
        send2(request);
    }

    public void requestSystemStatus() {
        // Its reply goes to handleSsCurrentReply, which stores the selected preset and queries
        // Dcp_Alive.
        String request = ScpCommands.buildSsCurrentQuery();
        log.info("out send(to device) packet:" + request);
        send2(request);
    }

    public void logout() {
        // loginUser is cleared before the thread starts, so the disconnect2 calls inside it close
        // the socket instead of starting another logout.
        this.logoutInProgress = true;
        this.loginUser = null;

        // ポーリングタスク(タイマ)終了
        if (this.heartbeatTimer != null) {
            this.heartbeatTimer.stop();
            this.heartbeatTimer = null;
        }
        if (this.watchdogTimer != null) {
            this.watchdogTimer.stop();
            this.watchdogTimer = null;
        }

        new Thread(new Runnable() {
            public void run() {
                final String request = ScpCommands.buildEvent("MTX:Rmt_Logout");
                log.info("out send(to device) packet:" + request);
                // A failed send closes the socket at once.
                if (!send2(request)) {
                    log.info("DisConnect syncLogout send failed");
                    disconnect2();
                } else {
                    // レスポンスが返ってくるまで少し待つ
                    try {
                        // Gives the logout reply 100 ms; if it arrives, handleLogoutResponse
                        // closes the socket through disconnect2.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // レスポンスが返ってこない場合は、切断処理実行
                    if (socket != null) {
                        // The inherited socket field still being set after the wait means no reply
                        // closed it, so the socket is closed here.
                        log.info("DisConnect syncLogout response not received");
                        disconnect2();
                    }
                }

                // logoutInProgress is cleared only after this thread is done. Until then
                // onReceive drops everything but the logout reply while a cancel is pending.
                logoutInProgress = false;    // 切断要求中フラグ
            }
        }).start();
    }

    public void requestParamSetVersion() {
        // Its reply goes to handleParamSetVersion, which rejects devices that are not MTX with
        // version 1 or above.
        String request = ScpCommands.buildParamSetVerQuery();
        log.info("out send(to device) packet:" + request);
        send2(request);
    }

    public void requestPlayerStatus() {
        // Devices below version 1.2 get no request, and nothing is reported back.
        if (!supportsPlayback()) {
            log.info("not available");
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                String request;

                // 現在再生中のファイル・フォルダ情報取得
                request = ScpCommands.buildEvent("MTX:AudioPlayerGetCurrentSong");
                log.info("send packet:" + request);
                send2(request);
                // 再生モード取得
                request = ScpCommands.buildEvent("MTX:AudioPlayerGetPlayMode");
                log.info("send packet:" + request);
                send2(request);
                // 再生状態取得
                request = ScpCommands.buildEvent("MTX:AudioPlayerGetStatus");
                log.info("send packet:" + request);
                send2(request);
                //
                // 現在のディレクトリ設定
                //
                request = ScpCommands.buildEvent("MTX:AudioPlayerSetCurrentDir", "dirpath=0");
                log.info("send packet:" + request);
                send2(request);
            }
        }).start();
    }

    public void requestDcpExist() {
        // Its reply goes to handleDcpExistResult, which disconnects when DCP is absent.
        String request = ScpCommands.buildGet("MTX:Dcp_Exist", "0", "0");
        log.info("out send(to device) packet:" + request);
        send2(request);
    }

    //
    // Events from remote
    //

    @Override
    public void onConnected() {
        // Only logs and notifies; login is started separately through login.
        if (this.listener != null) {
            log.info("mDGNotify.onSocketConnected() call");
            this.listener.onSocketConnected();
        }
    }

    @Override
    public void onDisconnected() {
        // Reports the socket error at most once per session; startSession clears the flag. With no
        // listener attached, noActivity is set instead, so it can be read later through
        // isNoActivity. Both the watchdogTimer tick and the recall timeout timer arrive here.
        if (socketErrorNotified == false) {
            //  通信元に通知&キープアライブタイマーイベントを停止
            if (this.listener != null) {
                log.info("mDGNotify.onSocketError() call");
                socketErrorNotified = true;
                this.listener.onConnectionLost();
            }

            // Still false here only when no listener was attached.
            if (socketErrorNotified == false) {
                log.info("no activity notify");
                this.noActivity = true;
            }
            socketErrorNotified = true;

            // logout also stops both keep-alive timers, so no further ticks arrive for this
            // session.
            logout();
        }
    }

    @Override
    public void onHeartbeat() {
        // LF送信
        send2(ScpCommands.lineTerminator());
    }

    //
    // Commands to control player
    //

    public void clearPasswords(String password) {
        // First step of the chain: the password is kept so that the Rmt_ClrAdminPass reply can
        // send Rmt_ClrUserPass with it.
        this.adminPassword = password;
        String request = ScpCommands.buildEvent("MTX:Rmt_ClrAdminPass", this.adminPassword);
        log.info("out send(to device) packet:event MTX:Rmt_ClrAdminPass");
        send2(request);
    }

    /**
     * Stores 1 for true and 0 for false; isDcpMode reads it back.
     */
    public void setDcpMode(boolean enabled) {
        if (enabled) {
            dcpMode = 1;
        } else {
            dcpMode = 0;
        }
    }

    /**
     * Values map through buildPlayModeCommand, so unknown values send "playmode=one".
     */
    public void sendPlayMode(final int playMode) {
        new Thread(new Runnable() {
            public void run() {
                String command = buildPlayModeCommand(playMode);
                log.info("send packet:" + command);
                send2(command);
            }
        }).start();
    }

    /**
     * Values map through buildTransportCommand, so unknown values send stop.
     */
    public void sendTransport(final int operation) {
        new Thread(new Runnable() {
            public void run() {
                String command = buildTransportCommand(operation);
                log.info("send packet:" + command);
                send2(command);
            }
        }).start();
    }

    public void playSong(final int index2) {
        new Thread(new Runnable() {
            public void run() {
                // Uses the playing directory path from the cache, then sends play; both go from
                // one thread, so they are sent in that order.
                String request = ScpCommands.buildEvent("MTX:AudioPlayerSetCurrentSong",
                        "dirpath=" + getPlayerCache().getPlayingDirPath() +
                                "|fileindex=" + index2);
                log.info("send packet:" + request);
                send2(request);
                request = buildTransportCommand(2);
                log.info("send packet:" + request);
                send2(request);
            }
        }).start();
    }

    // 停止 → 曲選択 → 再生モード設定 → 再生
    public void playSongWithMode(final int fileIndex, final int playMode) {
        new Thread(new Runnable() {
            public void run() {
                // Uses the selected directory path, not the playing one, and sends stop, song,
                // mode and play in that order from one thread.
                String request = buildTransportCommand(1);
                log.info("send packet:" + request);
                send2(request);
                request = ScpCommands.buildEvent("MTX:AudioPlayerSetCurrentSong",
                        "dirpath=" + getPlayerCache().getSelectedDirPath() +
                                "|fileindex=" + fileIndex);
                log.info("send packet:" + request);
                send2(request);
                request = buildPlayModeCommand(playMode);
                log.info("send packet:" + request);
                send2(request);
                request = buildTransportCommand(2);
                log.info("send packet:" + request);
                send2(request);
            }
        }).start();
    }

    public void setCurrentDir(final String path) {
        new Thread(new Runnable() {
            public void run() {
                // The reply goes to handleDirectoryChange, which rebuilds the cached list and
                // calls onListRefreshed.
                String request = ScpCommands.buildEvent("MTX:AudioPlayerSetCurrentDir", "dirpath=" + path);
                log.info("out send(to device) packet:" + request);
                send2(request);
            }
        }).start();
    }

    public void clearNoActivity() {
        // Lets the caller acknowledge a loss that was recorded while no listener was attached.
        this.noActivity = false;
    }

    public void setAbsoluteTime(final String currentTime) {
        new Thread(new Runnable() {
            public void run() {
                // The reply is handled by handleAbsoluteTimeResult, which reports success only for
                // "caught".
                String request = ScpCommands.buildEvent("MTX:AbsoluteTime", currentTime);
                log.info("out send(to device) packet:" + request);
                send2(request);
            }
        }).start();
    }

    /**
     * A window over one index space in which directories take 0 to listSize-1 and files follow.
     * Each accessor returns -1 when its part of the window is empty.
     */
    private static class IndexRange {
        private int start;
        private int end;
        private int listSize;
        private int fileCount;

        IndexRange(int index, int distance, int dirCount, int songCount) {
            // Example: index 20 with distance 10 gives start 10 and end 39, which is distance
            // entries before the index and 2*distance entries from it on.
            start = index - distance;
            end = index + distance * 2 - 1;
            listSize = dirCount;
            fileCount = songCount;
        }

        public int clampedEnd() {

            int modulo10End = -1;
            if (hasDirs()) {
                // Caps the end at the last directory; with end 39 and 25 dirs it gives 24.
                modulo10End = end < listSize ? end : listSize - 1;
            }
            return modulo10End;
        }

        public int clampedStart() {
            int modulo10Start = -1;
            if (hasDirs()) {
                // Negative starts are raised to 0; start -5 gives 0.
                modulo10Start = start < 0 ? 0 : start;
            }
            return modulo10Start;
        }

        public int fileEndIndex() {
            int value = -1;
            if (hasFiles()) {
                // 10個区切りの終了位置
                final int range = end - listSize;
                // When the window reaches past the last file, the end is capped at fileCount-1;
                // end 70 with 25 dirs and 40 files gives 39.
                value = end >= (listSize + fileCount) ? fileCount - 1 : range;
            }
            return value;
        }

        public int fileStartIndex() {
            int value = -1;
            if (hasFiles()) {
                // 10個区切りの開始位置
                final int range = start - listSize;
                // A window starting among the directories begins at file 0; start 30 with 25 dirs
                // gives file 5.
                value = start < listSize ? 0 : range;
            }
            return value;
        }

        /**
         * The window touches directories when it starts before listSize, and touches files when it
         * ends at or past listSize.
         */
        public boolean hasDirs() { return start < listSize; }
        public boolean hasFiles() { return end >= listSize; }
    }
}
