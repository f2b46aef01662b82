/*
 * Vehicle has no setters, so every field is fixed by the constructor. VehicleService builds each
 * instance from a database row and reads the getters back when it inserts one, so the fields map
 * one to one onto the VEHICLE table's columns.
 */
package com.SoldeLor.nl100.db.bean;

/**
 * One row of installed vehicle software: which serial installed which software code, in which
 * language and version. The id is null until the row is stored.
 */
public class Vehicle {
    /**
     * A boxed Long, unlike the primitive fields, so it can hold null. VehicleService.deleteVehicle
     * matches rows on this value, so only an instance read back from the database identifies a
     * stored row.
     */
    private Long id;
    private String serial;
    private String softwareCode;
    /**
     * Three name columns, CNNAME, ENNAME and TWNAME, kept side by side in each row, whatever the
     * language field holds.
     */
    private String cnname;
    private String enname;
    private String twname;
    private String language;
    /**
     * This field and languageVersion are doubles, stored in the REAL columns VERSION and
     * LANGUAGE_VERSION and read back with getDouble.
     */
    private double version;
    private double languageVersion;
    private String imagePath;
    private String pdfPath;
    private String updateTime;
    private String remark;
    private String license;
    private String chargeState;

    /**
     * The parameter order is the column order of VehicleService.COLUMNS, which query reads by
     * position from 0 (_id) to 14 (CHARGE_STATE). Reordering one means reordering the other, or
     * values land in the wrong fields.
     */
    public Vehicle(Long id, String serial, String softwareCode, String cnname, String enname, String twname,
                   String language, double version, double languageVersion, String imagePath, String pdfPath,
                   String updateTime, String remark, String license, String chargeState) {
        this.id = id;
        this.serial = serial;
        this.softwareCode = softwareCode;
        this.cnname = cnname;
        this.enname = enname;
        this.twname = twname;
        this.language = language;
        this.version = version;
        this.languageVersion = languageVersion;
        this.imagePath = imagePath;
        this.pdfPath = pdfPath;
        this.updateTime = updateTime;
        this.remark = remark;
        this.license = license;
        this.chargeState = chargeState;
    }

    public Long getId() {
        return id;
    }

    public String getSerial() {
        return serial;
    }

    public String getSoftwareCode() {
        return softwareCode;
    }

    public String getCnname() {
        return cnname;
    }

    public String getEnname() {
        return enname;
    }

    public String getTwname() {
        return twname;
    }

    public String getLanguage() {
        return language;
    }

    public double getVersion() {
        return version;
    }

    public double getLanguageVersion() {
        return languageVersion;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getRemark() {
        return remark;
    }

    public String getLicense() {
        return license;
    }

    public String getChargeState() {
        return chargeState;
    }

    /**
     * Leaves out the three names, both paths, remark, license and charge state, so a log line
     * shows only the row key, language, versions and update time.
     */
    @Override
    public String toString() {
        return "Vehicle{id=" + id + ", serial=" + serial + ", softwareCode=" + softwareCode + ", language=" + language
                + ", version=" + version + ", languageVersion=" + languageVersion + ", updateTime=" + updateTime + "}";
    }
}
