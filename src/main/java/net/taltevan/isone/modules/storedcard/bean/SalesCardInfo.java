/*
 * Plain holder for the sales details of a stored card: an amount kept as a Long and three strings
 * naming the selling unit, store and clerk. StoredCard keeps one of these in its salesInfo field.
 * Each getter returns whatever its setter last stored, and null until then.
 */
package net.taltevan.isone.modules.storedcard.bean;

/**
 * 统一储值卡-销售信息
 *  
 **/
public class SalesCardInfo {

    /**
     * 金额
     */
    private Long salesAmount;

    /**
     * 销售单位
     */
    private String salesUnit;

    /**
     * 销售店铺
     */
    private String salesStore;

    /**
     * 销售店员
     */
    private String salesPerson;

    public Long getSalesAmount() {
        return salesAmount;
    }

    public void setSalesAmount(Long salesAmount) {
        this.salesAmount = salesAmount;
    }

    public String getSalesUnit() {
        return salesUnit;
    }

    public void setSalesUnit(String salesUnit) {
        this.salesUnit = salesUnit;
    }

    public String getSalesStore() {
        return salesStore;
    }

    public void setSalesStore(String salesStore) {
        this.salesStore = salesStore;
    }

    public String getSalesPerson() {
        return salesPerson;
    }

    public void setSalesPerson(String salesPerson) {
        this.salesPerson = salesPerson;
    }
}
