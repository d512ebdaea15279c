/*
 * Describes one live query window: the merchant, the pay interfaces to sum over, and a begin and
 * end time. It is a plain holder with no checks, so begin may even be after end.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

import java.util.List;

/**
 * A time slice shorter than a cached hour, summed live for each pay interface of the merchant.
 */
public class FinancialRealTimeCondition {
    String merId;
    /**
     * One sum is expected per id in this list; an empty or null list gives nothing to sum.
     */
    List<String> payInterfaceIds;
    /**
     * The unit is whatever the caller uses for both bounds; the two must match.
     */
    long beginTime;
    long endTime;

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public List<String> getPayInterfaceIds() {
        return payInterfaceIds;
    }

    public void setPayInterfaceIds(List<String> payInterfaceIds) {
        this.payInterfaceIds = payInterfaceIds;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
