/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.services;

import java.util.List;

import net.taltevan.discovery.search.client.reco.MatchItem;
import net.taltevan.discovery.search.client.reco.SimilarItem;
import net.taltevan.discovery.search.client.reco.SuggestItem;

public interface SearchServices {

    SearchResults search(SearchArgs args) throws Exception;

    void index(DocumentBuilder builder) throws Exception;

    List<SuggestItem> autoComplete(SearchArgs args) throws Exception;

    List<String> autoSuggest(SearchArgs args);

    List<SimilarItem> spellCheck(SearchArgs args) throws Exception;

    List<MatchItem> partialMatch(SearchArgs args);

    List<String> collaborateFilter(SearchArgs args, List<String> ids, String field);

    SearchKeywordStat keywordStat(SearchArgs args);

    List<String> searchKeywordCategory(SearchArgs args);
}
