/*
 * Tests hiding the launcher's configuration. Each test builds a folder whose weldero.ini says
 * configuration=hide or configuration=open, then starts a launch by constructing MainWeldero. It
 * fills and confirms the LoginForm on the event thread, and checks the bundle states, whether
 * configuration.data exists and what is left under configuration. hide() prepares the folder and
 * enters the password for the other tests. Each test stops the framework in finally, so the next
 * launch in the shared folder starts clean.
 */
package com.weldero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.osgi.framework.Bundle;

// Скрытие и открытие конфигурации через форму ввода пароля, в процессе теста под xvfb
public class ConfigurationTest {
	
	private static final File DIR = TestFolder.DIR;
	private static final File DATA = new File(DIR, "configuration.data");
	private static final File SETTINGS = new File(DIR, "configuration/app/settings.txt");
	
	/**
	 * Returns the first LoginForm that is showing, or null if there is none; the tests use this to
	 * tell a launch that asked for a password from one that did not.
	 */
	private static LoginForm openForm(){
		for (Window w : Window.getWindows()){
			if ((w instanceof LoginForm) && w.isShowing()){
				return (LoginForm) w;
			}
		}
		return null;
	}
	
	private static void enter(String password, String confirm) throws Exception {
		LoginForm form = openForm();
		// invokeAndWait runs the edits and the click on the Swing event thread and returns only
		// after the OK handler has finished, so the assertions that follow see its effect.
		SwingUtilities.invokeAndWait(() -> {
			form.tfPassword.setText(password);
			form.tfConfirm.setText(confirm);
			form.btnOk.doClick();
		});
	}
	
	private static void assertOnlyBundlesLeft(){
		// After hiding, configuration must contain exactly one entry, the bundles folder.
		assertArrayEquals(new String[]{"bundles"}, new File(DIR, "configuration").list());
	}
	
	private static void assertLaunched(MainWeldero mw){
		assertEquals(Integer.valueOf(Bundle.ACTIVE), TestFolder.states(mw).get("test.jframe"));
	}
	
// Скрывает конфигурацию папки с паролем pwd
	private static MainWeldero hide(String pwd, String confirm) throws Exception {
		TestFolder.launchFolder(DIR, "configuration=hide\n");
		TestFolder.write(SETTINGS, "key=значение\n");
		MainWeldero mw = new MainWeldero();
		// In hide mode the confirmation field is showing; in open mode it is not.
		assertTrue(openForm().tfConfirm.isShowing());
		assertTrue(openForm().tfPassword instanceof JPasswordField && openForm().tfConfirm instanceof JPasswordField);
		enter(pwd, confirm);
		return mw;
	}
	
	@Test
	public void hideEncryptsTheConfigurationAfterTheLaunch() throws Exception {
		MainWeldero mw = hide("secret", "secret");
		try {
			assertLaunched(mw);
			assertTrue(DATA.exists());
			assertOnlyBundlesLeft();
		} finally {
			TestFolder.stop(mw);
		}
	}
	
	@Test
	public void hideWithUnequalEntriesLaunchesAndHidesNothing() throws Exception {
		MainWeldero mw = hide("secret", "other");
		try {
			assertLaunched(mw);
			// When the two entries differ, the launch still goes ahead, but configuration.data is
			// not written and settings.txt stays in place.
			assertFalse(DATA.exists());
			assertTrue(SETTINGS.exists());
		} finally {
			TestFolder.stop(mw);
		}
	}
	
	@Test
	public void runHiddenLaunchesWithoutFormAndClearsAgain() throws Exception {
		TestFolder.stop(hide("secret", "secret"));
		MainWeldero mw = new MainWeldero();
		try {
			assertNull(openForm());
			assertLaunched(mw);
			assertOnlyBundlesLeft();
			assertTrue(DATA.exists());
		} finally {
			TestFolder.stop(mw);
		}
	}
	
	@Test
	public void openKeepsTheDataOnWrongOrEmptyPasswordAndRestoresOnRightOne() throws Exception {
		TestFolder.stop(hide("secret", "secret"));
		TestFolder.write(new File(DIR, "weldero.ini"), "configuration=open\n");
		MainWeldero mw = new MainWeldero();
		assertFalse(openForm().tfConfirm.isShowing());
		enter("wrong", "");
		// A wrong password leaves framework null, so nothing is launched, and the encrypted data
		// and the bundles folder stay as they were.
		assertNull(mw.framework);
		assertOnlyBundlesLeft();
		assertTrue(DATA.exists());
		
// Пустой пароль: запуск с расшифрованной конфигурацией, затем она удаляется
		mw = new MainWeldero();
		try {
			enter("", "");
			assertLaunched(mw);
			assertOnlyBundlesLeft();
			assertTrue(DATA.exists());
		} finally {
			TestFolder.stop(mw);
		}
		
		// With the right password the files come back byte for byte: bundles.ini equals
		// BUNDLES_INI, settings.txt keeps its UTF-8 text, and configuration.data is removed.
		mw = new MainWeldero();
		try {
			enter("secret", "");
			assertLaunched(mw);
			assertFalse(DATA.exists());
			assertEquals(TestFolder.BUNDLES_INI, new String(Files.readAllBytes(new File(DIR, "configuration/bundles.ini").toPath()), "UTF-8"));
			assertEquals("key=значение\n", new String(Files.readAllBytes(SETTINGS.toPath()), "UTF-8"));
		} finally {
			TestFolder.stop(mw);
		}
	}
	
	@Test
	public void openReportsAConfigurationDataThatCannotBeDecrypted() throws Exception {
		TestFolder.launchFolder(DIR, "configuration=open\n");
		// Plain text in configuration.data cannot be decrypted. System.err is swapped for a buffer
		// so that the reported "Exception : " line can be checked.
		TestFolder.write(DATA, "not encrypted\n");
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true, "UTF-8"));
		try {
			new MainWeldero();
			enter("secret", "");
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString("UTF-8").contains("Exception : "));
	}
}
