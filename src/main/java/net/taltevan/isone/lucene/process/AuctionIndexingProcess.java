/*
 * Indexes queued auction object ids with AuctionDocumentBuilder. Only one call of run proceeds at
 * a time, because isRunning is checked and set under the LOCK_KEY monitor and cleared in finally.
 * Work happens in batches from the auction indexing queue, each reduced to distinct object ids,
 * indexed, then deleted from the queue.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.auction.AuctionDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class AuctionIndexingProcess
{
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "AuctionIndexingProcess";

	private static Log log = LogFactory.getLog(AuctionIndexingProcess.class);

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

		IQueueService queueService = IsoneFulltextSearchEngine.auctionIndexingQueService;
		SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
		try
		{
			// Wrapping the loop in this check means the completion message prints only when the
			// queue held entries at the start.
			if (!queueService.isQueEmpty())
			{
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
					searchServices.index(new AuctionDocumentBuilder(ids));
					// Every peeked entry is deleted, duplicates included, so repeated ids for one
					// object leave the queue together.
					for (SortListObject que : ques)
						queueService.deleteQueue(que);
				}
				System.out.println("AuctionIndexingProcess indexing...............ok");
			}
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
