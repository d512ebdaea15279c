package net.taltevan.isone.openapi.app.tools;

import org.apache.commons.lang.StringUtils;

/**
 * 请求参数判断工具
 */
public class RequestParamsUtil {

    /**
     * 判断数值是否正确
     *
     * @param page 传入的参数
     * @param min  最小值
     * @param max  最大值
     * @return true:符合规则
     * @throws Exception
     */
    public static boolean checkNumber(String page, int min, int max) throws Exception {
        if (StringUtils.isBlank(page)) {
            return false;
        }

        int intPage = 0;

        try {
            intPage = Integer.parseInt(page);
        } catch (NumberFormatException e) {
            return false;
        }
        if (intPage < min || intPage > max) {
            return false;
        }
        return true;
    }

    /**
     * 判断数值是否正确
     *
     * @param page     传入的参数
     * @param min      最小值
     * @param max      最大值
     * @param enableGetAll true:开启通配，不限制最大值
     * @return true:符合规则
     * @throws Exception
     */
    public static boolean checkNumber(String page, int min, int max, boolean enableGetAll) throws Exception {
        if (StringUtils.isBlank(page)) {
            return false;
        }

        int intPage = 0;

        try {
            intPage = Integer.parseInt(page);
        } catch (NumberFormatException e) {
            return false;
        }
        if (intPage < min ) {
            return false;
        }

        if (enableGetAll) return true;
        if (intPage > max) {
            return false;
        }

        return true;
    }
}
