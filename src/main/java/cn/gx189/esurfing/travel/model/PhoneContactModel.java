/*
 * Holds one address-book entry with a picture, a name and a phone number, all strings, built
 * either from an org.json JSONObject or from the current row of an Android Cursor whose columns
 * use the same names.
 */
package cn.gx189.esurfing.travel.model;

import android.database.Cursor;

import cn.com.altalix.android.dao.SXBaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机通讯录实体类
 * 
 * @ClassName: PhoneContactModel
 * 
 */
public class PhoneContactModel extends SXBaseModel {

	public String headface;// 头像
	public String nickname;// 名称
	public String mobile;// 电话

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadface() {
		return headface;
	}

	public void setHeadface(String headface) {
		this.headface = headface;
	}

	/**
	 * 初始化
	 */
	public static SXBaseModel initWithDataDic(JSONObject dittmPhoneContact) {
		PhoneContactModel phoneContact = null;
		if (dittmPhoneContact == null) {
			return phoneContact;
		}
		phoneContact = new PhoneContactModel();
		// getString throws when a key is absent, so parsing stops there. The fields after it stay
		// null, and the partly filled object is still returned.
		try {
			phoneContact.headface = dittmPhoneContact.getString("headface");
			phoneContact.nickname = dittmPhoneContact.getString("nickname");
			phoneContact.mobile = dittmPhoneContact.getString("mobile");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return phoneContact;
	}


	/**
	 * Reads the row the cursor currently points at, so the caller must position the cursor first.
	 */
	public static SXBaseModel initWithResultSet(Cursor cursor) {
		if (null == cursor)
			return null;
		PhoneContactModel phoneContact = new PhoneContactModel();

		phoneContact.headface = cursor.getString(cursor.getColumnIndex("headface"));
		phoneContact.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
		phoneContact.mobile = cursor.getString(cursor.getColumnIndex("mobile"));

		return phoneContact;
	}

}
