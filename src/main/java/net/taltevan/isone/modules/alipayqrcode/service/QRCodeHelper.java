/*
 * Builds signed GET requests to an Alipay QR-code gateway, parses its XML replies, and saves the
 * results on a merchant's QR-code records. generateQRCode and modifyQRCodeStatus both read the
 * merchant's payment settings through sysArgumentService. They pass them to createUrl_Get, which
 * signs the parameters with getContent and Md5Encrypt, then fetch and parse the reply with
 * parseAlipayResultXml and save the bean through qrCodeService. generateImage downloads the
 * rendered QR picture and stores it with fileService. The two getSignValue overloads reuse
 * getContent to sign other exchanges, while getRegionId and getDeliveryRule look up delivery data
 * by matching names. All methods are static and share no state, and most report outcomes as string
 * codes or empty values instead of exceptions.
 */
package net.taltevan.isone.modules.alipayqrcode.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.alipayqrcode.bean.AttrsArgBean;
import net.taltevan.isone.modules.alipayqrcode.bean.QRCodeArgBean;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Stateless holder of static helpers. Except parseAlipayResultXml, which declares its exceptions,
 * the public methods catch everything themselves and print the stack trace, so callers must check
 * the returned code or empty result rather than catch.
 */
public class QRCodeHelper {
    /**
     * 生成支付二维码
     *
     * @param qrCodeArgBean
     * @param columnId
     * @param userId
     * @return
     */
    public static String generateQRCode(QRCodeArgBean qrCodeArgBean, String columnId, String userId) {

        // Return codes: 'ok' on success, '-1' when settings are missing or incomplete, '-2' to
        // '-6' for the gateway errors mapped below, '-7' for any other failure reply, and '0' when
        // anything throws, including an empty attribute list or a non-numeric price.
        try {
            JSONObject argument = IsoneModulesEngine.sysArgumentService.getSysArgument(
                    qrCodeArgBean.getMerchantId(), columnId, Boolean.TRUE);

            // Each setting is itself a JSON object whose usable content sits under 'value', which
            // is why every check below reads optString('value').
            JSONObject jValue = SysArgumentUtil.getValues(argument);
            if (jValue == null || jValue.length() == 0) return "-1";

            //	支付宝网关地址
            JSONObject jPaygateway = jValue.optJSONObject("paygateway");
            //	接口名称
            JSONObject jService = jValue.optJSONObject("service");
            //	商户的合作者身份标识
            JSONObject jPartner = jValue.optJSONObject("partner");
            //	商户网站使用的编码格式，如utf-8
            JSONObject jCharset = jValue.optJSONObject("_input_charset");
            //	签名方式
            JSONObject jSignType = jValue.optJSONObject("sign_type");
            //	商户私钥
            JSONObject jKey = jValue.optJSONObject("privateKey");
            //	交易类型
            JSONObject jTradeType = jValue.optJSONObject("trade_type");
            //	交易完成后商家界面的跳转链接
            JSONObject jReturn_url = jValue.optJSONObject("return_url");
            //	支付宝主机通知页面的地址,notifyUrl
            JSONObject jNotify_url = jValue.optJSONObject("notify_url");
            //	收款账号
            JSONObject jReceiveAccount = jValue.optJSONObject("receive_account");
            //	收款方姓名
            JSONObject jReceiveName = jValue.optJSONObject("receive_account_name");
            //	二维码访问地址
            JSONObject jImgGatewayUrl = jValue.optJSONObject("imgGatewayUrl");

            // The gateway, service, partner, charset, sign type, trade type, key and receiving
            // account are mandatory. A missing object or a blank value for any of them returns
            // '-1' before any network request. Receiver name, return and notify URLs and the image
            // gateway are optional and default to empty strings below.
            if (jPaygateway == null || StringUtils.isBlank(jPaygateway.optString("value"))
                    || jService == null || StringUtils.isBlank(jService.optString("value"))
                    || jPartner == null || StringUtils.isBlank(jPartner.optString("value"))
                    || jCharset == null || StringUtils.isBlank(jCharset.optString("value"))
                    || jSignType == null || StringUtils.isBlank(jSignType.optString("value"))
                    || jTradeType == null || StringUtils.isBlank(jTradeType.optString("value"))
                    || jKey == null || StringUtils.isBlank(jKey.optString("value"))
                    || jReceiveAccount == null || StringUtils.isBlank(jReceiveAccount.optString("value"))) {
                return "-1";
            }
            String receiveName = "";
            if (jReceiveName != null) {
                receiveName = jReceiveName.optString("value");
            }
            String return_url = "";
            if (jReturn_url != null) {
                return_url = jReturn_url.optString("value");
            }
            String notify_url = "";
            if (jNotify_url != null) {
                notify_url = jNotify_url.optString("value");
            }
            String imgGatewayUrl = "";
            if (jImgGatewayUrl != null) {
                imgGatewayUrl = jImgGatewayUrl.optString("value");
            }
            // The first attribute's unit price becomes biz_amount, and an empty list throws here
            // so the outer catch returns '0'. Rounding to two places and then converting to double
            // changes the text: '12.345' becomes 12.35 and '10' becomes 10.0, and String.valueOf
            // of that double is what gets sent.
            String defaultPrice = qrCodeArgBean.getAttrsArgBeanList().get(0).getUnitPrice();
            double d_defaultPrice = new BigDecimal(defaultPrice).
                    setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();


            //业务品类金额列表，格式：{请选择：}|{名称1,名称2}|{价格1,价格2}
            StringBuffer buffer = new StringBuffer();
            // Names and prices are built in one pass so they stay in the same order. With
            // attributes A at 5 and B at 8.5 the result is '{请选择：}|{A,B}|{5.0,8.5}'.
            StringBuffer priceBuf = new StringBuffer();
            buffer.append("{请选择：}" + "|");

            buffer.append("{");
            List<AttrsArgBean> argBeanList = qrCodeArgBean.getAttrsArgBeanList();

            // n counts from 1 so that n == count marks the last element, which is written without
            // a trailing comma.
            int n = 1;
            int count = argBeanList.size();

            priceBuf.append("{");

            for (AttrsArgBean argBean : argBeanList) {
                // A price that BigDecimal cannot parse throws NumberFormatException, which reaches
                // the outer catch and yields '0'.
                double unitPrice = new BigDecimal(argBean.getUnitPrice()).
                        setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                if (n == count) {
                    buffer.append(argBean.getAttributeName());
                    priceBuf.append(String.valueOf(unitPrice));

                } else {
                    buffer.append(argBean.getAttributeName() + ",");
                    priceBuf.append(String.valueOf(unitPrice) + ",");
                }
                n++;
            }
            priceBuf.append("}");
            buffer.append("}" + "|");
            buffer.append(priceBuf.toString());

            //biz_type:业务类型
            String biz_type = "1";

            //biz_count:购买数量 biz_count支持填写范围值。形如“{1,3,5}”，这样会限制用户只能选择购买1数量或者3，或者5的数量
            int quantityMin = 1;
            int quantityMax = 10;
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so either case keeps the default of 1.
            try {
                quantityMin = Integer.parseInt(qrCodeArgBean.getQuantityMin());
            } catch (NumberFormatException e) {
                // 解析失败时使用默认值
            }
            try {
                // Same fallback for the upper bound, which keeps 10 when the bean's value is null
                // or unparsable.
                quantityMax = Integer.parseInt(qrCodeArgBean.getQuantityMax());
            } catch (NumberFormatException e) {
                // 解析失败时使用默认值
            }
            int quantity = quantityMax;
            StringBuffer quantityBuf = new StringBuffer();
            quantityBuf.append("{");
            // Lists every whole quantity from min to max inclusive, so min 2 and max 4 give
            // '{2,3,4}'. If min exceeds max the loop never runs and the list is '{}'. A wide range
            // produces a long string, because no limit is applied here.
            for (int i = quantityMin; i <= quantity; i++) {
                if (i == quantity) {
                    quantityBuf.append(i);

                } else {
                    quantityBuf.append(i + ",");
                }
            }

            quantityBuf.append("}");

            // In the call below, qrcode and pay_timeout are passed as null, so createUrl_Get
            // leaves them out of both the signature and the URL. need_address receives the bean's
            // receiving address.
            String count_list = quantityBuf.toString();
            //method:操作类型  add 表示是创建支付二维码
            String method = "add";
            //生成调用创建支付二维码接口的url
            String url_get = createUrl_Get(jPaygateway.optString("value"),
                    jService.optString("value"),
                    jPartner.optString("value"),
                    jCharset.optString("value"),
                    jSignType.optString("value"), method,
                    null,
                    jReceiveAccount.optString("value"),
                    receiveName,
                    qrCodeArgBean.getProductTitle(),
                    String.valueOf(d_defaultPrice),
                    buffer.toString(),
                    return_url,
                    notify_url, biz_type,
                    count_list,
                    jTradeType.optString("value"),
                    qrCodeArgBean.getReceivingAddress(),
                    null,
                    qrCodeArgBean.getMemo(),
                    jKey.optString("value")
            );

            // The built URL is fetched directly. A network or XML parse failure throws and is
            // turned into '0' by the outer catch.
            JSONObject jResult = parseAlipayResultXml(url_get);

            // The 'success' key is present only when the reply has is_success F, or when a
            // createQrcode child element is itself named success. Every other reply falls to the
            // error branch.
            if ("T".equals(jResult.optString("success"))) {
                // The image is generated before the bean is saved. If generation fails it returns
                // an empty path, which is still stored while the call reports 'ok'.
                String filePath = generateImage(imgGatewayUrl, jResult.optString("qrcode"));

                qrCodeArgBean.setImagePath(filePath);
                qrCodeArgBean.setQrcode(jResult.optString("qrcode"));
                qrCodeArgBean.setBackInfo(jResult.optString("backInfo"));

                //标记已生成支付二维码
                qrCodeArgBean.setGenerateQR("Y");

                if (StringUtils.isNotBlank(userId)) {
                    qrCodeArgBean.setModifyUserId(userId);
                }
                // The bean is saved first and the value fields are added afterwards, keyed by the
                // new qrcode string and the bean id. If the second call throws, the update has
                // already been made and the method returns '0'.
                IsoneModulesEngine.qrCodeService.updateQRCodeInfo(qrCodeArgBean);

                //添加二维码的相应属性字段
                IsoneModulesEngine.qrCodeService.addQRCodeValueField(jResult.optString("qrcode"),
                        qrCodeArgBean.getId());

                return "ok";

            } else {
                // The error text is matched exactly. A reply without an error element gives an
                // empty string and therefore '-7'.
                String msg = jResult.optString("error");

                if ("ILLEGAL_PARTNER".equals(msg)) {
                    return "-2";    // 合作商户ID不正确
                } else if ("ILLEGAL_SIGN".equals(msg)) {
                    return "-3";    // 签名不匹配
                } else if ("ILLEGAL_DYN_MD5_KEY".equals(msg)) {
                    return "-4";    // 动态密钥信息错误
                } else if ("ILLEGAL_ENCRYPT".equals(msg)) {
                    return "-5";    // 加密不正确
                } else if ("ILLEGAL_ARGUMENT".equals(msg)) {
                    return "-6";    // 参数不正确
                } else {
                    return "-7";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * 修改二维码的生成状态(待用【停用/重启】)
     *
     * @param qrCodeArgBean
     * @param method
     * @param columnId
     * @param userId
     * @return
     */
    public static String modifyQRCodeStatus(QRCodeArgBean qrCodeArgBean, String method,
                                            String columnId, String userId) {

        // Uses the same return codes as generateQRCode, but requires only the six gateway and
        // signing settings. No receiving account or optional URLs are read.
        try {
            JSONObject argument = IsoneModulesEngine.sysArgumentService.getSysArgument(
                    qrCodeArgBean.getMerchantId(), columnId, Boolean.TRUE);

            JSONObject jValue = SysArgumentUtil.getValues(argument);
            if (jValue == null || jValue.length() == 0) return "-1";

            //	支付宝网关地址
            JSONObject jPaygateway = jValue.optJSONObject("paygateway");
            //	接口名称
            JSONObject jService = jValue.optJSONObject("service");
            //	商户的合作者身份标识
            JSONObject jPartner = jValue.optJSONObject("partner");
            //	商户网站使用的编码格式，如utf-8
            JSONObject jCharset = jValue.optJSONObject("_input_charset");
            //	签名方式
            JSONObject jSignType = jValue.optJSONObject("sign_type");
            //	商户私钥
            JSONObject jKey = jValue.optJSONObject("privateKey");

            if (jPaygateway == null || StringUtils.isBlank(jPaygateway.optString("value"))
                    || jService == null || StringUtils.isBlank(jService.optString("value"))
                    || jPartner == null || StringUtils.isBlank(jPartner.optString("value"))
                    || jCharset == null || StringUtils.isBlank(jCharset.optString("value"))
                    || jSignType == null || StringUtils.isBlank(jSignType.optString("value"))
                    || jKey == null || StringUtils.isBlank(jKey.optString("value"))) {
                return "-1";
            }
            // A bean with no stored qrcode string returns '-1', like a configuration gap. A blank
            // but non-null qrcode passes this check, and createUrl_Get then omits it from the
            // request.
            if (qrCodeArgBean.getQrcode() == null) {
                return "-1";
            }
            // Besides the gateway settings only method and qrcode are passed, and the nulls keep
            // every business field out of the signed parameter set.
            String url_get = createUrl_Get(jPaygateway.optString("value"),
                    jService.optString("value"),
                    jPartner.optString("value"),
                    jCharset.optString("value"),
                    jSignType.optString("value"), method,
                    qrCodeArgBean.getQrcode(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    jKey.optString("value")
            );

            JSONObject jResult = parseAlipayResultXml(url_get);

            if ("T".equals(jResult.optString("success"))) {

                // Only 'stop' and 'restart' change the disable flag. Any other method the gateway
                // accepts still saves the bean and returns 'ok' with the flag unchanged.
                if ("stop".equals(method)) {
                    qrCodeArgBean.setDisable("Y");

                } else if ("restart".equals(method)) {
                    qrCodeArgBean.setDisable("N");
                }


                if (StringUtils.isNotBlank(userId)) {
                    qrCodeArgBean.setModifyUserId(userId);
                }
                IsoneModulesEngine.qrCodeService.updateQRCodeInfo(qrCodeArgBean);

                return "ok";

            } else {
                String msg = jResult.optString("error");

                if ("ILLEGAL_PARTNER".equals(msg)) {
                    return "-2";    // 合作商户ID不正确
                } else if ("ILLEGAL_SIGN".equals(msg)) {
                    return "-3";    // 签名不匹配
                } else if ("ILLEGAL_DYN_MD5_KEY".equals(msg)) {
                    return "-4";    // 动态密钥信息错误
                } else if ("ILLEGAL_ENCRYPT".equals(msg)) {
                    return "-5";    // 加密不正确
                } else if ("ILLEGAL_ARGUMENT".equals(msg)) {
                    return "-6";    // 参数不正确
                } else {
                    return "-7";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }


    /**
     * 生成二维码的接入url
     *
     * @param paygateway             -支付宝网关地址
     * @param service                -接口名称
     * @param partner                -商户的合作者身份标识
     * @param _input_charse          -商户网站使用的编码格式，如utf-8
     * @param sign_type              -签名方式
     * @param method                 -操作类型，如add新增/stop停用/restart重启
     * @param qrcode                 -二维码串
     * @param recevie_account        -收款账号
     * @param recevie_account_name   -收款方姓名
     * @param biz_name               -业务品类名称
     * @param biz_amount             -单品/业务品类的金额
     * @param biz_amount_list        -业务品类金额列表，来界定单品/业务品的金额范围
     * @param return_url             -交易完成后商家界面的跳转链接
     * @param notify_url             -支付宝主机通知页面的地址
     * @param biz_type               -业务类型，表示生成业务的类型
     * @param biz_count_list         -业务可购买的数量列表，决定用户一次性可购买的数量
     * @param trade_type             -交易类型
     * @param need_address           -是否需要收货地址
     * @param pay_timeout            -二维码过期时间
     * @param memo                   -预留备注
     * @param key                    -商户私钥
     * @return -二维码的接入url地址
     */
    private static String createUrl_Get(String paygateway,
                                        String service,
                                        String partner,
                                        String _input_charse,
                                        String sign_type,
                                        String method,
                                        String qrcode,
                                        String recevie_account,
                                        String recevie_account_name,
                                        String biz_name,
                                        String biz_amount,
                                        String biz_amount_list,
                                        String return_url,
                                        String notify_url,
                                        String biz_type,
                                        String biz_count_list,
                                        String trade_type,
                                        String need_address,
                                        String pay_timeout,
                                        String memo,
                                        String key) {

        // The first four entries are always put. The others are put only when non-blank, so an
        // omitted field is absent from both the signature and the query string.
        Map params = new ConcurrentHashMapExt();

        //接口名称  String(32)
        params.put("service", service);
        //商户的合作者身份标识  String(16)
        params.put("partner", partner);
        //商户网站使用的编码格式，如utf-8  String(10)
        params.put("_input_charse", _input_charse);
        //操作类型  String(8)
        params.put("method", method);
        //二维码字符串   String(256)
        if (StringUtils.isNotBlank(qrcode)) {
            params.put("qrcode", qrcode);
        }
        //收款账号   String(50)
        if (StringUtils.isNotBlank(recevie_account)) {
            params.put("recevie_account", recevie_account);
        }
        //收款方姓名   String(128)
        if (StringUtils.isNotBlank(recevie_account_name)) {
            params.put("recevie_account_name", recevie_account_name);
        }
        //业务品类名称  String(128)
        if (StringUtils.isNotBlank(biz_name)) {
            params.put("biz_name", biz_name);
        }
        //单品/业务品类的金额  Number(15,2)
        if (StringUtils.isNotBlank(biz_amount)) {
            params.put("biz_amount", biz_amount);
        }
        //业务品类金额列表  String(32)
        if (StringUtils.isNotBlank(biz_amount_list)) {
            params.put("biz_amount_list", biz_amount_list);
        }
        //交易完成后商家界面的跳转链接  String(400)
        if (StringUtils.isNotBlank(return_url)) {
            params.put("return_url", return_url);
        }
        //支付宝主机通知页面的地址  String(190)
        if (StringUtils.isNotBlank(notify_url)) {
            params.put("notify_url", notify_url);
        }
        //业务类型  String(1)
        if (StringUtils.isNotBlank(biz_type)) {
            params.put("biz_type", biz_type);
        }
        //业务可购买的数量列表  String(32)
        if (StringUtils.isNotBlank(biz_count_list)) {
            params.put("biz_count_list", biz_count_list);
        }
        //交易类型  String(16)
        if (StringUtils.isNotBlank(trade_type)) {
            params.put("trade_type", trade_type);
        }
        //是否需要收货地址 String(1)
        if (StringUtils.isNotBlank(need_address)) {
            params.put("need_address", need_address);
        }
        //二维码过期时间   String(10)
        if (StringUtils.isNotBlank(pay_timeout)) {
            params.put("pay_timeout", pay_timeout);
        }
        //预留备注   String(128)
        if (StringUtils.isNotBlank(memo)) {
            params.put("memo", memo);
        }

        //签名  待签名的字符串由未转码的参数按参数名字母顺序以&连接排列而成，末尾加上商户私钥
        //Md5Encrypt.md5()函数的第二个参数是对签名的字符串做编码
        String sign = Md5Encrypt.md5(getContent(params, key), _input_charse);

        String parameter = "";
        parameter = parameter + paygateway;
        // Keys are written in the map's own iteration order, unsorted, while getContent sorts its
        // own copy. Each value is URL-encoded with the configured charset, and every pair ends
        // with '&' so sign can be appended last.
        List keys = new ArrayList(params.keySet());
        for (int i = 0; i < keys.size(); i++) {
            try {
                parameter = parameter + keys.get(i) + "=" +
                        URLEncoder.encode((String) params.get(keys.get(i)), _input_charse) + "&";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        //签名不用转码
        parameter = parameter + "sign=" + sign + "&sign_type=" + sign_type;
        return parameter;
    }

    /**
     * 拼接待签名的字符串(参数按名称排序后以&连接，末尾加上私钥)
     *
     * @param params
     * @param privateKey
     * @return
     */
    private static String getContent(Map params, String privateKey) {
        // Sorting gives an order independent of map iteration. For {partner=P, method=add} and key
        // K the content is 'method=add&partner=PK': the key is appended with no separator, and an
        // empty map yields just the key. Values are joined unencoded, so '&' or '=' inside a value
        // is signed as is.
        List keys = new ArrayList(params.keySet());

        Collections.sort(keys);

        String prestr = "";

        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);

            String value = (String) params.get(key);

            if (i == keys.size() - 1) {//拼接时，不包括最后一个&字符
                prestr = prestr + key + "=" + value;
            } else {
                prestr = prestr + key + "=" + value + "&";
            }
        }

        return prestr + privateKey;
    }

    /**
     * 解析返回的XML结果
     *
     * @param filepath
     * @return
     * @throws JSONException
     * @throws DocumentException
     * @throws IOException
     */
    public static JSONObject parseAlipayResultXml(String filepath) throws
            JSONException, DocumentException, IOException {

        // Doctype declarations are disallowed before reading, so a reply that contains one fails
        // to parse. If the parser does not support that feature, the error is printed and reading
        // continues without it.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        // The argument is opened as a URL, not as a local file. The stream is closed in finally
        // even when parsing throws.
        InputStream in = new URL(filepath).openStream();
        Document doc;
        try {
            doc = reader.read(in);
        } finally {
            in.close();
        }

        // Each direct child of alipay is inspected. On is_success T, every child of
        // response/createQrcode is copied under its own element name; on F, success is set to 'F';
        // an error element is copied under 'error'. A later copy with the same name overwrites an
        // earlier one.
        List<Node> nodeList = doc.selectNodes("//alipay/*");//alipay下的子节点
        JSONObject jResult = new JSONObject();

        for (Node node : nodeList) {
            if (node.getName().equals("is_success") && node.getText().equals("T")) {
                List<Node> nodeList1 = doc.selectNodes("//response/createQrcode/*");
                for (Node node1 : nodeList1) {
                    jResult.put(node1.getName(), node1.getText());
                }
            }
            if (node.getName().equals("is_success") && node.getText().equals("F")) {
                jResult.put("success", node.getText());
            }

            if (node.getName().equals("error")) {
                jResult.put("error", node.getText());
            }
        }
        //添加返回结果备份
        jResult.put("backInfo", doc.asXML());
        return jResult;
    }

    /**
     * 生成支付二维码的图片
     *
     * @param imgGatewayUrl 二维码图片访问Url，为空时使用默认地址
     * @param qrCode        二维码支付信息需要符合  xx：xxxxxxxxxxxx 注意：只取第二部份xxxxxxxxxxxx（数字字母）
     * @return
     */
    public static String generateImage(String imgGatewayUrl, String qrCode) {

        String filePath = "";

        // Returns an empty path rather than throwing, whether the code is blank, the download
        // fails, the body is empty or the upload fails. Callers treat '' as no image.
        if (StringUtils.isBlank(qrCode)) {
            return filePath;
        }
        if (StringUtils.isBlank(imgGatewayUrl)) {
            imgGatewayUrl = "https://qr.alipay.com/paipai/show.htm?code=";
        }
        try {
            // Only the part after the first ':' is appended, so 'pre:ABC123' appends 'ABC123' and
            // anything after a second ':' is dropped. A code with no ':' throws
            // ArrayIndexOutOfBoundsException, which is caught below and leaves the path empty.
            String[] qrCodes = qrCode.split(":");
            imgGatewayUrl += qrCodes[1];
            URL url = new URL(imgGatewayUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            InputStream input = urlConnection.getInputStream();
            ByteArrayOutputStream tempDataOut = new ByteArrayOutputStream();

            // ch receives the byte count of each read, and the first read replaces its starting
            // value.
            int ch = 0x30;
            byte[] buf = new byte[4096];
            try {
                // The whole body is buffered in memory in 4096-byte chunks. The stream and
                // connection are released in finally even if a read fails.
                while ((ch = input.read(buf)) != -1) {
                    tempDataOut.write(buf, 0, ch);
                }
            } finally {
                input.close();
                urlConnection.disconnect();
            }
            if (tempDataOut.size() != 0) {
                // The file name is the current time formatted by DateUtil plus '.png'. The
                // returned path is resolved from the fileId that the upload reports.
                String fileName = DateUtil.getLongDate(new Timestamp(System.currentTimeMillis())) + ".png";
                JSONObject fileObject = IsoneBaseEngine.fileService.uploadFile(tempDataOut, fileName);
                filePath = IsoneBaseEngine.fileService.getFullPath(fileObject.optString("fileId"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return filePath;
    }

    /**
     * 通过系统设置的字段( 地区(省) 和 地区(市) )获取配送地区的id
     *
     * @param columnId
     * @param prov
     * @param city
     * @return
     */
    public static String getRegionId(String columnId, String prov, String city) {

        String regionId = "";

        // All three inputs are required, and any blank one returns an empty id without a lookup.
        if (StringUtils.isBlank(columnId) || StringUtils.isBlank(prov) || StringUtils.isBlank(city)) {
            return regionId;
        }
        try {
            List<JSONObject> columnList = IsoneBaseEngine.columnService.getAllColumnChildren(columnId);

            // Two levels are searched: the children of columnId, then the children of each
            // matching province. Matching is by substring, so prov only needs to appear inside a
            // column name. Each matching province is tried in turn, and the first child whose name
            // contains city returns at once. Without a match anywhere, the empty id is returned.
            for (JSONObject jColumn : columnList) {
                if (jColumn.optString("name").contains(prov)) {

                    List<JSONObject> columnChildrenList =
                            IsoneBaseEngine.columnService.getAllColumnChildren(jColumn.optString("id"));

                    for (JSONObject jColumnChild : columnChildrenList) {
                        if (jColumnChild.optString("name").contains(city)) {
                            regionId = jColumnChild.optString("id");
                            return regionId;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return regionId;
    }

    /**
     * 获取生成支付二维码的sign(包括的是创建快照页面接入的签名)
     *
     * @param merchantId
     * @param columnId
     * @param return_url
     * @param qrcode
     * @param subject
     * @param goodsId
     * @param goodsProperty
     * @param price
     * @param count
     * @param method
     * @param postCode
     * @param buyerName
     * @param prov
     * @param city
     * @param area
     * @param address
     * @param phone
     * @return
     */
    public static String getSignValue(String merchantId,
                                      String columnId,
                                      String return_url,
                                      String qrcode,
                                      String subject,
                                      String goodsId,
                                      String goodsProperty,
                                      String price,
                                      String count,
                                      String method,
                                      String postCode,
                                      String buyerName,
                                      String prov,
                                      String city,
                                      String area,
                                      String address,
                                      String phone) {
        // Returns '-1' when settings are missing or incomplete, the signature on success, and ''
        // if anything throws. Only service, partner, charset and key are required, because no URL
        // is built here.
        String sign = "";

        try {
            JSONObject argument = IsoneModulesEngine.sysArgumentService.getSysArgument(
                    merchantId, columnId, Boolean.TRUE);

            JSONObject jValue = SysArgumentUtil.getValues(argument);

            if (jValue == null || jValue.length() == 0) return "-1";

            //	接口名称
            JSONObject jService = jValue.optJSONObject("service");
            //	商户的合作者身份标识
            JSONObject jPartner = jValue.optJSONObject("partner");
            //	商户网站使用的编码格式，如utf-8
            JSONObject jCharset = jValue.optJSONObject("_input_charset");
            //	商户私钥
            JSONObject jKey = jValue.optJSONObject("privateKey");

            if (jService == null || StringUtils.isBlank(jService.optString("value"))
                    || jPartner == null || StringUtils.isBlank(jPartner.optString("value"))
                    || jCharset == null || StringUtils.isBlank(jCharset.optString("value"))
                    || jKey == null || StringUtils.isBlank(jKey.optString("value"))) {
                return "-1";
            }

            // Follows the same rule as createUrl_Get: the four base entries always, the rest only
            // when non-blank, and then getContent sorts the keys and appends the private key
            // before hashing.
            Map params = new ConcurrentHashMapExt();

            //接口名称  String(32)
            params.put("service", jService.optString("value"));
            //商户的合作者身份标识  String(16)
            params.put("partner", jPartner.optString("value"));
            //商户网站使用的编码格式，如utf-8  String(10)
            params.put("_input_charse", jCharset.optString("value"));
            //操作类型  String(8)
            params.put("method", method);

            //交易完成后商家界面的跳转链接  String(400)
            if (StringUtils.isNotBlank(return_url)) {
                params.put("return_url", return_url);
            }
            //二维码字符串  String(256)
            if (StringUtils.isNotBlank(qrcode)) {
                params.put("qrcode", qrcode);
            }
            //商品名称  String(100)
            if (StringUtils.isNotBlank(subject)) {
                params.put("subject", subject);
            }
            //商品编号  String(32)
            if (StringUtils.isNotBlank(goodsId)) {
                params.put("goodsId", goodsId);
            }
            //商品属性  String(64)
            if (StringUtils.isNotBlank(goodsProperty)) {
                params.put("goodsProperty", goodsProperty);
            }
            //单品单价  Number(15,2)
            if (StringUtils.isNotBlank(price)) {
                params.put("price", price);
            }
            //购买数量  Number (8,0)
            if (StringUtils.isNotBlank(count)) {
                params.put("count", count);
            }
            //邮编  String(16)
            if (StringUtils.isNotBlank(postCode)) {
                params.put("postCode", postCode);
            }
            //收货人名字  String(20)
            if (StringUtils.isNotBlank(buyerName)) {
                params.put("buyerName", buyerName);
            }
            //省/地区  String(16)
            if (StringUtils.isNotBlank(prov)) {
                params.put("prov", prov);
            }
            //城市  String(32)
            if (StringUtils.isNotBlank(city)) {
                params.put("city", city);
            }
            //区/县  String(32)
            if (StringUtils.isNotBlank(area)) {
                params.put("area", area);
            }
            //详细地址  String(512)
            if (StringUtils.isNotBlank(address)) {
                params.put("address", address);
            }
            //电话号码 String(16)
            if (StringUtils.isNotBlank(phone)) {
                params.put("phone", phone);
            }
            //签名
            //Md5Encrypt.md5()函数的第二个参数是对签名的字符串做编码
            sign = Md5Encrypt.md5(getContent(params, jKey.optString("value")), jCharset.optString("value"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * 获取生成支付二维码的sign(包括的是下单接口调用之后的支付状态通知的签名)
     *
     * @param merchantId
     * @param columnId
     * @param notrify_url
     * @param outTradeNo
     * @param tradeNo
     * @param result
     * @param errorCode
     * @return
     */
    public static String getSignValue(String merchantId,
                                      String columnId,
                                      String notrify_url,
                                      String outTradeNo,
                                      String tradeNo,
                                      String result,
                                      String errorCode) {
        // Signs the payment-status notification fields with the same return values as the other
        // overload. The parameter names, including notrify_url and outTradeNo, become the signed
        // keys exactly as written.
        String sign = "";

        try {
            JSONObject argument = IsoneModulesEngine.sysArgumentService.getSysArgument(
                    merchantId, columnId, Boolean.TRUE);

            JSONObject jValue = SysArgumentUtil.getValues(argument);

            if (jValue == null || jValue.length() == 0) return "-1";

            //	接口名称
            JSONObject jService = jValue.optJSONObject("service");
            //	商户的合作者身份标识
            JSONObject jPartner = jValue.optJSONObject("partner");
            //	商户网站使用的编码格式，如utf-8
            JSONObject jCharset = jValue.optJSONObject("_input_charset");
            //	商户私钥
            JSONObject jKey = jValue.optJSONObject("privateKey");

            if (jService == null || StringUtils.isBlank(jService.optString("value"))
                    || jPartner == null || StringUtils.isBlank(jPartner.optString("value"))
                    || jCharset == null || StringUtils.isBlank(jCharset.optString("value"))
                    || jKey == null || StringUtils.isBlank(jKey.optString("value"))) {
                return "-1";
            }

            // Unlike the other overload no method entry is added, so only the three base fields
            // plus the non-blank notification fields are signed.
            Map params = new ConcurrentHashMapExt();

            //接口名称  String(32)
            params.put("service", jService.optString("value"));
            //商户的合作者身份标识  String(16)
            params.put("partner", jPartner.optString("value"));
            //商户网站使用的编码格式，如utf-8  String(10)
            params.put("_input_charse", jCharset.optString("value"));
            //支付完成后跳的后续商户操作地址  String(200)
            if (StringUtils.isNotBlank(notrify_url)) {
                params.put("notrify_url", notrify_url);
            }
            //商户系统唯一订单号  String(32)
            if (StringUtils.isNotBlank(outTradeNo)) {
                params.put("outTradeNo", outTradeNo);
            }
            //支付宝交易号  String(32)
            if (StringUtils.isNotBlank(tradeNo)) {
                params.put("tradeNo", tradeNo);
            }
            //支付结果  String(1)
            if (StringUtils.isNotBlank(result)) {
                params.put("result", result);
            }
            //支付发生异常时的错误码  String(10)
            if (StringUtils.isNotBlank(errorCode)) {
                params.put("errorCode", errorCode);
            }
            //签名
            //Md5Encrypt.md5()函数的第二个参数是对签名的字符串做编码
            sign = Md5Encrypt.md5(getContent(params, jKey.optString("value")), jCharset.optString("value"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * 根据配送地址的名称获取配送地址的规则
     *
     * @param merchantId
     * @param area
     * @return
     */
    public static JSONObject getDeliveryRule(String merchantId, String area) {

        // Returns null when nothing matches, when the rule lookup throws, or when area is null,
        // since String.contains(null) throws and is caught below.
        JSONObject jDelivery = null;

        try {
            List<JSONObject> deliveryList = IsoneModulesEngine.deliveryService.
                    listDeliveryRulesAndTemplateRules(merchantId);

            String name = "";

            for (JSONObject jDeliveryRule : deliveryList) {

                name = jDeliveryRule.optString("regionName");

                // Containment is checked both ways, so 'X' matches a rule named 'X Province' and
                // the reverse. The first match in list order wins, and the loop stops there.
                if (name.contains(area) || area.contains(name)) {
                    jDelivery = jDeliveryRule;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jDelivery;
    }
}
