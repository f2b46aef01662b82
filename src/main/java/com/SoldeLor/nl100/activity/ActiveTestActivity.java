package com.SoldeLor.nl100.activity;

/**
 * Active test screen (manifest action ActiveTestActivity.NexzGOOGLE): name and value rows from an EcuInfo, with the
 * same back key as ECUInfoActivity.
 */
public class ActiveTestActivity extends ECUInfoActivity {
}
