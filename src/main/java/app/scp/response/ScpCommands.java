/*
 * Static builders for newline-terminated text commands. Each one joins a command word and its
 * arguments with single spaces and ends with the same "\n" that lineTerminator returns. Builders
 * that take strings return null when a required string is null. Otherwise they insert arguments
 * exactly as given, so buildKeepAlive(5000) yields "scpmode keepalive 5000\n".
 */
package app.scp.response;

public class ScpCommands {

    public static String buildDeviceIdQuery(){

        return String.format("%s %s\n", "devinfo", "deviceid");
    }

    public static String lineTerminator(){
        return "\n";
    }

    public static String buildSerialNoQuery(){
        return String.format("%s %s\n", "devinfo", "serialno");
    }

    public static String buildRunModeQuery(){

        return String.format("%s %s\n", "devstatus", "runmode");

    }

    public static String buildKeepAlive(int keepalive){
        return String.format("%s %s %d\n", "scpmode", "keepalive", keepalive);
    }

    public static String buildEvent(String eventName){

        return buildEvent(eventName, null);
    }

    /**
     * A null eventName gives null. eventData is wrapped in double quotes with no escaping, and
     * null data is sent as an empty quoted pair, so buildEvent("x") gives event x "" followed by a
     * newline.
     */
    public static String buildEvent(String eventName, String eventData){

        if ( null == eventName ){
            return null;
        }

        String quoted = eventData;

        if ( null == quoted ){
            return String.format("%s %s %s\n", "event", eventName, "\"\"");
        }
        quoted = "\"" + quoted + "\"";
        return String.format("%s %s %s\n", "event", eventName, quoted);
    }

    /**
     * All three parts are required: a null in any of them returns null rather than a partial
     * command, and send2 rejects a null value.
     */
    public static String buildGet(String address, String subAddressX, String subAddressY) {
        if (null == address || null == subAddressX || null == subAddressY) {
            return null;
        }
        return String.format("%s %s %s %s\n", "get", address, subAddressX, subAddressY);
    }

    public static String buildDeviceNameQuery() {
        return String.format("%s %s\n", "devinfo", "devicename");
    }

    public static String buildProductNameQuery() {
        return String.format("%s %s\n", "devinfo", "productname");
    }

    public static String buildParamSetVerQuery() {
        return String.format("%s %s\n", "devinfo", "paramsetver");
    }

    public static String buildEncodingSet(final String encodingType) {
        if (encodingType == null) {
            return null;
        }
        return String.format("%s %s %s\n", "scpmode", "encoding", encodingType);
    }


    public static String buildGett(String address, String subAddressX, String subAddressY) {
        if (null == address || null == subAddressX || null == subAddressY) {
            return null;
        }
        return String.format("%s %s %s %s\n", "gett", address, subAddressX, subAddressY);
    }

    public static String buildSsNumQuery() {
        return String.format("%s\n", "ssnum");
    }

    /**
     * index is written in decimal with no range check, so buildSsInfoQuery(3) gives "ssinfo 3\n";
     * buildSsRecall formats its number the same way.
     */
    public static String buildSsInfoQuery(int index) {
        return String.format("%s %d\n", "ssinfo", index);
    }

    public static String buildSsRecall(int recall) {
        return String.format("%s %d\n", "ssrecall", recall);
    }

    public static String buildSsCurrentQuery() {
        return String.format("%s\n", "sscurrent");
    }

}
