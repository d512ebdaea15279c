/*
 * Holds the criteria of one credit search. It has ids for the record, merchant, product and user,
 * several rating strings and two comment strings. It also has two create-time ranges, one with the
 * m2u prefix and one with the u2p prefix. Each instance names its search type and query builder
 * through the overrides. The time bounds are primitive longs that start at -1, so unset differs
 * from every non-negative time; the strings start null.
 */
package net.taltevan.isone.lucene.search.credit;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at -1, add none.
 */
public class CreditSearchArgs extends SearchArgs {
    private String apprType;
    private String desc;
    private String grade;
    private String id;
    /**
     * -1 marks the begin bound as unset, because a long cannot be null. A caller wanting a real
     * bound must pass something other than -1; for example, 0 is usable and -1 is not.
     */
    private long m2uBeginCreateTime = -1;
    private String m2uComment;
    /**
     * Set apart from m2uBeginCreateTime. Either bound may stay at -1 while the other is set, and
     * no check keeps begin below end.
     */
    private long m2uEndCreateTime = -1;
    private String merchantId;
    private String productId;
    private String server;
    private String speed;
    private String star;
    /**
     * The u2p pair starts at -1 like the m2u pair, but it is a separate range with its own fields.
     */
    private long u2pBeginCreateTime = -1;
    private String u2pComment;
    private long u2pEndCreateTime = -1;
    private String userId;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.CREDIT;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Obtained from CreditQueryBuilder.getInstance on each call.
        return CreditQueryBuilder.getInstance();
    }

    public String getApprType() {
        return apprType;
    }

    public void setApprType(String apprType) {
        this.apprType = apprType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getM2uBeginCreateTime() {
        return m2uBeginCreateTime;
    }

    public void setM2uBeginCreateTime(long m2uBeginCreateTime) {
        this.m2uBeginCreateTime = m2uBeginCreateTime;
    }

    public String getM2uComment() {
        return m2uComment;
    }

    public void setM2uComment(String m2uComment) {
        this.m2uComment = m2uComment;
    }

    public long getM2uEndCreateTime() {
        return m2uEndCreateTime;
    }

    public void setM2uEndCreateTime(long m2uEndCreateTime) {
        this.m2uEndCreateTime = m2uEndCreateTime;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getServer() {
        return server;
    }

    public String getSpeed() {
        return speed;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public long getU2pBeginCreateTime() {
        return u2pBeginCreateTime;
    }

    public String getU2pComment() {
        return u2pComment;
    }

    public void setU2pComment(String u2pComment) {
        this.u2pComment = u2pComment;
    }

    public long getU2pEndCreateTime() {
        return u2pEndCreateTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
