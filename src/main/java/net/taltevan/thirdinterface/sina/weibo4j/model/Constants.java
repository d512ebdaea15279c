package net.taltevan.thirdinterface.sina.weibo4j.model;

/**
 * Both fields are compile-time constants and get inlined into callers, so changing a value means
 * recompiling those callers.
 */
public class Constants {
	/**
	 * The constant string of x_auth parameter, that is used in xAuth.
	 */
	public static final String X_AUTH_MODE = "client_auth";
	/**
	 * The constant string of upload mode which used to a flag indicate that the message besides with a picture.
	 */
	public static final String UPLOAD_MODE = "pic";
	


}
