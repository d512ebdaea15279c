/*
 * Helpers for export files. They format dates as yyyyMMdd strings, build dated upload directories
 * on disk and the matching web URLs, and turn sort-list entries into object ids or into JSON
 * objects read from the export service's pigeon content store. Upload locations are a base path
 * plus a year/month/day suffix taken from the current time. The disk form uses the platform
 * separator and the URL form uses forward slashes.
 */
package net.taltevan.isone.modules.order.export;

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

    public static String getStrDate(Date time) {
        String s = "";
        try {
            // Formatting errors are swallowed and leave the empty string, so callers must treat ""
            // as no date.
            s = FastDateFormat.getInstance("yyyyMMdd").format(time);
        } catch (Exception e) {

        }
        return s;
    }

    public static String getStrDate(long time) {
        String s = "";
        try {
            // Same pattern as the Date overload, applied to epoch milliseconds; errors again give
            // "".
            s = FastDateFormat.getInstance("yyyyMMdd").format(time);
        } catch (Exception e) {

        }
        return s;
    }

    /**
     * Resolves the directory through the servlet context, using /upload/ when uploadPath is blank,
     * then appends today's dated suffix from getYMDFilePath.
     */
    public static String getRealUploadPath(HttpServletRequest request, String uploadPath) throws Exception {
        String path = null;
        if (StringUtils.isBlank(uploadPath)) {
            path = request.getSession().getServletContext().getRealPath("/upload/");
        } else {
            path = request.getSession().getServletContext().getRealPath(uploadPath);
        }
        StringBuffer filePath = new StringBuffer();
        filePath.append(path);
        filePath.append(getYMDFilePath());
        return filePath.toString();
    }

    /**
     * URL counterpart of getRealUploadPath: the configured web URL, then the upload path
     * ("/upload" when blank), then the slash-separated dated suffix.
     */
    public static String getRelativePath(HttpServletRequest request, String uploadPath) throws Exception {
        String path = null;
        if (StringUtils.isBlank(uploadPath)) {
            path = "/upload";
        } else {
            path = uploadPath;
        }
        StringBuffer filePath = new StringBuffer();
        filePath.append(getWebURL());
        filePath.append(path);
        filePath.append(getYMDURLPath());
        return filePath.toString();
    }

    /**
     * Month is zero-padded but day is not: the third day of the seventh month gives separator,
     * year, separator, "07", separator, "3", separator.
     */
    public static String getYMDFilePath() throws Exception {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer filePath = new StringBuffer();
        filePath.append(File.separator);
        filePath.append(year);
        filePath.append(File.separator);
        filePath.append(month > 9 ? month : "0" + month);
        filePath.append(File.separator);
        filePath.append(day);
        filePath.append(File.separator);
        return filePath.toString();
    }

    /**
     * Same date parts and padding as getYMDFilePath, but joined with forward slashes for URLs
     * whatever the platform.
     */
    public static String getYMDURLPath() throws Exception {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer filePath = new StringBuffer();
        filePath.append("/");
        filePath.append(year);
        filePath.append("/");
        filePath.append(month > 9 ? month : "0" + month);
        filePath.append("/");
        filePath.append(day);
        filePath.append("/");
        return filePath.toString();
    }

    /**
     * Keeps the loopback default when the lookup throws or finds no argument; an argument without
     * a value yields the empty string from optString.
     */
    public static String getWebURL() {
        String webURL = "http://127.0.0.1/";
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
     * Collects the ids in list order, then delegates the content lookup to getListDataByIds.
     */
    public static List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList == null || sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = new Vector<String>();
        for (SortListObject sobj : sortList) {
            String objId = sobj.getObjid();
            objIds.add(objId);
        }
        return getListDataByIds(objIds, keepNull);
    }

    public static List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids == null || ids.size() == 0) {
            return result;
        }
        // Fetches all contents in one batch call. With keepNull true, each blank entry becomes a
        // null placeholder so positions are kept; with false, blank entries are dropped and the
        // result can be shorter.
        List<String> lists = IsoneOrderEngine.exportService.getPigeon().getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;

    }

    /**
     * Null entries are skipped, so the result can be shorter than the input; an empty or null
     * input gives an empty list.
     */
    public static List<String> getIdListData(List<SortListObject> sortList) throws Exception {
        if (sortList == null || sortList.size() == 0) {
            return new Vector<String>();
        }
        List<String> objIds = new Vector<String>();
        for (SortListObject sobj : sortList) {
            if (sobj == null) {
                continue;
            }
            String objId = sobj.getObjid();
            objIds.add(objId);
        }
        return objIds;
    }
}
