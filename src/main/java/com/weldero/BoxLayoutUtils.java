/*
 * Builds JPanels laid out by BoxLayout along the vertical or horizontal axis, and gives every
 * component in an array one shared X or Y alignment so that they line up in such a panel.
 */
package com.weldero;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

// Панели с BoxLayout и выравнивание групп компонентов
public class BoxLayoutUtils {
	
	public static JPanel createVerticalPanel(){
		JPanel panel = new JPanel();
		// BoxLayout must be given the same panel that it lays out, so the panel is created first
		// and then passed to it.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		return panel;
	}
	
	public static JPanel createHorizontalPanel(){
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		return panel;
	}
	
// BoxLayout выстраивает компоненты в линию, только если их выравнивание одинаково
	public static void setGroupAlignmentX(JComponent[] components, float alignment){
		for (int i = 0; i < components.length; i++){
			components[i].setAlignmentX(alignment);
		}
	}
	
	public static void setGroupAlignmentY(JComponent[] components, float alignment){
		for (int i = 0; i < components.length; i++){
			components[i].setAlignmentY(alignment);
		}
	}
}
