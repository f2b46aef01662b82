/*
 * Stand-in for the OBD-II part of the native diagnosis engine. It runs the session of an OBD-II
 * function (Key_OBDType 1..11, see utils.ProtocolUtil) on the vehicle's OBD-II data file
 * Key_diagnosepath/Data_<Key_language>.bin: a JSON document holding, per ECU, the raw SAE J1979
 * answers (service 01/02 PIDs, 03/07/0A trouble codes, 06 monitor tests, 09 vehicle
 * information) and the cell readings of battery packs. The values on the screens are decoded from
 * those answers with the J1979 formulas (PID 67 by the app's EngineCoolantTemperature2ObdCommand);
 * the texts come from the file's "text" and "names".
 * Screens are those of controller.MenuState; readiness and battery test list their ECUs (70) and
 * send the chosen ECU's rows (71) to command.linklayer.BasicDiagnosticUnitObd.
 */
package com.TD.Model;

import com.SoldeLor.nl100.command.temperature.EngineCoolantTemperature2ObdCommand;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class ObdFunctions implements Diagnose.Session {
    private Diagnose engine;
    private File data;
    private JSONObject file;
    private JSONObject text;

    static void register() {
        for (int type = 1; type <= 11; type++) {
            Diagnose.SESSIONS.put(type, new ObdFunctions());
        }
    }

    @Override
    public void run(Diagnose engine, JSONObject init) throws Exception {
        this.engine = engine;
        data = new File(init.optString("Key_diagnosepath"), "Data_" + init.optString("Key_language") + ".bin");
        try {
            file = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // No OBD-II data: the app offers to download it again, and the session ends.
            engine.post(10000, null);
            engine.ask(Diagnose.msg(254));
            return;
        }
        text = file.getJSONObject("text");
        switch (init.optInt("Key_OBDType")) {
            case 1:
                readCodes();
                break;
            case 2:
                chooseEcu(true);
                return;
            case 3:
                liveData("01", new String[]{"04", "05", "0C", "0D", "0F", "11", "67"});
                break;
            case 4:
                mode6();
                break;
            case 5:
                freezeFrame();
                break;
            case 6:
                chooseEcu(false);
                return;
            case 7:
                liveData("01", new String[]{"14", "15"});
                break;
            case 8:
                milStatus();
                break;
            case 9:
                vehicleInfo();
                break;
            case 10:
                quickScan();
                break;
            default:
                clearCodes();
                // Any key of the box ends an OBD-II session (Controller, Dia_Type 3).
                return;
        }
        engine.ask(Diagnose.msg(254));
    }

    // ---------------------------------------------------------------- J1979 decoding

    static int[] bytes(String hex) {
        if (hex == null || hex.trim().isEmpty()) {
            return new int[0];
        }
        String[] parts = hex.trim().split("\\s+");
        int[] b = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            b[i] = Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    /** A trouble code from its two bytes: 01 33 gives P0133, C1 58 gives U0158. */
    static String dtc(int a, int b) {
        return "PCBU".charAt(a >> 6) + String.format(Locale.US, "%d%X%02X", (a >> 4) & 3, a & 0x0F, b);
    }

    /** The codes of a service 03/07/0A answer (CAN: service+0x40, count, then pairs). */
    static JSONArray codes(String answer) {
        int[] b = bytes(answer);
        JSONArray list = new JSONArray();
        for (int i = 2; i + 1 < b.length; i += 2) {
            if (b[i] != 0 || b[i + 1] != 0) {
                list.put(dtc(b[i], b[i + 1]));
            }
        }
        return list;
    }

    /** Value and unit of a service 01/02 PID from its data bytes A, B...; null if unknown. */
    static String[] pid(String pid, int[] d) {
        switch (pid) {
            case "04":
            case "11":
                return new String[]{fmt(d[0] * 100 / 255.0, 1), "%"};
            case "05":
            case "0F":
                return new String[]{String.valueOf(d[0] - 40), "°C"};
            case "0C":
                return new String[]{fmt((d[0] * 256 + d[1]) / 4.0, 0), "rpm"};
            case "0D":
                return new String[]{String.valueOf(d[0]), "km/h"};
            case "14":
            case "15":
                return new String[]{fmt(d[0] / 200.0, 3) + " / " + fmt((d[1] - 128) * 100 / 128.0, 1), "V / %"};
            case "21":
                return new String[]{String.valueOf(d[0] * 256 + d[1]), "km"};
            case "4D":
                return new String[]{String.valueOf(d[0] * 256 + d[1]), "min"};
            case "67":
                return new String[]{coolantTemperature2(d), "°C"};
            default:
                return null;
        }
    }

    /**
     * Coolant temperature 2 (its first sensor), decoded by the app's own command from the answer
     * with data bytes d, as the OBD link hands that answer to it.
     */
    static String coolantTemperature2(int[] d) {
        StringBuilder answer = new StringBuilder("41 67");
        for (int b : d) {
            answer.append(String.format(Locale.US, " %02X", b));
        }
        EngineCoolantTemperature2ObdCommand command = new EngineCoolantTemperature2ObdCommand(0);
        try {
            command.run(new ByteArrayInputStream((answer + "\r>").getBytes(StandardCharsets.US_ASCII)),
                    new ByteArrayOutputStream());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return command.getFormattedResult();
    }

    static String fmt(double v, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", v);
    }

    /** Data bytes of answer after its header of n bytes, or null when the ECU gave none. */
    private static int[] data(String answer, int header) {
        int[] b = bytes(answer);
        if (b.length <= header) {
            return null;
        }
        int[] d = new int[b.length - header];
        System.arraycopy(b, header, d, 0, d.length);
        return d;
    }

    /** ASCII of a service 09 answer after its 3-byte header, without leading pad bytes. */
    static String ascii(String answer) {
        StringBuilder s = new StringBuilder();
        int[] b = bytes(answer);
        for (int i = 3; i < b.length; i++) {
            if (b[i] != 0) {
                s.append((char) b[i]);
            }
        }
        return s.toString();
    }

    private JSONArray ecus() throws Exception {
        return file.getJSONArray("ecus");
    }

    private String name(JSONObject ecu) {
        JSONObject s09 = ecu.optJSONObject("09");
        String n = ascii(s09 == null ? null : s09.optString("0A"));
        return (n.isEmpty() ? text.optString("ecu") : n) + String.format(Locale.US, " (%X)", ecu.optInt("id"));
    }

    private String pidName(String service, String pid) {
        return file.optJSONObject("names").optString(service + pid, "PID " + pid);
    }

    // ---------------------------------------------------------------- functions

    /** Stored (03), pending (07) and permanent (0A) codes of every ECU, as a DTC table. */
    private JSONArray codeRows(JSONObject ecu) throws Exception {
        JSONArray rows = new JSONArray();
        String[][] kinds = {{"03", "stored"}, {"07", "pending"}, {"0A", "permanent"}};
        for (String[] kind : kinds) {
            JSONArray list = codes(ecu.optString(kind[0]));
            for (int i = 0; i < list.length(); i++) {
                String code = list.getString(i);
                rows.put(code).put(file.optJSONObject("dtcText").optString(code, text.optString("unknown")))
                        .put(text.getString(kind[1]) + " - " + name(ecu));
            }
        }
        return rows;
    }

    private void readCodes() throws Exception {
        while (true) {
            JSONArray contents = new JSONArray();
            JSONArray ecus = ecus();
            for (int i = 0; i < ecus.length(); i++) {
                JSONArray rows = codeRows(ecus.getJSONObject(i));
                for (int j = 0; j < rows.length(); j++) {
                    contents.put(rows.get(j));
                }
            }
            if (contents.length() == 0) {
                contents.put("").put(text.getString("none")).put("");
            }
            byte[] reply = engine.ask(Diagnose.msg(10, "title", text.getString("codes"), "col", 3,
                    "contents", contents, "freezeFlag", false));
            int key = Diagnose.key(reply);
            if (key == Diagnose.KEY_CLEAR) {
                clearAll();
            } else if (key == Diagnose.KEY_BACK || key < 0) {
                return;
            }
        }
    }

    private int countCodes() throws Exception {
        int n = 0;
        for (int i = 0; i < ecus().length(); i++) {
            n += codeRows(ecus().getJSONObject(i)).length() / 3;
        }
        return n;
    }

    /**
     * Service 04 on every ECU, as the vehicle does it: stored and pending codes, freeze frame and
     * MIL counters go, the supported monitors become incomplete; permanent codes stay. The data
     * file is the vehicle's memory, so it is written back.
     */
    private void clearAll() throws Exception {
        for (int i = 0; i < ecus().length(); i++) {
            JSONObject ecu = ecus().getJSONObject(i);
            ecu.put("03", "43 00").put("07", "47 00").remove("02");
            JSONObject s01 = ecu.optJSONObject("01");
            int[] d = s01 == null ? null : data(s01.optString("01"), 2);
            if (d != null) {
                s01.put("01", String.format(Locale.US, "41 01 00 %02X %02X %02X",
                        (d[1] & 0x0F) | ((d[1] & 0x07) << 4), d[2], d[2]));
            }
            for (String p : new String[]{"21", "4D"}) {
                if (s01 != null && s01.has(p)) {
                    s01.put(p, "41 " + p + " 00 00");
                }
            }
        }
        Files.write(data.toPath(), file.toString(1).getBytes(StandardCharsets.UTF_8));
    }

    private void clearCodes() throws Exception {
        int n = countCodes();
        if (n == 0) {
            engine.messageBox(text.getString("none"), 1);
        } else if (engine.messageBox(String.format(Locale.US, text.getString("clear"), n), 4) == Diagnose.KEY_YES) {
            clearAll();
        }
    }

    /** Service 01 PIDs of the engine ECU (the first), polled by the live-data screen. */
    private void liveData(String service, String[] pids) throws Exception {
        JSONObject ecu = ecus().getJSONObject(0).getJSONObject(service);
        JSONArray contents = new JSONArray();
        int count = 0;
        for (String p : pids) {
            int[] d = data(ecu.optString(p), 2);
            String[] v = d == null ? null : pid(p, d);
            if (v != null) {
                contents.put(pidName(service, p)).put(v[0]).put(v[1]).put("").put("");
                count++;
            }
        }
        while (true) {
            byte[] reply = engine.ask(Diagnose.msg(20, "allItems", count, "topItem", 0, "currentItems", count,
                    "contents", contents, "bHaveButton", false, "listButton", new JSONArray(), "bHaveMaxMin", false));
            if (Diagnose.key(reply) != Diagnose.KEY_NONE) {
                return;
            }
            Thread.sleep(300);
        }
    }

    /** Service 06 monitor tests (CAN: 46 MID TID unit value min max), with their limits. */
    private void mode6() throws Exception {
        JSONArray tests = ecus().getJSONObject(0).optJSONArray("06");
        JSONArray contents = new JSONArray();
        int count = 0;
        for (int i = 0; tests != null && i < tests.length(); i++) {
            int[] b = bytes(tests.getString(i));
            double scale = b[3] == 0x0A ? 0.000122 : 1;
            String unit = b[3] == 0x0A ? "V" : "";
            int decimals = b[3] == 0x0A ? 3 : 0;
            double value = (b[4] * 256 + b[5]) * scale;
            double min = (b[6] * 256 + b[7]) * scale;
            double max = (b[8] * 256 + b[9]) * scale;
            String result = value >= min && value <= max ? text.getString("pass") : text.getString("fail");
            contents.put(String.format(Locale.US, "%s (MID %02X TID %02X) %s",
                    file.optJSONObject("names").optString(String.format(Locale.US, "06%02X", b[1]), ""), b[1], b[2], result))
                    .put(fmt(value, decimals)).put(unit).put(fmt(min, decimals)).put(fmt(max, decimals));
            count++;
        }
        while (true) {
            byte[] reply = engine.ask(Diagnose.msg(20, "allItems", count, "topItem", 0, "currentItems", count,
                    "contents", contents, "bHaveButton", false, "listButton", new JSONArray(), "bHaveMaxMin", true));
            if (Diagnose.key(reply) != Diagnose.KEY_NONE) {
                return;
            }
            Thread.sleep(300);
        }
    }

    private void info(String title, JSONArray names, JSONArray values) throws Exception {
        engine.ask(Diagnose.msg(50, "Key_strtitle", title, "systeminfoname", names, "systeminfovalue", values));
    }

    /** Service 02 frame 0: the code that stored it (PID 02), then its PIDs. */
    private void freezeFrame() throws Exception {
        JSONObject ecu = ecus().getJSONObject(0);
        JSONObject frame = ecu.optJSONObject("02");
        JSONArray names = new JSONArray();
        JSONArray values = new JSONArray();
        String code = "";
        if (frame != null) {
            int[] dtc = data(frame.optString("02"), 3);
            code = dtc == null ? "" : dtc(dtc[0], dtc[1]);
            JSONArray pids = frame.names();
            for (int i = 0; i < pids.length(); i++) {
                String p = pids.getString(i);
                int[] d = data(frame.getString(p), 3);
                String[] v = d == null ? null : pid(p, d);
                if (v != null) {
                    names.put(pidName("01", p));
                    values.put(v[0] + " " + v[1]);
                }
            }
        }
        if (code.isEmpty()) {
            names.put(text.getString("freeze"));
            values.put(text.getString("none"));
        }
        info(text.getString("freeze") + " " + code, names, values);
    }

    private void milStatus() throws Exception {
        JSONObject ecu = ecus().getJSONObject(0).getJSONObject("01");
        int[] status = data(ecu.optString("01"), 2);
        JSONArray names = new JSONArray();
        JSONArray values = new JSONArray();
        names.put(text.getString("mil")).put(text.getString("count"));
        values.put(text.getString((status[0] & 0x80) != 0 ? "on" : "off")).put(String.valueOf(status[0] & 0x7F));
        for (String p : new String[]{"21", "4D"}) {
            int[] d = data(ecu.optString(p), 2);
            if (d != null) {
                String[] v = pid(p, d);
                names.put(pidName("01", p));
                values.put(v[0] + " " + v[1]);
            }
        }
        info(text.getString("milTitle"), names, values);
    }

    /** Service 09: VIN, calibration ids, CVNs and ECU name of every ECU. */
    private void vehicleInfo() throws Exception {
        JSONArray names = new JSONArray();
        JSONArray values = new JSONArray();
        for (int i = 0; i < ecus().length(); i++) {
            JSONObject ecu = ecus().getJSONObject(i);
            JSONObject s09 = ecu.optJSONObject("09");
            if (s09 == null) {
                continue;
            }
            names.put(text.getString("ecu"));
            values.put(name(ecu));
            if (s09.has("02")) {
                names.put("VIN");
                values.put(ascii(s09.getString("02")));
            }
            if (s09.has("04")) {
                names.put("CALID");
                values.put(ascii(s09.getString("04")));
            }
            if (s09.has("06")) {
                int[] d = data(s09.getString("06"), 3);
                StringBuilder cvn = new StringBuilder();
                for (int b : d) {
                    cvn.append(String.format(Locale.US, "%02X", b));
                }
                names.put("CVN");
                values.put(cvn.toString());
            }
        }
        info(text.getString("vehicle"), names, values);
    }

    /** Every ECU with its codes; a done scan opens a system's codes on a tap. */
    private void quickScan() throws Exception {
        JSONArray ecus = ecus();
        int scanned = 0;
        int type = 1;
        byte[] reply = engine.ask(scan(scanned, type));
        while (true) {
            int key = Diagnose.key(reply);
            if (key == 0x02 || key < 0) {
                return;
            }
            if (type == 1) {
                if (key == Diagnose.KEY_STOP) {
                    type = 2;
                } else if (++scanned >= ecus.length()) {
                    type = 0;
                }
            } else if (key == 0x01) {
                type = 1;
            } else if (key == Diagnose.KEY_ITEM) {
                JSONObject ecu = ecus.optJSONObject(Diagnose.word(reply, 4) - 1);
                if (ecu != null) {
                    JSONArray rows = codeRows(ecu);
                    if (rows.length() == 0) {
                        rows.put("").put(text.getString("none")).put("");
                    }
                    while (Diagnose.key(engine.ask(Diagnose.msg(10, "title", name(ecu), "col", 3,
                            "contents", rows, "freezeFlag", false))) != Diagnose.KEY_BACK) {
                        Thread.sleep(100);
                    }
                    // The scan screen opens again; its first answer comes back, then the state.
                    engine.ask(scan(scanned, type));
                }
            } else if (key == Diagnose.KEY_CLEAR) {
                clearAll();
            }
            Thread.sleep(300);
            reply = engine.ask(scan(scanned, type));
        }
    }

    private JSONObject scan(int scanned, int type) throws Exception {
        JSONArray ecus = ecus();
        JSONArray datas = new JSONArray();
        for (int i = 0; i < ecus.length() && i <= scanned; i++) {
            JSONObject ecu = ecus.getJSONObject(i);
            boolean scanning = i == scanned && type == 1;
            JSONArray rows = codeRows(ecu);
            JSONArray dtcs = new JSONArray();
            for (int j = 0; !scanning && j + 2 < rows.length(); j += 3) {
                dtcs.put(new JSONObject().put("Key_dtcid", rows.get(j)).put("Key_dtcdesc", rows.get(j + 1))
                        .put("Key_str_status", rows.get(j + 2)));
            }
            if (i == scanned && type != 1) {
                break;
            }
            datas.put(new JSONObject().put("sysName", name(ecu)).put("sysId", i + 1)
                    .put("value", scanning ? "" : dtcs.length() == 0 ? text.getString("ok") : String.valueOf(dtcs.length()))
                    .put("status", scanning ? 2 : 1).put("dtcs", dtcs));
        }
        return Diagnose.msg(200, "Key_sysCount", String.valueOf(ecus.length()),
                "Key_scanOverCount", String.valueOf(Math.min(scanned, ecus.length())), "Key_scanType", type, "datas", datas);
    }

    // ---------------------------------------------------------------- ECU choice (70 / 71)

    /**
     * Lists the ECUs that answer the function (readiness: service 01 PID 01; battery test: a
     * battery pack) and sends the rows of each chosen one until the list is left.
     */
    private void chooseEcu(boolean readiness) throws Exception {
        JSONArray ecus = readiness ? ecus() : file.getJSONArray("battery");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < ecus.length(); i++) {
            JSONObject ecu = ecus.getJSONObject(i);
            if (!readiness || ecu.optJSONObject("01") != null && ecu.getJSONObject("01").has("01")) {
                ids.put(ecu.getInt("id"));
            }
        }
        byte[] reply = engine.ask(Diagnose.msg(70, "Key_protocol", file.optInt("protocol"), "Key_ecuIds", ids));
        while (reply != null && reply.length > 7 && reply[2] == 70 && Diagnose.key(reply) == Diagnose.KEY_ITEM) {
            int id = Diagnose.word(reply, 4);
            JSONObject ecu = null;
            for (int i = 0; i < ecus.length(); i++) {
                if (ecus.getJSONObject(i).getInt("id") == id) {
                    ecu = ecus.getJSONObject(i);
                }
            }
            JSONArray rows = ecu == null ? new JSONArray() : readiness ? readinessRows(ecu) : batteryRows(ecu);
            String title = (readiness ? text.getString("readiness") : text.getString("battery")) + " - "
                    + (readiness && ecu != null ? name(ecu) : String.format(Locale.US, "%X", id));
            reply = engine.ask(Diagnose.msg(71, "Key_strtitle", title, "Key_rows", rows));
        }
    }

    private static JSONObject row(String name, int status) throws Exception {
        return new JSONObject().put("name", name).put("status", status);
    }

    /**
     * Service 01 PID 01: B bits 0-2 continuous monitors supported, bits 4-6 their incomplete
     * flags; C the spark-ignition monitors supported, D their incomplete flags. Status 0 not
     * supported, 1 complete, 2 incomplete, -1 section title.
     */
    private JSONArray readinessRows(JSONObject ecu) throws Exception {
        int[] d = data(ecu.getJSONObject("01").getString("01"), 2);
        JSONArray names = file.getJSONArray("monitors");
        JSONArray rows = new JSONArray();
        rows.put(row(text.getString("mil") + ": " + text.getString((d[0] & 0x80) != 0 ? "on" : "off"), -1));
        rows.put(row(text.getString("continuous"), -1));
        for (int bit = 0; bit < 3; bit++) {
            boolean supported = (d[1] & (1 << bit)) != 0;
            boolean incomplete = (d[1] & (0x10 << bit)) != 0;
            rows.put(row(names.getString(bit), supported ? incomplete ? 2 : 1 : 0));
        }
        rows.put(row(text.getString("nonContinuous"), -1));
        for (int bit = 0; bit < 8; bit++) {
            boolean supported = (d[2] & (1 << bit)) != 0;
            boolean incomplete = (d[3] & (1 << bit)) != 0;
            rows.put(row(names.getString(3 + bit), supported ? incomplete ? 2 : 1 : 0));
        }
        return rows;
    }

    /** Cells as 16-bit millivolts, temperatures as A-40 °C, under their titles (pid 3). */
    private JSONArray batteryRows(JSONObject pack) throws Exception {
        JSONArray rows = new JSONArray();
        int[] cells = bytes(pack.getString("cells"));
        rows.put(new JSONObject().put("pid", 3).put("name", text.getString("cells")));
        for (int i = 0; i + 1 < cells.length; i += 2) {
            String value = fmt((cells[i] * 256 + cells[i + 1]) / 1000.0, 3);
            rows.put(new JSONObject().put("pid", 1).put("name", "cell" + (i / 2 + 1)).put("value", value)
                    .put("display", String.format(Locale.US, text.getString("cell"), i / 2 + 1)));
        }
        int[] temps = bytes(pack.getString("temps"));
        rows.put(new JSONObject().put("pid", 3).put("name", text.getString("temps")));
        for (int i = 0; i < temps.length; i++) {
            rows.put(new JSONObject().put("pid", 2).put("name", "temp" + (i + 1)).put("value", String.valueOf(temps[i] - 40))
                    .put("display", String.format(Locale.US, text.getString("temp"), i + 1)));
        }
        return rows;
    }
}
