/*
 * Holds one customer's account and contact details as plain strings, with getters and setters that
 * store and return values unchanged. ThirdInteractionProcess gets an instance from
 * ThirdInteractionHelper.userInfoHandle and only checks whether it is null. Unlike the order bean,
 * no field has a default, so each one reads null until its setter runs.
 */
package net.taltevan.isone.modules.thirdinteraction.bean.executeTimeBean;

public class UserInfoBean {
    private String astrUserID;//账号/邮箱/手机号码/
    private String astrPWD;//密码[md5]
    private String astrCustomerName;//姓名
    /**
     * The date is kept as text; the example format in the note is not enforced, so any string is
     * accepted and returned as given.
     */
    private String astrBirthday;//生日  2000-01-01 格式
    private String astrEMail;//邮箱
    private String astrNotes;// 备注
    private String astrPostCode;//邮编
    /**
     * This field and the next share the same code list in their notes but are stored separately,
     * so setting one leaves the other null.
     */
    private String astrKnowSource;//获取方式 1，自我研发 2，网络查询 3，朋友介绍 4，报纸广告 5，百度
    private String astrCustSource;//获取方式 1，自我研发 2，网络查询 3，朋友介绍 4，报纸广告 5，百度
    /**
     * Level codes are kept as strings such as "2"; no code list is checked here, so an unknown
     * code is stored as is.
     */
    private String astrCustomerLevel;//员工级别 1，会员 2，VIP 3，SVIP
    /**
     * No default country is set, even though the note names one, so the field stays null until
     * setAstrCountry is called.
     */
    private String astrCountry;// 国家[中国]
    private String astrProvince;// 省
    private String astrCity;// 市
    private String astrTaobao;// 用户淘宝账号
    /**
     * Stored as free text; the class defines no allowed values.
     */
    private String astrSex;// 性别
    private String astrAddress;// 收货地址[送货地址]
    private String astrTel1;// 收货人电话
    private String astrTel2;// 收货人手机


    public String getAstrUserID() {
        return astrUserID;
    }

    public void setAstrUserID(String astrUserID) {
        this.astrUserID = astrUserID;
    }

    public String getAstrPWD() {
        return astrPWD;
    }

    /**
     * Stores the given string as is and hashes nothing, so callers must pass the already hashed
     * value that the field note describes.
     */
    public void setAstrPWD(String astrPWD) {
        this.astrPWD = astrPWD;
    }

    public String getAstrCustomerName() {
        return astrCustomerName;
    }

    public void setAstrCustomerName(String astrCustomerName) {
        this.astrCustomerName = astrCustomerName;
    }

    public String getAstrBirthday() {
        return astrBirthday;
    }

    /**
     * Any text is kept, including an empty string or a date in another format.
     */
    public void setAstrBirthday(String astrBirthday) {
        this.astrBirthday = astrBirthday;
    }

    public String getAstrEMail() {
        return astrEMail;
    }

    public void setAstrEMail(String astrEMail) {
        this.astrEMail = astrEMail;
    }

    public String getAstrNotes() {
        return astrNotes;
    }

    public void setAstrNotes(String astrNotes) {
        this.astrNotes = astrNotes;
    }

    public String getAstrPostCode() {
        return astrPostCode;
    }

    public void setAstrPostCode(String astrPostCode) {
        this.astrPostCode = astrPostCode;
    }

    public String getAstrKnowSource() {
        return astrKnowSource;
    }

    public void setAstrKnowSource(String astrKnowSource) {
        this.astrKnowSource = astrKnowSource;
    }

    public String getAstrCustSource() {
        return astrCustSource;
    }

    public void setAstrCustSource(String astrCustSource) {
        this.astrCustSource = astrCustSource;
    }

    public String getAstrCustomerLevel() {
        return astrCustomerLevel;
    }

    public void setAstrCustomerLevel(String astrCustomerLevel) {
        this.astrCustomerLevel = astrCustomerLevel;
    }

    public String getAstrCountry() {
        return astrCountry;
    }

    public void setAstrCountry(String astrCountry) {
        this.astrCountry = astrCountry;
    }

    public String getAstrProvince() {
        return astrProvince;
    }

    public void setAstrProvince(String astrProvince) {
        this.astrProvince = astrProvince;
    }

    public String getAstrCity() {
        return astrCity;
    }

    public void setAstrCity(String astrCity) {
        this.astrCity = astrCity;
    }

    public String getAstrTaobao() {
        return astrTaobao;
    }

    public void setAstrTaobao(String astrTaobao) {
        this.astrTaobao = astrTaobao;
    }

    public String getAstrSex() {
        return astrSex;
    }

    public void setAstrSex(String astrSex) {
        this.astrSex = astrSex;
    }

    public String getAstrAddress() {
        return astrAddress;
    }

    public void setAstrAddress(String astrAddress) {
        this.astrAddress = astrAddress;
    }

    public String getAstrTel1() {
        return astrTel1;
    }

    public void setAstrTel1(String astrTel1) {
        this.astrTel1 = astrTel1;
    }

    public String getAstrTel2() {
        return astrTel2;
    }

    public void setAstrTel2(String astrTel2) {
        this.astrTel2 = astrTel2;
    }


}
