/*
 * Pushes bank turnover records waiting in their indexing queue into the search index. run uses the
 * static isRunning flag, guarded by synchronizing on LOCK_KEY, so overlapping calls return without
 * doing anything. The running call loops over batches, de-duplicates object ids, indexes them
 * through BankTurnoverDocumentBuilder and deletes the batch's entries.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.statements.bankTurnover.BankTurnoverDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class BankTurnoverIndexingProcess
{
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "BankTurnoverIndexingProcess";

	private static Log log = LogFactory.getLog(BankTurnoverIndexingProcess.class);

	/**
	 * Despite the throws clause, exceptions from the queue or the indexer are caught inside and
	 * only logged; args is not read.
	 */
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

		IQueueService queueService = IsoneFulltextSearchEngine.bankTurnoverIndexingQueService;
		SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
		try
		{
			if (queueService.isQueEmpty())
				return;
			while (!queueService.isQueEmpty())
			{
				Collection<String> ids = new ArrayList<String>();
				// Each request asks the queue for 20 entries; the loop repeats until isQueEmpty
				// reports true.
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
				searchServices.index(new BankTurnoverDocumentBuilder(ids));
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
