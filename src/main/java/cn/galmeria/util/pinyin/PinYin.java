package cn.galmeria.util.pinyin;

import cn.galmeria.log.LogWarpper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese text to pinyin, through pinyin4j.
 */
public class PinYin {

	private static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	static {
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Each Chinese character becomes its pinyin without tone; other characters are kept. The
	 * result is in capitals, e.g. "张三" gives "ZHANGSAN" and "Tom" gives "TOM", so every name
	 * sorts and indexes by its first letter. null gives null.
	 */
	public static String getPinYin(String str) {
		if (str == null) {
			return null;
		}
		try {
			return PinyinHelper.toHanYuPinyinString(str, format, "", true).toUpperCase();
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			LogWarpper.LogE(e.toString());
			return str.toUpperCase();
		}
	}
}
