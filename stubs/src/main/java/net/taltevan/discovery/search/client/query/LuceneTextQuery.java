/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;
import org.json.JSONObject;

/**
 * Text match. On an analysed field (name ending in "_text") every word of the text must occur, a
 * word of several tokens (such as Chinese characters) as a phrase; on any other field the text
 * must occur inside the stored value.
 */
public class LuceneTextQuery extends Query {
    /** The analyser of the "_text" fields, shared with the index. */
    public static final Analyzer TEXT_ANALYZER = new StandardAnalyzer(Version.LUCENE_47, CharArraySet.EMPTY_SET);

    private final String field;
    private final String text;

    public LuceneTextQuery(String field, String text) {
        this.field = field;
        this.text = text;
    }

    public static boolean isText(String field) {
        return field.endsWith("_text");
    }

    @Override
    public JSONObject toJSON() {
        JSONObject match = new JSONObject();
        match.put("query", text);
        match.put("operator", "and");
        return new JSONObject().put("match", new JSONObject().put(field, boosted(match)));
    }

    @Override
    public org.apache.lucene.search.Query toLucene() {
        if (!isText(field)) {
            return boosted(new WildcardQuery(new org.apache.lucene.index.Term(field, "*" + text + "*")));
        }
        org.apache.lucene.search.BooleanQuery bq = new org.apache.lucene.search.BooleanQuery();
        for (String word : text.trim().split("\\s+")) {
            List<String> tokens = tokens(word);
            if (tokens.isEmpty()) {
                continue;
            }
            PhraseQuery phrase = new PhraseQuery();
            for (String token : tokens) {
                phrase.add(new org.apache.lucene.index.Term(field, token));
            }
            bq.add(phrase, org.apache.lucene.search.BooleanClause.Occur.MUST);
        }
        return boosted(bq);
    }

    private List<String> tokens(String word) {
        List<String> tokens = new ArrayList<String>();
        try {
            TokenStream ts = TEXT_ANALYZER.tokenStream(field, word);
            CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
            ts.reset();
            while (ts.incrementToken()) {
                tokens.add(term.toString());
            }
            ts.end();
            ts.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return tokens;
    }
}
