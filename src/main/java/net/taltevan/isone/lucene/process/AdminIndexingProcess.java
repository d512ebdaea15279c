/*
 * Indexes queued admin records as user documents. The isRunning flag, guarded by LOCK_KEY, lets
 * one worker run at a time. That worker pulls batches from the admin indexing queue, collapses
 * repeated object ids, and passes them to a UserDocumentBuilder of type SearchTypes.USER. It
 * removes the batch from the queue after indexing returns.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.search.user.UserDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class AdminIndexingProcess
{
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "AdminIndexingProcess";

	private static Log log = LogFactory.getLog(AdminIndexingProcess.class);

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

		IQueueService queueService = IsoneFulltextSearchEngine.adminIndexingQueService;
		SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
		try
		{
			if (queueService.isQueEmpty())
				return;
			while (!queueService.isQueEmpty())
			{
				Collection<String> ids = new ArrayList<String>();
				List<SortListObject> ques = queueService.peek(20);
				// Used as a seen-set: for peeked ids A, B, A the list becomes [A, B], while all
				// three entries are still deleted below.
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
				searchServices.index(new UserDocumentBuilder(ids,
						SearchTypes.USER));
				for (SortListObject que : ques)
					queueService.deleteQueue(que);
			}
			System.out.println("...............ok");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The failure is printed and logged but not rethrown, so run returns normally to its
			// caller.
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
