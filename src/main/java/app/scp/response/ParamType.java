/*
 * Five name-only constants, NONE first, with no fields or methods.
 */
package app.scp.response;

public enum  ParamType {
    NONE,
    ENCODING,
    VALUETYPE,
    RESOLUTION,
    KEEPALIVE
}
