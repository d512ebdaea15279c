/*
 * Presents several SearchServices backends as one. Every query-style call goes to a single backend
 * chosen by getCurSearchServices: the master when one is set, otherwise the next list entry in
 * round-robin order. index instead writes the same document builder to every entry of the list,
 * one after another. The rotation cursor idx is the only mutable state shared between calls. The
 * list, and the master if used, must be set through the setters before any call.
 */
package net.taltevan.isone.lucene.searchclient;

import java.util.List;

import net.taltevan.discovery.search.client.reco.MatchItem;
import net.taltevan.discovery.search.client.reco.SimilarItem;
import net.taltevan.discovery.search.client.reco.SuggestItem;
import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchKeywordStat;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.discovery.search.client.services.SearchServices;

public class SearchClient implements SearchServices {
    private SearchServices masterSearchServices;
    private List<SearchServices> searchServices;
    /**
     * Position of the next list entry to hand out. It may equal the list size, in which case the
     * next pick wraps to 0.
     */
    private int idx;

    /**
     * Synchronized so that reading and incrementing idx happen as one step across threads. With
     * three services the picks run 0, 1, 2; idx is then 3, so the next call resets it to 0. A
     * non-null master bypasses the list and leaves idx untouched. With no master, the list must be
     * non-null and non-empty.
     */
    synchronized SearchServices getCurSearchServices() {
      if(masterSearchServices!=null) {
        return masterSearchServices;
      }
      if(idx>=searchServices.size()) {
        idx=0;
      }
      SearchServices result= searchServices.get(idx);
      idx++;
      return result;
    }

    @Override
    public SearchResults search(SearchArgs searchArgs) throws Exception {
        SearchServices curSearchServices = getCurSearchServices();
        // Only search checks for a null backend; the other query methods call the chosen service
        // directly.
        if ((curSearchServices) == null) {
            throw new Exception("search services must not be null");
        } else    return curSearchServices.search(searchArgs);
    }

    @Override
    public void index(DocumentBuilder documentBuilder) throws Exception{
       // The master is not written to unless it is also in the list. An exception from one service
       // ends the loop before later services are indexed.
       for(SearchServices curSearchServices:this.searchServices) {
           curSearchServices.index(documentBuilder);
       }
    }

    @Override
    public List<SuggestItem> autoComplete(SearchArgs searchArgs) throws Exception {
        return getCurSearchServices().autoComplete(searchArgs);
    }

    @Override
    public List<String> autoSuggest(SearchArgs searchArgs) {
        return getCurSearchServices().autoSuggest(searchArgs);
    }

    @Override
    public List<SimilarItem> spellCheck(SearchArgs searchArgs) throws Exception {
        return getCurSearchServices().spellCheck(searchArgs);
    }

    @Override
    public List<MatchItem> partialMatch(SearchArgs searchArgs) {
        return getCurSearchServices().partialMatch(searchArgs);
    }

    @Override
    public List<String> collaborateFilter(SearchArgs searchArgs, List<String> ids, String type) {
        return getCurSearchServices().collaborateFilter(searchArgs, ids, type);
    }

    @Override
    public SearchKeywordStat keywordStat(SearchArgs searchArgs) {
        return getCurSearchServices().keywordStat(searchArgs);
    }

    @Override
    public List<String> searchKeywordCategory(SearchArgs searchArgs) {
        return getCurSearchServices().searchKeywordCategory(searchArgs);
    }

    public List<SearchServices> getSearchServices() {
        return searchServices;
    }

    public void setSearchServices(List<SearchServices> searchServices) {
        this.searchServices = searchServices;
    }

    public SearchServices getMasterSearchServices() {
      return masterSearchServices;
    }

    public void setMasterSearchServices(SearchServices masterSearchServices) {
      this.masterSearchServices = masterSearchServices;
    }
}
