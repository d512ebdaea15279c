/*
 * Contract for storing channels under a merchant and parent column, along with sorted lists of
 * their ids; NormalChannelService implements it.
 */
package net.taltevan.isone.modules.templets.channel;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IChannelService {

    public String addChannel(JSONObject jChannel, String userId, String columnId, String merchantId) throws Exception;

    public void deleteChannel(String channelId, String userId) throws Exception;

    public void updateChannel(JSONObject jsonObject, String userId, String columnId, String merchantId) throws Exception;

    public JSONObject getChannel(String channelId) throws Exception;

    public ISortList getList(String merchantId, String columnId) throws Exception;

    /**
     * In NormalChannelService, keepNull puts a null in place of each deleted entry instead of
     * dropping it.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> list, boolean keepNull) throws Exception;

}
