/*
 * Static helpers that turn appraisal and credit data into paged models, star arrays, grade
 * statistics and yes/no flags for display. Paged methods get ids one of two ways: a full-text
 * search built from CreditSearchArgs, which also returns the total, or a stored sorted list from
 * creditService that is sliced for the requested page. Either way the ids go through
 * creditService.getAppraiseListData, usually a CreditUtil reshaping step, and then into a
 * ConcurrentHashMapExt under "lists", "count", "page" and "pageCount". No fields are kept between
 * calls. Most methods catch every exception, print it and return the model or list built so far.
 */
package net.taltevan.isone.functions.credit;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.discovery.search.client.util.NamePair;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.credit.CreditSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.credit.CreditUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Has no fields and no instance methods; every method reads the static engines directly.
 */
public class CreditFunctions {

    /**
     * Searches the U2P appraisals written by userId, newest first, one page at a time; page is
     * 1-based and number is the page size, and a blank userId returns null rather than an empty
     * model.
     */
    public static ConcurrentHashMapExt getUserToMerchantsAppriseByPage(String userId, String star, int page, int number) {
        if (StringUtils.isBlank(userId)) return null;
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            CreditSearchArgs creditSearchArgs = new CreditSearchArgs();
            creditSearchArgs.setUserId(userId);
            creditSearchArgs.setApprType("U2P");
            // A blank star leaves the search unfiltered by star.
            if(StringUtils.isNotBlank(star)){
                creditSearchArgs.setStar(star);//星星条件，为空时不限
            }
            // With 1-based pages, page 3 with number 10 skips 30 hits and fetches 10.
            creditSearchArgs.setFromPath((page - 1) * number);
            creditSearchArgs.setFetchCount(number);
            // u2pCreateTime is the primary sort key and m2uCreateTime breaks ties; both are
            // compared as long values.
            SortField[] sortFields = {
                    new SortField("u2pCreateTime", SortField.Type.LONG, true),
                    new SortField("m2uCreateTime", SortField.Type.LONG, true)
            };
            creditSearchArgs.setSortFields(sortFields);

            SearchResults results = IsoneFulltextSearchEngine.searchServices.search(creditSearchArgs);

            List list = results.getLists();
            int count = results.getTotal();
            // Ceiling division: count 23 and number 10 give (23+9)/10 = 3 pages, and count 0 gives
            // 0; number 0 throws ArithmeticException here, which the catch swallows, so the model
            // comes back with no keys.
            int pageCount = (count + number - 1) / number;
            // The search returns only ids; this call loads the appraisal records, and CreditUtil
            // reshapes them for the user-to-product view.
            List<JSONObject> apprList = IsoneModulesEngine.creditService.getAppraiseListData(list);
            List<JSONObject> result = CreditUtil.getUserOfUser2ProductAppraiseList(apprList);

            if(result != null){
                // Each record gets a starSequence counting up to its star, e.g. star 3 gives
                // "1,2,3" and star 0 gives ""; a missing or non-numeric star makes parseInt throw,
                // which aborts before any model key is set.
                for(JSONObject jObj : result){
                    String stars = jObj.optString("star");
                    String starSequence = "";
                    int iStar = Integer.parseInt(stars);
                    for(int i =1; i<=iStar ; i ++){
                        String temp;
                        if(i == iStar){
                            temp = i + "";
                        }else{
                            temp = i + ",";
                        }
                        starSequence += temp;
                    }
                    jObj.put("starSequence",starSequence);
                }
            }

            // The same four keys are set by every paged method in this class, so callers can treat
            // their results alike.
            model.put("lists", result);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Pages through the stored sorted list of merchant-to-user appraisals about userId, loading
     * the records with the "M2U" type.
     */
    public static ConcurrentHashMapExt getUserFromMerchantsAppriseByPage(String userId, int page, int number) {
        if (StringUtils.isBlank(userId)) return null;
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            ISortList isortList = IsoneModulesEngine.creditService.getUserFromMerchantsAppraise(userId);
            // The list size is the total behind count and pageCount; no search is run.
            int count = (int) isortList.getSize();
            int pageCount = (count + number - 1) / number;

            // start is the 0-based offset of the page, and last ends up as the number of items to
            // take, not an end index: count 23, number 10, page 3 gives start 20 and last min(30,
            // 23) - 20 = 3.
            int start = (page - 1) * number;
            long last;
            if (start + number > count) {
                last = count;
            } else {
                last = start + number;
            }
            last = last - start;
            // getRange receives the offset and the item count worked out above.
            List<SortListObject> list = isortList.getRange(start, (int) last);
            List<JSONObject> apprList = IsoneModulesEngine.creditService.getAppraiseListData(list,"M2U");
            List<JSONObject> result = CreditUtil.getUserOfMerchant2ProductAppraiseList(apprList);

            model.put("lists", result);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Same stored-list paging as the method above, but over the appraisals merchantId wrote about
     * users, reshaped for the merchant side.
     */
    public static ConcurrentHashMapExt getMerchantToUsersAppriseByPage(String merchantId, int page, int number) {
        if (StringUtils.isBlank(merchantId)) return null;
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            // The record type passed below is "M2U", the same tag used for the user-side list.
            ISortList isortList = IsoneModulesEngine.creditService.getMerchantToUsersAppraise(merchantId);
            int count = (int) isortList.getSize();
            int pageCount = (count + number - 1) / number;

            int start = (page - 1) * number;
            long last;
            if (start + number > count) {
                last = count;
            } else {
                last = start + number;
            }
            last = last - start;
            List<SortListObject> list = isortList.getRange(start, (int) last);
            List<JSONObject> apprList = IsoneModulesEngine.creditService.getAppraiseListData(list,"M2U");
            List<JSONObject> result =CreditUtil.getMerchantOfMerchant2ProductAppraiseList(apprList);

            model.put("lists", result);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * @param merchantId
     * @param page
     * @param number
     * @return
     * @Description: 取得商家的全部评价
     */
    public static ConcurrentHashMapExt getMerchantFromUsersAppriseByPage(String merchantId, int page, int number) {
        // Loads the user-to-merchant appraisals of merchantId with the "U2M" type and, unlike the
        // other paged methods, puts the raw records into the model without a CreditUtil step.
        if (StringUtils.isBlank(merchantId)) return null;
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            ISortList isortList = IsoneModulesEngine.creditService.getMerchantFromUsersAppraise(merchantId);
            int count = (int) isortList.getSize();
            int pageCount = (count + number - 1) / number;

            int start = (page - 1) * number;
            long last;
            if (start + number > count) {
                last = count;
            } else {
                last = start + number;
            }
            last = last - start;
            List<SortListObject> list = isortList.getRange(start, (int) last);
            List<JSONObject> apprList = IsoneModulesEngine.creditService.getAppraiseListData(list, "U2M");

            model.put("lists", apprList);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * @param merchantId
     * @param page
     * @param number
     * @return
     * @throws Exception
     * @Description: 取得普通商家的全部评价
     */
    public static ConcurrentHashMapExt getNormalMerchantFromUsersAppriseByPage(String merchantId, int page, int number) throws Exception {
        // Reads the same stored list and page as getMerchantFromUsersAppriseByPage; only the
        // CreditUtil reshaping differs.
        if (StringUtils.isBlank(merchantId)) return null;
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            ISortList isortList = IsoneModulesEngine.creditService.getMerchantFromUsersAppraise(merchantId);
            int count = (int) isortList.getSize();
            int pageCount = (count + number - 1) / number;

            int start = (page - 1) * number;
            long last;
            if (start + number > count) {
                last = count;
            } else {
                last = start + number;
            }
            last = last - start;
            List<SortListObject> list = isortList.getRange(start, (int) last);
            List<JSONObject> apprList = IsoneModulesEngine.creditService.getAppraiseListData(list,"U2M");
            List<JSONObject> result = CreditUtil.getNormalMerchantOfUser2ProductAppraiseList(apprList);

            model.put("lists", result);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * @Description: 返回用户在商品上的所有评论统计信息。
     * @param userId
     * @return
     */
    public static List<JSONObject> getUserCreditStatistic(String userId) {
        // Builds 16 rows of grade counts for the appraisals merchants wrote about userId: rows
        // 0–11 are one grade in one time window, rows 12–15 the totals per window; a blank userId
        // returns null.
        if (StringUtils.isBlank(userId)) return null;
        List<JSONObject> list = new Vector<JSONObject>();

        //时间点
        Calendar calendarOfWeek = Calendar.getInstance();//统计好评中评差评使用
        calendarOfWeek.add(Calendar.WEEK_OF_YEAR, -1);
        Date lastWeek = calendarOfWeek.getTime();
        // The week cutoff uses its own calendar, so it is not shifted by the month arithmetic
        // below.
        Calendar calendarOfMonth = Calendar.getInstance();
        calendarOfMonth.add(Calendar.MONTH, -1);
        Date lastMonth = calendarOfMonth.getTime();
        // calendarOfMonth is reused, so the adds are cumulative: -1 month, then -5 more for six
        // months, then -6 more for twelve months back.
        calendarOfMonth.add(Calendar.MONTH, -5);
        Date lastSixMonth = calendarOfMonth.getTime();
        calendarOfMonth.add(Calendar.MONTH, -6);
        Date lastYear = calendarOfMonth.getTime();

        // Four facet searches on m2u creation time: the first three windows end now and nest
        // inside each other, the fourth runs from twelve to six months ago.
        try {

            //最近一周
            CreditSearchArgs creditSearchArgs = new CreditSearchArgs();
            creditSearchArgs.setUserId(userId);
            creditSearchArgs.setM2uBeginCreateTime(lastWeek.getTime());
            creditSearchArgs.setM2uEndCreateTime(System.currentTimeMillis());
            // Only the grade facet is read; the 20 fetched hits are never used.
            creditSearchArgs.getFacetFields().add("grade");
            creditSearchArgs.setFromPath(0);
            creditSearchArgs.setFetchCount(20);

            long startTime = System.currentTimeMillis();
            SearchResults result = IsoneFulltextSearchEngine.searchServices.search(creditSearchArgs);
            long endTime = System.currentTimeMillis();
            System.out.println("search took : " + (endTime - startTime) + " ms");

            // Facet names are grade values and facet values their counts; if no "grade" facet
            // comes back the loop throws, and since rows are added only after all four searches
            // the returned list is then empty.
            List<NamePair> namePairStar = result.getFacets().get("grade");
            JSONObject jNamePairOfWeek = new JSONObject();
            for (NamePair namePair : namePairStar) {
                jNamePairOfWeek.put(namePair.getName(), namePair.getValue());
            }

            //最近一个月
            creditSearchArgs = new CreditSearchArgs();
            creditSearchArgs.setUserId(userId);
            creditSearchArgs.setM2uBeginCreateTime(lastMonth.getTime());
            creditSearchArgs.setM2uEndCreateTime(System.currentTimeMillis());
            creditSearchArgs.getFacetFields().add("grade");
            creditSearchArgs.setFromPath(0);
            creditSearchArgs.setFetchCount(20);

            startTime = System.currentTimeMillis();
            result = IsoneFulltextSearchEngine.searchServices.search(creditSearchArgs);
            endTime = System.currentTimeMillis();
            System.out.println("search took : " + (endTime - startTime) + " ms");

            namePairStar = result.getFacets().get("grade");
            JSONObject jNamePairOfMonth = new JSONObject();
            for (NamePair namePair : namePairStar) {
                jNamePairOfMonth.put(namePair.getName(), namePair.getValue());
            }

            //最近六个月
            creditSearchArgs = new CreditSearchArgs();
            creditSearchArgs.setUserId(userId);
            creditSearchArgs.setM2uBeginCreateTime(lastSixMonth.getTime());
            creditSearchArgs.setM2uEndCreateTime(System.currentTimeMillis());
            creditSearchArgs.getFacetFields().add("grade");
            creditSearchArgs.setFromPath(0);
            creditSearchArgs.setFetchCount(20);

            startTime = System.currentTimeMillis();
            result = IsoneFulltextSearchEngine.searchServices.search(creditSearchArgs);
            endTime = System.currentTimeMillis();
            System.out.println("search took : " + (endTime - startTime) + " ms");

            namePairStar = result.getFacets().get("grade");
            JSONObject jNamePairOfSixMonth = new JSONObject();
            for (NamePair namePair : namePairStar) {
                jNamePairOfSixMonth.put(namePair.getName(), namePair.getValue());
            }

            //六个月以前
            creditSearchArgs = new CreditSearchArgs();
            creditSearchArgs.setUserId(userId);
            creditSearchArgs.setM2uBeginCreateTime(lastYear.getTime());
            // This window ends where the six-month one begins, so the two do not overlap.
            creditSearchArgs.setM2uEndCreateTime(lastSixMonth.getTime());
            creditSearchArgs.getFacetFields().add("grade");
            creditSearchArgs.setFromPath(0);
            creditSearchArgs.setFetchCount(20);

            startTime = System.currentTimeMillis();
            result = IsoneFulltextSearchEngine.searchServices.search(creditSearchArgs);
            endTime = System.currentTimeMillis();
            System.out.println("search took : " + (endTime - startTime) + " ms");

            namePairStar = result.getFacets().get("grade");
            JSONObject jNamePairOfbeforeSixMonth = new JSONObject();
            for (NamePair namePair : namePairStar) {
                jNamePairOfbeforeSixMonth.put(namePair.getName(), namePair.getValue());
            }

            // Index 3 of star is the total label, used only by rows 12–15; grade lines up with the
            // first three labels.
            String[] star = {"好评", "中评", "差评", "总计"};   //四个星级
            String[] period = {"最近一周", "最近一月", "最近六个月", "六个月前"}; //四个时间段
            String[] grade = {"1", "0", "-1"};
            String sum = "";
            int lastWeekSum = 0;
            int lastMonthSum = 0;
            int lastSixMonthSum = 0;
            int beforeSixMonthSum = 0;
            // starIndex picks the grade and periodIndex the window, e.g. i = 6 gives grade "0"
            // over six months; a grade missing from a facet counts as "0".
            for (int i = 0; i < 12; i++) {
                JSONObject jobj = new JSONObject();
                jobj.put("id", String.valueOf(i));

                int starIndex = i / 4;
                int periodIndex = i % 4;
                jobj.put("title", period[periodIndex] + "(" + star[starIndex] + ")");

                if (periodIndex == 0) {
                    sum = jNamePairOfWeek.optString(grade[starIndex], "0");
                    jobj.put("sum", sum);
                    // Each window total adds the counts of the three grades, and is read by the
                    // total rows below.
                    lastWeekSum += Integer.parseInt(sum);
                }
                if (periodIndex == 1){
                    sum = jNamePairOfMonth.optString(grade[starIndex], "0");
                    jobj.put("sum", sum);
                    lastMonthSum += Integer.parseInt(sum);
                }
                if( periodIndex == 2){
                    sum = jNamePairOfSixMonth.optString(grade[starIndex], "0");
                    jobj.put("sum", sum);
                    lastSixMonthSum += Integer.parseInt(sum);
                }
                if( periodIndex == 3){
                    sum = jNamePairOfbeforeSixMonth.optString(grade[starIndex], "0");
                    jobj.put("sum", sum);
                    beforeSixMonthSum += Integer.parseInt(sum);
                }

                list.add(jobj);
            }
            //统计各部分总和
            for(int i = 12;i<16;i++){
                JSONObject jobj = new JSONObject();
                jobj.put("id", String.valueOf(i));
                int starIndex = i /4;
                int periodIndex = i %4;
                jobj.put("title", period[periodIndex] + "(" + star[starIndex] + ")");
                if (periodIndex == 0) {
                    jobj.put("sum", String.valueOf(lastWeekSum));
                }
                if( periodIndex == 1){
                    jobj.put("sum", String.valueOf(lastMonthSum));
                }
                if( periodIndex == 2){
                    jobj.put("sum", String.valueOf(lastSixMonthSum));
                }
                if( periodIndex == 3){
                    jobj.put("sum", String.valueOf(beforeSixMonthSum));
                }
                list.add(jobj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * @param userId
     * @param statId 0-15   id
     * @param hasComent 评论内容条件
     * @param page
     * @param number
     * @return
     */
    public static ConcurrentHashMapExt getUserFromMerchantsAppriseIndexByPage(String userId, String statId, String hasComent, int page, int number) {
        // statId is a row id from getUserCreditStatistic and is decoded with the same /4 and %4
        // split; a null or non-numeric statId throws inside the try and an empty model is
        // returned.
        if (StringUtils.isBlank(userId)) return null;
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            String[] grade = {"1", "0", "-1"};
            int iStatId = Integer.parseInt(statId);
            int gradeIndex = iStatId/4;
            int periodIndex = iStatId%4;

            //时间点
            Calendar calendarOfWeek = Calendar.getInstance();
            calendarOfWeek.add(Calendar.WEEK_OF_YEAR, -1);
            Date lastWeek = calendarOfWeek.getTime();
            Calendar calendarOfMonth = Calendar.getInstance();
            calendarOfMonth.add(Calendar.MONTH, -1);
            Date lastMonth = calendarOfMonth.getTime();
            calendarOfMonth.add(Calendar.MONTH, -5);
            Date lastSixMonth = calendarOfMonth.getTime();
            calendarOfMonth.add(Calendar.MONTH, -6);
            Date lastYear = calendarOfMonth.getTime();


            CreditSearchArgs creditSearchArgs = new CreditSearchArgs();
            creditSearchArgs.setUserId(userId);
            // A blank hasComent or "all" leaves the comment condition off.
            if(StringUtils.isNotBlank(hasComent) && (!"all".equals(hasComent))){
                creditSearchArgs.setM2uComment(hasComent);
            }
            // gradeIndex 3, the total rows 12–15, sets no grade, so every grade is listed; statId
            // 13 lists all grades of the last month.
            if(gradeIndex < 3) creditSearchArgs.setGrade(grade[gradeIndex]);

            if(periodIndex == 0){
                creditSearchArgs.setM2uBeginCreateTime(lastWeek.getTime());
                creditSearchArgs.setM2uEndCreateTime(System.currentTimeMillis());
            }else if(periodIndex == 1){
                creditSearchArgs.setM2uBeginCreateTime(lastMonth.getTime());
                creditSearchArgs.setM2uEndCreateTime(System.currentTimeMillis());
            }else if(periodIndex == 2){
                creditSearchArgs.setM2uBeginCreateTime(lastSixMonth.getTime());
                creditSearchArgs.setM2uEndCreateTime(System.currentTimeMillis());
            }else if (periodIndex == 3){
                creditSearchArgs.setM2uBeginCreateTime(lastYear.getTime());
                creditSearchArgs.setM2uEndCreateTime(lastSixMonth.getTime());
            }

            // Same 1-based paging as getUserToMerchantsAppriseByPage.
            creditSearchArgs.setFromPath((page - 1) * number);
            creditSearchArgs.setFetchCount(number);
            SearchResults results = IsoneFulltextSearchEngine.searchServices.search(creditSearchArgs);

            List<String> ids = results.getLists();
            int count = results.getTotal();
            List<JSONObject> apprList = IsoneModulesEngine.creditService.getAppraiseListData(ids);
            int pageCount = (count + number - 1) / number;

            List<JSONObject> result = CreditUtil.getUserOfMerchant2ProductAppraiseList(apprList);

            model.put("lists", result);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * @Description: 计算星星数方法。
     * @param point
     * @return 1：完全黄色  2：半黄色  其余为 3
     */
    public static int[] getCreditGoal(double point) {
        // Five star slots, 1 full, 2 half, 3 empty; point 3.5 gives [1,1,1,2,3] and point 4 gives
        // [1,1,1,1,3]. point must stay within 0 to 5 with any fraction below 5, since 5.5 would
        // set slot 5 and throw ArrayIndexOutOfBoundsException.
        int[] result = {3, 3, 3, 3, 3};

        int iStarCount = (int) point;
        for(int i = 0; i < iStarCount; i++){
            result[i] = 1;
        }
        // A negative point such as -0.5 casts to 0 and has a negative remainder, so every slot
        // stays 3.
        if (point % 1 > 0) {
            result[iStarCount] = 2;
        }
        return result;
    }

    public static JSONObject getProductCreditGoal(String productId) {
        // Applies the getCreditGoal mapping to the product's stored creditGoal and returns JSON
        // with the array under "start" and the raw value under "point"; a blank id or a null
        // record gives an empty object.
        JSONObject jResult = new JSONObject();
        if (StringUtils.isBlank(productId)) return jResult;
        int[] result = {3, 3, 3, 3, 3};
        try {
            JSONObject jobj = IsoneModulesEngine.creditService.getProductCreditGoal(productId);
            if(null == jobj){
                return jResult;
            }
            // A missing creditGoal makes optDouble return NaN, which casts to 0 and fails the
            // remainder test, so every slot stays 3.
            double starCount = jobj.optDouble("creditGoal");

            int iStarCount = (int) starCount;
            for(int i = 0; i < iStarCount; i++){
                result[i] = 1;
            }
            if (starCount % 1 > 0) {
                result[iStarCount] = 2;
            }

            // If an exception is thrown after this put, the caught result still holds "start" but
            // no "point".
            jResult.put("start",result);
            jResult.put("point", starCount);
        } catch (Exception e) {
            System.out.println("计算星星数出错。 CreditFuctions.java getProductCreditGoal");
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * @param productId
     * @param page
     * @param number
     * @return
     * @Description: 取得产品评价列表
     */
    public static ConcurrentHashMapExt getProductFromUsersAppriseByPage(String productId, int page, int number) {
        // Pages through the stored list of user-to-product appraisals of productId, loads them as
        // "U2P", and adds starSequence as getUserToMerchantsAppriseByPage does.
        if (StringUtils.isBlank(productId)) return null;
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            ISortList isortList = IsoneModulesEngine.creditService.getProductFromUsersAppraise(productId);
            int count = (int) isortList.getSize();
            int pageCount = (count + number - 1) / number;
            int start = (page - 1) * number;
            long last;
            if (start + number > count) {
                last = count;
            } else {
                last = start + number;
            }
            last = last - start;
            List<SortListObject> list = isortList.getRange(start, (int) last);
            List<JSONObject> apprList = IsoneModulesEngine.creditService.getAppraiseListData(list, "U2P");
            List<JSONObject> result = CreditUtil.getProductOfUser2ProductAppraiseList(apprList);

            // Example: star 4 gives starSequence "1,2,3,4".
            if(result != null){
                for(JSONObject jObj : result){
                    String star = jObj.optString("star");
                    String starSequence = "";
                    int iStar = Integer.parseInt(star);
                    for(int i =1; i<=iStar ; i ++){
                        String temp;
                        if(i == iStar){
                            temp = i + "";
                        }else{
                            temp = i + ",";
                        }
                        starSequence += temp;
                    }
                    jObj.put("starSequence",starSequence);
                }
            }

            model.put("lists", result);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    public static JSONObject getMerchantCreditGoal(String merchantId) throws Exception {
        // isEmpty lets a whitespace-only id through to the service; only null or "" return null.
        if (StringUtils.isEmpty(merchantId)) return null;
        return IsoneModulesEngine.creditService.getMerchantCreditGoal(merchantId);
    }

    /**
     * @param orderId
     * @param productId
     * @return
     * @Description: 取出用户对所购买产品是否评价的标示。
     */
    public static boolean ifProductAppraise(String orderId,String productId) throws Exception {
        // The flag lives in the pigeon flex object store under "appr_" + orderId + "_" +
        // productId, e.g. order 100 and product 7 give "appr_100_7"; any non-blank content counts
        // as appraised.
        String objId = "appr_" + orderId + "_" + productId;
        String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(objId);
        return StringUtils.isNotBlank(value) ? true : false;
    }

    /**
     * @param orderId
     * @param productId
     * @return
     * @Description: 取出用户对所购买产品是否评价售后服务的标示。
     */
    public static boolean ifProductServiceAppraise(String orderId,String productId) throws Exception {
        // Same lookup as ifProductAppraise, under the "apprService_" prefix, for the after-sales
        // service appraisal.
        String objId = "apprService_" + orderId + "_" + productId;
        String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(objId);
        return StringUtils.isNotBlank(value) ? true : false;
    }

    /**
     * 判断是否是重复投诉
     * @param userId
     * @param orderId
     * @param messageType
     * @return
     * @throws Exception
     */
    public static boolean ifProductcomplain(String userId, String orderId, String messageType) throws Exception{
        // Returns true when userId already has a message of messageType about orderId, checked by
        // scanning every message in the list.
        boolean flag = false;

        // The list key combines user and message type, so only messages of that one type are
        // searched.
        String listName = "msgList_" + userId + "_" + messageType;
        ISortList sortList = StaticPigeonEngine.pigeon.getListFactory().getList(listName, true);
        long totalCount = sortList.getSize();
        // The whole list is read in one range, so the cost grows with the number of messages the
        // user has of this type.
        List<SortListObject> lists = sortList.getRange(0, (int) totalCount);
        List<String> ids = Util.getIds(lists);
        List<JSONObject> replyList = IsoneModulesEngine.messageService.getListDataByIds(ids, false);

        for(JSONObject reply : replyList){
            String orderIds = reply.optString("orderId");
            // StringUtils.equals is null-safe, and optString gives "" for a record without
            // orderId, so a null orderId never matches.
            if(StringUtils.equals(orderIds,orderId)){
                flag = true;
                break;
            }
        }
        return flag;
    }
}
