/*
 * Eight name-only constants, with NONE as the first value.
 */
package app.scp.response;

public enum CommandCategory {
    NONE,
    DEVSTATUS,
    SET,
    SETN,
    MTR,
    SSRECALL,
    SSCURRENT,
    EVENT
}
