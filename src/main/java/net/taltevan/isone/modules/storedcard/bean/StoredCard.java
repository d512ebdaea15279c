/*
 * Bean for one stored-value card: number, batch, bound user, password salt and hash, 0/1 status
 * flags, balance, type, track and safe codes, sales details and validity times. The batch and
 * status fields point at StoredCardBatch and the StoredCardState enums. The class only stores
 * values; it does not check that they agree with each other.
 */
package net.taltevan.isone.modules.storedcard.bean;

/**
 * 统一储值卡-card info
 *
 **/
public class StoredCard extends GeneralObject {

    /**
     * 卡号
     */
    private String cardNumber;

    /**
     * 所属批次id，对应StoredCardBatch的id
     */
    private String batchId;

    /**
     * 绑定人，对应User的id
     */
    private String bindUserId;

    /**
     * 密码随机数
     */
    private String pwdRandom;

    /**
     * 密码hash
     */
    private String pwdHash;

    /**
     * 是否激活：0:未激活，1:已激活
     */
    private Integer activated;

    /**
     * 是否作废：0:未作废，1:已作废
     */
    private Integer invalid;

    /**
     * 是否冻结：0:未冻结，1:已冻结
     */
    private Integer frozen;

    /**
     * 余额
     */
    private Long money;

    /**
     * 分配状态：0:未分配，1:已分配
     */
    private Integer distribution;

    /**
     * 储值卡类型Id
     */
    private String scTypeId;

    /**
     * 类型
     */
    private String objType;


    /**
     * 磁道序列号
     */
    private String trackNum;

    /**
     * 安全码、校验码
     */
    private String safeCode;

    /**
     * 销售信息
     */
    private SalesCardInfo salesInfo;

    /**
     * 有效期开始时间
     */
    private Long effectiveBegin;

    /**
     * 有效期结束时间
     */
    private Long effectiveEnd;

    /**
     * 激活时间
     */
    private Long activatedTime;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * Holds the id of the StoredCardBatch the card came from. Nothing here checks that such a
     * batch exists.
     */
    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getBindUserId() {
        return bindUserId;
    }

    public void setBindUserId(String bindUserId) {
        this.bindUserId = bindUserId;
    }

    /**
     * The random value and the hash are stored as separate strings, and the class never derives
     * one from the other.
     */
    public String getPwdRandom() {
        return pwdRandom;
    }

    public void setPwdRandom(String pwdRandom) {
        this.pwdRandom = pwdRandom;
    }

    public String getPwdHash() {
        return pwdHash;
    }

    public void setPwdHash(String pwdHash) {
        this.pwdHash = pwdHash;
    }

    /**
     * Uses the keys of StoredCardState.ACTIVATED, 0 for no and 1 for yes. The boxed Integer can be
     * null, and unboxing a null into ACTIVATED.get(int) throws NullPointerException.
     */
    public Integer getActivated() {
        return activated;
    }

    public void setActivated(Integer activated) {
        this.activated = activated;
    }

    /**
     * Uses the keys of StoredCardState.INVALID (0 or 1); the same null-unboxing caution applies
     * here.
     */
    public Integer getInvalid() {
        return invalid;
    }

    public void setInvalid(Integer invalid) {
        this.invalid = invalid;
    }

    /**
     * Uses the keys of StoredCardState.FROZEN (0 or 1), and a null value has to be checked before
     * calling FROZEN.get(int).
     */
    public Integer getFrozen() {
        return frozen;
    }

    public void setFrozen(Integer frozen) {
        this.frozen = frozen;
    }

    /**
     * The balance is a Long with no lower bound enforced, so zero, a negative value or null are
     * all accepted as stored.
     */
    public Long getMoney() {
        return money;
    }

    public void setMoney(Long money) {
        this.money = money;
    }

    public SalesCardInfo getSalesInfo() {
        return salesInfo;
    }

    public void setSalesInfo(SalesCardInfo salesInfo) {
        this.salesInfo = salesInfo;
    }

    /**
     * effectiveBegin and effectiveEnd are independent Longs; nothing here requires begin to be at
     * or before end.
     */
    public Long getEffectiveBegin() {
        return effectiveBegin;
    }

    public void setEffectiveBegin(Long effectiveBegin) {
        this.effectiveBegin = effectiveBegin;
    }

    public Long getEffectiveEnd() {
        return effectiveEnd;
    }

    public void setEffectiveEnd(Long effectiveEnd) {
        this.effectiveEnd = effectiveEnd;
    }

    public Long getActivatedTime() {
        return activatedTime;
    }

    public void setActivatedTime(Long activatedTime) {
        this.activatedTime = activatedTime;
    }

    /**
     * Uses the keys of StoredCardState.DISTRIBUTION (0 or 1), and may be null.
     */
    public Integer getDistribution() {
        return distribution;
    }

    public void setDistribution(Integer distribution) {
        this.distribution = distribution;
    }

    public String getScTypeId() {
        return scTypeId;
    }

    public void setScTypeId(String scTypeId) {
        this.scTypeId = scTypeId;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getTrackNum() {
        return trackNum;
    }

    public void setTrackNum(String trackNum) {
        this.trackNum = trackNum;
    }

    public String getSafeCode() {
        return safeCode;
    }

    public void setSafeCode(String safeCode) {
        this.safeCode = safeCode;
    }
}
