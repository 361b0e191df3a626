package app.http2;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Header fields of a request or response. Names are matched ignoring case, as HTTP defines them;
 * adding a name again replaces its value.
 */
public class HttpHeaders
{
    private final TreeMap<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public void add(final String name, final String value)
    {
        fields.put(name, value);
    }

    public String get(final String name)
    {
        return fields.get(name);
    }

    public String getHeader(final String name)
    {
        return fields.get(name);
    }

    public boolean contains(final String name)
    {
        return fields.containsKey(name);
    }

    public void remover(final String name)
    {
        fields.remove(name);
    }

    public Iterator<String> getHeaderNames()
    {
        return fields.keySet().iterator();
    }

    /**
     * One "name: value" line per field, each ending with a newline.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, String> field : fields.entrySet())
        {
            sb.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
        }
        return sb.toString();
    }
}
