/*
 * Keeps per-user card lists and per-type user lists as named sorted lists in the pigeon engine,
 * and turns batches of stored object contents into JSON. List names are a fixed prefix plus the
 * given id, fetched from the engine's list factory with true as the second argument. Each method
 * reaches the engine through the pigeon field, so a subclass must assign it first.
 */
package net.taltevan.thirdinterface.user;

import java.util.List;
import java.util.Vector;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public abstract class AbstractThirdUserService {

    /**
     * Has no initializer here, so list and content calls fail until a subclass assigns it.
     */
    protected IPigeonEngine pigeon;

    public abstract void setPigeon(IPigeonEngine pigeon);

    /**
     * 向用户中的卡列表中添加卡
     *
     * @param userId      user id
     * @param thirdUserId third user id
     * @throws Exception SystemException
     */
    public void addToUserCardList(String userId, String thirdUserId) throws Exception {
        // The same thirdUserId is both object id and key, which is why checkIsExist passes it
        // twice.
        SortListObject sobj = new SortListObject();
        sobj.setObjid(thirdUserId);
        sobj.setKey(thirdUserId);
        getUserCardList(userId).add(sobj);
    }

    /**
     * 判断卡是否存在
     *
     * @param userId user id
     * @throws Exception SystemException
     */
    public boolean checkIsExist(String userId, String thirdUserId) throws Exception {
        ISortList iSortList = getUserCardList(userId);
        return iSortList.isExists(thirdUserId, thirdUserId);
    }

    /**
     * 用户中的卡列表
     *
     * @param userId user id
     * @throws Exception SystemException
     */
    public ISortList getUserCardList(String userId) throws Exception {
        // For example, userId "42" gives the list name "thirdUserCardList_42".
        String listName = "thirdUserCardList_" + userId;
        return pigeon.getListFactory().getList(listName, true);
    }


    public ISortList thirdUserList(String type) throws Exception {
        String listName = "thirdUserList_" + type;
        return pigeon.getListFactory().getList(listName, true);
    }

    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        // An empty id list returns an empty result without calling the engine.
        if (ids.size() == 0) {
            return result;
        }

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);

        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull, each blank content adds a null placeholder; otherwise it is
                // dropped, so the result can be shorter than ids.
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            // Non-blank content must be JSON object text, or the JSONObject constructor throws.
            result.add(new JSONObject(s));
        }

        return result;
    }
}
