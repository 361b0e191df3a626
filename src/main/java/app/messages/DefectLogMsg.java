package app.messages;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.http2.HttpFileUpload;
import app.http2.HttpMessage;
import files.FileStreamOpener;
import files.FirmwareFile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The defect log message represents a log uploaded to the communication endpoint. The standard range of responses apply.
 */
public class DefectLogMsg extends ConfigurableMessage implements HttpFileUpload
{
   /**
    * Header and footer text are fixed at construction, and totalLength is derived from them plus
    * the file length.
    */
   private String logId;
   private StringBuffer headerBuffer;
   private StringBuffer footerBuffer;
   private int totalLength;
   private String contentType;
   private String boundary;

   private FirmwareFile logFile;


   /**
    * Create a DefectLogMsg object.
    */
   public DefectLogMsg()
   {
      // Leaves contentType and logFile null and builds no header or footer, so writeContent sends
      // nothing and getTotalLength returns 0.
      super( AgsMessageType.DEFECT_LOG, "DefectLogMsgCnt", YesNoFlag.YES, YesNoSetting2.YES, EndpointPath.REF_PATH );

      this.logId = "uninitialised";
      this.headerBuffer = new StringBuffer();
      this.footerBuffer = new StringBuffer();
      this.totalLength = 0;

      // The boundary is derived from the log id, here giving "AgsBoundaryuninitialised".
      boundary = "AgsBoundary" + logId;
      totalLength = 0;
   }


   /**
    * Append the file header to an existing string buffer.
    * 
    * @param sb a string buffer
    */
   private final void appendFileHeader( StringBuffer sb )
   {
      // Multipart part header: the boundary line, the disposition with the file name, the
      // octet-stream type, then the blank line that ends the part headers.
      sb.append( "--" );
      sb.append( boundary );
      sb.append( "\r\n" );
      sb.append( "Content-Disposition: form-data; name=\"uploaded\"; filename=\"" );
      if( logFile != null )
      {
         sb.append( logFile.getName() );
      }
      else
      {
         // Without a file, the literal name "null" is sent.
         sb.append( "null" );
      }
      sb.append( "\"\r\n" );
      sb.append( "Content-Type: application/octet-stream\r\n\r\n" );
   }


   /**
    * Append the file footer to an existing string buffer.
    * 
    * @param sb a string buffer
    */
   private final void appendFileFooter( StringBuffer sb )
   {
      // Closing delimiter: CRLF, then the boundary followed by "--" to end the multipart body.
      sb.append( "\r\n--" );
      sb.append( boundary );
      sb.append( "--\r\n" );
   }


   /**
    * Write the log file to an output stream.
    * 
    * @return the number of bytes written
    * @throws IOException
    */
   private final int writeLogFile( OutputStream os, FirmwareFile file ) throws IOException
   {
      int total = 0;
      // A missing file writes no bytes and returns 0 rather than throwing, so the header and
      // footer are still sent.
      if( file.exists() == false )
      {
         AppLogger.error( Subsystem.OTA, DefectLogMsg.class, "log file not found: " + file.getPath() );
         return 0;
      }

      InputStream is = new FileStreamOpener( file ).open();
      try
      {
         byte[] data = new byte[65536];

         int length = 0;
         // read returns -1 at end of stream; a zero-length read is skipped and the loop continues.
         while( ( length = is.read( data, 0, data.length ) ) >= 0 )
         {

            if( length > 0 )
            {
               os.write( data, 0, length );
               total += length;
            }
         }
      }
      finally
      {
         is.close();
      }
      return total;
   }


   @Override
   public String buildPath( String endpointId )
   {
      // The path ends with the log id; endpoint "e1" and log "42" give "/log/e1/42".
      return "/log/" + endpointId + "/" + logId;
   }


   /**
    * Write a description of the upload to a string buffer.
    * 
    * @param sb the string buffer
    * @return the contents of the string buffer
    */
   @Override
   public final String appendDescription( StringBuffer sb )
   {
      /*
       * Write out the header content
       */
      appendFileHeader( sb );

      // A readable summary only; the file bytes themselves are not included.
      if( logFile != null )
      {
         sb.append( "Sending contents of file: " );
         sb.append( logFile.getPath() );
         sb.append( "\nFile size in bytes: " );
         sb.append( logFile.length() );
      }
      else
      {
         sb.append( "File is empty" );
      }
      appendFileFooter( sb );

      return sb.toString();
   }


   /**
    * Write the content to the output stream.
    * 
    * @param eos the output stream
    * @return the number of bytes written, or -1 on error
    */
   @Override
   public final int writeContent( OutputStream eos )
   {
      /*
       * Write out the header content
       */
      int total = 0;
      try
      {
         // Header and footer go out as UTF-8 bytes.
         byte[] headBuffer = headerBuffer.toString().getBytes( "UTF-8" );
         eos.write( headBuffer );
         total += headBuffer.length;

         /*
          * Write out the file content.
          */
         if( logFile != null )
         {
            total += writeLogFile( eos, logFile );
         }
         byte[] footBuffer = footerBuffer.toString().getBytes( "UTF-8" );
         eos.write( footBuffer );
         total += footBuffer.length;
      }
      catch( IOException e )
      {
         // Any IO failure reports -1, discarding the count of bytes already written.
         total = -1;
      }
      return total;
   }


   @Override
   public final String getContentType()
   {
      return contentType;
   }


   @Override
   public int getTotalLength()
   {
      return totalLength;
   }


   @Override
   public final void release()
   {
      // Deletes the log file from storage, so call this only once the upload no longer needs it.
      if( logFile != null )
      {
         logFile.delete();
      }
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

      DefectLogRspMsg rsp = new DefectLogRspMsg( status, logId, response );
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
      // This object supplies the body through its HttpFileUpload methods.
      message.setCustomEntity( this, true );
   }


   /**
    * Create a DefectLogMsg object.
    * 
    * @param logId the log identifier
    * @param logFile the optional log file
    */
   public DefectLogMsg( String logId, FirmwareFile logFile )
   {
      super( AgsMessageType.DEFECT_LOG, "DefectLogMsgCnt", YesNoFlag.YES, YesNoSetting2.YES, EndpointPath.REF_PATH );

      this.logId = logId;
      this.headerBuffer = new StringBuffer();
      this.footerBuffer = new StringBuffer();
      this.totalLength = 0;

      // Boundary and content type both derive from logId; "42" gives boundary "AgsBoundary42".
      boundary = "AgsBoundary" + logId;
      contentType = "multipart/form-data; boundary=" + boundary;

      this.logFile = logFile;

      appendFileHeader( headerBuffer );

      appendFileFooter( footerBuffer );

      // The total is header characters, plus the file length read now, plus footer characters.
      totalLength = headerBuffer.length();

      if( this.logFile != null )
      {
         totalLength += this.logFile.length();
      }
      totalLength += footerBuffer.length();
   }

}
