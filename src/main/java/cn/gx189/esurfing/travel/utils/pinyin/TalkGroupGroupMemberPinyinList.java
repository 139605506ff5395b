package cn.gx189.esurfing.travel.utils.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Names grouped by the capital first letter of their pinyin: a Chinese first character gives the
 * first letter of its reading, a Latin one its capital, anything else "#".
 */
public class TalkGroupGroupMemberPinyinList {

	private HashList<String, String> hashList = new HashList<String, String>(
			new KeySort<String, String>() {
				public String getKey(String value) {
					return getFirstChar(value);
				}
			});

	public String getFirstChar(String value) {
		if (value == null || value.length() == 0) {
			return "#";
		}
		char firstChar = value.charAt(0);
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(firstChar);
		if (pinyin != null && pinyin.length > 0) {
			firstChar = pinyin[0].charAt(0);
		}
		firstChar = Character.toUpperCase(firstChar);
		if (firstChar >= 'A' && firstChar <= 'Z') {
			return String.valueOf(firstChar);
		}
		return "#";
	}

	public HashList<String, String> getHashList() {
		return hashList;
	}
}
