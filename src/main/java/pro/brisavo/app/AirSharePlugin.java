/*
 * Takes Android send and send-multiple intents, copies each shared stream into its own folder
 * under the cache's inbox directory on a background thread, and records the files and any shared
 * text in static state guarded by LOCK. The web layer learns of new content through a "shared"
 * event. It drains the pending list and text with takePending, reads file bytes by id in base64
 * chunks with read, and drops everything with clear. Because files keeps its entries after
 * takePending, an item stays readable until clear runs.
 */
package pro.brisavo.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Receives native shares, copies them into the cache and exposes them
 * as a pending list.
 */
@CapacitorPlugin(name = "AirShare")
public class AirSharePlugin extends Plugin {
    /**
     * Only successfully copied items count toward this limit, so URIs that fail to copy do not use
     * it up; URIs after the thirtieth copied item are skipped.
     */
    private static final int MAX_ITEMS = 30;
    private static final Object LOCK = new Object();
    /**
     * Lookup by id for read; unlike pending, it is emptied only by clear.
     */
    private static final Map<String, Item> files = new HashMap<>();
    /**
     * Items not yet handed out by takePending; each share appends to it and snapshot(true) empties
     * it.
     */
    private static final List<Item> pending = new ArrayList<>();
    /**
     * Shared text accumulates here, joined by newlines across shares, until takePending or clear
     * resets it.
     */
    private static String pendingText = "";
    /**
     * The currently loaded instance, used by the copy thread to send events; when it is null,
     * items simply wait in pending.
     */
    private static AirSharePlugin live;

    static class Item {
        String id, name, type;
        long size;
        File file;
    }

    @Override
    public void load() {
        live = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the reference only if it still points at this instance, so a newer instance's
        // load is not undone.
        if (live == this) live = null;
    }

    static boolean isShare(Intent intent) {
        if (intent == null || intent.getAction() == null) return false;
        return Intent.ACTION_SEND.equals(intent.getAction())
            || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction());
    }

    /**
     * Anything that fails isShare returns at once; URI and text extraction run on the calling
     * thread, copying on a new thread.
     */
    static void accept(Context context, Intent intent) {
        if (!isShare(intent)) return;
        // Handle each share intent only once.
        if (intent.getBooleanExtra("air_done", false)) return;
        // The marker is written into the same Intent object, so a later call with that object
        // stops at the check above.
        intent.putExtra("air_done", true);
        // The application context goes to the background thread instead of the passed context.
        Context app = context.getApplicationContext();
        // Collect URIs from EXTRA_STREAM (single or multiple), falling back
        // to ClipData.
        ArrayList<Uri> uris = new ArrayList<>();
        // A failure while reading the extras keeps whatever URIs were gathered so far, and the
        // share still proceeds with its text.
        try {
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Uri> us = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (us != null) for (Uri value : us) if (value != null) uris.add(value);
            } else {
                Uri single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (single != null) uris.add(single);
            }
            ClipData clip = intent.getClipData();
            if (uris.isEmpty() && clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri value = clip.getItemAt(i).getUri();
                    if (value != null) uris.add(value);
                }
            }
        } catch (Exception ignored) {}
        // Prepend the subject when there are no files and the text lacks it.
        CharSequence rawText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String shared = rawText == null ? "" : rawText.toString();
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // Example: subject "Hello", text "link" and no files give "Hello\nlink"; if the text
        // already contains "Hello", it is left as is.
        if (subject != null && !subject.isEmpty()
                && !shared.contains(subject) && uris.isEmpty()) {
            shared = subject + (shared.isEmpty() ? "" : "\n" + shared);
        }
        String mime = intent.getType();
        // Copied into an effectively final local so the lambda can capture it.
        String text = shared;
        new Thread(() -> {
            List<Item> copied = new ArrayList<>();
            for (Uri uri : uris) {
                if (copied.size() >= MAX_ITEMS) break;
                Item item = copy(app, uri, mime);
                if (item != null) copied.add(item);
            }
            // Items and text are added together under LOCK, so snapshot never sees half of a
            // share.
            synchronized (LOCK) {
                for (Item item : copied) {
                    files.put(item.id, item);
                    pending.add(item);
                }
                if (!text.isEmpty()) {
                    // Example: pending "a" plus new text "b" gives "a\nb".
                    pendingText = pendingText.isEmpty() ? text : pendingText + "\n" + text;
                }
            }
            // Notify only when something was received.
            AirSharePlugin live = AirSharePlugin.live;
            if (live != null && (!copied.isEmpty() || !text.isEmpty())) {
                // snapshot(false) sends the whole pending list, including earlier shares, without
                // clearing it.
                live.notifyListeners("shared", snapshot(false), true);
            }
        }).start();
    }

    /**
     * Returns null on any exception, for URIs inside the app's own data directory or its own
     * content authority, and when no stream opens; otherwise the file is fully written before the
     * item is returned.
     */
    private static Item copy(Context context, Uri uri, String mime) {
        String name = null;
        try {
            // Never import our own content or internal storage.
            if ("file".equals(uri.getScheme())) {
                String path = new File(uri.getPath() == null ? "" : uri.getPath())
                    .getCanonicalPath();
                String data = context.getApplicationInfo().dataDir;
                // Both the raw and the canonical data directory are compared, because the file
                // path was canonicalized and the two forms can differ.
                if (path.startsWith(data)
                        || path.startsWith(new File(data).getCanonicalPath())) {
                    return null;
                }
            }
            if ("content".equals(uri.getScheme()) && uri.getAuthority() != null
                    && uri.getAuthority().startsWith(context.getPackageName())) {
                return null;
            }
            Item item = new Item();
            item.id = UUID.randomUUID().toString();
            String type = context.getContentResolver().getType(uri);
            // A failing name lookup falls back to the URI's last segment.
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                    new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            } catch (Exception ignored) {
                name = null;
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ignored) {}
                }
            }
            if (name == null || name.isEmpty()) name = uri.getLastPathSegment();
            name = (name == null || name.isEmpty()) ? "file" : name;
            // Backslash, slash, colon, wildcards, quotes, angle brackets, pipe and control
            // characters become underscores, so the name cannot leave the item's folder.
            name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
            // Keeps the last 120 characters so the extension survives; a 150-character name loses
            // its first 30.
            if (name.length() > 120) name = name.substring(name.length() - 120);
            // Without a usable provider type, derive it from the extension,
            // then from the intent's type.
            if (type == null || type.isEmpty() || type.contains("*")) {
                String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
                String fromExt = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(ext);
                type = fromExt != null ? fromExt
                    : mime != null && !mime.contains("*") ? mime : "application/octet-stream";
            }
            // A name without a dot gets an extension from the chosen type, so "scan" with
            // "application/pdf" becomes "scan.pdf".
            if (!name.contains(".")) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                if (ext != null) name = name + "." + ext;
            }
            // Each item gets a folder named by its UUID, so equal names from different shares
            // never overwrite each other.
            File dir = new File(new File(context.getCacheDir(), "inbox"), item.id);
            dir.mkdirs();
            item.file = new File(dir, name);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                    FileOutputStream out = new FileOutputStream(item.file)) {
                if (in == null) return null;
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            }
            item.name = name;
            item.type = type;
            // The size is the byte count actually written, not a size reported by the provider.
            item.size = item.file.length();
            return item;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Builds the text and items payload under LOCK. With clear set, it also empties pending and
     * pendingText in the same locked step, so a concurrent share lands either in this result or in
     * the next one.
     */
    private static JSObject snapshot(boolean clear) {
        JSObject result = new JSObject();
        JSArray array = new JSArray();
        synchronized (LOCK) {
            for (Item item : pending) {
                JSObject entry = new JSObject();
                entry.put("id", item.id);
                entry.put("name", item.name);
                entry.put("type", item.type);
                entry.put("size", item.size);
                array.put(entry);
            }
            result.put("text", pendingText);
            if (clear) {
                pending.clear();
                pendingText = "";
            }
        }
        result.put("items", array);
        return result;
    }

    @PluginMethod
    public void takePending(PluginCall call) {
        // Items leave pending here but stay in files, so their bytes remain readable by id.
        call.resolve(snapshot(true));
    }

    @PluginMethod
    public void read(PluginCall call) {
        Item item;
        synchronized (LOCK) {
            item = files.get(call.getString("id", ""));
        }
        if (item == null || !item.file.exists()) {
            call.reject("no file");
            return;
        }
        Long requestedOffset = call.getLong("offset", 0L);
        long offset = Math.max(0, requestedOffset == null ? 0L : requestedOffset);
        Integer requestedLength = call.getInt("length", 1048576);
        // The length defaults to 1 MiB and is clamped to 0 through 4 MiB; negative offsets become
        // 0.
        int length = Math.max(0, Math.min(requestedLength != null ? requestedLength : 1048576,
            4 * 1024 * 1024));
        try (RandomAccessFile raf = new RandomAccessFile(item.file, "r")) {
            // Example: a 3,000,000-byte file read at offset 2,500,000 with the default length
            // returns 500,000 bytes; an offset at or past the end gives an empty buffer and empty
            // data.
            int available = (int) Math.min(length, Math.max(0, raf.length() - offset));
            byte[] buffer = new byte[available];
            if (available > 0) {
                raf.seek(offset);
                raf.readFully(buffer);
            }
            JSObject result = new JSObject();
            result.put("data", Base64.encodeToString(buffer, Base64.NO_WRAP));
            call.resolve(result);
        } catch (Exception error) {
            call.reject("read: " + error.getMessage());
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // State is reset before files are deleted, so later reads find no item for a removed file.
        synchronized (LOCK) {
            files.clear();
            pending.clear();
            pendingText = "";
        }
        // The inbox folder itself is kept; only its contents are deleted.
        wipe(new File(getContext().getCacheDir(), "inbox"));
        call.resolve();
    }

    /** Deletes the contents of a directory recursively. */
    static void wipe(File directory) {
        File[] children = directory.listFiles();
        // listFiles returns null for a missing path or a non-directory, which also ends the
        // recursion.
        if (children == null) return;
        for (File child : children) {
            // Subdirectories are emptied first because File.delete fails on a non-empty directory.
            if (child.isDirectory()) wipe(child);
            //noinspection ResultOfMethodCallIgnored
            child.delete();
        }
    }
}
