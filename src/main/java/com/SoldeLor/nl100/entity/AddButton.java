package com.SoldeLor.nl100.entity;

import android.widget.Button;

/**
 * A custom live-data button added at run time.
 */
public class AddButton {
    public Button mButton;
    public String name;
    public boolean status;
}
