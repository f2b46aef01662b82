package com.SoldeLor.nl100.command.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One OBD-II request ("0167": mode 01, PID 67) and its reply. run writes the request to the
 * OBD link and reads the reply up to the link's '>' prompt; getResult gives the reply as packed
 * upper-case hex ("41 67 03 7B 80" gives "4167037B80").
 */
public abstract class ObdCommand {
    protected String cmd;
    private String result;

    public ObdCommand(String cmd) {
        this.cmd = cmd;
    }

    public void run(InputStream in, OutputStream out) throws IOException {
        out.write((cmd + "\r").getBytes("US-ASCII"));
        out.flush();
        StringBuilder reply = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '>') {
            reply.append((char) c);
        }
        result = reply.toString().replaceAll("\\s", "").toUpperCase();
    }

    public String getResult() {
        return result;
    }

    /**
     * True when the reply answers this request: it holds the request with its mode digit raised
     * by 4 ("0167" is answered by "4167") followed by data.
     */
    public boolean checkResult(String result) {
        if (result == null || cmd == null || cmd.length() < 2) {
            return false;
        }
        String header = "4" + cmd.substring(1);
        int at = result.indexOf(header);
        return at >= 0 && result.length() > at + header.length();
    }

    public abstract String getFormattedResult();

    public abstract String getName();
}
