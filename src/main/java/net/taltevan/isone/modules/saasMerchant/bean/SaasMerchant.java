/*
 * Plain data holder for one SaaS merchant record, with a getter and setter for each field. The
 * service stores it with Util.beanToJson and rebuilds it with Util.bytesToBean. Counts, areas,
 * rents and yes/no flags are all kept as strings, so no numeric or boolean check happens here.
 */
package net.taltevan.isone.modules.saasMerchant.bean;

import java.util.Date;

/**
 * Declares no constructor, so only the implicit no-argument one exists.
 */
public class SaasMerchant {
    /**
     * Assigned by addSaasM as "saasm_" followed by the generated value, for example saasm_17. It
     * is also the key under which the content is stored and listed.
     */
    private String id;
    private String companyName;
    private String companyAddr;
    private String regionalism;//地区编码
    private String businessArea;//营业面积
    private String linkman;
    private String phone;
    private String foodTypes;//经营品类
    private String shopArea;//店面面积
    /**
     * Kept as a string like the other is-prefixed flags. This class neither defines nor checks a
     * set of allowed values.
     */
    private String isChain;//是否有加盟店
    private String staffCount;//员工人数
    private String sellCount;//销售桌数
    private String shopRental;//月租金
    private String isTakeOut;//是否有外卖
    private String takeOutCount;//外卖量
    private String capitalType;//注册资金
    private String isPoster;//是否有海报
    private String isOnline;//网上营销
    private String isComputer;//计算机营销
    private String isShoppingOnline;//是否可网上购物
    private String isReadyMaidanglao;//公司有无预制档口老
    private String takeOutScope;//外卖范围尺寸
    private String merchantType;//商家类型
    /**
     * The service compares this with a user's loginId when filtering by user. It must hold the
     * login id rather than the user id for those filters to match.
     */
    private String createUserId;
    /**
     * Set only by callers. The service never fills it in or checks it against createUserId.
     */
    private String createUserName;
    /**
     * Set by addSaasM at creation. updateSaasM saves the caller's bean as given, so a caller that
     * does not carry this value over loses it.
     */
    private Date createTime;
    private String describe;
    private String imgPath;
    /**
     * Drives list ordering. The service builds each list entry's sort key from this value in whole
     * seconds. It must still equal the stored value when a record is removed from a list or moved
     * between lists, or the entry will not be matched.
     */
    private Date lastModifiedDate;
    /**
     * Compared for exact string equality by the certifyState filter of searchSaasMByMap.
     */
    private String certifyState;

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * The service overwrites this on add and update, so a value a caller sets before those calls
     * does not persist.
     */
    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyAddr() {
        return companyAddr;
    }

    public void setCompanyAddr(String companyAddr) {
        this.companyAddr = companyAddr;
    }

    public String getRegionalism() {
        return regionalism;
    }

    public void setRegionalism(String regionalism) {
        this.regionalism = regionalism;
    }

    public String getBusinessArea() {
        return businessArea;
    }

    public void setBusinessArea(String businessArea) {
        this.businessArea = businessArea;
    }

    public String getLinkman() {
        return linkman;
    }

    public void setLinkman(String linkman) {
        this.linkman = linkman;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMerchantType() {
        return merchantType;
    }

    public void setMerchantType(String merchantType) {
        this.merchantType = merchantType;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getFoodTypes() {
        return foodTypes;
    }

    public void setFoodTypes(String foodTypes) {
        this.foodTypes = foodTypes;
    }

    public String getShopArea() {
        return shopArea;
    }

    public void setShopArea(String shopArea) {
        this.shopArea = shopArea;
    }

    public String getIsChain() {
        return isChain;
    }

    public void setIsChain(String chain) {
        isChain = chain;
    }

    public String getStaffCount() {
        return staffCount;
    }

    public void setStaffCount(String staffCount) {
        this.staffCount = staffCount;
    }

    public String getSellCount() {
        return sellCount;
    }

    public void setSellCount(String sellCount) {
        this.sellCount = sellCount;
    }

    public String getShopRental() {
        return shopRental;
    }

    public void setShopRental(String shopRental) {
        this.shopRental = shopRental;
    }

    public String getIsTakeOut() {
        return isTakeOut;
    }

    public void setIsTakeOut(String takeOut) {
        isTakeOut = takeOut;
    }

    public String getTakeOutCount() {
        return takeOutCount;
    }

    public void setTakeOutCount(String takeOutCount) {
        this.takeOutCount = takeOutCount;
    }

    public String getCapitalType() {
        return capitalType;
    }

    public void setCapitalType(String capitalType) {
        this.capitalType = capitalType;
    }

    public String getIsPoster() {
        return isPoster;
    }

    public void setIsPoster(String poster) {
        isPoster = poster;
    }

    public String getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(String online) {
        isOnline = online;
    }

    public String getIsComputer() {
        return isComputer;
    }

    public void setIsComputer(String computer) {
        isComputer = computer;
    }

    public String getIsShoppingOnline() {
        return isShoppingOnline;
    }

    public void setIsShoppingOnline(String shoppingOnline) {
        isShoppingOnline = shoppingOnline;
    }

    public String getIsReadyMaidanglao() {
        return isReadyMaidanglao;
    }

    public void setIsReadyMaidanglao(String readyMaidanglao) {
        isReadyMaidanglao = readyMaidanglao;
    }

    public String getTakeOutScope() {
        return takeOutScope;
    }

    public void setTakeOutScope(String takeOutScope) {
        this.takeOutScope = takeOutScope;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getCertifyState() {
        return certifyState;
    }

    public void setCertifyState(String certifyState) {
        this.certifyState = certifyState;
    }
}
