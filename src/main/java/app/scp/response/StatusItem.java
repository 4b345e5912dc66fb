/*
 * Seven name-only constants; RUNMODE is the upper-cased devstatus item that ScpCommands queries.
 */
package app.scp.response;

public enum StatusItem {
    NONE,
    RUNMODE,
    ERROR,
    FS,
    LOCKSTATUS,
    POWER1,
    POWER2
}
