/*
 * Indexes card batches whose object ids wait in the card batch indexing queue. run sets isRunning
 * under the LOCK_KEY lock and leaves at once if another call already set it. Otherwise it loops
 * over peeked batches, indexes each batch's distinct ids with CardBatchDocumentBuilder, and
 * deletes the peeked entries until the queue is empty.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.cardbatch.CardBatchDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class CardBatchIndexingProcess
{
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "CardBatchIndexingProcess";

	private static Log log = LogFactory.getLog(CardBatchIndexingProcess.class);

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

		IQueueService queueService = IsoneFulltextSearchEngine.cardBatchIndexingQueService;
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
				// There is one index call per batch: for a batch of 20 entries naming 5 distinct
				// objects, the builder receives 5 ids.
				searchServices.index(new CardBatchDocumentBuilder(ids));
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
			// Clearing the flag in finally, even after an early return or an exception, lets the
			// next call of run start.
			synchronized (LOCK_KEY)
			{
				isRunning = false;
			}
		}
	}

}
