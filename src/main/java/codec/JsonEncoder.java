package codec;

import java.util.Map;
import org.json.JSONObject;

/**
 * Writes a map of fields as JSON object text.
 */
public class JsonEncoder
{
    public String encode(Map<String, String> fields)
    {
        return new JSONObject(fields).toString();
    }
}
