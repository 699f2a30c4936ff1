/*
 * Listener through which MessageManager hands over each newly sent message.
 */
package cn.galmeria.manager;

import cn.galmeria.cache.MessageCache;

public interface MessageManagerInterface {
    void msgUpdate(MessageCache messageCache);
}
