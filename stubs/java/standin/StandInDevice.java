/*
 * STAND-IN DEVICE: a plain stand-in for the networked audio device that the app controls. It is not
 * the device and not part of the app; tests start it in-process and people run it from a console.
 *
 * It listens on TCP port 49280 (the port app.scp.response.ScpSocket uses), answers each line the app
 * sends in the reply format app.scp.response.ScpCmdResponse parses, keeps the device's state (PINs,
 * login, DCP pages, presets, media card, player, clock), reads its device data from a properties
 * file (stubs/device.properties), plays a media card from a folder (stubs/media) and can announce
 * itself over mDNS (jmdns, _ypa-scp._tcp.local.) on its own address only. Every reply is computed
 * from that state and the request.
 *
 * Console (stdin) and API: emergency, normal, media removed|inserted, recall N, sync active|inactive,
 * set I V, drop, status, quit.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class StandInDevice {

    public static final int PORT = 49280;
    public static final String SERVICE_TYPE = "_ypa-scp._tcp.local.";
    /** Parameter type codes as PageInfoTemplate names them (code = position). */
    static final List<String> PRM_TYPES = Arrays.asList("any", "fader", "latchsw", "unLatch", "list", "knob", "none");
    static final List<String> PLAY_MODES = Arrays.asList("one", "repeat one", "all", "repeat all", "shuffle");
    static final String CLOCK_FORMAT = "yyyy/MM/dd HH:mm:ss";

    // device data (from the data file)
    private String deviceName, productName, serialNo, deviceId, paramSetVer, mac;
    private String adminPin, userPin, runMode;
    private String dcpExist, dcpAlive;
    private final int[] templates = new int[4];
    private final String[] pageNames = new String[4];
    private final String[] indexNames = new String[32];
    private final String[] indexValues = new String[32];
    private final int[] indexTypes = new int[32];
    private final List<String[]> presets = new ArrayList<>();   // {owner, title, comment}
    private int currentPreset;

    // media card and player
    private final File mediaRoot;
    private boolean mediaInserted = true;
    private String songPath = null;       // "0/1": root, then folder indexes; null = no song set
    private int songIndex = -1;
    private String playStatus = "stop";
    private String playMode = "one";

    // clock and editor sync
    private long clockOffset = 0;
    private String clockSet = null;
    private boolean editorSync = false;

    private final String address;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private Thread acceptThread;
    private JmDNS jmdns;
    private volatile boolean verbose = false;

    private StandInDevice(String address, File dataFile, File mediaRoot) throws IOException {
        this.address = address;
        this.mediaRoot = mediaRoot;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        deviceName = p.getProperty("devicename", "Stand-in");
        productName = p.getProperty("productname", "MTX-SI");
        serialNo = p.getProperty("serialno", "SI000000");
        deviceId = p.getProperty("deviceid", "001");
        paramSetVer = p.getProperty("paramsetver", "MTX:1.3.0");
        mac = p.getProperty("mac", "02:00:00:00:00:00");
        adminPin = p.getProperty("pin.admin", "");
        userPin = p.getProperty("pin.user", "");
        runMode = p.getProperty("runmode", "normal");
        dcpExist = p.getProperty("dcp.exist", "1");
        dcpAlive = p.getProperty("dcp.alive", "1");
        for (int i = 0; i < 4; i++) {
            String[] f = fields(p.getProperty("page." + i, "4|"), 2);
            templates[i] = Integer.parseInt(f[0].trim());
            pageNames[i] = f[1];
        }
        for (int i = 0; i < 32; i++) {
            String[] f = fields(p.getProperty("index." + i, "none|0|"), 3);
            String t = f[0].trim();
            indexTypes[i] = t.matches("\\d") ? Integer.parseInt(t) : PRM_TYPES.indexOf(t);
            if (indexTypes[i] < 0) throw new IOException("unknown parameter type: index." + i + "=" + t);
            indexValues[i] = f[1].trim();
            indexNames[i] = f[2];
        }
        for (int i = 0; p.getProperty("preset." + i) != null; i++) {
            presets.add(fields(p.getProperty("preset." + i), 3));
        }
        currentPreset = Integer.parseInt(p.getProperty("preset.current", "0").trim());
        songPath = p.getProperty("player.dirpath");
        songIndex = Integer.parseInt(p.getProperty("player.fileindex", "-1").trim());
        if (songPath == null || songFile(songPath, songIndex) == null) {
            songPath = null;
            songIndex = -1;
        }
        playMode = p.getProperty("player.playmode", "one");
        playStatus = songPath == null ? "stop" : p.getProperty("player.status", "stop");
    }

    private static String[] fields(String value, int n) {
        String[] f = Arrays.copyOf(value.split("\\|", n), n);
        for (int i = 0; i < n; i++) if (f[i] == null) f[i] = "";
        return f;
    }

    // ---------------------------------------------------------------- start / stop

    /**
     * Starts the stand-in on address:49280. instanceName null: no mDNS announcement.
     */
    public static StandInDevice start(String address, File dataFile, File mediaRoot, String instanceName)
            throws IOException {
        StandInDevice d = new StandInDevice(address, dataFile, mediaRoot);
        d.server = new ServerSocket();
        d.server.setReuseAddress(true);
        d.server.bind(new InetSocketAddress(InetAddress.getByName(address), PORT));
        Thread t = d.acceptThread = new Thread(d::acceptLoop, "stand-in accept " + address);
        t.setDaemon(true);
        t.start();
        if (instanceName != null) d.announce(instanceName);
        return d;
    }

    /** Announces the device over mDNS on its own address (a browser sees it after about 4 s). */
    public void announce(String instanceName) throws IOException {
        jmdns = JmDNS.create(InetAddress.getByName(address));
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, instanceName, PORT, "stand-in device"));
    }

    public void stop() {
        try {
            server.close();
            acceptThread.join(2000);        // the port is free once the accept thread has left accept()
        } catch (IOException | InterruptedException e) {
            // closing anyway
        }
        dropConnections();
        if (jmdns != null) {
            try {                           // unregisters the service too; takes about 3 s
                jmdns.close();
            } catch (IOException e) {
                // closing anyway
            }
            jmdns = null;
        }
    }

    /** An instance name of the form DeviceInfo's pattern accepts, made from the device data. */
    public String defaultInstanceName() {
        String m = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        return String.format("Y%03X-Yamaha-%s-%s", Integer.parseInt(deviceId, 16), productName,
                m.substring(m.length() - 6));
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    private void log(String s) {
        if (verbose) System.out.println("[stand-in " + address + "] " + s);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Session session = new Session(s);
                sessions.add(session);
                Thread t = new Thread(session, "stand-in session " + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // server closed
            }
        }
    }

    // ---------------------------------------------------------------- one connection

    private class Session implements Runnable {
        final Socket socket;
        String role = null;                 // "administrator", "user" or null
        String browsePath = "0";            // folder set by AudioPlayerSetCurrentDir

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            log("connected " + socket.getRemoteSocketAddress());
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.trim().isEmpty()) log("<< " + line.trim());
                    deliver(handle(this, line));
                }
            } catch (IOException e) {
                log("connection ends: " + e.getMessage());
            } finally {
                close();
            }
        }

        void send(String line) {
            if (!line.isEmpty()) log(">> " + line);
            try {
                synchronized (this) {
                    OutputStream out = socket.getOutputStream();
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            synchronized (StandInDevice.this) {
                role = null;
                sessions.remove(this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** A line to send to one session. */
    private static class Out {
        final Session to;
        final String line;

        Out(Session to, String line) {
            this.to = to;
            this.line = line;
        }
    }

    private static void deliver(List<Out> outs) {
        for (Out o : outs) o.to.send(o.line);
    }

    /** NOTIFY to every logged-in session, or to every other one when except is given. */
    private void notifyAll(List<Out> outs, String line, Session except) {
        for (Session s : sessions) {
            if (s.role != null && s != except) outs.add(new Out(s, "NOTIFY " + line));
        }
    }

    // ---------------------------------------------------------------- requests

    private synchronized List<Out> handle(Session s, String line) {
        List<Out> outs = new ArrayList<>();
        List<String> a = split(line);
        if (a.isEmpty()) {
            outs.add(new Out(s, ""));       // a bare line feed (the app's keep-alive) is answered with one
            return outs;
        }
        String verb = a.get(0);
        String reply;
        switch (verb) {
            case "devstatus":
                reply = a.size() == 2 && a.get(1).equals("runmode") ? "OK devstatus runmode " + runMode
                        : "ERROR devstatus InvalidArgument";
                break;
            case "devinfo":
                reply = devInfo(a);
                break;
            case "scpmode":
                reply = scpMode(s, a);
                break;
            case "get":
            case "gett":
            case "set":
                reply = address(s, a, outs);
                break;
            case "ssnum":
                reply = "OK ssnum " + presets.size();
                break;
            case "ssinfo":
                reply = ssInfo(a);
                break;
            case "sscurrent":
                reply = "OK sscurrent " + currentPreset + " " + quote(presetTitle(currentPreset));
                break;
            case "ssrecall":
                reply = ssRecall(s, a, outs);
                break;
            case "event":
                reply = event(s, a, outs);
                break;
            default:
                reply = "ERROR " + verb + " UnknownCommand";
        }
        outs.add(0, new Out(s, reply));
        return outs;
    }

    private String devInfo(List<String> a) {
        if (a.size() != 2) return "ERROR devinfo WrongFormat";
        String v;
        switch (a.get(1)) {
            case "devicename": v = deviceName; break;
            case "productname": v = productName; break;
            case "serialno": v = serialNo; break;
            case "deviceid": v = deviceId; break;
            case "paramsetver": v = paramSetVer; break;
            default: return "ERROR devinfo InvalidArgument";
        }
        return "OK devinfo " + a.get(1) + " " + quote(v);
    }

    private String scpMode(Session s, List<String> a) {
        if (a.size() != 3) return "ERROR scpmode WrongFormat";
        if (a.get(1).equals("encoding") && (a.get(2).equals("utf8") || a.get(2).equals("ascii"))) {
            return "OK scpmode encoding " + a.get(2);
        }
        if (a.get(1).equals("keepalive") && a.get(2).matches("\\d{1,7}")) {
            try {
                // no line from the app within the keep-alive time ends the connection
                s.socket.setSoTimeout(Integer.parseInt(a.get(2)));
            } catch (IOException e) {
                return "ERROR scpmode InternalError";
            }
            return "OK scpmode keepalive " + a.get(2);
        }
        return "ERROR scpmode InvalidArgument";
    }

    /** get / gett / set of the MTX:Dcp_* addresses: "get ADDR 0 Y" and "set ADDR 0 Y VALUE". */
    private String address(Session s, List<String> a, List<Out> outs) {
        String verb = a.get(0);
        boolean set = verb.equals("set");
        if (a.size() != (set ? 5 : 4) || !a.get(2).equals("0") || !a.get(3).matches("\\d{1,2}")) {
            return "ERROR " + verb + " WrongFormat";
        }
        String addr = a.get(1);
        if (!addr.matches("MTX:Dcp_(Alive|Exist|Page_Template|Page_Name|Index_Name|Index_PrmType|Index_Val)")) {
            return "ERROR " + verb + " UnknownAddress";
        }
        int y = Integer.parseInt(a.get(3));
        int count = addr.startsWith("MTX:Dcp_Index_") ? 32 : addr.startsWith("MTX:Dcp_Page_") ? 4 : 1;
        if (y >= count) return "ERROR " + verb + " InvalidArgument";
        if (set && !addr.equals("MTX:Dcp_Index_Val")) return "ERROR set ReadOnly";
        String v;
        switch (addr) {
            case "MTX:Dcp_Alive": v = dcpAlive; break;
            case "MTX:Dcp_Exist": v = dcpExist; break;
            case "MTX:Dcp_Page_Template": v = String.valueOf(templates[y]); break;
            case "MTX:Dcp_Page_Name": v = quote(pageNames[y]); break;
            case "MTX:Dcp_Index_Name": v = quote(indexNames[y]); break;
            case "MTX:Dcp_Index_PrmType": v = String.valueOf(indexTypes[y]); break;
            default:    // MTX:Dcp_Index_Val
                if (set) {
                    if (!a.get(4).matches("-?\\d{1,6}")) return "ERROR set InvalidArgument";
                    indexValues[y] = a.get(4);
                    notifyAll(outs, "set " + addr + " 0 " + y + " " + indexValues[y], s);
                }
                v = indexValues[y];
        }
        return "OK " + verb + " " + addr + " 0 " + y + " " + v;
    }

    private String ssInfo(List<String> a) {
        if (a.size() != 2 || !a.get(1).matches("\\d{1,3}")) return "ERROR ssinfo WrongFormat";
        int i = Integer.parseInt(a.get(1));
        if (i >= presets.size()) return "ERROR ssinfo InvalidArgument";
        String[] p = presets.get(i);
        return String.format("OK ssinfo %d %s %s %s %s", i, quote(String.format("%02d", i + 1)), p[0],
                quote(p[1]), quote(p[2]));
    }

    private String presetTitle(int i) {
        return i >= 0 && i < presets.size() ? presets.get(i)[1] : "";
    }

    private boolean recallable(int i) {
        return i >= 0 && i < presets.size() && (presets.get(i)[0].equals("user") || presets.get(i)[0].equals("preinst"));
    }

    private String ssRecall(Session s, List<String> a, List<Out> outs) {
        if (a.size() != 2 || !a.get(1).matches("\\d{1,3}")) return "ERROR ssrecall WrongFormat";
        int i = Integer.parseInt(a.get(1));
        if (!recallable(i)) return "ERROR ssrecall InvalidArgument";
        recall(i, outs);
        return "OK ssrecall " + i;
    }

    private void recall(int i, List<Out> outs) {
        currentPreset = i;
        notifyAll(outs, "ssrecall " + i, null);
        notifyAll(outs, "sscurrent " + i + " " + quote(presetTitle(i)), null);
    }

    // ---------------------------------------------------------------- events

    private String event(Session s, List<String> a, List<Out> outs) {
        if (a.size() < 2 || a.size() > 3) return "ERROR event WrongFormat";
        String id = a.get(1);
        String v = a.size() == 3 ? a.get(2) : "";
        String r;
        switch (id) {
            case "MTX:Rmt_Login": r = login(s, v); break;
            case "MTX:Rmt_Logout":
                r = "Logout=" + (s.role != null ? s.role : "none");
                s.role = null;
                break;
            case "MTX:Rmt_ChgAdminPass":
            case "MTX:Rmt_ChgUserPass": r = changePin(s, id.equals("MTX:Rmt_ChgAdminPass"), v); break;
            case "MTX:Rmt_ClrAdminPass":
            case "MTX:Rmt_ClrUserPass":
                if (!v.replaceAll("[:-]", "").equalsIgnoreCase(mac.replaceAll("[:-]", ""))) return "ERROR event InvalidArgument";
                if (id.equals("MTX:Rmt_ClrAdminPass")) {
                    adminPin = "";
                    r = "AdminPass=cleared";
                } else {
                    userPin = "";
                    r = "UserPass=cleared";
                }
                break;
            case "MTX:SynchronizationGetStatus": r = editorSync ? "active" : "inactive"; break;
            case "MTX:AbsoluteTime":
                try {
                    clockOffset = new SimpleDateFormat(CLOCK_FORMAT).parse(v).getTime() - System.currentTimeMillis();
                    clockSet = v;
                    r = "caught";
                } catch (ParseException e) {
                    return "ERROR event InvalidArgument";
                }
                break;
            case "MTX:Media": r = mediaInserted ? "sdcard=inserted" : "sdcard=removed"; break;
            default:
                if (!id.startsWith("MTX:AudioPlayer")) return "ERROR event UnknownEventID";
                r = player(s, id, v, outs);
                if (r == null) return "ERROR event InvalidArgument";
        }
        return "OK event " + id + " " + quote(r);
    }

    private String login(Session s, String code) {
        for (Session o : sessions) {
            if (o.role != null) return "already logged in by " + o.role;
        }
        String pin = decodePin(code);
        if (pin != null && pin.equals(adminPin)) s.role = "administrator";
        else if (pin != null && pin.equals(userPin)) s.role = "user";
        else return "Login=failed";
        return "Login=" + s.role;
    }

    /** "CURRENT NEW", each a TimedPinEncoder code; an administrator login changes either PIN. */
    private String changePin(Session s, boolean admin, String v) {
        String name = admin ? "AdminPass=" : "UserPass=";
        String[] codes = v.split(" ");
        if (!"administrator".equals(s.role) || codes.length != 2) return name + "failed";
        String current = decodePin(codes[0]);
        String next = decodePin(codes[1]);
        if (current == null || next == null || !current.equals(admin ? adminPin : userPin)) return name + "failed";
        if (admin) adminPin = next;
        else userPin = next;
        return name + "changed";
    }

    /**
     * Decodes TimedPinEncoder's code: five two-character fields ("0d", or "FF" for -1), a key k then
     * four differences d; digit i = d_i + k * m_i with m = (-1, 1, -2, 2), taken into -1..9 modulo 11.
     * All four -1 is the empty PIN. Returns null for anything else.
     */
    static String decodePin(String code) {
        if (code == null || !code.matches("(0\\d|FF){5}")) return null;
        int[] f = new int[5];
        for (int i = 0; i < 5; i++) {
            String p = code.substring(2 * i, 2 * i + 2);
            f[i] = p.equals("FF") ? -1 : Integer.parseInt(p);
        }
        int[] m = {-1, 1, -2, 2};
        StringBuilder pin = new StringBuilder();
        int empty = 0;
        for (int i = 0; i < 4; i++) {
            int digit = Math.floorMod(f[i + 1] + f[0] * m[i] + 1, 11) - 1;
            if (digit < 0) empty++;
            else pin.append(digit);
        }
        return empty == 4 ? "" : empty == 0 ? pin.toString() : null;
    }

    // ---------------------------------------------------------------- media card and player

    private static List<File> list(File dir, boolean dirs) {
        File[] all = dir.listFiles();
        List<File> r = new ArrayList<>();
        if (all == null) return r;
        for (File f : all) {
            if (dirs ? f.isDirectory() : f.isFile() && f.getName().toLowerCase().matches(".*\\.(mp3|wav)")) r.add(f);
        }
        r.sort((x, y) -> x.getName().compareTo(y.getName()));
        return r;
    }

    /** "0", "0/2", "0/2/1": the root, then folder indexes. Empty means the root. null if absent. */
    private File folder(String path) {
        if (path.isEmpty()) return mediaRoot;
        String[] parts = path.split("/");
        if (!parts[0].equals("0")) return null;
        File f = mediaRoot;
        for (int i = 1; i < parts.length; i++) {
            List<File> sub = list(f, true);
            if (!parts[i].matches("\\d{1,4}") || Integer.parseInt(parts[i]) >= sub.size()) return null;
            f = sub.get(Integer.parseInt(parts[i]));
        }
        return f;
    }

    private File songFile(String path, int index) {
        File dir = folder(path);
        if (dir == null) return null;
        List<File> songs = list(dir, false);
        return index >= 0 && index < songs.size() ? songs.get(index) : null;
    }

    private String folderName(File dir) {
        return dir.equals(mediaRoot) ? "" : dir.getName();
    }

    private String songInfo() {
        if (!mediaInserted) return "sdcard is not inserted";
        if (songPath == null) return "song is not set up";
        File dir = folder(songPath);
        return "dirpath=" + songPath + "|dirname=" + folderName(dir) + "|fileindex=" + songIndex
                + "|filename=" + songFile(songPath, songIndex).getName();
    }

    private static String param(String v, String key) {
        for (String part : v.split("\\|")) {
            if (part.startsWith(key + "=")) return part.substring(key.length() + 1);
        }
        return null;
    }

    /** Returns the reply value, or null for an invalid argument. */
    private String player(Session s, String id, String v, List<Out> outs) {
        switch (id) {
            case "MTX:AudioPlayerGetStatus": return "status=" + playStatus;
            case "MTX:AudioPlayerGetPlayMode": return "playmode=" + playMode;
            case "MTX:AudioPlayerGetCurrentSong": return songInfo();
            case "MTX:AudioPlayerSetPlayMode": {
                String mode = param(v, "playmode");
                if (!PLAY_MODES.contains(mode)) return null;
                playMode = mode;
                notifyAll(outs, "event " + id + " " + quote("playmode=" + playMode), s);
                return "playmode=" + playMode;
            }
            case "MTX:AudioPlayerTransport": {
                String op = param(v, "operation");
                if (op == null || !op.matches("play|pause|stop|next|prev")) return null;
                if (!mediaInserted || songPath == null) {
                    playStatus = "stop";
                } else if (op.equals("next") || op.equals("prev")) {
                    int n = list(folder(songPath), false).size();
                    songIndex = Math.floorMod(songIndex + (op.equals("next") ? 1 : -1), n);
                    notifyAll(outs, "event MTX:AudioPlayerSetCurrentSong " + quote(songInfo()), null);
                } else if (!op.equals("pause") || playStatus.equals("play")) {
                    playStatus = op;
                }
                notifyAll(outs, "event " + id + " " + quote("status=" + playStatus), s);
                return "status=" + playStatus;
            }
            case "MTX:AudioPlayerSetCurrentSong": {
                String path = param(v, "dirpath");
                String index = param(v, "fileindex");
                if (!mediaInserted) return "sdcard is not inserted";
                if (path == null || index == null || !index.matches("\\d{1,5}")
                        || songFile(path, Integer.parseInt(index)) == null) return null;
                songPath = path.isEmpty() ? "0" : path;
                songIndex = Integer.parseInt(index);
                notifyAll(outs, "event " + id + " " + quote(songInfo()), s);
                return songInfo();
            }
            case "MTX:AudioPlayerSetCurrentDir": {
                if (!mediaInserted) return "sdcard is not inserted";
                String path = param(v, "dirpath");
                File dir = path == null ? null : folder(path);
                if (dir == null) return null;
                s.browsePath = path.isEmpty() ? "0" : path;
                return "dirpath=" + s.browsePath + "|dirname=" + folderName(dir) + "|subdirnum="
                        + list(dir, true).size() + "|filenum=" + list(dir, false).size();
            }
            case "MTX:AudioPlayerGetDirNameList":
            case "MTX:AudioPlayerGetFileNameList": {
                if (!mediaInserted) return "sdcard is not inserted";
                boolean dirs = id.equals("MTX:AudioPlayerGetDirNameList");
                Matcher m = Pattern.compile("(\\d{1,5})-(\\d{1,5})").matcher(String.valueOf(param(v, dirs ? "dirindex" : "fileindex")));
                File dir = folder(s.browsePath);
                if (!m.matches() || dir == null) return null;
                List<File> entries = list(dir, dirs);
                StringBuilder r = new StringBuilder();
                for (int i = Integer.parseInt(m.group(1)); i <= Integer.parseInt(m.group(2)) && i < entries.size(); i++) {
                    if (r.length() > 0) r.append('|');
                    r.append(dirs ? "dirname" : "filename").append(i).append('=').append(entries.get(i).getName());
                }
                return r.toString();
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- line format

    /** Splits a line on spaces; "..." makes one argument (possibly empty), backslash escapes. */
    static List<String> split(String line) {
        List<String> r = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false, escaped = false, inArg = false;
        for (char c : line.trim().toCharArray()) {
            if (escaped) {
                b.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = inArg = true;
            } else if (c == '"') {
                quoted = !quoted;
                inArg = true;
            } else if (c == ' ' && !quoted) {
                if (inArg) r.add(b.toString());
                b.setLength(0);
                inArg = false;
            } else {
                b.append(c);
                inArg = true;
            }
        }
        if (inArg) r.add(b.toString());
        return r;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---------------------------------------------------------------- the device's own events (console and tests)

    /** Run mode becomes emergency; logged-in sessions get NOTIFY devstatus runmode emergency. */
    public void emergency() {
        setRunMode("emergency");
    }

    public void setRunMode(String mode) {
        List<Out> outs = new ArrayList<>();
        synchronized (this) {
            runMode = mode;
            notifyAll(outs, "devstatus runmode " + mode, null);
        }
        deliver(outs);
    }

    public void removeMedia() {
        setMedia(false);
    }

    public void insertMedia() {
        setMedia(true);
    }

    private void setMedia(boolean inserted) {
        List<Out> outs = new ArrayList<>();
        synchronized (this) {
            mediaInserted = inserted;
            if (!inserted) {
                songPath = null;
                songIndex = -1;
                playStatus = "stop";
            }
            notifyAll(outs, "event MTX:Media " + quote(inserted ? "sdcard=inserted" : "sdcard=removed"), null);
        }
        deliver(outs);
    }

    /** A preset recalled on the device: NOTIFY ssrecall, then NOTIFY sscurrent. */
    public void recallPreset(int index) {
        List<Out> outs = new ArrayList<>();
        synchronized (this) {
            if (!recallable(index)) throw new IllegalArgumentException("no preset to recall at " + index);
            recall(index, outs);
        }
        deliver(outs);
    }

    /** The editor's synchronisation starts (true) or ends (false). */
    public void setEditorSync(boolean active) {
        List<Out> outs = new ArrayList<>();
        synchronized (this) {
            editorSync = active;
            notifyAll(outs, "event MTX:SynchronizationSetStatus " + (active ? "active" : "inactive"), null);
        }
        deliver(outs);
    }

    /** A DCP value changed on the device: NOTIFY set to every logged-in session. */
    public void setIndexValue(int index, String value) {
        List<Out> outs = new ArrayList<>();
        synchronized (this) {
            indexValues[index] = value;
            notifyAll(outs, "set MTX:Dcp_Index_Val 0 " + index + " " + value, null);
        }
        deliver(outs);
    }

    /** Closes every connection (the app sees the connection lost). */
    public void dropConnections() {
        for (Session s : sessions) s.close();
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized String getAdminPin() { return adminPin; }
    public synchronized String getUserPin() { return userPin; }
    public String getMacAddress() { return mac; }
    public String getDeviceName() { return deviceName; }

    /** "administrator", "user" or null when nobody is logged in. */
    public synchronized String getLoggedIn() {
        for (Session s : sessions) if (s.role != null) return s.role;
        return null;
    }

    public int getConnectionCount() { return sessions.size(); }
    public synchronized String getRunMode() { return runMode; }
    public synchronized String getIndexValue(int index) { return indexValues[index]; }
    public synchronized String getIndexName(int index) { return indexNames[index]; }
    public synchronized String getIndexType(int index) { return PRM_TYPES.get(indexTypes[index]); }
    public synchronized String getPageName(int page) { return pageNames[page]; }
    public synchronized int getPageTemplate(int page) { return templates[page]; }
    public synchronized int getPresetCount() { return presets.size(); }
    public synchronized String getPresetTitle(int index) { return presetTitle(index); }
    public synchronized int getCurrentPreset() { return currentPreset; }
    public synchronized boolean isMediaInserted() { return mediaInserted; }
    public synchronized boolean isEditorSync() { return editorSync; }
    /** Folder path of the current song ("0/1"), or null when no song is set. */
    public synchronized String getSongPath() { return songPath; }
    public synchronized int getSongIndex() { return songIndex; }
    public synchronized String getSongName() { return songPath == null ? null : songFile(songPath, songIndex).getName(); }
    /** "play", "pause" or "stop". */
    public synchronized String getPlayStatus() { return playStatus; }
    /** "one", "repeat one", "all", "repeat all" or "shuffle". */
    public synchronized String getPlayMode() { return playMode; }
    /** The last time the app set (MTX:AbsoluteTime), or null. */
    public synchronized String getClockSet() { return clockSet; }
    /** The device's running clock. */
    public synchronized String getClock() {
        return new SimpleDateFormat(CLOCK_FORMAT).format(new Date(System.currentTimeMillis() + clockOffset));
    }

    public synchronized String status() {
        return "runmode=" + runMode + " loggedIn=" + getLoggedIn() + " connections=" + sessions.size()
                + " adminPin=" + adminPin + " userPin=" + userPin + " preset=" + currentPreset
                + " media=" + (mediaInserted ? "inserted" : "removed") + " song=" + songPath + ":" + songIndex
                + " status=" + playStatus + " playmode=" + playMode + " editorSync=" + editorSync
                + " clock=" + getClock() + (clockSet != null ? " (set to " + clockSet + ")" : "");
    }

    // ---------------------------------------------------------------- console

    /**
     * java standin.StandInDevice [--address 127.0.0.1] [--data stubs/device.properties]
     *     [--media stubs/media] [--name INSTANCE | --no-mdns] [--quiet]
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        String addr = "127.0.0.1", data = "stubs/device.properties", media = "stubs/media", name = null;
        boolean mdns = true, quiet = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--address": addr = args[++i]; break;
                case "--data": data = args[++i]; break;
                case "--media": media = args[++i]; break;
                case "--name": name = args[++i]; break;
                case "--no-mdns": mdns = false; break;
                case "--quiet": quiet = true; break;
                default:
                    System.err.println("usage: StandInDevice [--address A] [--data FILE] [--media DIR] [--name INSTANCE | --no-mdns] [--quiet]");
                    System.exit(2);
            }
        }
        StandInDevice d = start(addr, new File(data), new File(media), null);
        if (mdns) d.announce(name = name != null ? name : d.defaultInstanceName());
        d.setVerbose(!quiet);
        System.out.println("stand-in device ready on " + addr + ":" + PORT + (mdns ? " as " + name : " (no mDNS)")
                + "; commands: emergency | normal | media removed | media inserted | recall N"
                + " | sync active | sync inactive | set INDEX VALUE | drop | status | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] c = line.trim().split("\\s+");
            try {
                switch (c[0]) {
                    case "": continue;
                    case "emergency": d.emergency(); break;
                    case "normal": d.setRunMode("normal"); break;
                    case "media":
                        if (c[1].equals("removed")) d.removeMedia();
                        else if (c[1].equals("inserted")) d.insertMedia();
                        else throw new IllegalArgumentException("media removed | media inserted");
                        break;
                    case "recall": d.recallPreset(Integer.parseInt(c[1])); break;
                    case "sync":
                        if (c[1].equals("active") || c[1].equals("inactive")) d.setEditorSync(c[1].equals("active"));
                        else throw new IllegalArgumentException("sync active | sync inactive");
                        break;
                    case "set": d.setIndexValue(Integer.parseInt(c[1]), c[2]); break;
                    case "drop": d.dropConnections(); break;
                    case "status": break;
                    case "quit":
                        d.stop();
                        System.exit(0);
                        break;
                    default: throw new IllegalArgumentException("unknown command: " + c[0]);
                }
                System.out.println(d.status());
            } catch (RuntimeException e) {
                System.out.println("? " + e.getMessage());
            }
        }
        // stdin closed (started in the background): keep serving until killed
        Thread.currentThread().join();
    }
}
