/*
 * Reads system arguments whose content is a JSON string fetched by name from the
 * StaticPigeonEngine flex object factory, and takes that JSON's "value" field. The boolean reader
 * falls back to false and the string reader falls back to "0" when the content is blank or when
 * lookup or parsing throws; in that case the stack trace is printed. Only the string reader is
 * reachable from outside, through getListMovieType.
 */
package net.taltevan.isone.modules.movie;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MovieSysArgumentUtil {
    /**
     * The argument name passed to the flex object factory, including its leading underscore.
     */
    public static final String ListMovieType = "_ListMovieType"; //电影列表是否按电影类型分栏目，
    

    /**
     * 获得系统参数的值 Boolean类型的
     * @param argumentName 系统参数名称
     * @return
     */
    private static boolean getSysArgumentValue(String argumentName){
        // Stays false when the content is blank or any step below throws.
        boolean result = Boolean.FALSE;
        try{
            String content = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(argumentName);
            if(StringUtils.isNotBlank(content)){
                JSONObject argObj = new JSONObject(content);
                // optBoolean also gives false when "value" is absent or cannot be read as a
                // boolean.
                boolean value = argObj.optBoolean("value");
                result = value;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获得系统参数的值 字符创类型的数字
     * @param argumentName 系统参数名称
     * @return
     */
    private static String getSysArgumentValueStr(String argumentName){
        String result = "0";
        try{
            String content = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(argumentName);
            if(StringUtils.isNotBlank(content)){
                JSONObject argObj = new JSONObject(content);
                // optString gives an empty string, not "0", when "value" is absent, so the "0"
                // fallback only covers blank content and exceptions.
                String value = argObj.optString("value");
                result = value;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    public static String getListMovieType(){
        // Returns "0" unless the _ListMovieType argument holds a non-blank JSON body.
        return getSysArgumentValueStr(ListMovieType);
    }

}
