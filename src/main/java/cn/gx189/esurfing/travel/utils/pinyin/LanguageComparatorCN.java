package cn.gx189.esurfing.travel.utils.pinyin;

import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Orders Chinese and Latin text alike by pinyin: each Chinese character counts as its first
 * reading, so "张" sorts with "zhang" between "Y" and "Zo".
 */
public class LanguageComparatorCN implements Comparator<String> {

	public int compare(String one, String another) {
		return toPinyin(one).compareTo(toPinyin(another));
	}

	private static String toPinyin(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
			if (pinyin != null && pinyin.length > 0) {
				sb.append(pinyin[0]);
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}
}
