/*
 * Holds one process-wide ISendEmail, chosen by scanning the stored email interfaces;
 * initEmailInterface must run before getEmailService returns anything but null.
 */
package net.taltevan.isone.modules.email;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class EmailFactory {
   static  ISendEmail  service = null ;

   public static  void  initEmailInterface() throws  Exception{
       ISortList isLists = IsoneModulesEngine.emailService.getEmailInterfacePigeonList();
       List<SortListObject> lst = isLists.getRange(0 ,- 1);
       for(SortListObject  sobj : lst){
           String  interfaceId = sobj.getObjid();
           JSONObject  jObj = IsoneModulesEngine.emailService.getEmailInterface(interfaceId);
           String   isApp = jObj.optString("isApp");
           // Only entries with isApp 1 are loaded, and a non-numeric isApp makes parseInt throw
           // and ends the scan. When several entries qualify, the last one in list order becomes
           // the service.
           if(StringUtils.isNotBlank(isApp) && Integer.parseInt(isApp) == 1){   //说明是应用的接口
               String   interfaceApi = jObj.optString("interfaceAPI");
               if(StringUtils.isNotBlank(interfaceApi)){
                   // interfaceAPI names a class that implements ISendEmail and has a no-argument
                   // constructor.
                   Class t = Class.forName(interfaceApi.trim());
                   ISendEmail newService = (ISendEmail) t.newInstance();
                   JSONObject jparams = EmailInterfaceUtil.getInterfaceParamesValue(jObj);
                   // "service" is only replaced once the new instance has been
                   // initialised.
                   newService.initInterfaceParams(jparams);
                   service = newService;
               }
           }
       }
   }


    public  static   ISendEmail  getEmailService(){
        return service;
    }


}
