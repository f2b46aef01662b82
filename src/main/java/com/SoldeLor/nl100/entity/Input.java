package com.SoldeLor.nl100.entity;

/**
 * Text input asked by the engine.
 */
public class Input extends Entity {
    public String title;
    public String strPrompt;
    public String strDefault;
}
