/*
 * Callers get the helper through instance(), which opens the SQLite file vehicle.db on the current
 * application object. insertVehicle turns a Vehicle's getters into column values. The query
 * methods run one filtered select ordered by _id and rebuild a Vehicle from each cursor row by
 * column position. deleteVehicle removes a single row by its _id. The table is created the first
 * time the file is opened.
 */
package com.SoldeLor.nl100.db.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.db.bean.Vehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * Local database of installed vehicle software: one row per serial, software code and language,
 * written by the store after a pack is unpacked and removed when the software is deleted.
 */
public class VehicleService extends SQLiteOpenHelper {
    private static final String DB_NAME = "vehicle.db";
    private static final String TABLE = "VEHICLE";
    /**
     * query reads these columns by index, 0 to 14, and passes them in this order to the Vehicle
     * constructor, so this list, the table and that constructor must stay aligned.
     */
    private static final String[] COLUMNS = {"_id", "SERIAL", "SOFTWARE_CODE", "CNNAME", "ENNAME", "TWNAME",
            "LANGUAGE", "VERSION", "LANGUAGE_VERSION", "IMAGE_PATH", "PDF_PATH", "UPDATE_TIME", "REMARK",
            "LICENSE", "CHARGE_STATE"};
    /**
     * The shared helper. It is replaced whenever FlApplication.sInstance is no longer the object
     * it was built with.
     */
    private static VehicleService sInstance;
    private final Context mContext;

    private VehicleService(Context context) {
        // Schema version 1. onCreate runs only when the database file does not exist yet.
        super(context, DB_NAME, null, 1);
        mContext = context;
    }

    /**
     * One helper per application object, so a new application (a new process) opens the database
     * again.
     */
    public static synchronized VehicleService instance() {
        // The application object is compared by reference. synchronized keeps two threads from
        // building two helpers at the same moment.
        if (sInstance == null || sInstance.mContext != FlApplication.sInstance) {
            sInstance = new VehicleService(FlApplication.sInstance);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT gives each row its own _id. This value becomes Vehicle.id on read and is
        // the only key deleteVehicle uses.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, SERIAL TEXT, SOFTWARE_CODE TEXT,"
                + " CNNAME TEXT, ENNAME TEXT, TWNAME TEXT, LANGUAGE TEXT, VERSION REAL, LANGUAGE_VERSION REAL,"
                + " IMAGE_PATH TEXT, PDF_PATH TEXT, UPDATE_TIME TEXT, REMARK TEXT, LICENSE TEXT, CHARGE_STATE TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * _id is not written, so SQLite assigns it, and the passed Vehicle keeps its old id. No
     * existing row is checked, so inserting the same serial, code and language twice gives two
     * rows.
     */
    public void insertVehicle(Vehicle v) {
        ContentValues values = new ContentValues();
        values.put("SERIAL", v.getSerial());
        values.put("SOFTWARE_CODE", v.getSoftwareCode());
        values.put("CNNAME", v.getCnname());
        values.put("ENNAME", v.getEnname());
        values.put("TWNAME", v.getTwname());
        values.put("LANGUAGE", v.getLanguage());
        values.put("VERSION", v.getVersion());
        values.put("LANGUAGE_VERSION", v.getLanguageVersion());
        values.put("IMAGE_PATH", v.getImagePath());
        values.put("PDF_PATH", v.getPdfPath());
        values.put("UPDATE_TIME", v.getUpdateTime());
        values.put("REMARK", v.getRemark());
        values.put("LICENSE", v.getLicense());
        values.put("CHARGE_STATE", v.getChargeState());
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void deleteVehicle(Vehicle v) {
        // Removes at most one row, since _id is the primary key. A null id is sent as the text
        // "null", which matches no integer _id, so nothing is deleted.
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(v.getId())});
    }

    /**
     * All three values must match exactly. A null argument is searched as "" (see query).
     */
    public List<Vehicle> queryVehicleToFileNameAndLanguage(String serial, String code, String language) {
        return query("SERIAL = ? AND SOFTWARE_CODE = ? AND LANGUAGE = ?", serial, code, language);
    }

    public List<Vehicle> queryVehicleToFileName(String serial) {
        return query("SERIAL = ?", serial);
    }

    /**
     * Passes no where clause, so query binds no arguments and returns every row.
     */
    public List<Vehicle> queryAllVehicle() {
        return query(null);
    }

    /**
     * Binding a null query argument throws, so nulls are replaced by "". A null serial therefore
     * matches only rows holding an empty string, not rows stored with NULL.
     */
    private List<Vehicle> query(String where, String... args) {
        List<Vehicle> list = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                args[i] = "";
            }
        }
        // Ordering by _id returns rows in the order they were inserted. try-with-resources closes
        // the cursor even if building a Vehicle throws.
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where, where == null ? null : args,
                null, null, "_id")) {
            while (c.moveToNext()) {
                // The indexes follow COLUMNS: for example, 6 is LANGUAGE and 7 and 8 are the two
                // REAL versions.
                list.add(new Vehicle(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getDouble(7), c.getDouble(8), c.getString(9),
                        c.getString(10), c.getString(11), c.getString(12), c.getString(13), c.getString(14)));
            }
        }
        return list;
    }
}
