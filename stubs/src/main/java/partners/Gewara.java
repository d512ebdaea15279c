/*
 * Stand-in for the Gewara movie partner interface (sysarg gewaraUrl, e.g. http://127.0.0.1:9090/gewara/api, with the
 * stand-in's own local gewaraAppkey and gewaraSecretcode below). Cities, cinemas, movies, rooms and plays are put in
 * with POST /gewara/cities, /cinemas, /movies, /rooms, /plays (one record in Gewara's form: citycode and cityname;
 * cinemaid, cinemaname and citycode; movieid and moviename; roomid, roomname and cinemaid; mpid, cinemaid, movieid,
 * roomid, playtime "yyyy-MM-dd HH:mm:ss", language, edition, gewaprice) and shown with GET, as the ticket orders
 * are with GET /gewara/orders. The form posts to /gewara/api answer the methods com.gewara.partner.movie.<op> the
 * program calls from them: cityList, openCinemaListByCitycode, roomList, openMovieList, openCinemaListByPlaydate,
 * playdateList, opiList (a movie or cinema is open where it has a play), opiSeatInfo (the play), addTicketOrder
 * (locks seats not yet taken, gives a tradeno) and payNotify (the order paid). A success reply has no code; an error
 * reply is {"code", "error"}.
 */
package partners;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class Gewara extends PartnerServer.Handler {

    static final String APPKEY = "isone-local";
    static final String SECRETCODE = "gewara-local-secret";
    /** What is put in, by kind, each kept under its id field. */
    private static final Map<String, String> IDS = Map.of("cities", "citycode", "cinemas", "cinemaid", "movies", "movieid",
            "rooms", "roomid", "plays", "mpid");

    final Map<String, Map<String, JSONObject>> data = new LinkedHashMap<String, Map<String, JSONObject>>();
    final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
    private long nextTradeno = System.currentTimeMillis();

    Gewara() {
        for (String kind : IDS.keySet()) {
            data.put(kind, new LinkedHashMap<String, JSONObject>());
        }
        data.put("orders", orders);
    }

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        String sub = sub(ex);
        if (data.containsKey(sub)) {
            if ("POST".equals(ex.getRequestMethod()) && IDS.containsKey(sub)) {
                JSONObject record = new JSONObject(body);
                data.get(sub).put(record.getString(IDS.get(sub)), record);
            }
            return new JSONArray(data.get(sub).values()).toString();
        }
        if (!sub.equals("api")) {
            return null;
        }
        Map<String, String> p = PartnerServer.form(ex, body);
        if (!APPKEY.equals(p.get("appkey")) || !SECRETCODE.equals(p.get("secretcode"))) {
            return error("4001", "appkey或secretcode错误");
        }
        String method = String.valueOf(p.get("method")).replace("com.gewara.partner.movie.", "");
        if (method.equals("cityList")) {
            return new JSONObject().put("cityList", new JSONArray(data.get("cities").values())).toString();
        }
        if (method.equals("openCinemaListByCitycode") || method.equals("roomList")) {
            String kind = method.equals("roomList") ? "rooms" : "cinemas";
            String field = method.equals("roomList") ? "cinemaid" : "citycode";
            JSONArray list = new JSONArray();
            for (JSONObject record : data.get(kind).values()) {
                if (record.optString(field).equals(p.get(field))) {
                    list.put(record);
                }
            }
            return new JSONObject().put(kind.equals("rooms") ? "roomList" : "cinemaList", list).toString();
        }
        if (method.equals("opiList") || method.equals("openMovieList") || method.equals("openCinemaListByPlaydate")
                || method.equals("playdateList")) {
            JSONArray plays = new JSONArray();
            Map<String, JSONObject> movies = new LinkedHashMap<String, JSONObject>();
            Map<String, JSONObject> cinemas = new LinkedHashMap<String, JSONObject>();
            TreeSet<String> dates = new TreeSet<String>();
            for (JSONObject play : data.get("plays").values()) {
                JSONObject cinema = data.get("cinemas").get(play.optString("cinemaid"));
                if (matches(p, "cinemaid", play.optString("cinemaid")) && matches(p, "movieid", play.optString("movieid"))
                        && matches(p, "playdate", play.optString("playtime").split(" ")[0])
                        && matches(p, "citycode", cinema == null ? "" : cinema.optString("citycode"))) {
                    JSONObject movie = data.get("movies").get(play.optString("movieid"));
                    plays.put(play);
                    if (movie != null) {
                        movies.put(movie.optString("movieid"), movie);
                    }
                    if (cinema != null) {
                        cinemas.put(cinema.optString("cinemaid"), cinema);
                    }
                    dates.add(play.optString("playtime").split(" ")[0]);
                }
            }
            if (method.equals("opiList")) {
                return new JSONObject().put("opiList", plays).toString();
            }
            if (method.equals("openMovieList")) {
                return new JSONObject().put("movieList", new JSONArray(movies.values())).toString();
            }
            if (method.equals("openCinemaListByPlaydate")) {
                return new JSONObject().put("cinemaList", new JSONArray(cinemas.values())).toString();
            }
            JSONArray list = new JSONArray();
            for (String date : dates) {
                list.put(new JSONObject().put("playdate", date));
            }
            return new JSONObject().put("playdateList", list).toString();
        }
        if (method.equals("opiSeatInfo") || method.equals("addTicketOrder")) {
            JSONObject play = data.get("plays").get(p.get("mpid"));
            if (play == null) {
                return error("4005", "场次不存在:" + p.get("mpid"));
            }
            if (method.equals("opiSeatInfo")) {
                return play.toString();
            }
            for (String seat : p.get("seatLabel").split(",")) {
                for (JSONObject order : orders.values()) {
                    if (order.optString("mpid").equals(play.optString("mpid"))
                            && ("," + order.optString("seatLabel") + ",").contains("," + seat + ",")) {
                        return error("4006", "座位已被锁定:" + seat);
                    }
                }
            }
            JSONObject order = new JSONObject(p).put("tradeno", String.valueOf(nextTradeno++)).put("status", "new");
            order.remove("appkey");
            order.remove("secretcode");
            order.remove("method");
            orders.put(order.getString("tradeno"), order);
            return order.toString();
        }
        if (method.equals("payNotify")) {
            JSONObject order = orders.get(p.get("tradeno"));
            if (order == null) {
                return error("4007", "订单不存在:" + p.get("tradeno"));
            }
            order.put("status", "paid").put("paidAmount", p.get("paidAmount")).put("payseqno", p.get("payseqno"));
            return new JSONObject().put("result", "success").put("tradeno", order.getString("tradeno")).toString();
        }
        return error("4000", "无此方法:" + p.get("method"));
    }

    /** A blank or absent filter matches every record. */
    private static boolean matches(Map<String, String> p, String name, String value) {
        String filter = p.get(name);
        return filter == null || filter.trim().isEmpty() || filter.equals(value);
    }

    private static String error(String code, String text) throws Exception {
        return new JSONObject().put("code", code).put("error", text).toString();
    }
}
