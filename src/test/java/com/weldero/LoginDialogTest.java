/*
 * Drives LoginDialog on the Swing event thread. With unequal entries, OK keeps the dialog open and
 * prints nothing, while Cancel disposes it and prints "...". When the dialog is started through
 * main, Cancel also disposes its owner frame. The dialog field carries the instance out of the
 * event-thread lambdas.
 */
package com.weldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LoginDialogTest {
	
	private LoginDialog dialog;
	
	@Test
	public void unequalEntriesKeepItOpenAndCancelCloses() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			SwingUtilities.invokeAndWait(() -> {
				dialog = new LoginDialog(new JFrame(), true);
				assertTrue(dialog.tfPassword instanceof JPasswordField && dialog.tfConfirm instanceof JPasswordField);
				dialog.tfPassword.setText("secret");
				dialog.tfConfirm.setText("other");
				dialog.btnOk.doClick();
			});
			assertTrue(dialog.isShowing());
			assertEquals("", buf.toString("UTF-8"));
			SwingUtilities.invokeAndWait(() -> dialog.btnCancel.doClick());
			assertFalse(dialog.isDisplayable());
			assertEquals("...", buf.toString("UTF-8").trim());
		} finally {
			System.setOut(out);
		}
	}
	
// Программа сама (main): после Cancel не остаётся окна, которое держит процесс
	@Test
	public void cancelInTheProgramLeavesNoWindowOpen() throws Exception {
		SwingUtilities.invokeAndWait(() -> LoginDialog.main(new String[0]));
		// Picks the showing LoginDialog that main opened; if several are showing, the last one
		// found wins.
		for (Window w : Window.getWindows()){
			if ((w instanceof LoginDialog) && w.isShowing()){
				dialog = (LoginDialog) w;
			}
		}
		SwingUtilities.invokeAndWait(() -> dialog.btnCancel.doClick());
		// An empty task queued after the click returns only once events posted by the Cancel
		// handler have run, so the owner is checked after its disposal.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(dialog.getOwner().isDisplayable());
	}
}
