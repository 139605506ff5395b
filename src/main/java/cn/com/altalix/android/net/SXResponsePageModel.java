/*
 * Holds server paging data (page, page size, count returned, total, start and end as longs) and
 * builds it either from a Gson JsonObject or from a map of strings. Both factories return null for
 * null input and otherwise a new model. The JSON path sets a field to 0 when its key is missing or
 * JSON null. The map path hands each string to SXStringUtils for conversion.
 */
package cn.com.altalix.android.net;

import cn.com.altalix.android.dao.SXBaseModel;
import cn.com.altalix.android.utils.SXStringUtils;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * 服务器分页信息Model
 *
 */
public class SXResponsePageModel extends SXBaseModel {
	/**
	* 第几页数据，默认为0
	**/
	private int page ;
	/**
	* 每页数据量，默认为0
	**/
	private int limit ;
	/**
	* 当前返回的数据量
	**/
	private int count ;
	/**
	* 总共数据量
	**/
	private int total ;
	/**
	* 起始时间
	**/
	private long start ;
	/**
	* 数据最后时间
	**/
	private long end ;

	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getLimit() {
		return limit;
	}
	/**
	 * The argument is named page_size but is stored in limit, which initWithDataDic reads from the
	 * "limit" key.
	 */
	public void setLimit(int page_size) {
		this.limit = page_size;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public long getStart() {
		return start;
	}
	public void setStart(long start) {
		this.start = start;
	}
	public long getEnd() {
		return end;
	}
	public void setEnd(long end) {
		this.end = end;
	}
	

	/**
	* 以服务器返回的Json串来构造分页Model对象
	* Param dataJson 数据Json
	* Return 分页信息
	*/
	public static SXBaseModel initWithDataDic(JsonObject dataJson) {
	    // Null input gives null rather than an empty model, so callers must check before use.
	    if(dataJson == null) {
	        return null;
	    }

	    SXResponsePageModel responseModel = new SXResponsePageModel();
		try {
			// Fields are read in order page, limit, count, total, start, end; if one value cannot
			// be read as a number, the catch prints it, and that field and every later one stay 0
			// while the partly filled model is still returned.
			responseModel.page = (dataJson.get("page") != null && !dataJson.get("page").isJsonNull()) ? dataJson.get("page").getAsInt() : 0;
			responseModel.limit = (dataJson.get("limit") != null && !dataJson.get("limit").isJsonNull()) ? dataJson.get("limit").getAsInt() : 0;
			responseModel.count = (dataJson.get("count") != null && !dataJson.get("count").isJsonNull()) ? dataJson.get("count").getAsInt() : 0;
			responseModel.total = (dataJson.get("total") != null && !dataJson.get("total").isJsonNull()) ? dataJson.get("total").getAsInt() : 0;
			responseModel.start = (dataJson.get("start") != null && !dataJson.get("start").isJsonNull()) ? dataJson.get("start").getAsLong() : 0l;
			responseModel.end = (dataJson.get("end") != null && !dataJson.get("end").isJsonNull()) ? dataJson.get("end").getAsLong() : 0l;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseModel;
	}
	
	/**
	* 以字符串Map数据来构造分页Model对象
	* Param dataMap 数据Map
	* Return 分页信息
	*/
	public static SXBaseModel initWithResultSet(Map<String, String> dataMap) {
	    if(dataMap == null) {
	        return null;
	    }

	    SXResponsePageModel responseModel = new SXResponsePageModel();
		// The map path has no try/catch, so handling of missing or malformed strings depends
		// entirely on SXStringUtils.toInt and toLong.
		responseModel.page = SXStringUtils.toInt(dataMap.get("page"));
		responseModel.limit = SXStringUtils.toInt(dataMap.get("limit"));
		responseModel.count = SXStringUtils.toInt(dataMap.get("count"));
		responseModel.total = SXStringUtils.toInt(dataMap.get("total"));
		responseModel.start = SXStringUtils.toLong(dataMap.get("start"));
		responseModel.end = SXStringUtils.toLong(dataMap.get("end"));
		return responseModel;
	}
}
