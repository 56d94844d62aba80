/*
 * Shows a password dialog and reports its outcome to a MainWeldero through callback. OK passes the
 * entered password, or null when the confirmation check fails. Cancel and closing the window both
 * pass null. The constructor stores the confirm flag before createGUI runs, because createGUI
 * reads it to choose the rows it adds, and then packs and shows the window.
 */
package com.weldero;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginForm extends JDialog {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Declared as JTextField but assigned a JPasswordField in createGUI; the OK handler reads it
	 * through getText.
	 */
	public JTextField tfPassword;
	public JTextField tfConfirm;
	public JButton btnOk;
	public JButton btnCancel;
	
	private String TITLE = "Ввод пароля";
	private String PASSWORD = "Пароль";
	private String CONFIRM = "Подтверждение";
	private boolean with_confirm = true;
	private String OK = "OK";
	private String CANCEL = "Cancel";
	/**
	 * Swing renders any label or button text that starts with <html> as HTML, so this prefix shows
	 * the captions in normal font weight.
	 */
	private final String SPAN_normal = "<html><span style=\"font-weight:normal\">";
	private MainWeldero parent;
	
	public LoginForm(MainWeldero parent, boolean with_confirm) {
		super();
		this.parent = parent;
		this.setTitle(TITLE);
		// Closing the window is treated like Cancel.
		this.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent we){
				parent.callback(null);
			}
		});
		// This must be set before createGUI on the next line, which reads it to decide whether to
		// add the confirmation row.
		this.with_confirm = with_confirm;
		this.getContentPane().add(createGUI());
		this.pack();
		this.setVisible(true);
	}
	
	private JPanel createGUI(){
		final JPanel panel = BoxLayoutUtils.createVerticalPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
		
		final JPanel pnlPassword = BoxLayoutUtils.createHorizontalPanel();
		final JLabel lblPassword = new JLabel(SPAN_normal + PASSWORD);
		pnlPassword.add(lblPassword);
		pnlPassword.add(Box.createHorizontalStrut(12));
		this.tfPassword = new JPasswordField(15);
		pnlPassword.add(this.tfPassword);
		
		// The confirmation row is always built and aligned with the others, but it is only added
		// to the panel when with_confirm is set.
		final JPanel pnlConfirm = BoxLayoutUtils.createHorizontalPanel();
		final JLabel lblConfirm = new JLabel(SPAN_normal + CONFIRM);
		pnlConfirm.add(lblConfirm);
		pnlConfirm.add(Box.createHorizontalStrut(12));
		this.tfConfirm = new JPasswordField(15);
		pnlConfirm.add(this.tfConfirm);
		
		final JPanel flow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		final JPanel grid = new JPanel(new GridLayout(1, 2, 5, 0));
		this.btnOk = new JButton(SPAN_normal + OK);
		this.btnCancel = new JButton(SPAN_normal + CANCEL);
		grid.add(this.btnOk);
		grid.add(this.btnCancel);
		flow.add(grid);
		
		this.btnCancel.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
				parent.callback(null);
			}
		});
		this.btnOk.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
				// Both fields are compared after trimming, but the untrimmed password is passed
				// on; for example " abc" and "abc " match, and " abc" is returned. A blank
				// password or a mismatch is reported as null, exactly like Cancel.
				if (with_confirm){
					if ((tfPassword.getText().trim().length() > 0) &&
							tfPassword.getText().trim().equals(tfConfirm.getText().trim())){
						parent.callback(tfPassword.getText());
					}else{
						parent.callback(null);
					}
				}else{
					// Without confirmation the raw text is passed unchecked, so an empty string
					// can reach callback, which handles an empty string the same way as null.
					parent.callback(tfPassword.getText());
				}
			}
		});
		
		
		BoxLayoutUtils.setGroupAlignmentX (new JComponent[]{
			pnlPassword, 
			pnlConfirm, 
			panel, 
			flow
		}, JComponent.LEFT_ALIGNMENT);
		BoxLayoutUtils.setGroupAlignmentY (new JComponent[]{
			this.tfPassword, 
			this.tfConfirm, 
			lblPassword, 
			lblConfirm
		}, JComponent.CENTER_ALIGNMENT);
		GUITools.makeSameSize(new JComponent[]{
			lblPassword, 
			lblConfirm
		});

		GUITools.createRecommendedMargin(new JButton[]{this.btnOk, this.btnCancel});
		GUITools.fixTextFieldSize(this.tfPassword);
		GUITools.fixTextFieldSize(this.tfConfirm);
		
		panel.add(pnlPassword);
		panel.add(Box.createVerticalStrut(12));
		if (with_confirm){
			panel.add(pnlConfirm);
		}
		panel.add(Box.createVerticalStrut(17));
		panel.add(flow);
		
		return panel;
	}

	public static void main(String[] args) {
		new LoginForm(null, true);
	}
}
