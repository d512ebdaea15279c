/*
 * Defines the two publish-state flag strings, "1" for Y and "0" for N.
 */
package net.taltevan.isone.modules.freegroup;

public class FreeGroupConstant {
	public final static String  PUBLISH_STATE_Y = "1" ; 
	public final static String  PUBLISH_STATE_N = "0" ; 
}
