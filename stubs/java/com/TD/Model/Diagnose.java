/*
 * Stand-in for the native diagnosis engine (libNDasFrame, whose Java side is this class), which
 * cannot be had. It is a plain Java thread that drives the app's Controller as the engine does:
 * it posts JSONObject messages (what 255, Key_function ...) to the inbox handler and waits on the
 * CommData for each reply. Its content (menus, trouble codes, live-data items, ECU information,
 * pictures, quick-scan systems) comes from the installed vehicle's data file
 * Key_diagnosepath/Data_<Key_language>.bin, a JSON document. With a VCI (Key_demo false) it sends
 * the file's ECU requests as framed packets through functions 131/132, and the VCI's answers
 * drive the live values. The function codes and reply frames of the screens are those of
 * controller.MenuState. Like the engine, it writes a session log of what it exchanged with the app
 * and the VCI, at the path it hands the app with 252: Key_workDir/Log/<vehicle>/<vehicle>.log.
 *
 * Extension: another class may add menu functions to FUNCTIONS (name -> Function), or run a whole
 * session for engine types the file does not describe through SESSIONS (Key_OBDType -> Session).
 */
package com.TD.Model;

import android.os.Handler;
import android.os.Message;

import com.SoldeLor.nl100.bean.CommData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class Diagnose {
    /** A menu function: item is the menu entry of the data file. */
    public interface Function {
        void run(Diagnose engine, JSONObject item) throws Exception;
    }

    /** A whole session, given the init reply. */
    public interface Session {
        void run(Diagnose engine, JSONObject init) throws Exception;
    }

    public static final Map<String, Function> FUNCTIONS = new HashMap<>();
    public static final Map<Integer, Session> SESSIONS = new HashMap<>();

    /** Keys of the screens, as in controller.MenuState. */
    public static final int KEY_OK = 1, KEY_CANCEL = 2, KEY_YES = 3, KEY_BACK = 11, KEY_ITEM = 13,
            KEY_STOP = 0x1D, KEY_CLEAR = 0x22, KEY_NONE = 0xFF;

    private final Handler inbox;
    private final CommData data;
    /** The vehicle data file. */
    public JSONObject vehicle;
    public JSONObject init;
    public boolean demo;
    private int packetId;
    private int frame;
    /** ECU answer of the last live-data request, or null. */
    private byte[] lastEcu;
    /** The session log, from the time 252 names it. */
    private File log;

    static {
        FUNCTIONS.put("ecuinfo", (e, item) -> e.ecuInfo(item));
        FUNCTIONS.put("dtc", (e, item) -> e.troubleCodes(item, 10));
        FUNCTIONS.put("dtc2", (e, item) -> e.troubleCodes(item, 11));
        FUNCTIONS.put("livedata", (e, item) -> e.liveData(item, null));
        FUNCTIONS.put("input", (e, item) -> e.input(item));
        FUNCTIONS.put("progress", (e, item) -> e.progress(item));
        FUNCTIONS.put("multiselect", (e, item) -> e.multiSelect(item));
        FUNCTIONS.put("quickscan", (e, item) -> e.quickScan(item));
        FUNCTIONS.put("picture", (e, item) -> e.picture(item));
        ObdFunctions.register();
    }

    public Diagnose(Handler inbox, CommData data) {
        this.inbox = inbox;
        this.data = data;
    }

    /** Returns at once; the engine runs on its own thread. */
    public void start() {
        Thread thread = new Thread(this::session, "Diagnose");
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------- messages

    /** Posts a message that gets no reply. */
    public void post(int what, JSONObject json) {
        log("> " + what + " " + json);
        Message msg = inbox.obtainMessage(what, json);
        inbox.sendMessage(msg);
    }

    /** Posts a message and waits for its reply. */
    public byte[] ask(JSONObject json) throws InterruptedException {
        post(255, json);
        byte[] reply = data.waitData(0);
        StringBuilder line = new StringBuilder("<");
        for (int i = 0; reply != null && i < reply.length; i++) {
            line.append(String.format(" %02X", reply[i]));
        }
        log(line.toString());
        return reply;
    }

    /** Appends a line to the session log; a log that cannot be written is left off. */
    private void log(String line) {
        if (log == null) {
            return;
        }
        try {
            Files.write(log.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log = null;
        }
    }

    public static JSONObject msg(int function, Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            json.put("Key_function", function);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    public static int key(byte[] reply) {
        return reply != null && reply.length > 3 ? reply[3] & 0xFF : -1;
    }

    /** The 16-bit value at offset of a reply frame. */
    public static int word(byte[] reply, int offset) {
        return reply.length > offset + 1 ? ((reply[offset] & 0xFF) << 8) | (reply[offset + 1] & 0xFF) : 0;
    }

    /** Message box 60 (Key_messagebuttonflag as in Controller); returns the pressed key. */
    public int messageBox(String text, int buttons) throws InterruptedException {
        byte[] reply = ask(msg(60, "Key_messageboxcontent", text, "Key_messagebuttonflag", buttons));
        return reply.length > 4 ? reply[4] & 0xFF : -1;
    }

    /** Message box 62: with a button it is polled until the button is pressed. */
    public void newMessageBox(String title, String text, String button) throws Exception {
        JSONObject box = new JSONObject().put("message", text).put("img", button == null ? 1 : 0)
                .put("index", button == null ? 0 : 1)
                .put("buttons", new JSONArray().put(new JSONObject().put("content", button == null ? "" : button)
                        .put("status", button == null ? 0 : 1)));
        JSONObject json = msg(62, "Key_title", title, "datas", new JSONArray().put(box));
        while (true) {
            byte[] reply = ask(json);
            if (button == null || (reply.length > 4 && reply[4] == 0)) {
                return;
            }
            Thread.sleep(200);
        }
    }

    // ---------------------------------------------------------------- ECU frames

    /**
     * Sends payload to the ECU through the VCI (function 131) and returns the answer's payload;
     * null when there is no link, the read failed or the answer is not the packet's.
     */
    public byte[] ecu(byte[] payload) throws Exception {
        packetId = packetId % 255 + 1;
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = (byte) (payload.length >> 8);
        f[3] = (byte) payload.length;
        f[4] = (byte) ~f[2];
        f[5] = (byte) ~f[3];
        f[6] = (byte) packetId;
        System.arraycopy(payload, 0, f, 7, payload.length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 1] = (byte) sum;
        JSONArray ints = new JSONArray();
        for (byte b : f) {
            ints.put(b & 0xFF);
        }
        return payload(ask(msg(131, "Key_packetID", packetId, "key_diagnoseToEcu", ints)));
    }

    /** Reads one more answer of the last packet (function 132). */
    public byte[] ecuReadAgain() throws Exception {
        return payload(ask(msg(132)));
    }

    private byte[] payload(byte[] reply) {
        if (reply == null || reply.length < 8 || (reply[0] & 0xFF) != 0xAA || reply[1] != 0x55
                || (reply[6] & 0xFF) != packetId) {
            return null;
        }
        int len = Math.min(word(reply, 2), reply.length - 8);
        return Arrays.copyOfRange(reply, 7, 7 + Math.max(0, len));
    }

    private static byte[] hex(String text) {
        String[] parts = text.trim().split("\\s+");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    /** Sends the request named key of json to the ECU, when there is a VCI; null otherwise. */
    private byte[] request(JSONObject json, String key) throws Exception {
        if (demo || !json.has(key)) {
            return null;
        }
        byte[] answer = ecu(hex(json.getString(key)));
        if (answer == null) {
            // The VCI gave no answer: the app offers to restart.
            post(555, null);
            throw new InterruptedException("VCI abnormal");
        }
        return answer;
    }

    // ---------------------------------------------------------------- session

    private void session() {
        try {
            byte[] reply = ask(msg(255));
            init = new JSONObject(new String(reply, StandardCharsets.UTF_8));
            demo = init.optBoolean("Key_demo");
            String name = init.optString("Key_vehicleName");
            log = new File(init.optString("Key_workDir") + "/Log/" + name, name + ".log");
            log.getParentFile().mkdirs();
            ask(msg(252, "Key_logfilePath", log.getPath()));
            post(255, msg(230, "Key_WaitCommPacketMaxTime", 3000));
            Session other = SESSIONS.get(init.optInt("Key_OBDType"));
            if (other != null) {
                other.run(this, init);
                return;
            }
            File file = new File(init.optString("Key_diagnosepath"), "Data_" + init.optString("Key_language") + ".bin");
            try {
                vehicle = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // No usable vehicle data: the app offers to download the vehicle again.
                post(10000, null);
                return;
            }
            ask(msg(150));
            if (!demo) {
                JSONObject ecu = vehicle.optJSONObject("ecu");
                newMessageBox(vehicle.optString("name"), ecu == null ? "" : ecu.optString("connecting"), null);
                if (ecu != null && ecu(hex(ecu.getString("connect"))) == null) {
                    // No VCI link or no ECU answer: the launch failed.
                    post(240, new JSONObject());
                    ask(msg(254));
                    return;
                }
            }
            menus(vehicle.getJSONObject("menu"));
            ask(msg(254));
        } catch (InterruptedException e) {
            // session ended
        } catch (Exception e) {
            post(20000, null);
        }
    }

    /** The menu tree: an entry with "menu" opens a submenu, one with "function" runs it. */
    private void menus(JSONObject root) throws Exception {
        Deque<JSONObject> stack = new ArrayDeque<>();
        stack.push(root);
        while (true) {
            JSONObject menu = stack.peek();
            JSONArray items = menu.getJSONArray("items");
            JSONArray names = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                names.put(items.getJSONObject(i).getString("name"));
            }
            byte[] reply = ask(msg(0, "Key_strtitle", menu.getString("title"), "Key_menucontent", names));
            int key = key(reply);
            if (key == KEY_ITEM) {
                JSONObject item = items.optJSONObject(word(reply, 4));
                if (item == null) {
                    continue;
                }
                if (item.has("menu")) {
                    stack.push(item.getJSONObject("menu"));
                } else {
                    Function function = FUNCTIONS.get(item.optString("function"));
                    if (function == null) {
                        post(20000, null);
                    } else {
                        function.run(this, item);
                    }
                }
            } else if (key == KEY_BACK && stack.size() > 1) {
                stack.pop();
            } else if (key == KEY_CANCEL) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- functions

    private JSONObject section(JSONObject item, String name) throws JSONException {
        return vehicle.getJSONObject(item.optString("data", name));
    }

    private void ecuInfo(JSONObject item) throws Exception {
        JSONObject info = section(item, "ecuinfo");
        JSONArray names = new JSONArray();
        JSONArray values = new JSONArray();
        JSONArray rows = info.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            names.put(rows.getJSONArray(i).getString(0));
            values.put(rows.getJSONArray(i).getString(1));
        }
        names.put(info.optString("link", "Link"));
        values.put(demo ? "Demo" : "VCI");
        request(info, "request");
        ask(msg(50, "Key_strtitle", item.getString("name"), "systeminfoname", names, "systeminfovalue", values));
    }

    /** The trouble codes of the data file; cleared codes stay cleared for the session. */
    private void troubleCodes(JSONObject item, int function) throws Exception {
        JSONObject dtc = section(item, "dtc");
        newMessageBox(item.getString("name"), dtc.optString("reading"), null);
        if (request(dtc, "request") != null && init.optInt("Key_LinkMode") == 1) {
            // The Wi-Fi link can read the rest of a long answer again.
            ecuReadAgain();
        }
        while (true) {
            JSONArray codes = dtc.getJSONArray("codes");
            int key;
            byte[] reply;
            if (function == 10) {
                JSONArray contents = new JSONArray();
                boolean freeze = false;
                for (int i = 0; i < codes.length(); i++) {
                    JSONObject c = codes.getJSONObject(i);
                    contents.put(c.getString("code")).put(c.getString("desc")).put(c.optString("status"));
                    freeze |= c.has("freeze");
                }
                if (codes.length() == 0) {
                    contents.put("").put(dtc.optString("none")).put("");
                }
                reply = ask(msg(10, "title", item.getString("name"), "col", 3, "contents", contents, "freezeFlag", freeze));
            } else {
                JSONArray list = new JSONArray();
                for (int i = 0; i < codes.length(); i++) {
                    JSONObject c = codes.getJSONObject(i);
                    list.put(new JSONObject().put("Key_dtcid", c.getString("code")).put("Key_dtcdesc", c.getString("desc"))
                            .put("Key_str_status", c.optString("status")).put("Key_net", true)
                            .put("Key_help", c.has("help")).put("Key_helpMsg", c.optString("help"))
                            .put("Key_flag_Freeze", c.has("freeze") ? 1 : 0));
                }
                if (codes.length() == 0) {
                    list.put(new JSONObject().put("Key_dtcid", "").put("Key_dtcdesc", dtc.optString("none")));
                }
                reply = ask(msg(11, "strtitle", item.getString("name"), "item_List", list));
            }
            key = key(reply);
            if (key == KEY_BACK) {
                return;
            } else if (key == KEY_ITEM) {
                JSONObject c = codes.optJSONObject(word(reply, 4));
                if (c != null && c.has("freeze")) {
                    JSONObject freeze = c.getJSONObject("freeze");
                    JSONArray names = freeze.names();
                    JSONArray values = new JSONArray();
                    for (int i = 0; i < names.length(); i++) {
                        values.put(freeze.getString(names.getString(i)));
                    }
                    ask(msg(50, "Key_strtitle", c.getString("code"), "systeminfoname", names, "systeminfovalue", values));
                }
            } else if (key == KEY_CLEAR && messageBox(dtc.optString("clear"), 4) == KEY_YES) {
                request(dtc, "clearRequest");
                dtc.put("codes", new JSONArray());
                messageBox(dtc.optString("cleared"), 0);
            }
        }
    }

    /** Live data of the data file's items (or of chosen, their indexes). */
    private void liveData(JSONObject item, int[] chosen) throws Exception {
        JSONObject live = section(item, "livedata");
        JSONArray all = live.getJSONArray("items");
        int count = chosen == null ? all.length() : chosen.length;
        JSONObject[] items = new JSONObject[count];
        for (int i = 0; i < count; i++) {
            items[i] = all.getJSONObject(chosen == null ? i : chosen[i]);
        }
        JSONArray buttons = live.optJSONArray("buttons");
        JSONArray listButton = new JSONArray();
        double[] offsets = new double[count];
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            listButton.put(new JSONObject().put("strContent", buttons.getJSONObject(i).getString("name")).put("bStatus", true));
        }
        int top = 0;
        int inView = Math.min(count, 10);
        while (true) {
            JSONArray contents = new JSONArray();
            int shown = Math.max(0, Math.min(inView, count - top));
            for (int i = top; i < top + shown; i++) {
                JSONObject it = items[i];
                if (i == top) {
                    lastEcu = request(it, "request");
                }
                contents.put(it.getString("name")).put(value(it, offsets[i], i)).put(it.optString("unit"))
                        .put(it.optString("min")).put(it.optString("max"));
            }
            frame++;
            byte[] reply = ask(msg(20, "allItems", count, "topItem", top, "currentItems", shown, "contents", contents,
                    "bHaveButton", listButton.length() > 0, "listButton", listButton, "bHaveMaxMin", true));
            int key = key(reply);
            if (key == KEY_BACK) {
                return;
            } else if (key == KEY_NONE) {
                top = Math.min(word(reply, 4), Math.max(0, count - 1));
                inView = Math.max(1, word(reply, 6));
                Thread.sleep(live.optLong("interval", 300));
            } else if (key == KEY_ITEM && buttons != null) {
                JSONObject button = buttons.optJSONObject(word(reply, 4));
                if (button != null) {
                    int target = button.optInt("item");
                    if (target < count) {
                        offsets[target] += button.optDouble("add");
                    }
                }
            }
        }
    }

    /** A live value: the item's base, moved by the ECU's answer (or over time in demo mode). */
    private String value(JSONObject it, double offset, int index) {
        if (!it.has("base")) {
            return it.optString("value");
        }
        double share;
        if (lastEcu != null && lastEcu.length > 0) {
            share = (lastEcu[index % lastEcu.length] & 0xFF) / 255.0;
        } else {
            share = (Math.sin(frame / 3.0 + it.optDouble("base")) + 1) / 2;
        }
        double v = it.optDouble("base") + offset + it.optDouble("swing") * (2 * share - 1);
        return String.valueOf(Math.round(v * 10) / 10.0);
    }

    private void input(JSONObject item) throws Exception {
        JSONObject in = section(item, "input");
        byte[] reply = ask(msg(16, "title", item.getString("name"), "strPrompt", in.getString("prompt"),
                "strDefault", in.optString("default")));
        while (key(reply) == KEY_OK) {
            String text = new String(reply, 4, reply.length - 4, StandardCharsets.UTF_8);
            if (text.matches(in.optString("pattern", ".*"))) {
                messageBox(in.getString("done").replace("%s", text), 1);
                return;
            }
            reply = ask(msg(16, "title", item.getString("name"), "strPrompt", in.getString("invalid"),
                    "strDefault", text));
        }
    }

    private void progress(JSONObject item) throws Exception {
        JSONObject pr = section(item, "progress");
        newMessageBox(item.getString("name"), pr.getString("ready"), pr.optString("button", "OK"));
        int steps = pr.optInt("steps", 5);
        for (int i = 0; i <= steps; i++) {
            byte[] reply = ask(msg(15, "title", item.getString("name"), "prompt", pr.getString("prompt"),
                    "percent", i * 100 / steps));
            if (key(reply) == KEY_CANCEL) {
                messageBox(pr.getString("cancelled"), 1);
                return;
            }
            Thread.sleep(pr.optLong("interval", 300));
        }
        messageBox(pr.getString("done"), 1);
    }

    /** Choose live-data items, then show them. */
    private void multiSelect(JSONObject item) throws Exception {
        JSONArray all = section(item, "livedata").getJSONArray("items");
        JSONArray names = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            names.put(all.getJSONObject(i).getString("name"));
        }
        boolean single = item.optBoolean("single");
        while (true) {
            byte[] reply = ask(msg(40, "title", item.getString("name"), "debugFlag", single ? 1 : 0,
                    "items", all.length(), "contents", names));
            if (key(reply) != KEY_OK) {
                return;
            }
            int[] chosen = new int[all.length()];
            int n = 0;
            if (reply[4] == 1) {
                int one = (short) word(reply, 5);
                if (one >= 0 && one < all.length()) {
                    chosen[n++] = one;
                }
            } else {
                for (int i = 0; i < all.length() && 7 + i / 8 < reply.length; i++) {
                    if ((reply[7 + i / 8] & (0x80 >> (i % 8))) != 0) {
                        chosen[n++] = i;
                    }
                }
            }
            if (n > 0) {
                liveData(item, Arrays.copyOf(chosen, n));
            }
        }
    }

    private void quickScan(JSONObject item) throws Exception {
        JSONObject scan = section(item, "quickscan");
        JSONArray systems = scan.getJSONArray("systems");
        int scanned = 0;
        int type = 1;
        byte[] reply = ask(scanState(systems, scanned, type));
        while (true) {
            int key = key(reply);
            if (key == 0x02) {
                return;
            }
            if (type == 1) {
                if (key == KEY_STOP) {
                    type = 2;
                } else {
                    Thread.sleep(scan.optLong("interval", 300));
                    request(systems.getJSONObject(Math.min(scanned, systems.length() - 1)), "request");
                    if (++scanned >= systems.length()) {
                        type = 0;
                    }
                }
            } else if (key == 0x01) {
                type = 1;
            } else if (key == KEY_CLEAR) {
                if (messageBox(scan.optString("clear"), 4) == KEY_YES) {
                    for (int i = 0; i < systems.length(); i++) {
                        systems.getJSONObject(i).put("dtcs", new JSONArray());
                    }
                }
            } else if (key == KEY_ITEM) {
                JSONObject system = systems.optJSONObject(word(reply, 4) - 1);
                if (system != null) {
                    JSONObject dtc = new JSONObject().put("codes", system.optJSONArray("dtcs"))
                            .put("none", scan.optString("none"));
                    vehicle.put("scan_dtc", dtc);
                    troubleCodes(new JSONObject().put("name", system.getString("name").split("@@")[0])
                            .put("data", "scan_dtc"), 10);
                    // Opens the screen again; its first answer comes back, then the state.
                    ask(scanState(systems, scanned, type));
                }
            }
            reply = ask(scanState(systems, scanned, type));
        }
    }

    /** The quick-scan message: systems before scanned are done, the next is being scanned. */
    private JSONObject scanState(JSONArray systems, int scanned, int type) throws JSONException {
        JSONArray datas = new JSONArray();
        for (int i = 0; i < systems.length() && i <= scanned; i++) {
            JSONObject s = systems.getJSONObject(i);
            JSONArray dtcs = s.optJSONArray("dtcs");
            boolean found = s.optBoolean("present", true);
            int status = i == scanned ? (type == 1 ? 2 : -1) : (found ? 1 : 0);
            if (status < 0) {
                break;
            }
            JSONArray codes = new JSONArray();
            for (int j = 0; status == 1 && dtcs != null && j < dtcs.length(); j++) {
                JSONObject c = dtcs.getJSONObject(j);
                codes.put(new JSONObject().put("Key_dtcid", c.getString("code")).put("Key_dtcdesc", c.getString("desc"))
                        .put("Key_str_status", c.optString("status")));
            }
            datas.put(new JSONObject().put("sysName", s.getString("name")).put("sysId", i + 1)
                    .put("value", status == 2 ? "" : found ? s.optString("value") : "-")
                    .put("status", status).put("dtcs", codes));
        }
        return msg(200, "Key_sysCount", String.valueOf(systems.length()),
                "Key_scanOverCount", String.valueOf(Math.min(scanned, systems.length())),
                "Key_scanType", type, "datas", datas);
    }

    private void picture(JSONObject item) throws Exception {
        JSONArray pictures = vehicle.getJSONArray(item.optString("data", "pictures"));
        JSONArray files = new JSONArray();
        JSONArray captions = new JSONArray();
        for (int i = 0; i < pictures.length(); i++) {
            files.put(pictures.getJSONObject(i).getString("file"));
            captions.put(pictures.getJSONObject(i).getString("caption"));
        }
        ask(msg(140, "Key_PictureFileName", files, "Key_menucontent", captions, "Key_PictureTitle", item.getString("name")));
    }
}
