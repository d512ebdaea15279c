/*
 * Holds static helpers for the movie code states declared in IMovieCodeService. One turns a state
 * string into its Chinese display name, and two decide whether a code or a batch counts as valid.
 * All three compare exact strings against those constants.
 */
package net.taltevan.isone.modules.movie;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MovieCodeUtil {

    /**
     * movie code 状态转化
     */
    public static String getMovieCodeStateName(String state) {
        // A blank or unmatched state returns 未知. For example, "3" gives 激活, while " 3" is not
        // blank but matches nothing, so it returns 未知.
        String stateName = "未知";
        if (StringUtils.isBlank(state)) {
            return stateName;
        }
        if (state.equals(IMovieCodeService.MOVIECODE_STATE_PRODUCE)) {
            stateName = "生产";
        } else if (state.equals(IMovieCodeService.MOVIECODE_STATE_ENABLE)) {
            stateName = "启用";
        } else if (state.equals(IMovieCodeService.MOVIECODE_STATE_FREEZE)) {
            stateName = "冻结";
        } else if (state.equals(IMovieCodeService.MOVIECODE_STATE_ACTIVATION)) {
            stateName = "激活";
        } else if (state.equals(IMovieCodeService.MOVIECODE_STATE_EXCHANGE)) {
            stateName = "已兑换";
        } else if (state.equals(IMovieCodeService.MOVIECODE_SHIPPED)) {
            stateName = "已发货";
        } else if (state.equals(IMovieCodeService.MOVIECODE_STATE_USED)) {
            stateName = "已使用";
        }
        return stateName;
    }


    /**
     * 批次状态为激活或启用时才算有效
     */
    public static boolean checkMovieCodeGroupState(JSONObject jMovieCodeGroup) {
        if (jMovieCodeGroup == null) {
            return false;
        }
        // optString gives an empty string when state is missing, and the blank check rejects it.
        // Only "3" (activated) or "1" (enabled) returns true, so a frozen "2" or used "6" batch is
        // invalid.
        String groupState = jMovieCodeGroup.optString("state");
        if (StringUtils.isBlank(groupState)) {
            return false;
        }
        if (groupState.equals(IMovieCodeService.MOVIECODE_STATE_ACTIVATION) || groupState.equals(IMovieCodeService.MOVIECODE_STATE_ENABLE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the same rule to a single code that checkMovieCodeGroupState applies to a batch: it
     * returns true only for state "1" or "3".
     */
    public static boolean checkMovieCodeState(JSONObject jMovieCode) {
        if (jMovieCode == null) {
            return false;
        }
        String groupState = jMovieCode.optString("state");
        if (StringUtils.isBlank(groupState)) {
            return false;
        }
        if (groupState.equals(IMovieCodeService.MOVIECODE_STATE_ACTIVATION) || groupState.equals(IMovieCodeService.MOVIECODE_STATE_ENABLE)) {
            return true;
        } else {
            return false;
        }
    }
}
