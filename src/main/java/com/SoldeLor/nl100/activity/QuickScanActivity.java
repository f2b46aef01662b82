package com.SoldeLor.nl100.activity;

/**
 * Quick scan of module IDs screen (manifest action QuickScanActivity.NexzGOOGLE): name and value rows from an EcuInfo, with the
 * same back key as ECUInfoActivity.
 */
public class QuickScanActivity extends ECUInfoActivity {
}
