package net.taltevan.isone.modules.user.export;

import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.user.export.bean.ExportType;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.json.JSONObject;

/**
 * 导出文件记录
 */
public interface IExportFileResultService {

    /**
     * 已完成
     */
    public static final String FINISH_SUCCESS = "2";
    /**
     * 导出失败
     */
    public static final String FINISH_FAILURE = "0";
    /**
     * 正在导出状态
     */
    public static final String FINISH_DOING = "1";
    /**
     * 暂停状态
     */
    public static final String FINISH_STOP = "4";

    /**
     * @return pigeonEngine
     * @throws Exception
     */
    public IPigeonEngine getPigeon() throws Exception;

    /**
     * 新增导出记录
     *
     * @param doc      记录
     * @param userId   操作人
     * @param fileName 文件名
     * @return
     * @throws Exception
     */
    public String addExport(JSONObject doc, ExportType exportType, String userId, String fileName) throws Exception;

    /**
     * 获取导出记录
     *
     * @param exportId
     * @return
     * @throws Exception
     */
    public JSONObject getExport(String exportId) throws Exception;



    /**
     * 保存导出记录
     *
     * @param doc
     * @param userId
     * @return
     * @throws Exception
     */
    public boolean saveExport(JSONObject doc, String userId) throws Exception;

    /**
     * 获取导出列表
     *
     * @param exportType
     * @param cursor
     * @param size
     * @return
     * @throws Exception
     */
    public List<JSONObject> getAllExports(ExportType exportType, int cursor, int size) throws Exception;

    /**
     *获取所有导出数量
     *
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
     * 根据导出时间获取user导出数量
     *
     * @param userId
     * @param searchTime 查询时间
     * @return
     * @throws Exception
     */
    public long getExportSizeByTime(String userId, Date searchTime, ExportType exportType) throws Exception;




}
