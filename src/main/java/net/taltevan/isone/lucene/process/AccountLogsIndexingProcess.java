/*
 * Moves queued account-log object ids into the search index. run claims the work through isRunning
 * under the LOCK_KEY monitor, then loops while the account-logs queue is non-empty. Each pass
 * peeks a batch, keeps the first occurrence of each object id, indexes those ids with an
 * AccountLogsDocumentBuilder and deletes every peeked entry.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.accountlogs.AccountLogsDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class AccountLogsIndexingProcess
{
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "AccountLogsIndexingProcess";

	private static Log log = LogFactory.getLog(AccountLogsIndexingProcess.class);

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

		IQueueService queueService = IsoneFulltextSearchEngine.accountLogsIndexingQueService;
		SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
		try
		{
			// This return sits inside the try, so the finally block still clears isRunning and a
			// later call can run.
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
				// Indexing comes before deletion: if index throws, the loop ends in the catch with
				// this batch's entries still queued.
				searchServices.index(new AccountLogsDocumentBuilder(ids));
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
