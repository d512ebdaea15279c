/*
 * Queues and runs a job that indexes log report records by id. Unlike most sibling tasks,
 * addTaskQueue submits to the regular taskRunner rather than slowTaskRunner. exec splits the
 * stored comma-separated ids, builds a LogReportDocumentBuilder from them and hands it to the
 * engine-wide search service for indexing.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.accountlogreport.LogReportDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountLogReportIndexingTask implements ITask {

  private static Log log = LogFactory.getLog(AccountLogReportIndexingTask.class);

  /**
   * Raw comma-separated id string; init and getParams round-trip it as is.
   */
  private String ids;


  @Override
  public void init(String params) throws Exception {
    ids = params;
  }

  @Override
  public String getParams() throws Exception {
    return ids;
  }

  public static void addTaskQueue(String ids) throws Exception {
    // Blank input, meaning null, empty or only whitespace, returns without queuing a task.
    if (StringUtils.isBlank(ids)) {
      return;
    }
    AccountLogReportIndexingTask task = new AccountLogReportIndexingTask();
    task.init(ids);

    IsoneJobsEngine.taskRunner.submit(task, 0);
  }

  @Override
  public void exec() throws Exception {
    try {
      // The static engine field is read when exec runs, not when the task is queued.
      SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;

      // The local list shadows the field name. Splitting "5,6" yields ["5","6"], with no trimming
      // of spaces.
      String[] idsArray = this.ids.split(",");
      List<String> ids = Arrays.asList(idsArray);
      LogReportDocumentBuilder logReportDocumentBuilder = new LogReportDocumentBuilder(ids);
      searchServices.index(logReportDocumentBuilder);
    } catch (Exception e) {
      e.printStackTrace();
      log.error(e);
    }
  }
}
