/*
 * Static helpers that read info items through IsoneModulesEngine.infoService and build list models
 * for pages. Lists come from three sources: the normal list from getNormalList, sliced in memory;
 * a full-text search through IsoneFulltextSearchEngine, whose result ids are loaded back with
 * getListDataByIds; and commend lists from commendService, sliced with getRange. The list methods
 * return a ConcurrentHashMapExt holding lists and mid, and usually count, page and pageCount. A
 * blank or empty merchant id becomes "head_merchant". Every list method except
 * getInfoListIncludeOffSpring catches exceptions, prints them and returns a partly filled model.
 */
package net.taltevan.isone.functions.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.reco.SimilarItem;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.info.InfoSearchArgs;
import net.taltevan.isone.lucene.util.DiscoveryHelper;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.info.InfoUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class InfoFunction {

    /**
     * A blank id returns null without a service call. The title and htmlTitle computed by InfoUtil
     * replace the stored fields only when they are non-blank, so a blank computed value leaves the
     * stored field as it was.
     */
    public static JSONObject getInfoDetail(String id) throws Exception {
        if (StringUtils.isBlank(id)) return null;
        JSONObject jInfo = IsoneModulesEngine.infoService.getInfo(id);
        if (jInfo != null) {
            String title = InfoUtil.getTitle(jInfo);
            String htmlTitle = InfoUtil.getHtmlTitle(jInfo);
            if (StringUtils.isNotBlank(title))
                jInfo.put("title", title);
            if (StringUtils.isNotBlank(htmlTitle))
                jInfo.put("htmlTitle", htmlTitle);
        }
        return jInfo;
    }

    /**
     * Same as the one-argument form, except that titleType and keepNone are passed on to InfoUtil
     * to choose how the titles are built.
     */
    public static JSONObject getInfoDetail(String id, String titleType, boolean keepNone) throws Exception {
        if (StringUtils.isBlank(id)) return null;
        JSONObject jInfo = IsoneModulesEngine.infoService.getInfo(id);
        if (jInfo != null) {
            String title = InfoUtil.getTitle(jInfo, titleType, keepNone);
            String htmlTitle = InfoUtil.getHtmlTitle(jInfo, titleType, keepNone);
            if (StringUtils.isNotBlank(title))
                jInfo.put("title", title);
            if (StringUtils.isNotBlank(htmlTitle))
                jInfo.put("htmlTitle", htmlTitle);
        }
        return jInfo;
    }


    /**
     * When the item is checked out, the checkout copy is returned instead of the stored info.
     */
    public static JSONObject getInfoCheckOut(String id) throws Exception {
        if (StringUtils.isBlank(id)) return null;
        boolean isCheckout = IsoneModulesEngine.infoService.isCheckedOut(id);
        JSONObject jInfo;
        if (isCheckout) {
            jInfo = IsoneModulesEngine.infoService.getCheckoutCopy(id);
        } else {
            jInfo = IsoneModulesEngine.infoService.getInfo(id);
        }
        return jInfo;
    }

    public static JSONObject getInfoVersion(String id, String vid) throws Exception {
        if (StringUtils.isBlank(id) || StringUtils.isBlank(vid))
            return null;
        JSONObject jInfo = IsoneModulesEngine.infoService.getInfo(id, vid);
        return jInfo;
    }

    /**
     * These two wrappers do no blank check and pass jInfo straight to InfoUtil.
     */
    public static String getInfoTitle(JSONObject jInfo, String titleType, boolean keepNone) throws Exception {
        return InfoUtil.getTitle(jInfo, titleType, keepNone);
    }

    public static String getInfoHtmlTitle(JSONObject jInfo, String titleType, boolean keepNone) throws Exception {
        return InfoUtil.getHtmlTitle(jInfo, titleType, keepNone);
    }


    /**
     * Takes the first number items of the normal list, or all of them when there are fewer.
     * subList returns a view over the list the service returned, not a copy.
     */
    public static ConcurrentHashMapExt getInfoListFirstPage(String userId, String columnId, String merchantId, int number) {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            if (StringUtils.isEmpty(merchantId))
                merchantId = "head_merchant";
            List<JSONObject> result = IsoneModulesEngine.infoService.getNormalList(columnId, merchantId);
            if (result.size() > number) {
                result = result.subList(0, number);
            }
            model.put("lists", result);
            model.put("mid", merchantId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Unlike getRange in the other paging methods, subList takes an end index, so last is not
     * reduced by start. Worked case: count 23, number 10, page 3 gives subList(20, 23). A page
     * past the end or below 1 makes start fall outside 0..count, so subList throws
     * IndexOutOfBoundsException, the catch swallows it and the model comes back empty.
     */
    public static ConcurrentHashMapExt getInfoListByPage(String userId, String columnId, String merchantId, int page, int number) {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            if (StringUtils.isEmpty(merchantId))
                merchantId = "head_merchant";
            List<JSONObject> infoList = IsoneModulesEngine.infoService.getNormalList(columnId, merchantId);

            int count = infoList.size();
            int pageCount = (count + number - 1) / number;
            int start = (page - 1) * number;
            long last;
            if (start + number > count)
                last = count;
            else
                last = start + number;

            List<JSONObject> result = infoList.subList(start, (int) last);

            model.put("lists", result);
            model.put("mid", merchantId);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }


    /**
     * Paging is done by the search engine through fromPath and fetchCount, so count is the total
     * number of hits, not the size of the page. The search is limited to the column path and to
     * items with canPublish "Y", and to the merchant unless the merchant id is "all".
     */
    public static ConcurrentHashMapExt getInfoListByLucene(String columnId, String merchantId, int page, int number, HttpServletRequest request) throws Exception {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            int count = 0;
            // A 0-based offset for the search: page 2 with number 10 starts at hit 10.
            int begin = (page - 1) * number;
            JSONObject JColumn = IsoneBaseEngine.columnService.getColumn(columnId);
            if (JColumn != null) {
                model.put("column", JColumn);
            }
            String keyword = request.getParameter("keyword");
            InfoSearchArgs searchArgs = new InfoSearchArgs();
            if (StringUtils.isBlank(merchantId))
                merchantId = "head_merchant";
            // "all" leaves the merchant filter unset, so every merchant is searched, yet "all" is
            // still returned as mid.
            if (!merchantId.equals("all"))
                searchArgs.setMerchantId(merchantId);
            searchArgs.setPath(columnId);
            searchArgs.setCanPublish("Y");
            searchArgs.setFromPath(begin);
            searchArgs.setFetchCount(number);


            // Only a non-blank keyword adds the title filter, highlighting into title_highlight,
            // and one spell-check suggestion. Without a keyword the model has no "spellCheck" key.
            if (StringUtils.isNotBlank(keyword)) {
                searchArgs.setTitle(keyword);
                searchArgs.setHightlight_keyword(keyword);
                searchArgs.setHightlight_field("title_highlight");
                //high lights

                searchArgs.setSpellcheck(keyword);
                searchArgs.setSpell_num(1);
                List<SimilarItem> spellCheck = IsoneFulltextSearchEngine.getRecommeder().spellCheck(searchArgs);
                model.put("spellCheck", spellCheck);
            }

            SortField[] sortFields = {new SortField("id", SortField.Type.STRING, true)};
            searchArgs.setSortFields(sortFields);

            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            List<String> ids = searchResult.getLists();
            count = searchResult.getTotal();

            // The hit ids are loaded back as full records. Null entries are dropped, so lists can
            // be shorter than the page while count still includes them. Each title is replaced by
            // the highlighted text the search returned for that objId.
            List<JSONObject> tempResult = IsoneModulesEngine.infoService.getListDataByIds(ids, false);
            List<JSONObject> result = new ArrayList<JSONObject>();
            for (int i = 0; i < tempResult.size(); i++) {
                JSONObject jInfo = tempResult.get(i);
                if (jInfo != null) {
                    jInfo.put("title", DiscoveryHelper.getHighLightText(searchResult, searchArgs, jInfo.optString("objId"), jInfo.optString("title")));
                    result.add(jInfo);
                }
            }
            // pageCount comes from the total hits: 45 hits at 10 per page gives (45 + 9) / 10 = 5.
            int pageCount = (count + number - 1) / number;

            model.put("lists", result);
            model.put("mid", merchantId);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return model;
    }


    /**
     * Same flow as getInfoListByLucene, including keyword highlighting and spell-check. The only
     * difference is the ordering: first by a per-column position field, then by lastModifyTime.
     */
    public static ConcurrentHashMapExt getInfoListByLucenePos(String columnId, String merchantId, int page, int number, HttpServletRequest request) throws Exception {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            int count = 0;
            int begin = (page - 1) * number;
            JSONObject JColumn = IsoneBaseEngine.columnService.getColumn(columnId);
            if (JColumn != null) {
                model.put("column", JColumn);
            }
            String keyword = request.getParameter("keyword");
            InfoSearchArgs searchArgs = new InfoSearchArgs();
            if (StringUtils.isBlank(merchantId))
                merchantId = "head_merchant";
            if (!merchantId.equals("all"))
                searchArgs.setMerchantId(merchantId);
            searchArgs.setPath(columnId);
            searchArgs.setCanPublish("Y");
            searchArgs.setFromPath(begin);
            searchArgs.setFetchCount(number);


            if (StringUtils.isNotBlank(keyword)) {
                searchArgs.setTitle(keyword);
                searchArgs.setHightlight_keyword(keyword);
                searchArgs.setHightlight_field("title_highlight");
                //high lights

                searchArgs.setSpellcheck(keyword);
                searchArgs.setSpell_num(1);
                List<SimilarItem> spellCheck = IsoneFulltextSearchEngine.getRecommeder().spellCheck(searchArgs);
                model.put("spellCheck", spellCheck);
            }
            // The position field name depends on the column, so each column keeps its own order:
            // column id "news" sorts on "news_PosOrder".
            String orderKey = columnId + "_PosOrder";
            SortField[] sortFields = {new SortField(orderKey, SortField.Type.LONG, false),
                    new SortField("lastModifyTime", SortField.Type.STRING_VAL, true)};
            searchArgs.setSortFields(sortFields);

            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            List<String> ids = searchResult.getLists();
            count = searchResult.getTotal();

            List<JSONObject> tempResult = IsoneModulesEngine.infoService.getListDataByIds(ids, false);
            List<JSONObject> result = new ArrayList<JSONObject>();
            for (int i = 0; i < tempResult.size(); i++) {
                JSONObject jInfo = tempResult.get(i);
                if (jInfo != null) {
                    jInfo.put("title", DiscoveryHelper.getHighLightText(searchResult, searchArgs, jInfo.optString("objId"), jInfo.optString("title")));
                    result.add(jInfo);
                }
            }
            int pageCount = (count + number - 1) / number;

            model.put("lists", result);
            model.put("mid", merchantId);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return model;
    }


    /**
     * A plainer search: the keyword only filters by title, with no highlighting and no
     * spell-check. Records from getListDataByIds go into the model as returned, with no null
     * filtering and no title rewriting.
     */
    public static ConcurrentHashMapExt getInfoListAuto(String columnId, String merchantId, int page, int number, HttpServletRequest request) throws Exception {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            int count = 0;
            int begin = (page - 1) * number;
            JSONObject JColumn = IsoneBaseEngine.columnService.getColumn(columnId);
            if (JColumn != null) {
                model.put("column", JColumn);
            }
            String keyword = request.getParameter("keyword");
            InfoSearchArgs searchArgs = new InfoSearchArgs();
            if (StringUtils.isBlank(merchantId))
                merchantId = "head_merchant";
            if (!merchantId.equals("all"))
                searchArgs.setMerchantId(merchantId);
            searchArgs.setPath(columnId);
            searchArgs.setCanPublish("Y");

            if (StringUtils.isNotBlank(keyword)) {
                searchArgs.setTitle(keyword);
            }
            searchArgs.setFromPath(begin);
            searchArgs.setFetchCount(number);
            SortField[] sortFields = {new SortField("id", SortField.Type.STRING, true)};
            searchArgs.setSortFields(sortFields);

            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            List<String> ids = searchResult.getLists();
            count = searchResult.getTotal();
            List<JSONObject> result = IsoneModulesEngine.infoService.getListDataByIds(ids, false);
            int pageCount = (count + number - 1) / number;

            model.put("lists", result);
            model.put("mid", merchantId);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return model;
    }

    /**
     * Gathers items from every descendant column, at most 5 from each normal list, until number
     * items are collected, and reports a single page. For example, number 12 over three children
     * with 5 items each gives 5 + 5 + 2. This method has no catch, so service errors and a column
     * without "id" propagate to the caller. The model has no count or page keys.
     */
    public static ConcurrentHashMapExt getInfoListIncludeOffSpring(String columnId, String mid, int page, int number) throws Exception {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        List<JSONObject> list = null;
        // With no merchant, the one-argument getAllColumnChildren is used and mid becomes
        // "head_merchant". Otherwise the children are looked up for that merchant.
        if (StringUtils.isEmpty(mid)) {
            mid = "head_merchant";
            list = IsoneBaseEngine.columnService.getAllColumnChildren(columnId);
        } else {
            list = IsoneBaseEngine.columnService.getAllColumnChildren(mid, columnId);
        }
        List<JSONObject> items = new Vector<JSONObject>();
        if (list.size() == 0) {
            // A column with no descendants falls back to ordinary paging of the column itself,
            // with an empty userId.
            return getInfoListByPage("", columnId, mid, page, number);
        }
        for (JSONObject column : list) {
            List<JSONObject> result = IsoneModulesEngine.infoService.getNormalList(column.getString("id"), mid);
            if (result.size() > 5) {
                result = result.subList(0, 5);
            }
            for (JSONObject obj : result) {
                items.add(obj);
                // The inner break stops partway through a column, and the outer check ends the
                // walk over the columns.
                if (items.size() >= number)
                    break;
            }
            if (items.size() >= number)
                break;
        }

        JSONObject JColumn = IsoneBaseEngine.columnService.getColumn(columnId);
        if (JColumn != null) {
            model.put("column", JColumn);
        }
        model.put("mid", mid);

        model.put("lists", items);
        model.put("pageCount", 1);
        return model;
    }


    /**
     * Builds a name by appending "_ClickCounts" to the id, so "x" gives "x_ClickCounts".
     */
    private static String getListName(String objId) throws Exception {
        String name = objId + "_ClickCounts";
        return name;
    }


    /**
     * Pages a commend list with the same start-and-length getRange arithmetic as the hotel lists:
     * count 23, number 10, page 3 gives getRange(20, 3).
     */
    public static ConcurrentHashMapExt getInfoCommendListByPage(String merchantId, String infoId, String commendType, int page, int number) {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            if (StringUtils.isEmpty(merchantId))
                merchantId = "head_merchant";

            ISortList isList = IsoneModulesEngine.commendService.getList(merchantId, infoId, commendType);

            int count = (int) isList.getSize();
            int pageCount = (count + number - 1) / number;
            int start = (page - 1) * number;
            long last;
            if (start + number > count)
                last = count;
            else
                last = start + number;
            last = last - start;
            List<SortListObject> list = isList.getRange(start, (int) last);
            List<JSONObject> result = IsoneModulesEngine.commendService.getListData(list, false);
            model.put("lists", result);
            model.put("mid", merchantId);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }


    /**
     * Fetches the first entries of the commend list with getRange(0, number) and expands them with
     * getListData. On any error it returns the empty list created up front.
     */
    public static List<JSONObject> getInfoCommendList(String merchantId, String infoId, String commendType, int number) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        try {
            if (StringUtils.isEmpty(merchantId))
                merchantId = "head_merchant";

            ISortList isList = IsoneModulesEngine.commendService.getList(merchantId, infoId, commendType);
            List<SortListObject> list = isList.getRange(0, number);
            result = IsoneModulesEngine.commendService.getListData(list, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
