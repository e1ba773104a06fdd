/*
 * Turns Firebase push messages into Android notifications. A "cancel" message stops a call through
 * CallActions. Any other message carrying a title or body is shown by show(), and every message
 * except "cancel" is also passed to the Capacitor push plugin. show() first resolves a sound,
 * which is a bundled raw resource or the user's own file in files/sounds. It then resolves a
 * vibration pattern from RingVib, the user's saved offsets or a default, and picks a channel ID
 * that encodes that sound. Calls get a full-screen, ongoing, insistent notification with decline
 * and answer actions, and messages get a plain one. Both are keyed by the same tag.
 */
package pro.brisavo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class AirMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // Hands the refreshed FCM token to the plugin so the web side can register it.
    PushNotificationsPlugin.onNewToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    Map<String, String> data = remoteMessage.getData();
    // Команда снятия звонка
    if ("cancel".equals(data.get("type"))) {
      // Returns early, so a cancel command neither shows a notification nor reaches the plugin.
      CallActions.stop(this, data.get("tag"));
      return;
    }
    // Data-only messages with neither key show nothing here but are still forwarded below.
    boolean hasText = data.containsKey("title") || data.containsKey("body");
    if (hasText) show(data, remoteMessage.getMessageId());
    // Всегда пробрасываем сообщение плагину.
    try { PushNotificationsPlugin.sendRemoteMessage(remoteMessage); } catch (Exception ignored) {}
  }

  private void show(Map<String, String> data, String messageId) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    boolean call = "call".equals(data.get("type"));
    boolean silent = "1".equals(data.get("silent"));
    // Only 1–10 lowercase letters or digits are accepted, and anything else becomes empty and
    // skips the lookup. The value "own" also passes and is looked up as n_own before the own-file
    // branch may replace the URI.
    String snd = data.get("snd") != null && data.get("snd").matches("[a-z0-9]{1,10}")
      ? data.get("snd") : "";
    // getIdentifier yields 0 when no such raw resource exists, and 0 means no custom sound.
    int sndRes = snd.isEmpty() ? 0 : getResources().getIdentifier("n_" + snd, "raw", getPackageName());
    Uri sndUri = sndRes != 0 ? Uri.parse("android.resource://" + getPackageName() + "/" + sndRes) : null;
    String ring = data.get("ring") != null && data.get("ring").matches("[a-z0-9]{1,12}")
      ? data.get("ring") : "";
    int ringRes = ring.isEmpty() ? 0 : getResources().getIdentifier("r_" + ring, "raw", getPackageName());
    Uri ringUri = ringRes != 0 ? Uri.parse("android.resource://" + getPackageName() + "/" + ringRes) : null;
    // Вибро — по выбранному звуку/рингтону; если его нет — дефолт (ниже).
    String rk = call ? (ringUri == null ? null : "r_" + ring) : (sndUri == null ? null : "n_" + snd);
    long[] vib = vibOf(rk);
    // Свой звук пользователя из files/sounds: у каждого файла свой канал.
    String ownChannel = null;
    // Tests the raw data value, so the own file is used even when the resource lookup above
    // failed.
    if ((call && "own".equals(data.get("ring"))) || (!call && "own".equals(data.get("snd")))) {
      String kind = call ? "ring" : "note";
      android.content.SharedPreferences p = getSharedPreferences("brisavo.snd", 0);
      String fname = p.getString(kind + "_file", null);
      java.io.File f = fname == null ? null : new java.io.File(new java.io.File(getFilesDir(), "sounds"), fname);
      if (f != null && f.isFile()) {
        // The file is exposed through the app's FileProvider authority as a content URI, not a
        // file path.
        Uri u = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
        // Разрешаем читать файл системным приложениям (UI канала/системный плеер)
        grantUriPermission("com.android.systemui", u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        grantUriPermission("android", u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (call) ringUri = u; else sndUri = u;
        // Only calls pass the stored sound length, and messages pass 0, so their pattern gets no
        // trailing pause.
        long[] ov = ownVib(p.getString(kind + "_vib", "[]"), call ? p.getLong(kind + "_ms", 0) : 0);
        if (ov != null) vib = ov;
        // The suffix keeps only the digits of the file name. For example, "note_17.mp3" gives
        // "msgs2_own_173", so files whose names share the same digits share a channel.
        ownChannel = (call ? "calls_own_" : "msgs2_own_") + fname.replaceAll("[^0-9]", "");
      }
    }
    // Fallbacks are a call pattern of no delay, 800 ms on, 600 off, 800 on, 600 off, and a single
    // 180 ms buzz for messages.
    if (vib == null) vib = call ? new long[]{0, 800, 600, 800, 600} : new long[]{0, 180};

    // ID канала со звуком: звук/вибро пишутся в канал и игнорируются при
    // обновлении существующего — поэтому под каждый звук заводим отдельный
    // канал с суффиксом.
    String channelId = silent ? (call ? "calls_quiet" : "msgs_quiet") :
      (ownChannel != null ? ownChannel :
      (call ? (ringUri == null ? "calls_ring" : "calls_r_" + ring)
             : (sndUri == null ? "msgs" : "msgs2_n_" + snd)));
    // A channel's sound and vibration can't be changed after creation, so settings are applied
    // only when the channel is absent.
    if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channelId) == null) {
      NotificationChannel ch = new NotificationChannel(channelId,
        (call ? "Входящие звонки" : "Сообщения") + (silent ? " (без звука)" : ""),
        NotificationManager.IMPORTANCE_HIGH);
      ch.enableVibration(!silent);
      if (silent) {
        // Тихий канал: звук отключён явно.
        ch.setSound(null, null);
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      } else if (!call && sndUri != null) {
        ch.setSound(sndUri, new android.media.AudioAttributes.Builder()
          .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.setVibrationPattern(vib);
      } else if (call) {
        ch.setSound(ringUri != null ? ringUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
          new android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.setVibrationPattern(vib);
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC); // звонок — на экране блокировки
      }
      nm.createNotificationChannel(ch);
    }

    // Тег: с сервера, иначе id сообщения, иначе текущее время.
    String tag = data.get("tag") != null ? data.get("tag") : (messageId != null ? messageId : String.valueOf(System.currentTimeMillis()));
    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    open.putExtra("google.message_id", messageId != null ? messageId : tag);
    // Copies every data field as an extra so the activity sees the push as received.
    for (Map.Entry<String, String> e : data.entrySet()) open.putExtra(e.getKey(), e.getValue());
    // Request codes are tag.hashCode() plus 0, 1, 2 or 3 for content, decline, full-screen and
    // answer. Without this, FLAG_UPDATE_CURRENT would make intents with equal components overwrite
    // each other's extras.
    PendingIntent content = PendingIntent.getActivity(this, tag.hashCode(), open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Большая иконка: аватар звонящего (по https-URL), фолбэк — лого.
    Bitmap big = BitmapFactory.decodeResource(getResources(), R.drawable.air_logo_large);
    // Only https URLs are fetched, with 3 s connect and read limits. Any failure or undecodable
    // image leaves the logo.
    if (call && data.get("photo") != null && data.get("photo").startsWith("https://")) {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(data.get("photo")).openConnection();
        c.setConnectTimeout(3000); c.setReadTimeout(3000);
        try (InputStream in = c.getInputStream()) {
          Bitmap b = BitmapFactory.decodeStream(in);
          if (b != null) big = round(b);
        } finally { c.disconnect(); }
      } catch (Exception e) { /* оставляем лого */ }
    }

    NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
      .setSmallIcon(R.drawable.ic_stat_air)
      .setColor(0xFF0E0E10)
      .setLargeIcon(big)
      .setContentTitle(data.get("title") != null ? data.get("title") : "BrisaVo")
      .setContentText(data.get("body") != null ? data.get("body") : "")
      .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("body") != null ? data.get("body") : ""))
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(call ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE)
      .setContentIntent(content);

    if (call) {
      // Полноэкранный нативный экран входящего звонка.
      Intent full = new Intent(this, IncomingCallActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
      for (Map.Entry<String, String> e : data.entrySet()) full.putExtra(e.getKey(), e.getValue());
      full.putExtra("tag", tag);
      // Ответ: открываем приложение с answer=1.
      Intent answer = new Intent(this, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Appends to an existing query. For example, the default becomes "/?app=1&answer=1".
      answer.putExtra("url", (data.get("url") != null ? data.get("url") : "/?app=1") + "&answer=1")
        .putExtra("stop_tag", tag)
        .putExtra("google.message_id", "answer-" + tag);
      PendingIntent fullPi = PendingIntent.getActivity(this, tag.hashCode() + 2, full,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      PendingIntent answerPi = PendingIntent.getActivity(this, tag.hashCode() + 3, answer,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Replaces the open-app content intent with the call screen. The notification auto-cancels
      // after 45 s and can't be swiped away meanwhile.
      b.setContentIntent(fullPi)
       .setTimeoutAfter(45_000).setOngoing(true).setFullScreenIntent(fullPi, true);
      if (silent) b.setSilent(true);
      else b.setSound(ringUri == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : ringUri, AudioManager.STREAM_RING).setVibrate(vib);
      Intent dec = new Intent(this, CallDeclineReceiver.class)
        .putExtra("tag", tag).putExtra("from", data.get("caller"));
      PendingIntent decPi = PendingIntent.getBroadcast(this, tag.hashCode() + 1, dec,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.addAction(0, "Отклонить", decPi)
       .addAction(0, "Ответить", answerPi);
      android.app.Notification n = b.build();
      // FLAG_INSISTENT makes the sound repeat until the notification is dismissed or times out.
      if (!silent) n.flags |= android.app.Notification.FLAG_INSISTENT;
      // Uses the same tag and ID 1, so a repeat push with the same tag replaces the earlier
      // notification.
      nm.notify(tag, 1, n);
      return;
    }
    if (silent) b.setSilent(true);
    // A message with no custom sound sets nothing on the builder and relies on the channel or
    // system defaults.
    if (!silent && sndUri != null)
      b.setSound(sndUri).setVibrate(vib);
    nm.notify(tag, 1, b.build());
  }

  // Пары [начало, длительность] (мс) + длительность звука → vibrationPattern.
  // null — своего вибро нет.
  private static long[] ownVib(String offsStr, long soundMs) {
    try {
      // Each element is [start, length] in ms. For example, "[[100,200],[500,100]]" with soundMs
      // 1000 gives [100,200,200,100,400], which reads as wait, buzz, wait, buzz, then a trailing
      // pause to the sound's end. An empty array or malformed JSON gives null, so the caller keeps
      // its earlier pattern.
      org.json.JSONArray o = new org.json.JSONArray(offsStr);
      if (o.length() == 0) return null;
      java.util.ArrayList<Long> vn = new java.util.ArrayList<>();
      long prevEnd = 0;
      for (int i = 0; i < o.length(); i++) {
        org.json.JSONArray sp = o.getJSONArray(i);
        long start = sp.getLong(0), length = sp.getLong(1);
        // Clamps to 0 when a span starts before the previous one ended, so overlapping spans never
        // produce a negative gap.
        vn.add(Math.max(0, start - prevEnd));
        vn.add(length);
        prevEnd = start + length;
      }
      if (soundMs > prevEnd) vn.add(soundMs - prevEnd);
      long[] vib = new long[vn.size()];
      for (int i = 0; i < vib.length; i++) vib[i] = vn.get(i);
      return vib;
    } catch (Exception e) { return null; }
  }

  // Паттерн вибро для встроенного звука; null — нет своего.
  private static long[] vibOf(String key) {
    // Uses only the first pattern of the array RingVib.get returns, and a null key or unknown
    // entry gives null.
    long[][] patterns = key == null ? null : RingVib.get(key);
    if (patterns == null) return null;
    return patterns[0];
  }

  // Круглая маска под аватар звонящего.
  private static Bitmap round(Bitmap s) {
    // Crops to a square of the shorter side, with the source centred. For example, 200×100 gives
    // size 100, and the bitmap is drawn at x −50.
    int size = Math.min(s.getWidth(), s.getHeight());
    Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(out);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    c.drawCircle(size / 2f, size / 2f, size / 2f, p);
    // SRC_IN keeps source pixels only where the circle was drawn, leaving the corners transparent.
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    c.drawBitmap(s, (size - s.getWidth()) / 2f, (size - s.getHeight()) / 2f, p);
    return out;
  }
}
