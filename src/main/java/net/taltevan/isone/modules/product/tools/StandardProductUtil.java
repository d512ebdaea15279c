/*
 * Declares an empty class with no fields or methods.
 */
package net.taltevan.isone.modules.product.tools;

public class StandardProductUtil {
}
