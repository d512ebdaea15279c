/*
 * Stores string properties per user in the pigeon engine and records each change. setUserInfo
 * saves the current value under a key built from the user id and the MD5 of the property name. It
 * then saves a UserHistory object and adds its id to three sorted lists: per user and property,
 * per user, and platform-wide. getUserInfo reads the value back through the same key, and the
 * history getters page through one of those lists. pigeon must be set through setPigeon before any
 * call.
 */
package net.taltevan.isone.modules.userProfile.impl;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Pattern;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.userProfile.IUserProfileService;
import net.taltevan.isone.modules.userProfile.bean.UserHistory;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.codec.digest.DigestUtils;

public class NormalUserProfileService implements IUserProfileService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * matches() needs the whole string to fit, so "u_12" passes while "u_12a", "u_" and "12" fail.
     */
    static Pattern p = Pattern.compile("u_(\\d)+");

    private boolean isValidUserId(String uid) {
        return p.matcher(uid).matches();
    }

    ISortList getHistoryListOfType(String userId, String key) throws Exception {
        // The property name is hashed the same way as in getUserInfoKey, giving a 32-character hex
        // suffix whatever characters the key contains.
        String md5 = DigestUtils.md5Hex(key.getBytes("utf-8"));
        return pigeon.getListFactory().getList("uhistory_" + userId + "_" + md5, true);
    }

    ISortList getHistoryListOfUser(String userId) throws Exception {
        return pigeon.getListFactory().getList("uhistory_" + userId, true);
    }

    String getUserInfoKey(final String userId, final String key) throws UnsupportedEncodingException {
        String md5 = DigestUtils.md5Hex(key.getBytes("utf-8"));
        return "uinfo_" + userId + "_" + md5;
    }

    ISortList getPlatformHistList() throws Exception {
        return pigeon.getListFactory().getList("uhists", true);
    }

    public void setUserInfo(String userId, String key, String value) throws Exception {
        UserHistory history = new UserHistory();
        // Only writes check the user id; getUserInfo and the history getters accept any id.
        if (!isValidUserId(userId)) {
            throw new Exception("invalid userId :" + userId);
        }
        // saveContent replaces the current value for this user and key before the history record
        // is written.
        pigeon.getFlexObjectFactory().saveContent(getUserInfoKey(userId, key), value);

        // The history id is the "uhistId_" prefix plus a value from the pigeon id generator.
        history.setId("uhistId_" + pigeon.getIdGenerator().getId("uhistId_"));
        history.setUserId(userId);
        history.setKey(key);
        history.setValue(value);
        history.setWhen(System.currentTimeMillis());

        pigeon.getFlexObjectFactory().addContent(history.getId(), Util.beanToJson(history));

        // The same entry, with the history id as both of its fields, goes into all three lists, so
        // each history query finds the same record.
        SortListObject sobj = new SortListObject(history.getId(), history.getId());
        getHistoryListOfType(userId, key).add(sobj);
        getHistoryListOfUser(userId).add(sobj);
        getPlatformHistList().add(sobj);
    }

    public String getUserInfo(String userId, String key) throws Exception {
        String value = pigeon.getFlexObjectFactory().getContent(getUserInfoKey(userId, key));
        return value;
    }

    public List<UserHistory> getHistoryOfType(String userId, String key, int from, int number) throws Exception {
        // from and number select a window of list entries, and Util.getObjects loads each id
        // through the flex object factory as a UserHistory.
        return Util.getObjects(getHistoryListOfType(userId, key), from, number, UserHistory.class, pigeon.getFlexObjectFactory());
    }

    public List<UserHistory> getHistoryOfUser(String userId, int from, int number) throws Exception {
        return Util.getObjects(getHistoryListOfUser(userId), from, number, UserHistory.class, pigeon.getFlexObjectFactory());
    }

    public List<UserHistory> getHistoryOfPlatform(int from, int number) throws Exception {
        return Util.getObjects(getPlatformHistList(), from, number, UserHistory.class, pigeon.getFlexObjectFactory());
    }

}
