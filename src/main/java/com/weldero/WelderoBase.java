/*
 * Reads logging and configuration flags from an ini file, creates an OSGi framework through the
 * first FrameworkFactory that ServiceLoader finds, and installs bundle files whose paths end with
 * names from a BundleItem list. Calls must follow the order readIniFile, createFramework,
 * installBundles: printText and the log file depend on the flags and the LogWriter that
 * readIniFile sets up, and installBundles returns early while framework is null. Bundles are
 * started only if an installed main bundle's symbolic name contains "jframe" after its first
 * character; otherwise stop halts the framework and runs an update cycle.
 */
package com.weldero;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Drives one OSGi framework: reads weldero.ini from the working directory, creates, starts, stops
 * and updates the framework, installs bundles, and writes aligned log lines to the console and
 * optionally to a LogWriter.
 */
public class WelderoBase {

    /**
     * The framework storage directory is relative to the working directory. With
     * FRAMEWORK_STORAGE_CLEAN set to onFirstInit, it is emptied the first time each new framework
     * instance is initialised.
     */
    protected final String cache = "bundles-cache";
    
    protected Framework framework = null;
    
    private boolean log_console = false;
    
    /**
     * Stays null unless the ini file has both log.console and log.level. While it is null,
     * isLevelChecked rejects every level, so nothing is printed even with console logging on.
     */
    private String[] levels = null;

    /**
     * Created and started only when log.file is true; while it is null, printText writes to the
     * console only.
     */
    protected LogWriter log_writer = null;

    // decrypt / encrypt the configuration file
    protected boolean encrypt = false;
    /**
     * Both flags start false and are changed only by readConfigEncryptDecrypt.
     */
    protected boolean decrypt = false;
    
    private final String EMPTY = "";
    private final String SPACE = " ";
    private final String ZERO  = "0";
    private final String COMMA = ",";
    /**
     * This pattern always formats to exactly 12 characters, which is the width that printText pads
     * the time column to.
     */
    private final String FORMAT_TIME = "HH:mm:ss,SSS";
    private final String INI_FILE = "weldero.ini";
    private final String ENCODING_UTF8 = "UTF-8";
    private final String ID_equal   = "ID=";

    private final String LOG_console = "log.console";
    private final String LOG_level = "log.level";

    private final String KEY_config = "configuration";
    private final String CONFIG_hide = "hide";
    private final String CONFIG_open = "open";

    private final String FRAME_prefix = "jframe";
    private final String LEVEL_start = "START";
    private final String LEVEL_info  = "INFO";
    private final String LEVEL_osgi  = "OSGi";
    private final String LEVEL_error = "ERROR";
    private final String INSTALLED = " : INSTALLED"; 
    private final String INSTALL_bundles = "Install bundles";
    
    private final String KEY_log_file = "log.file";

    public WelderoBase() {
    }
    
    /**
     * Decodes the file as UTF-8 into a buffer sized by available(); since a UTF-8 character takes
     * at least one byte, the character count never exceeds that size. A missing or unreadable file
     * yields the empty string rather than null.
     */
    protected String readFileContent(String path) {
        String result = EMPTY;
        File file = new File(path);
        FileInputStream fis = null;
        if (file.exists()) {
            try {
                fis = new FileInputStream(path);
                try {
                    InputStreamReader isr = new InputStreamReader(fis, ENCODING_UTF8);
                    int size = fis.available();
                    char[] buffer = new char[size];
                    int bytes = isr.read(buffer);
                    result = new String(buffer, 0, bytes);
                    
                    if (fis != null) {
                        fis.close();
                    }
                    
                } catch (IOException ioe) {
                }
            } catch (FileNotFoundException fnfe) {
            }
        }
        return result;
    }
    
    /**
     * Returns null when the file does not exist; otherwise it returns a buffer of the file's
     * length filled by a single read.
     */
    protected byte[] readFileBytes(String path) {
        byte[] buffer = null;
        File file = new File(path);
        if (file.exists()) {
            try {
                
                buffer = new byte[(int) file.length()];
                InputStream is = new FileInputStream(file);
                is.read(buffer);
                is.close();
                
            } catch (FileNotFoundException fnfe) {
                
            } catch (Exception e) {
            }
        }
        return buffer;
    }

    /**
     * Never returns null: empty or missing content gives an empty Properties, and a load error is
     * reported on stderr and the keys read so far are kept.
     */
    private Properties readIniData(String path) {
        
        String content = readFileContent(path);

        Properties properties = new Properties();

        try {
            
            if (content.length() > 0) {
                properties.load(new StringReader(content));
            }
        
        } catch (IOException ioe) {

            System.err.println(ioe.getMessage());
        }
        return properties;
    }

    protected void readIniFile() {

        Properties props = readIniData(INI_FILE);
        
        if (props != null) {
            
            String log_lv;

            // log.level is consulted only when log.console is present. Without log.console, levels
            // stays null even if log.level is set.
            if (props.containsKey(LOG_console)) {

                // logging at the console
                log_console = props.getProperty(LOG_console).equalsIgnoreCase(Boolean.TRUE.toString());

                // logging levels at the console
                log_lv = props.getProperty(LOG_level);

                if (log_lv != null) {
                    // START is appended to whatever list is given. For example,
                    // log.level=INFO,ERROR becomes "INFO,ERROR,START", and the split gives three
                    // entries. Entries are trimmed only later, in isLevelChecked.
                    log_lv += COMMA + LEVEL_start;
                }
                
                if (log_lv != null)
                if (log_lv.trim().length() > 0) {
                    levels = log_lv.split(COMMA);
                }
            }
            
            if (props.containsKey(KEY_log_file)) {
                
                // loggin in the file
                boolean log_file = props.getProperty(KEY_log_file).equalsIgnoreCase(Boolean.TRUE.toString());
                
                if (log_file) {
                    
                    // Constructing the writer moves any existing log file aside under a
                    // time-stamped name; start then launches its background thread.
                    log_writer = new LogWriter();
                    log_writer.start();
                }
            }

            readConfigEncryptDecrypt(props);
        }
    }
    
    // check configuration encription and open data if necessery 
    protected void readConfigEncryptDecrypt(Properties props) {
        
        // The value is compared case-insensitively. Because hide and open differ, at most one flag
        // ends up true, and any other value sets both to false. A missing key leaves both flags as
        // they were.
        if (props.containsKey(KEY_config)) {

            String prop = props.getProperty(KEY_config);
            
            // encrypt the configuration file
            encrypt = prop.equalsIgnoreCase(CONFIG_hide);

            // decrypt the configuration file
            decrypt = prop.equalsIgnoreCase(CONFIG_open);
        }
    }

    protected void createFramework() {
        
        // Find all Framework Factory implementations. 
        ServiceLoader<FrameworkFactory> serviceLoader = ServiceLoader.load(FrameworkFactory.class);
        // If no provider is on the class path, next() throws NoSuchElementException, which is
        // thrown before the try block below.
        FrameworkFactory factory = serviceLoader.iterator().next();

        try {
            
            if (factory != null) {
                Map<String, String> props = new HashMap<String, String>();
                
                props.put(Constants.FRAMEWORK_STORAGE, cache);
                props.put(Constants.FRAMEWORK_STORAGE_CLEAN, "onFirstInit");
                framework = factory.newFramework(props);
                
            }

            // Continuation lines with a null date and empty level are printed only when the level
            // list contains an empty entry, such as "INFO, ,ERROR", because isLevelChecked
            // compares "" with each trimmed entry.
            if (framework == null) {
                printText(new Date(), LEVEL_start, "~~~~~ Framework NOT CREATED ~~~~~");
            } else {
                printText(new Date(), LEVEL_start, "~~~~~ Framework CREATED ~~~~~");
                printText(null, EMPTY, framework.getSymbolicName() + getBundleState(framework));
                printText(null, EMPTY, ID_equal + framework.getBundleId() + COMMA + SPACE + "version=" + framework.getVersion());
            }

            // init 
            initFramework();
            // These start-level messages are printed whether or not init and start succeeded,
            // because both helpers discard BundleException.
            printText(new Date(), LEVEL_start, "Framework init" );
            
            // start
            startFramework();
            printText(new Date(), LEVEL_start, "Framework start");

        } catch (Exception e) {

            printText(new Date(), LEVEL_error, "Exception : " + e.getMessage() );
        }
    }
    
    /**
     * update framework
     *
     * @throws Exception
     */
    private void updateFramework() throws Exception {
        
        // The state is captured before update so that the loop at the end can wait for the
        // framework to return to it.
        int previousState = framework.getState();
        FrameworkEvent[] result = new FrameworkEvent[1];
        Exception[] failure = new Exception[1];
        
        // First, wait for the framework to stop.
        Thread waitForStop = waitForStopThread(framework, 10000L, result, failure);
        // The waiter is started first so that it is already blocked in waitForStop(10000) when
        // update stops the framework 500 ms later. join then makes the values it stored in the
        // one-element arrays visible to this thread.
        waitForStop.start();
        
        try {
            Thread.sleep(500);

            framework.update();
            
        } catch (BundleException e) {}
        
        // Wait for async operation to complete. 
        waitForStop.join();

        if (failure[0] != null) {
            throw new Exception("Error occurred while waiting : " + failure[0]);
        }
        if (result[0] != null) {
            System.out.println("Wait for stop event");
        }
        
        int expectedFrameworkEvent;
        // Bundle states are single-bit flags, so one AND tests for STARTING or ACTIVE. The chosen
        // event is only printed and is not compared with the event actually received.
        if ((previousState & (Bundle.STARTING | Bundle.ACTIVE)) != 0) {
            expectedFrameworkEvent = FrameworkEvent.STOPPED_UPDATE;
        } else {
            expectedFrameworkEvent = FrameworkEvent.STOPPED;
        }
    
        if (expectedFrameworkEvent == FrameworkEvent.STOPPED_UPDATE) System.out.println("expected frameworkEvent = STOPPED_UPDATE");
        else if (expectedFrameworkEvent == FrameworkEvent.STOPPED) System.out.println("expected frameworkEvent = STOPPED");

        // Polls at most 20 times at 100 ms, so this waits at most about 2 s for the framework to
        // reach its previous state again; after that, the method returns without further checks.
        for (int i=0; i < 20 && framework.getState() != previousState; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * wait for stop framework event 
     *
     * @param framework
     * @param timeout
     * @param success
     * @param failure
     * @return
     */
    private Thread waitForStopThread(final Framework framework, final long timeout, final FrameworkEvent[] success, final Exception[] failure) {
        
        // The one-element arrays carry the outcome out of the thread: success receives the event
        // from waitForStop, and failure receives the InterruptedException if the wait is
        // interrupted.
        return new Thread(new Runnable() {
            
            public void run() {
                
                try {
                    
                    success[0] = framework.waitForStop(timeout);
                    
                } catch (InterruptedException e) {
                    
                    failure[0] = e;
                }
            }
        }, "waitForStop thread");
    }


    private void initFramework() {
        
        try {
            
            if (framework != null) {
                
                // init moves the framework to STARTING and sets up its bundle context. Any
                // BundleException is discarded, so callers cannot tell whether it failed.
                framework.init();
            }

        } catch (BundleException e) {
        }
    }

    private void startFramework() {
        
        try {
            
            if (framework != null) {
                
                framework.start();
            }

        } catch (BundleException e) {
        }
    }

    /**
     * @throws BundleException
     * @throws InterruptedException
     */
    private void stopFramework() throws BundleException, InterruptedException {

        // The writer is stopped before the framework. The event below is printed with System.out,
        // not printText, so it never reaches the log file or the level filter.
        if (log_writer != null) log_writer.stop();

        framework.stop();
        // Waits at most 10 s. On timeout the event is WAIT_TIMEDOUT and is printed like any other
        // event.
        FrameworkEvent event = framework.waitForStop(10000);
        if (event != null) {
            printFrameworkEvent(event);
        }
    }
    
    private void stop() {
        
        try {

            // stop logging
            if (log_writer != null) {
                log_writer.stop();
            }
            
            // 1. stop framework
            stopFramework();
            
            // 2. update the framework
            System.out.println(EMPTY);
            System.out.println("Framework update ...");
            // Runs only if stopFramework returned normally; any exception skips the update and
            // goes straight to the finally block.
            updateFramework();
            
        } catch (Exception e) {
            
            System.err.println("Exception : " + e.getMessage());
            
            System.err.println(".......................");

        } finally {
            
            // Runs whether or not stopping or updating failed, so the framework is asked to stop
            // again and given 2 s before stop returns.
            if (framework != null) {
                try {
                    
                    // stop framework if need
                    framework.stop();
                    
                    // wait long bundles to stop
                    framework.waitForStop(2000);
                    
                } catch (BundleException e) {
                    System.err.println("BundleException : " + e.getMessage());
                } catch (InterruptedException e) {
                    System.err.println("InterruptedException : " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Matching is case-insensitive against trimmed entries. A null level, a null list or an empty
     * list all give false.
     */
    private boolean isLevelChecked(String level) {
        boolean result = false;
        if (levels != null) {
            if (levels.length > 0) {
                if (level != null) {
                    for (int i=0; i < levels.length; i++) {
                        if (level.equalsIgnoreCase(levels[i].trim())) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    private void printText(Date date, String level, String text) {
        
        if (!log_console) return;

        if (isLevelChecked(level)) {

            String line = EMPTY;

            // formated local time
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TIME);
                line = sdf.format(date);
            }

            // build the identation for local time
            while (line.length() < 12) {
                if (date != null) {
                    line += ZERO;
                } else {
                    line += SPACE;
                }
            }

            // space to level
            while (line.length() < 15) line += SPACE;

            // log level
            line += level;

            // space to text
            while (line.length() < 25) line += SPACE;

            // line with text
            line += SPACE + SPACE + SPACE + text;

            // print to the console
            System.out.println(line);

            // print to  the file
            if (log_writer != null) {
                // Only lines that pass the level filter are queued for the file, so the file holds
                // the same lines as the console.
                log_writer.write(line);
            }
        }
    }
    
    protected void installBundles(String[] files, List<BundleItem> list) {

        // This heading is printed before the null checks, so it appears even when nothing can be
        // installed.
        printText(new Date(), LEVEL_info, INSTALL_bundles);
        boolean bundle_main_present = false;

        if (framework == null) return;

        BundleContext bctx = framework.getBundleContext();

        if (bctx == null) return;

        if (files == null) return;
        
        Bundle bundle = null;
        
        try {

            // install bundles
            for (int i=0; i < files.length; i++) {
                
                // Files that do not exist are skipped silently. A path that ends with several list
                // names is passed to installBundle once per match; OSGi returns the existing
                // bundle for a location that is already installed.
                File file = new File(files[i]);
                
                if (file.exists()) {
                    
                    for (int j=0; j < list.size(); j++) {
                        
                        // take the bundle item
                        BundleItem bi = list.get(j);

                        if (files[i].endsWith(bi.getName())) {

                            String location = file.toURI().toURL().toString();

                            // install the bundle; a bundle that fails is logged and skipped
                            try {
                                bundle = bctx.installBundle(location);
                            } catch (BundleException be) {
                                bundle = null;
                                printText(new Date(), LEVEL_error, file.getName() + " : " + be.getMessage());
                            }

                            if (bundle != null) {
                                
                                printText(new Date(), LEVEL_osgi, bundle.getSymbolicName() + INSTALLED);
                                printText(null, EMPTY, ID_equal + bundle.getBundleId() + COMMA + SPACE + file.getName());
                                
                                // main bundle present
                                if (!bundle_main_present) {
                                    // The index must be greater than 0. "com.app.jframe" gives
                                    // index 8 and counts, but "jframe.app" gives 0 and does not.
                                    if (bi.isMain() && bundle.getSymbolicName().indexOf(FRAME_prefix) > 0) {
                                        bundle_main_present = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // stop framework if main bundle not present
            if (!bundle_main_present) {
                
                // Without a main bundle, no bundle is started, and the framework is stopped and
                // run through an update cycle.
                stop();
            
            } else {

                // find bundles to start
                for (int j=0; j < list.size(); j++) {

                    // find the bundle to start
                    for (int i=0; i < bctx.getBundles().length; i++) {
                        
                        // The check runs over every installed bundle, the system bundle included,
                        // and compares the end of each location URL with the list name. Bundles
                        // are started in list order, and a list name that matches several bundles
                        // starts all of them.
                        if (bctx.getBundles()[i].getLocation().endsWith(list.get(j).getName())) {
                            
                            // start the bundle if start=true or main
                            if (list.get(j).isStart() || list.get(j).isMain()) {
                                
                                // A bundle that fails to start is logged; the remaining starts go on.
                                try {
                                    bctx.getBundles()[i].start();
                                } catch (BundleException be) {
                                    printText(new Date(), LEVEL_error, bctx.getBundles()[i].getSymbolicName() + " : " + be.getMessage());
                                }
                            }
                        }
                    }
                }
            }

        } catch (MalformedURLException mue) {

        }
    }
    
    /**
     * Returns a label with a leading " : " so that it can be appended directly after a symbolic
     * name; an unrecognised state shows its numeric code.
     */
    private String getBundleState(Bundle bundle) {

        String state = EMPTY;

        if (bundle == null) return state;

        switch (bundle.getState()) {
            case Bundle.ACTIVE: state = " : ACTIVE"; break;
            case Bundle.INSTALLED: state = " : INSTALLED"; break;
            case Bundle.RESOLVED: state = " : RESOLVED"; break;
            case Bundle.STARTING: state = " : STARTING"; break;
            case Bundle.STOPPING: state = " : STOPPING"; break;
            case Bundle.UNINSTALLED: state = " : UNINSTALLED"; break;
            default: state = " : code = " + bundle.getState(); break;
        }
        return state;
    }
    
    private void printFrameworkEvent(FrameworkEvent event) {
        
        if (event == null) return;
        
        switch (event.getType()) {
            case FrameworkEvent.ERROR: System.out.println("FrameworkEvent ERROR"); break;
            case FrameworkEvent.WARNING: System.out.println("FrameworkEvent WARNING"); break;
            case FrameworkEvent.STOPPED_UPDATE: System.out.println("FrameworkEvent STOPPED_UPDATE"); break;
            case FrameworkEvent.INFO: System.out.println("FrameworkEvent INFO"); break;
            case FrameworkEvent.STARTLEVEL_CHANGED: System.out.println("FrameworkEvent STARTLEVEL_CHANGED"); break;
            case FrameworkEvent.STARTED: System.out.println("FrameworkEvent STARTED"); break;
            case FrameworkEvent.PACKAGES_REFRESHED: System.out.println("FrameworkEvent PACKAGES_REFRESHED"); break;
            case FrameworkEvent.STOPPED: System.out.println("FrameworkEvent STOPPED"); break;
            case FrameworkEvent.WAIT_TIMEDOUT: System.out.println("FrameworkEvent WAIT_TIMEDOUT"); break;
            default: System.out.println("FrameworkEvent code = " + event.getType());
        }
    }
}
