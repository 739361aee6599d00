/*
 * Binds SuggestionItem entries to rows that show a title and a site background image. The image is
 * picked by searching the title text for a site keyword. Rows are recycled through a ViewHolder
 * stored in the view's tag.
 */
package tube.free.downloader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tube.free.downloader.R;
import tube.free.downloader.util.SuggestionItem;

public class SuggestionAdapter extends BaseAdapter {
    private ArrayList<SuggestionItem> items;
    private LayoutInflater inflater;
    private Context context;

    public SuggestionAdapter(ArrayList<SuggestionItem> items, Context context) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The inflater from the constructor is reused. A null root means the row root's
            // layout_* attributes are not applied from a parent.
            convertView = inflater.inflate(R.layout.item_list_suggestion, null);
            holder = new ViewHolder();
            holder.thumbnail = convertView.findViewById(R.id.tv_background_suggestions);
            holder.title = convertView.findViewById(R.id.tv_name_web_suggestions);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // The title is set first because the image is chosen from the text now in the TextView.
        SuggestionItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // Keywords are tested in this order, case-sensitively, as substrings, and the first match
        // wins. For example, a title containing both Vimeo and Instagram gets the Vimeo image. A
        // title with none of them sets no background, so a recycled row keeps the image of its
        // previous item.
        if (holder.title.getText().toString().contains("Facebook"))
            holder.thumbnail.setBackgroundResource(R.drawable.fb_daily2);
        else if (holder.title.getText().toString().contains("Vimeo"))
            holder.thumbnail.setBackgroundResource(R.drawable.vimeo2);
        else if (holder.title.getText().toString().contains("Instagram"))
            holder.thumbnail.setBackgroundResource(R.drawable.insta2);
        else if (holder.title.getText().toString().contains("Dailymotion"))
            holder.thumbnail.setBackgroundResource(R.drawable.daily2);
        else if (holder.title.getText().toString().contains("Tubidy"))
            holder.thumbnail.setBackgroundResource(R.drawable.tubidy2);
        else if (holder.title.getText().toString().contains("Search Video"))
            holder.thumbnail.setBackgroundResource(R.drawable.v_search2);
        return convertView;
    }
    /**
     * Holds the two child views so a recycled row is rebound without a findViewById lookup.
     */
    private static class ViewHolder {
        ImageView thumbnail;
        TextView title;
    }
}
