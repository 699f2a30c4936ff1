/*
 * Callbacks a UINavigation bar makes when its left or right button is clicked.
 */
package cn.galmeria.ui;

public interface UINavigationInterface {
	void leftClick();
	void rightClick();
}
