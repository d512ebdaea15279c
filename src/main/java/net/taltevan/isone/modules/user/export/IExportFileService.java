package net.taltevan.isone.modules.user.export;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.lucene.search.user.UserSearchArgs;
import net.taltevan.isone.modules.user.export.bean.ExportFileType;
import net.taltevan.isone.modules.user.export.bean.ExportType;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 导出接口
 */
public interface IExportFileService {


    /**
     * @return pigeonEngine
     * @throws Exception
     */
    public IPigeonEngine getPigeon() throws Exception;

    /**
     * 导出用户(高级搜索)
     *
     * @param request
     * @param loginUserId  当前登录用户
     * @param searchArgs   搜索参数
     * @param exportType   导出类型
     * @param exportFileType 导出文件类型
     * @param fileName     文件名
     * @param description  描述
     * @param titles       导出列
     * @return
     * @throws Exception
     */
    public String addExport(HttpServletRequest request, String loginUserId,
                            UserSearchArgs searchArgs,
                            ExportType exportType, ExportFileType exportFileType,
                            String fileName, String description,
                            JSONArray titles) throws Exception;

    /**
     * 导出用户
     *
     * @param request
     * @param loginUserId
     * @param exportType
     * @param exportFileType
     * @param fileName
     * @param description
     * @param remark
     * @param jTitles
     * @return
     * @throws Exception
     */
    public String addExport(HttpServletRequest request, String loginUserId,
                            ExportType exportType, ExportFileType exportFileType, String fileName,
                            String description, String remark, JSONArray jTitles) throws Exception;

    /**
     * 保存导出记录
     *
     * @param jExport
     * @param userId
     * @return
     * @throws Exception
     */
    public boolean saveExport(JSONObject jExport, String userId) throws Exception;

    /**
     * 获取导出记录
     *
     * @param exportId
     * @return
     * @throws Exception
     */
     public JSONObject getExport(String exportId) throws Exception;

    /**
     * 获取导出列表
     *
     * @param exportType
     * @param cursor
     * @param size
     * @return
     * @throws Exception
     */
    public List<JSONObject> getAllExports(ExportType exportType, int cursor, int size) throws Exception ;

  /**
     *获取所有导出数量
     * @param exportType
     * @return
     * @throws Exception
     */
    public long getAllExportSize(ExportType exportType) throws Exception;
    /**
     * 获取导出列表
     *
     * @param userId
     * @param cursor
     * @param size
     * @return
     * @throws Exception
     */
    public List<JSONObject> getExports(String userId, ExportType exportType, int cursor, int size) throws Exception;

    /**
     * 获取导出数量
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public long getExportSize(String userId, ExportType exportType) throws Exception;

    /**
     * 根据导出时间获取 User导出列表
     *
     * @param userId
     * @param searchTime 查询时间
     * @param cursor
     * @param size
     * @return
     * @throws Exception
     */
    public List<JSONObject> getExportsByTime(String userId, Date searchTime, ExportType exportType, int cursor, int size) throws Exception;

    /**
     * 根据导出时间获取 User导出数量
     *
     * @param userId
     * @param searchTime 查询时间
     * @return
     * @throws Exception
     */
    public long getExportSizeByTime(String userId, Date searchTime, ExportType exportType) throws Exception;


}
