/*
 * Provides static entry points that fetch one merchant or its pending draft, list merchants
 * through the full-text search service with paging and sort rules, and keep a cookie-based history
 * of viewed merchants. Each list method hands its arguments to
 * searchMerchantsByColumnIdAndMainSort. That method builds search arguments, gets matching ids
 * from the search engine, loads merchant data for those ids, and packs it with paging figures into
 * a map. The view history is a "--"-joined id string: AddMerchantViewHistory updates it through
 * putString and writes it back, and getMerchantViewHistory reads it and keeps only publishable
 * merchants. No state is kept between calls.
 */
package net.taltevan.isone.functions.merchant;

import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.merchant.MerchantSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.organization.OrganizationUtil;
import net.taltevan.isone.modules.user.cookie.CookieService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商家信息相关接口
 */
public class MerchantFunction {

	/**
     * 根据Id获取商家信息
     *
     * @param merchantId 商家Id
     * @return 商家详情
     * @throws Exception
     */
    public static JSONObject getMerchant(String merchantId) throws Exception {
        // Only null or "" return null without a service call; a whitespace-only id still reaches
        // the service, because isEmpty does not trim.
        if (StringUtils.isEmpty(merchantId)) {
            return null;
        }
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
        return jMerchant;
    }
    /**
     * 获取商家更新中的草稿，没有草稿时返回商家本身
     *
     * @param merchantId 商家Id
     * @return 商家
     * @throws Exception
     */
    public static JSONObject getUpdateMerchant(String merchantId) throws Exception {
        if (StringUtils.isEmpty(merchantId)) {
            return null;
        }
        // The checkout copy is tried first, and the stored merchant is loaded only when the
        // service returns null for it.
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getCheckoutCopy(merchantId);
        if (jMerchant == null) {
            jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
        }
        return jMerchant;
    }
    /**
     * 根据用户 Id，获取其所有商家信息
     *
     * @param userId 需要获取商家的用户Id
     * @return 该用户的所有商家
     * @throws Exception
     */
    public static List<JSONObject> getMerchant2AdminsList(String userId) throws Exception {
        return IsoneModulesEngine.merchantAdminService.getAllMerchantByAdmin(userId);
    }

    /**
     * 根据分类获取商家列表
     *
     * @param columnId 分类Id
     * @param page     page
     * @param number   number
     * @return 商家列表
     * @throws Exception
     */
    public static ConcurrentHashMapExt getMerchantList(String columnId, int page, int number) throws Exception {
        // No keyword and no order is passed, so the default sort applies: column position, then
        // newest createTime.
        return searchMerchantsByColumnIdAndMainSort(null, null, null, columnId, null, page, number);

    }

    /**
     * 根据分类获取分页商家列表
     *
     * @param columnId 类别Id
     * @param page     page
     * @param number   number
     * @return 商家列表
     * @throws Exception
     */
    public static ConcurrentHashMapExt getMerchantListByColumnId(String columnId, int page, int number) throws Exception {
        return searchMerchantsByColumnIdAndMainSort(null, null, null, columnId, null, page, number);

    }

    /**
     * 搜索商家列表
     *
     * @param keyword 关键字
     * @param order   order
     * @param upOrDown  upOrDown
     * @param page    page
     * @param number  number
     * @return 商家列表
     * @throws Exception
     */
    public static ConcurrentHashMapExt searchMerchants(String keyword, String order,
                                                       String upOrDown, int page, int number) throws Exception {
        // No column is given, so the search spans every column and only the keyword and sort
        // choice narrow or order it.
        return searchMerchantsByColumnIdAndMainSort(keyword, order, upOrDown, null, null, page, number);
    }

    /**
     * 根据分类搜索商家列表
     *
     * @param keyword  关键字
     * @param order    order
     * @param upOrDown upOrDown
     * @param columnId 类别Id
     * @param page     page
     * @param number   number
     * @return 商家列表
     * @throws Exception
     */
    public static ConcurrentHashMapExt searchMerchantsByColumnId(String keyword, String order,
                                                                 String upOrDown, String columnId, int page, int number) throws Exception {
        return searchMerchantsByColumnIdAndMainSort(keyword, order, upOrDown, columnId, null, page, number);
    }

    /**
     * 搜索商家列表
     *
     * @param keyword    商家名称中的关键字
     * @param order      是根据哪个列排序， 如果是置顶排序， 填 "pos"
     * @param upOrDown   为 "0" 时降序，否则升序
     * @param columnId   按哪个分类搜索,在排序时也会按这个栏目的同样的排序字段， 如PosOrder进行排序
     * @param mainSort   主分类Id
     * @param page       page
     * @param number     number
     * @return 商家数据封装的map对象
     * @throws Exception
     */
    public static ConcurrentHashMapExt searchMerchantsByColumnIdAndMainSort(String keyword,
                                                                            String order, String upOrDown, String columnId,
                                                                            String mainSort, int page, int number) throws Exception {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        MerchantSearchArgs args = new MerchantSearchArgs();
        // A blank columnId, mainSort or keyword leaves that criterion unset instead of matching
        // empty values.
        if (StringUtils.isNotBlank(columnId)) {
            args.setPath(columnId);
        }
        if (StringUtils.isNotBlank(mainSort)) {
            args.setMainColumnId(mainSort);
        }
        if (StringUtils.isNotBlank(keyword)) {
            args.setName_cn(keyword);
        }

        boolean isEnableOrganization = MerchantSysArgumentUtil.isEnableOrganization();
        // When organizations are enabled, the resolved organization id overwrites any path set
        // from columnId above. columnId is still used to resolve it and to build the position sort
        // key.
        if (isEnableOrganization) {
            String availableOrganizationId = OrganizationUtil.getAvailableOrganizationIdByLogin("head_merchant", columnId);
            System.out.println("..................................................availableOrganizationId=" + availableOrganizationId);
            args.setPath(availableOrganizationId);
        }

        SortField[] sortFields = null;
        // Only "popular", "createTime" and "pos" are recognised; any other non-blank order leaves
        // sortFields null, so no sort fields are set.
        if (StringUtils.isNotBlank(order)) {// 排序
            if ("popular".equals(order)) {
                boolean reverse = false;
                // upOrDown "0" sets reverse (descending); any other value, including null, sorts
                // ascending.
                if ("0".equals(upOrDown)) {
                    reverse = true;
                }
                sortFields = new SortField[1];
                sortFields[0] = new SortField("popular", SortField.Type.LONG, reverse);
            } else if ("createTime".equals(order)) {
                boolean reverse = false;

                if ("0".equals(upOrDown)) {
                    reverse = true;
                }
                sortFields = new SortField[1];
                sortFields[0] = new SortField("createTime", SortField.Type.STRING_VAL, reverse);
            } else if ("pos".equals(order)) {
                boolean reverse = false;
                if ("0".equals(upOrDown)) {
                    reverse = true;
                }
                // The "pos" order sorts by the column's position field ascending, then by
                // createTime in the requested direction; for example, columnId "c1" gives the key
                // "c1_PosOrder".
                sortFields = new SortField[2];
                String orderKey = columnId + "_PosOrder";
                sortFields[0] = new SortField(orderKey, SortField.Type.LONG,
                        false);
                sortFields[1] = new SortField("createTime", SortField.Type.STRING, reverse);
            }
        } else {
            // With no order, the sort is the column position ascending, then createTime reversed
            // so newer entries come first within equal positions.
            sortFields = new SortField[2];
            String orderKey = columnId + "_PosOrder";
            sortFields[0] = new SortField(orderKey, SortField.Type.LONG,
                    false);
            sortFields[1] = new SortField("createTime", SortField.Type.STRING, true);
        }
        if (sortFields != null) {
            args.setSortFields(sortFields);
        }
        // page is 1-based: page 3 with number 10 starts at offset 20. number must be positive,
        // since zero makes the page-count division throw ArithmeticException.
        args.setFetchCount(number);
        args.setFromPath((page - 1) * number);
        // Only merchants flagged publishable ("Y") are matched.
        args.setCanPublish("Y");
        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(args);
        int total = results.getTotal();
        // This is ceiling division: a total of 25 with number 10 gives (25+9)/10 = 3 pages.
        int pageCount = (total+number-1)/number;
        List<String> objIds = results.getLists();
        List<JSONObject> projects = IsoneModulesEngine.merchantService.getListDataByIds(objIds,false);
        // Callers read the keys lists, count, page and pageCount.
        model.put("lists", projects);
        model.put("count", total);
        model.put("page", page);
        model.put("pageCount", pageCount);

        return model;
    }


    /**
     * 计入商家浏览历史
     * @param request
     * @param response
     * @return
     */
    public static String AddMerchantViewHistory(HttpServletRequest request, HttpServletResponse response) {
        // The value stays null when there is no "m" parameter or an exception is caught, so null
        // means nothing was recorded.
        String value = null;
        try {
            String merchantId = request.getParameter("m");
            if(StringUtils.isNotBlank(merchantId)){
                String cookieName = "merchant_viewhistorys";
                value = CookieService.getCookieValueByName(request,cookieName);
                value = putString(value,merchantId );
                // 15552000 seconds is 180 days.
                int maxAge = 15552000;
                CookieService.addCookie(cookieName, value, maxAge, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 把 objId 放到以 "--" 分隔的历史记录最前面，已存在则不变，最多保留 10 条
     */
    public static String putString(String s, String objId)throws Exception
    {
        // A blank history becomes just the new id.
        if(StringUtils.isBlank(s)) {
            s = objId;
        }else {
            boolean isExist = false;
            // An id already present leaves the string unchanged; it is not moved to the front.
            String[] objIds = s.split("--");
            int size = objIds.length;
            for(int i=0;i<size;i++) {
                if(objId.equals(objIds[i])) {
                    isExist = true;
                    break;
                }
            }
            if(!isExist) {
                s = objId+"--"+s;
                // size counts the entries before the new id is added. With 10 existing entries the
                // string now holds 11, and cutting at the last "--" drops the oldest. For example,
                // adding "c" to "a--b" gives "c--a--b".
                if(size>=10) {
                    s = s.substring(0,s.lastIndexOf("--"));
                }
            }
        }
        return s;
    }

    /**
     * 获取浏览过的商家记录
     * @param request
     * @param number
     * @return
     */
    public static ConcurrentHashMapExt getMerchantViewHistory(HttpServletRequest request,int number){
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        List<JSONObject> result = new Vector<JSONObject>();
        try {
            String cookieName = "merchant_viewhistorys";
            String value = CookieService.getCookieValueByName(request, cookieName);
            if (StringUtils.isNotBlank(value)) {
                String[] objIds = value.split("--");
                List<String> ids = new Vector<String>();
                // Ids are taken in cookie order, newest first, skipping blanks, until number are
                // collected. A number of 0 or less never equals the size after an add, so all ids
                // are taken.
                for (String id : objIds) {
                    if (!StringUtils.isBlank(id)) {
                        ids.add(id);
                        if (ids.size() == number) {
                            break;
                        }
                    }
                }
                List<JSONObject> list = IsoneModulesEngine.merchantService.getListDataByIds(ids, false);
                for (JSONObject jMerchant : list) {
                    // Merchants that cannot be published are dropped, so count can be below
                    // number.
                    boolean isCanBePublish = MerchantUtil.isCanBePublish(jMerchant);
                    if (isCanBePublish) {
                        result.add(jMerchant);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        model.put("merchantViewHistory", result);
        model.put("count", result.size());
        return model;
    }


      /**
       * Returns null when the map service has no locations for the merchant; otherwise the array
       * is converted to a list through its JSON text.
       */
      public static List<JSONObject> getMerchantLocationInfo(String merchantId) throws Exception {
          JSONArray jLocations = IsoneModulesEngine.baiduMapService.getLocation(merchantId);
          if (jLocations == null) {
              return null;
          } else {
              return Util.jsonArrayStringToList(jLocations.toString());
          }
    }
}
