/*
 * Deletes one entry from the stored clicked-IP JSON object: the entry for the hour exactly 24
 * hours before now. It then writes the whole object back through the service. A static flag,
 * checked and set under a lock, makes an overlapping call return at once.
 */
package net.taltevan.isone.modules.keyctgradv.process;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class KCARemoveClickedIPsProcess {
    public static boolean isRunning = false;
    /**
     * Same literal as KeyCtgrAdvProcess.LOCK_KEY, so both classes lock one interned String while
     * keeping separate isRunning flags.
     */
    public static final String LOCK_KEY = "KeyCtgrAdvProcess";
    private static Log log = LogFactory.getLog(KeyCtgrAdvProcess.class);

    public static void run(String[] args) throws Exception {

        synchronized (LOCK_KEY) {
            //先检查这一进程是否正在运行从而判断是否退出
            if (KCARemoveClickedIPsProcess.isRunning) {
                return;
            }
            KCARemoveClickedIPsProcess.isRunning = true;
        }

        try{

            JSONObject clickedIPsJ = new JSONObject();
            String clickedIPsObjStr = IsoneModulesEngine.keyCtgrAdvService.getKCAClickedIPsObject();
            if(StringUtils.isNotEmpty(clickedIPsObjStr) || StringUtils.isNotBlank(clickedIPsObjStr)){
                clickedIPsJ = new JSONObject(clickedIPsObjStr);
            }
            SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHH");
            Date date = new Date();
            //删除24小时前那一小时的点击IP记录
            long dateTimeMil = date.getTime() - (1000L * 60 * 60 * 24);
            date.setTime(dateTimeMil);
            String dateKey = sdf.format(date);

            clickedIPsJ.remove(dateKey);

            IsoneModulesEngine.keyCtgrAdvService.updateKCAClickedIPsObject(clickedIPsJ.toString());

            System.out.println("Key category advertisement remove clicked ips process succeed!");

        }catch(Exception e){
            e.printStackTrace();
            String processExceptionMsg = "Key category advertisement remove clicked ips process failed!\n" + e;
            log.error(processExceptionMsg);
        }finally {
            synchronized (LOCK_KEY) {
                KCARemoveClickedIPsProcess.isRunning = false;
            }
        }
    }
}
