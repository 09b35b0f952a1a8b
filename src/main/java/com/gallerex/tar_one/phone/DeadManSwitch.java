package com.gallerex.tar_one.phone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DeadManSwitch extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
