package com.zalnoren.util.ref;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * Stand-in for the maker's log, which can't be had here. Messages go to standard output with
 * their level word when their level (1 error, 2 warning, 3 info, 4 debug) is within the level set.
 */
public class Log {

    private static final String[] LEVELS = {null, "ERROR", "WARNING", "INFO", "DEBUG"};

    private int level = 3;

    /**
     * Start times of the open sections, by name.
     */
    private Hashtable started = new Hashtable(5);

    /**
     * Texts of the timed sections not yet printed.
     */
    private Vector measurements = new Vector(5);

    public Log(BundleContext bc) {
    }

    public synchronized void setPrintLevel(int level) {
        this.level = level;
    }

    public synchronized void setLogLevel(int level) {
        this.level = level;
    }

    public synchronized boolean getDebug() {
        return level >= 4;
    }

    public void error(String msg, Throwable t) {
        print(1, msg, t);
    }

    public void warning(String msg, Throwable t) {
        print(2, msg, t);
    }

    public void info(String msg) {
        print(3, msg, null);
    }

    public void debug(String msg, Throwable t) {
        print(4, msg, t);
    }

    /**
     * Starts timing the named section.
     */
    public synchronized void begin(String name) {
        started.put(name, Long.valueOf(System.nanoTime()));
    }

    /**
     * Ends the named section and keeps its time for {@link #printMeasurements()}.
     */
    public synchronized void end(String name) {
        Long start = (Long)started.remove(name);
        if (start != null) {
            measurements.addElement(name + ": " + (System.nanoTime() - start.longValue()) / 1000 + " us");
        }
    }

    /**
     * Prints the times of the ended sections at debug level and forgets them.
     */
    public synchronized void printMeasurements() {
        for (int i = 0; i < measurements.size(); i++) {
            debug((String)measurements.elementAt(i), null);
        }
        measurements.removeAllElements();
    }

    public synchronized void close() {
        started.clear();
        measurements.removeAllElements();
    }

    private synchronized void print(int msgLevel, String msg, Throwable t) {
        if (msgLevel <= level) {
            System.out.println(LEVELS[msgLevel] + ": " + msg);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }
}
