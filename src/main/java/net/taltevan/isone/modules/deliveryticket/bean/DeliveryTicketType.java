/*
 * Describes a ticket type with plain accessors: text fields, a String totalPrice, a delivery fee
 * id, a list of BindProductBean and a count.
 */
package net.taltevan.isone.modules.deliveryticket.bean;

import java.util.List;

public class DeliveryTicketType extends GeneralObject
{
    String name;
    String objType;
    /**
     * totalPrice is text, so any arithmetic on it needs parsing by the caller.
     */
    String totalPrice;
    String coding;
    String deliveryFeeId;
    /**
     * The list is kept by reference and is null until set. Nothing here ties chooseProductCount to
     * the list's size.
     */
    List<BindProductBean> bindProduct;
    /**
     * A primitive long, so it is 0 until set.
     */
    long chooseProductCount;

    public long getChooseProductCount()
    {
        return chooseProductCount;
    }

    public void setChooseProductCount(long chooseProductCount)
    {
        this.chooseProductCount = chooseProductCount;
    }


    public List<BindProductBean> getBindProduct()
    {
        return bindProduct;
    }

    public void setBindProduct(List<BindProductBean> bindProduct)
    {
        this.bindProduct = bindProduct;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getObjType()
    {
        return objType;
    }

    public void setObjType(String objType)
    {
        this.objType = objType;
    }

    public String getTotalPrice()
    {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice)
    {
        this.totalPrice = totalPrice;
    }

    public String getCoding()
    {
        return coding;
    }

    public void setCoding(String coding)
    {
        this.coding = coding;
    }

    public String getDeliveryFeeId()
    {
        return deliveryFeeId;
    }

    public void setDeliveryFeeId(String deliveryFeeId)
    {
        this.deliveryFeeId = deliveryFeeId;
    }
}
