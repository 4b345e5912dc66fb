/*
 * Parses a response string into the fields inherited from ScpCmdResponse and classifies the result
 * by comparing those fields with fixed "MTX:" names. splitArgs builds instances and returns either
 * a parsed object or null. The Dcp predicates test addrParam.address, and the rest test
 * event.eventName, each against one exact, case-sensitive string. The strings all differ, so at
 * most one predicate in each group is true for a given response, and callers can chain them in an
 * if/else ladder.
 */
package com.dalratix.pa.wirelessdcp;

import app.scp.response.ScpCmdResponse;
import app.scp.log.Logger;

public class MtxCmdResponse extends ScpCmdResponse {

    private static Logger log2 = new Logger("MtxCmdResponse", true);

    /**
     * Package-private, so code outside this package gets instances from splitArgs.
     */
    MtxCmdResponse() {

    }

    /**
     * Returns null, logging the cause, both for null input and when parseResponse reports failure.
     * Callers must check for null before calling any predicate.
     */
    public static MtxCmdResponse splitArgs(String response) {
        if (response == null) {
            log2.error("packet = null");
            return null;
        }
        MtxCmdResponse c = new MtxCmdResponse();
        // A false result discards c instead of returning a partly parsed object.
        if (c.parseResponse(response)) return c;
        log2.error("parse failed");
        return null;
    }

    /**
     * Address predicates return false when addrParam or its address is null. Otherwise they are
     * true only on an exact match, such as "MTX:Dcp_Alive".
     */
    public boolean isDcpAlive() {
        if (this.addrParam != null && this.addrParam.address != null) {
            return this.addrParam.address.equals("MTX:Dcp_Alive");
        }
        return false;
    }

    public boolean isDcpExist() {
        if (this.addrParam != null && this.addrParam.address != null) {
            return this.addrParam.address.equals("MTX:Dcp_Exist");
        }
        return false;
    }

    public boolean isDcpIndexName() {
        if (this.addrParam != null && this.addrParam.address != null) {
            return this.addrParam.address.equals("MTX:Dcp_Index_Name");
        }
        return false;
    }

    public boolean isDcpIndexPrmType() {
        if (this.addrParam != null && this.addrParam.address != null) {
            return this.addrParam.address.equals("MTX:Dcp_Index_PrmType");
        }
        return false;
    }

    public boolean isDcpIndexVal() {
        if (this.addrParam != null && this.addrParam.address != null) {
            return this.addrParam.address.equals("MTX:Dcp_Index_Val");
        }
        return false;
    }

    public boolean isDcpPageName() {
        if (this.addrParam != null && this.addrParam.address != null) {
            return this.addrParam.address.equals("MTX:Dcp_Page_Name");
        }
        return false;
    }

    public boolean isDcpPageTemplate() {
        if (this.addrParam != null && this.addrParam.address != null) {
            return this.addrParam.address.equals("MTX:Dcp_Page_Template");
        }
        return false;
    }

    /**
     * Event predicates guard only against a null event and then read eventName directly. An event
     * named "MTX:AbsoluteTime" makes only this predicate true.
     */
    public boolean isAbsoluteTime() {

        if (this.event != null && this.event.eventName.equals("MTX:AbsoluteTime")) {
            return true;
        }
        return false;
    }

    public boolean isMedia() {
        if (this.event != null && this.event.eventName.equals("MTX:Media")) {
            return true;
        }
        return false;
    }

    /**
     * The four Rmt password predicates differ only in their strings. Chg or Clr combined with
     * Admin or User gives four separate names, each matching only its own event.
     */
    public boolean isRmtChgAdminPass() {
        if (this.event != null && this.event.eventName.equals("MTX:Rmt_ChgAdminPass")) {
            return true;
        }
        return false;
    }

    public boolean isRmtChgUserPass() {
        if (this.event != null && this.event.eventName.equals("MTX:Rmt_ChgUserPass")) {
            return true;
        }
        return false;
    }

    public boolean isRmtClrAdminPass() {
        if (this.event != null && this.event.eventName.equals("MTX:Rmt_ClrAdminPass")) {
            return true;
        }
        return false;
    }

    public boolean isRmtClrUserPass() {
        if (this.event != null && this.event.eventName.equals("MTX:Rmt_ClrUserPass")) {
            return true;
        }
        return false;
    }

    /**
     * Login and logout are separate event names, so a logout event returns false here.
     */
    public boolean isRmtLogin() {
        if (this.event != null && this.event.eventName.equals("MTX:Rmt_Login")) {
            return true;
        }
        return false;
    }

    public boolean isRmtLogout() {
        if (this.event != null && this.event.eventName.equals("MTX:Rmt_Logout")) {
            return true;
        }
        return false;
    }

    /**
     * AudioPlayer predicates come in Get and Set names. For example, "MTX:AudioPlayerGetPlayMode"
     * matches isAudioPlayerGetPlayMode but not isAudioPlayerSetPlayMode.
     */
    public boolean isAudioPlayerGetCurrentSong() {
        if (this.event != null && this.event.eventName.equals("MTX:AudioPlayerGetCurrentSong")) {
            return true;
        }
        return false;
    }

    public boolean isAudioPlayerGetDirNameList() {
        if (this.event != null && this.event.eventName.equals("MTX:AudioPlayerGetDirNameList")) {
            return true;
        }
        return false;
    }

    public boolean isAudioPlayerGetFileNameList() {
        if (this.event != null && this.event.eventName.equals("MTX:AudioPlayerGetFileNameList")) {
            return true;
        }
        return false;
    }

    public boolean isAudioPlayerGetPlayMode() {
        if (this.event != null && this.event.eventName.equals("MTX:AudioPlayerGetPlayMode")) {
            return true;
        }
        return false;
    }

    public boolean isAudioPlayerGetStatus() {
        if (this.event != null && this.event.eventName.equals("MTX:AudioPlayerGetStatus")) {
            return true;
        }
        return false;
    }

    public boolean isAudioPlayerSetCurrentDir() {
        if (this.event != null && this.event.eventName.equals("MTX:AudioPlayerSetCurrentDir")) {
            return true;
        }
        return false;
    }

    public boolean isAudioPlayerSetCurrentSong() {
        if (this.event != null && this.event.eventName.equals("MTX:AudioPlayerSetCurrentSong")) {
            return true;
        }
        return false;
    }

    public boolean isAudioPlayerSetPlayMode() {
        if (this.event != null && this.event.eventName.equals("MTX:AudioPlayerSetPlayMode")) {
            return true;
        }
        return false;
    }

    /**
     * Transport has no Get or Set prefix and matches only "MTX:AudioPlayerTransport".
     */
    public boolean isAudioPlayerTransport() {
        if (this.event != null && this.event.eventName.equals("MTX:AudioPlayerTransport")) {
            return true;
        }
        return false;
    }

    /**
     * Synchronization status also has Get and Set forms, each tested against its own name.
     */
    public boolean isSynchronizationGetStatus() {
        if (this.event != null && this.event.eventName.equals("MTX:SynchronizationGetStatus")) {
            return true;
        }
        return false;
    }

    public boolean isSynchronizationSetStatus() {
        if (this.event != null && this.event.eventName.equals("MTX:SynchronizationSetStatus")) {
            return true;
        }
        return false;
    }

}
