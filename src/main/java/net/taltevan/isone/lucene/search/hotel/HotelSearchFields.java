/*
 * Field names shared by the document builder and the query builder, grouped as exact-match terms,
 * full-text fields and numeric fields.
 */
package net.taltevan.isone.lucene.search.hotel;

public class HotelSearchFields {

	public static final class Keyword {

		public static final String ID = "id";
		public static final String NAME = "name_text";
		public static final String LEVEL = "level";
		public static final String HOTELTYPE = "hotelType";
		public static final String REGIONID = "regionId";
		/**
		 * Holds multiple values of the form "day_Y" or "day_N", one per day that has a plan.
		 */
		public static final String ENABLE = "enable_multiValued";
		public static final String CANPUBLISH_STATE = "isCanPublish";
        public static final String CERTIFYSTATE = "certifyState";
        public static final String ENABLESTATE = "enableState";
        public static final String PUBLISHSTATE = "publishState";

	}

	public static final class Indexed {
		public static final String KEYWORD = "keyword";
	}

	public static final class Numeric {
		public static final String PRICE = "price";
	}
}
