/*
 * Base Android service that keeps the logged-in user's identity, device, group and position in
 * static fields. It owns one ChatClient and one audio playback thread, and it runs push-to-talk.
 * Outgoing text, voice and status messages are stamped from those statics and written through the
 * client; when no client exists yet, a logged-in user triggers the subclass's startChatServer()
 * instead. Incoming voice frames are filtered and queued on AudioOutput, and GRAB_RESPONSE group
 * messages wake the mic-grab thread. Other group messages are dropped, and every remaining type
 * goes to serviceListener. A grab repeats requests on its own thread until this user is named
 * holder, then announces the occupation and starts a RecordThread; stopSpeakAudioRecord releases
 * the mic and stops both.
 */
package com.obtetia.chat.im.client.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import cn.com.altalix.android.utils.Log;
import cn.com.altalix.android.utils.SXStringUtils;

import com.obtetia.chat.im.client.audio.AudioOutput;
import com.obtetia.chat.im.client.audio.RecordThread;
import com.obtetia.chat.im.model.ChatMessage;
import com.obtetia.chat.im.model.ChatMessageHelper;

import java.util.List;
import java.util.StringTokenizer;

public abstract class ChatService extends Service implements ChatClientListener, RecordThread.AudioRecordListener,
		AudioOutput.AudioOutputListener {
    /**
     * Process-wide current instance. getCurrentService locks ChatService.class through static
     * synchronized, and setCurrentService locks the same class object, so reads and writes share
     * one monitor.
     */
    protected static ChatService currentService;
    
    public String chatServerHost;

	// 登录用户信息
	public static long loginUserId = 0L;
	/**
	 * Together with loginUserId, stamped as sender on every message built or sent here. The start
	 * and reconnect paths act only while loginUserId is above 0, so 0 means no logged-in user.
	 */
	public static String loginUserName = "";
    public static String deviceId;
	/**
	 * Copied into isGroup of status messages; defaults to 1.
	 */
	public static byte isGroupTalk = 1;
	// 当前组ID
	public static long currentGroupId = 0;
    /**
     * Position is attached to voice and text messages always, and to status messages only when
     * sendPos is true.
     */
    public static double currentLongitude = 0;
    public static double currentLatitude = 0;
	/**
	 * Playback runnable created by startChatTextServer; playOpusData and stopOpusDataPlay use it
	 * without a null check, so they need that start first.
	 */
	private AudioOutput audioOutput;

	/**
	 * Created once per service by startChatTextServer and reused across stop and restart; while
	 * null, sends fall back to startChatServer() for a logged-in user.
	 */
	private ChatClient chatClient;
	private Thread audioOutputThread;

	private RecordThread mRecordThread;
	/**
	 * Non-null while a recorder thread runs; it blocks a second recorder and makes
	 * onReceivedChatMessage drop incoming voice unless the thread was interrupted.
	 */
	private Thread mRecordThreadInstance = null;
	/**
	 * Holder id from the latest GRAB_RESPONSE, 0 when unknown; the grab loop compares it with the
	 * grabbing user, and stopSpeakAudioRecord sends a release only when it matches.
	 */
	private long lastGrabUserId = 0;

	public static ChatServiceListener serviceListener;
    /**
     * Told once when file playback ends or is stopped, then set to null.
     */
    public static ChatAudioPlayListener chatAudioListener;

	/**
	 * Action of the broadcasts sent on status changes and pings, with extras clientType and
	 * status.
	 */
	public static final String SERVICE_CONNECT_STATUS_CHANGED_ACTION = "service.connect.status.changed.action";

    /**
     * Non-null from startSpeakRecording until a grab succeeds or stopSpeakAudioRecord runs; it is
     * also the object locked around notify calls.
     */
    private Thread speakGrabingThread;
    /**
     * True while the grab loop should go on; cleared by the loop, by a successful onGrabSpeakMic
     * and by stopSpeakAudioRecord.
     */
    private Boolean isGrabing = false;
    /**
     * Set by playOpusData so that only file playback, not live voice, triggers chatAudioListener
     * when the buffer empties.
     */
    private boolean isPlayFile = false;

    /**
     * Subclass hook used as the reconnect path when a send finds no client.
     */
    public abstract void startChatServer();

    public static synchronized ChatService getCurrentService() {
		return currentService;
	}

    public static void setCurrentService(ChatService chatService) {
        synchronized(ChatService.class) {
            ChatService.currentService = chatService;
        }
    }

    public static void setServiceListener(ChatServiceListener serviceListener) {
		ChatService.serviceListener = serviceListener;
	}

	public void setChatServerHost(String chatServerHost) {
		this.chatServerHost = chatServerHost;
	}

    public ChatClient getChatClient() {
        return chatClient;
    }

    public synchronized void startChatTextServer(String chatServer) {
		if (ChatService.loginUserId > 0) {
			chatServerHost = chatServer;
			Log.info("connect chat server:" + chatServerHost);
			if (chatClient == null) {
				StringTokenizer st = new StringTokenizer(chatServerHost, ":");
				String serverHost = st.nextToken().trim();
				int serverPort = SXStringUtils.toInt(st.nextToken());
				chatClient = new ChatClient(this, this.getApplication());
				chatClient.setHost(serverHost);
				chatClient.setPort(serverPort);
			}

			// 启动客户端
			if (chatClient.isStopped()) {
				// Restarts only a stopped client, so calling this while connected leaves the
				// connection alone.
				chatClient.startNoBlocking();
			}

			// The playback thread outlives reconnects; one ended by stopChatTextServer is made anew.
			if (audioOutput == null || !audioOutputThread.isAlive()) {
				audioOutput = new AudioOutput();
				// Listener is set before the thread starts, so buffer-empty events reach
				// audioOutputPlayBufferEmpty.
				audioOutput.audioOutputListener = this;
				audioOutputThread = new Thread(audioOutput, "audioOutput");
				audioOutputThread.start();
			}
		}
	}

	/**
	 * Stops the client but keeps the object for reuse, then stops playback and joins its thread so
	 * it has ended before return; an interrupted join is logged and the method returns without
	 * waiting further.
	 */
	public void stopChatTextServer() {
        if(Log.canLog) Log.i("chatDemo", "stopChatTextServer...");
		if (chatClient != null) {
			chatClient.stopChatClient();
		}

		if (audioOutput != null) {
			try {
				audioOutput.stop();
				audioOutputThread.join();
			} catch (InterruptedException e) {
                if(Log.canLog) Log.e("chatDemo", "Interrupted while waiting for audio thread to end", e);
			}
		}
	}

	/**
	 * For a logged-in user, records chatServer and starts the text connection and playback through
	 * startChatTextServer.
	 */
	public synchronized void startChatServer(String chatServer,
			String chatVoiceServer) {
		if (ChatService.loginUserId > 0) {
            chatServerHost = chatServer;

	        startChatTextServer(chatServer);
        }
	}

	public synchronized void stopChatServer() {
		stopChatTextServer();
	}

	public void setCheck_sleep_ttl(long check_sleep_ttl) {
	}

	/**
	 * Stamps sender, position and device and writes without a completion report. With no client, a
	 * logged-in user triggers startChatServer(); the message is not kept and false is returned.
	 */
	public boolean sendVoiceMessage(ChatMessage chatMessage) {
		boolean result = false;
		if (chatClient != null) {
			chatMessage.setSenderId(loginUserId);
			chatMessage.setSenderName(loginUserName);
			chatMessage.setLatitude(currentLatitude);
			chatMessage.setLongitude(currentLongitude);
			chatMessage.setDeviceId(deviceId);
			result = chatClient.writeMessage(chatMessage, false);
		} else {
			if (ChatService.loginUserId > 0) {
				startChatServer();
			}
		}
		return result;
	}

    /**
     * False while no client exists; otherwise whatever the client reports.
     */
    public boolean chatClientCanWrite() {
        return chatClient != null ? chatClient.canWriteable() : false;
    }

	/**
	 * needNotify asks for a completion report through onSendMessageComplete. With no client, a
	 * failure report is made at once if needNotify is set, and a reconnect is tried only if
	 * needReconnect is set; the grab loop passes true and false, so a missing client gives an
	 * immediate failed report and no reconnect.
	 */
	public boolean sendTextMessage(ChatMessage chatMessage,
			boolean needNotify, boolean needReconnect) {
		boolean result = false;
		if (chatClient != null) {
			chatMessage.setSenderId(loginUserId);
			chatMessage.setSenderName(loginUserName);
			chatMessage.setLatitude(currentLatitude);
			chatMessage.setLongitude(currentLongitude);
			chatMessage.setDeviceId(deviceId);
			result = chatClient.writeMessage(chatMessage, needNotify);
		} else {
			if (ChatService.loginUserId > 0 && needReconnect) {
				startChatServer();
			}
			if (needNotify) {
				onSendMessageComplete(chatMessage, false);
			}
		}
		return result;
	}

    /**
     * Always forwards to the listener. The occupy message and recording start only on a success
     * while a grab is still running. Clearing isGrabing and the thread reference lets a later
     * startSpeakRecording start a fresh grab. Synchronized like stopSpeakAudioRecord, so a release
     * either comes first and no recorder starts, or comes after and stops it.
     */
    public synchronized void onGrabSpeakMic(boolean result, long userId, long groupId) {
        if(serviceListener != null) {
            serviceListener.onGrabSpeakMic(result, userId, groupId);
        }
        if(result && isGrabing) {
            isGrabing = false;
            speakGrabingThread = null;
            //占领麦克风
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMsgType(ChatMessageHelper.MESSAGE_TYPE_GROUP);
            chatMessage.setIsGroup(1);
            chatMessage.setSenderId(ChatService.loginUserId);
            chatMessage.setSenderName(ChatService.loginUserName);
            chatMessage.setReceiverId(groupId);
            chatMessage.setBodyType(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_START_RECORD);
            chatMessage.setCreatetime(System.currentTimeMillis());
            // Sent without a completion report or reconnect, so with no client the announcement is
            // dropped without any callback.
            this.sendTextMessage(chatMessage, false, false);

            // Same guard as startTalkRecording, so a recorder already running is kept.
            if (mRecordThreadInstance == null) {
                mRecordThread = new RecordThread(this, false, getApplicationContext());
                mRecordThreadInstance = new Thread(mRecordThread, "record");
                mRecordThreadInstance.start();
            }
        }
    }

    /**
     * Returns at once and does nothing while a grab thread exists. Each round sends GRAB_REQUEST
     * with a report, waits up to 5000 ms, checks whether lastGrabUserId is userId, pauses 1000 ms
     * and checks again. A match calls onGrabSpeakMic(true, ...) and ends the loop; each mismatch
     * calls onGrabSpeakMic(false, ...), so a written request answered with holder 42 reports
     * failure twice.
     */
    public synchronized void startSpeakRecording(final long userId, final long groupId) {
        if(Log.canLog) Log.i("chatDemo", "进入抢麦准备工作2");
        if (speakGrabingThread == null) {
            if(Log.canLog) Log.i("chatDemo", "按下抢麦按钮,启动抢麦线程3");
            speakGrabingThread = new Thread(new Runnable() {
                @Override
                public synchronized void run() {
                    // Clearing the holder id keeps an id left from an earlier grab from counting
                    // as success.
                    isGrabing = true;
                    lastGrabUserId = 0;
                    // An interrupt caught by wait or sleep clears the thread's interrupt flag, so
                    // stopping relies on isGrabing as well as on this check.
                    while(!Thread.interrupted() && isGrabing) {
                        if(Log.canLog) Log.i("chatDemo", "开始执行抢麦4");
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.setSenderId(ChatService.loginUserId);
                        chatMessage.setSenderName(ChatService.loginUserName);
                        chatMessage.setReceiverId(groupId);
                        chatMessage.setMsgType(ChatMessageHelper.MESSAGE_TYPE_GROUP);
                        chatMessage.setBodyType(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_GRAB_REQUEST);
                        //发送抢麦命令
                        if (sendTextMessage(chatMessage, true, false)) {
                            //等待反馈
                            try {
                                // this is the Runnable, whose monitor run holds; the wait ends
                                // after 5000 ms or when the thread is interrupted, as
                                // onReceivedChatMessage does on a GRAB_RESPONSE.
                                this.wait(5000);
                            } catch (InterruptedException e) {
                            }

                            if(lastGrabUserId == userId) {
                                //抢麦成功，发送占领通知
                                onGrabSpeakMic(true, lastGrabUserId, groupId);
                                break;
                            } else {
                                //回调失败
                                onGrabSpeakMic(false, lastGrabUserId, groupId);
                            }
                        }

                        //等待下一次发送,出让CPU
                        if(!isGrabing) {
                            break;
                        } else {
                            try {
                                // An interrupt here cuts the pause short and goes straight to the
                                // second check.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Second check catches a response that arrived during the pause or after a
                        // request that could not be written.
                        if (lastGrabUserId == userId) {
                            //抢麦成功，发送占领通知
                            onGrabSpeakMic(true, lastGrabUserId, groupId);
                            break;
                        } else {
                            //回调失败
                            onGrabSpeakMic(false, lastGrabUserId, groupId);
                        }
                    }
                    // Reached on every loop exit, so isGrabing is false once the thread ends.
                    isGrabing = false;
                    if(Log.canLog) Log.i("chatDemo", "抢麦结束");
                }
            });
            speakGrabingThread.start();
        }
    }

    /**
     * Starts a recorder thread with no mic grab, unless one already runs.
     */
    public synchronized void startTalkRecording(long userId, long friendId) {
		if (mRecordThreadInstance == null) {
			mRecordThread = new RecordThread(this, false, getApplicationContext());
			mRecordThreadInstance = new Thread(mRecordThread, "record");
			mRecordThreadInstance.start();
		}
	}

    /**
     * Sends GRAB_CLEAN only when the latest response named userId as holder, then ends any grab
     * and any recorder; nulling the references lets later start calls make new threads.
     */
    public synchronized void stopSpeakAudioRecord(long userId, long groupId) {
        if(lastGrabUserId == userId) {
            //发送麦释放消息
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setIsGroup(1);
            chatMessage.setSenderId(ChatService.loginUserId);
            chatMessage.setSenderName(ChatService.loginUserName);
            chatMessage.setReceiverId(groupId);
            chatMessage.setMsgType(ChatMessageHelper.MESSAGE_TYPE_GROUP);
            chatMessage.setBodyType(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_GRAB_CLEAN);
            sendTextMessage(chatMessage, false, false);
        }
        if (speakGrabingThread != null) {
            // notify needs the monitor of the object it is called on, hence this lock; the
            // interrupt ends a wait or pause in progress.
            synchronized (speakGrabingThread) {
                isGrabing = false;
                speakGrabingThread.notify();
                speakGrabingThread.interrupt();
                speakGrabingThread = null;
            }
        }
        if (mRecordThreadInstance != null) {
            // The recorder is told to stop before its thread is interrupted.
            mRecordThread.stop();
            mRecordThreadInstance.interrupt();
            mRecordThread = null;
            mRecordThreadInstance = null;
        }

	}

    /**
     * Stops the recorder without sending any grab message.
     */
    public synchronized void stopTalkAudioRecord() {
        if (mRecordThreadInstance != null) {
            mRecordThreadInstance.interrupt();
            mRecordThreadInstance = null;
            mRecordThread.stop();
            mRecordThread = null;
        }
    }

    public void callFriend(long friendId) {
    }

    public void callFriendReplay(long friend_id, int relpayType) {
    }

    public synchronized void startCallVoiceReceive(long userId, long friendId) {
    }

    /**
     * Only clears queued playback, and only when a client exists.
     */
    public synchronized void startSpeakVoiceReceive(long groupId) {
		if (chatClient != null) {
            if(audioOutput != null) audioOutput.cleanPlayQueue();
		}
	}

	public synchronized boolean hasStartVoiceReceive() {
        return chatClient == null ? false :chatClient.canWriteable();
	}

	public synchronized void stopVoiceReceive() {
		if (audioOutput != null) {
			audioOutput.cleanPlayQueue();
        }
	}

    /**
     * The flag stays set until the buffer empties or stopOpusDataPlay runs.
     */
    public void playOpusData(byte[] data) {
        isPlayFile = true;
        audioOutput.addFrameToBuffer(data);
    }

    public boolean isPlayOpusData() {
        return isPlayFile;
    }

    /**
     * Notifies first, then clears the queue and state, so a later buffer-empty event finds
     * isPlayFile false and does not notify again.
     */
    public void stopOpusDataPlay() {
        if(chatAudioListener !=null) chatAudioListener.onPlayAudioComplete();
        this.audioOutput.cleanPlayQueue();
        isPlayFile = false;
        chatAudioListener = null;
    }

	/**
	 * Client type 0 is the only type sendUserStatusChange writes, so this ping with position goes
	 * out whenever a client exists.
	 */
	public void sendUserStatus() {
		sendUserStatusChange((byte) 0,
                ChatMessageHelper.MESSAGE_USERINFO_BODY_TYPE_PING, true);
	}

	/**
	 * Builds a status message addressed to currentGroupId with isGroup from isGroupTalk. Only
	 * clientType 0 writes it, without a completion report, or reconnects when no client exists;
	 * any other type builds the message and drops it.
	 */
	public void sendUserStatusChange(byte clientType,
			byte userStatusType, boolean sendPos) {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setIsGroup(isGroupTalk);
		chatMessage.setMsgType(ChatMessageHelper.MESSAGE_TYPE_USERINFO);
		chatMessage.setSenderId(loginUserId);
		chatMessage.setSenderName(loginUserName);
		chatMessage.setReceiverId(currentGroupId);
        chatMessage.setDeviceId(deviceId);
		chatMessage.setBodyType(userStatusType);
		if (sendPos) {
			chatMessage.setLongitude(currentLongitude);
			chatMessage.setLatitude(currentLatitude);
		}
		chatMessage.setCreatetime(System.currentTimeMillis());
		if (clientType == 0) {
			if (chatClient != null) {
				chatClient.writeMessage(chatMessage, false);
			} else {
				if (ChatService.loginUserId > 0) {
					startChatServer();
				}
			}
		}
	}

    /**
     * Background when the top task's top activity belongs to another package; an empty task list
     * counts as foreground.
     */
    public boolean isBackgroundByTask() {
        ActivityManager am = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(
                    getApplicationContext().getPackageName())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Background unless this app's process is listed with foreground importance; a process not
	 * listed, or any exception, counts as background.
	 */
	public boolean isBackground() {
		boolean background = true;

		try {
			ActivityManager activityManager = (ActivityManager) getApplicationContext()
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
					.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(getApplicationContext()
						.getPackageName())) {
					/*
					 * BACKGROUND=400 EMPTY=500 FOREGROUND=100 GONE=1000
					 * PERCEPTIBLE=130 SERVICE=300 ISIBLE=200
					 */
					background = appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? false
							: true;
					break;
				}
			}
		} catch (Exception e) {
			background = true;
		}

		return background;
	}

	@Override
	public void audioOutputPlayBufferEmpty() {
        // isPlayFile keeps live voice from triggering the file-playback listener.
        if(isPlayFile) {
            if(chatAudioListener != null) chatAudioListener.onPlayAudioComplete();
            isPlayFile = false;
            chatAudioListener = null;
        }
	}

	@Override
	public void onRcordAudioFrame(byte[] buffer, int length) {
        if (serviceListener != null) {
            // Only the first length bytes are encoded, as Base64 text with Android's DEFAULT
            // flags.
            serviceListener.onRcordAudioFrame(new String(Base64.encode(buffer, 0, length, Base64.DEFAULT)));
        }
	}

	@Override
	public void onAudioAmplitudeChanged(long amplitude, boolean isStop) {
		if (serviceListener != null) {
			serviceListener.onAudioAmplitudeChanged(amplitude, isStop);
		}
	}

	/**
	 * Createtime of the last voice message past the first checks; a later one with equal or
	 * smaller createtime is dropped. Example: after 1000, a frame at 1000 is dropped and one at
	 * 1001 accepted. It is set before the group checks, so a frame for another group also moves
	 * it.
	 */
	private long receiveVoiceLastTime = 0;
    /**
     * Createtime of the previous played frame, kept only to log the gap between frames.
     */
    private long lastSendId = 0;

	/**
	 * Routes by type: voice is filtered and played, group messages only feed the grab loop, and
	 * all other types go to serviceListener.
	 */
	@Override
	public void onReceivedChatMessage(ChatMessage chatMessage) {
        if (chatMessage.getMsgType() == ChatMessageHelper.MESSAGE_TYPE_VOICE) {
            // 如果本地录音线程已经开启或接收本人消息或收到临播后的TALK消息，则直接不处理
            if (mRecordThreadInstance != null && !mRecordThreadInstance.isInterrupted()
                    || chatMessage.getSenderId() == loginUserId
                    || receiveVoiceLastTime > 0 && chatMessage.getCreatetime() <= receiveVoiceLastTime) {
                return;
            }

            receiveVoiceLastTime = chatMessage.getCreatetime();

            // With currentGroupId at 0, every voice frame is dropped here.
            if (currentGroupId > 0) {
                if (chatMessage.getIsGroup() == 1
                        && chatMessage.getReceiverId() != currentGroupId) {
                    // 如果是组信息,但是当前所不属于自己
                    return;
                }

                // For isGroup 0, the sender rather than the receiver must equal currentGroupId.
                if (chatMessage.getIsGroup() == 0
                        && chatMessage.getSenderId() != currentGroupId) {
                    // 接收对讲信息,校验是否发给自己
                    return;
                }

                // Local clock minus sender createtime in ms, used only in the log line.
                double delay = System.currentTimeMillis() - chatMessage.getCreatetime();
                byte[] buffer = Base64.decode(chatMessage.getBody(), Base64.DEFAULT);

                long lastDelay = chatMessage.getCreatetime() - lastSendId;
                lastSendId = chatMessage.getCreatetime();
                Log.d("chatDemo", "receive msgId:" + lastSendId + ",length:" + buffer.length  + ",delay:" + delay + ",lastDelay:" + lastDelay);
                // Empty frames are not queued, though the listener below still hears of the
                // message.
                if(buffer != null && buffer.length > 0) {
                    audioOutput.addFrameToBuffer(buffer);
                }

                if (serviceListener != null) {
                    serviceListener.onReceivedChatVoiceMessage(chatMessage);
                }
            }

        } else if(chatMessage.getMsgType() == ChatMessageHelper.MESSAGE_TYPE_GROUP) {
            //收到的是占领返回结果和抢麦结束消息
            if(chatMessage.getBodyType() == ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_GRAB_RESPONSE) {
                // 抢麦结果,消息体为占领者ID
                this.lastGrabUserId = SXStringUtils.toLong(chatMessage.getBody());
                // 唤醒抢麦线程处理结果
                if(speakGrabingThread != null)
                synchronized (speakGrabingThread) {
                    // notify needs this monitor; the interrupt ends the grab thread's wait or
                    // pause so it checks lastGrabUserId at once.
                    speakGrabingThread.notify();
                    speakGrabingThread.interrupt();
                }
            }
        } else {
            if (serviceListener != null) {
                serviceListener.onReceivedChatMessage(chatMessage);
            }
        }
    }

	/**
	 * Only CHAT messages reach onPublishedChatMessage. A GRAB_REQUEST that failed to send sets the
	 * holder id to 0, so the grab loop counts that round as failed.
	 */
	@Override
	public void onSendMessageComplete(ChatMessage chatMessage, boolean isSuccess) {
        if(chatMessage != null) {
            Log.d("chatDemo", "msgid:" + chatMessage.getMsgLid() + ",type:" + chatMessage.getMsgType() + ",send result:" + isSuccess);
            if (serviceListener != null && (chatMessage.getMsgType() == ChatMessageHelper.MESSAGE_TYPE_CHAT)) {
                serviceListener.onPublishedChatMessage(chatMessage, isSuccess);
            }

            if (chatMessage.getMsgType() == ChatMessageHelper.MESSAGE_TYPE_GROUP
                    && chatMessage.getBodyType() == ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_GRAB_REQUEST
                    && !isSuccess) {
                // 如果是抢麦回调请求消息发送失败，则抢麦失败
                lastGrabUserId = 0;
                if(speakGrabingThread != null)
                synchronized (speakGrabingThread) {
                    speakGrabingThread.notify();
                }
            }
        }
	}

	@Override
	public void onServiceConnectStatusChanged(byte clientType, byte status) {
        Log.d("chatDemo", "连接状态变更,status:" + status);
        // READY is the status canWriteable requires, so this status write can go out on the new
        // connection.
        if (status == STATUS_READY) {
            this.sendUserStatusChange(clientType, ChatMessageHelper.MESSAGE_USERINFO_BODY_TYPE_ONLINE, true);
        }

		// Broadcast goes out for every status, after the online message for READY.
		Intent intents = new Intent(SERVICE_CONNECT_STATUS_CHANGED_ACTION);
		intents.putExtra("clientType", clientType);
        intents.putExtra("status", status);
        sendBroadcast(intents);

        if (serviceListener != null) {
            serviceListener.onServiceStatusConnectChanged(clientType, status);
        }
	}

	/**
	 * A ping is taken as a ready link: READY is broadcast, then the app's foreground state is
	 * answered with a PING or BACKGROUND status message.
	 */
	@Override
	public void onReceivePing(byte clientType) {
		Intent intents = new Intent(SERVICE_CONNECT_STATUS_CHANGED_ACTION);
		intents.putExtra("clientType", clientType);
		intents.putExtra("status", STATUS_READY);
		sendBroadcast(intents);

		if (isBackground()) {
			sendUserStatusChange(clientType, ChatMessageHelper.MESSAGE_USERINFO_BODY_TYPE_BACKGROUND,
					true);
		} else {
			sendUserStatusChange(clientType, ChatMessageHelper.MESSAGE_USERINFO_BODY_TYPE_PING, true);
		}
	}
}
