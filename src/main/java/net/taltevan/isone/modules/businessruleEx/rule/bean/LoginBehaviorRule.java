/*
 * Behavior rule for logins, limited by frequency. period names the window, such as a day, week or
 * month, and execTimesPerPeriod caps the runs in it. minInterval is the least gap in milliseconds
 * between two runs.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

/**
 *   会员的行为
 *    -登录领优惠券rule
 */
public class LoginBehaviorRule extends GeneralBehaviorRule {
    String period;   //时间段  例如：每天、每周、每月
    int execTimesPerPeriod;  //每个时间段执行几次
    /**
     * Milliseconds: one hour is 60 × 60 × 1000 = 3600000. A value of 0 puts no gap between runs.
     */
    long minInterval;        //两次执行相隔的最少毫秒
    public int getExecTimesPerPeriod() {
		return execTimesPerPeriod;
	}

	public void setExecTimesPerPeriod(int execTimesPerPeriod) {
		this.execTimesPerPeriod = execTimesPerPeriod;
	}

	public long getMinInterval() {
		return minInterval;
	}

	public void setMinInterval(long minInterval) {
		this.minInterval = minInterval;
	}

	public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
