/*
 * Five name-only constants; NONE comes first and EMPTY last.
 */
package app.scp.response;

public enum  OwnerType {
    NONE,
    PREINST,
    USER,
    RESERVE,
    EMPTY

}
