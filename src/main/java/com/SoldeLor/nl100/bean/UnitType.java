package com.SoldeLor.nl100.bean;

/**
 * EventBus event: the unit choice changed (0 imperial, 1 metric).
 */
public class UnitType {
    private final int unitType;

    public UnitType(int unitType) {
        this.unitType = unitType;
    }

    public int getUnitType() {
        return unitType;
    }
}
