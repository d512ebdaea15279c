/*
 * Helpers for export jobs: dated storage paths, the web address for download links, and loading
 * records in a given id order. getRealUploadPath and getRelativePath build a disk path and a URL
 * for the same upload folder, each ending with a year/month/day part from getYMDFilePath or
 * getYMDURLPath. getListData and getIdListData turn SortListObject lists into ids.
 * getListDataByIds fetches the stored JSON text for those ids in one call and parses it.
 */
package net.taltevan.isone.modules.user.export;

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

/**
 * 表格数据导出工具类
 */
public abstract class ExportUtil {

    public static String getStrDate(Date time) {
        // Any formatting exception is swallowed and yields the empty string.
        String s = "";
        try {
            s = FastDateFormat.getInstance(
                    "yyyyMMdd").format(time);
        } catch (Exception e) {
        }
        return s;
    }

    public static String getStrDate(long time) {
        String s = "";
        try {
            s = FastDateFormat.getInstance(
                    "yyyyMMdd").format(time);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * 系统磁盘上上传文件的路径
     *
     * @param request
     * @return
     * @throws Exception
     */
    public static String getRealUploadPath(HttpServletRequest request, String uploadPath) throws Exception {
        String path = null;
        // A blank uploadPath falls back to the web app's "/upload/" folder. The servlet context
        // maps either choice to a real disk path, and the dated folder is appended with the
        // platform separator.
        if (StringUtils.isBlank(uploadPath)) {
            path = request.getSession().getServletContext()
                    .getRealPath("/upload/");
        } else {
            path = request.getSession().getServletContext().getRealPath(uploadPath);
        }
        StringBuffer filePath = new StringBuffer();
        filePath.append(path);
        filePath.append(getYMDFilePath());
        return filePath.toString();
    }

    /**
     * 客户端访问文件的路径
     *
     * @param request
     * @return
     * @throws Exception
     */
    public static String getRelativePath(HttpServletRequest request, String uploadPath) throws Exception {
        String path = null;
        //资源路径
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
     * 文件路径操作系统磁盘上的路径
     *
     * @return
     * @throws Exception
     */
    public static String getYMDFilePath() throws Exception {
        // Each call reads the current clock on its own, so a path and a URL built by separate
        // calls share a day only if both calls fall on that day.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 获得时间
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer filePath = new StringBuffer();
        filePath.append(File.separator);
        filePath.append(year);
        filePath.append(File.separator);
        // 月份<=9的，加0
        filePath.append(month > 9 ? month : "0" + month);
        filePath.append(File.separator);
        filePath.append(day);
        filePath.append(File.separator);
        return filePath.toString();
    }

    /**
     * 获取相对访问路径的年月日部分
     * @return
     * @throws Exception
     */
    public static String getYMDURLPath () throws Exception {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 获得时间
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer filePath = new StringBuffer();
        //路径分割符
        filePath.append("/");
        filePath.append(year);
        filePath.append("/");
        // 月份<=9的，加0
        filePath.append(month > 9 ? month : "0" + month);
        filePath.append("/");
        filePath.append(day);
        filePath.append("/");
        return filePath.toString();
    }

    /**
     * 商户Web访问地址
     * @return
     */
    public static String getWebURL() {
        // The default is used only when the system argument is absent or the lookup throws. An
        // argument without a "value" field yields an empty string through optString.
        String webURL = "http://127.0.0.1/" ;
        try {
            JSONObject webUrl = SysArgumentFunction.getSysArgument(
                    "head_merchant",
                    "col_sysargument",
                    "webUrl");
            if (webUrl != null) {
                webURL = webUrl.optString("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return webURL ;
    }

    /**
     * 通过排序好的ID列表，获取JSONObject对象列表
     * 结果跟ID列表的顺序相同
     *
     * @param sortList   对象元素ID列表，为空时返回空列表
     * @param keepNull 如果有对象没有找到，
     *                     true：仍然会保留同样的大小,对应的位置添加null,
     *                     false,不保留元素，即结果的大小会小于ID列表的大小
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // Ids are collected in list order, so the result follows the SortListObject order.
        if(sortList == null || sortList.size() == 0) {
            return new Vector<JSONObject>() ;
        }
        List<String> objIds = new Vector<String>() ;
        for(SortListObject sobj : sortList) {
            String objId = sobj.getObjid() ;
            objIds.add(objId) ;
        }
        return getListDataByIds(objIds, keepNull) ;
    }

    /**
     * 通过排序好的ID列表，获取JSONObject对象列表
     * 结果跟ID列表的顺序相同
     *
     * @param ids   对象元素ID列表，为空时返回空列表
     * @param keepNull 如果有对象没有找到，
     *                     true：仍然会保留同样的大小,对应的位置添加null,
     *                     false,不保留元素，即结果的大小会小于ID列表的大小
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>() ;
        if(ids == null || ids.size() == 0) {
            return result ;
        }
        // Results are read as one entry per id in the same order, with a blank entry marking a
        // missing object. Example: ids a, b, c with b missing give A, null, C when keepNull is
        // true and A, C when it is false. Non-blank text that is not valid JSON makes the
        // JSONObject constructor throw out of this method.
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
        return result ;
    }

    /**
     * 取得排序好的ID列表
     *
     * @param sortList
     * @return
     * @throws Exception
     */
    public static List<String> getIdListData(List<SortListObject> sortList) throws Exception {
        if(sortList == null || sortList.size() == 0) {
            return new Vector<String>() ;
        }
        List<String> objIds = new Vector<String>() ;
        for(SortListObject sobj : sortList) {
            // Null entries are skipped, so the result can be shorter than sortList.
            if(sobj == null) continue;
            String objId = sobj.getObjid() ;
            objIds.add(objId) ;
        }
        return objIds ;
    }



}
