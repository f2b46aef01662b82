package com.SoldeLor.nl100.config;

/**
 * Keys shared between the controller and the diagnosis screens.
 */
public class StaticClass {
    /** char extra: 0x01 when a screen is opened in the new diagnosis format. */
    public static final String NEWDIAGNOSEFLAG = "new_diagnose_flag";
}
