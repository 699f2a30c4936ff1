/*
 * Single-method callback that receives a SwipeMenu through create.
 */
package cn.galmeria.ui;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
