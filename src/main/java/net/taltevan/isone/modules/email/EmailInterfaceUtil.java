/*
 * Reads and edits the parameter map of an email interface JSON object. Parameters live under its
 * "values" key as objects keyed by their innerName, each holding its own "values" string.
 * getInterfaceParamesValue flattens them into an innerName-to-value object, which EmailFactory
 * passes to ISendEmail.initInterfaceParams.
 */
package net.taltevan.isone.modules.email;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class EmailInterfaceUtil {

    public static JSONObject getParameters(JSONObject jSmsInterface) throws Exception {
        if( jSmsInterface == null )
            return null;
        return jSmsInterface.optJSONObject("values");
    } //end metohd

    /**
     * Creates the values map on first use; a parameter with a blank innerName is not stored,
     * although the empty map has already been attached.
     */
    public static void addParameter(JSONObject jSmsInterface, JSONObject jParameter) throws Exception {
        if( jSmsInterface == null )
            return;
        JSONObject values = getParameters(jSmsInterface);
        if (values == null) {
            values =new JSONObject();
            jSmsInterface.put("values", values);
        }
        String innerName = jParameter.optString("innerName");
        if( StringUtils.isBlank(innerName) )
            return;
        //参数名称已存在时替换该项
        values.put(innerName ,jParameter );
    } //end method ;

    /**
     * Returns true only when an object was stored under innerName and has been removed.
     */
    public static boolean removeParameter(JSONObject jSmsInterface, String innerName) throws Exception {
        if( jSmsInterface == null )
            return false;
        JSONObject values =  getParameters(jSmsInterface);
        if (values == null)
            return false;
        JSONObject   jParameter = values.optJSONObject(innerName);
        if(jParameter == null)
            return false ;
        values.remove(innerName);
        return true ;
    } //end method

    public static List<JSONObject>  getInterfaceParameters(JSONObject  jSmsInterface) throws  Exception{
        List<JSONObject>  result = new Vector<JSONObject>() ;
        if(jSmsInterface == null)
            return  result ;
        JSONObject values = getParameters(jSmsInterface);
        if(values == null)
            return result;
        Map ms = values.getObjectMap();
        Iterator it = ms.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry  entry = (Map.Entry)it.next();
            // Each stored value is cast to JSONObject, so an entry that is not an object throws
            // ClassCastException; list order follows the map's iteration order.
            JSONObject value = (JSONObject)entry.getValue();
            if(value == null)
                continue;
            result.add(value);
        } //end while
        return result;
    } //end method

    public  static JSONObject getInterfaceParamesValue(JSONObject  jSmsInterface) throws  Exception{
        List<JSONObject>  jparams = getInterfaceParameters(jSmsInterface);
        JSONObject  jobj = new JSONObject();
        for(JSONObject jparam : jparams){
            // A parameter without "values" maps to an empty string.
            String key = jparam.optString("innerName") ;
            String values = jparam.optString("values");
            jobj.put(key,values);
        }
        return jobj;
    }
}//end class
