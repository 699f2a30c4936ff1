/*
 * Single-method callback receiving a checked state as a boolean.
 */
package cn.galmeria.ui;

public interface SwitchActionInterface {
	public void checked(boolean checked);
}
