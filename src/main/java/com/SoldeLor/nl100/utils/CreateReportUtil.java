/*
 * Builds HTML reports from trouble-code or data-stream lists. Each create method turns the list
 * items into table rows through row. save then wraps the rows in a page headed by the current
 * vehicle name and menu path and writes it into the report folder for that type. It returns the
 * file's path to the caller.
 */
package com.SoldeLor.nl100.utils;

import android.content.Context;
import android.text.TextUtils;

import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.DataStreamUI;
import com.SoldeLor.nl100.entity.ReadDTC;
import com.SoldeLor.nl100.entity.ReadDTCV2;

import java.util.List;

/**
 * Saves diagnosis results as HTML reports under UserData/Report, named
 * "&lt;type&gt;_&lt;vehicle&gt;_&lt;timestamp&gt;.html" as the report list reads them.
 */
public class CreateReportUtil {

    public static String createHtmlReportDTC(Context context, List<ReadDTC> list) {
        StringBuilder rows = new StringBuilder();
        for (ReadDTC dtc : list) {
            // Three cells per code: name, description and status.
            row(rows, dtc.dtcName, dtc.dtcDescribe, dtc.dtcStatus);
        }
        return save(AppFilePath.PATH_HUMZOR_USERDATA_REPORT_DTC, "DTC", rows);
    }

    public static String createHtmlReportDTCV2(Context context, List<ReadDTCV2> list) {
        StringBuilder rows = new StringBuilder();
        for (ReadDTCV2 dtc : list) {
            // The V2 list adds a fourth cell with the help note.
            row(rows, dtc.dtcName, dtc.dtcDescribe, dtc.dtcStatus, dtc.strHelpNote);
        }
        return save(AppFilePath.PATH_HUMZOR_USERDATA_REPORT_DTC, "DTC", rows);
    }

    public static String createHtmlReportDataStream(Context context, List<DataStreamUI> list) {
        StringBuilder rows = new StringBuilder();
        for (DataStreamUI ds : list) {
            row(rows, ds.name, ds.value, ds.unit);
        }
        return save(AppFilePath.PATH_HUMZOR_USERDATA_REPORT_DATASTREAM, "DS", rows);
    }

    private static void row(StringBuilder rows, String... cells) {
        rows.append("<tr>");
        for (String cell : cells) {
            // Each cell is HTML-escaped and a null cell becomes empty, so text holding < or &
            // cannot break the table.
            rows.append("<td>").append(TextUtils.htmlEncode(cell == null ? "" : cell)).append("</td>");
        }
        rows.append("</tr>\n");
    }

    /** Writes the report and returns its path. */
    private static String save(int pathType, String type, StringBuilder rows) {
        // Underscores in the vehicle name become spaces so they don't add _ separators to the file
        // name; a null name leaves that part empty, giving e.g. DTC__<timestamp>.html.
        String vehicle = RunEnvironmentSetting.vehicleNameReality == null ? ""
                : RunEnvironmentSetting.vehicleNameReality.replace("_", " ");
        String name = type + "_" + vehicle + "_" + TimestampUtil.getNowTimestamp() + ".html";
        String html = "<html><head><meta charset=\"utf-8\"><title>" + TextUtils.htmlEncode(vehicle)
                + "</title></head><body><h3>" + TextUtils.htmlEncode(vehicle) + "</h3><p>"
                + TextUtils.htmlEncode(MenuListPath.getInstance().getMenuPath())
                + "</p><table border=\"1\">\n" + rows + "</table></body></html>";
        String dir = AppFilePath.getPath(pathType);
        // saveStrToFile appends, so a report saved under a name that already exists is added after
        // the old content.
        HandleDataUtil.saveStrToFile(dir, name, html);
        // The returned path joins the folder and the name with a slash.
        return dir + "/" + name;
    }
}
