/*
 * Shows a one-screen notice built wholly from its starting intent, and closes when OK is pressed.
 */
package com.syvoria.personaltracker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Tells the user that an alarm was sent, received or not received: "type_send" is the message's
 * string id, "type_alarm" the event's code.
 */
public class AlarmSentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type_send falls back to R.string.alarm_sent, and a missing type_alarm to event
        // code 0, whose label comes from EventType.getLabelForCode.
        setContentView(R.layout.activity_alarm_sent);
        ((TextView) findViewById(R.id.txtAlarmSentEvent))
                .setText(EventType.getLabelForCode(this, getIntent().getIntExtra("type_alarm", 0)));
        ((TextView) findViewById(R.id.txtAlarmSentMessage))
                .setText(getIntent().getIntExtra("type_send", R.string.alarm_sent));
        findViewById(R.id.btnAlarmSentOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
