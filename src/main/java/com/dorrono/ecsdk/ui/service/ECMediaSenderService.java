package com.dorrono.ecsdk.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorrono.ecsdk.ui.utility.ECAPIHelper;

/** Sends the unsent media each time it is started; ECAPIHelper ends it. */
public class ECMediaSenderService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ECAPIHelper.getInstance().apiEventMediaSend(this);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
