/*
 * Bean describing one generation batch of stored cards: name, code, card type, generation state,
 * quantity, password settings, ids of the key and encrypted-password files, a print flag and a
 * money amount. StoredCard rows refer to a batch through batchId. Only quantity has a starting
 * value (0L); every other field stays null until it is set.
 */
package net.taltevan.isone.modules.storedcard.bean;

/**
 * 统一储值卡-批次信息
 *  
 **/
public class StoredCardBatch extends GeneralObject {
    /**
     * 批次名称
     */
    private String batchName;

    /**
     * 批次号
     */
    private String code;

    /**
     * 类型
     */
    private String objType;

    /**
     * 类型Id
     */
    private String scTypeId;

    /**
     * 生成状态
     */
    private Integer state;

    /**
     * 生成数量
     */
    private Long quantity = 0L;

    /**
     * 密码是否随机处理
     */
    private String isRandomPwd;

    /**
     * 密码长度
     */
    private String pwdLength;

    /**
     * 密码
     */
    private String password;

    /**
     * 密钥文件
     */
    private String keyFileId;

    /**
     * 密码加密文件
     */
    private String encryptFileId;

    /**
     * 是否已经导出打印文件
     */
    private String usedPrint;

    /**
     * 批次金额
     */
    private Long money;

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getScTypeId() {
        return scTypeId;
    }

    public void setScTypeId(String scTypeId) {
        this.scTypeId = scTypeId;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    /**
     * Starts at 0L rather than null, so a batch created but never filled reports zero cards. It
     * can still be set to null explicitly.
     */
    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    /**
     * The accessor pair is named getRandomPwd and setRandomPwd while the field is isRandomPwd, so
     * bean tooling sees the property as randomPwd. The flag is a String, not a boolean.
     */
    public String getRandomPwd() {
        return isRandomPwd;
    }

    public void setRandomPwd(String randomPwd) {
        isRandomPwd = randomPwd;
    }

    /**
     * The length is kept as a String, so any caller that needs a number must parse it and handle
     * non-numeric text.
     */
    public String getPwdLength() {
        return pwdLength;
    }

    public void setPwdLength(String pwdLength) {
        this.pwdLength = pwdLength;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getKeyFileId() {
        return keyFileId;
    }

    public void setKeyFileId(String keyFileId) {
        this.keyFileId = keyFileId;
    }

    public String getEncryptFileId() {
        return encryptFileId;
    }

    public void setEncryptFileId(String encryptFileId) {
        this.encryptFileId = encryptFileId;
    }

    /**
     * A String flag whose allowed values are not defined in this class.
     */
    public String getUsedPrint() {
        return usedPrint;
    }

    public void setUsedPrint(String usedPrint) {
        this.usedPrint = usedPrint;
    }

    public Long getMoney() {
        return money;
    }

    public void setMoney(Long money) {
        this.money = money;
    }
}
