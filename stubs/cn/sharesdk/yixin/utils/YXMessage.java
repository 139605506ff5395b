// Stand-in for ShareSDK's YXMessage (cn.sharesdk.yixin.utils), a sharing service no registry
// serves: a message from the Yixin app; nothing sends one here.
package cn.sharesdk.yixin.utils;

public class YXMessage {
}
