/*
 * Connects card payments to an outside web service and to the Pigeon store. sendCall asks the
 * service to charge a payment record and returns its reply as a JSON object with message and code,
 * using the endpoint from getRedFlagWebServiceAddress when one is configured. A resend counter is
 * kept per record in the flex object store, and setSendCount builds on getReSendCount.
 * saveFileInfo stores returned card records as JSON text and indexes them in the sort list from
 * getOneCardAccountingList, and getListDataByIds reads them back. getAccountSysArgs gathers FTP
 * settings from the system arguments.
 */
package net.taltevan.thirdinterface.oneCardPay;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.openwebservice.product.RedFlagEntity;
import net.taltevan.isone.openwebservice.product.RedFlagModelPortBindingStub;
import net.taltevan.isone.openwebservice.product.RedFlagModelServiceLocator;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 刷卡工具类
 */
public class OneCardPayUtil {
    //调用Webservice接口给终端发送扣款指令
    public static JSONObject sendCall(String payRecId) throws Exception {
        // Stays null if any step below throws, because the catch only prints the error; the caller
        // then gets an empty message and code 0.
        RedFlagEntity ref = null;
        try {
            RedFlagModelServiceLocator redFlagModelService = new RedFlagModelServiceLocator();
            String addressUrl = getRedFlagWebServiceAddress();
            // A blank configured address leaves the locator on its own default endpoint.
            if (StringUtils.isNotBlank(addressUrl)) {
                redFlagModelService.setRedFlagModelPortEndpointAddress(addressUrl);
            }
            RedFlagModelPortBindingStub redFlagModelPortBindingStub = (RedFlagModelPortBindingStub) redFlagModelService.getRedFlagModelPort();
            ref = redFlagModelPortBindingStub.saleNegativeByElectric(payRecId, "3");
        } catch (Exception e) {
            System.out.print("---------Exception:--------------------OneCardPay is Exception....................");
            e.printStackTrace();
        }
        String errorType = "";
        int errorCode = 0;
        if (null != ref) {
            errorType = ref.getErrorText();
            errorCode = ref.getErrorCode();
        }
        JSONObject result = new JSONObject();
        result.put("message", errorType);
        result.put("code", errorCode);
        return result;
    }

    /**
     * Returns 0 when nothing is stored, when the stored text is blank, or when it is not a number,
     * so a record never sent and a record with an unreadable counter look the same.
     */
    public static int getReSendCount(String payRecId) {
        try {
            // Same key that setSendCount writes: record abc uses abc_reSendCount.
            String id = payRecId + "_reSendCount";
            String count = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
            if (!StringUtils.isNotBlank(count)) {
                return 0;
            }
            return Integer.parseInt(count);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    //设置发送次数
    public static void setSendCount(String payRecId) {
        // Read, increment, write: a first call finds 0 and stores 1, and the next call stores 2. A
        // failed save is only printed, so the stored count can stay behind.
        int count = getReSendCount(payRecId);
        count++;
        try {
            String id = payRecId + "_reSendCount";
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, String.valueOf(count));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //保存刷卡回传信息
    public static String saveFileInfo(JSONObject fileInfo) throws Exception {
        // A caller-supplied id is kept, so saving again with it overwrites the same content.
        // Otherwise a new id is generated and written back into fileInfo before it is stored.
        String id = fileInfo.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        fileInfo.put("id", id);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, fileInfo.toString());
        // The sort key is built from createTime with a width of 13; a record without createTime
        // uses 0.
        String key = CommonTools.getRevertComparableString(fileInfo.optLong("createTime"), 13);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);
        // The index entry is added only after the content is saved, so an id in the list already
        // has stored content.
        getOneCardAccountingList().add(sobj);
        return id;
    }

    //获取刷卡对象新的ID
    private static String getNewId() throws Exception {
        return "ocAccounting_" + StaticPigeonEngine.pigeon.getIdGenerator().getId("oneCardAccounting");

    }

    //获取刷卡回传信息集合列表对象
    public static ISortList getOneCardAccountingList() throws Exception {
        String listName = "OneCardPay_Accounting";
        return StaticPigeonEngine.pigeon.getListFactory().getList(listName, true);
    }

    //获取对账后的文件列表
    public static List<JSONObject> getListDataByIds(List<String> ids) throws Exception {
        // A Vector is returned even when empty, and an empty id list skips the store call
        // entirely.
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContents(ids);
        // Blank entries are dropped, so the result can be shorter than ids and its positions need
        // not line up with them.
        for (String s : lists) {
            if (StringUtils.isNotBlank(s)) {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    //从后台配置参数中获取FTP信息
    public static JSONObject getAccountSysArgs() throws Exception {
        // All five values come from one argument record and are copied into a new object under the
        // same names.
        JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument");
        JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
        // FTP信息
        String ftpHost = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "ftpHost");
        String ftpPort = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "ftpPort");
        String ftpUserName = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "ftpUserName");
        String ftpPwd = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "ftpPwd");
        String ftpRemotePath = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "ftpRemotePath");
        JSONObject jArgs = new JSONObject();
        jArgs.put("ftpHost", ftpHost);
        jArgs.put("ftpPort", ftpPort);
        jArgs.put("ftpUserName", ftpUserName);
        jArgs.put("ftpPwd", ftpPwd);
        jArgs.put("ftpRemotePath", ftpRemotePath);
        return jArgs;
    }

    //获取红旗WebService服务接口地址
    public static String getRedFlagWebServiceAddress() throws Exception {
        String value = "";
        // A missing argument yields an empty string, which sendCall treats as no endpoint
        // override.
        JSONObject jValue = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "redFlagWebServiceUrl");
        if (jValue != null) {
            value = jValue.optString("value");
        }
        return value;
    }

}
