/*
 * Ten name-only constants, with NONE as the first value.
 */
package app.scp.response;

public enum InfoType {
    NONE,
    DEVINFO,
    PRMNUM,
    PRMINFO,
    MTRNUM,
    MTRINFO,
    SSNUM,
    SSINFO,
    SSUPDATE,
    EVENT
}
