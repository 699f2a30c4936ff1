package cn.galmeria.cache;

import android.graphics.drawable.Drawable;

import cn.galmeria.util.SoundUtil;

import com.alibaba.fastjson.JSONObject;

/**
 * One chat message: a picture, a voice clip or a text, whichever setter was called. A message
 * is received unless setRecv(false) marks it as sent.
 */
public class MessageCache extends BaseCache {
	private String image;// 图片文件路径
	private String voice;// 语音文件路径
	private int voiceLength;// 语音时长，秒
	private String text;
	private boolean recv = true;

	public MessageCache(String key, CacheContainer.CacheType type) {
		super(key, type);
	}

	public boolean isRecv() {
		return recv;
	}

	public boolean isSend() {
		return !recv;
	}

	public void setRecv(boolean recv) {
		this.recv = recv;
	}

	public boolean isImage() {
		return image != null;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Drawable getImageDrawable() {
		return ResourceCache.getDrawableByFile(image);
	}

	public boolean isVoice() {
		return voice != null;
	}

	/**
	 * The length is read from the file once, here, because reading it resets the shared player
	 * that plays voices.
	 */
	public void setVoice(String voice) {
		this.voice = voice;
		this.voiceLength = SoundUtil.getInstance().getDuration(voice);
	}

	public String getVoice() {
		return voice;
	}

	/**
	 * Whole seconds; 0 when the file is missing or unreadable.
	 */
	public int getVoiceLength() {
		return voiceLength;
	}

	public boolean isText() {
		return text != null;
	}

	public void setText(String text) {
		this.text = text;
	}

	public CharSequence getText() {
		return text;
	}

	public static String createKey(JSONObject jsonObject) {
		return jsonObject.getString("id");
	}
}
