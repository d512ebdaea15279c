/*
 * Adds a type's code, typeName and objType to the id, merchant, creator and time fields it
 * inherits from GeneralObject. All three new fields are plain strings stored without checks.
 */
package net.taltevan.isone.modules.storedcard.bean;

/**
 * 统一储值卡-类型信息
 */
public class StoredCardType extends GeneralObject {
    String code;
    String typeName;
    String objType;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }
}
