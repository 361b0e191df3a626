/*
 * Request that asks the server for the BAI value tied to the session's email, sent as a GET with
 * no body. The reply is wrapped in a BaiDiscoveryResponse.
 */
package app.messages;

import acorn.core.SessionUtils;
import app.http2.HttpMessage;

public class BaiDiscoveryRequest extends BasicTelemetryMessage
   {
   public BaiDiscoveryRequest()
      {
      super(AgsMessageType.BAI_DISCOVERY, "BaiDiscoveryMsgCnt", YesNoFlag.NO, EndpointPath.REF_PATH);
      }

   @Override
   public String buildPath(String baseUrl)
      {
      // baseUrl is ignored, and the path is built only from the session email.
      String email = SessionUtils.getEmail();
      return ("/bai/" + email);
      }

   @Override
   public ServerResponse createResponse(int msgId, HttpMessage httpResp)
      {
      String responseBody;
      // A missing HTTP response still yields a response object, carrying a null body.
      if (httpResp != null)
      {
      responseBody = httpResp.getStringBody();
      }
      else
      {
      responseBody = null;
      }
      return new BaiDiscoveryResponse(this.getSendTime(), msgId, responseBody);
      }

   @Override
   public void configureRequest(HttpMessage httpMessage)
      {
      httpMessage.setMethodGet();
      }
   }
