package com.peldavio.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

// Resultado de la sesión del PackageInstaller que commitea installUpdate (OTA).
// El relanzamiento tras la actualización ya lo programó installUpdate.
public class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        Object status = i.hasExtra(PackageInstaller.EXTRA_STATUS)
                ? i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) : "?";
        Log.i("BFLY_OTA", "install result status=" + status
                + " msg=" + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
}
