package net.taltevan.isone.modules.userProfile;

import java.util.List;

import net.taltevan.isone.modules.userProfile.bean.UserHistory;

/**
 * 用户资料管理,对非数据库的一般性用户属性的读写，使用用户ID 代替datastore的KEY,用户ID全局唯一。
 *
 */
public interface IUserProfileService {
    /**
     * 设置用户属性。
     *
     * @param userId 用户ID
     * @param key    属性名
     * @param value  属性值
     * @throws Exception 可能发生任何异常
     */
    void setUserInfo(String userId, String key, String value) throws Exception;

    /**
     * 读取用户属性。
     *
     * @param userId 用户ID
     * @param key    属性名
     * @return 属性值
     * @throws Exception 可能发生任何错误
     */
    String getUserInfo(String userId, String key) throws Exception;

    /**
     * 获取用户属性的历史变化。
     *
     * @param userId 用户ID
     * @param key    属性名
     * @param from   from
     * @param number number
     * @return someUserHistory
     * @throws Exception 可能发生任何错误。
     */
    List<UserHistory> getHistoryOfType(String userId, String key, int from, int number) throws Exception;

    /**
     * 获取单个用户属性的历史变化。
     *
     * @param userId userId
     * @param from   from
     * @param number number
     * @return someUserHistory
     * @throws Exception 可能发生任何异常
     */
    List<UserHistory> getHistoryOfUser(String userId, int from, int number) throws Exception;

    /**
     * 获取全站的用户属性的历史变化。
     *
     * @param from from
     * @param number number
     * @return someUserHistory
     * @throws Exception 可能发生
     */
    List<UserHistory> getHistoryOfPlatform(int from, int number) throws Exception;

}
