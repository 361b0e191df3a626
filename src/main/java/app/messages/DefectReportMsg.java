package app.messages;

import acorn.core.UuidGenerator;
import app.http2.HttpMessage;
import java.util.HashMap;

/**
 * The message reports a defect to the communication endpoint. The standard range of responses apply.
 */
public class DefectReportMsg extends ConfigurableMessage
{
   /**
    * A fresh id for each message, fixed at construction; it appears in the path and is passed to
    * the response.
    */
   private final String reportId = UuidGenerator.generateUuid();
   /**
    * Form fields sent URL-encoded. Each setter replaces its own key, and fields never set are
    * absent from the map.
    */
   private final HashMap fields;


   /**
    * Create a DefectReportMsg object.
    */
   public DefectReportMsg()
   {
      super( AgsMessageType.DEFECT_REPORT, "DefectReportMsgCnt", YesNoFlag.YES, YesNoSetting2.YES, EndpointPath.REF_PATH );
      this.fields = new HashMap();
   }


   @Override
   public String buildPath( String endpointId )
   {
      return "/defect/" + endpointId + "/" + reportId;
   }


   /**
    * @return the reportId
    */
   public final String getReportId()
   {
      return reportId;
   }


   /**
    * Set the optional client field.
    * 
    * @param client the client field
    */
   public void setClient( String client )
   {
      // Null becomes "unknown", so a field is always present once its setter has been called;
      // every setter here does the same.
      if( client == null )
      {
         client = "unknown";
      }
      fields.put( "client", client );
   }


   /**
    * Set the description field.
    * 
    * @param description description field
    */
   public void setDescription( String description )
   {
      if( description == null )
      {
         description = "unknown";
      }
      fields.put( "description", description );
   }


   /**
    * Set the email field.
    * 
    * @param email the optional email address
    */
   public void setEmail( String email )
   {
      if( email == null )
      {
         email = "unknown";
      }
      fields.put( "email", email );
   }


   /**
    * Set the submitter field.
    * 
    * @param submitter the submitter field
    */
   public void setSubmitter( String submitter )
   {
      if( submitter == null )
      {
         submitter = "unknown";
      }
      fields.put( "submitter", submitter );
   }


   /**
    * Set the optional summary field.
    * 
    * @param summary the summary field
    */
   public void setSummary( String summary )
   {
      if( summary == null )
      {
         summary = "unknown";
      }
      fields.put( "summary", summary );
   }


   /**
    * Set the optional report type field; without it the server applies its default type.
    * 
    * @param reportType the report type
    */
   public void setReportType( String reportType )
   {
      fields.put( "type", reportType );
   }


   /**
    * Set the optional software version field.
    * 
    * @param swVersion the software version
    */
   public void setSwVersion( String swVersion )
   {
      if( swVersion == null )
      {
         swVersion = "unknown";
      }
      // The key is the lowercase "swversion".
      fields.put( "swversion", swVersion );
   }


   /**
    * Create the response message associated with the current message.
    * 
    * @param status the message status
    * @param message the http message
    * @return the response message
    */
   @Override
   public ServerResponse createResponse( int status, HttpMessage message )
   {
      String response = null;
      if( message != null )
      {
         response = message.getStringBody();
      }

      DefectReportRspMsg rsp = new DefectReportRspMsg( status, reportId, response );
      return rsp;
   }


   /**
    * Configure this message in preparation for transmission to an endpoint.
    * 
    * @param message the http message
    */
   @Override
   public void configureRequest( HttpMessage message )
   {
      message.setMethodPost();
      message.setUrlEncodedContentType();
      // The field map is handed over at configure time.
      message.setFormEntity( fields );
   }

}
