package com.dalratix.pa.wirelessdcp;

public class DeviceRecord {
    private boolean available;
    private String productName;
    private String address;
    private String deviceName;
    private String serialNo;
    private String unitId;

    /**
     * unitId is hex text, stored as uppercase with at least two digits ("a" gives "0A", "1ff" gives
     * "1FF"). Null or unparseable text leaves unitId null.
     */
    DeviceRecord(String address, boolean available, String deviceName, String unitId, String productName, String serialNo) {
        this.address = address;
        this.available = available;
        this.deviceName = deviceName;
        try {
            int intValue = Integer.parseInt(unitId, 16);
            this.unitId = String.format("%02X", intValue);
        } catch (Exception e) {
            this.unitId = null;
        }
        this.productName = productName;
        this.serialNo = serialNo;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getProductName() {
        return productName;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public boolean isAvailable() {
        return available;
    }
}
