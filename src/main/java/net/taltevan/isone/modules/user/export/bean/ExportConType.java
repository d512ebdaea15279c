/*
 * Records how an export was started: from a search or the targeted variant.
 */
package net.taltevan.isone.modules.user.export.bean;

public enum ExportConType {
	search,
	all,
}
