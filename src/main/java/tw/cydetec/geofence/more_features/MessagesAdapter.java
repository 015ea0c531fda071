/*
 * Binds each row array to a title and a date view in a RecyclerView. Index 0 is the title and
 * index 2 the date. A tap starts MessagesDetailActivity with the whole array under the "messages"
 * extra, so the detail screen also gets index 1, which this list doesn't show.
 */
package tw.cydetec.geofence.more_features;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tw.cydetec.geofence.R;

/**
 * Rows of {title, body, sendTime}; a tap opens the row in MessagesDetailActivity.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {
    private Context context;
    private ArrayList<String[]> mData;

    public MessagesAdapter(Context context, ArrayList<String[]> mData) {
        this.context = context;
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The array is final so the click listener of this bind captures this row's data. Each
        // array must have at least three elements, or binding throws.
        final String[] message = mData.get(position);
        holder.title.setText(message[0]);
        holder.date.setText(message[2]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MessagesDetailActivity.class);
                intent.putExtra("messages", message);
                // The adapter holds the application context, which is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Looks up the two text views once per inflated row, so rebinding a recycled row does no view
     * search.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, date;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_messageTitle);
            date = itemView.findViewById(R.id.tv_messageDate);
        }
    }
}
