/*
 * Works out a discounted pay price for movie showings. The execMovieRule overloads fetch enabled
 * ticket rules for one cinema and movie through MovieRuleSearchUtil. getRealPayPriceByMovieRule
 * then walks those rules, using checkMatchId against their comma-separated id lists, and writes
 * the lowest applicable price into each showing record as realPayPrice. Records are changed in
 * place and the same objects are returned. The rule search runs once per call and its result is
 * reused for every record in the list.
 */
package net.taltevan.isone.modules.movie.rule;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 电影票务规则执行类
 *
 */
public class MovieRuleExecutorUtil {

    /**
     * 为电影排期增加电影票务特价票价
     * @param merchantId
     * @param cinemaId
     * @param movieId
     * @param arrangeRecordList
     * @return
     */
    public static List<JSONObject> execMovieRule(String merchantId, String cinemaId, String movieId, List<JSONObject> arrangeRecordList) throws Exception {
        // A null list yields null rather than an empty list.
        if( arrangeRecordList == null ){
            return null;
        }

        JSONObject jSearchArgs = new JSONObject();
        jSearchArgs.put("cinemaId", cinemaId);
        jSearchArgs.put("movieId", movieId);
        jSearchArgs.put("isEnable", "1");
        jSearchArgs.put("page", "1");
        // Only the first page of 100 matching rules is read; any rules beyond that are never
        // applied.
        jSearchArgs.put("limit", "100");

        JSONArray movieRuleList = MovieRuleSearchUtil.getMovieRuleList(merchantId, jSearchArgs);

        for (JSONObject jArrangeRecord : arrangeRecordList) {
            // Null entries are skipped and stay null in the returned list.
            if( jArrangeRecord == null ) {
                continue;
            }
            String realPayPrice = getRealPayPriceByMovieRule(cinemaId, movieId, movieRuleList, jArrangeRecord);
            jArrangeRecord.put("realPayPrice", realPayPrice);
        }
        return arrangeRecordList;
    }

    /**
     * 为电影排期增加电影票务特价票价
     * @param merchantId
     * @param cinemaId
     * @param movieId
     * @param jArrangeRecord
     * @return
     * @throws Exception
     */
    public static JSONObject execMovieRule(String merchantId, String cinemaId, String movieId, JSONObject jArrangeRecord) throws Exception {
        if( jArrangeRecord == null ){
            return null;
        }

        JSONObject jSearchArgs = new JSONObject();
        jSearchArgs.put("cinemaId", cinemaId);
        jSearchArgs.put("movieId", movieId);
        jSearchArgs.put("isEnable", "1");
        jSearchArgs.put("page", "1");
        jSearchArgs.put("limit", "100");

        JSONArray movieRuleList = MovieRuleSearchUtil.getMovieRuleList(merchantId, jSearchArgs);

        String realPayPrice = getRealPayPriceByMovieRule(cinemaId, movieId, movieRuleList, jArrangeRecord);
        jArrangeRecord.put("realPayPrice", realPayPrice);

        return jArrangeRecord;
    }
    /**
     * 通过电影票务规则获取最终支付票价
     * @param cinemaId
     * @param movieId
     * @param matchMovieRuleList
     * @param jArrangeRecord
     * @return
     */
    private static String getRealPayPriceByMovieRule(String cinemaId, String movieId, JSONArray matchMovieRuleList, JSONObject jArrangeRecord) throws Exception {
        String arrangeLang = jArrangeRecord.optString("language");
        String gewaprice = jArrangeRecord.optString("gewaprice");
        String playtime = jArrangeRecord.optString("playtime");
        long arrangePlayTime = DateUtil.getLongTime(playtime);
        // The price starts from gewaprice; an empty or non-numeric value makes the BigDecimal
        // constructor throw NumberFormatException, which reaches the caller.
        BigDecimal dealPrice = new BigDecimal(gewaprice);

        for( int i=0; i<matchMovieRuleList.length(); i++ ){
            JSONObject jMovieRule = matchMovieRuleList.optJSONObject(i);

            String cinemaIds = jMovieRule.optString("cinemaIds");
            String movieIds = jMovieRule.optString("movieIds");
            String ruleLang = jMovieRule.optString("language");
            String isEnable = jMovieRule.optString("isEnable");
            String specialPrice = jMovieRule.optString("specialPrice");
            long beginDateTime = jMovieRule.optLong("beginDateTime");
            long endDateTime = jMovieRule.optLong("endDateTime");

            // A rule applies only when it is enabled, its specialPrice is numeric, and the
            // playtime lies in the inclusive window from beginDateTime to endDateTime.
            if( isEnable.equals("1")
                    && !StringUtils.isBlank(specialPrice) && NumberUtils.isNumber(specialPrice)
                    && arrangePlayTime >= beginDateTime
                    && arrangePlayTime <= endDateTime
                    ) {
                boolean isMatchCinemaId = checkMatchId(cinemaIds, cinemaId);
                if( isMatchCinemaId ){
                    boolean isMatchMovieId = checkMatchId(movieIds, movieId);
                    if( isMatchMovieId ){
                        BigDecimal specPrice = new BigDecimal(specialPrice);
                        // Only a lower special price replaces the current one, so the result is
                        // the minimum over all matching rules and never exceeds gewaprice. For
                        // example, gewaprice 45 with matching rules at 35 and 30 gives 30, while a
                        // rule at 50 leaves 45.
                        if( dealPrice.compareTo(specPrice) > 0 ){
                            dealPrice = specPrice;
                        }
                    }
                }
            }

        }
        // Rounds half-even to two places: 45 becomes "45.00", and the tie 29.125 becomes "29.12".
        return dealPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();
    }

    /**
     * True only when id equals one entry of the comma-separated ids exactly. Entries are not
     * trimmed, so "c1, c2" matches c1 but not c2, because the entry is " c2". A blank ids or a
     * blank id always gives false.
     */
    private static boolean checkMatchId(String ids, String id) throws Exception {
        boolean bReturn = false;
        if( !StringUtils.isNotBlank(ids) || !StringUtils.isNotBlank(id) ){
            return bReturn;
        }

        String [] arr = ids.split(",");
        for (String tempId : arr) {
            if( tempId.equals(id) ){
                bReturn = true;
                break;
            }
        }
        return bReturn;
    }
}
