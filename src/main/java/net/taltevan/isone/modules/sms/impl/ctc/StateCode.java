/*
 * Holds integer status codes as named constants: 0 through 11, then 97, 98 and 99, with MAXNUM set
 * to 100. Nothing in this class maps codes to messages.
 */
package net.taltevan.isone.modules.sms.impl.ctc;

public class StateCode {
	
	public static final int OK0 = 0;
	public static final int NOLOGIN1 = 1;
	public static final int PASSWORDWRONG2 = 2;
	public static final int MSGIDNOONE3 = 3;
	public static final int PHONEWRONG4 = 4;
	public static final int PHONETOMACTH5 = 5;
	public static final int CONTENTTOMACTH6 = 6;
	public static final int SUBCODEWRONG7 = 7;
	public static final int TIMEWRONG8 = 8;
	public static final int URLWRONG9 = 9;
	public static final int CONTENTNOPASS10 = 10;
	public static final int NOMONEY11 = 11;
	public static final int LINKWRONG97 = 97;
	public static final int SYSBUSY98 = 98;
	public static final int CONTENTWRONG99 = 99;
	public static final int MAXNUM = 100;

	
}
