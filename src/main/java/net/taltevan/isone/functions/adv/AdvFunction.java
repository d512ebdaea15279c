/*
 * Static helpers that read ad places and ads from IsoneModulesEngine.advService and either render
 * one chosen ad as an HTML fragment or return filtered ad lists. getAdvertising picks the
 * in-window or shown ad with the lowest pos and renders it by advtype. When there is nothing to
 * pick, it falls back to the place's default ad and then to a caller-supplied picture. The list
 * methods join the head_merchant and merchant sort lists, filter them through
 * getEffectAdvertising, and fall back to getDefaultAdvertising when nothing comes back. No state
 * is kept between calls, so each call reads fresh data from the service and from the system clock.
 */
package net.taltevan.isone.functions.adv;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AdvFunction {

    /**
     * 生成广告位的广告HTML，取pos最小的有效广告；没有广告时使用广告位的默认广告，再没有时使用传入的默认图片和链接
     */
    public static String getAdvertising(String advPlaceId, String merchantId, String strDefaultPic, String strDefaultLink) {

        // advContent stays "" on every path that renders nothing, and whatever it holds is also
        // what the catch block lets the method return.
        String advContent = "";
        try {
            // This starts as an empty object rather than null, and is replaced by the place's
            // default ad or by the list entry with the lowest pos.
            JSONObject jAdvertising = new JSONObject();

            // This is set only in the empty-list branch, and the head_merchant fallback below runs
            // only while it is still blank.
            String defaultAdv = "";
            String height = "";
            String width = "";

            List<JSONObject> list = IsoneModulesEngine.advService.getAdvertisingList(advPlaceId, merchantId);

            JSONObject jAdvPlace = IsoneModulesEngine.advService.getAdvPlace(advPlaceId);

            if (jAdvPlace != null) {
                // Sizes missing on the place become "60". Both are kept as strings and used in the
                // resized-file key (for example "300X250") and in the width and height attributes.
                height = jAdvPlace.optString("height", "60");
                width = jAdvPlace.optString("width", "60");

                if (list == null || list.size() == 0) {
                    defaultAdv = jAdvPlace.optString("defaultAdvertising");

                    // A defaultAdvertising of "-1" on the place means it has no default ad, so
                    // nothing is rendered here.
                    if (!defaultAdv.equals("-1")) {
                        jAdvertising = IsoneModulesEngine.advService.getAdvertising(defaultAdv);

                        if (jAdvertising != null) {

                            advContent = jAdvertising.optString("content");
                            // With height "auto" the content field is used as the source URL
                            // unchanged. Otherwise fileService resolves pigeonFileId at the width
                            // X height size, with content passed as the third argument.
                            if (!"auto".equals(height))
                                advContent = IsoneBaseEngine.fileService.getRelatedUrl(jAdvertising.optString("pigeonFileId"), width + "X" + height, jAdvertising.optString("content"));
                            // advtype "1" renders an image, wrapped in a new-window link only when
                            // clickUrl is non-blank. The title fills both the link title and the
                            // img alt.
                            if (jAdvertising.optString("advtype").equals("1")) {
                                if (StringUtils.isNotBlank(jAdvertising.optString("clickUrl")))
                                    advContent = "<a href='" + escapeAttr(jAdvertising.optString("clickUrl")) + "' target='_blank' title='" + escapeAttr(jAdvertising.optString("title")) + "'>" +
                                                 "<img src='" + escapeAttr(advContent) + "' border='0' width='" + width + "' height='" + height + "' alt='" + escapeAttr(jAdvertising.optString("title")) + "'/></a>";
                                else advContent =
                                        "<img src='" + escapeAttr(advContent) + "' border='0' width='" + width + "' height='" + height + "' alt='" + escapeAttr(jAdvertising.optString("title")) + "'/>";
                            }

                            // advtype "0" embeds the source as a Flash object/embed pair. Any
                            // other advtype leaves advContent as the bare source text.
                            if (jAdvertising.optString("advtype").equals("0")) {
                                advContent = "<object classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000' " +
                                             "codebase='http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=5,0,0,0' " +
                                             "width='" + width + "' height='" + height + "'>" +
                                             "<param name=movie value='" + escapeAttr(advContent) + "'>" +
                                             "<param name=quality value=high>" +
                                             "<param name='wmode' value='transparent'>" +
                                             "<embed src='" + escapeAttr(advContent) + "' quality=high  wmode=transparent pluginspage=" +
                                             "'http://www.macromedia.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash' " +
                                             "type='application/x-shockwave-flash'  width='" + width + "' height='" + height + "'> " +
                                             "</object>";
                            }
                        }
                    }
                } else {
                    // Splits the service list into timed ads (showtype "1") whose window contains
                    // the current time and manual ads with isShow "1". All other entries are
                    // dropped.
                    Vector<JSONObject> handworklist = new Vector<JSONObject>();
                    Vector<JSONObject> timelist = new Vector<JSONObject>();
                    Iterator it = list.iterator();
                    // lpos is shared by both selection loops, so the manual loop replaces the
                    // timed winner only with a strictly smaller pos. For example, timed pos 5 and
                    // manual pos 3 render the manual ad, while a manual pos of 5 keeps the timed
                    // one.
                    Long lpos = 999999999L;
                    while (it.hasNext()) {
                        JSONObject j = (JSONObject) it.next();
                        if (j.optString("showtype").equals("1")) {
                            long sysTime = System.currentTimeMillis();
                            // Times are epoch milliseconds, and both ends of the window are
                            // exclusive. A missing or non-numeric beginTime or endTime makes
                            // parseLong throw, so the catch returns "" and the default-picture
                            // fallback is skipped.
                            if (Long.parseLong(j.optString("endTime")) > sysTime && sysTime > Long.parseLong(j.optString("beginTime"))) {
                                timelist.add(j);
                            }
                        } else {
                            // Manual ads are judged only by isShow, with no time check here.
                            if (j.optString("isShow").equals("1")) {
                                handworklist.add(j);
                            }
                        }
                    }

                    if (timelist.size() > 0) {
                        Iterator itTime = timelist.iterator();
                        while (itTime.hasNext()) {
                            JSONObject j = (JSONObject) itTime.next();
                            // On equal pos the first ad in list order wins, because the comparison
                            // is strict. A missing pos throws just as a missing time does.
                            Long pos = Long.parseLong(j.optString("pos"));
                            if (pos < lpos) {
                                lpos = pos;
                                jAdvertising = j;
                            }
                        }
                        if (jAdvertising != null) {

                            // Rendering repeats the default-ad steps above: resize unless the
                            // height is auto, then build the wrapper by advtype.
                            advContent = jAdvertising.optString("content");

                            if (!"auto".equals(height))
                                advContent = IsoneBaseEngine.fileService.getRelatedUrl(jAdvertising.optString("pigeonFileId"), width + "X" + height, jAdvertising.optString("content"));

                            if (jAdvertising.optString("advtype").equals("1")) {
                                if (StringUtils.isNotBlank(jAdvertising.optString("clickUrl")))
                                    advContent = "<a href='" + escapeAttr(jAdvertising.optString("clickUrl")) + "' target='_blank' " +
                                                 "title='" + escapeAttr(jAdvertising.optString("title")) + "'>" +
                                                 "<img src='" + escapeAttr(advContent) + "' border='0' width='" + width + "' height='" + height + "' alt='" + escapeAttr(jAdvertising.optString("title")) + "'/></a>";
                                else advContent =
                                        "<img src='" + escapeAttr(advContent) + "' border='0' width='" + width + "' height='" + height + "' alt='" + escapeAttr(jAdvertising.optString("title")) + "'/>";
                            }

                            if (jAdvertising.optString("advtype").equals("0")) {
                                advContent = "<object classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000' " +
                                             "codebase='http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=5,0,0,0' " +
                                             "width='" + width + "' height='" + height + "'>" +
                                             "<param name=movie value='" + escapeAttr(advContent) + "'>" +
                                             "<param name=quality value=high>" +
                                             "<param name='wmode' value='transparent'>" +
                                             "<embed src='" + escapeAttr(advContent) + "' quality=high  wmode=transparent pluginspage=" +
                                             "'http://www.macromedia.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash' " +
                                             "type='application/x-shockwave-flash'  width='" + width + "' height='" + height + "'> " +
                                             "</object>";
                            }
                        }
                    }

                    // When this list is non-empty, rendering runs again on whatever jAdvertising
                    // holds after the loop, so the manual winner's HTML replaces the timed one's.
                    if (handworklist.size() > 0) {
                        Iterator itHand = handworklist.iterator();
                        while (itHand.hasNext()) {
                            JSONObject j = (JSONObject) itHand.next();
                            Long pos = Long.parseLong(j.optString("pos"));
                            if (pos < lpos) {
                                lpos = pos;
                                jAdvertising = j;
                            }
                        }
                        if (jAdvertising != null) {

                            advContent = jAdvertising.optString("content");
                            if (!"auto".equals(height))
                                advContent = IsoneBaseEngine.fileService.getRelatedUrl(jAdvertising.optString("pigeonFileId"), width + "X" + height, jAdvertising.optString("content"));

                            if (jAdvertising.optString("advtype").equals("1")) {
                                if (StringUtils.isNotBlank(jAdvertising.optString("clickUrl")))
                                    advContent = "<a href='" + escapeAttr(jAdvertising.optString("clickUrl")) + "' target='_blank' title='" + escapeAttr(jAdvertising.optString("title")) + "'>" +
                                                 "<img src='" + escapeAttr(advContent) + "' border='0' width='" + width + "' height='" + height + "' alt='" + escapeAttr(jAdvertising.optString("title")) + "'/></a>";
                                else advContent =
                                        "<img src='" + escapeAttr(advContent) + "' border='0' width='" + width + "' height='" + height + "' alt='" + escapeAttr(jAdvertising.optString("title")) + "'/>";
                            }

                            if (jAdvertising.optString("advtype").equals("0")) {
                                advContent = "<object classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000' " +
                                             "codebase='http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=5,0,0,0' " +
                                             "width='" + width + "' height='" + height + "'>" +
                                             "<param name=movie value='" + escapeAttr(advContent) + "'>" +
                                             "<param name=quality value=high>" +
                                             "<param name='wmode' value='transparent'>" +
                                             "<embed src='" + escapeAttr(advContent) + "' quality=high  wmode=transparent pluginspage=" +
                                             "'http://www.macromedia.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash' " +
                                             "type='application/x-shockwave-flash'  width='" + width + "' height='" + height + "'> " +
                                             "</object>";
                            }
                        }
                    }
                }
                // For head_merchant this runs when the list had entries but none produced content,
                // or when the place's defaultAdvertising is blank. In that case the place's
                // default ad id is looked up directly.
                if (StringUtils.isBlank(advContent) && StringUtils.isBlank(defaultAdv)) {
                    if (merchantId.equals("head_merchant")) {
                        defaultAdv = jAdvPlace.optString("defaultAdvertising");
                        jAdvertising = IsoneModulesEngine.advService.getAdvertising(defaultAdv);
                        if (jAdvertising != null) {
                            advContent = jAdvertising.optString("content");
                            if (!"auto".equals(height))
                                advContent = IsoneBaseEngine.fileService.getRelatedUrl(jAdvertising.optString("pigeonFileId"), width + "X" + height, jAdvertising.optString("content"));
                            if (jAdvertising.optString("advtype").equals("1")) {
                                if (StringUtils.isNotBlank(jAdvertising.optString("clickUrl")))
                                    advContent = "<a href='" + escapeAttr(jAdvertising.optString("clickUrl")) + "' target='_blank' title='" + escapeAttr(jAdvertising.optString("title")) + "'>" +
                                                 "<img src='" + escapeAttr(advContent) + "' border='0' width='" + width + "' height='" + height + "' alt='" + escapeAttr(jAdvertising.optString("title")) + "'/></a>";
                                else advContent =
                                        "<img src='" + escapeAttr(advContent) + "' border='0' width='" + width + "' height='" + height + "' alt='" + escapeAttr(jAdvertising.optString("title")) + "'/>";
                            }

                            if (jAdvertising.optString("advtype").equals("0")) {
                                advContent = "<object classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000' " +
                                             "codebase='http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=5,0,0,0' " +
                                             "width='" + width + "' height='" + height + "'>" +
                                             "<param name=movie value='" + escapeAttr(advContent) + "'>" +
                                             "<param name=quality value=high>" +
                                             "<param name='wmode' value='transparent'>" +
                                             "<embed src='" + escapeAttr(advContent) + "' quality=high  wmode=transparent pluginspage=" +
                                             "'http://www.macromedia.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash' " +
                                             "type='application/x-shockwave-flash'  width='" + width + "' height='" + height + "'> " +
                                             "</object>";
                            }
                        }
                    }
                }

            }

            // This last step also applies when the place itself was not found. A link is added
            // only around a picture, so a link with no picture still yields "".
            if (advContent == null || advContent.equals("")) {
                if (strDefaultPic != null && !strDefaultPic.equals("")) {
                    advContent = "<img src='" + escapeAttr(strDefaultPic) + "' alt='' border='0' alt='' />";
                    if (strDefaultLink != null && !strDefaultLink.equals(""))
                        advContent = "<a href='" + escapeAttr(strDefaultLink) + "' target='_blank'>" + advContent + "</a>";
                }
            }

        } catch (Exception e) {
            // Exceptions are printed, not rethrown, so callers always get a string: the content
            // built before the failure, usually "".
            e.printStackTrace();
        }
        return advContent;
    }

    /**
     * Values are placed inside single-quoted attributes. escapeHtml handles &, <, > and double
     * quotes, and the replace turns an apostrophe into &#39;, so "a'b" becomes "a&#39;b". Null
     * passes through as null.
     */
    private static String escapeAttr(String value) {
        if (value == null) return null;
        return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
    }

    /**
     * 根据广告位编号获取商家的有效广告列表
     * <p>商家没有广告时：非head_merchant返回空列表；head_merchant返回广告位的默认广告(若有)</p>
     *
     * @param advPlaceId 广告位编号
     * @param merchantId 所属商家编号
     * @return 有效广告列表
     * @throws Exception 获取广告数据出错时抛出
     */
    public static List<JSONObject> getAdvertisingList(String advPlaceId, String merchantId) throws Exception {
        // The result is empty only for a non-head_merchant with no ads. Otherwise it comes from
        // getEffectAdvertising or the default ad.
        List<JSONObject> result = new Vector<JSONObject>();
        List<JSONObject> list = IsoneModulesEngine.advService.getAdvertisingList(advPlaceId, merchantId);
        if (list == null || list.size() == 0) {
            // Only head_merchant falls back to the place's default ad.
            if (!merchantId.equals("head_merchant")) return result;

            JSONObject jDefault = getDefaultAdvertising(advPlaceId);
            // When the place has no default, control falls through and getEffectAdvertising
            // returns the empty or null list unchanged, so the caller can receive null here.
            if (jDefault != null) {
                result.add(jDefault);
                return result;
            }
        }
        // Timed and manual filtering and align conversion happen in getEffectAdvertising, which
        // can return an empty list when no ad is currently effective.
        result = getEffectAdvertising(list);
        return result;
    }

    /**
     * 获取广告位下head_merchant及指定商家的有效广告列表
     * <p>没有广告时返回广告位的默认广告(若有)</p>
     *
     * @param advPlaceId 广告位编号
     * @param merchantId 所属商家编号
     * @param number     查询的条数，为0时返回全部
     * @return 广告列表(不为null)
     * @throws Exception 获取广告数据出错时抛出
     */
    public static List<JSONObject> getIncludeHeadMerchantAdvertisingList(String advPlaceId, String merchantId, int number) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // A blank place id returns an empty list without calling the service.
        if (StringUtils.isBlank(advPlaceId)) return result;
        // A negative count is treated as 0, which means all.
        if (number < 0) number = 0;
        ISortList iSortList = IsoneModulesEngine.advService.getList(advPlaceId, "head_merchant");
        // Entries from the head_merchant list come first, and the merchant's entries from range 0
        // to -1 are appended after them, so that order carries into the result.
        List<SortListObject> sortList = iSortList.getRange(0, -1);
        // The second lookup is skipped when merchantId is blank or is head_merchant, so
        // head_merchant's ads are never added twice.
        if (StringUtils.isNotBlank(merchantId) && !"head_merchant".equals(merchantId)) {
            iSortList = IsoneModulesEngine.advService.getList(advPlaceId, merchantId);
            sortList.addAll(iSortList.getRange(0, -1));
        }
        // Resolves the combined sort-list entries to ad JSON through advService before any
        // filtering.
        List<JSONObject> list = IsoneModulesEngine.advService.getListData(sortList, false);
        if (list == null || list.size() == 0) {
            // The default ad, when present, is returned as-is and skips the effectiveness filter
            // and align conversion.
            JSONObject jDefault = getDefaultAdvertising(advPlaceId);
            if (jDefault != null)
                result.add(jDefault);
            return result;
        } else {
            list = getEffectAdvertising(list);
            // The count is clamped to the filtered size. With 5 effective ads, number 3 returns
            // the first 3 and number 8 returns all 5.
            if (number > list.size()) number = list.size();
            if (number == 0)
                result = list;
            else result = list.subList(0, number);
        }
        return result;
    }

    /**
     * 分页获取广告位下head_merchant及指定商家的有效广告列表
     * <p>没有广告时列表为广告位的默认广告(若有)</p>
     *
     * @param advPlaceId 广告位编号
     * @param merchantId 所属商家编号
     * @param number     每页条数
     * @param page       页码，从1开始
     * @return 包含list、count、page、pageCount的结果
     * @throws Exception 获取广告数据出错时抛出
     */
    public static ConcurrentHashMapExt getIncludeHeadMerchantAdvertisingList(String advPlaceId, String merchantId, int number, int page) throws Exception {

        List<JSONObject> result = new Vector<JSONObject>();
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        int count = 0;
        int pageCount = 0;
        // The offset counts from page 1, so page 2 at 10 per page starts at 20.
        int start = (page - 1) * number;
        ISortList iSortList = IsoneModulesEngine.advService.getList(advPlaceId, "head_merchant");
        // The two lists are joined exactly as in the count-limited overload, head_merchant first.
        List<SortListObject> sortList = iSortList.getRange(0, -1);
        if (StringUtils.isNotBlank(merchantId) && !"head_merchant".equals(merchantId)) {
            iSortList = IsoneModulesEngine.advService.getList(advPlaceId, merchantId);
            sortList.addAll(iSortList.getRange(0, -1));
        }
        List<JSONObject> list = IsoneModulesEngine.advService.getListData(sortList, false);
        if (list == null || list.size() == 0) {
            JSONObject jDefault = getDefaultAdvertising(advPlaceId);
            // On this path count and pageCount stay 0 even though the list may hold the one
            // default ad.
            if (jDefault != null)
                result.add(jDefault);
        } else {
            list = getEffectAdvertising(list);
            count = list.size();
            // This is ceiling division; for example, 23 ads at 10 per page give 3 pages, and page
            // 3 starts at 20 and gets the last 3. A page past pageCount gets an empty list.
            pageCount = (count + number - 1) / number;
            // Clamping start to count turns an out-of-range page into subList(count, count), which
            // is empty.
            if (start > count) start = count;
            // A short last page takes the remainder, and any other page takes exactly number
            // entries.
            if ((count - start) < number)
                result = list.subList(start, count);
            else result = list.subList(start, start + number);
        }
        // The model carries the page slice plus the effective total, the requested page and the
        // computed page count.
        model.put("list", result);
        model.put("count", count);
        model.put("page", page);
        model.put("pageCount", pageCount);
        return model;
    }

    /**
     * 从广告列表中筛选出有效广告，并将align转换为center、left或right
     * <li>手动广告(showtype为0)在isShow为1时有效</li>
     * <li>定时广告(showtype为1)在isShow为1且当前时间在beginTime与endTime之间时有效</li>
     *
     * @param list 广告列表
     * @return 有效广告列表(不能保证其有广告)；列表为null或空时原样返回
     * @throws Exception 处理广告数据出错时抛出
     */
    private static List<JSONObject> getEffectAdvertising(List<JSONObject> list) throws Exception {
        // A null or empty input is returned as the same object, so callers may get null back.
        if (list == null || list.size() == 0) {
            return list;
        } else {
            Vector<JSONObject> result = new Vector<JSONObject>();
            for (JSONObject jAdvertising : list) {
                if (jAdvertising != null) {
                    // The numeric align is overwritten in place on the caller's objects. 0 and 2
                    // become "center", 1 becomes "left", and other values become "right". A
                    // missing align reads as 0, so it becomes "center".
                    switch (jAdvertising.optInt("align")) {
                        case 0:
                            jAdvertising.put("align", "center");
                            break;
                        case 1:
                            jAdvertising.put("align", "left");
                            break;
                        case 2:
                            jAdvertising.put("align", "center");
                            break;
                        default:
                            jAdvertising.put("align", "right");
                    }
                    String showType = jAdvertising.optString("showtype");
                    String isShow = jAdvertising.optString("isShow");
                    // Entries that are neither showtype "0" nor "1", or that lack isShow "1", are
                    // dropped. Null entries are skipped before the align step.
                    if (showType.equals("0") && isShow.equals("1")) {
                        result.add(jAdvertising);
                    } else if (showType.equals("1") && isShow.equals("1")) {
                        // The window check reads the clock twice and excludes both ends. A
                        // non-numeric beginTime or endTime makes parseLong throw, and that
                        // exception propagates to the caller.
                        if ((System.currentTimeMillis() > Long.parseLong(jAdvertising.optString("beginTime"))) && (Long.parseLong(jAdvertising.optString("endTime")) > System.currentTimeMillis())) {
                            result.add(jAdvertising);
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * 获取广告位的默认广告
     *
     * @param advPlaceId 广告位编号
     * @return 广告位的默认广告，若没有为null
     * @throws Exception 获取广告数据出错时抛出
     */
    private static JSONObject getDefaultAdvertising(String advPlaceId) throws Exception {
        JSONObject jDefault = null;
        // Returns null when the place is missing or its defaultAdvertising is "-1"; otherwise it
        // returns whatever getAdvertising yields for that id.
        JSONObject jAdvPlace = IsoneModulesEngine.advService.getAdvPlace(advPlaceId);
        if (jAdvPlace != null) {
            String defaultAdv = jAdvPlace.optString("defaultAdvertising");
            if (!defaultAdv.equals("-1")) {
                jDefault = IsoneModulesEngine.advService.getAdvertising(defaultAdv);
            }
        }
        return jDefault;
    }

    /**
     * 根据栏目编号、名称获取广告位编号
     *
     * @param columnId     栏目编号
     * @param innername    广告位的名字
     * @param advPlaceList 栏目下的广告位列表(可不指定，该数组要与columnId匹配，若为空内部自己获取再筛选)
     * @return 广告位的编号，若参数为空、栏目不存在或名称相应的广告位不存在，均为null
     * @throws Exception 获取广告位数据出错时抛出
     */
    public static String getAdvPlaceIdByColumnIdAndInnername(String columnId, String innername, List<JSONObject> advPlaceList) throws Exception {
        // A blank column id or inner name returns null before any service call.
        if (StringUtils.isBlank(columnId) || StringUtils.isBlank(innername)) return null;
        // A caller that already holds the column's place list can pass it to avoid one service
        // call per lookup, and it is used without checking that it belongs to columnId.
        if (advPlaceList == null) {
            advPlaceList = IsoneModulesEngine.advService.getAdvPlaceList(columnId);
        }
        if (advPlaceList != null && advPlaceList.size() > 0) {
            for (JSONObject jAdvPlace : advPlaceList) {
                String inner = jAdvPlace.optString("innername");
                // The first place with a matching innername wins, and its id is read with
                // optString, so a matching place with no id gives "".
                if (innername.equals(inner)) {
                    return jAdvPlace.optString("id");
                }
            }
        }
        return null;
    }

    /**
     * 根据栏目的Id获取栏目下的广告位列表
     *
     * @param columnId 栏目编号
     * @return 广告位列表，栏目编号为空时为null
     * @throws Exception 获取广告位数据出错时抛出
     */
    public static List<JSONObject> getAdvPlaceList(String columnId) throws Exception {
        // A blank column id returns null rather than an empty list.
        if (StringUtils.isNotBlank(columnId)) {
            return IsoneModulesEngine.advService.getAdvPlaceList(columnId);
        }
        return null;
    }
}
