/*
 * Names the index fields for account log reports, used by LogReportDocumentBuilder when writing
 * and LogReportQueryBuilder when matching.
 */
package net.taltevan.isone.lucene.search.accountlogreport;

public class LogReportSearchFields {
    public static final class Keyword {
        public static final String LOGREPORTID = "id";
        public static final String THEMONTH = "theMonth";

    }

    public static final class Numeric {

        public static final String PERIODENDTRANSAMOUNT = "periodEndTransAmount";

    }
}
