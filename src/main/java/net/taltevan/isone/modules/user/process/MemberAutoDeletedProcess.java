package net.taltevan.isone.modules.user.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 
 * 用户注册时间到了多少天之内没有激活，则进行删除
 *
 */
public class MemberAutoDeletedProcess {
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "MemberAutoDeletedProcess";

    private static Log log = LogFactory.getLog(MemberAutoDeletedProcess.class);

    public static void run(String[] args) throws Exception {
        // The flag is tested and set under one lock so an overlapping call returns at once instead
        // of working the same bucket twice. The finally block clears it even when the run fails.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            String yyyyMMddHHmm = DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), "yyyyMMddHHmm");
            // The bucket key is the current minute, so a run at 09:05 reads only the entries filed
            // under that minute's yyyyMMddHHmm string.
            ISortList sList = IsoneModulesEngine.dateQueueService.getList("MemberRegisterAutoDeleted", yyyyMMddHHmm);
            if (sList == null) {
                return;
            }
            List<SortListObject> lst = sList.getRange(0, -1);
            for (SortListObject sObj : lst) {
                String userId = sObj.getObjid();
                // The entry is removed before the user is checked, so missing or active users also
                // leave the bucket. An exception ends the loop, and the entries after it stay
                // queued.
                sList.delete(sObj);
                JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
                if (jUser == null) {
                    continue;
                }
                String isEnable = jUser.optString("isEnable");
                // Only an isEnable of exactly "1" keeps the user. A missing field reads as "" and
                // the user is deleted.
                if (isEnable.equals("1")) {
                    continue;
                }
                IsoneModulesEngine.memberService.deleteUser(userId, "u_0");
            }

            System.out.println("net.taltevan.isone.modules.user.process.MemberAutoDeletedProcess is ok!");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
