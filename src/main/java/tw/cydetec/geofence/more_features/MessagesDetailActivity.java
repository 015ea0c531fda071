/*
 * Shows one notification's title, body and date, passed in through the "messages" extra as a
 * String array.
 */
package tw.cydetec.geofence.more_features;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import tw.cydetec.geofence.R;

public class MessagesDetailActivity extends AppCompatActivity {
    TextView title, body, date;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_detail);
        title = findViewById(R.id.tv_detailTitle);
        body = findViewById(R.id.tv_detailBody);
        date = findViewById(R.id.tv_detailDate);

        Bundle bundle = getIntent().getExtras(); // Get saved data
        if(bundle != null && bundle.get("messages") !=null ){
            // The array is read by position, 0 title, 1 body, 2 date, matching the rows
            // MessagesActivity builds, so it must hold at least three entries.
            String[] messages = (String[])bundle.get("messages");
            if(messages !=null){
                title.setText(messages[0]);
                body.setText(messages[1]);
                date.setText(messages[2]);
            }
        }
    }
}
