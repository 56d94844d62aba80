package com.weldero;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Buffers lines in a queue and appends them from one background thread to logs/log.txt, rotating
 * the file by size.
 */
public class LogWriter {

    // write to file
    private Thread logThread = null;
    private boolean running = false;
    
    // date format for log file name
    private String DATE_FORMAT = "yyyyMMdd_HHmmss";
    
    // log creation date
    private SimpleDateFormat sdf = null;
    private String filePath = null;
    
    private String LOG_DIR = "logs";
    private String FILE_log = "log";
    private String FILE_EXT_txt = ".txt";
    private final String CRLF = "\r\n";
    private final String SLASH = "/";
    private final char CHAR_POINT = '.';
    
    /**
     * 1024 × 800 = 819200 bytes. It is public and re-read after every batch, so a change applies
     * to the next rotation check.
     */
    public int LOG_SIZE = 1024 * 800;

    // queue params
    private final int QUEUE_SIZE = 100;
    private final int QUEUE_INCREMENT = 10;
    /**
     * Vector methods are synchronized one call at a time, so write() from callers and get/remove
     * in the writer thread do not interleave within a single call. The queue has no upper bound.
     */
    private Vector<String> queue = new Vector<String>(QUEUE_SIZE, QUEUE_INCREMENT);

    // CONSTRUCTOR
    public LogWriter() {
        
        // create folder for log files
        File logDir = new File(LOG_DIR);
        // mkdir creates only the last directory level, and its failure is ignored.
        if (!logDir.exists() || !logDir.isDirectory()) {
            logDir.mkdir();
        }

        // log file path
        filePath = LOG_DIR + SLASH + FILE_log + FILE_EXT_txt;

        // date format for the log file name
        sdf = new SimpleDateFormat(DATE_FORMAT);
        
        // rename existed log file name if exists
        File src = new File(filePath);
        if (src.exists()) {
            // The old file becomes log.<yyyyMMdd_HHmmss>.txt in the same directory.
            src.renameTo(new File(LOG_DIR + SLASH + FILE_log + CHAR_POINT + sdf.format(new Date()) + FILE_EXT_txt));
        }
    }

    /**
     * write text to log queue
     *
     * @param text
     */
    public void write(String text) {
        
        queue.add(text);
    }
    
    public void stop() {
        
        // Interrupting wakes the idle sleep; the thread writes what is queued, then ends.
        running = false;
        
        if (logThread != null) {
            
            logThread.interrupt();
        }
    }
    
    public boolean isRunning() {
        
        return running;
    }

    /**
    * 
    * write queue to file 
    */
    public void start() {
        
        running = true;
        
        // The thread is created only once; a second start() calls Thread.start on the same thread,
        // which throws IllegalThreadStateException.
        if (logThread == null) {
            
            // create thread
            logThread = new Thread(new Runnable() {
                
                public void run() {
                    
                    StringBuilder text = new StringBuilder();
                    // Lines still queued when stop() is called are written before the thread ends.
                    while (running || queue.size() > 0) {
                        while (queue.size() > 0) {
                            // The break comes when step reaches 76, so one batch holds at most
                            // 77 lines before the file is written.
                            int step = 0;
                            while (queue.size() > 0) {
                                text.append(queue.get(0) + CRLF);
                                queue.remove(0);
                                // for heavy queue step increment
                                if (step++ > (QUEUE_SIZE * 0.75)) break;
                            }

                            // The file is reopened in append mode for every batch, so a rename
                            // after one batch makes the next batch start a new log.txt.
                            try {
                                PrintWriter out = new PrintWriter(
                                    new BufferedWriter(
                                        new FileWriter(filePath, true)
                                    )
                                );
                                out.print(text.toString());
                                out.flush();
                                out.close();
                            } catch (IOException ioe) {
                                // The batch that cannot be written is reported and dropped; the
                                // next batch tries the file again.
                                System.err.println(ioe.getMessage());
                            }

                            // rename log file if reach log file size
                            File file = new File(filePath);
                            // Size is checked after writing, so a file can pass LOG_SIZE by up
                            // to one batch.
                            if (file.length() >= LOG_SIZE) {
                                file.renameTo(new File(LOG_DIR + SLASH + FILE_log + CHAR_POINT + sdf.format(new Date()) + FILE_EXT_txt));
                            }
                            text.setLength(0);
                        }
                        // pause while queue is empty; stop() interrupts the pause
                        try {
                            if (running) Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            });
            // The writer does not keep the program running once the launcher has ended.
            logThread.setDaemon(true);
        }

        // start thread
        logThread.start();
    }
}
