/*
 * Manages the lifecycle of a server whose actual work comes from a subclass's service() method.
 * start() runs that work on the calling thread. startNoBlocking() runs it on a new thread. Both
 * paths go through run(), which calls service() and then finish(). The stopped and finished flags
 * are shared between the caller and the worker. stop() sets stopped, interrupts the worker and
 * waits on this object's monitor until finish() sets finished and wakes it.
 */
package com.obtetia.chat.im.server.bootstrap;

import cn.com.altalix.android.utils.Log;

/**
 * 抽象类的服务类,负责控制服务器的启动,停止等.<br>
 *
 */
public abstract class AbstractServer implements Runnable {
    private Thread currentThread = null;

    protected String name = null;

    /**
     * Both flags start true so the first start call passes its guard, and a new start is accepted
     * only once both are true again.
     */
    protected boolean finished = true;
    protected boolean stopped = true;

    protected int port;
    protected String host;

    public static final String KEEP_ALIVE_RESPONSE = "ping";
    public static final String KEEP_ALIVE_REQUEST = "ping";
    public static final String RESPONSE_RESULT = "ok";

    public AbstractServer() {
        this(AbstractServer.class.getName());
    }

    public AbstractServer(String name) {
        this.name = name;
    }

    public final void start() {
        if (stopped && finished) {
            Log.debug("chatDemo", "start:" + name + " ...");
            stopped = false;
            finished = false;
            run();
        }
    }

    public final void startNoBlocking() {
        if (stopped && finished) {
            Log.debug("chatDemo", "start:" + name
                    + " (no blocking) ...");
            stopped = false;
            finished = false;
            currentThread = new Thread(this);
            currentThread.start();
        }
    }

    /**
     * Although synchronized, waitFinish() releases the monitor while it waits, so finish() on the
     * worker can still run and wake it; stop returns only after service() has returned.
     */
    public final synchronized void stop() {
        if (!stopped) {
            stopped = true;
        }
        try {
            currentThread.interrupt();
        } catch (Exception ex) { /* ignore */
        }
        try {
            waitFinish();
        } catch (Exception ex) { /* ignore */
        }
    }

    protected final synchronized void finish() {
        finished = true;
        this.notifyAll();
    }

    protected final synchronized void waitFinish() throws InterruptedException {
        while (!finished) {
            this.wait();
        }
    }

    /** 实际的运行逻辑 */
    @Override
    public final void run() {
        stopped = false;
        service();
        Log.debug("chatDemo", name + " finished ...");
        finish();
    }

    public abstract void service();

    /**
     * By default this accepts any message and reports success without sending anything; subclasses
     * can override it.
     */
    public boolean write(Object msg) throws Exception {
        return true;
    }

    // ---------------------------------------------------------------
    // getters & setters
    // ---------------------------------------------------------------

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isStopped() {
        return stopped;
    }

}
