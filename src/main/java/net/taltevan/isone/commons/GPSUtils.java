/*
 * Computes ellipsoidal distances between latitude/longitude points. It also sorts lists of JSON
 * records in place by a numeric key, and performs blocking HTTP GET lookups that turn coordinates
 * into address records or an address into coordinates. Every lookup builds a URL, fetches the body
 * through request, parses it as JSON and keeps only the first result. Errors are printed and
 * swallowed, so callers must inspect the returned object rather than catch exceptions. The only
 * shared state is the radius field read by GetDistance.
 */
package net.taltevan.isone.commons;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class GPSUtils {

    /**
     * Radius in kilometres. It is not final and not static, so changing it on an instance scales
     * every distance that instance returns.
     */
    double EARTH_RADIUS = 6378.137;

    /**
     * Degrees to radians, e.g. 90 becomes π/2.
     */
    private double rad(double d) {
        return d * Math.PI / 180.0;
    }

    // 椭球面两点距离（Lambert 公式），单位与 EARTH_RADIUS 相同（公里）
    public double GetDistance(double lat1, double lng1, double lat2,
            double lng2) {
        // Inputs are in degrees. Half of each difference is taken because the formula works with
        // the squared sines of half-angles.
        double meanLat = rad((lat1 + lat2) / 2.0);
        double halfLatDelta = rad((lat1 - lat2) / 2.0);
        double halfLngDelta = rad((lng1 - lng2) / 2.0);

        double sg = Math.sin(halfLatDelta);
        double sl = Math.sin(halfLngDelta);
        double sf = Math.sin(meanLat);

        double s = 0.0;
        double c = 0.0;
        double w = 0.0;
        double r = 0.0;
        double d = 0.0;
        double h1 = 0.0;
        double h2 = 0.0;
        double radius = EARTH_RADIUS;
        // 地球扁率
        double fl = 0.0033528131778969143;

        // After squaring: sg is sin² of half the latitude difference, sl is sin² of half the
        // longitude difference, and sf is sin² of the mean latitude.
        sg = sg * sg;
        sl = sl * sl;
        sf = sf * sf;

        // s and c always sum to 1, so they act as sin² and cos² of half the central angle.
        s = sg * (1.0 - sl) + (1.0 - sf) * sl;
        c = (1.0 - sg) * (1.0 - sl) + sf * sl;

        // Identical points give sg = sl = 0 and hence s = 0. Returning here avoids dividing by
        // zero when computing r (w is 0) and h2.
        if (s == 0.0) {
            return 0.0;
        }
        // tan²w = s/c, so w is half the central angle and d is the spherical arc length. For
        // example, two equator points 90° apart give sg = 0, sl = 0.5, sf = 0, so s = c = 0.5, w =
        // π/4 and d ≈ 10018.75 km.
        w = Math.atan(Math.sqrt(s / c));
        r = Math.sqrt(s * c) / w;
        d = 2.0 * w * radius;

        // 扁率修正项
        h1 = (3.0 * r - 1.0) / 2.0 / c;
        h2 = (3.0 * r + 1.0) / 2.0 / s;

        // In the equator example sf = 0 and sg = 0, so both correction terms vanish and the
        // spherical 10018.75 km is returned unchanged.
        return d * (1.0 + fl * (h1 * sf * (1.0 - sg) - h2 * (1.0 - sf) * sg));
    }

    /**
     * Sorts arr ascending by getDouble(sortKey) over the inclusive range [low, high], so a full
     * sort is called with 0 and size-1. An empty list passes high = -1, and nothing happens. The
     * list must support set. getDouble throws on a missing or non-numeric key, and that exception
     * propagates to the caller.
     */
    public void QuickSort(List<JSONObject> arr, int low, int high, String sortKey)
            throws Exception {
        JSONObject temp = null;
        // The original bounds are kept because low and high move during scanning, while the
        // recursive calls need the outer ends.
        int lowStart = low;
        int highEnd = high;
        if (low < high) {
            // 选择第一个记录作为基准
            JSONObject pivokey = arr.get(low);// 将第一个元素作为枢纽
            while (low < high) {// 交替向中间扫描
                // The right scan stops at the first key ≤ the pivot and moves that record into the
                // hole at low. The left scan then stops at a key ≥ the pivot and moves it into the
                // new hole at high.
                for (; low < high; high--) {
                    if (arr.get(high).getDouble(sortKey) <= pivokey
                            .getDouble(sortKey)) {
                        break;
                    }
                }
                if (low < high) {
                    arr.set(low++, arr.get(high));
                }

                for (; low < high; low++) {
                    if (arr.get(low).getDouble(sortKey) >= pivokey
                            .getDouble(sortKey)) {
                        break;
                    }

                }
                if (low < high) {
                    arr.set(high--, arr.get(low));
                }

            }
            // When low meets high, the hole is the pivot's final slot. For example, keys [3,1,4,2]
            // become [2,1,4,_], then [2,1,_,4], then [2,1,3,4], and recursion continues on [2,1]
            // and [4].
            arr.set(low, pivokey);
            // 对low的左侧进行排序
            QuickSort(arr, lowStart, low - 1, sortKey);
            // 对low的右侧进行排序
            QuickSort(arr, low + 1, highEnd, sortKey);

        }
    }

    /**
     * Returns the body as a string, or "" when anything fails. BasicResponseHandler also raises an
     * exception for non-2xx statuses. Each call creates its own client and shuts it down in
     * finally, so no connection is reused between calls.
     */
    public String request(String url) {
        // Create an instance of HttpClient.
        HttpClient httpclient = new DefaultHttpClient();
        String response = "";
        try {
            // Create a method instance.
            HttpGet httpget = new HttpGet(url);

            // Execute the method.
            System.out.println("executing request " + httpget.getURI());
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            response = httpclient.execute(httpget, responseHandler);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Release the connection.
            httpclient.getConnectionManager().shutdown();
        }

        return response;
    }

    public JSONObject getGoogleMapReverseGEO(double lat, double lng) {
        JSONObject lat_lng = new JSONObject();
        try {
            // The -1 marker is set first, so every failure path, including parsing the "" that
            // request returns on error, yields an object holding only get_status = -1.
            lat_lng.put("get_status", -1);
            String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" +
                    lat + "," + lng + "&sensor=true&language=zh-cn";

            String responseBody = request(url);
            JSONObject location_json = new JSONObject(responseBody);

            String status = location_json.getString("status");
            if (("OK").equals(status)) {
                // Only the first entry of "results" is kept. It is marked get_status = 1 to tell
                // success apart from the -1 default.
                lat_lng = (JSONObject) location_json.getJSONArray("results").get(0);
                lat_lng.put("get_status", 1);
            } else if (("ZERO_RESULTS").equals(status) || ("OVER_QUERY_LIMIT").equals(status)
                    || ("REQUEST_DENIED").equals(status) || ("INVALID_REQUEST").equals(status)) {

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return lat_lng;
    }

    /**
     * Sends the coordinates to a second HTTP service. It returns that service's "row" object with
     * get_status = 1 only when resultinfo equals "Successed"; otherwise it returns {get_status:
     * -1}.
     */
    public JSONObject getOfficialLatLng(double lat, double lng) {
        JSONObject lat_lng = new JSONObject();
        try {
            lat_lng.put("get_status", -1);
            String url = "http://lbs.juhe.cn/api/google.php?lat=" + lat + "&lon=" + lng + "&dtype=json";

            String responseBody = request(url);
            // The raw response body is written to stdout on every call.
            System.out.println(responseBody);
            JSONObject location_json = new JSONObject(responseBody);

            String status = location_json.getString("resultinfo");
            if (("Successed").equals(status)) {
                lat_lng = location_json.getJSONObject("row");
                lat_lng.put("get_status", 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lat_lng;
    }

    //获取坐标的接口
    public JSONObject getGoogleMapLat_lng(String location) {
        // Unlike the reverse lookups, failure here returns an empty object with no get_status
        // marker, so callers must check for the lat and lng keys themselves.
        JSONObject lat_lng = new JSONObject();

        try {
            // 返回格式：{"lat": , "lng": }
            String getLat_lng_url = "http://maps.googleapis.com/maps/api/geocode/json?address=" +
                    URLEncoder.encode(location, "UTF-8") + "&sensor=true";

            String responseBody = request(getLat_lng_url);
            JSONObject location_json = new JSONObject(responseBody);

            String status = location_json.getString("status");
            if (("OK").equals(status)) {
                JSONObject temp_json = (JSONObject) location_json.getJSONArray("results").get(0);
                // The result is the first match's geometry.location object, as noted in the format
                // comment above.
                lat_lng = temp_json.getJSONObject("geometry").getJSONObject("location");
                System.out.print(lat_lng.toString() + "\n--*********------");
            } else if (("ZERO_RESULTS").equals(status) || ("OVER_QUERY_LIMIT").equals(status)
                    || ("REQUEST_DENIED").equals(status) || ("INVALID_REQUEST").equals(status)) {

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return lat_lng;
    }

    /**
     * This String overload sends lat and lng unencoded and exactly as given, omits the language
     * parameter, and sets no get_status. On success it returns the first result; otherwise it
     * returns an empty object.
     */
    public JSONObject getGoogleMapReverseGEO(String lat, String lng) {
        JSONObject lat_lng = new JSONObject();
        try {
            String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" +
                    lat + "," + lng + "&sensor=true";

            String responseBody = request(url);
            JSONObject location_json = new JSONObject(responseBody);

            String status = location_json.getString("status");
            if (("OK").equals(status)) {
                lat_lng = (JSONObject) location_json.getJSONArray("results").get(0);
            } else if (("ZERO_RESULTS").equals(status) || ("OVER_QUERY_LIMIT").equals(status)
                    || ("REQUEST_DENIED").equals(status) || ("INVALID_REQUEST").equals(status)) {

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return lat_lng;
    }
}
