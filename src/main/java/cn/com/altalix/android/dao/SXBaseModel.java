/*
 * Serializable base for data models so they can be passed in Intents and network messages.
 */
package cn.com.altalix.android.dao;

import java.io.Serializable;

/**
 * 数据Model基类，可序列化以便在Intent和网络消息中传递
 */
public class SXBaseModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public SXBaseModel() {
		super();
	}
}
