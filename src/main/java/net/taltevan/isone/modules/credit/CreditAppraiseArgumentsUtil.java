/*
 * Reads credit and appraisal settings from the system-argument store and turns day counts into
 * absolute deadlines. Every value comes through getArgumentValue, which looks up one key in the
 * credit configuration column for head_merchant and falls back to a default when the stored value
 * is blank. The effect-time getters return the current time plus the configured days in
 * milliseconds, or 0 when the setting is blank, non-numeric or not positive.
 */
package net.taltevan.isone.modules.credit;

import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;

public class CreditAppraiseArgumentsUtil {
    /**
     * This column holds every key read by this class.
     */
    public final static String ColumnId_CreditAppraiseConfig = "c_argument_creditConfig";
    
    public static String getNotPositiveCommentEffectType() {
    	return getArgumentValue("mPositiveCommentEffectType", "0");
    }
    
    public static String getPositiveCommentEffectType() {
    	return getArgumentValue("mPositiveCommentEffectType", "0");
    }
    
    /**
     * 获取好评影响积分时间
     * @return
     */
    public static long getPositiveCommentEffectTime() {
    	String value = getArgumentValue("mPositiveCommentEffectTime", "");
		if (StringUtils.isNotBlank(value)) {
			int day = 0;
			try {
				day = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
			if (day > 0) {
				// The 24L forces long arithmetic: 30 days is 2,592,000,000 ms, which would
				// overflow an int.
				long effectTime = System.currentTimeMillis() + (day * 24L * 60 * 60 * 1000);
				return effectTime;
			}
		}
		return 0;
    }
    
    public static String getModerateCommentEffectType() {
    	return getArgumentValue("mModerateCommentEffectType", "0");
    }
    
    /**
     * 获取中评-影响积分时间
     * @return
     */
    public static long getModerateCommentEffectTime() {
    	String value = getArgumentValue("mModerateCommentEffectTime", "");
		if (StringUtils.isNotBlank(value)) {
			int day = 0;
			try {
				day = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
			if (day > 0) {
				// Moderate comments get one extra day on top of the setting, so 7 configured days
				// give now plus 691,200,000 ms (8 days).
				long effectTime = System.currentTimeMillis() + (day * 24L * 60 * 60 * 1000) + (24 * 60 * 60 * 1000);
				return effectTime;
			}
		}
		return 0;
    }
    
    public static String getNegativeCommentEffectType() {
    	return getArgumentValue("mNegativeCommentEffectType", "0");
    }
    
    /**
     * 获取差评-影响积分时间
     * @return
     */
    public static long getNegativeCommentEffectTime() {
    	String value = getArgumentValue("mNegativeCommentEffectTime", "");
		if (StringUtils.isNotBlank(value)) {
			int day = 0;
			try {
				day = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
			if (day > 0) {
				// Applies the same one-day extension as the moderate case.
				long effectTime = System.currentTimeMillis() + (day * 24L * 60 * 60 * 1000) + (24 * 60 * 60 * 1000);
				return effectTime;
			}
		}
		return 0;
    }
    
    /**
     * 获取非好评影响积分时间
     * @return
     */
    public static long getNotPositiveCommentEffectTime() {
    	String value = getArgumentValue("mPositiveCommentEffectTime", "");
		if (StringUtils.isNotBlank(value)) {
			int day = 0;
			try {
				day = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
			if (day > 0) {
				// This deadline also runs one day beyond the configured count.
				long effectTime = System.currentTimeMillis() + (day * 24L * 60 * 60 * 1000) + (24 * 60 * 60 * 1000);
				return effectTime;
			}
		}
		return 0;
    }

    /**
     * 是否开启自动好评
     * @return
     */
    public static boolean isEnableAutoPositiveComment() {
    	String value = getArgumentValue("isEnableAutoPositiveComment", "");
		// Only the exact text false turns auto-positive comments off; a blank or any other value
		// leaves them on.
		if (value != null && value.equals("false")) {
			return false;
		}
		return true;
    }

    /**
     * 获取自动好评时间
     * @return
     */
    public static long getAutoPositiveCommentTime() {
    	String value = getArgumentValue("autoPositiveCommentTime", "");
		// Defaults to 3 days (now plus 259,200,000 ms) when the setting is blank or not an
		// integer; a parsed 0 or negative value is used as it stands.
		int day = 3;
		if (StringUtils.isNotBlank(value)) {
			try {
				day = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		long autoTime = System.currentTimeMillis() + (day * 24L * 60 * 60 * 1000);
		return autoTime;
    }

    /**
     * 获取自动好评默认评语
     * @return
     */
    public static String getAutoPositiveCommentContent() {
    	return getArgumentValue("autoPositiveCommentContent", "");
    }

    /**
     * 是否允许对商品免费评论
     * @return
     */
    public static boolean isEnableFreeCommentForProduct() {
    	String value = getArgumentValue("isEnableFreeCommentForProduct", "");
		// The default here is the opposite of the auto-comment flag: only the exact text true
		// turns the setting on.
		if (value != null && value.equals("true")) {
			return true;
		}
		return false;
    }
    
    private static String getArgumentValue(String key, String defaultValue) {
    	// Every setting is read under head_merchant, so no per-merchant value is looked up here.
    	String value = SysArgumentUtil.getSysArgumentStringValue("head_merchant", ColumnId_CreditAppraiseConfig, key);
		if (StringUtils.isNotBlank(value)) {
			return value;
		}
		return defaultValue;
    }

}
