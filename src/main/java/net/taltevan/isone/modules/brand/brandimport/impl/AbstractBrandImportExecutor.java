/*
 * Empty base class for brand import executors; it declares no members.
 */
package net.taltevan.isone.modules.brand.brandimport.impl;

public abstract class AbstractBrandImportExecutor {
}
