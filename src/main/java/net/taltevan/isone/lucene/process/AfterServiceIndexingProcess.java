/*
 * Feeds the after-service indexing queue into the search service using
 * AfterServiceDocumentBuilder. run first claims the static isRunning flag under a lock on LOCK_KEY
 * and returns at once if another call holds it. While the queue has entries, it peeks a batch,
 * indexes each distinct object id once, then deletes the peeked entries. A banner is printed when
 * the queue empties.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.retrunproduct.AfterServiceDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class AfterServiceIndexingProcess
{
	public static boolean isRunning = false;
	public static String LOCK_KEY = "After_Service_IndexingProcess";

	private static Log log = LogFactory.getLog(AfterServiceIndexingProcess.class);

	public static void run(String [] args) throws Exception
	{
		synchronized (LOCK_KEY)
		{
			if (isRunning)
			{
				return;
			}

			isRunning = true;
		}

		// Both services come from static fields on IsoneFulltextSearchEngine; if one is null, the
		// first call on it throws inside the try and the catch logs it.
		IQueueService queueService = IsoneFulltextSearchEngine.afterServiceIndexingQueService;
		SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
		try
		{
			if (queueService.isQueEmpty())
				return;

			while (!queueService.isQueEmpty())
			{
				Collection<String> ids = new ArrayList<String>();
				List<SortListObject> ques = queueService.peek(20);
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
				searchServices.index(new AfterServiceDocumentBuilder(ids));
				for (SortListObject que : ques)
					queueService.deleteQueue(que);
			}
			System.out.println("");
			System.out.println("AfterServiceIndexingProcess indexing...............ok");
			System.out.println("");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error(e);
		}
		finally
		{
			// Resetting isRunning has its own try so that nothing raised in this block escapes the
			// finally.
			try
			{
				synchronized (LOCK_KEY)
				{
					isRunning = false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
