package com.weldero;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

// Размеры и отступы компонентов форм ввода пароля
public class GUITools {
	
// Одинаковый размер группы компонентов: по наибольшей ширине и высоте.
// Метки равной ширины начинают поля ввода с одной координаты x.
	public static void makeSameSize(JComponent[] components){
		Dimension size = new Dimension(0, 0);
		for (int i = 0; i < components.length; i++){
			Dimension ps = components[i].getPreferredSize();
			size.width = Math.max(size.width, ps.width);
			size.height = Math.max(size.height, ps.height);
		}
		for (int i = 0; i < components.length; i++){
			components[i].setPreferredSize(new Dimension(size));
			components[i].setMinimumSize(new Dimension(size));
			components[i].setMaximumSize(new Dimension(size));
		}
	}
	
// Рекомендованные отступы текста кнопок: 14 пикселей слева и справа
	public static void createRecommendedMargin(JButton[] buttons){
		for (int i = 0; i < buttons.length; i++){
			Insets margin = buttons[i].getMargin();
			margin.left = 14;
			margin.right = 14;
			buttons[i].setMargin(margin);
		}
	}
	
// Поле ввода сохраняет свою высоту в строке BoxLayout и растягивается только в ширину
	public static void fixTextFieldSize(JTextField field){
		Dimension size = field.getPreferredSize();
		size.width = field.getMaximumSize().width;
		field.setMaximumSize(size);
	}
}
