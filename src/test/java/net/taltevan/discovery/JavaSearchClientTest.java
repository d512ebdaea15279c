package net.taltevan.discovery;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.discovery.search.client.services.impl.JavaSearchClient;
import net.taltevan.discovery.search.client.util.NamePair;
import net.taltevan.isone.modules.jobs.search.JavascriptDocBuilder;
import net.taltevan.isone.modules.jobs.search.JavascriptSearchArgs;

import org.junit.Before;
import org.junit.Test;

/** Indexes through the project's JavascriptDocBuilder and searches with its query builder. */
public class JavaSearchClientTest {
    private JavaSearchClient client;

    @Before
    public void setUp() throws Exception {
        client = new JavaSearchClient();
        index("p1,p2,p3",
                "[{id:'p1',name_text:'红色 手机壳',state:'1',price:'00000000010',brandId:'b1'},"
                        + "{id:'p2',name_text:'手机',state:'1',price:'00000000030',brandId:'b1'},"
                        + "{id:'p3',name_text:'蓝色 手机壳',state:'0',price:'00000000020',brandId:'b2'}]");
    }

    private void index(String ids, String docs) throws Exception {
        JavascriptDocBuilder builder = new JavascriptDocBuilder();
        builder.setSearchType("PRODUCT");
        builder.setIds(ids);
        builder.setDocs(docs);
        client.index(builder);
    }

    private SearchResults search(String queryArgs, SortField... sort) throws Exception {
        JavascriptSearchArgs args = new JavascriptSearchArgs();
        args.setType("PRODUCT");
        args.setQueryArgs(queryArgs);
        args.setSortFields(sort);
        args.getFacetFields().add("brandId");
        return client.search(args);
    }

    @Test
    public void searchesWhatTheDocumentBuilderIndexed() throws Exception {
        // text words as phrases, a term and a range; sorted by price descending
        SearchResults results = search("{mode:'advanced',q:[{type:'text',n:'name_text',v:'手机壳'},"
                + "{type:'range',n:'price',low:'00000000005',high:'00000000025'}]}",
                new SortField("price", SortField.Type.STRING, true));
        assertEquals(Arrays.asList("p3", "p1"), results.getLists());
        results = search("{type:'term',n:'state',v:'1'}");
        assertEquals(2, results.getTotal());
        List<NamePair> brands = results.getFacets().get("brandId");
        assertEquals("b1", brands.get(0).getName());
        assertEquals("2", brands.get(0).getValue());

        // a key without a document leaves the index; a changed document replaces the old one
        index("p1,p2", "[{id:'p2',name_text:'手机',state:'0'}]");
        assertEquals(Arrays.asList("p3", "p2"), search("{type:'term',n:'state',v:'0'}", new SortField("id", SortField.Type.STRING, true)).getLists());
        assertEquals(0, search("{type:'term',n:'id',v:'p1'}").getTotal());
    }
}
