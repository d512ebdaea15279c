/*
 * Masks sensitive words in text with "**" using regular expressions built from a newline-separated
 * word list. initPattern loads the list through the modules engine's sensitive-word service,
 * splits it into chunks of arraySize lines and compiles each chunk into one alternation pattern.
 * doFilter loads the patterns on first use and then applies each chunk's pattern in turn.
 */
package net.taltevan.isone.modules.sensitiveword;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SensitiveWordUtil {
    //用于保存关键字数据
    private static volatile String filter_str = "";
    private static volatile Map patternMap = null;
    /**
     * Number of words per compiled pattern, which caps each regular expression at this many
     * alternatives.
     */
    private static int arraySize = 2000;

    public SensitiveWordUtil() {

    }

    /**
     * 加载关键字
     *
     * @throws Exception
     */
    public static void initPattern() throws Exception {
        // The map is built first and replaces the old one only when loading succeeds. If loading
        // fails, the previous map is kept, and doFilter retries while it is null. A null JSON
        // result keeps the previous filter_str.
        Map newMap = new HashMap();
        String newFilterStr = filter_str;

        try {
            JSONObject jSensitiveWord = IsoneModulesEngine.sensitiveWordService.getSensitiveWord();
            if (jSensitiveWord != null) {
                newFilterStr = jSensitiveWord.getString("values");
            }
            String[] filter_arr = newFilterStr.split("\n");
            int size = filter_arr.length;
            // Ceiling division: 4500 lines give 2 full chunks plus 1 for the remaining 500, so 3
            // patterns.
            int num = size / arraySize;
            if (size % arraySize != 0) {
                num += 1;
            }
            for (int i = 0; i < num; i++) {
                StringBuffer patternBuf = getPatternBuf(filter_arr, i);
                // Words go into the regex unquoted, so characters such as '.', '*' or '|' inside a
                // word keep their regex meaning; a list that fails to compile lands in the catch
                // below.
                String newValue = "(" + patternBuf.toString() + ")";
                Pattern pattern = Pattern.compile(newValue);
                newMap.put(i, pattern);
            }
            filter_str = newFilterStr;
            patternMap = newMap;
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
    }

    public static StringBuffer getPatternBuf(String[] filter_arr, int num) {
        StringBuffer patternBuf = new StringBuffer("");
        // Chunk num covers lines from num*arraySize up to but not including (num+1)*arraySize,
        // clamped to the array length; blank lines are skipped and the trailing '|' is removed.
        int start = num * arraySize;
        int last = (num + 1) * arraySize;
        if (start > filter_arr.length) {
            start = filter_arr.length;
        }
        if (last > filter_arr.length) {
            last = filter_arr.length;
        }
        for (int i = start; i < last; i++) {
            if (StringUtils.isNotBlank(filter_arr[i])) {
                patternBuf.append(filter_arr[i] + "|");
            }
        }
        if (patternBuf.length() > 1) {
            patternBuf.deleteCharAt(patternBuf.length() - 1);
        }
        return patternBuf;
    }

    /**
     * 过滤关键字
     *
     * @param str
     * @return
     * @throws Exception
     */
    public static String doFilter(String str) throws Exception {
        // The volatile map is read once into a local, so one call uses a single pattern set even
        // if initPattern swaps the map meanwhile.
        Map map = patternMap;
        if (map == null) {
            initPattern();
            map = patternMap;
        }
        // An all-whitespace list would compile to the pattern "()", which matches the empty
        // string, so filtering is skipped and the input comes back unchanged; otherwise str must
        // not be null.
        if (map != null && StringUtils.isNotBlank(filter_str.replaceAll("\\s", ""))) {
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Pattern pattern = (Pattern) entry.getValue();
                Matcher m = pattern.matcher(str);
                str = m.replaceAll("**");
            }

        }

        return str;
    }
}
