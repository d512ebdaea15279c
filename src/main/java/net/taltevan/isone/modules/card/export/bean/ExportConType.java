/*
 * Lists the two export condition kinds, search and all.
 */
package net.taltevan.isone.modules.card.export.bean;

public enum ExportConType {
    search, all
}
