/*
 * Drains the account indexing queue kept on IsoneFulltextSearchEngine into the shared search
 * service, batch by batch. A static isRunning flag, tested and set while holding the lock on
 * LOCK_KEY, keeps a second call of run from working alongside the first, so that second call just
 * returns. Each batch is peeked, its object ids are de-duplicated in order, the ids are indexed
 * through an AccountDocumentBuilder, and only then are the peeked entries deleted.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.account.AccountDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class AccountIndexingProcess
{
	/**
	 * Read and written only inside synchronized blocks on LOCK_KEY; it is true from the claim at
	 * the top of run until its finally block resets it.
	 */
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "AccountIndexingProcess";

	private static Log log = LogFactory.getLog(AccountIndexingProcess.class);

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

		IQueueService queueService = IsoneFulltextSearchEngine.accountIndexingQueService;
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
				searchServices.index(new AccountDocumentBuilder(ids));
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
