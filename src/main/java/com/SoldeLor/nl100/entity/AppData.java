package com.SoldeLor.nl100.entity;

/**
 * One file-backed item shown in a grid or list: installed software, a log folder or a report file.
 */
public class AppData {
    /** Software code, log folder name or report file name (without extension). */
    public String appName;
    /** Name shown to the user. */
    public String appVehicleName;
    /** Icon file. */
    public String appImagePath;
    /** Full path of the file or folder. */
    public String appPath;
    /** Software code used for the version lookup. */
    public String appDir;
}
