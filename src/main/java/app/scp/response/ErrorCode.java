/*
 * Fifteen name-only constants with NONE first, which gives NONE ordinal zero.
 */
package app.scp.response;

public enum ErrorCode {
    NONE,
    UNKNOWNCOMMAND,
    WRONGFORMAT,
    INVALIDARGUMENT,
    UNKNOWNADDRESS,
    UNKNOWNEVENTID,
    TOOLONGCOMMAND,
    ACCESSDENIED,
    BUSY,
    READONLY,
    NOPERMISSION,
    OVERLOAD,
    OVERFLOW,
    TOOMANYFILTERS,
    INTERNALERROR
}
