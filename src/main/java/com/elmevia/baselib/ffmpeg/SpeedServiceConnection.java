/*
 * Starts a speed job when the bound service connects. It saves the service's Messenger on the
 * manager, creates the reply Messenger around the manager's handler, and sends params as a what-1
 * message.
 */
package com.elmevia.baselib.ffmpeg;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

final class SpeedServiceConnection implements ServiceConnection {

    private final FFmpegManager manager;

    SpeedServiceConnection(FFmpegManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder service) {
        manager.serviceMessenger = new Messenger(service);
        manager.clientMessenger = new Messenger(manager.handler);
        Message msg = Message.obtain(null, 1);
        msg.setData(manager.params);
        manager.sendMessage(msg);
    }

    /**
     * A disconnect leaves the manager's messengers as they were.
     */
    @Override
    public final void onServiceDisconnected(ComponentName className) {

    }

}
