/*
 * Holds the optional criteria for a delivery ticket type search and points the search client at
 * DELIVERYTICKETTYPE and the shared DeliveryTicketTypeQueryBuilder. Null or blank strings add no
 * clause. The numeric fields use sentinels that the builder checks: -1 for the price bounds and
 * Long.MAX_VALUE for the creation-time bounds.
 */
package net.taltevan.isone.lucene.search.deliveryticket.tickettype;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class DeliveryTicketTypeSearchArgs extends SearchArgs {
    private String id;
    private String name;
    private String merchantId;
    private String objType;
    private String coding;
    /**
     * -1 marks a price bound as unset in filterByPrice; any other value, 0 included, becomes an
     * inclusive bound.
     */
    private long lowTotalPrice = -1;
    private long highTotalPrice = -1;
    /**
     * Long.MAX_VALUE marks these as unset in filterByCreateTime. Setting only createBeginTime
     * gives a range with a null upper end.
     */
    private long createBeginTime = Long.MAX_VALUE;
    private long createEndTime = Long.MAX_VALUE;

    public SearchType getSearchType() {
        return SearchTypes.DELIVERYTICKETTYPE;
    }


    public QueryBuilder getQueryBuilder() {
        return DeliveryTicketTypeQueryBuilder.getInstance();
    }

    public String getId() {
        return id;
    }


    /**
     * Matched against the index field id with a term query; it is not checked for the dtt_ prefix
     * that the document builder requires.
     */
    public void setId(String id) {
        this.id = id;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getMerchantId() {
        return merchantId;
    }


    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }


    public String getObjType() {
        return objType;
    }


    public void setObjType(String objType) {
        this.objType = objType;
    }


    public String getCoding() {
        return coding;
    }


    public void setCoding(String coding) {
        this.coding = coding;
    }


    public long getCreateBeginTime() {
        return createBeginTime;
    }


    public void setCreateBeginTime(long createBeginTime) {
        this.createBeginTime = createBeginTime;
    }


    public long getCreateEndTime() {
        return createEndTime;
    }


    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }


    public long getLowTotalPrice() {
        return lowTotalPrice;
    }


    public void setLowTotalPrice(long lowTotalPrice) {
        this.lowTotalPrice = lowTotalPrice;
    }


    public long getHighTotalPrice() {
        return highTotalPrice;
    }


    public void setHighTotalPrice(long highTotalPrice) {
        this.highTotalPrice = highTotalPrice;
    }

}
