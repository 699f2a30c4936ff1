/*
 * Listener for network state changes, app initialisation success and login outcome.
 */
package cn.galmeria.manager;

public interface LoginInterface
{
	public void networkStateChanged(boolean connected);
	public void appInitSuccess();
	public void login(boolean success);
}
