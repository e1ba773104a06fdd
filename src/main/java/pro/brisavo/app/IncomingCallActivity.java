/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen and wake the
 * display. It builds its whole view tree in code from the launching intent's extras. The Decline
 * and Accept buttons pass the call tag, caller and url to CallActions and then close the screen. A
 * background thread may swap in the caller's photo, and the UI thread applies it through the
 * shared handler. The screen also closes on a matching close broadcast or after a fixed timeout,
 * and onDestroy undoes the receiver, the pending handler work and the ring animations.
 */
package pro.brisavo.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.InputStream;
import java.net.URL;

// Полноэкранный экран входящего звонка, показывается и на запертом экране.
// Close-broadcast без tag или с тем же tag → finish().
public class IncomingCallActivity extends Activity {
    /**
     * Read once in onCreate. The receiver and the buttons use tag, the decline action uses from,
     * and the accept action uses url.
     */
    private String tag, from, url;
    /**
     * Bound to the main looper, so both the delayed finish and the photo update run on the UI
     * thread. onDestroy clears it.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /** The three ring animations repeat forever, so onDestroy cancels them. */
    private final AnimatorSet[] rings = new AnimatorSet[3];
    private final BroadcastReceiver closer = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String t = i.getStringExtra("tag");
            // If this screen was opened without a tag, a broadcast that carries a tag does not
            // close it, because t.equals(null) is false. Only a broadcast with no tag closes it
            // then.
            if (t == null || t.equals(tag)) finish();
        }
    };

    /**
     * Converts dp to pixels and rounds to the nearest integer. For example, at density 2.75,
     * dp(90) is 247.5, which rounds to 248.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // These window calls exist only from API 27. Older devices get the keep-screen-on flag but
        // not show-when-locked.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        Intent it = getIntent();
        tag = it.getStringExtra("tag");
        from = it.getStringExtra("caller");
        url = it.getStringExtra("url");
        String name = it.getStringExtra("name");
        String photo = it.getStringExtra("photo");
        // Only the exact string "1" counts as a video call. A missing extra or any other value
        // gives a voice call.
        boolean video = "1".equals(it.getStringExtra("video"));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#0E0E10"));

        // Размытый фон (градиент по умолчанию; фото если удалось скачать)
        ImageView bgImg = new ImageView(this);
        bgImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable g = new GradientDrawable();
        // The default background shows until a photo arrives, and it stays if no photo arrives.
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT); g.setGradientRadius(dp(320));
        g.setColors(new int[]{0xFF1B1B1E, 0xFF0E0E10});
        bgImg.setImageDrawable(g);
        root.addView(bgImg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The veil is darkened later, once the photo background is set.
        View veil = new View(this); veil.setBackgroundColor(0x33000000);
        root.addView(veil, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Большой аватар по центру + радар
        int avSize = dp(190);
        FrameLayout av = new FrameLayout(this);
        // The container is twice the avatar size so the rings can grow to 2x scale without being
        // clipped. At density 2, the avatar is 380 px and the container is 760 px.
        FrameLayout.LayoutParams avp = new FrameLayout.LayoutParams(avSize * 2, avSize * 2, Gravity.CENTER);
        avp.bottomMargin = dp(90);
        root.addView(av, avp);
        for (int i = 0; i < 3; i++) {
            View ring = new View(this);
            GradientDrawable rd = new GradientDrawable();
            rd.setShape(GradientDrawable.OVAL); rd.setStroke(dp(2), 0x99FF3B3F); rd.setColor(0x00000000);
            ring.setBackground(rd); ring.setAlpha(0f);
            av.addView(ring, new FrameLayout.LayoutParams(avSize, avSize, Gravity.CENTER));
            ObjectAnimator sx = ObjectAnimator.ofFloat(ring, "scaleX", 1f, 2f), sy = ObjectAnimator.ofFloat(ring, "scaleY", 1f, 2f);
            ObjectAnimator al = ObjectAnimator.ofFloat(ring, "alpha", 0.95f, 0f);
            // The three rings run a 2400 ms cycle with start delays of 0, 800 and 1600 ms. They
            // stay a third of a cycle apart because each delay applies only before the first
            // repeat.
            for (ObjectAnimator a : new ObjectAnimator[]{sx, sy, al}) { a.setRepeatCount(ValueAnimator.INFINITE); a.setDuration(2400); a.setStartDelay(i * 800L); }
            AnimatorSet s = rings[i] = new AnimatorSet(); s.playTogether(sx, sy, al); s.start();
        }
        ImageView avImg = new ImageView(this);
        avImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The bundled logo fills the avatar until a caller photo replaces it. It is drawn without
        // the white ring.
        setRound(avImg, BitmapFactory.decodeResource(getResources(), R.drawable.air_logo_large), false);
        av.addView(avImg, new FrameLayout.LayoutParams(avSize, avSize, Gravity.CENTER));

        // Имя + статус
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setGravity(Gravity.CENTER_HORIZONTAL);
        // An empty or missing name falls back to the app name.
        TextView nm = new TextView(this); nm.setText((name == null || name.isEmpty()) ? "BrisaVo" : name);
        nm.setTextColor(Color.WHITE); nm.setTextSize(30); nm.setGravity(Gravity.CENTER); nm.setShadowLayer(8, 0, 2, 0x99000000);
        TextView st = new TextView(this); st.setText((video ? "видеозвонок" : "звонок") + " · BrisaVo");
        st.setTextColor(0xDDffffff); st.setTextSize(16); st.setGravity(Gravity.CENTER);
        info.addView(nm); info.addView(st);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        ip.topMargin = dp(90); root.addView(info, ip);

        // Кнопки: отклонить / принять
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
        // Both buttons have weight 1 and width 0, so each takes half of the row. The handset icon
        // on Decline is rotated 135 degrees.
        row.addView(button("Отклонить", 0xFFFF3B3F, 135, v -> { CallActions.decline(this, tag, from); finish(); }),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(button("Принять", 0xFFFFFFFF, 0, v -> { CallActions.accept(this, tag, url); finish(); }),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        rp.bottomMargin = dp(70); root.addView(row, rp);

        setContentView(root);

        // Фото собеседника: круглый аватар + размытый фон
        if (photo != null && photo.startsWith("https://")) {
            // The download must run off the main thread. Every view change is posted to h. Any
            // failure, or a stream that does not decode, leaves the logo and the gradient in
            // place.
            new Thread(() -> {
                try (InputStream in = new URL(photo).openStream()) {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    if (bmp == null) return;
                    h.post(() -> {
                        setRound(avImg, bmp, true);
                        // Before API 31 there is no RenderEffect, so the photo is shrunk to 24×24
                        // px. CENTER_CROP then scales it back up, which makes it look blurred.
                        // From API 31 the full bitmap is used and blurred by the effect on the
                        // next line.
                        bgImg.setImageBitmap(Build.VERSION.SDK_INT < 31 ? Bitmap.createScaledBitmap(bmp, 24, 24, true) : bmp);
                        if (Build.VERSION.SDK_INT >= 31) bgImg.setRenderEffect(RenderEffect.createBlurEffect(dp(28), dp(28), Shader.TileMode.CLAMP));
                        veil.setBackgroundColor(0x88000000);
                    });
                } catch (Exception ignored) {}
            }).start();
        }

        // Закрыть по broadcast CALL_CLOSE
        IntentFilter f = new IntentFilter(CallActions.CLOSE);
        // From API 33 a receiver must declare its export mode. Here it is registered as not
        // exported.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(closer, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(closer, f);
        // Автозакрытие через 46 секунд
        h.postDelayed(this::finish, 46000);
    }

    /**
     * Crops the bitmap to a centered square before making it circular. For a 300×400 bitmap, sq is
     * 300 and the crop starts at x=0, y=50. When ring is true, a white oval outline is added as
     * the foreground.
     */
    private void setRound(ImageView v, Bitmap bmp, boolean ring) {
        int sq = Math.min(bmp.getWidth(), bmp.getHeight());
        Bitmap c = Bitmap.createBitmap(bmp, (bmp.getWidth() - sq) / 2, (bmp.getHeight() - sq) / 2, sq, sq);
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), c); d.setCircular(true);
        v.setImageDrawable(d);
        if (ring) {
            GradientDrawable fr = new GradientDrawable(); fr.setShape(GradientDrawable.OVAL);
            fr.setStroke(dp(3), 0xD9FFFFFF); v.setForeground(fr);
        }
    }

    /**
     * Returns a vertical group with a 76 dp round icon and a text label under it. The fill color
     * tints both the icon and the circle's outline. Only the icon handles clicks, and it uses the
     * label as its accessibility description.
     */
    private View button(String label, int fill, float rot, View.OnClickListener click) {
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView c = new ImageView(this);
        GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x33000000); bg.setStroke(dp(2), fill); c.setBackground(bg);
        c.setImageResource(R.drawable.ic_call); c.setColorFilter(fill); c.setRotation(rot);
        int pd = dp(20); c.setPadding(pd, pd, pd, pd);
        c.setOnClickListener(click); c.setContentDescription(label);
        wrap.addView(c, new LinearLayout.LayoutParams(dp(76), dp(76)));
        TextView t = new TextView(this); t.setText(label); t.setTextColor(Color.WHITE); t.setTextSize(15); t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dp(8); wrap.addView(t, tp);
        return wrap;
    }

    /**
     * This screen closes only through the buttons, the close broadcast or the timeout.
     */
    @Override public void onBackPressed() { /* «Назад» игнорируется */ }
    /**
     * Unregistering is wrapped in try because it throws if the receiver is not registered.
     * Clearing h stops the pending auto-finish and any photo update still waiting to run.
     * Cancelling the rings stops their animators, which would otherwise keep this screen alive.
     */
    @Override protected void onDestroy() { try { unregisterReceiver(closer); } catch (Exception ignored) {} h.removeCallbacksAndMessages(null); for (AnimatorSet s : rings) s.cancel(); super.onDestroy(); }
}
