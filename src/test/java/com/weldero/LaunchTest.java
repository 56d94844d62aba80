/*
 * Launches MainWeldero inside this process from folders built by TestFolder. The outcome is
 * checked through bundle states, captured System.out or System.err, and the files under logs. The
 * last test drives LogWriter on its own, without a framework. Tests that start a framework stop it
 * in finally, because every test reuses the same working folder.
 */
package com.weldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class LaunchTest {
	
	@Test
	public void startsMainAndStartBundlesAndOnlyInstallsTheRest() throws Exception {
		TestFolder.launchFolder(TestFolder.DIR, "");
		// other.jar is in the bundles folder but not listed in bundles.ini, so it must not be
		// installed at all (its state is null). extra.jar is listed without a flag, so it is
		// installed but not started.
		TestFolder.bundle(new File(TestFolder.DIR, "configuration/bundles/other.jar"), "test.other");
		MainWeldero mw = new MainWeldero();
		try {
			Map<String, Integer> states = TestFolder.states(mw);
			assertEquals(Integer.valueOf(Bundle.ACTIVE), states.get("test.jframe"));
			assertEquals(Integer.valueOf(Bundle.ACTIVE), states.get("test.svc"));
			assertEquals(Integer.valueOf(Bundle.INSTALLED), states.get("test.extra"));
			assertNull(states.get("test.other"));
		} finally {
			TestFolder.stop(mw);
		}
	}
	
	@Test
	public void bundlesThatFailToInstallOrStartAreSkipped() throws Exception {
		TestFolder.launchFolder(TestFolder.DIR, "");
		File bundles = new File(TestFolder.DIR, "configuration/bundles");
		// Each "\\\n" in the Java source is a backslash and a newline, so the bundles value
		// continues over three lines, properties-style.
		TestFolder.write(new File(TestFolder.DIR, "configuration/bundles.ini"), "bundles=broken.jar@start, \\\nnoact.jar@start, \\\napp.jframe.jar@main\n");
		TestFolder.write(new File(bundles, "broken.jar"), "not a jar\n");
		// broken.jar is not a jar and so fails to install. noact.jar names an activator class it
		// does not contain, so its start fails. The main bundle must still reach ACTIVE.
		TestFolder.bundle(new File(bundles, "noact.jar"), "test.noact", "Bundle-Activator", "test.Missing");
		MainWeldero mw = new MainWeldero();
		try {
			assertEquals(Integer.valueOf(Bundle.ACTIVE), TestFolder.states(mw).get("test.jframe"));
		} finally {
			TestFolder.stop(mw);
		}
	}
	
	@Test
	public void logsTheCheckedLevelsToConsoleAndFile() throws Exception {
		// log.level=OSGi lets through the OSGi and START lines checked below but no INFO lines.
		TestFolder.launchFolder(TestFolder.DIR, "log.console=true\nlog.level=OSGi\nlog.file=true\n");
		TestFolder.write(new File(TestFolder.DIR, "logs/log.txt"), "earlier run\n");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		MainWeldero mw = null;
		try {
			mw = new MainWeldero();
			String console = buf.toString("UTF-8");
			assertTrue(console, console.contains("OSGi         test.jframe : INSTALLED"));
			assertTrue(console, console.contains("START        Framework start"));
			assertFalse(console, console.contains("INFO"));
			List<String> lines = Arrays.asList(console.split("\r?\n"));
			File log = new File(TestFolder.DIR, "logs/log.txt");
			// The log file is written on another thread, so the test polls up to 50 times at 100
			// ms, five seconds in all, until the file's lines equal the console lines.
			for (int i = 0; i < 50 && !(log.exists() && Files.readAllLines(log.toPath()).equals(lines)); i++){
				Thread.sleep(100);
			}
			assertEquals(lines, Files.readAllLines(log.toPath()));
			// The earlier log.txt is kept under a name with 8 and 6 digits; exactly one such file
			// must exist, and it holds the earlier run's line.
			File[] old = new File(TestFolder.DIR, "logs").listFiles((dir, name) -> name.matches("log\\.\\d{8}_\\d{6}\\.txt"));
			assertEquals(1, old.length);
			assertEquals("earlier run", Files.readAllLines(old[0].toPath()).get(0));
		} finally {
			System.setOut(out);
			mw.log_writer.stop();
			TestFolder.stop(mw);
		}
	}
	
// Пока logs/ занят файлом, запись сообщается в stderr; потом строки снова пишутся
	@Test
	public void aLogFileThatCannotBeOpenedIsReportedAndLaterLinesAreWritten() throws Exception {
		File logs = new File(TestFolder.DIR, "logs");
		// After clearing, a plain file is written at the logs path, so log.txt cannot be created
		// under it.
		TestFolder.clear(TestFolder.DIR);
		TestFolder.write(logs, "not a folder\n");
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true, "UTF-8"));
		LogWriter writer = new LogWriter();
		try {
			writer.write("first");
			writer.start();
			// Polls System.err for up to three seconds (30 × 100 ms) for the write failure to
			// appear.
			for (int i = 0; i < 30 && buf.size() == 0; i++){
				Thread.sleep(100);
			}
			assertTrue(buf.size() > 0);
		} finally {
			System.setErr(err);
		}
		// Once logs is a folder again, only "second" must reach log.txt; "first" was lost while
		// the path was blocked.
		logs.delete();
		logs.mkdir();
		writer.write("second");
		writer.stop();
		File log = new File(logs, "log.txt");
		for (int i = 0; i < 30 && !log.exists(); i++){
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("second"), Files.readAllLines(log.toPath()));
	}
}
