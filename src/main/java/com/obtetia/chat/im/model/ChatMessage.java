/*
 * Holds one chat message: a local id and a server id, sender and receiver identities, routing
 * fields, a body with its type, a location, a status and a creation time. An instance comes from
 * one of three places: the constructor, which fills defaults; initWithDataDic, which reads a Gson
 * JsonObject; or initWithResultSet, which reads a map of column name to string value. The channel
 * handlers read msgLid and receiverUserId from received instances to build their acknowledgements.
 */
package com.obtetia.chat.im.model;

import cn.com.altalix.android.dao.SXBaseModel;
import cn.com.altalix.android.utils.MD5;
import cn.com.altalix.android.utils.SXStringUtils;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

public class ChatMessage extends SXBaseModel{

    /**
     * This is the fixed serialization id, so serialized instances stay compatible while it is
     * unchanged.
     */
    private static final long serialVersionUID = -5567950337847177511L;

    public ChatMessage(){
        super();

        // Each new instance gets its own local id: the MD5 of a random UUID string joined with the
        // current time in milliseconds.
        this.msgLid= MD5.MD5Encode(UUID.randomUUID().toString()+System.currentTimeMillis());
        // The numeric fields start at 0 and the string fields at "", so a new message has no null
        // strings.
        this.msgId=0;
        this.msgType=0;
        this.isGroup=0;
        this.senderId=0;
        this.senderName="";
        this.senderToken="";
        this.deviceId="";
        this.receiverId=0;
        this.receiverUserId=0;
        this.from=0;
        this.serverName="";
        this.channelId=0;
        this.connectType=0;
        this.body="";
        this.bodyType=0;
        this.longitude=0;
        this.latitude=0;
        this.status=0;
        // The creation time is the construction time in epoch milliseconds, unless a factory
        // overwrites it.
        this.createtime= System.currentTimeMillis();
    }

    /**
     * The local id that the handlers echo back in "ok" acknowledgements.
     */
    private String msgLid;

    private long msgId;

    private int msgType;

    private int isGroup;

    private long senderId;

    private String senderName;

    private String senderToken;

    private String deviceId;

    private long receiverId;

    /**
     * The text-connection ack appends this after a "|"; the voice ack leaves it out.
     */
    private long receiverUserId;

    private int from;

    private String serverName;

    private int channelId;

    /**
     * The field is a byte, so the JSON factory narrows its input with getAsByte.
     */
    private byte connectType;

    private String body;

    private int bodyType;

    private double longitude;

    private double latitude;

    private int status;//see ChatMessageHelper.MESSAGE_STATUS_*

    private long createtime;

    public String getMsgLid() {
        return msgLid;
    }

    public void setMsgLid(String msgLid) {
        this.msgLid = msgLid;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(int isGroup) {
        this.isGroup = isGroup;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public long getReceiverUserId() {
        return receiverUserId;
    }

    public void setReceiverUserId(long receiverUserId) {
        this.receiverUserId = receiverUserId;
    }

    public String getSenderToken() {
        return senderToken;
    }

    public void setSenderToken(String senderToken) {
        this.senderToken = senderToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public byte getConnectType() {
        return connectType;
    }

    public void setConnectType(byte connectType) {
        this.connectType = connectType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getBodyType() {
        return bodyType;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    /** json解码  */
    public static SXBaseModel initWithDataDic(JsonObject jsonObj) {
        // Returns SXBaseModel, so callers must cast the result to ChatMessage.
        ChatMessage model = null;
        if (jsonObj == null) return model;
        // The constructor runs first, but every field below is overwritten. A missing or JSON-null
        // msgLid therefore becomes "" and not a generated id, and a missing createtime becomes 0
        // and not the current time.
        model = new ChatMessage();

        try {
            // Each field checks both that the key is absent and that it holds JSON null, and falls
            // back to "" or 0 in either case.
            model.msgLid = jsonObj.get("msgLid") != null
                    && !jsonObj.get("msgLid").isJsonNull() ? jsonObj.get("msgLid").getAsString() : "";
            model.msgId = jsonObj.get("msgId") != null
                    && !jsonObj.get("msgId").isJsonNull() ? jsonObj.get("msgId").getAsLong() : 0;
            model.msgType = jsonObj.get("msgType") != null
                    && !jsonObj.get("msgType").isJsonNull() ? jsonObj.get("msgType").getAsInt() : 0;
            model.isGroup = jsonObj.get("isGroup") != null
                    && !jsonObj.get("isGroup").isJsonNull() ? jsonObj.get("isGroup").getAsInt() : 0;
            model.senderId = jsonObj.get("senderId") != null
                    && !jsonObj.get("senderId").isJsonNull() ? jsonObj.get("senderId").getAsLong() : 0;
            model.senderName = jsonObj.get("senderName") != null
                    && !jsonObj.get("senderName").isJsonNull() ? jsonObj.get("senderName").getAsString() : "";
            model.senderToken = jsonObj.get("senderToken") != null
                    && !jsonObj.get("senderToken").isJsonNull() ? jsonObj.get("senderToken").getAsString() : "";
            model.deviceId = jsonObj.get("deviceId") != null
                    && !jsonObj.get("deviceId").isJsonNull() ? jsonObj.get("deviceId").getAsString() : "";
            model.receiverId = jsonObj.get("receiverId") != null
                    && !jsonObj.get("receiverId").isJsonNull() ? jsonObj.get("receiverId").getAsLong() : 0;
            model.receiverUserId = jsonObj.get("receiverUserId") != null
                            && !jsonObj.get("receiverUserId").isJsonNull() ? jsonObj.get("receiverUserId").getAsLong() : 0;
            model.from = jsonObj.get("from") != null
                    && !jsonObj.get("from").isJsonNull() ? jsonObj.get("from").getAsInt() : 0;
            model.serverName = jsonObj.get("serverName") != null
                    && !jsonObj.get("serverName").isJsonNull() ? jsonObj.get("serverName").getAsString() : "";
            model.channelId = jsonObj.get("channelId") != null
                    && !jsonObj.get("channelId").isJsonNull() ? jsonObj.get("channelId").getAsInt() : 0;
            // Gson narrows a numeric value to a byte, so 300 becomes 44, while a string that does
            // not parse as a byte throws.
            model.connectType = jsonObj.get("connectType") != null
                    && !jsonObj.get("connectType").isJsonNull() ? jsonObj.get("connectType").getAsByte() : (byte) 0;
            model.body = jsonObj.get("body") != null
                    && !jsonObj.get("body").isJsonNull() ? jsonObj.get("body").getAsString() : "";
            model.bodyType = jsonObj.get("bodyType") != null
                    && !jsonObj.get("bodyType").isJsonNull() ? jsonObj.get("bodyType").getAsInt() : 0;
            model.longitude = jsonObj.get("longitude") != null
                    && !jsonObj.get("longitude").isJsonNull() ? jsonObj.get("longitude").getAsDouble() : 0;
            model.latitude = jsonObj.get("latitude") != null
                    && !jsonObj.get("latitude").isJsonNull() ? jsonObj.get("latitude").getAsDouble() : 0;
            model.status = jsonObj.get("status") != null
                    && !jsonObj.get("status").isJsonNull() ? jsonObj.get("status").getAsInt() : 0;
            model.createtime = jsonObj.get("createtime") != null
                    && !jsonObj.get("createtime").isJsonNull() ? jsonObj.get("createtime").getAsLong() : 0;

        } catch (Exception e) {
            e.printStackTrace();
            model = null;
        }
        return model;
    }


    /** 数据库查询ResultSet　解码 */
    public static SXBaseModel initWithResultSet(Map<String, String> rs) {
        // Null input gives null. Otherwise a model is always returned, because this method has no
        // try/catch.
        ChatMessage model = null;
        if (rs == null) return model;
        model = new ChatMessage();
        // The string fields take the raw map values, so a missing key leaves the field null and
        // overrides the constructor's "".
        model.msgLid = rs.get("msgLid");
        // Numeric fields go through SXStringUtils converters, and their handling of null or
        // malformed text decides the value.
        model.msgId = SXStringUtils.toLong(rs.get("msgId"));
        model.msgType = SXStringUtils.toInt(rs.get("msgType"));
        model.isGroup = SXStringUtils.toInt(rs.get("isGroup"));
        model.senderId = SXStringUtils.toLong(rs.get("senderId"));
        model.senderName = rs.get("senderName");
        model.senderToken = rs.get("senderToken");
        model.deviceId = rs.get("deviceId");
        model.receiverId = SXStringUtils.toLong(rs.get("receiverId"));
        model.receiverUserId = SXStringUtils.toLong(rs.get("receiverUserId"));
        model.from = SXStringUtils.toInt(rs.get("from"));
        model.serverName = rs.get("serverName");
        model.channelId = SXStringUtils.toInt(rs.get("channelId"));
        model.connectType = SXStringUtils.toByte(rs.get("connectType"));
        model.body = rs.get("body");
        model.bodyType = SXStringUtils.toInt(rs.get("bodyType"));
        model.longitude = SXStringUtils.toDouble(rs.get("longitude"));
        model.latitude = SXStringUtils.toDouble(rs.get("latitude"));
        model.status = SXStringUtils.toInt(rs.get("status"));
        model.createtime = SXStringUtils.toLong(rs.get("createtime"));
        return model;
    }
}
