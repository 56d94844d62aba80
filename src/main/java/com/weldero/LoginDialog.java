/*
 * Shows a password dialog that asks either for one password or for a password plus a confirmation,
 * depending on the constructor flag. The constructor builds the content through createGUI, packs
 * it and shows it, so a new instance is visible at once. Ok prints the entered password to
 * standard output and ends the program, but in confirm mode only once both fields hold the same
 * non-blank text. Cancel only disposes the dialog, while closing the window ends the program.
 */
package com.weldero;

import java.awt.Component;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public JTextField tfPassword;
    /**
     * Both fields are public and are created even when confirmation is off; in that mode the
     * confirm field is built and aligned but never added to the panel.
     */
    public JTextField tfConfirm;

    public JButton btnOk;
    public JButton btnCancel;

    private String TITLE = "Ввод пароля";
    private String PASSWORD = "Пароль";
    private String CONFIRM = "Подтверждение";
    /**
     * The constructor overwrites this before createGUI runs, so the initial true never reaches the
     * layout or the Ok listener.
     */
    private boolean with_confirm = true;
    
    private String OK = "Ok";
    private String CANCEL = "Cancel";
    
    
    /**
     * super(parent) with a frame creates a modeless dialog, so the constructor returns as soon as
     * the dialog is shown and the outcome is reported only through the button and window
     * listeners.
     */
    public LoginDialog(JFrame parent, boolean with_confirm) {
        super(parent);
        
        setTitle(TITLE);
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent we) {
                System.out.println("***");
                // Closing from the title bar ends the whole JVM with status 0, unlike Cancel,
                // which only disposes the dialog.
                dispose();
                System.exit(0);
            }
        });
        
        // Must be assigned before createGUI is called, since both the Ok listener and the choice
        // to add the confirm row read this field.
        this.with_confirm = with_confirm;
        
        getContentPane().add(createGUI());
        pack();
        setVisible(true);
    }

    /**
     * create GUI
     *
     * @return
     */
    private JPanel createGUI() {
        JPanel panel = BoxLayoutUtils.createVerticalPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // panel for password    
        JPanel pnlPassword = BoxLayoutUtils.createHorizontalPanel();
        JLabel lblPassword = new JLabel(PASSWORD);
        pnlPassword.add(lblPassword);
        pnlPassword.add(Box.createHorizontalStrut(12));
        tfPassword = new JPasswordField(15);
        pnlPassword.add(tfPassword);

        // panel for confirm
        JPanel pnlConfirm = BoxLayoutUtils.createHorizontalPanel();
        JLabel lblConfirm = new JLabel(CONFIRM);
        pnlConfirm.add(lblConfirm);
        pnlConfirm.add(Box.createHorizontalStrut(12));
        tfConfirm = new JPasswordField(15);
        pnlConfirm.add(tfConfirm);

        // right-aligned row with the buttons
        JPanel flow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        JPanel grid = new JPanel(new GridLayout(1, 2, 5, 0));
        
        btnOk = new JButton(OK);
        btnCancel = new JButton(CANCEL);
        
        grid.add(btnOk);
        grid.add(btnCancel);
        
        flow.add(grid);

        //
        // Listeners
        //

        // Handle the cancel button
        btnCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                System.out.println("...");
                dispose();
            }
        });

        btnOk.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                if (with_confirm) {
                    // Both values are trimmed before comparing, so "abc " and "abc" match. A blank
                    // password or a mismatch leaves the dialog open with no message. The printed
                    // value is the untrimmed first field.
                    if (tfPassword.getText().trim().length() > 0 && tfPassword.getText().trim().equals(tfConfirm.getText().trim())) {
                        System.out.println("login = '" + tfPassword.getText() + "'");
                        System.exit(0);
                    }
                } else {
                    // Without confirmation any content is accepted, including an empty field.
                    System.out.println("login = '" + tfPassword.getText() + "'");
                    System.exit(0);
                }
            }
        });

        // Giving every row and the outer panel the same left X alignment makes the vertical box
        // line the rows up along the left edge instead of placing rows of different widths at
        // different offsets.
        BoxLayoutUtils.setGroupAlignmentX(new JComponent[] {pnlPassword, pnlConfirm, panel, flow}, Component.LEFT_ALIGNMENT);
        BoxLayoutUtils.setGroupAlignmentY(new JComponent[] {tfPassword, tfConfirm, lblPassword, lblConfirm}, Component.CENTER_ALIGNMENT);

        GUITools.makeSameSize(new JComponent[] {lblPassword, lblConfirm});
        GUITools.createRecommendedMargin(new JButton[] {btnOk, btnCancel});
        GUITools.fixTextFieldSize(tfPassword);
        GUITools.fixTextFieldSize(tfConfirm);

        // add components
        panel.add(pnlPassword);
        panel.add(Box.createVerticalStrut(12));
        // In confirm mode the spacing is 12 px between the rows and 17 px above the buttons. In
        // single-field mode the two struts stack, leaving 29 px between the password row and the
        // buttons.
        if (with_confirm) {
            panel.add(pnlConfirm);
        }
        panel.add(Box.createVerticalStrut(17));
        panel.add(flow);
        
        return panel;
    }
    
    public static void main(String[] args) {
        // false shows the single-field variant without confirmation. Without a parent frame of its
        // own, the program ends once Cancel has closed the dialog.
        new LoginDialog(null, false);
    }
}
