package app.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Encodes form fields as application/x-www-form-urlencoded text ("a=1&b=x+y").
 */
public class FormEncoder
{
    public String encode(Map<String, String> form)
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            for (Map.Entry<String, String> field : form.entrySet())
            {
                if (sb.length() > 0)
                {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
