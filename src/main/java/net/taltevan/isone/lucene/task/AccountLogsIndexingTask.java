/*
 * Background job that indexes account log entries for the ids it carries. addTaskQueue skips blank
 * input, stores the comma-separated ids through init and submits the task to the slow runner. exec
 * turns the ids into a list, builds an AccountLogsDocumentBuilder and passes it to the shared
 * search engine's index method. Any failure is logged rather than rethrown.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.accountlogs.AccountLogsDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountLogsIndexingTask implements ITask {

  private static Log log = LogFactory.getLog(AccountLogsIndexingTask.class);

  /**
   * Comma-separated log ids, kept exactly as passed to init.
   */
  private String accountLogIds;


  @Override
  public void init(String params) throws Exception {
    accountLogIds = params;
  }

  @Override
  public String getParams() throws Exception {
    return accountLogIds;
  }

  public static void addTaskQueue(String accountLogIds) throws Exception {
    // Nothing is queued for null, empty or whitespace-only input.
    if (StringUtils.isBlank(accountLogIds)) {
      return;
    }
    AccountLogsIndexingTask task = new AccountLogsIndexingTask();
    task.init(accountLogIds);

    IsoneJobsEngine.slowTaskRunner.submit(task, 0);
  }

  @Override
  public void exec() throws Exception {
    try {
      SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
      // For "10,11" the builder receives ["10","11"]. Spaces around commas stay in the ids, and
      // trailing empty pieces are discarded by split.
      String[] idsArray = accountLogIds.split(",");
      List<String> ids = Arrays.asList(idsArray);
      AccountLogsDocumentBuilder accountLogsDocumentBuilder = new AccountLogsDocumentBuilder(ids);
      searchServices.index(accountLogsDocumentBuilder);
    } catch (Exception e) {
      // Catching here means a null id string or an indexing error never propagates out of exec.
      e.printStackTrace();
      log.error(e);
    }
  }
}
