/*
 * Stores QR code argument beans as JSON in the pigeon flex-object store under ids made of "qrc_"
 * plus a generated number. It also indexes each bean in a per-merchant sorted list, keyed by its
 * creation time in seconds. Adding writes the object and then the list entry. Deleting rebuilds
 * the same list key from the stored bean's merchantId and createTime, so those two fields must not
 * change after the bean is added. A second mapping saves a small {"id": objId} JSON under the part
 * of a QR code string after its first colon. Looking that mapping up returns the id only while the
 * referenced bean still exists.
 */
package net.taltevan.isone.modules.alipayqrcode.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.alipayqrcode.bean.QRCodeArgBean;
import net.taltevan.isone.modules.alipayqrcode.service.IQRCodeService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalQRCodeService implements IQRCodeService {

    /**
     * Package-private engine handle, null until setPigeon is called; every storage method
     * dereferences it.
     */
    IPigeonEngine pigeon;

    public String getNewId() throws Exception {
        // The "qrc_" prefix is what deleteQRCodeInfo and getQRCodeArg check for; ids without it
        // are rejected there.
        String id = "qrc_" + pigeon.getIdGenerator().getId("_QRCode");
        return id;
    }

    void addQRCodeInfoToList(QRCodeArgBean qrCodeArgBean) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(qrCodeArgBean.getId());
        // Milliseconds are cut to whole seconds (1,000,500 ms gives 1000). The key must equal the
        // one deleteFormQRCodeArgList builds, or the entry cannot be removed later.
        sobj.setKey(CommonTools.getRevertComparableString(qrCodeArgBean.getCreateTime().getTime() / 1000, 10));
        getQRCodeArgList(qrCodeArgBean.getMerchantId()).add(sobj);// 以时间作为key，降序
    }

    @Override
    public String addQRCodeInfo(QRCodeArgBean qrCodeArgBean) throws Exception {
        // Id and createTime are filled in before saving, so the stored JSON and the list key agree
        // on both.
        if (StringUtils.isBlank(qrCodeArgBean.getId())) {
            qrCodeArgBean.setId(getNewId());
        }
        if (qrCodeArgBean.getCreateTime() == null) {
            qrCodeArgBean.setCreateTime(new Date());
        }
        // The object is stored before the list entry, so if adding to the list throws, the object
        // stays stored without an index entry.
        pigeon.getFlexObjectFactory().addContent(qrCodeArgBean.getId(), Util.beanToJson(qrCodeArgBean));
        addQRCodeInfoToList(qrCodeArgBean);
        return qrCodeArgBean.getId();
    }

    @Override
    public void updateQRCodeInfo(QRCodeArgBean qrCodeArgBean) throws Exception {
        // A blank id makes this a silent no-op. The list is not touched and createTime is kept, so
        // the existing list key stays valid.
        if (StringUtils.isNotBlank(qrCodeArgBean.getId())) {
            qrCodeArgBean.setLastModifyTime(new Date());
            pigeon.getFlexObjectFactory().saveBytes(qrCodeArgBean.getId(), Util.beanToJson(qrCodeArgBean));
        }
    }

    @Override
    public String deleteQRCodeInfo(String id) throws Exception {
        // Return codes: "-1" for a blank id, "-2" for a missing "qrc_" prefix, and "0" otherwise,
        // including when no object was found.
        if (StringUtils.isBlank(id)) {
            return "-1";
        }
        if (!id.startsWith("qrc_")) {
            return "-2";
        }
        // The stored bean is read back because its merchantId and createTime are needed to rebuild
        // the list key.
        QRCodeArgBean qrCodeArgBean = getQRCodeArg(id);
        if (qrCodeArgBean != null) {
            deleteFormQRCodeArgList(qrCodeArgBean);
            pigeon.getFlexObjectFactory().deleteContent(id);
        }
        return "0";
    }

    void deleteFormQRCodeArgList(QRCodeArgBean qrCodeArgBean) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(qrCodeArgBean.getId());
        sobj.setKey(CommonTools.getRevertComparableString(qrCodeArgBean.getCreateTime().getTime() / 1000, 10));
        getQRCodeArgList(qrCodeArgBean.getMerchantId()).delete(sobj);
    }

    @Override
    public QRCodeArgBean getQRCodeArg(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        if (!id.startsWith("qrc_")) {
            return null;
        }
        // Missing or zero-length content is treated as not found and yields null.
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return (QRCodeArgBean) Util.bytesToBean(bytes, QRCodeArgBean.class);
    }

    @Override
    public List<QRCodeArgBean> getQRCodeArgByIds(List<String> ids) throws Exception {
        // Empty entries are skipped, so the result can be shorter than ids and its positions need
        // not match them.
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(ids);
        Vector<QRCodeArgBean> result = new Vector<QRCodeArgBean>();
        for (int i = 0; i < flexObjects.size(); i++) {
            FlexObjectEntry flexObject = flexObjects.get(i);
            if (!FlexObjectEntry.isEmpty(flexObject)) {
                QRCodeArgBean qrCodeArgBean = (QRCodeArgBean) Util.bytesToBean(flexObject.getBytes(), QRCodeArgBean.class);
                result.add(qrCodeArgBean);
            }
        }
        return result;
    }

    @Override
    public ISortList getQRCodeArgList(String merchantId) throws Exception {
        // One list per merchant; a null merchantId concatenates to "null_QRCodeList".
        String listName = merchantId + "_QRCodeList";
        return pigeon.getListFactory().getList(listName, true);// 以时间作为key，降序
    }

    @Override
    public String addQRCodeValueField(String qrCode, String objId) throws Exception {
        // 构造一个新的value字段，再将这个新的value字段装到以二维码冒号后部分命名的FLEX_OBJECT中
        //{"id":"qrc_13851242564940690843"}
        JSONObject jResult = new JSONObject();
        jResult.put("id", objId);

        // Only the segment at index 1 is used, e.g. "abc:xyz:1" stores under "xyz". Without a
        // colon nothing is saved, but qrCode is still returned.
        String[] qrCodes = qrCode.split(":");
        if (qrCodes.length > 1) {
            pigeon.getFlexObjectFactory().saveContent(qrCodes[1], jResult.toString());
        }
        return qrCode;
    }

    @Override
    public String getQRCodeValueField(String qrCode) throws Exception {
        String result = null;
        String[] qrCodes = qrCode.split(":");
        if (qrCodes.length > 1) {
            String s = pigeon.getFlexObjectFactory().getContent(qrCodes[1]);
            if (StringUtils.isNotBlank(s)) {
                JSONObject jObj = new JSONObject(s);
                // A missing "id" gives an empty string, which getQRCodeArg rejects as blank, so
                // the result stays null.
                String objId = jObj.optString("id");
                //检测此id是否还有效
                QRCodeArgBean argBean = getQRCodeArg(objId);
                if (argBean == null) {
                    //失效了，则什么都不返回
                } else {
                    //有效，则返回此id
                    result = objId;
                }
            }
        }
        return result;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
