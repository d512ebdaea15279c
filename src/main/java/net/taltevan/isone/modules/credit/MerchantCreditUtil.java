/*
 * Reads a merchant's stored credit JSON from IsoneCreditEngine.merchantCreditService and derives
 * display figures from it: a grade chosen by total score, an average and a count for each rating
 * category, the shares of positive, moderate and negative comments, and the share of each star
 * level within a category. getCredit is the entry point; it loads the record, falling back to the
 * service's default record, and attaches the grade. Most other public methods take that JSON
 * object and hold no state. The count and rate methods return 0 or 0.0 when the object or a nested
 * block is missing. Each rating category sits in a nested object under a key such as descScore,
 * holding totalScore, amount and star1Amount to star5Amount. Averages and percentages go through
 * DoubleUtil.div with a scale of 2.
 */
package net.taltevan.isone.modules.credit;

import net.taltevan.isone.commons.DoubleUtil;
import net.taltevan.isone.modules.IsoneCreditEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantCreditUtil {

    // 除法运算默认精度
    private static final int DEF_DIV_SCALE = 2;

    /**
     * 获取店铺信誉动态数据
     * @param merchantId
     * @return
     */
    public static JSONObject getCredit(String merchantId) {
        try {
            // A null record means no credit data is stored for this merchant. The service's
            // default record is used instead, and it still receives a grade below.
            JSONObject jCredit = IsoneCreditEngine.merchantCreditService.getCredit(merchantId);
            if (jCredit == null) {
                jCredit = IsoneCreditEngine.merchantCreditService.getDefaultCredit();
            }
            // Adds a creditGrade entry to jCredit itself, which getCreditGrade later reads, so
            // callers get a graded record without calling setCreditGrade themselves.
            setCreditGrade(jCredit);
            return jCredit;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 设置信誉等级
     * @param jCredit
     * @throws Exception
     */
    public static void setCreditGrade(JSONObject jCredit) throws Exception {
        // 规则
        JSONObject jMerchantCreditGradeRule = IsoneCreditEngine.merchantCreditService.getMerchantCreditGradeRule();
        // With no grade rule configured, no creditGrade is added to the record.
        if (jMerchantCreditGradeRule == null) {
            return;
        }
        // 店铺累计总分
        long totalScore = getTotalScore(jCredit);

        // 信誉等级列表
        JSONArray grades = jMerchantCreditGradeRule.optJSONArray("grades");
        if (grades == null) {
            return;
        }

        // Ranges are inclusive at both ends and are scanned in array order, and the first match
        // wins. Example: grades [0,10] and [11,40] with totalScore 11 picks the second. If no
        // range matches, creditGrade is not set. optLong treats a missing bound as 0.
        for (int i = 0; i < grades.length(); i++) {
            JSONObject jGrade = grades.optJSONObject(i);
            long beginScore = jGrade.optLong("beginScore");
            long endScore = jGrade.optLong("endScore");
            if (totalScore >= beginScore && totalScore <= endScore) {
                // Stores the whole grade object rather than a single field, so callers can read
                // whatever fields the rule defines for that grade.
                jCredit.put("creditGrade", jGrade);
                break;
            }
        }
    }

    /**
     * 获取店铺可评分项
     * @return
     * @throws Exception
     */
    public static JSONArray getMerchantAppraiseOptions() throws Exception {
        JSONObject jMerchantAppraiseOptions = IsoneCreditEngine.merchantCreditService.getMerchantAppraiseOptions();
        // A missing options record yields an empty array. A record without a values array yields
        // null from optJSONArray, so callers must handle both.
        if (jMerchantAppraiseOptions == null) {
            return new JSONArray();
        }

        return jMerchantAppraiseOptions.optJSONArray("values");
    }

    /**
     * 根据分值返回好中差评名称
     * @param totalScore
     * @return
     * @throws Exception
     */
    public static String getNameByTotalScore(int totalScore) throws Exception {
        String name = "";
        // Only exactly 1 maps to 好评 and only exactly -1 maps to 差评. Every other value, including 0
        // or 5, falls through to 中评.
        if (totalScore == 1) {
            name = "好评";
        } else {
            if (totalScore == -1) {
                name = "差评";
            } else {
                name = "中评";
            }
        }
        return name;
    }

    /**
     * 获取店铺累计总分
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getTotalScore(JSONObject jCredit) throws Exception {
        // A null record counts as zero points. optLong also returns 0 when totalScore is absent or
        // not numeric.
        if (jCredit == null) {
            return 0;
        }
        return jCredit.optLong("totalScore");
    }

    /**
     * 获取信誉等级
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static JSONObject getCreditGrade(JSONObject jCredit) throws Exception {
        // Returns the object attached by setCreditGrade, or null if the record is null or no grade
        // was attached.
        if (jCredit == null) {
            return null;
        }
        return jCredit.optJSONObject("creditGrade");
    }

    /**
     * 获取描述相符平均分
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static Double getAverageDescStore(JSONObject jCredit) throws Exception {
        // Each category getter only picks the nested score key, and the shared calcAverageStore,
        // getStoreAmount and getStarCommentAmount helpers do the reading. A new category needs its
        // score key here and its star name in the int overload of getStarCommentAmount.
        String scoreKey = "descScore";
        return calcAverageStore(jCredit, scoreKey);
    }

    /**
     * 获取描述相符累计评分数
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getDescAmount(JSONObject jCredit) throws Exception {
        String scoreKey = "descScore";
        return getStoreAmount(jCredit, scoreKey);
    }

    /**
     * 获取服务态度平均分
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static Double getAverageServiceStore(JSONObject jCredit) throws Exception {
        String scoreKey = "serviceScore";
        return calcAverageStore(jCredit, scoreKey);
    }

    /**
     * 获取服务态度累计评分数
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getServiceAmount(JSONObject jCredit) throws Exception {
        String scoreKey = "serviceScore";
        return getStoreAmount(jCredit, scoreKey);
    }

    /**
     * 获取性价比平均分
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static Double getAverageRateStore(JSONObject jCredit) throws Exception {
        String scoreKey = "rateScore";
        return calcAverageStore(jCredit, scoreKey);
    }

    /**
     * 获取性价比累计评分数
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getRateAmount(JSONObject jCredit) throws Exception {
        String scoreKey = "rateScore";
        return getStoreAmount(jCredit, scoreKey);
    }

    /**
     * 获取产品品质平均分
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static Double getAverageQualityStore(JSONObject jCredit) throws Exception {
        String scoreKey = "qualityScore";
        return calcAverageStore(jCredit, scoreKey);
    }

    /**
     * 获取产品品质累计评分数
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getQualityAmount(JSONObject jCredit) throws Exception {
        String scoreKey = "qualityScore";
        return getStoreAmount(jCredit, scoreKey);
    }

    /**
     * 获取售后服务平均分
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static Double getAverageAfterServiceStore(JSONObject jCredit) throws Exception {
        String scoreKey = "afterServiceScore";
        return calcAverageStore(jCredit, scoreKey);
    }

    /**
     * 获取售后服务累计评分数
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getAfterServiceAmount(JSONObject jCredit) throws Exception {
        String scoreKey = "afterServiceScore";
        return getStoreAmount(jCredit, scoreKey);
    }

    /**
     * 获取物流速度平均分
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static Double getAverageLogisticsSpeedStore(JSONObject jCredit) throws Exception {
        String scoreKey = "logisticsSpeedScore";
        return calcAverageStore(jCredit, scoreKey);
    }

    /**
     * 获取物流速度累计评分数
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getLogisticsSpeedAmount(JSONObject jCredit) throws Exception {
        String scoreKey = "logisticsSpeedScore";
        return getStoreAmount(jCredit, scoreKey);
    }

    /**
     * Average = totalScore / amount of the nested block. Both are read with optString, so numeric
     * or text JSON values are accepted. Blank values, or an amount of exactly "0", return 0.0
     * instead of dividing. Example: descScore {totalScore: 47, amount: 10} gives 4.7. Non-numeric
     * text makes parseDouble throw NumberFormatException.
     */
    private static Double calcAverageStore(JSONObject jCredit, String scoreKey) throws Exception {
        if (jCredit == null) {
            return 0.0;
        }

        JSONObject jScore = jCredit.optJSONObject(scoreKey);
        if (jScore == null) {
            return 0.0;
        }

        String totalScore = jScore.optString("totalScore");
        String amount = jScore.optString("amount");

        if (StringUtils.isBlank(totalScore) || StringUtils.isBlank(amount)) return 0.0;

        if (amount.equals("0")) return 0.0;
        return DoubleUtil.div(Double.parseDouble(totalScore), Double.parseDouble(amount), DEF_DIV_SCALE);        // 保留2位小数
    }

    /**
     * Number of ratings recorded for the category, read from the nested amount field. A missing
     * record, block or field gives 0.
     */
    private static long getStoreAmount(JSONObject jCredit, String scoreKey) throws Exception {
        if (jCredit == null) {
            return 0;
        }

        JSONObject jScore = jCredit.optJSONObject(scoreKey);
        if (jScore == null) {
            return 0;
        }

        return jScore.optLong("amount");
    }

    /**
     * 计算店铺的描述相符，服务态度，品质，售后占总分的比
     * @param averageStore
     * @param baseScore
     * @return  平均分占基准分的百分比
     */
    public static Double calcAverageStoreRate(String averageStore, String baseScore) throws Exception {

        // Turns an average into a percentage of the base score: averageStore * 100 / baseScore.
        // Example: average "4.5" with base "5" gives 90.0. A null or non-numeric argument makes
        // parseDouble throw.
        return DoubleUtil.div(Double.parseDouble(averageStore) * 100, Double.parseDouble(baseScore), DEF_DIV_SCALE);        // 保留2位小数
    }

    /**
     * 获取好评个数
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getPositiveCommentAmount(JSONObject jCredit) throws Exception {
        // The comment counts are top-level fields of the record (positiveAmount, moderateAmount,
        // negativeAmount), unlike the category scores, which are nested.
        return getCommentAmount(jCredit, "positiveAmount");
    }

    /**
     * 获取好评率
     * "20.35"
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static Double getPositiveCommentRate(JSONObject jCredit) throws Exception {
        String commentKey = "positiveComment";
        return getCommentRate(jCredit, commentKey);
    }

    /**
     * 获取中评个数
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getModerateCommentAmount(JSONObject jCredit) throws Exception {
        return getCommentAmount(jCredit, "moderateAmount");
    }

    /**
     * 获取中评率
     * "20.35"
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static Double getModerateCommentRate(JSONObject jCredit) throws Exception {
        String commentKey = "moderateComment";
        return getCommentRate(jCredit, commentKey);
    }

    /**
     * 获取差评个数
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getNegativeCommentAmount(JSONObject jCredit) throws Exception {
        return getCommentAmount(jCredit, "negativeAmount");
    }

    /**
     * 获取差评率
     * "20.35"
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static Double getNegativeCommentRate(JSONObject jCredit) throws Exception {
        String commentKey = "negativeComment";
        return getCommentRate(jCredit, commentKey);
    }

    /**
     * 获取好中差评率
     * 20.23
     * @param jCredit
     * @param commentKey 好、中、差评类型
     * @return
     * @throws Exception
     */
    private static Double getCommentRate(JSONObject jCredit, String commentKey) throws Exception {
        // The denominator is the sum of the three counts, so the three rates add up to about 100
        // apart from rounding. Example: 7 positive, 2 moderate and 1 negative give a positive rate
        // of 700 / 10 = 70.0 and a negative rate of 10.0. With no comments at all, every kind
        // returns 0.0.
        long positiveAmount = getPositiveCommentAmount(jCredit);
        long moderateAmount = getModerateCommentAmount(jCredit);
        long negativeAmount = getNegativeCommentAmount(jCredit);
        long amount = positiveAmount + moderateAmount + negativeAmount;
        if (amount == 0) {
            return 0.0;
        }
        // An unrecognised commentKey leaves resultAmount at 0, which gives 0.0 rather than an
        // error.
        long resultAmount = 0;
        if (commentKey.equals("positiveComment")) {
            resultAmount = getPositiveCommentAmount(jCredit);
        } else if (commentKey.equals("moderateComment")) {
            resultAmount = getModerateCommentAmount(jCredit);
        } else if (commentKey.equals("negativeComment")) {
            resultAmount = getNegativeCommentAmount(jCredit);
        }

        // The count is multiplied by 100 before dividing, so the result is a percentage. The
        // String.valueOf and parseDouble round trip only turns the longs into doubles.
        return DoubleUtil.div(Double.parseDouble(String.valueOf(resultAmount * 100)), Double.parseDouble(String.valueOf(amount)), DEF_DIV_SCALE);        // 保留2位小数
    }

    private static long getCommentAmount(JSONObject jCredit, String amountKey) throws Exception {
        if (jCredit == null) {
            return 0;
        }

        return jCredit.optLong(amountKey);
    }

    /**
     * 获取描述相符的某星某条
     * @param jCredit
     * @param star 某星
     * @return
     * @throws Exception
     */
    public static long getDescStarCommentAmount(JSONObject jCredit, int star) throws Exception {
        String scoreKey = "descScore";
        // star is appended without a range check. Example: star 3 reads descScore.star3Amount. A
        // value such as 0 or 6 reads a key that returns 0 if absent.
        String starKey = "star" + star;
        return getStarCommentAmount(jCredit, scoreKey, starKey);
    }

    /**
     * 获取服务态度的某星某条
     * @param jCredit
     * @param star 某星
     * @return
     * @throws Exception
     */
    public static long getServiceStarCommentAmount(JSONObject jCredit, int star) throws Exception {
        String scoreKey = "serviceScore";
        String starKey = "star" + star;
        return getStarCommentAmount(jCredit, scoreKey, starKey);
    }

    /**
     * 获取性价比的某星某条
     * @param jCredit
     * @param star 某星
     * @return
     * @throws Exception
     */
    public static long getRateStarCommentAmount(JSONObject jCredit, int star) throws Exception {
        String scoreKey = "rateScore";
        String starKey = "star" + star;
        return getStarCommentAmount(jCredit, scoreKey, starKey);
    }

    /**
     * 获取产品品质的某星某条
     * @param jCredit
     * @param star 某星
     * @return
     * @throws Exception
     */
    public static long getQualityStarCommentAmount(JSONObject jCredit, int star) throws Exception {
        String scoreKey = "qualityScore";
        String starKey = "star" + star;
        return getStarCommentAmount(jCredit, scoreKey, starKey);
    }

    /**
     * 获取售后服务的某星某条
     * @param jCredit
     * @param star 某星
     * @return
     * @throws Exception
     */
    public static long getAfterServiceStarCommentAmount(JSONObject jCredit, int star) throws Exception {
        String scoreKey = "afterServiceScore";
        String starKey = "star" + star;
        return getStarCommentAmount(jCredit, scoreKey, starKey);
    }

    /**
     * 物流速度的某星某条
     * @param jCredit
     * @param star 某星
     * @return
     * @throws Exception
     */
    public static long getLogisticsSpeedStarCommentAmount(JSONObject jCredit, int star) throws Exception {
        String scoreKey = "logisticsSpeedScore";
        String starKey = "star" + star;
        return getStarCommentAmount(jCredit, scoreKey, starKey);
    }

    /**
     * This overload takes the nested score key and a star key and reads starKey + "Amount" inside
     * that block. The int overload below maps a category name to the matching public getter, which
     * then calls this one.
     */
    private static long getStarCommentAmount(JSONObject jCredit, String scoreKey, String starKey) throws Exception {
        if (jCredit == null) {
            return 0;
        }

        JSONObject jScore = jCredit.optJSONObject(scoreKey);
        if (jScore == null) {
            return 0;
        }

        return jScore.optLong(starKey + "Amount");
    }

    /**
     * 获取描述相符的某星所占百分比
     * @param jCredit
     * @param star
     * @return
     * @throws Exception
     */
    public static Double getDescStarCommentRate(JSONObject jCredit, int star) throws Exception {
        String starKey = "descStar";
        return getStarCommentRate(jCredit, starKey, star);
    }

    /**
     * 获取服务态度的某星所占百分比
     * @param jCredit
     * @param star
     * @return
     * @throws Exception
     */
    public static Double getServiceStarCommentRate(JSONObject jCredit, int star) throws Exception {
        String starKey = "serviceStar";
        return getStarCommentRate(jCredit, starKey, star);
    }

    /**
     * 获取性价比的某星所占百分比
     * @param jCredit
     * @param star
     * @return
     * @throws Exception
     */
    public static Double getRateStarCommentRate(JSONObject jCredit, int star) throws Exception {
        String starKey = "rateStar";
        return getStarCommentRate(jCredit, starKey, star);
    }

    /**
     * 获取产品品质的某星所占百分比
     * @param jCredit
     * @param star
     * @return
     * @throws Exception
     */
    public static Double getQualityStarCommentRate(JSONObject jCredit, int star) throws Exception {
        String starKey = "qualityStar";
        return getStarCommentRate(jCredit, starKey, star);
    }

    /**
     * 获取售后服务的某星所占百分比
     * @param jCredit
     * @param star
     * @return
     * @throws Exception
     */
    public static Double getAfterServiceStarCommentRate(JSONObject jCredit, int star) throws Exception {
        String starKey = "afterServiceStar";
        return getStarCommentRate(jCredit, starKey, star);
    }

    /**
     * 获取物流速度的某星所占百分比
     * @param jCredit
     * @param star
     * @return
     * @throws Exception
     */
    public static Double getLogisticsSpeedStarCommentRate(JSONObject jCredit, int star) throws Exception {
        String starKey = "logisticsSpeedStar";
        return getStarCommentRate(jCredit, starKey, star);
    }

    /**
     * Share of one star level within a category: that star's count times 100, divided by the total
     * of star1 to star5. Example: star counts 1,0,2,3,4 give a total of 10, and star 5 yields 400
     * / 10 = 40.0. A star outside 1 to 5 is not part of the total.
     */
    private static Double getStarCommentRate(JSONObject jCredit, String starKey, int star) throws Exception {
        long star1 = getStarCommentAmount(jCredit, starKey, 1);
        long star2 = getStarCommentAmount(jCredit, starKey, 2);
        long star3 = getStarCommentAmount(jCredit, starKey, 3);
        long star4 = getStarCommentAmount(jCredit, starKey, 4);
        long star5 = getStarCommentAmount(jCredit, starKey, 5);
        long resultStar = getStarCommentAmount(jCredit, starKey, star) * 100;

        long amount = star1 + star2 + star3 + star4 + star5;
        if (amount == 0) {
            return 0.0;
        }


        return DoubleUtil.div(Double.parseDouble(String.valueOf(resultStar)), Double.parseDouble(String.valueOf(amount)), DEF_DIV_SCALE);        // 保留2位小数
    }

    /**
     * Maps the category names used by the rate getters, such as descStar or serviceStar, to the
     * amount getters, which read the matching ...Score block. An unknown name returns 0, so its
     * rate comes out as 0.0.
     */
    private static long getStarCommentAmount(JSONObject jCredit, String starKey, int star) throws Exception {
        if (starKey.equals("descStar")) {
            return getDescStarCommentAmount(jCredit, star);
        } else if (starKey.equals("serviceStar")) {
            return getServiceStarCommentAmount(jCredit, star);
        } else if (starKey.equals("rateStar")) {
            return getRateStarCommentAmount(jCredit, star);
        } else if (starKey.equals("qualityStar")) {
            return getQualityStarCommentAmount(jCredit, star);
        } else if (starKey.equals("afterServiceStar")) {
            return getAfterServiceStarCommentAmount(jCredit, star);
        } else if (starKey.equals("logisticsSpeedStar")) {
            return getLogisticsSpeedStarCommentAmount(jCredit, star);
        }

        return 0;
    }
}
