/*
 * Reads a product's stored credit JSON from IsoneCreditEngine.productCreditService and derives
 * figures from it: counts and percentage shares of positive, moderate and negative comments, plus
 * the average, count and per-star shares of the single totalDescScore category. getCredit loads
 * the record, falling back to the service default. The JSON-based methods return 0 or 0.0 when the
 * record or a nested block is missing. getTotalHasPicAmount takes a product ID and queries the
 * full-text search service instead of the credit record. No grade is computed here, unlike
 * MerchantCreditUtil.getCredit.
 */
package net.taltevan.isone.modules.credit;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DoubleUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.credit.search.CreditAppraiseSearchArgs;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ProductCreditUtil {

    // 除法运算默认精度
    private static final int DEF_DIV_SCALE = 2;

    /**
     * 获取商品信誉动态数据
     * @param productId
     * @return
     */
    public static JSONObject getCredit(String productId) {
        try {
            // A null record means no credit data is stored for this product, so the service
            // default is returned instead. Exceptions are printed and turn into a null result.
            JSONObject jCredit = IsoneCreditEngine.productCreditService.getCredit(productId);
            if (jCredit == null) {
                jCredit = IsoneCreditEngine.productCreditService.getDefaultCredit();
            }
            return jCredit;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取好评个数
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getPositiveCommentAmount(JSONObject jCredit) throws Exception {
        // Counts are top-level fields of the record. A missing field or a null record gives 0.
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
        // One count divided by the sum of all three, times 100. Example: 3 positive, 1 moderate
        // and 0 negative give a positive rate of 300 / 4 = 75.0. A product with no comments
        // returns 0.0, and so does an unknown commentKey.
        long positiveAmount = getPositiveCommentAmount(jCredit);
        long moderateAmount = getModerateCommentAmount(jCredit);
        long negativeAmount = getNegativeCommentAmount(jCredit);
        long amount = positiveAmount + moderateAmount + negativeAmount;
        if (amount == 0) {
            return 0.0;
        }

        long resultAmount = 0;
        if (commentKey.equals("positiveComment")) {
            resultAmount = getPositiveCommentAmount(jCredit);
        } else if (commentKey.equals("moderateComment")) {
            resultAmount = getModerateCommentAmount(jCredit);
        } else if (commentKey.equals("negativeComment")) {
            resultAmount = getNegativeCommentAmount(jCredit);
        }

        return DoubleUtil.div(Double.parseDouble(String.valueOf(resultAmount * 100)), Double.parseDouble(String.valueOf(amount)), DEF_DIV_SCALE);        // 保留2位小数
    }

    private static long getCommentAmount(JSONObject jCredit, String amountKey) throws Exception {
        if (jCredit == null) {
            return 0;
        }
        return jCredit.optLong(amountKey);
    }

    /**
     * 获取描述相符平均分
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static Double getAverageTotalDescStore(JSONObject jCredit) throws Exception {
        // Products keep one rated category, stored in the nested totalDescScore block with
        // totalScore, amount and star1Amount to star5Amount.
        String scoreKey = "totalDescScore";
        return calcAverageStore(jCredit, scoreKey);
    }

    /**
     * 获取描述相符累计评分数
     * @param jCredit
     * @return
     * @throws Exception
     */
    public static long getDescAmount(JSONObject jCredit) throws Exception {
        String scoreKey = "totalDescScore";
        return getStoreAmount(jCredit, scoreKey);
    }

    /**
     * 获取描述相符某星某条
     * @param jCredit
     * @param star 某星
     * @return
     * @throws Exception
     */
    public static long getDescStarCommentAmount(JSONObject jCredit, int star) throws Exception {
        String scoreKey = "totalDescScore";
        String starKey = "star" + star;
        return getStarCommentAmount(jCredit, scoreKey, starKey);
    }

    /**
     * 获取描述相符的某星所占百分比
     * @param jCredit
     * @param star
     * @return
     * @throws Exception
     */
    public static Double getDescStarCommentRate(JSONObject jCredit, int star) throws Exception {
        // totalDescStar is the only name the int overload of getStarCommentAmount recognises. Any
        // other name makes every star count, and so the rate, 0.
        String starKey = "totalDescStar";
        return getStarCommentRate(jCredit, starKey, star);
    }

    /**
     * 获取有效且带图片的评价总条数
     * @return
     * @throws Exception
     */
    public static long getTotalHasPicAmount(String productId) throws Exception {
        // Builds a search limited to this product, with the effect flag "true" and the
        // has-pictures constant. Only results.getTotal() is read, not the hits themselves, so a
        // fetch count of 1 is enough.
        CreditAppraiseSearchArgs searchArgs = new CreditAppraiseSearchArgs();
        searchArgs.setAppraiseObjId(productId);
        searchArgs.setEffect("true");
        searchArgs.setFetchCount(1);
        searchArgs.setHasPic(CreditConstants.HAS_PICTURES_YES);
        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

        return results.getTotal();
    }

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

    private static Double getStarCommentRate(JSONObject jCredit, String starKey, int star) throws Exception {
        long star1 = getStarCommentAmount(jCredit, starKey, 1);
        long star2 = getStarCommentAmount(jCredit, starKey, 2);
        long star3 = getStarCommentAmount(jCredit, starKey, 3);
        long star4 = getStarCommentAmount(jCredit, starKey, 4);
        long star5 = getStarCommentAmount(jCredit, starKey, 5);
        // Example: star counts 0,1,1,2,6 give a total of 10, so star 5 yields 600 / 10 = 60.0.
        // With no star counts at all, the result is 0.0.
        long resultStar = getStarCommentAmount(jCredit, starKey, star) * 100;

        long amount = star1 + star2 + star3 + star4 + star5;
        if (amount == 0) {
            return 0.0;
        }
        return DoubleUtil.div(Double.parseDouble(String.valueOf(resultStar)), Double.parseDouble(String.valueOf(amount)), DEF_DIV_SCALE);        // 保留2位小数
    }

    /**
     * Only totalDescStar maps to a reader, which looks up totalDescScore.star{n}Amount. Any other
     * key returns 0.
     */
    private static long getStarCommentAmount(JSONObject jCredit, String starKey, int star) throws Exception {
        if (starKey.equals("totalDescStar")) {
            return getDescStarCommentAmount(jCredit, star);
        }

        return 0;
    }

    /**
     * Average = totalScore / amount of the nested block, read as strings so numeric or text values
     * both work. Blank values, or an amount of "0", return 0.0 rather than dividing. Example:
     * totalScore 42 and amount 10 give 4.2.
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
     * Number of ratings the block records, or 0 when the record, the block or its amount field is
     * missing.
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
}
