package com.SoldeLor.nl100.entity;

/**
 * Screen parameter of the new diagnosis format, opened with a NEWDIAGNOSEFLAG char.
 */
public class DiagnoseEntity extends Entity {
}
