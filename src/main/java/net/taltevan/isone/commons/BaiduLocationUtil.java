/*
 * Turns addresses into coordinates, coordinates into addresses, IP addresses into regions and
 * keyword searches into places by calling HTTP APIs through HttpUtil. The first three kinds of
 * result are cached as JSON text in the pigeon flex-object store under MD5-based keys, and each
 * key is recorded in a named sort list. A lookup goes from the cache-first method to an overload
 * that reads the API URL from the head_merchant system arguments, and from there to the overload
 * that takes an explicit URL. API URLs and the app key shared by IP and place requests live in
 * static fields with timed reloads, so every caller in the JVM shares one configuration. Results
 * are JSONObjects whose "state" is "ok" or "err", with "msg" on errors, though not every failure
 * is caught.
 */
package net.taltevan.isone.commons;

import java.net.URLEncoder;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.region.RegionUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduLocationUtil {
    /**
     * Geocoding base URL with "&ak=" plus the key already appended. While it is empty, the next
     * getBaiduMapUrl call loads it from the system arguments.
     */
    private static String BAIDU_MAP_URL = "";
    /**
     * IP API base URL. getBaiduIPLocation adds "?ak=" and "&ip=" to it on each request.
     */
    private static String BAIDU_IP_URL = "";
    /**
     * Place search base URL. getBaiDuPlace adds "?" and all query parameters itself.
     */
    private static String BAIDU_PLACE_API_URL = "";

    /**
     * Key currently used by IP and place requests. It is volatile, so code that reads it outside
     * the synchronized methods sees the key most recently rotated in.
     */
    private static volatile String BAIDU_IP_APP_KEY = "";
    /**
     * Millisecond timestamps of the last load by each getter. While a timestamp is 0, its timed
     * reload never fires.
     */
    public static long lastLoadTime = 0;
    public static long ipLastLoadTime = 0;
    /**
     * Set only by getBaiduPlaceAPIUrl.
     */
    private static long placeLastLoadTime = 0;
    /**
     * Compared by calendar day in getBaiduIpAppKey to decide when to start again from the first
     * configured key.
     */
    public static long appKeyLastLoadTime = 0;

    /**
     * Cache-first geocoding. A hit returns only lat and lng from the stored JSON. A miss goes to
     * the API, which caches the result on success, so repeated calls for the same address make
     * only one request.
     */
    public static JSONObject getLocation(String address) throws Exception {
        if (StringUtils.isBlank(address)) {
            JSONObject jResult = new JSONObject();
            jResult.put("state", "err");
            jResult.put("msg", "地址为空");
            return jResult;
        }
        // The key is the MD5 of the trimmed address, so " X " and "X" share one cache entry.
        String key = getAddressKey(address);
        String location = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(key);
        if (StringUtils.isNotBlank(location)) {
            JSONObject obj = new JSONObject(location);
            JSONObject jResult = new JSONObject();
            jResult.put("state", "ok");
            jResult.put("lat", obj.optString("lat"));
            jResult.put("lng", obj.optString("lng"));
            return jResult;

        } else {
            return getBaiduLocation(address);
        }
    }

    /**
     * 保存地址与经纬度
     *
     * @param address 地址
     * @param lat     纬度
     * @param lng     经度
     * @throws Exception
     */
    public static void saveLocation(String address, String lat, String lng) throws Exception {
        // Stores address, lat and lng under the address key, overwriting any earlier entry, then
        // registers the key in baidu_map_location_list. lat and lng are stored as given, even if
        // empty.
        if (StringUtils.isBlank(address)) {
            return;
        }
        String key = getAddressKey(address);
        JSONObject location = new JSONObject();
        location.put("address", address);
        location.put("lat", lat);
        location.put("lng", lng);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(key, location.toString());
        add2List(key, key, "baidu_map_location_list");
    }

    /**
     * 向百度接口获取地址的经纬度
     *
     * @param address
     * @return
     * @throws Exception
     */
    public static JSONObject getBaiduLocation(String address, String apiUrl) throws Exception {

        // "err" is set first and replaced only on success, so every early return carries it.
        JSONObject jResult = new JSONObject();
        jResult.put("state", "err");
        if (StringUtils.isBlank(apiUrl)) {
            jResult.put("msg", "百度地图API地址为空");
            return jResult;
        }
        if (StringUtils.isBlank(address)) {
            jResult.put("msg", "地址为空");
            return jResult;
        }
        // The address is trimmed and UTF-8 URL-encoded, then joined with "&", so apiUrl must
        // already hold a query string. getBaiduMapUrl's value does, since it ends in "&ak=...".
        String encodeAddress = URLEncoder.encode(address.trim(), "utf-8");
        String url = apiUrl + "&address=" + encodeAddress;
        String postResult = postToBaiDu(url);

        //返回值为空
        if (StringUtils.isBlank(postResult)) {
            jResult.put("msg", "返回值为空");
            return jResult;
        }

        //解析返回值
        JSONObject jResponse = null;
        try {
            jResponse = new JSONObject(postResult);
        } catch (JSONException e) {
            e.printStackTrace();
            jResult.put("msg", "解析返回值异常：" + postResult);
            return jResult;
        }
        // optString returns "" when status is missing, so a response without status is reported as
        // an error rather than read as success.
        String status = jResponse.optString("status");
        if (!status.equals("0")) {
            jResult.put("msg", "获取地理位置错误,错误代码:" + status);
        } else {

            // On status "0", lat and lng are read as strings from result.location and cached
            // before the result is returned.
            JSONObject result = jResponse.optJSONObject("result");
            JSONObject location = result.optJSONObject("location");
            String lat = location.optString("lat");
            String lng = location.optString("lng");
            saveLocation(address, lat, lng);

            jResult.put("state", "ok");
            jResult.put("lat", lat);
            jResult.put("lng", lng);

        }
        return jResult;
    }

    /**
     * The whole query travels in the URL. A blank URL returns null without any request.
     */
    private static String postToBaiDu(String postUrl) throws Exception {
        if (StringUtils.isBlank(postUrl)) {
            return null;
        }
        return HttpUtil.get(postUrl);
    }

    /**
     * The address is checked here as well, so a blank address never triggers a configuration load.
     */
    public static JSONObject getBaiduLocation(String address) throws Exception {

        JSONObject jResult = new JSONObject();
        if (StringUtils.isBlank(address)) {
            jResult.put("state", "err");
            jResult.put("msg", "地址为空");
            return jResult;
        }

        return getBaiduLocation(address, getBaiduMapUrl());
    }

    /**
     * 获取百度地图接口地址
     *
     * @return
     * @throws Exception
     */
    public static String getBaiduMapUrl() throws Exception {
        // Reloads when the cached URL is blank, and again once 30 minutes (1,800,000 ms) have
        // passed since the last load.
        long nowTime = System.currentTimeMillis();

        // A blank configured URL leaves the field "", so every call reads the system arguments
        // again until a URL is configured.
        if (StringUtils.isBlank(BAIDU_MAP_URL)) {

            JSONObject jGlobalArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
            BAIDU_MAP_URL = SysArgumentUtil.getStringValue(jGlobalArgument, "baiduMapAPIUrl");

            String baiduMapAPIKey = SysArgumentUtil.getStringValue(jGlobalArgument, "baiduMapAPIKey");

            // A configured URL U and key K give "U&ak=K", with U trimmed and K trimmed to empty,
            // so a missing key still yields "U&ak=".
            BAIDU_MAP_URL = StringUtils.isBlank(BAIDU_MAP_URL) ? "" : StringUtils.trim(BAIDU_MAP_URL) + "&ak=" + StringUtils.trimToEmpty(baiduMapAPIKey);
            lastLoadTime = nowTime;

        } else if (lastLoadTime > 0 && (nowTime - lastLoadTime) > 30 * 60 * 1000) {
            //超过30分钟重新获取一下
            JSONObject jGlobalArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
            // Same build as the first load. A URL set through setBaiduMapUrl before any load
            // leaves lastLoadTime at 0, so this refresh never replaces it.
            BAIDU_MAP_URL = SysArgumentUtil.getStringValue(jGlobalArgument, "baiduMapAPIUrl");

            String baiduMapAPIKey = SysArgumentUtil.getStringValue(jGlobalArgument, "baiduMapAPIKey");
            BAIDU_MAP_URL = StringUtils.isBlank(BAIDU_MAP_URL) ? "" : StringUtils.trim(BAIDU_MAP_URL) + "&ak=" + StringUtils.trimToEmpty(baiduMapAPIKey);
            lastLoadTime = nowTime;
        }

        return BAIDU_MAP_URL;
    }

    /**
     * 根据IP地址获取IP地址的地理位置
     *
     * @param ip
     * @return
     * @throws Exception
     */
    public static JSONObject getIPLocation(String ip) throws Exception {
        // A hit returns six cached fields, and any field missing from the cache comes back as ""
        // through optString. A miss calls the API.
        if (StringUtils.isBlank(ip)) {
            JSONObject jResult = new JSONObject();
            jResult.put("state", "err");
            jResult.put("msg", "IP地址为空");
            return jResult;
        }
        String key = getIPKey(ip);
        String location = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(key);
        if (StringUtils.isNotBlank(location)) {
            JSONObject obj = new JSONObject(location);
            JSONObject jResult = new JSONObject();
            jResult.put("state", "ok");
            jResult.put("city", obj.optString("city"));
            jResult.put("province", obj.optString("province"));
            jResult.put("district", obj.optString("district"));
            jResult.put("street", obj.optString("street"));
            jResult.put("address", obj.optString("address"));
            jResult.put("regionId", obj.optString("regionId"));
            return jResult;
        } else {
            return getBaiduIPLocation(ip);
        }

    }

    /**
     * 获取百度IP地址数据库接口地址
     *
     * @return
     * @throws Exception
     */
    public static String getBaiduIPAPIUrl() throws Exception {
        // Works like getBaiduMapUrl but refreshes after 60 minutes (3,600,000 ms) and appends no
        // key, because the key is added per request.
        long nowTime = System.currentTimeMillis();

        if (StringUtils.isBlank(BAIDU_IP_URL)) {

            JSONObject jGlobalArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
            BAIDU_IP_URL = SysArgumentUtil.getStringValue(jGlobalArgument, "baiduIPAPIUrl");
            BAIDU_IP_URL = StringUtils.trim(BAIDU_IP_URL);
            ipLastLoadTime = nowTime;

        } else if (ipLastLoadTime > 0 && (nowTime - ipLastLoadTime) > 60 * 60 * 1000) {
            //超过60分钟重新获取一下
            JSONObject jGlobalArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
            BAIDU_IP_URL = SysArgumentUtil.getStringValue(jGlobalArgument, "baiduIPAPIUrl");
            BAIDU_IP_URL = StringUtils.trim(BAIDU_IP_URL);
            ipLastLoadTime = nowTime;
        }

        return BAIDU_IP_URL;
    }

    /**
     * 获取百度位置检索接口地址
     *
     * @return
     * @throws Exception
     */
    public static String getBaiduPlaceAPIUrl() throws Exception {
        long nowTime = System.currentTimeMillis();

        // Only the trimmed URL is kept. getBaiDuPlace supplies "ak" and the other parameters.
        if (StringUtils.isBlank(BAIDU_PLACE_API_URL)) {

            JSONObject jGlobalArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
            BAIDU_PLACE_API_URL = SysArgumentUtil.getStringValue(jGlobalArgument, "baiduPlaceApiUrl");
            BAIDU_PLACE_API_URL = StringUtils.trim(BAIDU_PLACE_API_URL);
            // This keeps its own load time, apart from getBaiduIPAPIUrl, with the same 60-minute
            // reload.
            placeLastLoadTime = nowTime;

        } else if (placeLastLoadTime > 0 && (nowTime - placeLastLoadTime) > 60 * 60 * 1000) {
            //超过60分钟重新获取一下
            JSONObject jGlobalArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
            BAIDU_PLACE_API_URL = SysArgumentUtil.getStringValue(jGlobalArgument, "baiduPlaceApiUrl");
            BAIDU_PLACE_API_URL = StringUtils.trim(BAIDU_PLACE_API_URL);
            placeLastLoadTime = nowTime;
        }

        return BAIDU_PLACE_API_URL;
    }


    /**
     * Picks a key from the comma-separated baiduIPAPIKey argument. While the field is blank it
     * takes the first key. Once a key is set, each call advances to the next one, so callers call
     * this only when the field is blank or a key has run out. With "a,b,c": first call a, then b,
     * then c, then null with the field left at c; on a new day, a again. If the configured value
     * is blank, the field is left unchanged. It shares the class lock with rotateBaiduIpAppKey.
     */
    public static synchronized String getBaiduIpAppKey() throws Exception {
        long nowTime = System.currentTimeMillis();
        if (StringUtil.isBlank(BAIDU_IP_APP_KEY)) {
            JSONObject jGlobalArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
            String appKey = SysArgumentUtil.getStringValue(jGlobalArgument, "baiduIPAPIKey");
            if (StringUtils.isNotBlank(appKey)) {
                String[] array = appKey.split(",");
                BAIDU_IP_APP_KEY = array[0];
            }
            appKeyLastLoadTime = nowTime;

        } else {
            // Both timestamps are reduced to short dates, so the reset happens at the first call
            // on a new calendar day, not 24 hours later.
            String nowDate = DateUtil.getShortDate(nowTime);
            String lastDate = DateUtil.getShortDate(appKeyLastLoadTime);
            JSONObject jGlobalArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
            String appKey = SysArgumentUtil.getStringValue(jGlobalArgument, "baiduIPAPIKey");
            if (StringUtils.isNotBlank(appKey)) {
                String[] array = appKey.split(",");
                // A new day restarts at the first key, on the basis that keys exhausted the day
                // before may be usable again.
                if (!StringUtils.equals(nowDate, lastDate)) {
                    BAIDU_IP_APP_KEY = array[0];
                    appKeyLastLoadTime = nowTime;
                    return BAIDU_IP_APP_KEY;
                }
                int index = -1;
                for (int i = 0; i < array.length; i++) {
                    String key = array[i];
                    if (StringUtils.equals(key, BAIDU_IP_APP_KEY)) {
                        index = i;
                        break;
                    }
                }
                // The current key is the last in the list, so there is nothing to move to.
                // Returning null without touching the field or the timestamp lets callers report
                // exhausted quota. A single configured key hits this case at once, since index 0
                // equals length - 1.
                if (index == (array.length - 1)) {
                    return null;
                }
                // A current key no longer in the configured list, for example one set through
                // setBaiduIPAPPKey, is replaced by the first key.
                if (index == -1) {
                    BAIDU_IP_APP_KEY = array[0];
                } else {
                    BAIDU_IP_APP_KEY = array[index + 1];
                }
            }
            appKeyLastLoadTime = nowTime;
        }
        return BAIDU_IP_APP_KEY;
    }

    /**
     * Replaces the key a request found used up. If another request has already moved on to a
     * newer key, that key is returned without rotating again.
     */
    private static synchronized String rotateBaiduIpAppKey(String usedKey) throws Exception {
        // If the field is blank, this test fails and getBaiduIpAppKey loads the first key.
        if (StringUtils.isNotBlank(BAIDU_IP_APP_KEY) && !StringUtils.equals(usedKey, BAIDU_IP_APP_KEY)) {
            return BAIDU_IP_APP_KEY;
        }
        // The field is non-blank here, so this call advances. With keys "a,b,c" on the same day, a
        // used-up "b" gives "c", and a used-up "c" gives null.
        String key = getBaiduIpAppKey();
        // A new day starts over at the first key, which may be the one just found used up.
        return StringUtils.equals(key, usedKey) ? getBaiduIpAppKey() : key;
    }

    /**
     * 根据IP地址获取IP地址的地理位置
     *
     * @param ip
     * @return
     * @throws Exception
     */
    public static JSONObject getBaiduIPLocation(String ip) throws Exception {

        JSONObject jResult = new JSONObject();
        // A blank IP is rejected before getBaiduIPAPIUrl could read the system arguments.
        if (StringUtils.isBlank(ip)) {
            jResult.put("state", "err");
            jResult.put("msg", "IP地址为空");
            return jResult;
        }

        return getBaiduIPLocation(ip, getBaiduIPAPIUrl());
    }

    /**
     * 根据IP地址获取IP地址的地理位置
     *
     * @param ip
     * @param apiUrl
     * @return
     * @throws Exception
     */
    public static JSONObject getBaiduIPLocation(String ip, String apiUrl) throws Exception {

        JSONObject jResult = new JSONObject();
        jResult.put("state", "err");
        if (StringUtils.isBlank(apiUrl)) {
            jResult.put("msg", "百度IPAPI地址为空");
            return jResult;
        }
        if (StringUtils.isBlank(ip)) {
            jResult.put("msg", "IP地址为空");
            return jResult;
        }

        // The key is captured before the request so that rotateBaiduIpAppKey can tell whether
        // another request has already moved on from it.
        String usedKey = BAIDU_IP_APP_KEY;
        if (StringUtils.isNotBlank(usedKey)) {
            // The key is joined with "?", so the configured IP URL must not already contain a
            // query string.
            apiUrl = apiUrl + "?ak=" + usedKey;
        } else {
            // getBaiduIpAppKey is called only on a blank field, because calling it with a key set
            // would advance past that key.
            String appKey = getBaiduIpAppKey();
            if (StringUtils.isBlank(appKey)) {
                jResult.put("msg", "接口APP KEY没有配置");
                return jResult;
            } else {
                usedKey = appKey;
                apiUrl = apiUrl + "?ak=" + appKey;
            }
        }

        // The IP is appended without URL encoding.
        apiUrl = apiUrl + "&ip=" + ip;

        // Everything from here on sits in a try block, so HTTP and parsing exceptions end up in
        // "msg" instead of being thrown.
        try {
            String postResult = postToBaiDu(apiUrl);

            //解析返回值
            JSONObject jResponse = null;
            try {
                jResponse = new JSONObject(postResult);
            } catch (JSONException e) {
                e.printStackTrace();
                jResult.put("msg", "解析返回值异常：" + postResult);
                return jResult;
            }
            String status = jResponse.optString("status");
            if (!status.equals("0")) {
                // 301 and 302 are treated as an exhausted key. The key is rotated and the request
                // retried with a freshly read URL, and the retry picks up the new field value.
                // Each retry moves further down the key list, so the recursion stops once rotation
                // returns blank or the same key.
                if (StringUtils.equals(status, "301") || StringUtils.equals(status, "302")) {
                    String key = rotateBaiduIpAppKey(usedKey);
                    if (StringUtils.isBlank(key) || StringUtils.equals(key, usedKey)) {
                        jResult.put("msg", "接口配额已经用光了,请重新申请百度AppKey");
                        return jResult;
                    } else {
                        return getBaiduIPLocation(ip, getBaiduIPAPIUrl());
                    }
                } else {
                    jResult.put("msg", "获取地理位置错误,错误代码:" + status + ",错误信息:" + jResponse.optString("message"));
                }
            } else {
                jResult.put("state", "ok");
                JSONObject jContent = jResponse.optJSONObject("content");
                // optString yields the JSON text of address_detail, so blank means it is missing.
                // The result is then "ok" without location fields and is not cached.
                if (jContent == null || StringUtils.isBlank(jContent.optString("address_detail"))) {
                    return jResult;
                }
                JSONObject address_detail = jContent.optJSONObject("address_detail");


                jResult.put("city", address_detail.optString("city"));
                jResult.put("province", address_detail.optString("province"));
                jResult.put("district", address_detail.optString("district"));
                jResult.put("street", address_detail.optString("street"));
                jResult.put("address", jContent.optString("address"));

                // The city name is resolved to a region. If a region is found and the API gave no
                // district, the region's first child fills district, and the child's id replaces
                // the city's regionId.
                String city = address_detail.optString("city");
                JSONObject jRegion = RegionUtil.getRegionByName(null, city);
                if (jRegion != null) {
                    jResult.put("regionId", jRegion.optString("id"));
                    if (StringUtils.isBlank(address_detail.optString("district"))) {
                        JSONObject jChild = RegionUtil.getFirstChild(jRegion.optString("id"));
                        if (jChild != null) {
                            jResult.put("district", jChild.optString("name"));
                            jResult.put("regionId", jChild.optString("id"));
                        }
                    }

                }
                // Cached even when no region matched; regionId is then stored as "".
                saveIPLocation(ip, jResult);

            }
        } catch (Exception e) {
            // Any failure here leaves state "err" and puts the exception message in msg.
            e.printStackTrace();
            jResult.put("msg", "调用接口出现异常：" + e.getMessage());
        }

        return jResult;
    }

    /**
     * 缓存IP地址与地理位置
     *
     * @param ip
     * @param jResult
     * @throws Exception
     */
    public static void saveIPLocation(String ip, JSONObject jResult) throws Exception {

        // Stores the IP and six location fields under the IP key, but not "state". Fields missing
        // from jResult are stored as "".
        if (StringUtils.isBlank(ip)) {
            return;
        }
        JSONObject jLocation = new JSONObject();

        String key = getIPKey(ip);

        jLocation.put("ip", ip);
        jLocation.put("city", jResult.optString("city"));
        jLocation.put("province", jResult.optString("province"));
        jLocation.put("district", jResult.optString("district"));
        jLocation.put("street", jResult.optString("street"));
        jLocation.put("address", jResult.optString("address"));
        jLocation.put("regionId", jResult.optString("regionId"));

        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(key, jLocation.toString());
        add2List(key, key, "baidu_ip_location_list");
    }

    /**
     * Failures while adding to the list are printed and swallowed, so the content saved beforehand
     * stays in place even if the list update fails.
     */
    private static void add2List(String key, String objId, String listName) throws Exception {

        if (StringUtils.isBlank(key) || StringUtils.isBlank(objId) || StringUtils.isBlank(listName)) {
            return;
        }
        try {
            ISortList sortList = StaticPigeonEngine.pigeon.getListFactory().getList(listName, true);

            SortListObject slo = new SortListObject();
            slo.setKey(key);
            // The entry takes both its key and objid from key. objId only has to be non-blank to
            // pass the check above.
            slo.setObjid(key);

            sortList.add(slo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据经纬度获取地址，优先读取缓存
     *
     * @param lng 经度
     * @param lat 纬度
     * @return
     * @throws Exception
     */
    public static JSONObject getAddress(String lng, String lat) throws Exception {
        // Cache-first reverse geocoding. A hit returns the stored address and location objects and
        // echoes lng and lat from the arguments.
        if (StringUtils.isBlank(lng) || StringUtils.isBlank(lat)) {
            JSONObject jResult = new JSONObject();
            jResult.put("state", "err");
            jResult.put("msg", "经度或纬度不能为空");
            return jResult;
        }

        String key = getLocationKey(lng, lat);
        String location = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(key);
        if (StringUtils.isNotBlank(location)) {
            JSONObject obj = new JSONObject(location);
            JSONObject jResult = new JSONObject();
            jResult.put("state", "ok");
            jResult.put("address", obj.optJSONObject("address"));
            jResult.put("location", obj.optJSONObject("location"));
            jResult.put("lng", lng);
            jResult.put("lat", lat);
            return jResult;
        } else {
            return getBaiduAddress(lng, lat);
        }
    }

    /**
     * Uses the same configured map URL as forward geocoding. Only the query parameter differs.
     */
    public static JSONObject getBaiduAddress(String lng, String lat) throws Exception {
        JSONObject jResult = new JSONObject();

        if (StringUtils.isBlank(lng) || StringUtils.isBlank(lat)) {
            jResult.put("state", "err");
            jResult.put("msg", "经度或纬度不能为空");
            return jResult;
        }

        return getBaiduAddress(lng, lat, getBaiduMapUrl());
    }

    public static JSONObject getBaiduAddress(String lng, String lat, String apiUrl) throws Exception {
        JSONObject jResult = new JSONObject();

        jResult.put("state", "err");
        if (StringUtils.isBlank(apiUrl)) {
            jResult.put("msg", "百度地图API地址为空");
            return jResult;
        }

        if (StringUtils.isBlank(lng) || StringUtils.isBlank(lat)) {
            jResult.put("msg", "经度或纬度不能为空");
            return jResult;
        }

        // Latitude comes first: lat 39.9 and lng 116.4 give "&location=39.9,116.4".
        String url = apiUrl + "";
        url = url + "&location=" + lat + "," + lng;
        String postResult = postToBaiDu(url);

        //返回值为空
        if (StringUtils.isBlank(postResult)) {
            jResult.put("msg", "返回值为空");
            return jResult;
        }

        //解析返回值
        JSONObject jResponse = null;
        try {
            jResponse = new JSONObject(postResult);
        } catch (JSONException e) {
            e.printStackTrace();
            jResult.put("msg", "解析返回值异常：" + postResult);
            return jResult;
        }
        String status = jResponse.optString("status");
        if (!status.equals("0")) {
            jResult.put("msg", "获取地理位置错误,错误代码:" + status);
        } else {

            // formatted_address is copied into the addressComponent object as "address", so
            // callers find the full text next to its parts.
            JSONObject result = jResponse.optJSONObject("result");
            String address = result.optString("formatted_address");
            JSONObject addressComponent = result.optJSONObject("addressComponent");
            addressComponent.put("address", address);
            jResult.put("address", addressComponent);
            jResult.put("location", result.optJSONObject("location"));
            jResult.put("lat", lat);
            jResult.put("lng", lng);

            // Saved before "ok" is set. The stored JSON holds only address, location, lat and lng,
            // so the state never reaches the cache.
            saveAddress(lat, lng, jResult);
            jResult.put("state", "ok");
        }
        return jResult;

    }

    /**
     * 保存地址与经纬度
     *
     * @param lat      纬度
     * @param lng      经度
     * @param jAddress 地址
     * @throws Exception
     */
    public static void saveAddress(String lat, String lng, JSONObject jAddress) throws Exception {
        // Overwrites the entry for these coordinates and registers its key in
        // baidu_map_address_list.
        if (StringUtils.isBlank(lng) || StringUtils.isBlank(lat)) {
            return;
        }

        String key = getLocationKey(lng, lat);
        JSONObject location = new JSONObject();
        location.put("address", jAddress.optJSONObject("address"));
        location.put("location", jAddress.optJSONObject("location"));
        location.put("lat", lat);
        location.put("lng", lng);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(key, location.toString());
        add2List(key, key, "baidu_map_address_list");
    }

    public static JSONObject getBaiDuPlace(String address, String cityName, String pageNo, String pageSize) throws Exception {
        JSONObject jResult = new JSONObject();
        // The address is checked first, so a blank one does not load the place URL.
        if (StringUtils.isBlank(address)) {
            jResult.put("state", "err");
            jResult.put("msg", "地址为空");
            return jResult;
        }
        return getBaiDuPlace(address, cityName, getBaiduPlaceAPIUrl(), pageNo, pageSize);
    }

    public static JSONObject getBaiDuPlace(String address, String cityName, String apiUrl, String pageNo, String pageSize) throws Exception {

        JSONObject jResult = new JSONObject();
        jResult.put("state", "err");
        if (StringUtils.isBlank(apiUrl)) {
            jResult.put("msg", "百度API地址为空");
            return jResult;
        }
        if (StringUtils.isBlank(address)) {
            jResult.put("msg", "地址为空");
            return jResult;
        }

        // A blank page number defaults to "0" and a blank page size to "10". Neither is
        // URL-encoded later.
        if (StringUtils.isBlank(pageNo)) {
            pageNo = "0";
        }
        if (StringUtils.isBlank(pageSize)) {
            pageSize = "10";
        }

        if (StringUtils.isBlank(cityName)) {
            // Checked after the paging defaults, so a missing city returns an error even when
            // paging is valid.
            jResult.put("msg", "城市不能为空");
            return jResult;
        }

        // The place API uses the same key as the IP API. getBaiduIpAppKey fills BAIDU_IP_APP_KEY
        // as a side effect, and the query below takes its key from that field.
        if (StringUtils.isBlank(BAIDU_IP_APP_KEY)) {
            String appKey = getBaiduIpAppKey();
            if (StringUtils.isBlank(appKey)) {
                jResult.put("msg", "接口APP KEY没有配置");
                return jResult;
            }
        }
        // Captured for the same reason as in getBaiduIPLocation: rotation compares against this
        // key.
        String usedKey = BAIDU_IP_APP_KEY;
        // The query and region are UTF-8 encoded. The rest goes in as given, with output=json and
        // scope=1 fixed.
        String params = "q=" + URLEncoder.encode(address, "utf-8") + "&region=" + URLEncoder.encode(cityName, "utf-8") + "&page_num=" + pageNo + "&page_size=" + pageSize + "&output=json" + "&ak=" + usedKey + "&scope=1";
        String url = apiUrl + "?" + params;
        try {
            String postResult = postToBaiDu(url);

            //解析返回值
            JSONObject jResponse = null;
            try {
                jResponse = new JSONObject(postResult);
            } catch (JSONException e) {
                e.printStackTrace();
                jResult.put("msg", "解析返回值异常：" + postResult);
                return jResult;
            }
            String status = jResponse.optString("status");
            if (!status.equals("0")) {
                // On an exhausted key the call repeats with the same apiUrl. The recursive call
                // reads the rotated key again, and stops as soon as rotation yields blank or the
                // same key.
                if (StringUtils.equals(status, "301") || StringUtils.equals(status, "302")) {
                    String key = rotateBaiduIpAppKey(usedKey);
                    if (StringUtils.isBlank(key) || StringUtils.equals(key, usedKey)) {
                        jResult.put("msg", "接口配额已经用光了,请重新申请百度AppKey");
                        return jResult;
                    } else {
                        return getBaiDuPlace(address, cityName, apiUrl, pageNo, pageSize);
                    }
                } else {
                    jResult.put("msg", "获取地理位置错误,错误代码:" + status + ",错误信息:" + jResponse.optString("message"));
                }
            } else {
                jResult.put("state", "ok");
                // The results array is passed through as returned and is not cached.
                jResult.put("results", jResponse.optJSONArray("results"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("msg", "调用接口出现异常：" + e.getMessage());
        }

        return jResult;
    }

    /**
     * 设置百度地图的地址
     *
     * @param url
     * @param appKey
     * @throws Exception
     */
    public static void setBaiduMapUrl(String url, String appKey) throws Exception {
        // A blank URL is ignored.
        if (StringUtils.isBlank(url)) {
            return;
        }
        // The URL is stored untrimmed, with "&ak=" appended only when a key is given. lastLoadTime
        // is not touched, so the 30-minute reload may still replace this value.
        BAIDU_MAP_URL = url;
        if (StringUtils.isNotBlank(appKey)) {
            BAIDU_MAP_URL = BAIDU_MAP_URL + "&ak=" + appKey;
        }
    }

    /**
     * 设置百度IP地址库接口地址
     *
     * @param url
     * @throws Exception
     */
    public static void setBaiduIPUrl(String url) throws Exception {
        // A blank URL is ignored. The value is stored untrimmed and ipLastLoadTime is left as it
        // is.
        if (StringUtils.isBlank(url)) {
            return;
        }
        BAIDU_IP_URL = url;
    }

    /**
     * 设置百度AppKey
     *
     * @param appKey
     * @throws Exception
     */
    public static void setBaiduIPAPPKey(String appKey) throws Exception {
        // Written without the class lock. The next getBaiduIpAppKey call replaces this key: with
        // the first configured key on a new day or when this one is not in the list, with the next
        // key when it is listed, or not at all when it is the last key.
        if (StringUtils.isBlank(appKey)) {
            return;
        }
        BAIDU_IP_APP_KEY = appKey;
    }

    /**
     * 获取地址信息的key
     *
     * @param address
     * @return
     */
    public static String getAddressKey(String address) throws Exception {
        // Returns null for a blank address. Otherwise the MD5 hex of the trimmed address plus
        // "_location".
        if (StringUtils.isBlank(address)) {
            return null;
        }
        String key = Md5Service.md5Hex(address.trim()) + "_location";
        return key;
    }

    /**
     * 获取IP地址的key
     *
     * @param ip
     * @return
     * @throws Exception
     */
    public static String getIPKey(String ip) throws Exception {
        // The MD5 hex of the trimmed IP plus "_ipLocation".
        if (StringUtils.isBlank(ip)) {
            return null;
        }
        String key = Md5Service.md5Hex(ip.trim()) + "_ipLocation";
        return key;
    }

    public static String getLocationKey(String lng, String lat) throws Exception {
        // Latitude and longitude are joined without a separator before hashing, so lat "39.9" and
        // lng "116.4" hash "39.9116.4".
        if (StringUtils.isBlank(lng) || StringUtils.isBlank(lat)) {
            return null;
        }
        String key = Md5Service.md5Hex(lat.trim() + lng.trim()) + "_location";
        return key;
    }
}
