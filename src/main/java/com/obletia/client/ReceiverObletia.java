package com.obletia.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.logging.Logger;

public class ReceiverObletia extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Logger.info("ReceiverObletia called");
        ObletiaClientService.initialize(ctx);
        ObletiaClientService.restartService();
    }
}
