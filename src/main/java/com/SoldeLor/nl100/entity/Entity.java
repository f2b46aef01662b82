package com.SoldeLor.nl100.entity;

import java.io.Serializable;

/**
 * Base of the screen parameters that the controller hands to a diagnosis screen as the
 * "GUIPARAM" extra.
 */
public class Entity implements Serializable {
}
