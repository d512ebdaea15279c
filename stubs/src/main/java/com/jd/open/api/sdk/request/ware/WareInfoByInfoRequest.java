/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareInfoByInfoSearchResponse;

/**
 * In this stub each setter only stores its value in a field that nothing reads, unlike the SDK
 * request class, which sends the set values as the call's parameters.
 */
public class WareInfoByInfoRequest extends AbstractRequest<WareInfoByInfoSearchResponse> {
    private String page;
    private String pageSize;
    private String cid;
    private String startPrice;
    private String endPrice;
    private String title;
    private String orderBy;
    private String startTime;
    private String endTime;
    private String wareStatus;
    private String startModified;
    private String endModified;
    private String itemNum;
    private String parentShopCategoryId;
    private String shopCategoryId;

    public void setPage(String page) {
        this.page = page;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setStartPrice(String startPrice) {
        this.startPrice = startPrice;
    }

    public void setEndPrice(String endPrice) {
        this.endPrice = endPrice;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setWareStatus(String wareStatus) {
        this.wareStatus = wareStatus;
    }

    public void setStartModified(String startModified) {
        this.startModified = startModified;
    }

    public void setEndModified(String endModified) {
        this.endModified = endModified;
    }

    public void setItemNum(String itemNum) {
        this.itemNum = itemNum;
    }

    public void setParentShopCategoryId(String parentShopCategoryId) {
        this.parentShopCategoryId = parentShopCategoryId;
    }

    public void setShopCategoryId(String shopCategoryId) {
        this.shopCategoryId = shopCategoryId;
    }

    public String getApiMethodName() {
        return "jingdong.ware.info.by.info";
    }
}
