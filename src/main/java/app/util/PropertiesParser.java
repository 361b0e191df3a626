/*
 * Reads "name: value" text into a Hashtable: load takes the whole stream into memory, decodes it
 * as UTF-8, splits on newlines and hands each line to parseLine.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class PropertiesParser {
	private Hashtable properties = new Hashtable();

	/**
	 * Blank lines, lines starting with character code 35, and lines with no colon after the first
	 * character are ignored. The split is at the first colon, so "a: b:c" stores "b:c" under "a",
	 * and a later duplicate name overwrites the earlier one. Trimming also removes a trailing
	 * carriage return.
	 */
	private void parseLine(String str) {
		str = str.trim();
		if (str.length() > 0 && str.charAt(0) != 35) {
			int i = str.indexOf(':');
			if (i > 0) {
				String name = str.substring(0, i).trim();
				str = str.substring(i + 1).trim();
				this.properties.put(name, str);
			}

		}
	}

	public String getProperty(String str) {
		return (String)this.properties.get(str);
	}

	public Enumeration propertyNames() {
		return this.properties.keys();
	}

	public void load(InputStream stream) throws IOException {
		int start = 0;
		byte[] buffer = new byte[32768];
		int length = 0;

		int count;
		// Reads until end of stream or until 32768 bytes are buffered; anything beyond that is
		// never read. The -1 at end of stream ends the loop before it can be added to length.
		for(count = 0; count >= 0 && length < 32768; count = stream.read(buffer, length, 32768 - length)) {
			length += count;
		}

		stream.close();
		String text = new String(buffer, 0, length, "UTF-8");
		int newline = text.indexOf('\n');

		while(newline != -1) {
			String line = text.substring(start, newline);
			this.parseLine(line);
			start = newline + 1;
			newline = text.indexOf('\n', start);
		}

		// A last line with no trailing newline is still parsed.
		if (start < text.length()) {
			String rest = text.substring(start, text.length());
			this.parseLine(rest);
		}

	}
}
