package com.SoldeLor.nl100.bean;

import android.content.Context;

import com.SoldeLor.nl100.db.bean.Vehicle;
import com.SoldeLor.nl100.db.service.VehicleService;

/**
 * The user's records in the local database: the vehicle software installed under a serial.
 */
public class PersonDao {
    private final Context context;

    public PersonDao(Context context) {
        this.context = context;
    }

    /** Removes every record saved under the serial (the base-data reset starts over). */
    public void deleteAll(String serial) {
        VehicleService service = VehicleService.instance();
        for (Vehicle vehicle : service.queryVehicleToFileName(serial)) {
            service.deleteVehicle(vehicle);
        }
    }
}
