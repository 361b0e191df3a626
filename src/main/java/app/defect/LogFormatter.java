/*
 * Builds uniform log lines of the form time|thread|subsystem|severity# tag: message. ERROR and "
 * CRIT" lines are boxed between rows of '#'. Thread names are trimmed and right-aligned to the
 * widest name seen so far, and that width is static state shared by all instances.
 */
package app.defect;

import acorn.core.SessionUtils;

/**
 * Formatter to provide a uniform format for log statements.
 *
 */
public class LogFormatter {

    private static String separator = "###############################################";

    /**
     * Longest trimmed thread name seen so far; a shorter name is left-padded to it, while a longer
     * one widens it with no padding on that line.
     */
    private static int threadNameWidth = 0;
    
    private int prefixEnd;

    private boolean enabled = true;

    private StringBuffer writePrefix(StringBuffer s, Subsystem lvl, String severity)
    {
        s.append (SessionUtils.formatIsoTimeMillis(SessionUtils.getServerTimeMillis()));
        s.append ('|');

        // Trims Thread.toString output step by step; for example, "Thread[main,5,main]" loses
        // "Thread", then the brackets, and then everything from the first comma, leaving "main".
        String thisThread = Thread.currentThread ().toString ();
        
        if (thisThread.indexOf ("Thread") == 0)
            thisThread = thisThread.substring (6);

        if (thisThread.startsWith ("["))
            thisThread = thisThread.substring (1, thisThread.length () - 1);

        if (thisThread.indexOf ("Thread") == 0)
            thisThread = thisThread.substring (6);
        
        while (thisThread.startsWith ("-"))
            thisThread = thisThread.substring (1);
        
        int commaAt = thisThread.indexOf (",");
        if (commaAt != -1)
        	thisThread = thisThread.substring (0,commaAt);

        if(thisThread.length() > threadNameWidth) {
        	threadNameWidth = thisThread.length();
        } else {
        	for(int i=0; i < (threadNameWidth - thisThread.length()); i++) {
            	s.append(' ');
            }
        }

        s.append (thisThread);
        s.append ('|');
        s.append (lvl.pad(false));
        s.append ('|');
        s.append (severity);
        s.append ("# ");

        // Index of the trailing space, which is the minimum length the error separator must reach.
        prefixEnd = s.length()-1; //remember for making separator

        return s;
    }

    void setEnabled (boolean enableIt)
    {
        enabled = enableIt;
    }

    public String format(Subsystem lvl, String severity, String tag, String msg)
    {
        if (!enabled)
        {
            return msg;
        }

        StringBuffer s = new StringBuffer();

        writePrefix(s, lvl, severity)
            .append (tag).append (": ").append (msg);

        // for ERROR and CRIT, add delineators
        if ( severity.equals("ERROR") || severity.equals(" CRIT") ) {
        	// The separator is static and only ever grows, so a long prefix widens the boxes of
        	// all later errors.
        	while (separator.length() < prefixEnd) {
        		separator = separator.concat("#");
        	}
        	String box = separator;
        	return (box+"\n"+s+"\n"+box);
        } else {
        	return s.toString();
        }
    }
}
