/*
 * Limits how many members one IP address may register per calendar day, using one pigeon sort list
 * per day whose name ends in the "yyyyMMdd" form of the date. In that list each entry's key is the
 * IP and its objid holds the count as a decimal string. checkCanRegister both checks and records:
 * a call that returns true has already counted one registration. A blank IP, a count of five, or
 * any exception gives false.
 */
package net.taltevan.isone.modules.user.helper;

import java.sql.Timestamp;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;

/**
 * 跟会员注册相关的帮助类
 */
public class MemberRegisterHelper {

    /**
     * 获得某一天的会员注册IP地址List名称
     *
     * @param time
     * @return
     * @throws Exception
     */
    private static String getListName(long time) throws Exception {
        // Times on the same day map to the same list name, so counts restart with each new day's
        // list.
        String yyyymmdd = DateUtil.getStringDate(new Timestamp(time), "yyyyMMdd");
        String name = "OneIPOneDayRegisteredMembers_" + yyyymmdd;
        return name;
    }

    /**
     * 获得某一天的会员注册IP地址List
     *
     * @param time
     * @return
     * @throws Exception
     */
    public static ISortList getList(long time) throws Exception {
        String listName = getListName(time);
        if (listName == null) {
            return null;
        }
        ISortList sortList = StaticPigeonEngine.pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * 判断某个IP地址是否可以注册会员
     * 规则:一个ip一天内可以注册多个用户,但不能超过五个
     *
     * @param ip
     * @return
     */
    public static boolean checkCanRegister(String ip) {
        try {
            if (StringUtils.isBlank(ip)) {
                return false;
            }

            long current = System.currentTimeMillis();
            ISortList isList = getList(current);

            SortListObject soObj = isList.getSortListObject(ip);
            if (soObj == null) {
                soObj = new SortListObject();
                soObj.setKey(ip);
                soObj.setObjid("1");
                isList.add(soObj);
                return true;
            }
            // A non-numeric stored count throws here and ends in the catch below, so the IP is
            // refused.
            int count = Integer.parseInt(soObj.getObjid());
            // Traced: the first call stores "1", and calls two to five raise it to 2 through 5.
            // The sixth call finds 5 and is refused, so five registrations per IP per day are
            // allowed.
            if (count >= 5) {
                return false;
            }
            // The stored entry is replaced by deleting it and adding it back with the new count.
            isList.delete(soObj);
            count++;
            soObj.setObjid(String.valueOf(count));
            isList.add(soObj);
            return true;

        } catch (Exception e) {
            // Failures are only printed, and control falls through to return false.
            e.printStackTrace();
        }
        return false;
    }
}
