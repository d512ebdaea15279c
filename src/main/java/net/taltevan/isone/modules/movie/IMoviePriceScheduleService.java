/*
 * Declares the service for each merchant's custom discount price schedules (满减排期). Schedules are
 * added, read, updated, deleted and listed as records. Time groups, defaults, holidays and the
 * price scale are saved whole and read back, in the update style the section comment names. The
 * price scale read back holds the backed-up original prices.
 */
package net.taltevan.isone.modules.movie;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 《自定义满减排期》
 */
public interface IMoviePriceScheduleService {

    public String addPriceSchedule(JSONObject jPriceSchedule, String merchantId, String listId, String userId) throws Exception;

    public JSONObject getPriceSchedule(String scheduleId) throws Exception;

    public void deletePriceSchedule(String scheduleId, String merchantId, String userId) throws Exception;

    public void updatePriceSchedule(JSONObject jPriceSchedule, String userId) throws Exception;

    public ISortList getList(String columnId, String merchantId) throws Exception;

    //-----------------------------------以下为更新式方法-----------

    //自定义时段
    public JSONObject getTimeGroup(String moviePriceTimeGroupId) throws Exception;

    public void saveTimeGroup(JSONObject jTimeGroupPrices, String merchantId) throws Exception;
    //默认值（除时间段、排期的其它）

    public void saveDefaultValue(String columnId, String value) throws Exception;

    public String getDefaultValue(String columnId) throws Exception;

    //假日
    public void saveHoliday(JSONObject jHoliday, String merchantId) throws Exception;

    public JSONObject getHoliday(String merchantId) throws Exception;

    public void saveMoviePriceScale(JSONObject jSaveMoviePriceScale, String merchantId, String listId) throws Exception;

    /**
     * @return 返回备份的原始价格
     */
    public JSONObject getMoviePriceScale(String merchantId) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> list, boolean isSimple) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> listId, boolean isSimple) throws Exception;
}
