/*
 * Drains queued business-rule object ids into the search index via BusinessRuleDocumentBuilder. A
 * static isRunning flag under a lock on LOCK_KEY limits the work to one call of run at a time, and
 * finally clears it whatever happens. Each pass peeks a batch, de-duplicates object ids, indexes
 * them, and deletes the peeked entries.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.businessrule.BusinessRuleDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class BusinessRuleIndexingProcess
{
	public static boolean isRunning = false;
	/**
	 * The monitor used by every read and write of isRunning in this class.
	 */
	public static final String LOCK_KEY = "BusinessRuleIndexingProcess";

	private static Log log = LogFactory.getLog(BusinessRuleIndexingProcess.class);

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

		IQueueService queueService = IsoneFulltextSearchEngine.businessRuleIndexingQueService;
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
				searchServices.index(new BusinessRuleDocumentBuilder(ids));
				// Entries are removed only after index returns; an exception there leaves them in
				// the queue for a later run.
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
