/*
 * Stores one JSON parameter object per merchant and column in the flex object store, under the key
 * merchantId_columnId_sysargument. getSysArgument reads that object and can create a skeleton for
 * it, while updateSysArgument overwrites it whole. The same store also keeps raw
 * acId-to-merchantId strings and a shared title-colour object.
 */
package net.taltevan.isone.modules.sysargument.impl;

import net.taltevan.isone.modules.sysargument.ISysArgumentService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 一般性参数定义
 * </p>
 * 1.参数对象为json对象格式
 * 2.参数Id为merchantId_columnId_sysargument字符串
 */
public class NormalSysArgumentService implements ISysArgumentService {


    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * For example, merchant "m1" and column "c2" give "m1_c2_sysargument"; neither part is checked
     * here.
     */
    public String getId(String merchantId, String columnId) throws Exception {
        String id = merchantId + "_" + columnId + "_sysargument";
        return id;
    }

    public JSONObject getSysArgument(String merchantId, String columnId) throws Exception {
        return getSysArgument(merchantId, columnId, false);
    }


    /**
     * Returns null before touching storage when either id is blank or pigeon is unset. With
     * createNew, a missing object is saved as a skeleton holding id, merchantId and columnId, and
     * that skeleton is returned.
     */
    public JSONObject getSysArgument(String merchantId, String columnId, boolean createNew) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId)) {
            return null;
        }
        String id = getId(merchantId, columnId);
        if (pigeon == null) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            if (createNew) {
                JSONObject jSysArgument = new JSONObject();
                jSysArgument.put("id", id);
                jSysArgument.put("merchantId", merchantId);
                jSysArgument.put("columnId", columnId);
                pigeon.getFlexObjectFactory().saveContent(id, jSysArgument.toString());
                return jSysArgument;
            } else {
                return null;
            }
        } else {
            return new JSONObject(s);
        }
    }

    /**
     * Replaces the whole stored object; unlike getSysArgument, it does not check for blank ids.
     */
    public void updateSysArgument(JSONObject jSysArgument, String merchantId, String columnId) throws Exception {
        String id = getId(merchantId, columnId);
        pigeon.getFlexObjectFactory().saveContent(id, jSysArgument.toString());
    }

    /**
     * Any exception from the lookup is printed and turned into a null result.
     */
    @Override
    public JSONObject getObjectTitleColors() throws Exception {
        try {
            return CommonTools.getObject("ObjectTitle_Colors", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void saveAcIdMerchantIdMap(String acId, String merchantId) throws Exception {
        // acId is used directly as the store key, in the same store as the parameter objects.
        pigeon.getFlexObjectFactory().saveContent(acId, merchantId);
    }

    @Override
    public void deleteAcIdMerchantIdMap(String acId) throws Exception {
        // Removal stores an empty string, which getMerchantId then reports as null.
        pigeon.getFlexObjectFactory().saveContent(acId, "");
    }

    @Override
    public String getMerchantId(String acId) throws Exception {
        String merchantId = pigeon.getFlexObjectFactory().getContent(acId);
        if (StringUtils.isEmpty(merchantId)) {
            return null;
        }
        return merchantId;
    }
}
