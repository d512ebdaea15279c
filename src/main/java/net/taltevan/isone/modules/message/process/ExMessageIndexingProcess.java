/*
 * Drains a queue of message ids into the full-text index, using a queue service and search
 * services held as static fields of IsoneFulltextSearchEngine. Each pass peeks up to 20 entries,
 * drops duplicate ids, indexes them with one MessageDocumentBuilder, and only then deletes the
 * peeked entries. A static isRunning flag, guarded by synchronizing on LOCK_KEY, makes a second
 * caller return at once while a run is in progress. The finally block clears the flag on every
 * exit path, including the early return on an empty queue.
 */
package net.taltevan.isone.modules.message.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.message.lucene.MessageDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class ExMessageIndexingProcess {

	public static boolean isRunning = false;

	public static final String LOCK_KEY = "ExMessageIndexingProcess";

	private static Log log = LogFactory
			.getLog(ExMessageIndexingProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			// A concurrent call returns without waiting, so it never processes the queue alongside
			// a running call.
			if (isRunning)
				return;
			isRunning = true;
		}

		IQueueService queueService = IsoneFulltextSearchEngine.exMessageIndexingQueService;
		SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;

		try {
			// 队列为空
			if (queueService.isQueEmpty())
				return;

			// 队列不为空时
			while (!queueService.isQueEmpty()) {
				// Example: if the peek returns entries with ids A, B, A, the ids become [A, B],
				// and all three entries are still deleted below.
				Collection<String> ids = new ArrayList<String>();

				//每次处理20条
				List<SortListObject> ques = queueService.peek(20);

				// 去重
				Map multi = new HashMap<String, Boolean>();
				for (SortListObject que : ques) {
					String objId = que.getObjid();
					if (multi.get(objId) == null) {
						multi.put(objId, true);
						ids.add(objId);
					}
				}

				// 生成索引
				searchServices.index(new MessageDocumentBuilder(ids));

				// 从队列中删除
				for (SortListObject que : ques)
					queueService.deleteQueue(que);
			}

			System.out.println("ExMessageIndexingProcess..........................ok");

		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			synchronized (LOCK_KEY) {
				// Clearing the flag here lets the next call run even after an exception or the
				// empty-queue return.
				isRunning = false;
			}
		}
	}
}
