package com.SoldeLor.nl100.listeners;

/**
 * Store pages tell their activity whether they are downloading.
 */
public interface StoreListener {
    void SetMessage(int pagePosition, boolean downloading);
}
