package coach.kudo.training.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import coach.kudo.training.R;

/**
 * Started and stopped by HeadUnitScreenPlugin. It keeps the app in the foreground, with an ongoing
 * notification, while it runs.
 */
public class ForegroundService extends Service {

  private static final String CHANNEL_ID = "ForegroundService";
  private static final int NOTIFICATION_ID = 1;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A service started with startForegroundService must call startForeground shortly after it
    // starts, with a notification in a channel from Android 8 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
          CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle(getString(R.string.foreground_service_title))
        .setSmallIcon(R.drawable.ic_notification)
        .setOngoing(true)
        .build();
    startForeground(NOTIFICATION_ID, notification);
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
