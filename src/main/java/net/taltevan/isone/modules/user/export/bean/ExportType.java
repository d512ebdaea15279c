/*
 * Names each export kind; its name prefixes export ids and list names.
 */
package net.taltevan.isone.modules.user.export.bean;

public enum ExportType {
	user,
	userOrders,
}
