/*
 * Gives the rest of the app one shared entry point to EngineService: bindService starts and binds
 * the service, the connection callback stores its binder in a static field, and playSound and
 * joinChannel forward to that binder. Until the service has connected, or after unbindService
 * clears the binder, both calls do nothing. setChannelName must be called before bindService,
 * because the service reads channelName from this singleton when it is created.
 */
package com.velbetro.langren.engine.backstage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.utils.LogUtil;

public class EngineClient {
    private static EngineClient instance;
    private static EngineService.EngineBinder binder;
    private static ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.logWay("绑定失败...");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service is local and its onBind returns an EngineBinder;
            // this is the one place binder becomes non-null.
            binder = (EngineService.EngineBinder) service;
            LogUtil.logWay("绑定成功...");
        }
    };
    public String channelName;
    private Context context;

    private EngineClient() {
        this.context = BaseApplication.getContext();
    }

    public static EngineClient getInstance() {
        // Double-checked creation: the outer check skips locking once the instance exists.
        if (instance == null) {
            synchronized (EngineClient.class) {
                if (instance == null) {
                    instance = new EngineClient();
                }
            }
        }
        return instance;
    }

    public EngineClient bindService() {
        Intent intent = new Intent(context, EngineService.class);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return instance;
    }

    public EngineClient unbindService() {
        try {
            context.unbindService(connection);
            binder = null;
        } catch (Exception e) {
            // service was not bound
        }
        return instance;
    }

    public void playSound(int sound) {
        if (null != binder) {
            binder.playSound(sound);
        }
    }

    public void joinChannel() {
        if (null != binder) {
            binder.stopAndJoinChannel(channelName);
        }
    }

    public EngineClient setChannelName(String channelName) {
        this.channelName = channelName;
        return instance;
    }
}
