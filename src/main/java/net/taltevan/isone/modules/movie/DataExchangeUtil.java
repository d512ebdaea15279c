package net.taltevan.isone.modules.movie;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Helpers for exchanging showings, seats and tickets with the partner cinema systems ("mcl" and
 * "gh").
 */
public class DataExchangeUtil {

    /**
     * The partner settings, stored under "movieMerchants": {"mcl": {...}, "gh": {...}}, each with the
     * partner's merchant id, url, sessionUrl, user, password and lockTime. A partner that is not set
     * gives an empty object.
     */
    public static JSONObject getMovieMerchants() throws Exception {
        String content = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("movieMerchants");
        JSONObject jMerchants = StringUtils.isBlank(content) ? new JSONObject() : new JSONObject(content);
        for (String partner : new String[]{"mcl", "gh"}) {
            if (jMerchants.optJSONObject(partner) == null) {
                jMerchants.put(partner, new JSONObject());
            }
        }
        return jMerchants;
    }

    /**
     * A link map holds partner id -> own id; this gives the partner id of an own id, or "" when
     * there is none.
     */
    public static String parseLinkId(JSONObject jLinkMap, String id) {
        if (jLinkMap == null || StringUtils.isBlank(id)) {
            return "";
        }
        Iterator it = jLinkMap.keys();
        while (it.hasNext()) {
            String linkId = (String) it.next();
            if (StringUtils.equals(jLinkMap.optString(linkId), id)) {
                return linkId;
            }
        }
        return "";
    }

    /**
     * The prices of an imported showing: common seats at the partner's adult price for the common
     * ticket and its child price for the child ticket; a blank price leaves its ticket out.
     */
    public static JSONObject getDefaultPrices(JSONObject priceMap) throws Exception {
        JSONObject jSeatPrices = new JSONObject();
        String adultPrice = priceMap.optString("adultPrice");
        String childPrice = priceMap.optString("childPrice");
        if (StringUtils.isNotBlank(adultPrice)) {
            jSeatPrices.put(IMovieArrangeService.COLUMNID_PRICETYPE_COMMONPRICE, adultPrice);
        }
        if (StringUtils.isNotBlank(childPrice)) {
            jSeatPrices.put(IMovieArrangeService.COLUMNID_PRICETYPE_CHILDPRICE, childPrice);
        }
        JSONObject jPrices = new JSONObject();
        jPrices.put(IMovieArrangeService.COLUMNID_SEATTYPE_COMMONSEAT, jSeatPrices);
        return jPrices;
    }

    /**
     * The values of the object, in key order.
     */
    public static List<JSONObject> json2List(JSONObject jObject) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (jObject == null) {
            return list;
        }
        Iterator it = jObject.sortedKeys();
        while (it.hasNext()) {
            JSONObject jValue = jObject.optJSONObject((String) it.next());
            if (jValue != null) {
                list.add(jValue);
            }
        }
        return list;
    }

    /**
     * A partner's 12-hour time such as "7:30 PM" or "07:30PM" as "19:30"; a 24-hour time is kept as
     * it is. "" when the time cannot be read.
     */
    public static String timeTo24(String time) {
        if (StringUtils.isBlank(time)) {
            return "";
        }
        String t = time.trim().toUpperCase(Locale.ENGLISH).replace(" ", "");
        try {
            Date d;
            if (t.endsWith("AM") || t.endsWith("PM")) {
                d = newFormat("h:mma").parse(t);
            } else {
                d = newFormat("H:mm").parse(t);
            }
            return newFormat("HH:mm").format(d);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * A showing's "HH:mm" time as the partner's 12-hour form, e.g. "19:30" as "07:30PM" (no space: it goes into a URL
     * unencoded).
     */
    public static String timeTo12(String time) throws Exception {
        return newFormat("hh:mma").format(newFormat("H:mm").parse(time.trim()));
    }

    /**
     * Whether a showing's types (a comma list such as "typeMCL,type2,") share a type with those a
     * movie code group may be exchanged for (a comma list too).
     */
    public static boolean checkExchangeType(String types, String type) {
        if (StringUtils.isBlank(types) || StringUtils.isBlank(type)) {
            return false;
        }
        List<String> allowed = new ArrayList<String>();
        for (String t : types.split(",")) {
            if (StringUtils.isNotBlank(t)) {
                allowed.add(t.trim());
            }
        }
        for (String t : type.split(",")) {
            if (StringUtils.isNotBlank(t) && allowed.contains(t.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ticket part of an MCL booking, in the form of its seat part: "|" count "|" then the ticket
     * types, each followed by "|".
     */
    public static String getTicketInfo(String[] priceTypes, String cinemaLinkId, String arrangeLinkId) {
        StringBuilder sb = new StringBuilder("|").append(priceTypes.length).append("|");
        for (String priceType : priceTypes) {
            sb.append(priceType).append("|");
        }
        return sb.toString();
    }

    private static SimpleDateFormat newFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setLenient(false);
        return format;
    }
}
