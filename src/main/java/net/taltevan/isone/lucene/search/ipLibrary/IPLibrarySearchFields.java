/*
 * Field names for IP-library search documents, grouped by how they are matched: Keyword names for
 * exact terms, Indexed names for text or multi-valued terms, and Numeric names for padded strings
 * compared by range.
 */
package net.taltevan.isone.lucene.search.ipLibrary;

public class IPLibrarySearchFields {
	
	public static final class Keyword {
		public static final String ID = "id";
		public static final String BEGINIP = "beginIP";
		public static final String ENDIP = "endIP";
	};
	
	public static final class Indexed {
		public static final String ADDRESS ="address_text";
		public static final String REGION_PATH = "region_multiValued";
	};
	
	public static final class Numeric {
		public static final String CREATETIME = "createTime";
		public static final String LASTMODIFYTIME = "lastModifyTime";
		public static final String BEGINIP_LONG = "beginIpLong";
		public static final String ENDIP_LONG = "endIpLong";
	};

}
