/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

public class WarehouseDetail {
    private String warehouseNo;
    private String warehouseName;
    private String warehouseAddress;
    private String warehousePhone;

    public String getWarehouseNo() {
        return warehouseNo;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public String getWarehouseAddress() {
        return warehouseAddress;
    }

    public String getWarehousePhone() {
        return warehousePhone;
    }
}
