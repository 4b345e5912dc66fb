/*
 * Five name-only constants, with NONE as the first value.
 */
package app.scp.response;

public enum ResultCode {
    NONE,
    OK,
    OKM,
    ERROR,
    NOTIFY
}
