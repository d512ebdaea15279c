/*
 * Builds the request-attribute keys shared by the block, override and putin tags.
 */
package net.taltevan.isone.views.tags;

public class Utils {
	public static final String BLOCK_REWRITE = "__jsp_rewrite__";
	public static final String REWRITE_TYPE_OVERRIDE = "override";
	public static final String REWRITE_TYPE_PUTIN = "putin";
	/**
	 * For example, name "head" with type "putin" gives "__jsp_rewrite__head:putin".
	 */
	static String getRewriteVariableName(String name, String type) {
		return BLOCK_REWRITE + name + ":" + type;
	}
}
