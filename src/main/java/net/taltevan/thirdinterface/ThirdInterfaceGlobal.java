/*
 * Holds string codes for third-party interfaces; SnsUtil sends THIRD_SNS as "t".
 */
package net.taltevan.thirdinterface;

public class ThirdInterfaceGlobal {

	public static final String THIRD_SNS = "T000003";

	public static final String THIRD_CARD = "T000007";

}
