package app.messages;

/**
 * The defect report rsd message represents the outcome of a report uploaded to the communication endpoint. The standard
 * range of responses apply.
 */
public class DefectReportRspMsg extends ServerResponse
{

   private final String reportId;


   /**
    * Create a DefectReportRspMsg object.
    * 
    * @param status the status code
    * @param reportId the report id
    * @param stamp the response stamp
    */
   DefectReportRspMsg( int status, String reportId, String stamp )
   {
      super( AgsMessageType.DEFECT_REPORT, "DefectReportRspCnt", 0, status, stamp, YesNoResponse.NO );
      // Echoes the request's report id so the outcome can be matched to it; the send time is 0 and
      // the body is the stamp.
      this.reportId = reportId;
   }


   /**
    * @return the reportId
    */
   public String getReportId()
   {
      return reportId;
   }

}
