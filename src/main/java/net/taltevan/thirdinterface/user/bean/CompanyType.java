/*
 * Two constants whose names select which third-party user list the user services write to.
 */
package net.taltevan.thirdinterface.user.bean;

public enum CompanyType {
	type_liangFan, type_jiTuan
}
