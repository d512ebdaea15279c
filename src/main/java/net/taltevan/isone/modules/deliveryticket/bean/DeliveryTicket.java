/*
 * Holds one ticket's state as plain fields with getters and setters and no logic of its own: the
 * number, batch and type ids, password strings, status flags with the user and time of each
 * change, validity dates and a nested SalesInfo. Each flag is a String rather than a boolean, so
 * whoever fills the bean decides which values it holds. Any field stays null until its setter
 * runs. Fields have package access, so classes in the same package can read or write them without
 * the accessors.
 */
package net.taltevan.isone.modules.deliveryticket.bean;

import java.util.Date;

public class DeliveryTicket extends GeneralObject
{
    /**
     * The batch and type links are String ids, not object references, so nothing in this class
     * keeps them in step with a DeliveryTicketBatch or DeliveryTicketType object.
     */
    String ticketNumber;
    String ticketBatchId;
    String ticketTypeId;
    /**
     * The three password strings are stored exactly as given, with no hashing, generation or
     * comparison in this class.
     */
    String password;
    String pwdRandom;
    String pwdHash;
    /**
     * Each status flag has its own companion fields, for example frozen with frozenUserId and
     * frozenTime. A setter writes only its own field, so marking a ticket frozen does not record
     * who froze it or when.
     */
    String frozen;
    String activated;
    String returnStatus;
    String frozenUserId;
    String activatedUserId;
    /**
     * Fields with an "is" prefix have accessors without it, such as getBind and setBind for
     * isBind. Under JavaBeans naming the property is therefore "bind", and renaming an accessor
     * changes the property name that introspection sees.
     */
    String isBind;
    String bindUserId;
    String isVirtual;
    String isInvalid;
    String isDelivery;
    String isExchange;
    String distribution;
    /**
     * Kept by reference, so the getter returns the same SalesInfo object and changes made through
     * it show up in this ticket. It is null until set.
     */
    SalesInfo salesInfo;

    /**
     * These are mutable java.util.Date objects, stored and returned by reference, so changing a
     * Date after passing it in or reading it out also changes this ticket's value.
     */
    Date bindTime;
    /**
     * The validity window is stored as given, with no check that effectiveBegin comes before
     * effectiveEnd.
     */
    Date effectiveBegin;
    Date effectiveEnd;
    Date activatedTime;
    Date returnStatusTime;
    Date frozenTime;
    Date exchangeTime;
    Date distributionTime;

    public String getTicketNumber()
    {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber)
    {
        this.ticketNumber = ticketNumber;
    }

    public String getTicketBatchId()
    {
        return ticketBatchId;
    }

    public void setTicketBatchId(String ticketBatchId)
    {
        this.ticketBatchId = ticketBatchId;
    }

    public String getTicketTypeId()
    {
        return ticketTypeId;
    }

    public void setTicketTypeId(String ticketTypeId)
    {
        this.ticketTypeId = ticketTypeId;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPwdRandom()
    {
        return pwdRandom;
    }

    public void setPwdRandom(String pwdRandom)
    {
        this.pwdRandom = pwdRandom;
    }

    public String getPwdHash()
    {
        return pwdHash;
    }

    public void setPwdHash(String pwdHash)
    {
        this.pwdHash = pwdHash;
    }

    public String getFrozen()
    {
        return frozen;
    }

    public void setFrozen(String frozen)
    {
        this.frozen = frozen;
    }

    public String getActivated()
    {
        return activated;
    }

    public void setActivated(String activated)
    {
        this.activated = activated;
    }

    public String getReturnStatus()
    {
        return returnStatus;
    }

    public void setReturnStatus(String returnStatus)
    {
        this.returnStatus = returnStatus;
    }

    public Date getReturnStatusTime()
    {
        return returnStatusTime;
    }

    public void setReturnStatusTime(Date returnStatusTime)
    {
        this.returnStatusTime = returnStatusTime;
    }

    public Date getFrozenTime()
    {
        return frozenTime;
    }

    public void setFrozenTime(Date frozenTime)
    {
        this.frozenTime = frozenTime;
    }

    public String getFrozenUserId()
    {
        return frozenUserId;
    }

    public void setFrozenUserId(String frozenUserId)
    {
        this.frozenUserId = frozenUserId;
    }

    public Date getActivatedTime()
    {
        return activatedTime;
    }

    public void setActivatedTime(Date activatedTime)
    {
        this.activatedTime = activatedTime;
    }

    public String getActivatedUserId()
    {
        return activatedUserId;
    }

    public void setActivatedUserId(String activatedUserId)
    {
        this.activatedUserId = activatedUserId;
    }

    public Date getEffectiveBegin()
    {
        return effectiveBegin;
    }

    public void setEffectiveBegin(Date effectiveBegin)
    {
        this.effectiveBegin = effectiveBegin;
    }

    public Date getEffectiveEnd()
    {
        return effectiveEnd;
    }

    public void setEffectiveEnd(Date effectiveEnd)
    {
        this.effectiveEnd = effectiveEnd;
    }

    public String getBind()
    {
        return isBind;
    }

    public void setBind(String bind)
    {
        isBind = bind;
    }

    public String getBindUserId()
    {
        return bindUserId;
    }

    public void setBindUserId(String bindUserId)
    {
        this.bindUserId = bindUserId;
    }

    public Date getBindTime()
    {
        return bindTime;
    }

    public void setBindTime(Date bindTime)
    {
        this.bindTime = bindTime;
    }

    public String getVirtual()
    {
        return isVirtual;
    }

    public void setVirtual(String aVirtual)
    {
        isVirtual = aVirtual;
    }

    public String getInvalid()
    {
        return isInvalid;
    }

    public void setInvalid(String invalid)
    {
        isInvalid = invalid;
    }

    public String getDelivery()
    {
        return isDelivery;
    }

    public void setDelivery(String delivery)
    {
        isDelivery = delivery;
    }

    public String getExchange()
    {
        return isExchange;
    }

    public void setExchange(String exchange)
    {
        isExchange = exchange;
    }

    public Date getExchangeTime()
    {
        return exchangeTime;
    }

    public void setExchangeTime(Date exchangeTime)
    {
        this.exchangeTime = exchangeTime;
    }

    public SalesInfo getSalesInfo()
    {
        return salesInfo;
    }

    public void setSalesInfo(SalesInfo salesInfo)
    {
        this.salesInfo = salesInfo;
    }

    public String getDistribution()
    {
        return distribution;
    }

    public void setDistribution(String distribution)
    {
        this.distribution = distribution;
    }

    /**
     * Setting the distribution flag leaves distributionTime unchanged, so callers that want both
     * recorded must set each one.
     */
    public Date getDistributionTime()
    {
        return distributionTime;
    }

    public void setDistributionTime(Date distributionTime)
    {
        this.distributionTime = distributionTime;
    }
}
