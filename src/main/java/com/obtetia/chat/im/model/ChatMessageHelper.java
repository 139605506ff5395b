/*
 * Holds shared constants for messages: the two connection types, the status codes stored in
 * ChatMessage.status, the main message types, and a separate set of body sub-types for each main
 * type. The sub-type values are reused from group to group, so a bodyType value can only be read
 * together with its msgType.
 */
package com.obtetia.chat.im.model;

/**
 * The class has only static constants and no behaviour.
 */
public class ChatMessageHelper {


    //connect type
    public static final byte MESSAGE_CONNECT_TYPE_TEXT = 0; //文本服务
    /**
     * These two values match the connection numbers the handlers report: 0 for the text connection
     * and 1 for the voice connection.
     */
    public static final byte MESSAGE_CONNECT_TYPE_VOICE = 1; //语音服务

    //消息状态:0:未发送,1:发送成功,3:已收取,4:已读,5:已播放,-1:发送失败
    public static final int MESSAGE_STATUS_SENDING =0x0;
    /**
     * The status field is an int, so this negative failure code fits. The value 2 is not used in
     * the status set.
     */
    public static final int MESSAGE_STATUS_FAIL =-1;
    public static final int MESSAGE_STATUS_SUCCESS =0x1;
    public static final int MESSAGE_STATUS_RECEIVED =0x3;
    public static final int MESSAGE_STATUS_READED =0x4;
    public static final int MESSAGE_STATUS_PLAYED =0x5;

    //主消息类型
    public static final byte MESSAGE_TYPE_CHAT = 0; //聊天
    /**
     * This type covers presence events, and its body sub-types are the
     * MESSAGE_USERINFO_BODY_TYPE_* values below.
     */
    public static final byte MESSAGE_TYPE_USERINFO = 1; //用户在线相关(ping-pong+用户上线下线)
    public static final byte MESSAGE_TYPE_SPEAK = 2; //发言
    public static final byte MESSAGE_TYPE_CALL= 3; //电话
    public static final byte MESSAGE_TYPE_FRIEND=4; //好友
    public static final byte MESSAGE_TYPE_GROUP=5; //群
    public static final byte MESSAGE_TYPE_SYSTEM = 6; //系统信息
    public static final byte MESSAGE_TYPE_VOICE = 7; //语音消息

    /**********************************************************************************************
     * 子消息类型
     *************************************************************************************************/
    public static final byte MESSAGE_CHAT_BODY_TYPE_TEXT = 0x0; //文本
    /**
     * The chat body types run from 0x0 to 0x6 and then jump to 0xA through 0xC.
     */
    public static final byte MESSAGE_CHAT_BODY_TYPE_PHOTO = 0x1; //图片-单
    public static final byte MESSAGE_CHAT_BODY_TYPE_VOICE = 0x2; //语音消息-单
    public static final byte MESSAGE_CHAT_BODY_TYPE_VIDEO = 0x3;//视频-单
    public static final byte MESSAGE_CHAT_BODY_TYPE_POSITION = 0x4; //位置
    public static final byte MESSAGE_CHAT_BODY_TYPE_TIPS = 0x5; //温馨提示
    public static final byte MESSAGE_CHAT_BODY_TYPE_CHANNEL = 0x6; //呼叫频道消息
    public static final byte MESSAGE_CHAT_BODY_TYPE_ARTICLE = 0xA; //文章
    public static final byte MESSAGE_CHAT_BODY_TYPE_IMAGE = 0xB; //图片
    public static final byte MESSAGE_CHAT_BODY_TYPE_IMAGES = 0xC; //多图

    //子消息类型
    public static final byte MESSAGE_AUTHOR_BODY_TYPE_LOGIN = 0x0; //登录
    /**
     * Login sub-types share the values 0x0 to 0x2 with the USERINFO and other groups, so the main
     * type decides which meaning applies.
     */
    public static final byte MESSAGE_AUTHOR_BODY_TYPE_LOGIN_SUCCESS = 0x1; //收到登录成功
    public static final byte MESSAGE_AUTHOR_BODY_TYPE_LOGIN_FAIL = 0x2; //收到登录失败

    //子消息类型
    public static final byte MESSAGE_USERINFO_BODY_TYPE_PING=0x0; //ping操作
    public static final byte MESSAGE_USERINFO_BODY_TYPE_ONLINE=0x1; //在线
    public static final byte MESSAGE_USERINFO_BODY_TYPE_OFFLINE=0x2; //下线
    public static final byte MESSAGE_USERINFO_BODY_TYPE_BACKGROUND=0x3; //用户在后台
    public static final byte MESSAGE_USERINFO_BODY_TYPE_LOGOUT=0x4; //用户主动注销-退出
    public static final byte MESSAGE_USERINFO_BODY_TYPE_AUTH=0x5; //用户基本资料认证

    //发言模式
    public static final byte MESSAGE_GROUP_BODY_TYPE_START_RECORD=0x0; //开始录音
    public static final byte MESSAGE_GROUP_BODY_TYPE_END_RECORD=0x1; //录音结束
    public static final byte MESSAGE_GROUP_BODY_TYPE_KICK_GRAB=0x2; //抢抹踢除(群主规则)
    public static final byte MESSAGE_GROUP_BODY_TYPE_START_CALL=0x3; //开始呼叫(会呼叫的群员)
    public static final byte MESSAGE_GROUP_BODY_TYPE_ACCEPT_CALL=0x4; //同意呼叫
    public static final byte MESSAGE_GROUP_BODY_TYPE_REJECT_CALL=0x5; //拒绝呼叫
    /**
     * The cancel and no-reply values, 0xC and 0xD, are declared among the low call values, after
     * 0xB in numeric order.
     */
    public static final byte MESSAGE_GROUP_BODY_TYPE_CANCLE_CALL=0xC; //取消呼叫
    public static final byte MESSAGE_GROUP_BODY_TYPE_NOREPLAY_CALL=0xD; //一定时间无人回复超时
    public static final byte MESSAGE_GROUP_BODY_TYPE_GRAB_REQUEST=0x6; //请求抢抹
    public static final byte MESSAGE_GROUP_BODY_TYPE_GRAB_RESPONSE=0x7; //响应抢抹
    public static final byte MESSAGE_GROUP_BODY_TYPE_GRAB_CLEAN=0x8; //清标
    public static final byte MESSAGE_GROUP_BODY_TYPE_JOININ=0x9; //群加入新人
    public static final byte MESSAGE_GROUP_BODY_TYPE_EXITOUT=0xA; //群移出人员
    /**
     * Offline call is 0xB, the highest value before the cancel and no-reply values.
     */
    public static final byte MESSAGE_GROUP_BODY_TYPE_OFFLINE_CALL=0xB; //离线呼叫

    //电话消息
    //0x0:呼叫
    //0x1:接受
    //0x2:拒绝
    //0x3:忙
    public static final byte MESSAGE_CALL_BODY_TYPE_CALL=0x0;
    public static final byte MESSAGE_CALL_BODY_TYPE_ACCEPT=0x1;
    public static final byte MESSAGE_CALL_BODY_TYPE_REJECT=0x2;
    public static final byte MESSAGE_CALL_BODY_TYPE_BUSY=0x3;
}
