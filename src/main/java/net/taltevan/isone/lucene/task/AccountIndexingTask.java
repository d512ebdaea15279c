/*
 * Queues and runs a background job that re-indexes accounts by id. addTaskQueue wraps a
 * comma-separated id string in a task and submits it to the slow job runner. When exec later runs,
 * the ids are split and given to an AccountDocumentBuilder, which is passed to the shared search
 * engine's index call.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.account.AccountDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountIndexingTask implements ITask {

  private static Log log = LogFactory.getLog(AccountIndexingTask.class);

  /**
   * Comma-separated ids, stored by init and returned unchanged by getParams.
   */
  private String accountIds;


  @Override
  public void init(String params) throws Exception {
    accountIds = params;
  }

  @Override
  public String getParams() throws Exception {
    return accountIds;
  }

  public static void addTaskQueue(String accountIds) throws Exception {
    // Null, empty or whitespace-only input queues nothing.
    if (StringUtils.isBlank(accountIds)) {
      return;
    }
    AccountIndexingTask task = new AccountIndexingTask();
    task.init(accountIds);

    IsoneJobsEngine.slowTaskRunner.submit(task, 0);
  }

  @Override
  public void exec() throws Exception {
    try {
      SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
      // "3,7,9" gives three ids. Pieces are not trimmed, so "3, 7" gives " 7", and trailing empty
      // pieces are dropped, so "3,7," gives two ids.
      String[] idsArray = accountIds.split(",");
      List<String> ids = Arrays.asList(idsArray);
      AccountDocumentBuilder accountDocumentBuilder = new AccountDocumentBuilder(ids);
      searchServices.index(accountDocumentBuilder);
    } catch (Exception e) {
      e.printStackTrace();
      log.error(e);
    }


  }
}
