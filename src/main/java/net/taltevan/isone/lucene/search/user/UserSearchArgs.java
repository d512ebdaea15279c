/*
 * Holds the filters for one user search, the largest set in this group, together with the builder
 * from UserQueryBuilder.getInstance(). Unlike the other argument classes, the SearchType is a
 * field: it defaults to SearchTypes.USER and can be replaced through setSearchType, while the
 * query builder stays the same. The numeric date bounds default to -1, not Long.MAX_VALUE, and
 * string filters and the extra-parameter map default to null. Callers set only the filters they
 * need before passing the instance on. Values are stored as given, with no check.
 */
package net.taltevan.isone.lucene.search.user;

import java.util.Map;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at -1, add none.
 */
public class UserSearchArgs extends SearchArgs {
    /**
     * Starts as SearchTypes.USER and is returned as is by getSearchType. Changing it redirects the
     * search to another type without changing the builder that getQueryBuilder returns.
     */
    private SearchTypes searchType = SearchTypes.USER;
    private String admin;
    private String adminGroup;
    private String agentId;
    /**
     * Uses -1 as its default, unlike the Long.MAX_VALUE used by the other argument classes. A real
     * value of -1 therefore cannot be told apart from an untouched bound.
     */
    private long beginBirthday = -1;
    /**
     * Lower creation-time bound with a default of -1. For example, setBeginCreateTime(0) yields 0,
     * which differs from the default, while setBeginCreateTime(-1) restores the default.
     */
    private long beginCreateTime = -1;
    /**
     * Kept as text alongside the two long birthday bounds. The string and the numeric range are
     * separate fields and are never synchronised.
     */
    private String birthday;
    private String buying;
    private String buyingProductName;
    private String checkedEmailStatus;
    private String checkedPhoneStatus;
    private String email;
    private long endBirthday = -1;
    /**
     * Upper creation-time bound, defaulting to -1 like beginCreateTime. No check here keeps it
     * after the lower bound.
     */
    private long endCreateTime = -1;
    private String fillParentId;
    private String gender;
    private String hasEmail;
    private String hasMobilPhone;
    private String hasPassword;
    private String id;
    private String idCard;
    private String identityNumber;
    private String identityType;
    private String isBindAgent;
    private String isDeleted;
    private String isDownlineMember;
    private String isEnable;
    private String keyword;
    private String loginId;
    private String memberGroup;
    private String merchantToAdmin;
    private String mid;
    private String mobilPhone;
    private String notAdminGroup;
    private String notMemberGroup;
    private String officePhone;
    private String organizationPath;
    /**
     * Null until set. Holds extra key-value filters that have no field of their own.
     */
    private Map<String, String> otherParams;
    private String parentID;
    private String parentMemberGroup;
    private String phone;
    private String realName;
    private String region;
    private String source;
    private String sourceIsOnline;
    private String userCardBindStatus;
    private String userType;

    /**
     * Returns the searchType field, so the result follows the last setSearchType call, including
     * null if null was passed.
     */
    @Override
    public SearchType getSearchType() {
        return searchType;
    }

    /**
     * Always UserQueryBuilder's instance, whatever searchType currently holds. Callers that switch
     * the type still get this builder.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return UserQueryBuilder.getInstance();
    }

    /**
     * Accepts any SearchTypes value, including null, without a check. The new value takes effect
     * on the next getSearchType call.
     */
    public void setSearchType(SearchTypes searchType) {
        this.searchType = searchType;
    }

    public String getAdmin() {
        return admin;
    }

    public String getAdminGroup() {
        return adminGroup;
    }

    public String getAgentId() {
        return agentId;
    }

    public long getBeginBirthday() {
        return beginBirthday;
    }

    public long getBeginCreateTime() {
        return beginCreateTime;
    }

    /**
     * Stores the value as given. Passing -1 puts the bound back to its default.
     */
    public void setBeginCreateTime(long beginCreateTime) {
        this.beginCreateTime = beginCreateTime;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getBuying() {
        return buying;
    }

    public void setBuying(String buying) {
        this.buying = buying;
    }

    public String getBuyingProductName() {
        return buyingProductName;
    }

    public void setBuyingProductName(String buyingProductName) {
        this.buyingProductName = buyingProductName;
    }

    public String getCheckedEmailStatus() {
        return checkedEmailStatus;
    }

    public void setCheckedEmailStatus(String checkedEmailStatus) {
        this.checkedEmailStatus = checkedEmailStatus;
    }

    public String getCheckedPhoneStatus() {
        return checkedPhoneStatus;
    }

    public void setCheckedPhoneStatus(String checkedPhoneStatus) {
        this.checkedPhoneStatus = checkedPhoneStatus;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getEndBirthday() {
        return endBirthday;
    }

    public long getEndCreateTime() {
        return endCreateTime;
    }

    /**
     * Stores the value as given. Nothing compares it with beginCreateTime.
     */
    public void setEndCreateTime(long endCreateTime) {
        this.endCreateTime = endCreateTime;
    }

    public String getFillParentId() {
        return fillParentId;
    }

    public void setFillParentId(String fillParentId) {
        this.fillParentId = fillParentId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getHasEmail() {
        return hasEmail;
    }

    public void setHasEmail(String hasEmail) {
        this.hasEmail = hasEmail;
    }

    public String getHasMobilPhone() {
        return hasMobilPhone;
    }

    public void setHasMobilPhone(String hasMobilPhone) {
        this.hasMobilPhone = hasMobilPhone;
    }

    public String getHasPassword() {
        return hasPassword;
    }

    public void setHasPassword(String hasPassword) {
        this.hasPassword = hasPassword;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getIdentityNumber() {
        return identityNumber;
    }

    public String getIdentityType() {
        return identityType;
    }

    public String getIsBindAgent() {
        return isBindAgent;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public String getIsDownlineMember() {
        return isDownlineMember;
    }

    public void setIsDownlineMember(String isDownlineMember) {
        this.isDownlineMember = isDownlineMember;
    }

    public String getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(String isEnable) {
        this.isEnable = isEnable;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getMemberGroup() {
        return memberGroup;
    }

    public void setMemberGroup(String memberGroup) {
        this.memberGroup = memberGroup;
    }

    public String getMerchantToAdmin() {
        return merchantToAdmin;
    }

    public void setMerchantToAdmin(String merchantToAdmin) {
        this.merchantToAdmin = merchantToAdmin;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getMobilPhone() {
        return mobilPhone;
    }

    public String getNotAdminGroup() {
        return notAdminGroup;
    }

    public String getNotMemberGroup() {
        return notMemberGroup;
    }

    public String getOfficePhone() {
        return officePhone;
    }

    public String getOrganizationPath() {
        return organizationPath;
    }

    public void setOrganizationPath(String organizationPath) {
        this.organizationPath = organizationPath;
    }

    public Map<String, String> getOtherParams() {
        return otherParams;
    }

    /**
     * Keeps the caller's map object itself rather than a copy. Later changes to that map are
     * visible through getOtherParams.
     */
    public void setOtherParams(Map<String, String> otherParams) {
        this.otherParams = otherParams;
    }

    public String getParentID() {
        return parentID;
    }

    /**
     * Stores parentID. It is a separate field from fillParentId and parentMemberGroup, and setting
     * one leaves the others unchanged.
     */
    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getParentMemberGroup() {
        return parentMemberGroup;
    }

    public void setParentMemberGroup(String parentMemberGroup) {
        this.parentMemberGroup = parentMemberGroup;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceIsOnline() {
        return sourceIsOnline;
    }

    public void setSourceIsOnline(String sourceIsOnline) {
        this.sourceIsOnline = sourceIsOnline;
    }

    public String getUserCardBindStatus() {
        return userCardBindStatus;
    }

    public void setUserCardBindStatus(String userCardBindStatus) {
        this.userCardBindStatus = userCardBindStatus;
    }

    public String getUserType() {
        return userType;
    }

}
