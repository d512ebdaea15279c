/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.reco;

/** A spelling suggestion: an indexed word close to the asked one, and how many documents hold it. */
public class SimilarItem {
    private final String word;
    private final int count;

    public SimilarItem(String word, int count) {
        this.word = word;
        this.count = count;
    }

    public String getWord() {
        return word;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return word;
    }
}
