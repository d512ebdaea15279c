/*
 * Keeps the brand search index in step with the brand indexing queue. run becomes the sole worker
 * by setting isRunning while holding the LOCK_KEY lock. It then repeatedly peeks a batch, indexes
 * the distinct object ids with BrandDocumentBuilder, and deletes the entries it peeked, until the
 * queue reports empty.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.brand.BrandDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class BrandIndexingProcess
{
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "BrandIndexingProcess";

	private static Log log = LogFactory.getLog(BrandIndexingProcess.class);

	public static void run(String [] args) throws Exception
	{
		// Check and set happen in one synchronized block, so two callers cannot both see false and
		// both start.
		synchronized (LOCK_KEY)
		{
			if (isRunning)
			{
				return;
			}
			else
			{
				isRunning = true;
			}
		}

		IQueueService queueService = IsoneFulltextSearchEngine.brandIndexingQueService;
		SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
		try
		{
			if (queueService.isQueEmpty())
				return;
			while (!queueService.isQueEmpty())
			{
				Collection<String> ids = new ArrayList<String>();
				List<SortListObject> ques = queueService.peek(20);
				// Only the key matters here: the value true marks an id as already added, which
				// keeps ids in first-seen order.
				Map multi = new HashMap();
				for (SortListObject que : ques)
				{
					String objId = que.getObjid();
					if (multi.get(objId) == null)
					{
						multi.put(objId, true);
						ids.add(objId);
					}
				}
				searchServices.index(new BrandDocumentBuilder(ids));
				for (SortListObject que : ques)
					queueService.deleteQueue(que);
			}
			System.out.println("...............ok");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error(e);
		}
		finally
		{
			synchronized (LOCK_KEY)
			{
				isRunning = false;
			}
		}
	}
}
