/*
 * Declares an empty utility class with no members or behavior.
 */
package net.taltevan.isone.modules.apiApp;

public class ApiAppUtil {
}
