/*
 * Builds launcher folders in the working directory for the tests. clear removes the loader's
 * files, write and bundle create UTF-8 text files and manifest-only bundle jars along with their
 * parent folders, and launchFolder combines these into a folder ready to start. states reads a
 * MainWeldero's bundle states and stop ends its framework. All tests share DIR, so each setup
 * begins with clear.
 */
package com.weldero;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;

// Рабочая папка тестов (workingDirectory surefire под target/): файлы загрузчика и бандлы из одного манифеста
class TestFolder {
	
	static final File DIR = new File(System.getProperty("user.dir"));
	static final String BUNDLES_INI = "bundles=app.jframe.jar@main, \\\nsvc.jar@start, \\\nextra.jar\n";
	
	static void clear(File dir){
		for (String name : new String[]{"weldero.ini", "configuration", "configuration.data", "logs"}){
			delete(new File(dir, name));
		}
	}
	
	/**
	 * Deletes depth first. listFiles gives null for a plain file or a missing path, which ends the
	 * recursion, and each folder is emptied before its own delete.
	 */
	static void delete(File file){
		File[] files = file.listFiles();
		if (files != null){
			for (File f : files){
				delete(f);
			}
		}
		file.delete();
	}
	
	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
	
// header: пары имя, значение дополнительных заголовков манифеста
	static void bundle(File file, String symbolicName, String... header) throws IOException {
		Manifest mf = new Manifest();
		Attributes attrs = mf.getMainAttributes();
		attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attrs.putValue("Bundle-ManifestVersion", "2");
		attrs.putValue("Bundle-SymbolicName", symbolicName);
		// Headers are read in name/value pairs; the i + 1 bound skips a final name that has no
		// value.
		for (int i = 0; i + 1 < header.length; i += 2){
			attrs.putValue(header[i], header[i + 1]);
		}
		file.getParentFile().mkdirs();
		// The jar holds only the manifest, which is written when the stream is closed.
		new JarOutputStream(new FileOutputStream(file), mf).close();
	}
	
// Папка с weldero.ini и bundles.ini: главный бандл, бандл @start и бандл без флага
	static void launchFolder(File dir, String ini) throws IOException {
		clear(dir);
		write(new File(dir, "weldero.ini"), ini);
		write(new File(dir, "configuration/bundles.ini"), BUNDLES_INI);
		bundle(new File(dir, "configuration/bundles/app.jframe.jar"), "test.jframe");
		bundle(new File(dir, "configuration/bundles/svc.jar"), "test.svc");
		bundle(new File(dir, "configuration/bundles/extra.jar"), "test.extra");
	}
	
	static Map<String, Integer> states(MainWeldero mw){
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Maps each installed bundle's symbolic name to its state constant, for example
		// Bundle.ACTIVE.
		for (Bundle b : mw.framework.getBundleContext().getBundles()){
			map.put(b.getSymbolicName(), b.getState());
		}
		return map;
	}
	
	static void stop(MainWeldero mw) throws Exception {
		if ((mw != null) && (mw.framework != null)){
			mw.framework.stop();
			// Waits up to 10000 ms for the stop to complete, so the next test does not launch over
			// a framework that is still shutting down.
			mw.framework.waitForStop(10000);
		}
	}
}
