package app.http2;

import app.encoding.FormEncoder;
import app.encoding.OctetEntity;
import files.FirmwareFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import json.JsonException;
import json.JsonObject;

/**
 * Body of a request or response with its method, content type and delivery flags. Entity types:
 * 0 none, 1 string, 2 file, 3 bytes, 4 custom writer (HttpFileUpload), 5 form.
 */
public class HttpMessage
{
    private final String            api;
    private int                     method;
    private int                     entityType;
    private String                  contentType;
    private String                  stringBody;
    private String                  filePath;
    private byte[]                  octetBody;
    private HttpFileUpload          custom;
    private HashMap<String, String> form;
    private boolean                 deleteAfterSend;
    private boolean                 registration;
    private boolean                 reliable;
    private boolean                 highPriority;
    private boolean                 retryable;
    private boolean                 proxied;
    private boolean                 adHoc;

    public HttpMessage()
    {
        this(null);
    }

    /**
     * @param api the path and query that the queue appends to the host
     */
    public HttpMessage(final String api)
    {
        this.api = api;
    }

    public String getApi()
    {
        return api;
    }

    public int getMethod()
    {
        return method;
    }

    public void setMethodGet()
    {
        method = HttpMethods.GET;
    }

    public void setMethodPost()
    {
        method = HttpMethods.POST;
    }

    public int getEntityType()
    {
        return entityType;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(final String contentType)
    {
        this.contentType = contentType;
    }

    public void setJsonContentType()
    {
        contentType = "application/json";
    }

    public void setXmlContentType()
    {
        contentType = "text/xml";
    }

    public void setHtmlContentType()
    {
        contentType = "text/html";
    }

    public void setHttpMessageContentType()
    {
        contentType = "message/http";
    }

    public void setOctetPerContentType()
    {
        contentType = "application/octet-per";
    }

    public void setUrlEncodedContentType()
    {
        contentType = "application/x-www-form-urlencoded";
    }

    public String getStringBody()
    {
        return stringBody;
    }

    public void setStringEntity(final String body)
    {
        entityType = 1;
        stringBody = body;
    }

    public FirmwareFile getFile()
    {
        return filePath == null ? null : new FirmwareFile(filePath);
    }

    public void setFileEntity(final String path)
    {
        entityType = 2;
        filePath = path;
    }

    public byte[] getOctetBody()
    {
        return octetBody;
    }

    public void setOctetEntity(final OctetEntity entity)
    {
        entityType = 3;
        octetBody = entity.getBytes();
    }

    public HttpFileUpload getCustom()
    {
        return custom;
    }

    /**
     * @param deleteAfterSend whether the upload is released once the request went out
     */
    public void setCustomEntity(final HttpFileUpload upload, final boolean deleteAfterSend)
    {
        entityType = 4;
        custom = upload;
        contentType = upload.getContentType();
        this.deleteAfterSend = deleteAfterSend;
    }

    public HashMap<String, String> getForm()
    {
        return form;
    }

    /**
     * The form fields; the request signature covers them in their JSON form.
     */
    public HashMap<String, String> getJsonBody()
    {
        return form;
    }

    public void setFormEntity(final HashMap form)
    {
        entityType = 5;
        this.form = form;
    }

    public boolean isDeleteAfterSend()
    {
        return deleteAfterSend;
    }

    public void release()
    {
        if (custom != null)
        {
            custom.release();
        }
    }

    public boolean isRegistration()
    {
        return registration;
    }

    public void setRegistration(final boolean registration)
    {
        this.registration = registration;
    }

    public boolean isReliable()
    {
        return reliable;
    }

    public void setReliable(final boolean reliable)
    {
        this.reliable = reliable;
    }

    public boolean isHighPriority()
    {
        return highPriority;
    }

    public void setHighPriority(final boolean highPriority)
    {
        this.highPriority = highPriority;
    }

    public boolean isRetryable()
    {
        return retryable;
    }

    public void setRetryable(final boolean retryable)
    {
        this.retryable = retryable;
    }

    public boolean isProxied()
    {
        return proxied;
    }

    public void setProxied(final boolean proxied)
    {
        this.proxied = proxied;
    }

    public boolean isAdHoc()
    {
        return adHoc;
    }

    public void setAdHoc(final boolean adHoc)
    {
        this.adHoc = adHoc;
    }

    /**
     * The stored form of a queued request. Byte and custom bodies are not kept.
     */
    public JsonObject toJsonObject() throws JsonException
    {
        final JsonObject json = new JsonObject();
        if (api != null)
        {
            json.put("api", api);
        }
        json.putInt("method", method);
        json.putInt("type", entityType);
        if (contentType != null)
        {
            json.put("ctype", contentType);
        }
        if (stringBody != null)
        {
            json.put("body", stringBody);
        }
        if (filePath != null)
        {
            json.put("file", filePath);
        }
        if (form != null)
        {
            final JsonObject fields = new JsonObject();
            for (final String key : form.keySet())
            {
                fields.put(key, form.get(key));
            }
            json.put("form", fields);
        }
        json.putInt("flags", (registration ? 1 : 0) | (reliable ? 2 : 0) | (highPriority ? 4 : 0) | (retryable ? 8 : 0) | (proxied ? 16 : 0) | (adHoc ? 32 : 0));
        return json;
    }

    public static HttpMessage fromJson(final JsonObject json) throws JsonException
    {
        final HttpMessage msg = new HttpMessage(json.has("api") ? json.getString("api") : null);
        msg.method = json.getInt("method");
        msg.entityType = json.getInt("type");
        msg.contentType = json.has("ctype") ? json.getString("ctype") : null;
        msg.stringBody = json.has("body") ? json.getString("body") : null;
        msg.filePath = json.has("file") ? json.getString("file") : null;
        if (json.has("form"))
        {
            final JsonObject fields = json.getJsonObject("form");
            msg.form = new HashMap<String, String>();
            for (final Enumeration<String> keys = fields.keys(); keys.hasMoreElements();)
            {
                final String key = keys.nextElement();
                msg.form.put(key, fields.getString(key));
            }
        }
        final int flags = json.getInt("flags");
        msg.registration = (flags & 1) != 0;
        msg.reliable = (flags & 2) != 0;
        msg.highPriority = (flags & 4) != 0;
        msg.retryable = (flags & 8) != 0;
        msg.proxied = (flags & 16) != 0;
        msg.adHoc = (flags & 32) != 0;
        return msg;
    }

    @Override
    public String toString()
    {
        switch (entityType)
        {
            case 1:
                return stringBody == null ? "" : stringBody;
            case 2:
                return "file: " + filePath;
            case 3:
                return Arrays.toString(octetBody);
            case 4:
                return custom == null ? "" : custom.appendDescription(new StringBuffer());
            case 5:
                return new FormEncoder().encode(form);
            default:
                return "";
        }
    }
}
