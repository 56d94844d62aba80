/*
 * Runs MainWeldero as a child JVM whose working directory is a prepared subfolder, then checks its
 * combined output for bundle states and launcher messages. run() waits at most 30 seconds, kills
 * the process if it is still running, and requires exit code 0.
 */
package com.weldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// Без главного бандла загрузчик вызывает System.exit, поэтому он запускается дочерним процессом
public class LauncherProcessTest {
	
	private static String run(File dir) throws Exception {
		String cp = new File("../classes").getAbsolutePath() + File.pathSeparator + new File("../lib").getAbsolutePath() + File.separator + "*";
		File output = new File(dir.getPath() + ".out");
		// Standard error is merged into standard output and both go to a file beside the folder,
		// named dir's path plus ".out", so the output can be read after the process ends.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "com.weldero.MainWeldero")
			.directory(dir).redirectErrorStream(true).redirectOutput(output).start();
		if (!p.waitFor(30, TimeUnit.SECONDS)){
			p.destroyForcibly();
			throw new AssertionError("the launcher did not end");
		}
		String text = new String(Files.readAllBytes(output.toPath()), "UTF-8");
		// The output text is used as the assertion message, so a nonzero exit shows what the
		// launcher printed.
		assertEquals(text, 0, p.exitValue());
		return text;
	}
	
	@Test
	public void withoutMainBundleInstallsStopsAndExits() throws Exception {
		File dir = new File(TestFolder.DIR, "no-main");
		TestFolder.clear(dir);
		TestFolder.write(new File(dir, "weldero.ini"), "log.console=true\nlog.level=INFO,OSGi\n");
// "jframe" в начале символического имени не делает бандл главным
		TestFolder.write(new File(dir, "configuration/bundles.ini"), "bundles=jframe.jar@main, \\\nsvc.jar@start\n");
		TestFolder.bundle(new File(dir, "configuration/bundles/jframe.jar"), "jframe.app");
		TestFolder.bundle(new File(dir, "configuration/bundles/svc.jar"), "test.svc");
		String out = run(dir);
		assertTrue(out, out.contains("jframe.app : INSTALLED"));
		assertTrue(out, out.contains("test.svc : INSTALLED"));
		// With no main bundle, the bundles are only installed, the framework stops, and the
		// process still exits with 0.
		assertTrue(out, out.contains("FrameworkEvent STOPPED"));
		assertTrue(out, out.contains("Framework update ..."));
	}
	
	@Test
	public void withoutBundlesIniExitsWithLogFileOn() throws Exception {
		File dir = new File(TestFolder.DIR, "no-ini");
		TestFolder.clear(dir);
		TestFolder.write(new File(dir, "weldero.ini"), "log.console=true\nlog.level=INFO,OSGi\nlog.file=true\n");
		TestFolder.bundle(new File(dir, "configuration/bundles/svc.jar"), "test.svc");
		String out = run(dir);
		// Without bundles.ini the "Install bundles" step is still logged before the framework
		// stops.
		assertTrue(out, out.contains("Install bundles"));
		assertTrue(out, out.contains("FrameworkEvent STOPPED"));
	}
	
	@Test
	public void corruptConfigurationDataIsReportedAndTheLauncherEnds() throws Exception {
		File dir = new File(TestFolder.DIR, "corrupt");
		TestFolder.clear(dir);
		TestFolder.write(new File(dir, "weldero.ini"), "log.file=true\n");
		TestFolder.write(new File(dir, "configuration.data"), "not encrypted\n");
		String out = run(dir);
		// Here only log.file is set, so the combined output must still carry the decryption
		// failure reported as "Exception : ".
		assertTrue(out, out.contains("Exception : "));
	}
}
