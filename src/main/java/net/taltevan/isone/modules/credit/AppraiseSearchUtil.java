/*
 * Computes appraisal counts, per-star statistics and paged appraisal listings by building
 * CreditAppraiseSearchArgs objects, running them through IsoneFulltextSearchEngine.searchServices,
 * and reading hit totals or "total"/"hasPic" facet counts. The listing path runs from
 * getProductAppraiseList or getProductAfterServiceAppraiseList into getAppraiseListByType. That
 * method either filters through the search index via setProductAppraiseSearchArgs or pages a
 * sorted list from the credit engine's appraise services. Each returned id is then loaded and
 * enriched with product, merchant, user, order, reply and follow-up data into JSON. All methods
 * are static and share no state between calls.
 */
package net.taltevan.isone.modules.credit;

import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.discovery.search.client.util.NamePair;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.credit.appraise.ReplyAppraiseUtil;
import net.taltevan.isone.modules.credit.search.CreditAppraiseSearchArgs;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 线上评价工具类
 */
public class AppraiseSearchUtil {


    /**
     * 获取商品的所有评价数量
     * @param productId
     * @return
     * @throws Exception
     */
    public static int getAllAppraiseSize(String productId) throws Exception {
        // "all" is the value getAppraiseSize treats as no filter on the total field, so the count
        // covers every star group.
        return getAppraiseSize(productId, "all");
    }

    /**
     * 获取商品的所有好评数量
     * @param productId
     * @return
     * @throws Exception
     */
    public static int getPositiveAppraiseSize(String productId) throws Exception {
        // "1" is the same total value that setStatResult maps to positiveComment.
        return getAppraiseSize(productId, "1");
    }

    /**
     * 获取商品的所有中评数量
     * @param productId
     * @return
     * @throws Exception
     */
    public static int getModerateAppraiseSize(String productId) throws Exception {
        // "0" is the total value that setStatResult maps to moderateComment.
        return getAppraiseSize(productId, "0");
    }

    /**
     * 获取商品的所有差评数量
     * @param productId
     * @return
     * @throws Exception
     */
    public static int getNegativeAppraiseSize(String productId) throws Exception {
        // "-1" is the total value that setStatResult maps to negativeComment.
        return getAppraiseSize(productId, "-1");
    }

    /**
     * Counts effective U2P appraisals, optionally narrowed to one product and one total value; a
     * blank productId leaves the object filter off, so the count spans every product.
     */
    private static int getAppraiseSize(String productId, String total) throws Exception {
        CreditAppraiseSearchArgs searchArgs = new CreditAppraiseSearchArgs();
        searchArgs.setApprType("U2P");

        // 已生效
        searchArgs.setEffect("true");

        // 商品id
        if (StringUtils.isNotBlank(productId)) {
            searchArgs.setAppraiseObjId(productId);
        }

        // A blank total and "all" both leave the total filter unset.
        if (StringUtils.isNotBlank(total) && !total.equals("all")) {
            searchArgs.setTotal(total);
        }

        searchArgs.setFromPath(0);
        // Only results.getTotal() is read, so a single fetched row is enough to get the hit count.
        searchArgs.setFetchCount(1);

        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

        return results.getTotal();
    }

    /**
     * Returns five facet-count windows for one merchant under keys statOf1Week, statOf1Month,
     * statOf6Month, statOf6MonthBefore and statOfAll. These cover the last 7, 30 and 180 days,
     * everything older than 180 days, and the whole history. Each window is a separate search, and
     * each holds positiveComment, moderateComment and negativeComment.
     */
    public static JSONObject getStatAppraise(String merchantId) throws Exception {
        JSONObject jResult = new JSONObject();

        // The current time is read once, so the three recent windows share the same end instant;
        // e.g. the 1week window starts 7 × 86,400,000 = 604,800,000 ms before it.
        long currentTime = System.currentTimeMillis();
        long beforeOf1Week = getBeginTime(currentTime, "1week");
        long beforeOf1Month = getBeginTime(currentTime, "1month");
        long beforeOf6Month = getBeginTime(currentTime, "6month");

        JSONObject jStatOf1Week = statBySearch(merchantId, beforeOf1Week, currentTime);
        JSONObject jStatOf1Month = statBySearch(merchantId, beforeOf1Month, currentTime);
        JSONObject jStatOf6Month = statBySearch(merchantId, beforeOf6Month, currentTime);
        // A begin time of 0 leaves the lower bound open in statBySearch, so this window counts
        // everything created before the 180-day cut.
        JSONObject jStatOf6MonthBefore = statBySearch(merchantId, 0, beforeOf6Month);
        // Both bounds 0 means no time filter at all.
        JSONObject jStatOfAll = statBySearch(merchantId, 0, 0);

        setStatResult(jResult, jStatOf1Week, "statOf1Week");
        setStatResult(jResult, jStatOf1Month, "statOf1Month");
        setStatResult(jResult, jStatOf6Month, "statOf6Month");
        setStatResult(jResult, jStatOf6MonthBefore, "statOf6MonthBefore");
        setStatResult(jResult, jStatOfAll, "statOfAll");

        return jResult;
    }

    /**
     * Maps facet keys "1", "0" and "-1" to named counts. org.json optInt parses the string counts
     * stored by statBySearch and yields 0 when a key is missing, e.g. when a merchant has no
     * negative appraisals in the window.
     */
    private static void setStatResult(JSONObject jResult, JSONObject jStat, String statKey) throws Exception {
        JSONObject jStatResult = new JSONObject();
        jStatResult.put("positiveComment", jStat.optInt("1"));
        jStatResult.put("moderateComment", jStat.optInt("0"));
        jStatResult.put("negativeComment", jStat.optInt("-1"));
        jResult.put(statKey, jStatResult);
    }


    /**
     * Overload used by the listing path. It sums every star facet count into allComment and takes
     * the hasPic facet count for HAS_PICTURES_YES. For example, facets 1→8, 0→2, -1→1 give
     * allComment 11. When namePairStar is null it returns and leaves jStatResult empty.
     */
    private static void setStatResult(JSONObject jStatResult, List<NamePair> namePairStar,
                                      List<NamePair> namePairHasPic) throws Exception {
        if (jStatResult == null || namePairStar == null) {
            return;
        }
        JSONObject jStat = new JSONObject();

        int allAmount = 0;
        int hasPicAmount = 0;
        for (NamePair namePair : namePairStar) {
            // Facet values arrive as strings and are parsed to int before summing; every facet
            // entry is added, not only the three named groups.
            allAmount += Integer.parseInt(namePair.getValue());
            jStat.put(namePair.getName(), namePair.getValue());
        }

        for (NamePair namePair : namePairHasPic) {
            // Only the entry named HAS_PICTURES_YES is taken; if the facet has no such entry,
            // hasPicComment stays 0.
            if (namePair.getName().equals(CreditConstants.HAS_PICTURES_YES)) {
                hasPicAmount = Integer.parseInt(namePair.getValue());
            }
        }

        jStatResult.put("positiveComment", jStat.optInt("1"));
        jStatResult.put("moderateComment", jStat.optInt("0"));
        jStatResult.put("negativeComment", jStat.optInt("-1"));
        jStatResult.put("hasPicComment", hasPicAmount);
        jStatResult.put("allComment", allAmount);

    }

    /**
     * Runs a facet search on "total" for one merchant's effective U2P appraisals in a create-time
     * range. A bound that is 0 or negative leaves that side open. The result maps each facet name
     * to its count as returned.
     */
    private static JSONObject statBySearch(String merchantId, long beginTime, long endTime) throws Exception {
        CreditAppraiseSearchArgs searchArgs = new CreditAppraiseSearchArgs();
        searchArgs.setApprType("U2P");

        // 已生效
        searchArgs.setEffect("true");
        // 店铺id
        searchArgs.setMerchantId(merchantId);

        if (beginTime > 0) {
            searchArgs.setCreateBeginTime(beginTime);
        }
        if (endTime > 0) {
            searchArgs.setCreateEndTime(endTime);
        }

        // Requesting the "total" facet makes the results carry per-value counts; the fetched row
        // itself is never used.
        searchArgs.getFacetFields().add("total");
        searchArgs.setFromPath(0);
        searchArgs.setFetchCount(1);

        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        // This loop assumes the search returns a facet list for "total", which it was asked for
        // above.
        List<NamePair> namePairStar = results.getFacets().get("total");
        JSONObject jResult = new JSONObject();
        for (NamePair namePair : namePairStar) {
            jResult.put(namePair.getName(), namePair.getValue());
        }

        return jResult;

    }

    /**
     * Turns a period name into a start time by subtracting whole days, with a month approximated
     * as 30 days. For example, "6month" gives currentTime − 180 × 86,400,000 = currentTime −
     * 15,552,000,000 ms.
     */
    private static long getBeginTime(long currentTime, String type) throws Exception {
        // 1000 × 60 × 60 × 24 = 86,400,000 fits in int before widening, and the later
        // multiplications by 7, 30, 90 or 180 are done in long.
        long dayTimeMill = 1000 * 60 * 60 * 24;
        if (type.equals("1week")) {
            return currentTime - dayTimeMill * 7;
        }
        if (type.equals("1month")) {
            return currentTime - dayTimeMill * 30;
        }
        if (type.equals("3month")) {
            return currentTime - dayTimeMill * 30 * 3;
        }
        if (type.equals("6month")) {
            return currentTime - dayTimeMill * 30 * 6;
        }

        // Any other type returns currentTime unchanged, so a caller using it as a begin time gets
        // a range that starts at now.
        return currentTime;
    }


    public static JSONObject getProductAppraiseList(JSONObject jSearchArgs) throws Exception {
        // "U2P" selects product appraisals both for the index filter and for the sorted-list
        // service in getAppraiseList.
        return getAppraiseListByType("U2P", jSearchArgs);
    }


    public static JSONObject getProductAfterServiceAppraiseList(JSONObject jSearchArgs) throws Exception {
        // "U2P_AS" selects after-service appraisals: the after-service list service and the
        // "u2p_as_all" key when no product is given.
        return getAppraiseListByType("U2P_AS", jSearchArgs);
    }


    /**
     * 获取商品的全部评价
     * 
     * @param jSearchArgs
     * @throws Exception
     */
    private static JSONObject getAppraiseListByType(String apprType, JSONObject jSearchArgs) throws Exception {
        // Builds one page of appraisal records. searchIndex chooses the index search over the
        // prebuilt sorted list, and doStat adds a facet statistics query on the index path only.
        // The returned object carries recordList, statResult, pageCount, curPage, totalCount and
        // saiDanTotalCount.
        JSONObject jResult = new JSONObject();
        JSONObject jStatResult = new JSONObject();

        // 是否走索引
        boolean searchIndex = jSearchArgs.optBoolean("searchIndex");
        // 是否统计
        boolean doStat = jSearchArgs.optBoolean("doStat");
        // 是否关联查出追评
        boolean isGetRelAppraise = jSearchArgs.optBoolean("isGetRelAppraise");
        // 是否全部匿名评价
        boolean isAllAnonymity = jSearchArgs.optBoolean("isAllAnonymity");
        // logo图片尺寸
        String logoSize = jSearchArgs.optString("logoSize");
        // 缺省logo图片
        String defaultNullLogo = jSearchArgs.optString("defaultNullLogo");
        // optString returns "" for a missing key, so an absent or empty value falls back to the
        // default logo path.
        if (defaultNullLogo.equals("")) {
            defaultNullLogo = "/upload/user_pic_100.jpg";
        }

        int page = jSearchArgs.optInt("page");
        int limit = jSearchArgs.optInt("limit");
        // Missing page or limit arrives as 0 and defaults to 1 and 10; the start offset is then
        // (page − 1) × limit, e.g. page 3 with limit 10 starts at 20.
        if (page == 0) {
            page = 1;
        }
        if (limit == 0) {
            limit = 10;
        }
        // 查询起始位置
        int start = (page - 1) * limit;

        List<String> ids;
        int totalCount;

        // Only the index path counts picture appraisals; on the sorted-list path this stays 0.
        int saiDanTotalCount = 0;

        if (searchIndex) {
            // 查询条件对象
            CreditAppraiseSearchArgs searchArgs = new CreditAppraiseSearchArgs();
            // 统计查询条件对象
            CreditAppraiseSearchArgs statSearchArgs = null;
            // The stat args get the same filters as the page query except total, so their facets
            // report every star group even when the page is filtered to one.
            if (doStat) {
                statSearchArgs = new CreditAppraiseSearchArgs();
            }
            // 设置查询条件
            setProductAppraiseSearchArgs(apprType, searchArgs, statSearchArgs, jSearchArgs);

            SortField[] sortFields = new SortField[1];
            // Results are sorted on createTime as a string field with the flag set to true.
            sortFields[0] = new SortField("createTime", SortField.Type.STRING, true);
            searchArgs.setSortFields(sortFields);
            searchArgs.setFromPath(start);
            searchArgs.setFetchCount(limit);

            // 执行查询
            SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);


            if (statSearchArgs != null) {
                // 查询统计
                statSearchArgs.getFacetFields().add("total");
                statSearchArgs.getFacetFields().add("hasPic");
                statSearchArgs.setFromPath(0);
                statSearchArgs.setFetchCount(1);
                SearchResults statSearchResults = IsoneFulltextSearchEngine.searchServices.search(statSearchArgs);

                List<NamePair> namePairStar = statSearchResults.getFacets().get("total");
                List<NamePair> namePairHasPic = statSearchResults.getFacets().get("hasPic");

                // 设置统计结果
                setStatResult(jStatResult, namePairStar, namePairHasPic);
            }

            // Ids and total are read now because the results variable is overwritten by the
            // picture-count query below.
            ids = results.getLists();
            totalCount = results.getTotal();

            // 查询晒单总数
            searchArgs.setFetchCount(1);
            // Reuses the page query with its filters, total included, and adds the has-picture
            // filter; only the hit total is read from it.
            searchArgs.setHasPic(CreditConstants.HAS_PICTURES_YES);
            results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            saiDanTotalCount = results.getTotal();

        } else {

            // The sorted-list path reads only productId from jSearchArgs; every other filter and
            // the stat flag are ignored here.
            String productId = jSearchArgs.optString("productId");
            if (StringUtils.isBlank(productId)) {
                // A blank productId becomes the all-records key ("u2p_all" or "u2p_as_all"), which
                // isBlankAppraiseObjId also treats as no product.
                productId = getAppraiseAllName(apprType);
            }

            ISortList isList = getAppraiseList(apprType, productId);
            // The list size is cast to int to serve as the total count.
            totalCount = (int) isList.getSize();
            // getRange(start, limit) takes the current page out of the sorted list.
            List<SortListObject> list = isList.getRange(start, limit);
            ids = Util.getIds(list);

        }

        // 总页数
        int pageCount = (totalCount + limit - 1) / limit;

        // pageCount above is the ceiling of totalCount / limit, e.g. 25 records at 10 per page
        // give (25 + 9) / 10 = 3, and 0 records give 0.
        JSONArray recordList = new JSONArray();
        // Read once outside the loop and used as the displayed comment for 5-star appraisals with
        // a blank comment.
        String autoPositiveCommentContent = CreditAppraiseArgumentsUtil.getAutoPositiveCommentContent();
        // Records are built in the order this call returns the loaded appraisals.
        List<JSONObject> listData = IsoneCreditEngine.productAppraiseService.getListDataByIds(ids, false);
        int length = listData.size();
        for (int i = 0; i < length; i++) {
            JSONObject jAppraise = listData.get(i);

            int totalStar = AppraiseUtil.getTotalStar(jAppraise);

            // 评价内容
            String comment = AppraiseUtil.getComment(jAppraise);

            // 如果评价内容为空, 且星级为5的情况下, 设置评价内容为默认自动评价内容
            if ((totalStar == 5) && StringUtils.isBlank(comment)) {
                // Only the displayed comment is replaced; the stored appraisal is not changed.
                comment = autoPositiveCommentContent;
            }

            boolean isEffect = AppraiseUtil.isEffect(jAppraise);
            boolean isScore = AppraiseUtil.isScore(jAppraise);
            String isEffectName = "未生效";
            String isScoreName = "未计分";
            if (isEffect) {
                isEffectName = "已生效";
            }
            if (isScore) {
                isScoreName = "已计分";
            }

            String pid = AppraiseUtil.getAppraiseObjId(jAppraise);
            // A product that cannot be loaded is shown with the name "未知"; merchants follow the
            // same rule below.
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(pid, false);
            String productName = "未知";
            if (jProduct != null) {
                productName = ProductValueUtil.getProductName(jProduct);
            }

            String mid = AppraiseUtil.getMerchantId(jAppraise);
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(mid, false);
            String merchantName = "未知";
            if (jMerchant != null) {
                merchantName = jMerchant.optString("name_cn");
            }

            boolean isAnonymity;
            // isAllAnonymity overrides each record's own flag and only affects how the creator's
            // nickname is produced.
            if (isAllAnonymity) {
                isAnonymity = true;
            } else {
                isAnonymity = AppraiseUtil.isAnonymity(jAppraise);
            }

            String createUserId = AppraiseUtil.getCreateUserId(jAppraise);
            JSONObject jCreateUser = IsoneModulesEngine.memberService.getUser(createUserId, false);
            String createUserName = "-";
            String createUserLogo = "";
            // Without a loadable user, the name stays "-" and the logo stays "".
            if (jCreateUser != null) {
                String logoPigeonFileId = jCreateUser.optString("pigeonFileId");
                createUserName = UserUtil.getNickName(jCreateUser, isAnonymity);

                // 如果设置了logo的尺寸和原始图片的id, 则进行图片url转换
                // 否则, 只是用原始的logo
                // 如果没有logo,则会用缺省的作为user logo
                if (StringUtils.isNotBlank(logoSize) && StringUtils.isNotBlank(logoPigeonFileId)) {
                    // The logo URL is resolved only when both a size and a file id are present;
                    // otherwise the user's stored "logo" field is used as is.
                    createUserLogo = IsoneBaseEngine.fileService.getRelatedUrl(logoPigeonFileId, logoSize, defaultNullLogo);
                } else {
                    createUserLogo = jCreateUser.optString("logo");
                }
            }

            // 订单信息
            String orderAliasCode = "";
            String orderCreateTime = "";
            String productAttrValue = "";
            String productUnitPrice = "";
            // 订单信息取自下单时的订单明细, 而不是当前订单明细
            JSONObject jOrderInfo = AppraiseUtil.getOrderInfo(jAppraise);
            // Without order info, the alias code, order time, attributes and unit price all stay
            // "".
            if (jOrderInfo != null) {
                orderAliasCode = AppraiseUtil.getOrderAliasCode(jAppraise);

                long longOrderCreateTime = AppraiseUtil.getOrderCreateTime(jAppraise);
                // A non-positive order time leaves orderCreateTime empty rather than formatting 0.
                if (longOrderCreateTime > 0) {
                    orderCreateTime = DateUtil.getLongDate(longOrderCreateTime);
                }

                // 下单时的产品信息
                JSONObject jOrderItem = AppraiseUtil.getOrderItem(jAppraise);
                productAttrValue = OrderItemUtil.getItemAttrValues(jOrderItem);

                // 下单时的价格信息
                JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jOrderItem);
                // The unit price comes from the originalUnitPrice key of the item's price info at
                // order time.
                productUnitPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo,
                        OrderItemPriceKey.originalUnitPrice);
            }

            // 证书信息
            JSONObject appraiseCertifyInfo = AppraiseUtil.getCertifyInfo(jAppraise, true);

            // 解析商家回复
            JSONArray jReplies = ReplyAppraiseUtil.getReplies(jAppraise);
            // Each reply object is changed in place: a creator name and certify info are added and
            // createTime becomes a formatted date. The same array is then put into the record.
            for (int k = 0; k < jReplies.length(); k++) {
                JSONObject jReply = jReplies.optJSONObject(k);
                String replyCreateUserId = jReply.optString("createUserId");
                boolean replyIsAnonymity = ReplyAppraiseUtil.isAnonymity(jReply);

                JSONObject jReplyCreateUser = IsoneModulesEngine.memberService.getUser(replyCreateUserId, false);
                String replyCreateUserName = "-";

                if (jReplyCreateUser != null) {
                    replyCreateUserName = UserUtil.getNickName(jReplyCreateUser, replyIsAnonymity);
                }

                jReply.put("createUserName", replyCreateUserName);
                // A missing createTime is read as 0 by optLong and is still formatted.
                jReply.put("createTime", DateUtil.getLongDate(jReply.optLong("createTime")));

                // 回复证书
                jReply.put("certifyInfo", ReplyAppraiseUtil.getCertifyInfo(jReply, true));
            }

            // 解析关联追评
            JSONObject jRelRecord = null;
            if (isGetRelAppraise) {
                // Each record costs one extra id lookup and one extra load when follow-ups are
                // requested.
                String relApprId = IsoneCreditEngine.productAppraiseService.getRelAppraiseId(jAppraise.optString("id"));
                JSONObject jRelAppraise = IsoneCreditEngine.productAppraiseService.getAppraise(relApprId);
                if (jRelAppraise != null) {
                    JSONArray jRelReplies = ReplyAppraiseUtil.getReplies(jRelAppraise);
                    for (int k = 0; k < jRelReplies.length(); k++) {
                        JSONObject jReply = jRelReplies.optJSONObject(k);
                        String replyCreateUserId = jReply.optString("createUserId");
                        boolean replyIsAnonymity = ReplyAppraiseUtil.isAnonymity(jReply);

                        JSONObject jReplyCreateUser = IsoneModulesEngine.memberService.getUser(replyCreateUserId, false);
                        String replyCreateUserName = "-";

                        if (jReplyCreateUser != null) {
                            replyCreateUserName = UserUtil.getNickName(jReplyCreateUser, replyIsAnonymity);
                        }

                        jReply.put("createUserName", replyCreateUserName);
                        jReply.put("createTime", DateUtil.getLongDate(jReply.optLong("createTime")));

                        // 回复证书
                        jReply.put("certifyInfo", ReplyAppraiseUtil.getCertifyInfo(jReply, true));
                    }

                    // The follow-up record is built only when the related appraisal loads; this
                    // decides whether hasRelAppraise is "Y" or "N".
                    jRelRecord = new JSONObject();
                    jRelRecord.put("id", jRelAppraise.optString("id"));
                    jRelRecord.put("totalStar", AppraiseUtil.getTotalStar(jRelAppraise));
                    jRelRecord.put("createTime", DateUtil.getLongDate(jRelAppraise.optLong("createTime")));
                    jRelRecord.put("comment", AppraiseUtil.getComment(jRelAppraise));
                    // 使用同一个用户
                    jRelRecord.put("createUserName", createUserName);
                    jRelRecord.put("certifyInfo", AppraiseUtil.getCertifyInfo(jRelAppraise, true));
                    jRelRecord.put("replies", jRelReplies);
                    jRelRecord.put("images", AppraiseUtil.getImages(jRelAppraise));
                }
            }

            // Times are sent as formatted strings, and totalStar and comment are the values
            // adjusted above.
            JSONObject record = new JSONObject();
            // 都有的字段(或者要求都有)
            record.put("id", jAppraise.optString("id"));
            record.put("images", AppraiseUtil.getImages(jAppraise));
            record.put("createTime", DateUtil.getLongDate(jAppraise.optLong("createTime")));
            record.put("totalStar", totalStar);
            record.put("comment", comment);
            record.put("isEffectName", isEffectName);
            record.put("isScoreName", isScoreName);
            // 商品信息
            record.put("productId", pid);
            record.put("productName", productName);
            record.put("productAttrValue", productAttrValue);
            record.put("productUnitPrice", productUnitPrice);
            // 店铺信息
            record.put("merchantId", mid);
            record.put("merchantName", merchantName);
            // 人员信息
            record.put("createUserId", createUserId);
            record.put("createUserLogo", createUserLogo);
            record.put("createUserName", createUserName);
            // 订单信息
            record.put("orderAliasCode", orderAliasCode);
            record.put("orderCreateTime", orderCreateTime);
            // 证书信息
            record.put("certifyInfo", appraiseCertifyInfo);

            record.put("replies", jReplies);

            // relAppraise is present only when hasRelAppraise is "Y".
            if (jRelRecord != null) {
                record.put("relAppraise", jRelRecord);
                record.put("hasRelAppraise", "Y");
            } else {
                record.put("hasRelAppraise", "N");
            }

            recordList.put(record);
        }

        jResult.put("recordList", recordList);
        // statResult is an empty object unless the index path ran with doStat set.
        jResult.put("statResult", jStatResult);
        jResult.put("pageCount", pageCount);
        // curPage reports the page after defaulting, so a missing page shows as 1.
        jResult.put("curPage", page);
        jResult.put("totalCount", totalCount);
        jResult.put("saiDanTotalCount", saiDanTotalCount);

        return jResult;
    }

    /**
     * 设置查询参数
     * 
     * @param apprType
     * @param searchArgs
     * @param statSearchArgs
     * @param jSearchArgs
     * @throws Exception
     */
    private static void setProductAppraiseSearchArgs(String apprType, CreditAppraiseSearchArgs searchArgs,
                                                     CreditAppraiseSearchArgs statSearchArgs, JSONObject jSearchArgs) throws Exception {
        // Both arg objects get the type; every other filter below is copied to statSearchArgs when
        // it exists, except total.
        searchArgs.setApprType(apprType);
        if (statSearchArgs != null) {
            statSearchArgs.setApprType(apprType);
        }

        // 取出检索参数
        String orderId = jSearchArgs.optString("orderId");
        String orderAliasCode = jSearchArgs.optString("orderAliasCode");
        String productId = jSearchArgs.optString("productId");
        String merchantId = jSearchArgs.optString("merchantId");
        String createUserId = jSearchArgs.optString("createUserId");
        String productName = jSearchArgs.optString("productKeyword");
        String merchantKeyword = jSearchArgs.optString("merchantKeyword");
        String total = jSearchArgs.optString("total");
        String effect = jSearchArgs.optString("effect");
        String waitingCertifyState = jSearchArgs.optString("waitingCertifyState");
        String comment = jSearchArgs.optString("comment");
        String ccState = jSearchArgs.optString("ccState");
        String timeType = jSearchArgs.optString("timeType");
        String beginCreateTime = jSearchArgs.optString("beginCreateTime");
        String endCreateTime = jSearchArgs.optString("endCreateTime");
        String hasPic = jSearchArgs.optString("hasPic");
        String hasRelAppraise = jSearchArgs.optString("hasRelAppraise");

        // 商品ID
        if (!AppraiseSearchUtil.isBlankAppraiseObjId(productId)) {
            // The all-records keys and a blank id both leave the product filter off.
            searchArgs.setAppraiseObjId(productId);
            if (statSearchArgs != null) {
                statSearchArgs.setAppraiseObjId(productId);
            }
        }

        // 店铺ID
        if (StringUtils.isNotBlank(merchantId)) {
            searchArgs.setMerchantId(merchantId);
            if (statSearchArgs != null) {
                statSearchArgs.setMerchantId(merchantId);
            }
        }

        // 创建用户ID
        if (StringUtils.isNotBlank(createUserId)) {
            searchArgs.setCreateUserId(createUserId);
            if (statSearchArgs != null) {
                statSearchArgs.setCreateUserId(createUserId);
            }
        }

        // 店铺名称关键字
        if (StringUtils.isNotBlank(merchantKeyword)) {
            searchArgs.setMerchantKeyword(merchantKeyword);
            if (statSearchArgs != null) {
                statSearchArgs.setMerchantKeyword(merchantKeyword);
            }
        }

        // 文字评论
        if (StringUtils.isNotBlank(comment)) {
            searchArgs.setComment(comment);
            if (statSearchArgs != null) {
                statSearchArgs.setComment(comment);
            }
        }

        // 评论内容为空状态
        if (StringUtils.isNotBlank(ccState)) {
            searchArgs.setCommentContentNullState(ccState);
            if (statSearchArgs != null) {
                statSearchArgs.setCommentContentNullState(ccState);
            }
        }

        // 总分
        if (StringUtils.isNotBlank(total) && !total.equals("all")) {
            // total goes only to the page query, so the stat facets keep counting all star groups;
            // blank and "all" mean no filter.
            searchArgs.setTotal(total);
        }

        // 商品名称
        if (StringUtils.isNotBlank(productName)) {
            searchArgs.setAppraiseObjName(productName);
            if (statSearchArgs != null) {
                statSearchArgs.setAppraiseObjName(productName);
            }
        }

        // 订单ID
        if (StringUtils.isNotBlank(orderId)) {
            searchArgs.setOrderId(orderId);
            if (statSearchArgs != null) {
                statSearchArgs.setOrderId(orderId);
            }
        }

        // 订单别名编码
        if (StringUtils.isNotBlank(orderAliasCode)) {
            searchArgs.setOrderAliasCode(orderAliasCode);
            if (statSearchArgs != null) {
                statSearchArgs.setOrderAliasCode(orderAliasCode);
            }
        }

        // 生效标志
        if (StringUtils.isNotBlank(effect)) {
            searchArgs.setEffect(effect);
            if (statSearchArgs != null) {
                statSearchArgs.setEffect(effect);
            }
        }

        // 待审核状态
        if (StringUtils.isNotBlank(waitingCertifyState)) {
            searchArgs.setWaitingCertifyState(waitingCertifyState);
            if (statSearchArgs != null) {
                statSearchArgs.setWaitingCertifyState(waitingCertifyState);
            }
        }

        // 是否有图片
        if (StringUtils.isNotBlank(hasPic)) {
            searchArgs.setHasPic(hasPic);
            if (statSearchArgs != null) {
                statSearchArgs.setHasPic(hasPic);
            }
        }

        // 是否有追评
        if (StringUtils.isNotBlank(hasRelAppraise)) {
            searchArgs.setHasRelAppraise(hasRelAppraise);
            if (statSearchArgs != null) {
                statSearchArgs.setHasRelAppraise(hasRelAppraise);
            }
        }

        // "6monthBefore" sets only an end bound 180 days back. Other types start at getBeginTime
        // and end now. A type getBeginTime does not know gives begin = end = now.
        if (StringUtils.isNotBlank(timeType) && !timeType.equals("all")) {
            long currentTime = System.currentTimeMillis();
            if (timeType.equals("6monthBefore")) {
                long endTime = getBeginTime(currentTime, "6month");
                searchArgs.setCreateEndTime(endTime);
                if (statSearchArgs != null) {
                    statSearchArgs.setCreateEndTime(endTime);
                }
            } else {
                long beginTime = getBeginTime(currentTime, timeType);
                // getBeginTime returns a positive time for any current clock value, so this check
                // only guards a non-positive result.
                if (beginTime > 0) {
                    searchArgs.setCreateBeginTime(beginTime);
                    if (statSearchArgs != null) {
                        statSearchArgs.setCreateBeginTime(beginTime);
                    }
                }
                searchArgs.setCreateEndTime(currentTime);
                if (statSearchArgs != null) {
                    statSearchArgs.setCreateEndTime(currentTime);
                }
            }
        }

        // 创建时间(范围查询)
        if (StringUtils.isNotBlank(beginCreateTime)) {
            // Explicit dates are applied after timeType, so they replace the bounds timeType set
            // on either object.
            long time = DateUtil.getLongTime(beginCreateTime);
            searchArgs.setCreateBeginTime(time);
            if (statSearchArgs != null) {
                statSearchArgs.setCreateBeginTime(time);
            }
        }

        if (StringUtils.isNotBlank(endCreateTime)) {
            long time = DateUtil.getLongTime(endCreateTime);
            searchArgs.setCreateEndTime(time);
            if (statSearchArgs != null) {
                statSearchArgs.setCreateEndTime(time);
            }
        }
    }

    /**
     * Treats blank ids and the two all-records keys as "no specific product".
     */
    private static boolean isBlankAppraiseObjId(String appraiseObjectId) throws Exception {
        if (StringUtils.isBlank(appraiseObjectId) || appraiseObjectId.equals("u2p_all")
                || appraiseObjectId.equals("u2p_as_all")) {
            return true;
        }
        return false;
    }

    private static String getAppraiseAllName(String apprType) throws Exception {
        // Maps "U2P_AS" to its all-records key; every other type gets "u2p_all".
        if (apprType.equals("U2P_AS")) {
            return "u2p_as_all";
        }
        return "u2p_all";
    }

    private static ISortList getAppraiseList(String apprType, String productId) throws Exception {
        // "U2P_AS" reads the after-service service; any other type reads the product appraise
        // service.
        if (apprType.equals("U2P_AS")) {
            return IsoneCreditEngine.afterServiceAppraiseService.getAppraiseList(productId);
        } else {
            return IsoneCreditEngine.productAppraiseService.getAppraiseList(productId);
        }
    }
}
