/*
 * Helpers for export files: yyyyMMdd date strings, upload locations under a year/month/day folder
 * given as a server path or a web URL, and loading of stored JSON objects for the ids in a sort
 * list. The date folder comes from the current time on each call, so a path and a URL built on
 * either side of midnight can differ.
 */
package net.taltevan.isone.modules.card.export;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.json.JSONObject;

public abstract class ExportUtil {

    /**
     * Any formatting exception yields an empty string instead of propagating.
     */
    public static String getStrDate(Date time) {
        String s = "";
        try {
            s = FastDateFormat.getInstance("yyyyMMdd").format(time);
        } catch (Exception ex) {
        }

        return s;
    }

    /**
     * Same as the Date version, but takes epoch milliseconds.
     */
    public static String getStrDate(long time) {
        String s = "";
        try {
            s = FastDateFormat.getInstance("yyyyMMdd").format(time);
        } catch (Exception ex) {
        }

        return s;
    }

    public static String getRealUploadPath(HttpServletRequest request, String uploadPath) throws Exception {
        String path = null;
        if (StringUtils.isBlank(uploadPath)) {
            // Without an upload path, the webapp's /upload/ folder is used. The result is the
            // container's real path, with the date folder appended.
            path = request.getSession().getServletContext().getRealPath("/upload/");
        } else {
            path = request.getSession().getServletContext().getRealPath(uploadPath);
        }

        StringBuffer filePath = new StringBuffer();
        filePath.append(path);
        filePath.append(getYMDFilePath());

        return filePath.toString();
    }

    public static String getRelativePath(HttpServletRequest request, String uploadPath) throws Exception {
        String path = null;
        if (StringUtils.isBlank(uploadPath)) {
            path = "/upload";
        } else {
            path = uploadPath;
        }

        StringBuffer filePath = new StringBuffer();
        // Joins the web address, the upload path and the date folder with forward slashes, which
        // gives a URL rather than a file path.
        filePath.append(getWebURL());
        filePath.append(path);
        filePath.append(getYMDURLPath());

        return filePath.toString();
    }

    /**
     * 获取年月日的文件路径
     *
     * @throws Exception
     */
    public static String getYMDFilePath() throws Exception {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = (calendar.get(Calendar.MONTH) + 1);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        StringBuffer filePath = new StringBuffer();
        filePath.append(File.separator);
        filePath.append(year);
        filePath.append(File.separator);
        // Only the month is zero padded: month 3 gives "03" while day 5 stays "5". The URL form
        // uses the same layout.
        filePath.append((month > 9) ? month : ("0" + month));
        filePath.append(File.separator);
        filePath.append(day);
        filePath.append(File.separator);

        return filePath.toString();
    }

    /**
     * 获取年月日的URL路径
     *
     * @throws Exception
     */
    public static String getYMDURLPath() throws Exception {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = (calendar.get(Calendar.MONTH) + 1);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        StringBuffer filePath = new StringBuffer();
        filePath.append("/");
        filePath.append(year);
        filePath.append("/");
        filePath.append((month > 9) ? month : ("0" + month));
        filePath.append("/");
        filePath.append(day);
        filePath.append("/");

        return filePath.toString();
    }

    /**
     * 获取服务器的地址
     */
    public static String getWebURL() {
        // Fallback used when the webUrl system argument is missing or its lookup throws. An
        // existing argument's value replaces it as is.
        String webURL = "http://127.0.0.1/";
        //从系统参数获取网站地址
        try {
            JSONObject webUrl = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "webUrl");
            if (webUrl != null) {
                webURL = webUrl.optString("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return webURL;
    }

    /**
     * 根据排序列表获取对象数据列表
     *
     * @param sortList
     * @throws Exception
     */
    public static List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // As in getIdListData, null entries in sortList are skipped.
        if (sortList == null || sortList.size() == 0) {
            // Returns a new, empty Vector for null or empty input.
            return new Vector<JSONObject>();
        }

        List<String> objIds = new Vector<String>();

        // Ids keep the order of sortList.
        for (SortListObject sobj : sortList) {
            if (sobj == null) continue;

            String objId = sobj.getObjid();
            objIds.add(objId);
        }

        return getListDataByIds(objIds, keepNull);
    }

    /**
     * 根据ID列表获取数据
     *
     * @param ids
     * @throws Exception
     */
    public static List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids == null || ids.size() == 0) {
            return result;
        }

        // Loads the contents for all the ids in one call.
        List<String> lists = IsoneOrderEngine.exportService.getPigeon().getFlexObjectFactory().getContents(ids);

        JSONObject jObj = null;
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull, each blank content becomes a null entry, keeping positions
                // aligned with the contents list. Otherwise blanks are dropped and the result can
                // be shorter.
                if (keepNull) { //保留空值
                    result.add(null);
                }
            } else {
                jObj = new JSONObject(s);
                result.add(jObj);
            }
        }

        return result;
    }

    /**
     * Extracts the ids the same way getListData does, without loading any objects, and keeps the
     * order of sortList.
     */
    public static List<String> getIdListData(List<SortListObject> sortList) throws Exception {
        if (sortList == null || sortList.size() == 0) {
            return new Vector<String>();
        }

        List<String> objIds = new Vector<String>();
        for (SortListObject sobj : sortList) {
            if ( sobj == null ) continue;

            String objId = sobj.getObjid();
            objIds.add(objId);
        }

        return objIds;
    }

}
