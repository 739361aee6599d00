/*
 * Shows history or bookmark StreamEntry records as rows with a name, a URL and a delete control.
 * Tapping a row returns its URL to the activity that started this one, then finishes this one.
 * Tapping delete removes the entry from HistoryDatabase first and removes it from the shared list
 * only if that succeeds, then refreshes. Rows are recycled through a ViewHolder kept in each
 * view's tag.
 */
package tube.free.downloader.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tube.free.downloader.R;
import tube.free.downloader.database.HistoryDatabase;
import tube.free.downloader.model.StreamEntry;

public class HistoryAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<StreamEntry> items;
    private Activity activity;

    public HistoryAdapter(Activity activity, ArrayList<StreamEntry> items) {
        this.activity = activity;
        this.items = items;
        // The inflater is fetched once here and reused for every row.
        inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // Inflating with a null root means the layout_* attributes on the row's root element
            // are not applied from a parent.
            convertView = inflater.inflate(R.layout.listview_hisbook_layout,
                    null);
            holder = new ViewHolder();
            holder.infoLayout = convertView.findViewById(R.id.ll_finish);
            holder.titleText = convertView.findViewById(R.id.tv_title);
            holder.urlText = convertView.findViewById(R.id.tv_url);
            holder.deleteButton = convertView.findViewById(R.id.rl_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both listeners are replaced on every bind so a recycled row acts on its current entry,
        // not an earlier one.
        final StreamEntry item = items.get(position);
        holder.infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnSelection(item);
            }
        });
        holder.titleText.setText(item.getName());
        holder.urlText.setText(item.getUrl());
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               deleteEntry(item);
            }
        });

        return convertView;
    }
    public void returnSelection(StreamEntry info) {
        Intent intent = new Intent();
        // The bookmark flag selects which result key carries the URL. The caller must read both
        // "resultUrlBookmarks" and "resultUrlHistory".
        if(info.isBookmark())
            intent.putExtra("resultUrlBookmarks", info.getUrl());
        else
            intent.putExtra("resultUrlHistory", info.getUrl());
        // The URL reaches the caller only if this activity was started for a result; finish closes
        // the screen at once.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    public void deleteEntry(StreamEntry info) {
        // The list is touched only after the database reports success, so a failed delete leaves
        // the row on screen.
        if(HistoryDatabase.getInstance(activity).deleteItem(info)) {
            // remove(Object) drops the first element equal to info by StreamEntry's equals, which
            // falls back to identity unless overridden.
            items.remove(info);
            notifyDataSetChanged();
            Toast.makeText(activity, activity.getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(activity, activity.getResources().getString(R.string.cannot_delete), Toast.LENGTH_SHORT).show();
    }

    private static class ViewHolder {
        LinearLayout infoLayout;
        TextView titleText;
        TextView urlText;
        RelativeLayout deleteButton;
    }
}
