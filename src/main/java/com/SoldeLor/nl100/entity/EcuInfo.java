package com.SoldeLor.nl100.entity;

/**
 * ECU information: contents holds name, value pairs.
 */
public class EcuInfo extends Entity {
    public String title;
    public String[] contents;
}
