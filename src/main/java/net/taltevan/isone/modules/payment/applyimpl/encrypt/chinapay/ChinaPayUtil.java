/*
 * Serves one payment interface in two ways. verifyAuthToken reads a key file path from the
 * merchant's payment parameters, builds a key from it and checks a signature over plain data; it
 * returns false whenever the path or key is missing. downloadAccountFile fetches a reconciliation
 * file by URL, stores it in the file library and records it as a payment account file. It then
 * queues a reconciliation task for the file's date. Early failures return a JSON object whose
 * success flag is false and whose msg gives the reason.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay;

import chinapay.PrivateKey;
import chinapay.SecureLink;

import java.io.InputStream;
import java.sql.Timestamp;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.AccountFileDownloadUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 银联支付工具类
 */
public class ChinaPayUtil {

    /**
     * 校验前台交易后台通知签名/对账文件校验签名
     *
     * @param paymentId
     * @param plainData
     * @param checkValue
     * @return
     * @throws Exception
     */
    public static boolean verifyAuthToken(String paymentId, String plainData, String checkValue) throws Exception {
        if (StringUtils.isBlank(paymentId)) {
            return false;
        }
        // Verification happens only if this payment's parameters hold a pubKeyFile entry; without
        // one the result is false.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        String pubKeyFile = "";
        if (hm.containsKey("pubKeyFile")) {
            pubKeyFile = (String) hm.get("pubKeyFile");
            // getPrivateKey returns null for a blank path or for a key that does not build, and
            // both cases count as a failed check.
            PrivateKey key = getPrivateKey(pubKeyFile);
            if (key == null) return false;
            SecureLink sl = new SecureLink(key);
            return sl.verifyAuthToken(plainData, checkValue);
        } else {
            return false;
        }
    }

    /**
     * 获取密钥
     *
     * @param pubKeyFile
     * @return
     * @throws Exception
     */
    private static PrivateKey getPrivateKey(String pubKeyFile) throws Exception {
        if (StringUtils.isBlank(pubKeyFile)) {
            return null;
        }
        PrivateKey key = new PrivateKey();
        // The key is used only if buildKey reports true for the given file.
        boolean isValidKey = key.buildKey("999999999999999", 0, pubKeyFile);
        if (!isValidKey) return null;
        return key;
    }

    /**
     * 下载银联对账文件接口
     *
     * @param downloadUrl 银联提供的下载对账文件接口
     * @return
     * @throws Exception
     */
    public static JSONObject downloadAccountFile(String downloadUrl) throws Exception {
        JSONObject jResult = new JSONObject();
        if (StringUtils.isBlank(downloadUrl)) {
            jResult.put("success", false);
            jResult.put("msg", "downloadUrl参数不能为空");
            return jResult;
        }

        // The merchant id comes from the defaultValue of the merId parameter of interface
        // payi_103; without it nothing is downloaded.
        JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface("payi_103");
        JSONObject parameter = PaymentUtil.getParameters(jPayInterface);
        String merId = "";
        if (parameter.has("merId")) {
            merId = parameter.optJSONObject("merId").optString("defaultValue");
        } else {
            jResult.put("success", false);
            jResult.put("msg", "支付接口未配置merId，请与管理员联系！");
            return jResult;
        }
        // 文件名
        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String date = DateUtil.getStringDate(now, "yyyyMMdd");
        // A URL ending in '/' leaves an empty name, so a name is built as merId_date_timestamp
        // from the current time.
        if (StringUtils.isBlank(fileName)) {
            String createTime = DateUtil.getStringDate(now, "yyyyMMddHHmmss");
            fileName = merId + "_" + date + "_" + createTime;
        } else {
            String[] array = fileName.split("_");
            // A name with three or more underscore-separated parts, such as M1_yyyyMMdd_x.txt, has
            // its second part read as yyyyMMdd and moved back one day (24*3600*1000 ms). Shorter
            // names keep today's date.
            if (array.length > 2) {
                date = array[1];//日期yyyyMMdd
                try {
                    Timestamp timestamp = DateUtil.getDateTimeFormatByString(date, "yyyyMMdd");
                    long time = timestamp.getTime() - 24 * 3600 * 1000L;
                    // Removing the dashes from getShortDate's output returns the value to
                    // yyyyMMdd.
                    date = DateUtil.getShortDate(time).replaceAll("-", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    jResult.put("success", false);
                    jResult.put("msg", "对账文件名中的日期格式不正确");
                    return jResult;
                }
            }
        }
        // The file is stored with a .txt suffix whatever the source name is.
        String suffix = ".txt";
        // 获取文件流
        InputStream inStream = IsoneBaseEngine.fileService.getInputStream(downloadUrl);
        // 上传文件至文件库，并返回文件fileId
        String fileId = IsoneBaseEngine.fileService.uploadFile(inStream, suffix);
        if (StringUtils.isBlank(fileId)) {
            jResult.put("success", false);
            jResult.put("msg", "上传文件到文件库失败");
            return jResult;
        }
        // The file is registered under the head merchant's public column.
        String columnId = "head_merchant_FilePublicColumnRoot";
        JSONObject jFile = new JSONObject();
        jFile.put("fileId", fileId);
        jFile.put("fileName", fileName);
        jFile.put("columnId", columnId);
        // 添加文件至文件服务器
        IsoneBaseEngine.fileService.addFile(jFile, columnId);

        // The record uses the reconciliation date in yyyyMMdd form, together with fixed type and
        // state codes.
        JSONObject accountFile = new JSONObject();
        accountFile.put("merchantId", "head_merchant");
        accountFile.put("fileId", fileId);
        accountFile.put("fileName", fileName);
        accountFile.put("type", "1");//文件类型
        accountFile.put("state", "0");//文件处理状态
        accountFile.put("date", date);//对账日期yyyyMMdd
        accountFile.put("payInterfaceId", jPayInterface.optString("id"));//支付接口ID
        // 添加至支付账务文件表
        IsoneModulesEngine.paymentReconciliationService.addPaymentAccountFile(accountFile);
        // 根据支付接口ID及对账日期添加至对账任务中
        Timestamp timestamp = DateUtil.getDateTimeFormatByString(date, "yyyyMMdd");
        // The task queue receives the same date reformatted by getShortDate with dashes, as
        // yyyy-MM-dd.
        date = DateUtil.getShortDate(timestamp.getTime());// yyyy-MM-dd
        AccountFileDownloadUtil.addToAccountTask("payi_103", date);

        jResult.put("success", true);
        jResult.put("fileId", fileId);
        jResult.put("fileName", fileName);
        // The id is read back from jFile after addFile; optString gives "" if no id was set.
        jResult.put("id", jFile.optString("id"));
        return jResult;
    }
}
