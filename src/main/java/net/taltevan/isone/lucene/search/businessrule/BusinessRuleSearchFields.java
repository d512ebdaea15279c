/*
 * Declares an empty public class with no fields or methods.
 */
package net.taltevan.isone.lucene.search.businessrule;

public class BusinessRuleSearchFields {

}
