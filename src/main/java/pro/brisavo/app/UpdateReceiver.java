/*
 * Handles the status broadcast that PackageInstaller sends back after an install session. If the
 * system asks for user confirmation, it starts the confirmation activity carried in the intent. On
 * success it opens MainActivity and also posts a notification on the "upd" channel that opens the
 * app when tapped. Any other status is only logged.
 */
package pro.brisavo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class UpdateReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent intent) {
    // If the status extra is missing, this reads STATUS_FAILURE, so the intent falls through to
    // the logging branch.
    int st = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_FAILURE);
    if (st == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // системе нужно подтверждение пользователя — показываем её диалог.
      Intent ui = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // NEW_TASK is required because a receiver's Context is not an Activity.
      if (ui != null) {
        ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.startActivity(ui); } catch (Exception e) { Log.w("BrisaVoUpd", e); }
      }
    } else if (st == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
      // Обновление установлено: пробуем сразу открыть приложение
      // и дополнительно показываем уведомление, тап по которому его открывает.
      Intent launch = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Each step has its own try, so a failure to open the app directly still lets the
      // notification be posted.
      try { ctx.startActivity(launch); } catch (Exception e) { Log.w("BrisaVoUpd", e); }
      try {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and checking for an existing one avoids creating it
        // again on every update.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("upd") == null)
          nm.createNotificationChannel(new NotificationChannel("upd", "Обновления", NotificationManager.IMPORTANCE_DEFAULT));
        // 7812 is used both as the request code and as the notification id. With
        // FLAG_UPDATE_CURRENT, a repeat success replaces the earlier PendingIntent, and the notify
        // call below replaces the earlier notification.
        PendingIntent pi = PendingIntent.getActivity(ctx, 7812, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "upd")
            .setSmallIcon(R.drawable.ic_stat_air)
            .setContentTitle("BrisaVo обновлена")
            .setContentText("Нажми, чтобы открыть")
            .setContentIntent(pi).setAutoCancel(true);
        // 600_000 ms is ten minutes, after which the notification is removed on its own.
        b.setTimeoutAfter(600_000);
        nm.notify(7812, b.build());
      } catch (Exception e) { Log.w("BrisaVoUpd", e); }
    } else {
      // If the message extra is absent, string concatenation prints "null".
      Log.w("BrisaVoUpd", "status " + st + " " + intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
  }
}
