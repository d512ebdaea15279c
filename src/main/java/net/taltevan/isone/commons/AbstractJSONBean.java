/*
 * Gives subclasses a toString built by Util.bean2String, or empty on failure.
 */
package net.taltevan.isone.commons;

public class AbstractJSONBean {
	@Override
	public String toString() {
		try {
			return Util.bean2String(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
