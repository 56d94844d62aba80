package com.weldero;

// Элемент списка бандлов из configuration/bundles.ini: имя файла и флаги @start / @main
public class BundleItem {
	
	private String name;
	private boolean start = false;
	private boolean main = false;
	
	public BundleItem(String name) {
		this.name = name;
	}
	
	public BundleItem(String name, boolean start) {
		this.name = name;
		this.start = start;
	}
	
	public String getName(){
		return name;
	}
	
	public boolean isStart(){
		return start;
	}
	
	public boolean isMain(){
		return main;
	}
	
	public void setMain(boolean main){
		this.main = main;
	}
}
