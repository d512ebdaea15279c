/*
 * Static helpers shared across the application. They convert between JSON text, org.json objects,
 * maps and Java beans; parse and format numbers and money; read client and host details from
 * servlet requests; load beans or JSON objects from the pigeon sorted lists and flex object
 * factory; and store multipart uploads in the pigeon file system, optionally watermarking them
 * with the external gm command. Every bean conversion goes through one static Jackson ObjectMapper
 * that is set to ignore unknown properties on each use. Storage, id and constant lookups read the
 * static StaticPigeonEngine.pigeon at call time. Upload methods return FileInfo lists whose first
 * element carries the form parameters.
 */
package net.taltevan.isone.commons;

import com.csvreader.CsvReader;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.filesystem.IFileSystem;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.flexobject.IFlexObjectFactory;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.saas.SaasPigeonEngine;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * All members are static, so the class works without an instance; the constructor only repeats the
 * ObjectMapper setting that each conversion method applies again anyway.
 */
public class Util {

    /**
     * Creating an instance changes the shared static objectMapper for every caller, but
     * bytesToBean and beanToJson set the same flag themselves, so the static methods do not depend
     * on this constructor having run.
     */
    public Util() {
        //忽略无法识别的字段
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Multiplier used by getMoneyValueFromString to turn a yuan amount into fen; its scale of 2
     * adds two decimal places to the product before truncation.
     */
    private static BigDecimal base100 = new BigDecimal("100.00");


    /**
     * 把json字符串转换为Map，失败时返回空Map
     */
    public static Map generateMapByString(String s) {

        // A null or blank string skips parsing and returns an empty ConcurrentHashMapExt. Text
        // that is not a JSON object is logged to stdout with its content and also yields an empty
        // map, so callers cannot tell bad input from an empty object.
        try {
            if (StringUtils.isNotBlank(s)) {
                JSONObject jContext = new JSONObject(s);
                return jContext.getObjectMap();
            }
        } catch (JSONException e) {
            System.out.println("error: not a JSONObject String.....net.taltevan.isone.commons.Util.generateMapByString(),String = " + s);
            e.printStackTrace();

        }
        return new ConcurrentHashMapExt();
    }

    /**
     * Any parse failure, including a null argument, is printed and leaves the empty Vector in
     * place. Parsed arrays pass through toJSONObjectList, so for the text [{"a":1},{},5] only the
     * first element survives.
     */
    public static List jsonArrayStringToList(String list) {
        List<JSONObject> result = new Vector();
        try {
            JSONArray jsonArray = new JSONArray(list);
            result = toJSONObjectList(jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 用json数组初始化对象列表
     */
    public static List toJSONObjectList(JSONArray list) {
        // A Vector is returned even for null input, so callers can always iterate the result.
        List<JSONObject> result = new Vector<JSONObject>();
        try {
            if (list == null) {
                return result;
            }
            for (int i = 0; i < list.length(); ++i) {
                // optJSONObject gives null for elements that are not objects. Those and empty
                // objects are dropped, so positions in the result do not line up with positions in
                // the source array.
                JSONObject object = list.optJSONObject(i);
                if (object != null && object.length() != 0) {
                    result.add(object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 把对象列表转换为json数组
     */
    public static JSONArray toJSONArray(List<JSONObject> list) {
        // A null list yields an empty array rather than null.
        JSONArray result = new JSONArray();
        try {
            if (list == null) {
                return result;
            }
            for (int i = 0; i < list.size(); ++i) {
                // Writing at index i keeps the list order in the JSON array; a null element is put
                // as is.
                result.put(i, list.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 判断一个字符串列表里面是否包含另外一个字符串
     */
    public static boolean contains(Collection<String> list, String str) {
        // StringUtils.equals makes a null entry match a null str. The collection itself must be
        // non-null, or the loop throws NullPointerException.
        for (String s : list) {
            if (StringUtils.equals(s, str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 提取SortListObject里的id为字符串列表
     */
    public static List<String> getIds(List<SortListObject> list) {
        // Exceptions are caught and printed, so a null list gives an empty result, and a null
        // element stops collection and returns the ids gathered before it.
        List<String> ids = new Vector<String>();
        try {
            for (int i = 0; i < list.size(); ++i) {
                ids.add(list.get(i).getObjid());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * 把字符串转换为整数
     */
    public static int parseInt(String value) {
        // Null, non-numeric and out-of-range input all return 0; for example "2147483648"
        // overflows int and gives 0, the same as "0", so use isIntNumb when the two must be told
        // apart.
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {

        }
        return result;

    }

    /**
     * 判断字符串是否是一个整数
     */
    public static boolean isIntNumb(String value) {
        // Integer.parseInt accepts a leading + or - but no surrounding spaces, so "-12" is true, "
        // 12" is false and "1.0" is false.
        try {
            Integer.parseInt(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断字符串是否是一个数字
     */
    public static boolean isNumb(String value) {
        // Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3", "NaN"
        // and "Infinity", so all of those count as numbers here; null returns false.
        try {
            Double.parseDouble(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 把json转换为java bean
     */
    public static <T> T string2Bean(String json, T bean) throws Exception {
        // The bean argument is used only for its runtime class; its field values are ignored and a
        // new object is returned. A null json or bean throws NullPointerException.
        byte[] bytes = json.getBytes("utf-8");
        return (T) bytesToBean(bytes, bean.getClass());
    }

    /**
     * 截取一定字节的文章的标题字符串
     */
    public static String getTitleBytes(String Title, int len) {
        // Shortens until the GBK byte length fits, cutting one character per pass and adding
        // "...", which itself counts three bytes. For "abcdef" with len 5: "abcde..." (8),
        // "abcd..." (7), "abc..." (6), "ab..." (5) stops and returns "ab...". With "abcd" and len
        // 3 the loop reaches "..." with j at -1, so the j < 0 check returns "". When len is below
        // 3, substring(0, -1) throws and the catch returns the untrimmed title. An empty title
        // also returns "".
        if (Title == null) return "";
        int j = Title.length() - 1;
        String s1 = Title;
        try {
            while (s1.getBytes("gbk").length > len) {
                s1 = Title.substring(0, j) + "...";
                j--;
            }
        } catch (Exception e) {
            return Title;
        }
        if (j < 0)
            s1 = "";
        return s1;
    }

    /**
     * 把字符串转换为分单位。(乘以100)
     */
    public static int getMoneyValueFromString(String str) throws Exception {
        // Multiplies by 100.00 and truncates toward zero: "12.345" becomes 1234.5000 and then
        // 1234, and "-1.239" becomes -123. Non-numeric or null text throws, and results beyond the
        // int range lose their high bits in intValue.
        return new BigDecimal(str).multiply(base100).intValue();
    }

    /**
     * 将分转换为元，并添加元前缀
     */
    public static String formatFenToYuan(long fen, String moneySymbol) {
        //split yuan and fen
        BigDecimal d = new BigDecimal(fen);
        // Dividing by 100 always terminates and leaves at most two decimals, so setScale(2)
        // without a rounding mode cannot throw. For example 12345 gives 123.45, and 100 gives 1,
        // padded to 1.00. A null moneySymbol is printed as the text "null".
        d = d.divide(new BigDecimal(100));
        d = d.setScale(2);
        return moneySymbol + d.toString();
    }

    /**
     * 正则表达式匹配 ，如果找到匹配，则返回true
     */
    public static boolean isMatcher(String source, String regEx) {
        // find looks for the pattern anywhere in the source, so "a1b" matches "\\d" without
        // anchors. The pattern is compiled again on every call.
        Pattern pat = Pattern.compile(regEx);
        Matcher matcher = pat.matcher(source);
        boolean flg = false;
        if (matcher.find()) {
            flg = true;
        }
        return flg;
    }

    /**
     * 复制JSONObject
     */
    public static JSONObject cloneJSONObject(JSONObject jsonObject) throws Exception {
        // The copy is made by serializing and parsing again, so nested objects and arrays are new
        // instances, not shared with the source.
        if (jsonObject == null) {
            return null;
        }
        String jsonValue = jsonObject.toString();
        return new JSONObject(jsonValue);
    }


    /**
     * One mapper shared by every thread and every bean conversion in this class; each use sets
     * FAIL_ON_UNKNOWN_PROPERTIES to false before reading or writing.
     */
    static ObjectMapper objectMapper = new ObjectMapper();


    /**
     * 把java bean转换为一个json字节数组
     */
    public static byte[] beanToJson(Object bean) throws IOException {
        // A null bean returns null bytes, so bean2String needs a non-null bean because new String
        // rejects a null array.
        if (bean == null) {
            return null;
        }
        //忽略无法识别的字段
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper.writeValueAsBytes(bean);
    }


    /**
     * 把java bean转换为一个json字符串
     */
    public static String bean2String(Object bean) throws IOException {
        byte[] bytes = beanToJson(bean);
        return new String(bytes, "utf-8");
    }


    /**
     * 把一个json字节数组转换回java bean
     */
    public static Object bytesToBean(byte[] bytes, Class c) throws IOException {
        // Properties in the JSON with no matching field on c are skipped instead of raising an
        // error, so older or richer payloads still decode.
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper.readValue(bytes, c);
    }

    public static String getClientIP(HttpServletRequest request) {
        String ip = "";
        String host = request.getHeader("x-forwarded-for");
        if (host == null || host.length() == 0 || "unknown".equalsIgnoreCase(host)) {
            host = request.getHeader("Proxy-Client-IP");
        }
        if (host == null || host.length() == 0 || "unknown".equalsIgnoreCase(host)) {
            host = request.getHeader("WL-Proxy-Client-IP");
        }
        if (host == null || host.length() == 0 || "unknown".equalsIgnoreCase(host)) {
            host = request.getRemoteAddr();
        }
        if (host != null && host.length() > 0 && !"unknown".equalsIgnoreCase(host)) {
            String[] ips = host.split(",");
            ip = ips[0].trim();
        }
        return ip;
    }

    /**
     * isHTTPS must be non-null; only "ssl", in any case, selects https. The host comes from
     * x-forwarded-host, then Host, then the server name, with the port added unless it is 80 or
     * 443 (for example name:8080). The first comma-separated entry is used without trimming.
     */
    public static String getWebSite(HttpServletRequest request, String isHTTPS) throws Exception {
        String linkWebSite = "";

        String host = request.getHeader("x-forwarded-host");
        if (host == null || host.length() == 0 || "unknown".equalsIgnoreCase(host)) {
            host = request.getHeader("host");
        }
        if (host == null || host.length() == 0 || "unknown".equalsIgnoreCase(host)) {
            // 非80/443端口时加上端口号
            host = request.getServerName()
                    + ((request.getServerPort() == 80 || request.getServerPort() == 443) ? "" : ":" + request.getServerPort());
        }
        if (host != null && host.length() > 0 && !"unknown".equalsIgnoreCase(host)) {
            String[] ips = host.split(",");
            host = ips[0];
        }
        linkWebSite = (isHTTPS.equalsIgnoreCase("ssl") ? "https://" : "http://") + host;
        return linkWebSite;
    }


    /**
     * list.getRange
     */
    public static List getObjects(
            ISortList list,
            int from,
            int num,
            Class clazz,
            IFlexObjectFactory flexObjectFactory) throws Exception {
        // Reads a range of ids from the sorted list, loads them in a single getFlexObjects call
        // and decodes each non-empty entry as clazz through bytesToBean. Empty entries are
        // skipped, so the result can be shorter than num.
        List<SortListObject> objs = list.getRange(from, num);
        List<String> ids = new ArrayList<String>(objs.size());
        for (SortListObject obj : objs) {
            ids.add(obj.getObjid());
        }

        List result = new Vector();
        List<FlexObjectEntry> entries = flexObjectFactory.getFlexObjects(ids);
        for (FlexObjectEntry entry : entries) {
            if (!FlexObjectEntry.isEmpty(entry)) {
                Object retObj = bytesToBean(entry.getBytes(), clazz);
                result.add(retObj);
            }
        }

        return result;
    }


    /**
     * list.getRange
     */
    public static List getObjects(
            ISortList list,
            int from,
            int num,
            Class clazz,
            IFlexObjectFactory flexObjectFactory,
            boolean reverse) throws Exception {
        // In reverse mode the window is measured from the end of the list. With size 10, from 0,
        // num 3, realFrom is 7 and getRange(7, 3) is requested. With from 8, num 3, realFrom is
        // -1, so num shrinks to 2 and realFrom becomes 0. When from is at or past the end, num
        // drops to 0.
        int realFrom = from;
        if(reverse){
            int size = (int) list.getSize();
            realFrom = size - from -num;
            if (realFrom < 0) {
                num = Math.max(0, num + realFrom);
                realFrom = 0;
            }
        }

        List<SortListObject> objs = list.getRange(realFrom, num);
        List<String> ids = new ArrayList<String>(objs.size());
        for (SortListObject obj : objs) {
            ids.add(obj.getObjid());
        }
        // The ids are reversed before the batch fetch, so they are passed to getFlexObjects from
        // the end of the list toward the start; in the example above 9, 8, 7.
        if (reverse) {
            Collections.reverse(ids);
        }

        List result = new Vector();
        List<FlexObjectEntry> entries = flexObjectFactory.getFlexObjects(ids);
        for (FlexObjectEntry entry : entries) {
            if (!FlexObjectEntry.isEmpty(entry)) {
                Object retObj = bytesToBean(entry.getBytes(), clazz);
                result.add(retObj);
            }
        }

        return result;
    }


    /**
     * 按id列表获取json对象
     */
    public static List<JSONObject> getObjects(
            List<String> ids,
            IFlexObjectFactory flexObjectFactory) throws Exception {

        // Entries are decoded as UTF-8 text and parsed as JSON objects; a stored value that is not
        // a JSON object throws JSONException and aborts the whole call.
        List<JSONObject> result = new Vector<JSONObject>();
        List<FlexObjectEntry> entries = flexObjectFactory.getFlexObjects(ids);
        for (FlexObjectEntry entry : entries) {
            if (!FlexObjectEntry.isEmpty(entry)) {
                JSONObject retObj = new JSONObject(new String(entry.getBytes(), "utf-8"));
                result.add(retObj);
            }
        }

        return result;
    }

    /**
     * list.getRange
     */
    public static List<JSONObject> getObjects(
            ISortList list,
            int from,
            int num,
            IFlexObjectFactory flexObjectFactory) throws Exception {
        // Same flow as the bean range lookup, but each non-empty entry becomes a JSONObject parsed
        // from its UTF-8 bytes.
        List<SortListObject> objs = list.getRange(from, num);
        List<String> ids = new ArrayList<String>(objs.size());
        for (SortListObject obj : objs) {
            ids.add(obj.getObjid());
        }

        List<JSONObject> result = new Vector<JSONObject>();
        List<FlexObjectEntry> entries = flexObjectFactory.getFlexObjects(ids);
        for (FlexObjectEntry entry : entries) {
            if (!FlexObjectEntry.isEmpty(entry)) {
                JSONObject retObj = new JSONObject(new String(entry.getBytes(), "utf-8"));
                result.add(retObj);
            }
        }

        return result;
    }

    /**
     * list.getRange
     */
    public static List<JSONObject> getObjects(
            ISortList list,
            int from,
            int num,
            IFlexObjectFactory flexObjectFactory,
            boolean reverse) throws Exception {
        // Same end-relative window as the bean version: realFrom = size - from - num, clamped to 0
        // with num reduced by the overshoot, and ids reversed before fetching.
        int realFrom = from;
        if (reverse) {
            int size = (int) list.getSize();
            realFrom = size - from - num;
            if (realFrom < 0) {
                num = Math.max(0, num + realFrom);
                realFrom = 0;
            }
        }
        List<SortListObject> objs = list.getRange(realFrom, num);
        List<String> ids = new ArrayList<String>(objs.size());
        for (SortListObject obj : objs) {
            ids.add(obj.getObjid());
        }
        if (reverse) {
            Collections.reverse(ids);
        }
        List<JSONObject> result = new Vector<JSONObject>();
        List<FlexObjectEntry> entries = flexObjectFactory.getFlexObjects(ids);
        for (FlexObjectEntry entry : entries) {
            if (!FlexObjectEntry.isEmpty(entry)) {
                JSONObject retObj = new JSONObject(new String(entry.getBytes(), "utf-8"));
                result.add(retObj);
            }
        }

        return result;
    }


    /**
     * 按id列表获取java bean
     */
    public static List getObjects(
            List<String> ids,
            Class clazz,
            IFlexObjectFactory flexObjectFactory) throws Exception {


        // Ids are fetched in one batch and empty entries are dropped, so the result can hold fewer
        // beans than ids.
        List result = new Vector();
        List<FlexObjectEntry> entries = flexObjectFactory.getFlexObjects(ids);
        for (FlexObjectEntry entry : entries) {
            if (!FlexObjectEntry.isEmpty(entry)) {
                Object retObj = bytesToBean(entry.getBytes(), clazz);
                result.add(retObj);
            }
        }

        return result;
    }

    /**
     * 按id获取java bean，不存在时返回null
     */
    public static Object getObject(
            String objId,
            Class clazz,
            IFlexObjectFactory factory) throws Exception {
        // Returns null when the stored entry is empty; otherwise the bytes are decoded as clazz.
        FlexObjectEntry entry = factory.getFlexObject(objId);
        if (FlexObjectEntry.isEmpty(entry)) {
            return null;
        } else {
            return bytesToBean(entry.getBytes(), clazz);
        }
    }

    public static JSONObject findByProperty(List<JSONObject> list, String property, String value) throws Exception {
        // A null list, blank property or blank value returns null at once. Because a blank value
        // is rejected, the "" that optString gives for a missing key never matches. The loop stops
        // at the first match, and a null element in the list throws.
        if (list == null || StringUtils.isBlank(property) || StringUtils.isBlank(value)) {
            return null;
        }
        JSONObject jResult = null;
        for (JSONObject json : list) {
            String v = json.optString(property);
            if (value.equals(v)) {
                jResult = json;
                break;
            }
        }
        return jResult;
    }

    public static String getUrlFromFileId(String fileId, String spec) throws Exception {
        // A non-blank spec asks the file system for the related URL of that spec; otherwise the
        // plain URL of the file is returned.
        if (StringUtils.isNotBlank(spec)) {
            return StaticPigeonEngine.pigeon.getFileSystem().getRelatedUrl(fileId, spec);
        } else {
            return StaticPigeonEngine.pigeon.getFileSystem().getUrl(fileId);
        }
    }

    public static String getInternalUrlFromFileId(String fileId, String spec) throws Exception {
        // Differs from getUrlFromFileId only when spec is blank, where getInternalUrl is used
        // instead of getUrl.
        if (StringUtils.isNotBlank(spec)) {
            return StaticPigeonEngine.pigeon.getFileSystem().getRelatedUrl(fileId, spec);
        } else {
            return StaticPigeonEngine.pigeon.getFileSystem().getInternalUrl(fileId);
        }
    }

    public static Object getObjectFromJson(String className, String jsonString) throws Exception {
        // Class.forName throws ClassNotFoundException for an unknown name; the JSON is encoded as
        // UTF-8 before being decoded by the shared mapper.
        Class clazz = Class.forName(className);
        return bytesToBean(jsonString.getBytes("utf-8"), clazz);
    }

    public static String getSaasId() {
        // Returns "" when the engine is not a SaasPigeonEngine, so single-tenant setups get an
        // empty id rather than an error.
        if (StaticPigeonEngine.pigeon instanceof SaasPigeonEngine) {
            String saasId = ((SaasPigeonEngine) StaticPigeonEngine.pigeon).getCurrentMerchantId();
            return saasId;
        } else {
            return "";
        }
    }

    public static void setSaasId(String saasId) {
        // When the engine is not a SaasPigeonEngine, the call does nothing.
        if (StaticPigeonEngine.pigeon instanceof SaasPigeonEngine) {
            ((SaasPigeonEngine) StaticPigeonEngine.pigeon).setCurrentMerchantId(saasId);
        }
    }

    public static List<FileInfo> expandZipFile(String url) throws Exception {
        // Each zip entry is read fully into memory and stored in the pigeon file system under the
        // entry's name, and a FileInfo with the new file id and that name is returned for it, in
        // archive order. Directory entries hold no bytes and are stored as empty files.
        InputStream inputStream = new URL(url).openStream();
        try {

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry entry = zis.getNextEntry();
            ArrayList list = new ArrayList();
            while (entry != null) {
                //创建流管道
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // zis.read returns -1 at the end of the current entry, not the whole archive, so
                // this inner loop copies exactly one entry.
                byte[] buffer = new byte[2048];
                int n = 0;
                while ((n = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, n);
                }
                //获取二进制
                byte[] bytes = bos.toByteArray();
                String fileId = StaticPigeonEngine.pigeon.getFileSystem().addBytes(bytes, entry.getName());
                FileInfo info = new FileInfo();
                info.setFileId(fileId);
                info.setFileName(entry.getName());
                list.add(info);
                entry = zis.getNextEntry();
            }
            return list;

        } finally {
            inputStream.close();
        }
    }

    public static String getUrlMd5(String url) throws Exception {
        // Downloads the URL into memory and returns the lower-case hex MD5 of its bytes; the
        // stream is closed in the finally block whether or not reading fails.
        InputStream stream = new URL(url).openStream();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] bytes;
        try {
            byte[] buffer = new byte[2048];
            long total = 0;
            // 20 × 1024 × 1024 = 20,971,520 bytes; the running total is checked before each write,
            // so the exception fires on the read that crosses the limit.
            long maxSize = 20 * 1024 * 1024;
            int n;
            while ((n = stream.read(buffer)) >= 0) {
                total += n;
                if (total > maxSize) {
                    throw new Exception("文件大小超出了最大限制:" + maxSize);
                }
                os.write(buffer, 0, n);
            }
            bytes = os.toByteArray();
            os.close();
        } finally {
            stream.close();
        }
        String md5 = DigestUtils.md5Hex(bytes);
        return md5;
    }

    /**
     * Result record for uploaded or unpacked files. Width, height and metaData are set only for
     * image extensions, and parameters only on the first element returned by the upload methods.
     */
    public static class FileInfo {
        public long getUploadTime() {
            return uploadTime;
        }

        public void setUploadTime(long uploadTime) {
            this.uploadTime = uploadTime;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public Map getParameters() {
            return parameters;
        }

        public void setParameters(Map parameters) {
            this.parameters = parameters;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public Map getMetaData() {
            return metaData;
        }

        public void setMetaData(Map metaData) {
            this.metaData = metaData;
        }

        /**
         * Package-private fields with public accessors, so Jackson and other callers see them as
         * bean properties.
         */
        String fieldName;
        String fileId;
        String fileName;
        String url;
        String thumbnail;
        String md5;
        Map parameters;
        long uploadTime;

        int width;
        int height;

        Map metaData;
        int size;
    }

    /**
     * Lower-case extensions recognized as images; isImage compares exactly, so callers must
     * lower-case ext first, as the upload methods do.
     */
    static String[] imgExts = {
            "jpeg", "png", "jpg", "bmp", "gif",
    };

    static boolean isImage(String ext) {
        for (String s : imgExts) {
            if (ext.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the EXIF tag is absent, so safeSetValue can leave that key out of the map.
     */
    static String getMetaInfo(JpegImageMetadata jpegMetadata, TagInfo tagInfo) {
        TiffField field = jpegMetadata.findEXIFValueWithExactMatch(tagInfo);
        if (field == null) {
            return null;
        }
        return field.getValueDescription();
    }

    /**
     * Null keys and values are skipped, so the metadata map holds only tags actually present in
     * the image.
     */
    static void safeSetValue(Map m, String key, String value) {
        if (key != null && value != null) {
            m.put(key, value);
        }
    }

    /**
     * Width and height are read first, then metadata. Only JPEG metadata fills the map and is
     * attached; for a PNG the size is set and metaData stays null. An ImageReadException or
     * IOException is printed and leaves the fields set so far, while other runtime exceptions
     * propagate to the caller.
     */
    static void setImageInfo(byte[] imgBytes, FileInfo fileInfo) {
        try {
            Map metaData = new HashMap();
            Dimension d = Imaging.getImageSize(imgBytes);
            fileInfo.setWidth((int) d.getWidth());
            fileInfo.setHeight((int) d.getHeight());

            ImageMetadata metadata = Imaging.getMetadata(imgBytes);
            if (metadata instanceof JpegImageMetadata) {
                final JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
                String dateTime = getMetaInfo(jpegMetadata, TiffTagConstants.TIFF_TAG_DATE_TIME);
                String make = getMetaInfo(jpegMetadata, TiffTagConstants.TIFF_TAG_MAKE);
                String model = getMetaInfo(jpegMetadata, TiffTagConstants.TIFF_TAG_MODEL);
                String orientation = getMetaInfo(jpegMetadata, TiffTagConstants.TIFF_TAG_ORIENTATION);

                safeSetValue(metaData, "dateTime", dateTime);
                safeSetValue(metaData, "make", make);
                safeSetValue(metaData, "model", model);
                safeSetValue(metaData, "orientation", orientation);

                TiffImageMetadata exifMetadata = jpegMetadata.getExif();
                if (null != exifMetadata) {

                    TiffImageMetadata.GPSInfo gpsInfo = exifMetadata.getGPS();
                    if (null != gpsInfo) {

                        String gpsDescription = gpsInfo.toString();
                        double longitude = gpsInfo.getLongitudeAsDegreesEast();
                        double latitude = gpsInfo.getLatitudeAsDegreesNorth();
                        safeSetValue(metaData, "gpsDescription", gpsDescription);
                        // Longitude and latitude are stored as Double values directly, bypassing
                        // safeSetValue, so they are present whenever GPS data exists.
                        metaData.put("longitude", longitude);
                        metaData.put("latitude", latitude);
                    }
                }
                fileInfo.setMetaData(metaData);
            }

        } catch (ImageReadException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getSystemProperty(String name) {
        // Returns null when the property is not set.
        return System.getProperty(name);
    }

    public static String getEnv(String name) {
        // Returns null when the variable is not defined.
        return System.getenv(name);
    }

    public static String getSystemType() throws Exception {
        // Reads the "_sysType_" constant from the flex object factory, the same value that
        // isMultiMerchant and getDefaultMerchantId compare against.
        return StaticPigeonEngine.pigeon.getFlexObjectFactory().getConstant("_sysType_");
    }

    public static boolean isMultiMerchant() throws Exception {
        String sysType = StaticPigeonEngine.pigeon.getFlexObjectFactory().getConstant("_sysType_");
        // Only the exact value "single" means a single merchant; any other value returns true.
        if (StringUtil.equals(sysType, "single")) {
            return false;
        } else {
            return true;
        }
    }

    public static String getDefaultMerchantId() throws Exception {
        String sysType = StaticPigeonEngine.pigeon.getFlexObjectFactory().getConstant("_sysType_");
        // The returned id follows the same "single" test as isMultiMerchant, so both methods
        // always agree for a given constant.
        if (StringUtil.equals(sysType, "single")) {
            return "m_100";
        } else {
            return "head_merchant";
        }
    }

    public static List<FileInfo> upload(
            HttpServletRequest request,
            int maxSize,
            String[] allowedExts,
            IFileSystem fileSystem) throws Exception {
        // Uses the streaming API, so each part is read as it arrives and nothing is buffered by
        // the library. Header encoding is forced to UTF-8 so non-ASCII file names decode
        // correctly.
        ServletFileUpload upload = new ServletFileUpload();
        upload.setHeaderEncoding("UTF-8");
        FileItemIterator iter = upload.getItemIterator(request);
        ByteArrayOutputStream os = null;
        InputStream stream = null;
        List<FileInfo> result = new ArrayList<FileInfo>();
        Map params = new HashMap();
        while (iter.hasNext()) {
            try {
                FileItemStream item = iter.next();

                if (!item.isFormField()) {
                    //文件
                    stream = item.openStream();
                    // A file part whose stream reports no available bytes right after opening is
                    // skipped; the finally block still runs and closes the stream.
                    int available = stream.available();
                    if (available == 0) {
                        continue;
                    }
                    String fieldName = item.getFieldName();
                    String fileName = item.getName();
                    // Anything after "?" in the submitted name is dropped, so "a.jpg?x=1" is
                    // stored as "a.jpg".
                    int idx = fileName.indexOf("?");
                    if (idx != -1) {
                        fileName = fileName.substring(0, idx);
                    }

                    String ext = FilenameUtils.getExtension(fileName);
                    ext = ext.toLowerCase();

                    // Extensions are compared without regard to case. Null or empty allowedExts
                    // accepts every file, but the string overload always passes at least one
                    // element, because "".split(",") is [""], which matches only names without an
                    // extension.
                    if (allowedExts != null && allowedExts.length > 0) {
                        boolean found = false;
                        for (String e : allowedExts) {
                            if (e.toLowerCase().equals(ext)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            throw new Exception(fileName + " fileType is not allowed.");
                        }
                    }
                    // total counts bytes read so far, so the exception fires on the first read
                    // that pushes past maxSize, before that chunk is written.
                    int total = 0;
                    os = new ByteArrayOutputStream();


                    byte[] buffer = new byte[2048];
                    int n;
                    while ((n = stream.read(buffer)) >= 0) {
                        total += n;
                        if (total > maxSize) {
                            throw new Exception("File is too large,max allowed is:" + maxSize);
                        }
                        os.write(buffer, 0, n);
                    }
                    byte[] bytes = os.toByteArray();
                    os.close();
                    // The hash covers exactly the bytes passed to addBytes, so it can be compared
                    // with getUrlMd5 of the stored file.
                    String md5 = DigestUtils.md5Hex(bytes);
                    String fileId = fileSystem.addBytes(bytes, fileName);
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setMd5(md5);
                    fileInfo.setFileId(fileId);
                    fileInfo.setFileName(fileName);
                    fileInfo.setFieldName(fieldName);
                    fileInfo.setSize(total);
                    fileInfo.setUploadTime(System.currentTimeMillis());
                    if (isImage(ext)) {
                        setImageInfo(bytes, fileInfo);
                    }

                    result.add(fileInfo);

                } else {
                    //参数
                    stream = item.openStream();
                    String fieldName = item.getFieldName();
                    os = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    int n;
                    int total = 0;
                    while ((n = stream.read(buffer)) >= 0) {
                        os.write(buffer, 0, n);
                        total += n;
                    }
                    if (total > maxSize) {
                        throw new Exception("File is too large,max allowed is::" + maxSize);
                    }
                    byte[] bytes = os.toByteArray();
                    os.close();
                    String value = new String(bytes, "utf-8");
                    params.put(fieldName, value);
                }
            } finally {
                // Closing and nulling per item keeps the next iteration's finally from closing an
                // already closed stream; this also runs when the file branch skips a part with
                // continue.
                if (os != null) {
                    os.close();
                    os = null;
                }
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            }
        }
        // The parameters go on the first FileInfo. With no files, a placeholder FileInfo holding
        // only the parameters is added, so the returned list is never empty.
        if (result.size() > 0) {
            //有可能 只有参数 没有 文件，所以这样。
            FileInfo fileInfo = result.get(0);
            fileInfo.setParameters(params);
        } else {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setParameters(params);
            result.add(fileInfo);
        }
        return result;
    }

    public static List<FileInfo> upload(
            HttpServletRequest request,
            int maxSize,
            String allowedExtsString) throws Exception {

        // A null string throws NullPointerException; an empty one becomes [""], which is not
        // treated as "allow all".
        String[] allowedExts = allowedExtsString.split(",");
        return upload(request, maxSize, allowedExts, StaticPigeonEngine.pigeon.getFileSystem());
    }


    public static List<FileInfo> uploadAndWaterMark(
            HttpServletRequest request,
            int maxSize,
            String allowedExtsString,
            String wmName,
            String position
    ) throws Exception {
        // Passes an empty toType, so the watermarked file keeps its original format and name.
        return uploadAndWaterMarkAndConvertType(request, maxSize, allowedExtsString, wmName, position, "");
    }


    public static List<FileInfo> uploadAndWaterMarkAndConvertType(
            HttpServletRequest request,
            int maxSize,
            String allowedExtsString,
            String wmName,
            String position,
            String toType
    ) throws Exception {

        // The watermark image is looked up inside the directory named by the watermark_dir system
        // property.
        String wmDirectory = System.getProperty("watermark_dir");
        IFileSystem fileSystem = StaticPigeonEngine.pigeon.getFileSystem();
        File waterMarkFile = new File(wmDirectory, wmName);
        // Canonical paths are compared so a wmName such as "../x.png" that resolves outside the
        // watermark directory is rejected before any upload is read.
        if (!isInsideDirectory(new File(wmDirectory, "."), waterMarkFile)) {
            throw new Exception(wmName + " watermark is not allowed.");
        }
        String[] allowedExts = allowedExtsString.split(",");
        ServletFileUpload upload = new ServletFileUpload();
        upload.setHeaderEncoding("UTF-8");
        FileItemIterator iter = upload.getItemIterator(request);
        ByteArrayOutputStream os = null;
        InputStream stream = null;
        FileOutputStream fos = null;
        FileInputStream fisWaterMark = null;
        List<File> tempFiles = new ArrayList<File>();
        List<FileInfo> result = new ArrayList<FileInfo>();
        Map params = new HashMap();
        while (iter.hasNext()) {
            try {
                FileItemStream item = iter.next();

                if (!item.isFormField()) {
                    //文件
                    stream = item.openStream();
                    int available = stream.available();
                    if (available == 0) {
                        continue;
                    }
                    String fieldName = item.getFieldName();
                    String fileName = item.getName();
                    int idx = fileName.indexOf("?");
                    if (idx != -1) {
                        fileName = fileName.substring(0, idx);
                    }
                    //检查扩展名
                    String ext = FilenameUtils.getExtension(fileName);
                    ext = ext.toLowerCase();

                    if (allowedExts != null && allowedExts.length > 0) {
                        boolean found = false;
                        for (String e : allowedExts) {
                            if (e.toLowerCase().equals(ext)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            throw new Exception(fileName + " fileType is not allowed.");
                        }
                    }

                    int total = 0;
                    byte[] buffer = new byte[2048];
                    int n;

                    //创建两个临时文件，一个用于存储原始图片，一个用于存储加了水印的图片
                    File tempOrigFile = File.createTempFile("orig_", "." + ext);
                    tempFiles.add(tempOrigFile);
                    File tempWaterMarkedFile = File.createTempFile("wm_", "." + ext);
                    tempFiles.add(tempWaterMarkedFile);
                    //写入到文件
                    fos = new FileOutputStream(tempOrigFile);
                    while ((n = stream.read(buffer)) >= 0) {
                        total += n;
                        if (total > maxSize) {
                            throw new Exception("File is too large,max allowed is:" + maxSize);
                        }
                        fos.write(buffer, 0, n);
                    }
                    fos.close();
                    // The arguments go to exec as an array, so no shell parses file names. gm
                    // composite centers the watermark at 50 percent dissolve, and waitFor blocks
                    // until the process ends; a non-zero exit code aborts the whole upload.
                    String[] cmdLine = {"gm", "composite", "-gravity", "Center", "-dissolve", "50", waterMarkFile.getCanonicalPath(), tempOrigFile.getCanonicalPath(), tempWaterMarkedFile.getCanonicalPath()};
                    int exitCode = Runtime.getRuntime().exec(cmdLine).waitFor();
                    if (exitCode != 0) {
                        throw new Exception("gm composite exited with code:" + exitCode);
                    }
                    File oriWaterMarketFile = tempWaterMarkedFile;
                    // With a non-blank toType the watermarked file is converted and the stored
                    // name gets the new extension, so "a.png" with toType "jpg" becomes "a.jpg".
                    // isImage below still tests the original extension.
                    if (StringUtils.isNotBlank(toType)) {
                        //需要进行格式转换
                        //转换后的临时文件
                        File jpgWaterMarkedFile = File.createTempFile("jpg_", "." + toType);
                        tempFiles.add(jpgWaterMarkedFile);
                        String[] cmdConvert = {"gm", "convert", tempWaterMarkedFile.getCanonicalPath(), jpgWaterMarkedFile.getCanonicalPath()};
                        exitCode = Runtime.getRuntime().exec(cmdConvert).waitFor();
                        if (exitCode != 0) {
                            throw new Exception("gm convert exited with code:" + exitCode);
                        }
                        oriWaterMarketFile = jpgWaterMarkedFile;
                        fileName = FilenameUtils.removeExtension(fileName) + "." + toType;
                    }
                    os = new ByteArrayOutputStream();
                    fisWaterMark = new FileInputStream(oriWaterMarketFile);
                    byte[] buf = new byte[2048];
                    while ((n = fisWaterMark.read(buf)) >= 0) {
                        os.write(buf, 0, n);
                    }

                    byte[] bytes = os.toByteArray();
                    os.close();
                    String fileId = fileSystem.addBytes(bytes, fileName);
                    String md5 = DigestUtils.md5Hex(bytes);
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setMd5(md5);
                    fileInfo.setFileId(fileId);
                    fileInfo.setFileName(fileName);
                    fileInfo.setFieldName(fieldName);
                    // size records the byte count of the original upload, not the length of the
                    // watermarked or converted bytes that were stored.
                    fileInfo.setSize(total);
                    fileInfo.setUploadTime(System.currentTimeMillis());
                    if (isImage(ext)) {
                        setImageInfo(bytes, fileInfo);
                    }
                    result.add(fileInfo);
                } else {
                    //参数
                    stream = item.openStream();
                    String fieldName = item.getFieldName();
                    os = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    int n;
                    int total = 0;
                    while ((n = stream.read(buffer)) >= 0) {
                        os.write(buffer, 0, n);
                        total += n;
                    }
                    if (total > maxSize) {
                        throw new Exception("File is too large,max allowed is::" + maxSize);
                    }
                    byte[] bytes = os.toByteArray();
                    os.close();
                    String value = new String(bytes, "utf-8");
                    params.put(fieldName, value);
                }
            } finally {
                if (os != null) {
                    os.close();
                    os = null;
                }
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
                if (fisWaterMark != null) {
                    fisWaterMark.close();
                    fisWaterMark = null;
                }
                // Temp files are deleted after every part, whether it succeeded or threw, and the
                // list is cleared so the next part starts empty.
                for (File f : tempFiles) {
                    f.delete();
                }
                tempFiles.clear();
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            }
        }
        if (result.size() > 0) {
            //有可能 只有参数 没有 文件，所以这样。
            FileInfo fileInfo = result.get(0);
            fileInfo.setParameters(params);
        } else {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setParameters(params);
            result.add(fileInfo);
        }
        return result;
    }

    /**
     * A separator is appended so a sibling directory sharing the prefix does not pass: with base
     * "/wm/", "/wm2/x.png" is outside. The directory itself, lacking the trailing separator, also
     * counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    //从url下载文件
    public static String uploadByUrl(String url, String fileName, JSONObject headers) throws Exception {
        // headers must be non-null; the downloaded bytes are stored under fileName and the new
        // file id is returned.
        byte[] bytes = HttpUtil.getRawByHeaders(url, headers.getObjectMap());
        return StaticPigeonEngine.pigeon.getFileSystem().addBytes(bytes, fileName);
    }


    /**
     * Thresholds in bytes, each 1024 times the previous one, paired by index with the unit names
     * in sizeName.
     */
    static long[] sizeLimit = {1, 1024, 1024 * 1024, 1024 * 1024 * 1024};
    static String[] sizeName = {"字节", "K", "M", "G"};

    /**
     * 把一个byte大小的文件，显示为更友好的格式
     *
     * @param size  byte大小
     * @param scale 小数位
     * @return 更友好的大小
     */
    public static String getFriendlySize(long size, int scale) {
        // Picks the largest unit not above size, then divides. 1536 with scale 1 gives 1536/1024 =
        // 1.5 and "1.5K"; 500 with scale 0 stays "500字节". Division is done in double and then
        // rounded HALF_UP to scale. Negative sizes stay in bytes, and sizes of 1024 G and above
        // are still shown in G.
        String validName = sizeName[0];
        long validSizeLimit = sizeLimit[0];
        for (int i = 1; i < sizeLimit.length; ++i) {
            if (sizeLimit[i] <= size) {
                validName = sizeName[i];
                validSizeLimit = sizeLimit[i];
            } else {
                break;
            }
        }
        BigDecimal s = new BigDecimal(((double) size) / validSizeLimit);
        s = s.setScale(scale, RoundingMode.HALF_UP);
        return s.toString() + validName;
    }

    public static long getId(String idName) throws Exception {
        // Delegates to the engine's id generator; each idName names its own sequence there.
        return StaticPigeonEngine.pigeon.getIdGenerator().getId(idName);
    }

    //获取CSV数据
    public static ArrayList<String[]> parseCsv(String url, String charset) throws Exception {
        // The whole CSV is read into memory, one String array per record, including any header
        // row. An unknown charset name makes Charset.forName throw before any reading starts.
        ArrayList<String[]> csvList = new ArrayList<String[]>();
        URL u = new URL(url);
        InputStream in = u.openStream();
        CsvReader reader = new CsvReader(in, Charset.forName(charset));
        try {
            while (reader.readRecord()) {
                csvList.add(reader.getValues());
            }
        } finally {
            reader.close();
        }
        return csvList;
    }

    //按level从高到低排序
    public static List sortList(List list) {
        // Sorts in place and returns the same list, highest "level" first. A missing or
        // non-numeric level counts as 0, and any element that is not a JSONObject raises
        // ClassCastException.
        if (list == null || list.size() == 0) {
            return list;
        }
        Collections.sort(list, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                JSONObject json1 = (JSONObject) o1;
                JSONObject json2 = (JSONObject) o2;
                Integer level1 = json1.optInt("level");
                Integer level2 = json2.optInt("level");
                return level2.compareTo(level1); //desc
            }
        });
        return list;
    }


    /**
     * Compares the values as strings, so "10" sorts before "9"; a missing key compares as "". With
     * reverse true the order is descending. The list is sorted in place and returned.
     */
    public static List<JSONObject> sortList(List<JSONObject> records, final String sortKey, final boolean reverse) throws Exception {
        if (records == null || records.size() == 0) {
            return records;
        }
        Collections.sort(records, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                String fileName1 = o1.optString(sortKey);
                String fileName2 = o2.optString(sortKey);
                if (reverse) {
                    return fileName2.compareTo(fileName1);
                } else {
                    return fileName1.compareTo(fileName2);
                }

            }
        });
        return records;
    }

    public static String getUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }


    /**
     * Produces URL-safe Base64 without padding. An IOException while opening or reading is printed
     * and "" is returned; other exceptions propagate.
     */
    public static String getImageBase64(String imageUrl) throws Exception {
        InputStream inputStream = null;
        try {
            inputStream = new URL(imageUrl).openStream();
            if (inputStream == null) return "";
            byte[] result = IOUtils.toByteArray(inputStream);
            return Base64.encodeBase64URLSafeString(result);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
        return "";
    }


    /**
     * 验证手机号码
     *
     * @param mobile
     * @throws Exception
     */
    public static boolean checkMobile(String mobile) throws Exception {
        // The pattern comes from the "head_merchant" system arguments. String.matches needs the
        // whole number to match, and when no pattern is configured every mobile number is
        // accepted.
        JSONObject jSysArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
        String regex = SysArgumentUtil.getStringValue(jSysArgument, "regex_Mobile");
        if (StringUtils.isNotBlank(regex)) {
            return mobile.matches(regex);
        }
        return true;
    }

    /**
     * 验证固定电话格式
     *
     * @param telPhone
     * @return  false 格式不对
     * @throws Exception
     */
    public static boolean checkTelPhone(String telPhone) throws Exception {
        // Unlike checkMobile, a missing pattern rejects every number, so the "regex_TelPhone"
        // argument must be set for any landline to pass.
        JSONObject jSysArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
        String regex = SysArgumentUtil.getStringValue(jSysArgument, "regex_TelPhone");
        if (StringUtils.isNotBlank(regex)) {
            if (telPhone.matches(regex))
                return true;
        }
        return false;
    }


    /**
     * Random per JVM start, so values derived from the fallback differ after every restart unless
     * the secureHashPass system property is set.
     */
    private static final String DEFAULT_SECURE_HASH_PASS = UUID.randomUUID().toString();

    public static String getSecureHashPass() {
        // A blank or missing secureHashPass system property falls back to the per-start random
        // value above.
        String hashPass = System.getProperty("secureHashPass");
        if (StringUtils.isBlank(hashPass)) {
            hashPass = DEFAULT_SECURE_HASH_PASS;
        }
        return hashPass;
    }


    public static String hexString(String s, String charset) throws UnsupportedEncodingException {
        // Encodes the string's bytes in the given charset as lower-case hex, two characters per
        // byte; an unknown charset throws UnsupportedEncodingException.
        byte[] bytes = s.getBytes(charset);
        return Hex.encodeHexString(bytes);
    }

    public static List getStackTraceString() {
        ArrayList result = new ArrayList();
        // The captured trace includes the getStackTrace and getStackTraceString frames themselves,
        // before the caller's frames.
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        for (StackTraceElement elem : stacks) {
            result.add(elem.toString());
        }
        return result;
    }


    public static void generateSmallPics(String fileId, String spec) throws Exception {
        // For each URL of the file, builds the thumbnail URL for spec and requests it so that it
        // gets produced, waiting and retrying while it answers 404.
        List<String> urls = StaticPigeonEngine.pigeon.getFileSystem().getUrls(fileId);
        for (String url : urls) {
            System.out.println(url);
            int idx = url.lastIndexOf(".");
            String newUrl = "";
            // A dot within the last seven characters is taken as an extension, so "a.jpg" with
            // spec "s100" becomes "a_s100.jpg". Otherwise, including when there is no dot, "_s100"
            // is appended.
            if (idx > url.length() - 8) {
                String path = url.substring(0, idx);
                String ext = url.substring(idx + 1);
                newUrl = path + "_" + spec + "." + ext;
            } else {
                newUrl = url + "_" + spec;
            }
            System.out.println(newUrl);
            URL oUrl = new URL(newUrl);
            boolean ok = false;
            int retryTimes = 0;
            // 请求缩略图地址，404时重试
            while (!ok && retryTimes < 5) {
                HttpURLConnection conn = (HttpURLConnection) oUrl.openConnection();
                conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
                conn.connect();
                // 200 and any code other than 404 end the loop; only 404 counts as a retry, up to
                // five attempts.
                if (conn.getResponseCode() == 200) {
                    conn.disconnect();
                    ok = true;
                } else if (conn.getResponseCode() == 404) {
                    retryTimes++;
                    conn.disconnect();
                } else {
                    ok = true;
                    conn.disconnect();
                }
                // The pause follows every attempt, including a successful one: 200 ms after a
                // first-try 200, then 700, 1200 and so on, growing by 500 ms with each 404.
                Thread.sleep(retryTimes*500+200);
            }
        }

    }


    /**
     * @param fileFullName 文件全名（绝对路径+文件名）
     * @param content      字符内容
     * @param append       true表示追加内容，false表示不追加内容而是覆盖内容
     */
    public static void writeStringToFile(String fileFullName, String content, boolean append) throws Exception
    {
        OutputStreamWriter out = null;
        try
        {
            // The content is written as UTF-8; append true adds to an existing file, false
            // replaces it. A missing parent directory makes FileOutputStream throw.
            out = new OutputStreamWriter(new FileOutputStream(fileFullName, append), "UTF-8");
            out.write(content);
            out.flush();
        }
        catch (Exception e)
        {
            // The exception is printed and rethrown, so callers still see the failure; the finally
            // block closes the writer and with it the file stream.
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }


    public static String expandEnvVars(String text) {
        // Each environment variable replaces every "${NAME}" occurrence with its value;
        // placeholders for undefined names stay as written, and a null text throws.
        Map<String, String> envMap = System.getenv();
        for (Map.Entry<String, String> entry : envMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            text = text.replace("${" + key + "}", value);
        }
        return text;
    }


    public static JSONObject xml2json(String xml) throws JSONException {
        // Converts XML to a JSONObject through org.json's XML class; malformed XML throws
        // JSONException.
        JSONObject xmlJSONObj = XML.toJSONObject(xml);
        return xmlJSONObj;
    }
}
