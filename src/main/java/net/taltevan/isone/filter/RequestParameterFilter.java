/*
 * Screens request parameters against a comma-separated keyword list from the "sqlKeywords" init
 * parameter. For each included request, it joins each parameter's non-blank values with commas and
 * tests the growing string after each value. On the first match it redirects to the "errorUrl"
 * init parameter on the same scheme, host and port. Otherwise, or when the check throws, the
 * request continues down the chain.
 */
package net.taltevan.isone.filter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 请求参数注入式攻击防黑
 */
public class RequestParameterFilter extends AbstractExcludeUrlFilter{

    Pattern pattern;
    /**
     * Both config fields are re-read from init parameters on every request and kept on the shared
     * filter instance.
     */
    String sqlKeywords;
    String errorUrl;
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

        HttpServletResponse resp = (HttpServletResponse)response;
        HttpServletRequest requ = (HttpServletRequest)request;
        //未包含
        if(!doInclude(request, response, filterChain)){
            //不需要执行任何检查
            filterChain.doFilter(request, response);
            return;
        }
        //已排除
        if(doExclude(request, response, filterChain)){
            //不需要执行任何检查
            filterChain.doFilter(request, response);
            return;
        }
        try {
            String url = requ.getRequestURL().toString();
            String uri = requ.getRequestURI();
            sqlKeywords = getInitParameter("sqlKeywords");
            errorUrl = getInitParameter("errorUrl");
            Map paramsMap = request.getParameterMap();
            Iterator it = paramsMap.entrySet().iterator();
            int paramSize = paramsMap.entrySet().size();
            if(paramSize > 0){
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    String name = pairs.getKey().toString();
                    String values[] = (String[])paramsMap.get(name);
                    String valueStr = "";
                    Boolean isPass = false;
                    for(int i=0,length=values.length;i<length;i++){
                        if(!StringUtils.isBlank(values[i])){
                            // The joined string is tested after each value, so earlier values are
                            // checked again; values ["a","b"] are tested as "a," and then "a,b".
                            valueStr = (i == length-1) ? valueStr+values[i] : valueStr+values[i]+",";
                            isPass = checkKeywords(valueStr);
                            if(!isPass){
                                url = url.substring(0, url.lastIndexOf(uri)) + errorUrl;
                                resp.sendRedirect(url);
                                return;
                            }
                        }
                    }

                }
            }

        }catch (Exception e){
            // A failure while scanning is printed and the request still goes on to the chain
            // below.
            e.printStackTrace();

        }


        //检查后的下一步处理
        filterChain.doFilter(request, response);
    }

    /**
     * Returns false when the lower-cased input contains any trimmed, non-empty keyword; the
     * keywords themselves are not lower-cased, so they only match if configured in lower case.
     * Example: sqlKeywords "select, drop" and value "DROP table" gives "drop table", which
     * contains "drop", so the result is false. No configuration or an empty input passes.
     */
    public boolean checkKeywords(String str) throws Exception {
        if (sqlKeywords == null || str.isEmpty()){
            return true;
        }

        String strCopy = new String(str);
        String lowerStr = strCopy.toLowerCase();
        Boolean isPass = true;
        String[] keyWords = sqlKeywords.split(",");

        for (String keyWord : keyWords) {
            if(!keyWord.equals("")){
                String word = keyWord.trim();
                String leadingSpaceWord = " "+word;
                String trailingSpaceWord = word+" ";
                if(lowerStr.contains(word)||lowerStr.contains(leadingSpaceWord)||lowerStr.contains(trailingSpaceWord)){
                    isPass = false;
                    break;
                }
            }
        }

        if(!isPass){
            return false;
        }
        return isPass;
    }
}
