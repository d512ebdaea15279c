/*
 * Plain data holder for one lottery hit: who hit, which award of which lottery, when, whether and
 * when the prize was accepted, the linked prize order, and a type marker that tells real hits from
 * phantom ones. It has no logic beyond getters and setters, and type starts as REAL_RECODE, so a
 * record is real unless set otherwise.
 */
package net.taltevan.isone.modules.lottery.bean;

import java.util.Date;

public class HitAward {

    /**
     * Type marker for a real hit record; it is also the initial value of type on every new
     * instance.
     */
    public static String REAL_RECODE = "T";//真实中奖记录
    /**
     * Type marker for a phantom record, the kind kept for a draw that did not win a prize.
     */
    public static String FAKER_RECODE = "F";//幻影中奖纪录

    /**
     * 编号
     */
    private String id;
    /**
     * 中奖日期
     */
    private Date hitTime;
    /**
     * 中奖用户编号
     */
    private String hitUserId;
    /**
     * 中奖奖项编号
     */
    private String hitAwardId;
    /**
     * 中奖项名称
     */
    private String hitAwardName;
    /**
     * 所属抽奖活动
     */
    private String lotteryId;
    /**
     * 奖项描述
     */
    private String description;
    /**
     * 是否领奖
     */
    private boolean isAccept;
    /**
     * 领奖日期
     */
    private Date acceptTime;

    /**
     * 奖品订单编号
     */

    private String orderId;

    /**
     * 中奖记录类型（T：真实中奖纪录--默认[有奖品的中奖记录]，F：幻影中奖记录[对于不"中"的记录]）
     */

    private String type = REAL_RECODE;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getHitTime() {
        return hitTime;
    }

    public void setHitTime(Date hitTime) {
        this.hitTime = hitTime;
    }

    public String getHitUserId() {
        return hitUserId;
    }

    public void setHitUserId(String hitUserId) {
        this.hitUserId = hitUserId;
    }

    public String getHitAwardId() {
        return hitAwardId;
    }

    public void setHitAwardId(String hitAwardId) {
        this.hitAwardId = hitAwardId;
    }

    public String getHitAwardName() {
        return hitAwardName;
    }

    public void setHitAwardName(String hitAwardName) {
        this.hitAwardName = hitAwardName;
    }

    public String getLotteryId() {
        return lotteryId;
    }

    public void setLotteryId(String lotteryId) {
        this.lotteryId = lotteryId;
    }

    /**
     * The boolean getter/setter pair follows the JavaBeans is/set convention, so bean tools see
     * this as a property named accept, not isAccept.
     */
    public boolean isAccept() {
        return isAccept;
    }

    public void setAccept(boolean accept) {
        isAccept = accept;
    }

    public Date getAcceptTime() {
        return acceptTime;
    }

    public void setAcceptTime(Date acceptTime) {
        this.acceptTime = acceptTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getType() {
        return type;
    }

    /**
     * Any string is accepted here; nothing limits type to the two marker constants.
     */
    public void setType(String type) {
        this.type = type;
    }
}
