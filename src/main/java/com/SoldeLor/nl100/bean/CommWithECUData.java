package com.SoldeLor.nl100.bean;

/**
 * Held by the controller for ECU exchanges; the exchange itself goes through ReadByteDataStream.
 */
public class CommWithECUData {
}
