package com.dalratix.pa.wirelessdcp;

public class DeviceRecord {
    private boolean latch;
    private String label;
    private String name;
    private String type;
    private String unit;
    private String hexValue;

    /**
     * value is hex text, stored as uppercase with at least two digits ("a" gives "0A", "1ff" gives
     * "1FF"). Null or unparseable text leaves hexValue null.
     */
    DeviceRecord(String name, boolean latch, String type, String value, String label, String unit) {
        this.name = name;
        this.latch = latch;
        this.type = type;
        try {
            int intValue = Integer.parseInt(value, 16);
            hexValue = String.format("%02X", intValue);
        } catch (Exception e) {
            hexValue = null;
        }
        this.label = label;
        this.unit = unit;
    }

    public String getHexValue() {
        return hexValue;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isLatch() {
        return latch;
    }
}
