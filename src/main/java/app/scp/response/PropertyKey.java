/*
 * Twenty-six name-only constants; DEVICEID, SERIALNO, DEVICENAME, PRODUCTNAME and PARAMSETVER are,
 * upper-cased, the devinfo keys that ScpCommands builds.
 */
package app.scp.response;

public enum PropertyKey {
    NONE,
    PROTOCOLVER,
    PARAMSETVER,
    VERSION,
    VERSIONA,
    VERSIONB,
    VERSIONC,
    VERSIOND,
    VERSIONE,
    PRODUCTNAME,
    MANUFACTURER,
    SERIALNO,
    CATEGORY,
    DEVICEID,
    DEVICENAME,
    DESCRIPTION,
    INPUTPORT,
    OUTPUTPORT,
    INPUTCH,
    MIXBUS,
    MATRIXBUS,
    MYSLOT,
    PCSLOT,
    HCSLOT,
    GPI,
    GPO
}
