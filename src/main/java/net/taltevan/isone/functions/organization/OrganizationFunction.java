/*
 * Tracks the shopper's current city and delivery area, keeping both in one cookie named
 * "cur_org_id" whose value has the form "cityId,areaId". Organization records are resolved through
 * the organization service. Readers split that value on the comma and take element 0 for the city
 * and element 1 for the area. The setters go through calcCookieValue so that writing one part
 * keeps the other. The current ordering area can also come from request attributes, and when no
 * city is stored the default comes from a system argument of head_merchant.
 */
package net.taltevan.isone.functions.organization;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.cookie.CookieService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrganizationFunction {
    /**
     * Type selectors for calcCookieValue: AREA rewrites the part after the comma, and any other
     * value rewrites the part before it.
     */
    public static final String VALUE_TYPE_CITY = "city";
    public static final String VALUE_TYPE_AREA = "area";

    public static JSONObject getOrganization(String orgId) throws Exception {
        if (StringUtils.isBlank(orgId)) {
            return null;
        }
        return IsoneModulesEngine.organizationService.getOrganization(orgId);
    }

    /**
     * 获取当前订购区域（配送范围）
     */
    public static JSONObject getCurArea(HttpServletRequest request) throws Exception {
        // Reads the area from the "request_ogid" request attribute, not from the cookie; null or
        // blank means no area and returns null without a lookup.
        String organizationId = getRequestAreaId(request);
        if (StringUtils.isBlank(organizationId)) {
            return null;
        }
        return getOrganization(organizationId);
    }

    /**
     * 获取默认城市id
     */
    public static String getDefaultCityId() {
        return SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "defaultOrganizationId");
    }

    /**
     * 获取当前城市（cookie中的信息），
     * 如果当前城市没有，则返回默认城市
     */
    public static String getCurCityIdOrDefaultCityId(HttpServletRequest request) {
        String curCityId = getCurCityId(request);
        if (StringUtils.isBlank(curCityId)) {
            return getDefaultCityId();
        } else {
            return curCityId;
        }
    }

    /**
     * Returns "" rather than null when no city is stored, unlike the area readers, which return
     * null.
     */
    public static String getCurCityId(HttpServletRequest request) {
        try {
            String cookieName = "cur_org_id";
            String ids = CookieService.getCookieValueByName(request, cookieName);
            if (!StringUtils.isNotBlank(ids)) {
                return "";
            } else {
                // A value ",9" splits to ["", "9"], so a cookie holding only an area yields an
                // empty city id here.
                String[] ogIds = ids.split(",");
                if (!StringUtils.isNotBlank(ogIds[0])) {
                    return "";
                } else {
                    return ogIds[0];
                }
            }
        } catch (Exception e) {
            // Failures are printed and reported as an empty string, matching the no-city case.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 设置当前订购的城市
     */
    public static void setCurCityId(String cityId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (StringUtils.isBlank(cityId)) {
            return;
        }

        String value = calcCookieValue(request, cityId, VALUE_TYPE_CITY);
        if (StringUtils.isBlank(value)) {
            return;
        }

        String cookieName = "cur_org_id";
        // 180 days in seconds: 180 * 86400 = 15552000.
        int maxAge = 180 * 24 * 60 * 60;
        // Overwrites the whole cookie; value already carries the stored area, so it is kept.
        CookieService.addCookie(cookieName, value, maxAge, response);
    }

    public static String getCurAreaId(HttpServletRequest request) {
        try {
            // Reads the attribute named "request_ogId"; getRequestAreaId reads "request_ogid", and
            // attribute names are case-sensitive.
            String request_ogId = (String) request.getAttribute("request_ogId");
            if (!StringUtils.isNotBlank(request_ogId)) {
                return null;
            } else {
                return request_ogId;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * 获取当前订购区域 ，如果不存在，返回null
     */
    public static String getRequestAreaId(HttpServletRequest request) {
        try {
            String request_ogId = (String) request.getAttribute("request_ogid");
            if (!StringUtils.isNotBlank(request_ogId)) {
                return null;
            } else {
                return request_ogId;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * 获取cookie中的当前区域 ，如果不存在，返回null
     */
    public static String getCookieAreaId(HttpServletRequest request) {
        try {
            String cookieName = "cur_org_id";
            String ids = CookieService.getCookieValueByName(request, cookieName);
            if (!StringUtils.isNotBlank(ids)) {
                return null;
            } else {
                String[] ogIds = ids.split(",");
                // Trailing empty strings are dropped by split, so "12," yields just ["12"]; this
                // length check keeps index 1 in bounds.
                if (ogIds.length <= 1) {
                    return null;
                } else {
                    if (!StringUtils.isNotBlank(ogIds[1])) {
                        return null;
                    } else {
                        return ogIds[1];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 设置当前配送区域
     */
    public static void setCurAreaId(String areaId, HttpServletRequest request, HttpServletResponse response) {
        try {
            if (StringUtils.isBlank(areaId)) {
                return;
            }

            // Unlike setCurCityId, failures here, including from the cookie write, are printed and
            // swallowed.
            String value = calcCookieValue(request, areaId, VALUE_TYPE_AREA);
            if (StringUtils.isBlank(value)) {
                return;
            }

            String cookieName = "cur_org_id";
            int maxAge = 180 * 24 * 60 * 60;
            CookieService.addCookie(cookieName, value, maxAge, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算当前城市和区域的值
     */
    private static String calcCookieValue(HttpServletRequest request, String objId, String type) {
        // Starts empty so that an exception while reading the cookie returns "", which both
        // setters treat as nothing to write.
        String result = "";
        try {
            String cookieName = "cur_org_id";
            String ids = CookieService.getCookieValueByName(request, cookieName);
            // For example, with cookie "12,7", setting area 8 gives "12,8" and setting city 3
            // gives "3,7"; with no cookie they give ",8" and "3,".
            if (type.equals(VALUE_TYPE_AREA)) {
                if (StringUtils.isBlank(ids)) {
                    // 没有值就直接拼上
                    result = "," + objId;
                } else {
                    // 有之前的值
                    String[] ogIds = ids.split(",");
                    // Only the city part survives; any old area after the comma is replaced by
                    // objId.
                    if (StringUtils.isBlank(ogIds[0])) {
                        // 值为空直接拼上
                        result = "," + objId;
                    } else {
                        // 前面有值拼上前面的值
                        result = ogIds[0] + "," + objId;
                    }
                }
            } else {
                if (StringUtils.isBlank(ids)) {
                    result = objId + ",";
                } else {
                    String[] ogIds = ids.split(",");
                    // Checks the length because split drops a trailing empty area, as in "12,".
                    if (ogIds.length > 1 && StringUtils.isNotBlank(ogIds[1])) {
                        result = objId + "," + ogIds[1];
                    } else {
                        result = objId + ",";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取指定组织下的所有下属组织
     */
    public static List<JSONObject> getAllOrganizationChildren(String topOrganizationId) throws Exception {
        if (StringUtils.isBlank(topOrganizationId)) {
            // Blank ids get a fresh empty list rather than null, so callers can iterate the result
            // directly.
            return new ArrayList<JSONObject>();
        }
        return IsoneModulesEngine.organizationService.getAllOrganizationChildren(topOrganizationId);
    }
}
