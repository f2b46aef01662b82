package com.SoldeLor.nl100.utils;

import com.SoldeLor.nl100.activity.BatteryPackTestActivity;
import com.SoldeLor.nl100.activity.SmogCheckActivity;

/**
 * The screen that shows an OBD-II function's result for one chosen ECU.
 */
public class ActivityUtil {

    /** type is the function code of ProtocolUtil.checkProtocol: 2 readiness, 6 battery test. */
    public static Class<?> getActivity(int type) {
        if (type == 2) {
            return SmogCheckActivity.class;
        }
        return BatteryPackTestActivity.class;
    }
}
