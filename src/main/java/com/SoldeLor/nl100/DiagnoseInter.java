package com.SoldeLor.nl100;

/**
 * Marks the diagnosis screens: the title bar's feedback takes a screenshot on them and opens
 * the feedback dialog instead of the feedback page.
 */
public interface DiagnoseInter {
}
