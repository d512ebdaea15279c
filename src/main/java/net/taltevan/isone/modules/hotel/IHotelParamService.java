/*
 * Contract for parameter lists kept per column id, with the three column-id constants naming those
 * columns. Params can be added, reordered, listed, updated and deleted.
 */
package net.taltevan.isone.modules.hotel;

import java.util.List;

import org.json.JSONObject;

public interface IHotelParamService {
  public static final String PARAM_COLUMN_ID_HOTELTYOE = "c_h_1001";
  public static final String PARAM_COLUMN_ID_HOTELLEVEL = "c_h_1002";
  public static final String PARAM_COLUMN_ID_ROOMTYPE = "c_h_1003";

  // 增加参数
  public void addParam(
    String columnID,
    JSONObject jParam)
    throws Exception;

  // 排序
  public void updatePos(
    String columnID,
    String paramID,
    int pos)
    throws Exception;

  // 获得参数列表
  public List<JSONObject> getParams(
    String columnID)
    throws Exception;
  /**
   * HotelUtil reads this object as a map from a param key to an entry whose name field is the
   * display name.
   */
  public JSONObject getParamsObject(
    String columnID)
    throws Exception;
  // 更新参数
  public void updateParam(
    String paramID,
    JSONObject jParam)
    throws Exception;

  // 删除参数
  public void deleteParam(
    String columnID,
    String paramID)
    throws Exception;
}
