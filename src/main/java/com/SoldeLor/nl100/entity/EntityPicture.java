/*
 * Holds picture names and their captions as two lists that start empty, so callers can add to them
 * at once; toString prints the title and both lists.
 */
package com.SoldeLor.nl100.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pictures of the vehicle data, each with its caption.
 */
public class EntityPicture extends Entity {
    public List<String> listPictureName = new ArrayList<>();
    public List<String> listMenuContent = new ArrayList<>();
    public String title;
    public static String STRENTITYPICTURE;

    @Override
    public String toString() {
        return "EntityPicture{" + title + ", " + listPictureName + ", " + listMenuContent + "}";
    }
}
