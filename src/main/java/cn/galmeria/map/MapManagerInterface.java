/*
 * Notified by MapManager after setLocation stores a new position.
 */
package cn.galmeria.map;

public interface MapManagerInterface {
	void locationChanged();
}
