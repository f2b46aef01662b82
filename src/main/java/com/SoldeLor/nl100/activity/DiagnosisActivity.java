package com.SoldeLor.nl100.activity;

/**
 * User reset module screen (manifest action DiagnosisActivity.NexzGOOGLE): name and value rows from an EcuInfo, with the
 * same back key as ECUInfoActivity.
 */
public class DiagnosisActivity extends ECUInfoActivity {
}
