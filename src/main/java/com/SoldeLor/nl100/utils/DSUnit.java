/*
 * Converts a value between metric and imperial units using a static table of unit-name pairs, each
 * holding a linear factor so that imperial = metric × slope + offset. metricToImperial and
 * imperialToMetric rewrite the value and the opposite unit of the given object in place, reading
 * the same rows in opposite directions.
 */
package com.SoldeLor.nl100.utils;

import java.util.ArrayList;
import java.util.List;

public class DSUnit {
    public double dsValue;
    public String metricUnit;
    public String imperialUnit;
    /**
     * Multiplier from metric to imperial; imperialToMetric divides by it instead.
     */
    public double slope;
    public double offset;
    /**
     * Shared lookup table, filled once when the class loads and scanned in insertion order by both
     * conversion methods.
     */
    public static List<DSUnit> listDsUnit = new ArrayList<DSUnit>();

    static {
        //压力单位转换
        listDsUnit.add(new DSUnit("kPa", "Bar", 0.01, 0));
        listDsUnit.add(new DSUnit("kPa", "bar(巴)", 0.01, 0));
        listDsUnit.add(new DSUnit("kPa", "巴", 0.01, 0));
        listDsUnit.add(new DSUnit("kPa", "巴(bar)", 0.01, 0));
        listDsUnit.add(new DSUnit("kPa", "毫巴", 10, 0));
        listDsUnit.add(new DSUnit("kPa", "Millibars", 10, 0));
        listDsUnit.add(new DSUnit("kPa", "mBar", 10, 0));
        listDsUnit.add(new DSUnit("hPa", "Bar", 0.001, 0));
        listDsUnit.add(new DSUnit("Pa", "inH2O", 0.004, 0));
        listDsUnit.add(new DSUnit("kPa", "InHg", 0.2952999, 0));

        //长度单位转换
        listDsUnit.add(new DSUnit("cm", "inch", 0.3937, 0));
        listDsUnit.add(new DSUnit("cm", "INC", 0.3937, 0));
        listDsUnit.add(new DSUnit("厘米", "英寸", 0.3937, 0));
        listDsUnit.add(new DSUnit("千米", "英里", 0.6213712, 0));
        listDsUnit.add(new DSUnit("m", "feet", 3.2808, 0));
        listDsUnit.add(new DSUnit("km", "mile", 0.6213712, 0));
        listDsUnit.add(new DSUnit("km/s", "Miles/sec", 0.6213712, 0));
        listDsUnit.add(new DSUnit("m/h", "feet/h", 3.2808, 0));
        listDsUnit.add(new DSUnit("千米/小时", "英里/小时", 0.6213712, 0));

        //速度单位转换
        listDsUnit.add(new DSUnit("转/公里", "转/英里", 1.609344, 0));
        listDsUnit.add(new DSUnit("km/h", "mph", 0.6214, 0));

        //温度 单位转换
        listDsUnit.add(new DSUnit("℃", "℉", 1.8, 32));
        listDsUnit.add(new DSUnit("°C", "°F", 1.8, 32));
        listDsUnit.add(new DSUnit("°C", "F", 1.8, 32));
        listDsUnit.add(new DSUnit("摄氏度", "华氏度", 1.8, 32));
        listDsUnit.add(new DSUnit("degC", "degF", 1.8, 32));
        listDsUnit.add(new DSUnit("deg C", "deg F", 1.8, 32));
        listDsUnit.add(new DSUnit("Celsius", "deg F", 1.8, 32));
    }

    public DSUnit(String metricUnit, String imperialUnit, double slope, double offset) {
        this.metricUnit = metricUnit;
        this.imperialUnit = imperialUnit;
        this.slope = slope;
        this.offset = offset;
    }

    public DSUnit() {
    }

    /**
     * Names are compared ignoring case and spaces, so "DEG C" matches "degC". The first matching
     * row wins, so "kPa" always maps to "Bar" and later kPa rows are not reached. If no row
     * matches, the value and units stay unchanged. Example: 100 kPa gives 100 × 0.01 + 0 = 1 Bar.
     */
    public static void metricToImperial(DSUnit dsUnit) {
        if (dsUnit.metricUnit.isEmpty()) {
            return;
        }

        for (int i = 0; i < listDsUnit.size(); i++) {
            DSUnit row = listDsUnit.get(i);

            if (row.metricUnit.toLowerCase().replace(" ", "")
                    .equals(dsUnit.metricUnit.toLowerCase().replace(" ", ""))) {
                dsUnit.dsValue = dsUnit.dsValue * row.slope + row.offset;
                dsUnit.imperialUnit = row.imperialUnit;
                break;
            }
        }
    }

    /**
     * Inverts the row's linear map by subtracting the offset and then dividing by the slope.
     * Lookup is by imperial name, first match first, so "deg F" yields "deg C" rather than
     * "Celsius". Example: 1 Bar gives (1 − 0) / 0.01 = 100 kPa.
     */
    public static void imperialToMetric(DSUnit dsUnit) {
        if (dsUnit.metricUnit.isEmpty()) {
            return;
        }

        for (int i = 0; i < listDsUnit.size(); i++) {
            DSUnit row = listDsUnit.get(i);

            if (row.imperialUnit.toLowerCase().replace(" ", "")
                    .equals(dsUnit.imperialUnit.toLowerCase().replace(" ", ""))) {
                dsUnit.dsValue =
                        (dsUnit.dsValue - row.offset) / row.slope;
                dsUnit.metricUnit = row.metricUnit;
                break;
            }
        }
    }
}
