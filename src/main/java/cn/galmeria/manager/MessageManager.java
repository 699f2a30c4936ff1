/*
 * Keeps chat messages in CacheContainer and tells registered delegates about newly sent ones.
 * Sending a voice or image message builds a MessageCache under a random UUID, marks it outgoing
 * with setRecv(false) and stores it. The message is then pushed to every live delegate through
 * MessageManagerInterface. getAllMessage answers synchronously from a fixed local set rather than
 * from a request.
 */
package cn.galmeria.manager;

import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.MessageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessageManager extends Manager{
    private static MessageManager inst = null;
    /**
     * Creates the single instance lazily on first use and returns the same one afterwards.
     */
    public static MessageManager getInstance(){
        if(inst == null){
            inst = new MessageManager();
        }
        return inst;
    }

    /**
     * Builds six messages: an image, a text and a voice pair, where the second of each pair is
     * marked not received. Each message is put in the cache. The caller's callback runs with the
     * list before this method returns.
     */
    public void getAllMessage(CommonCallback commonCallback){
        List<MessageCache> ret = new ArrayList<>();
        MessageCache cache1 = new MessageCache(UUID.randomUUID().toString(), CacheContainer.CacheType.MESSAGE_CACHE);
        cache1.setImage("");
        CacheContainer.getInstance().put(cache1);
        ret.add(cache1);

        MessageCache cache11 = new MessageCache(UUID.randomUUID().toString(), CacheContainer.CacheType.MESSAGE_CACHE);
        cache11.setImage("");
        cache11.setRecv(false);
        CacheContainer.getInstance().put(cache11);
        ret.add(cache11);

        MessageCache cache2 = new MessageCache(UUID.randomUUID().toString(), CacheContainer.CacheType.MESSAGE_CACHE);
        cache2.setText("hello 您好");
        CacheContainer.getInstance().put(cache2);
        ret.add(cache2);

        MessageCache cache22 = new MessageCache(UUID.randomUUID().toString(), CacheContainer.CacheType.MESSAGE_CACHE);
        cache22.setText("hello 您好");
        cache22.setRecv(false);
        CacheContainer.getInstance().put(cache22);
        ret.add(cache22);

        MessageCache cache3 = new MessageCache(UUID.randomUUID().toString(), CacheContainer.CacheType.MESSAGE_CACHE);
        cache3.setVoice("");
        CacheContainer.getInstance().put(cache3);
        ret.add(cache3);

        MessageCache cache33 = new MessageCache(UUID.randomUUID().toString(), CacheContainer.CacheType.MESSAGE_CACHE);
        cache33.setVoice("");
        cache33.setRecv(false);
        CacheContainer.getInstance().put(cache33);
        ret.add(cache33);

        callback(commonCallback, true, ret);
    }

    /**
     * The file path goes into the message unchanged; nothing is sent over the network here, only
     * the cache and delegates are updated.
     */
    public void sendVoiceMsg(String file){
        MessageCache cache = new MessageCache(UUID.randomUUID().toString(), CacheContainer.CacheType.MESSAGE_CACHE);
        cache.setVoice(file);
        cache.setRecv(false);
        CacheContainer.getInstance().put(cache);

        sendMessageUpdate(cache);
    }

    public void sendImageMsg(String imageFile){
        MessageCache cache = new MessageCache(UUID.randomUUID().toString(), CacheContainer.CacheType.MESSAGE_CACHE);
        cache.setImage(imageFile);
        cache.setRecv(false);
        CacheContainer.getInstance().put(cache);

        sendMessageUpdate(cache);
    }

    private void sendMessageUpdate(MessageCache cache){
        // Every live delegate on this manager is cast to MessageManagerInterface, so registering
        // any other type here throws ClassCastException. Cleared references are skipped but not
        // removed.
        for(WeakReference<Object> weakReference : delegates){
            if(weakReference == null || weakReference.get() == null){
                continue;
            }

            MessageManagerInterface messageManagerInterface = (MessageManagerInterface)weakReference.get();
            messageManagerInterface.msgUpdate(cache);
        }
    }
    private MessageManager(){
        super();
    }
}
