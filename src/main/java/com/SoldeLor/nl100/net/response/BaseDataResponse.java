package com.SoldeLor.nl100.net.response;

/** A reply that carries data of its own; the app only declares fields of this type. */
public class BaseDataResponse extends BaseResponse {
}
