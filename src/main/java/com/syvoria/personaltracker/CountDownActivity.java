/*
 * Runs the countdown screen, while the count itself comes from AppService. Every button only sends
 * a command to AppService, and the screen redraws from the extras of its starting intent and of
 * each broadcast. The receiver is registered in onCreate and removed in onDestroy, so updates keep
 * arriving while the screen is stopped, and the close broadcast can still finish it.
 */
package com.syvoria.personaltracker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvoria.trigger.AppService;

/**
 * The alarm countdown. It shows the seconds left and the event, follows AppService's
 * UPDATE_COUNTDOWN broadcasts (cnt, event, label_msg) and closes on CANCEL_COUNTDOWN.
 */
public class CountDownActivity extends Activity {
    private TextView countText;
    private TextView eventText;
    private TextView messageText;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cancel broadcast finishes the screen before any extras are read.
            if ("com.syvoria.intent.action.CANCEL_COUNTDOWN".equals(intent.getAction())) {
                finish();
                return;
            }
            // AppService sends -1 for whichever of event and label_msg it does not use.
            showCount(intent.getIntExtra("cnt", 0));
            showEvent(intent.getIntExtra("event", -1));
            int labelMsg = intent.getIntExtra("label_msg", -1);
            // String resource ids are positive, so the -1 default, or any value of 0 or below,
            // leaves the message as it is.
            if (labelMsg > 0) {
                messageText.setText(labelMsg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started from the full-screen notification, the countdown shows over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_count_down);
        countText = (TextView) findViewById(R.id.txtCountDown);
        eventText = (TextView) findViewById(R.id.txtCountDownEvent);
        messageText = (TextView) findViewById(R.id.txtCountDownMessage);
        // The screen is drawn once from the starting intent's extras; every later value comes
        // through the receiver.
        showCount(getIntent().getIntExtra("cnt", 0));
        showEvent(getIntent().getIntExtra("event", -1));

        findViewById(R.id.btnCountDownCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AppService stops the countdown without a broadcast, so the screen closes here.
                AppService.newServiceIntent(CountDownActivity.this).onClickCancel().start();
                finish();
            }
        });
        findViewById(R.id.btnCountDownPlus5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppService.newServiceIntent(CountDownActivity.this).onClickPlus5().start();
            }
        });
        findViewById(R.id.btnCountDownSendNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppService.newServiceIntent(CountDownActivity.this).sendNowFast().start();
            }
        });
        // Held down, the alarm goes out in a second; released before that, a ten-second
        // countdown starts again.
        findViewById(R.id.btnCountDownHold).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // ACTION_DOWN and ACTION_UP each send their own command; a gesture that ends
                    // in ACTION_CANCEL sends neither.
                    AppService.newServiceIntent(CountDownActivity.this).sendNowDown().start();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    AppService.newServiceIntent(CountDownActivity.this).sendNowUp().start();
                }
                // Returning false leaves the event to the button's own handling, so its pressed
                // state and clicks still work.
                return false;
            }
        });

        IntentFilter filter = new IntentFilter("com.syvoria.intent.action.UPDATE_COUNTDOWN");
        filter.addAction("com.syvoria.intent.action.CANCEL_COUNTDOWN");
        // Local broadcasts stay inside the app's process. Both actions go to the one receiver,
        // which tells them apart by action.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void showCount(int cnt) {
        // cnt is in seconds: 75 gives "01:15" and 600 gives "10:00". An hour or more shows minutes
        // past 59, so 3600 gives "60:00".
        countText.setText(String.format("%02d:%02d", cnt / 60, cnt % 60));
    }

    private void showEvent(int event) {
        // When getLabelForCode returns null, the previous event text is left in place.
        String label = EventType.getLabelForCode(this, event);
        if (label != null) {
            eventText.setText(label);
        }
    }
}
