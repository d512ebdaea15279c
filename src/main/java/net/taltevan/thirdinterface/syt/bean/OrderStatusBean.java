/*
 * Records one change of an order's state: the order id plus the pay state and process status
 * before and after the change, as public fields with plain accessors. The old_ and new_ values are
 * set independently and nothing copies or compares them, so a caller that logs only a process
 * status change must set both pay state fields itself or they stay null.
 */
package net.taltevan.thirdinterface.syt.bean;

import java.sql.Timestamp;

public class OrderStatusBean {


    public String oId;
    public Timestamp rq;
    public String old_payState;
    public String old_cProcessStatus;
    public String new_payState;
    public String new_cProcessStatus;

    public String getoId() {
        return oId;
    }

    public void setoId(String oId) {
        this.oId = oId;
    }

    public Timestamp getRq() {
        return rq;
    }

    public void setRq(Timestamp rq) {
        this.rq = rq;
    }

    public String getOld_payState() {
        return old_payState;
    }

    public void setOld_payState(String old_payState) {
        this.old_payState = old_payState;
    }

    public String getOld_cProcessStatus() {
        return old_cProcessStatus;
    }

    public void setOld_cProcessStatus(String old_cProcessStatus) {
        this.old_cProcessStatus = old_cProcessStatus;
    }

    public String getNew_payState() {
        return new_payState;
    }

    public void setNew_payState(String new_payState) {
        this.new_payState = new_payState;
    }

    public String getNew_cProcessStatus() {
        return new_cProcessStatus;
    }

    public void setNew_cProcessStatus(String new_cProcessStatus) {
        this.new_cProcessStatus = new_cProcessStatus;
    }
}
