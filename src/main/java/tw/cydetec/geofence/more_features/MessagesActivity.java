/*
 * Fetches the enrolled device's notifications from the server and lists them, one title, body and
 * send-time row each, in a RecyclerView under the shared bottom navigation bar. onCreate sets up
 * the bar and list through initial() and then starts NotificationTask. That task makes the network
 * call in the background and, back on the UI thread, parses the JSON reply with Gson into
 * NotificationsParam. It then fills mData and attaches a MessagesAdapter.
 */
package tw.cydetec.geofence.more_features;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

import tw.cydetec.geofence.CustomStyle;
import tw.cydetec.geofence.R;
import tw.cydetec.geofence.TkConnection;
import tw.cydetec.geofence.TkException;
import tw.cydetec.geofence.util.Utils;

public class MessagesActivity extends AppCompatActivity {
    BottomNavigationView bottomBars;
    RecyclerView rvMessagesList;
    MessagesAdapter adapter;
    SharedPreferences sharedPreferences;
    /**
     * Rows of three strings in the order title, body, send time; the task appends to this list and
     * never clears it.
     */
    ArrayList<String[]> mData = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);

        // The task is started only after initial() so that rvMessagesList is bound before
        // onPostExecute sets its adapter.
        initial(); // initial bottom bar, recycler view
        (new NotificationTask()).execute();
    }

    private void initial(){
        bottomBars = findViewById(R.id.bottom_bar);
        CustomStyle.setOtherPage(getApplicationContext());
        CustomStyle.setBottomBarMenu(bottomBars);
        bottomBars.setSelectedItemId(R.id.navigation_more);
        String pageName = Thread.currentThread().getStackTrace()[2].getClassName();
        bottomBars.setOnNavigationItemSelectedListener(CustomStyle.setBottomBarListener(pageName));

        rvMessagesList = findViewById(R.id.rv_messages_list);
        rvMessagesList.setLayoutManager(new LinearLayoutManager(this));
        rvMessagesList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    }

    /* This task fetches the notifications from the server and shows them in the list */
    private class NotificationTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Stays null when there is no network or the request throws TkException, which
            // onPostExecute treats as no result.
            String notification = null;
            try{
                if(Utils.isNetworkOn()){
                    notification = new TkConnection().getNotification(
                            sharedPreferences.getString("enrollID", null));
                }
            }catch (TkException e){
                e.printStackTrace();
            }
            return notification;
        }

        @Override
        protected void onPostExecute(String s) {
            if(s!=null){
                try{
                    Gson gs = new Gson();
                    NotificationsParam notificationsParam = gs.fromJson(s, NotificationsParam.class);
                    // If the reply lacks a notifications array, Gson leaves the field null and the
                    // resulting exception is caught below, leaving the list empty.
                    for (int i = 0; i< notificationsParam.notifications.length; i++){
                        mData.add(new String[]{
                                notificationsParam.notifications[i].title,
                                notificationsParam.notifications[i].body,
                                notificationsParam.notifications[i].sendTime
                        });
                    }
                    // The adapter is built once, after every row has been added, so the list is
                    // filled in a single step.
                    adapter = new MessagesAdapter(getApplicationContext(), mData);
                    rvMessagesList.setAdapter(adapter);

                }catch (Exception e){ // Parse Exception
                    e.printStackTrace();
                }
            }else{
                Log.d("notification result", "null");
            }
        }
    }

    /**
     * Mirrors the expected JSON shape {"notifications":[{"title":...,"body":...,"sendTime":...}]};
     * Gson fills these fields by matching their names.
     */
    private class NotificationsParam{
        NotificationParam[] notifications;

        private class NotificationParam{
            String title;
            String body;
            String sendTime;
        }
    }

}
