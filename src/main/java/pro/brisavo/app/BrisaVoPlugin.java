/*
 * The app's own plugin, named "BrisaVo". MainActivity uses its static helpers: pushReady tells
 * whether the Firebase settings are bundled, openTab opens an outside link in another app and
 * systemDownload hands a page download to DownloadManager. The page calls its methods: setToken
 * keeps the bearer token that CallActions sends, setSound saves an own ring or note sound for
 * AirMessagingService, and installUpdate writes a new APK into a PackageInstaller session whose
 * status goes to UpdateReceiver.
 */
package pro.brisavo.app;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

@CapacitorPlugin(name = "BrisaVo")
public class BrisaVoPlugin extends Plugin {

    /**
     * True when the google-services values are bundled, so push can work for real. It looks for
     * the google_app_id string as FirebaseOptions.fromResource does, without the Play services
     * resources that fromResource needs.
     */
    static boolean pushReady(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        return id != 0 && !context.getString(id).isEmpty();
    }

    /** Opens a link outside the app, in whatever app handles it. */
    static void openTab(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {}
    }

    /**
     * Queues a page download into Downloads under the name guessed from the URL, the
     * Content-Disposition and the type, with the page's cookies and user agent.
     */
    static void systemDownload(Context context, String url, String userAgent, String contentDisposition, String mime) {
        try {
            String name = URLUtil.guessFileName(url, contentDisposition, mime);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mime)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception ignored) {}
    }

    /** Saves the bearer token that CallActions.decline sends; an empty one removes it. */
    @PluginMethod
    public void setToken(PluginCall call) {
        String token = call.getString("token", "");
        SharedPreferences.Editor editor = getContext().getSharedPreferences("brisavo", Context.MODE_PRIVATE).edit();
        if (token.isEmpty()) editor.remove("token");
        else editor.putString("token", token);
        editor.apply();
        call.resolve();
    }

    /**
     * Saves an own "ring" or "note" sound into files/sounds with its vibration spans and length,
     * as AirMessagingService reads them. A channel's sound can't change later, so every file gets a
     * new name whose digits make a new channel.
     */
    @PluginMethod
    public void setSound(PluginCall call) {
        String kind = call.getString("kind", "");
        if (!kind.equals("ring") && !kind.equals("note")) {
            call.reject("kind must be ring or note");
            return;
        }
        try {
            byte[] bytes = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
            File dir = new File(getContext().getFilesDir(), "sounds");
            dir.mkdirs();
            String name = kind + "_" + System.currentTimeMillis() + "." + call.getString("ext", "mp3").replaceAll("[^A-Za-z0-9]", "");
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(bytes);
            }
            JSONArray vib = call.getData().optJSONArray("vib");
            getContext().getSharedPreferences("brisavo.snd", Context.MODE_PRIVATE).edit()
                .putString(kind + "_file", name)
                .putString(kind + "_vib", vib == null ? "[]" : vib.toString())
                .putLong(kind + "_ms", call.getLong("ms", 0L))
                .apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("setSound: " + e.getMessage());
        }
    }

    /**
     * Off the main thread, downloads the APK into a PackageInstaller session and commits it with
     * UpdateReceiver as its status receiver; resolves once committed.
     */
    @PluginMethod
    public void installUpdate(PluginCall call) {
        String url = call.getString("url", "");
        Context context = getContext();
        new Thread(() -> {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            int id = -1;
            try {
                id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
                    try (InputStream in = conn.getInputStream(); OutputStream out = session.openWrite("update.apk", 0, -1)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                    }
                    // The installer adds the status to the intent, so it must stay mutable.
                    PendingIntent status = PendingIntent.getBroadcast(context, id, new Intent(context, UpdateReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                    session.commit(status.getIntentSender());
                }
                call.resolve();
            } catch (Exception e) {
                if (id != -1) installer.abandonSession(id);
                call.reject("installUpdate: " + e.getMessage());
            }
        }).start();
    }
}
