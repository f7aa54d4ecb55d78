/*
 * Shows an event message full screen, above the lock screen. onCreate reads the event visuals and
 * actions from protobuf bytes in the intent extras, and MessageView draws a filled circle with the
 * event text inside it. The activity closes itself through finishRunnable after 3000 ms, or at
 * once on a tap; finishRunnable also releases wake lock 21.
 */
package com.melretia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.protobuf.InvalidProtocolBufferException;
import com.evvivio.common.CompatHelper;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.TimeFormatter;
import com.evvivio.util.WakeLocks;
import com.melretia.pb.PB;
import com.melretia.ui.ClockDrawer;

public class CdFullscreenMessage extends Activity {

    PB.EventVisuals eventVisuals;
    PB.EventActionsPb eventActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are parsed with the generated protobuf parser, and a parse failure only
        // prints its stack trace.
        byte[] evx = this.getIntent().getExtras().getByteArray("evx");
        try {
            eventVisuals = PB.EventVisuals.parseFrom(evx);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        byte[] eax = this.getIntent().getExtras().getByteArray("eax");
        try {
            eventActions = PB.EventActionsPb.parseFrom(eax);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        CompatHelper.initLegacy(this);
        applyWindowFlags();
        // Schedules the automatic close; the tap handler cancels this post before running the same
        // runnable, so it does not run twice.
        BackgroundHandler.postCheckedWithDelay(finishRunnable, 3000, true);
        MessageView messageView = new MessageView(this);
        setContentView(messageView);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackgroundHandler.cancel(finishRunnable);
                finishRunnable.run();
            }
        });
    }

    /**
     * These flags let the window turn the screen on, show above the keyguard and dismiss it.
     */
    private void applyWindowFlags() {
        final Window w = getWindow();
        if (w != null) {
            w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    class MessageView extends View {
        private int width, height;
        private int radius;
        String secondLine = null;
        String firstLine = null;
        Paint circlePaint = new Paint();
        TextPaint textPaint;

        float textSize;

        public MessageView(Context context) {
            super(context);

            circlePaint.setAntiAlias(true);
            circlePaint.setColor(0xCC00DD00);

            textPaint = new TextPaint();
            // 100 is only a starting size, which onSizeChanged refits to the message.
            textPaint.setTextSize(100);
            textPaint.setColor(Color.WHITE);
            Paint bigPaint = new Paint();
            bigPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            setKeepScreenOn(true);
        }


        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            width = w;
            height = h;
            // The radius is 40% of the smaller side, so a 1080 by 1920 view gives 432.
            radius = (int) Math.min(w * 0.4f, h * 0.4f);
            super.onSizeChanged(w, h, oldw, oldh);

            String timeText = loadMessageText();
            // The text is split at its newline; when the first part is empty, as for text starting
            // with a newline, only the part after it is used.
            if (timeText.contains("\n")) {
                String[] timeText2 = timeText.split("\n");
                if (timeText2[0].isEmpty()) {
                    this.firstLine = timeText2[1];
                    this.secondLine = null;
                } else {
                    this.firstLine = timeText2[0];
                    this.secondLine = timeText2[1];
                }
            } else {
                this.firstLine = timeText;
                this.secondLine = null;
            }

            // An event message takes the first line, and the formatted text moves to the second,
            // joined by a space: "Tea" with "10:00" and "Mon" gives "Tea" over "10:00 Mon".
            if (eventVisuals.hasEventMessage()) {
                secondLine = firstLine + (secondLine == null ? "" : (" " + secondLine));
                firstLine = eventVisuals.getEventMessage();
            }


            // The first line is fitted to 70% of the smaller side, and that size is kept for
            // onDraw.
            ClockDrawer.fitTextSize(textPaint, Math.min(w, h) * 0.7f, firstLine);
            textSize = textPaint.getTextSize();
            if (eventVisuals.hasEventColor()) {
                circlePaint.setColor(eventVisuals.getEventColor());
                // A shadow layer on a shape is only drawn with software rendering, which is why
                // the layer type is set below.
                circlePaint.setShadowLayer(32, 10, 10, 0xDD000000);
                setLayerType(View.LAYER_TYPE_SOFTWARE, circlePaint); //for DropShadow
                textPaint.setColor(SessionUtil.contrastingTextColor(eventVisuals.getEventColor()));
            }

            if (eventVisuals.hasEventIcon()) {
                eventVisuals.getEventIcon();
            }

        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawCircle(width / 2, height / 2, radius, circlePaint);

            // The size is restored on every draw because the second line shrinks the shared paint
            // to 40%.
            textPaint.setTextSize(textSize);

            ClockDrawer.drawCenteredText(canvas, textPaint, width / 2, height / 2, firstLine);

            if (secondLine != null) {
                textPaint.setTextSize(textSize * 0.4f);
                // The second line is centered half a radius below the circle center.
                ClockDrawer.drawCenteredText(canvas, textPaint, width / 2, height / 2 + radius / 2, secondLine);
            }
        }
    }

    private String loadMessageText() {
        return TimeFormatter.formatEventAnchor(eventActions, true);
    }

    /**
     * Shared by the timed close and the tap, so the wake lock release and finish happen in one
     * place.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            WakeLocks.releaseWakeLock(21);
            finish();
        }
    };
}
