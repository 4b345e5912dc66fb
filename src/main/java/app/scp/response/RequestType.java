/*
 * Fifteen constants; several, such as GETT and SSRECALL, are upper-cased forms of command words
 * that ScpCommands builds.
 */
package app.scp.response;

public enum RequestType {
    NONE,
    DEVSTATUS,
    DEVMODE,
    SCPMODE,
    GET,
    GETN,
    GETT,
    SET,
    SETN,
    SETT,
    SETR,
    MTRSTART,
    MTRSTOP,
    SSCURRENT,
    SSRECALL,
}
