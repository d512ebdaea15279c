/*
 * Names the id and name_text fields that ServiceDocumentBuilder writes and ServiceQueryBuilder
 * searches.
 */
package net.taltevan.isone.lucene.search.service;

public class ServiceSearchFields {

	public static final class Keyword {
		public static final String ID = "id";
		public static final String NAME = "name_text";
	}

}
