/*
 * Reply to a performance-metric report, counted as PerfMetricReportRspCnt, with a send time of
 * zero.
 */
package app.messages;

class PerfMetricReportResponse extends ServerResponse {

   PerfMetricReportResponse(int retryCount, String body) {
      super(AgsMessageType.PERF_METRIC_REPORT, "PerfMetricReportRspCnt", 0L, retryCount, body, YesNoResponse.NO);
   }
}
