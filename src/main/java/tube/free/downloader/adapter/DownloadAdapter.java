/*
 * Binds a list of downloaded HistoryItem records to ListView rows and handles the actions on the
 * files behind them. getView recycles rows through a ViewHolder and wires four taps. The thumbnail
 * and the info area play the item, the share icon sends the file as a FileProvider URI, and the
 * settings icon opens an options dialog. That dialog leads to rename or delete, which change the
 * file on disk first and only then update the shared items list, call notifyDataSetChanged and ask
 * the media scanner to rescan the paths. Each item's thumbnail value is used throughout as the
 * path of its file.
 */
package tube.free.downloader.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;
import tube.free.downloader.activity.DownloadActivity;
import tube.free.downloader.util.MediaUtils;
import tube.free.downloader.model.HistoryItem;

public class DownloadAdapter extends BaseAdapter {
    /**
     * The caller's list is held by reference, not copied, so rename and delete change the same
     * list the caller holds.
     */
    private ArrayList<HistoryItem> items;
    public DownloadActivity activity;
    /**
     * Holds the latest options dialog so onOptionSelected can dismiss it after a choice; each
     * showOptions call replaces it.
     */
    public Dialog dialog;

    public DownloadAdapter(DownloadActivity activity, ArrayList<HistoryItem> items) {
        this.items = items;
        this.activity = activity;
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
        // The id is the position itself, so after a delete shifts later rows, their ids change
        // too.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Inflating with parent and attachToRoot false applies the parent's layout params without
        // adding the row twice. Recycled rows reuse the holder stored in the tag and skip
        // findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity)
                    .inflate(R.layout.listview_downloaded_layout, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = convertView.findViewById(R.id.iv_studio_thumb);
            holder.infoLayout = convertView.findViewById(R.id.ll_studio_info);
            holder.nameText = convertView.findViewById(R.id.tv_studio_name);
            holder.dateText = convertView.findViewById(R.id.tv_studio_date);
            holder.durationText = convertView.findViewById(R.id.tv_studio_duration);
            holder.shareButton = convertView.findViewById(R.id.iv_studio_share);
            holder.settingsButton = convertView.findViewById(R.id.iv_studio_settings);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Listeners are set again on every bind because a recycled row still carries listeners
        // that capture the item of an earlier position.
        final HistoryItem item = items.get(position);

        // The thumbnail value is the local file path, so Glide loads the preview from the
        // downloaded file itself.
        Glide.with(activity)
                .load(item.getThumbnail())
                .into(holder.thumbnail);
        holder.nameText.setText(item.getTitle());
        holder.dateText.setText(item.getFormattedDate());
        // The description value fills the field named for duration.
        holder.durationText.setText(item.getDescription());

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playItem(item);
            }
        });

        holder.infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playItem(item);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFile(item.getThumbnail());
            }
        });

        holder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is passed rather than the item, so rename or delete acts on
                // whatever item sits at that index when the option is picked.
                showOptions(position);
            }
        });
        return convertView;
    }

    public void playItem(HistoryItem item) {
        // Passes the title and the stored file path, with null as the third argument.
        AppHelper.playVideo(activity, item.getTitle(), null, item.getThumbnail());
    }

    /**
     * Builds a cancellable dialog holding a plain ListView of option labels. The order of the
     * options array must match the indexes tested in onOptionSelected.
     */
    public void showOptions(final int position) {
        ListView list = new ListView(activity);
        String[] options = new String[]{
                activity.getResources().getString(R.string.rename),
                activity.getResources().getString(R.string.delete),
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, options);
        list.setAdapter(adapter);
        // The lambda captures the row position; the tapped index in the options list arrives as
        // option.
        list.setOnItemClickListener((parent, view, option, id)
                -> onOptionSelected(position, parent, view, option, id));
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setCancelable(true);
        adb.setView(list);
        dialog = adb.create();
        dialog.show();
    }
    /**
     * position is the row in the downloads list. option is the index of the chosen option, in
     * the order of the options array: 0 is rename, 1 is delete.
     */
    private void onOptionSelected(int position, AdapterView parent, View view, int option, long id) {
        // Any other index does nothing and leaves the options dialog open. Dismissing after
        // showRenameDialog closes only the options dialog, because the rename dialog is a separate
        // AlertDialog.
        if(option == 0) {
            showRenameDialog(position);
            if(dialog != null)
                dialog.dismiss();
        } else if(option == 1) {
            deleteItem(position);
            if(dialog != null)
                dialog.dismiss();
        }
    }
    /**
     * Builds the new path from the old path's directory, the new name, a dot and the item's
     * channel value as extension. For example, /sdcard/Movies/clip.mp4 with channel mp4 and name
     * holiday gives /sdcard/Movies/holiday.mp4. If the path has no slash, lastIndexOf returns -1,
     * the prefix is empty and the new path becomes just holiday.mp4.
     */
    public void renameItem(int position, String newName) {
        String oldTitle = items.get(position).getTitle();
        String path = items.get(position).getThumbnail();
        String format = items.get(position).getChannel();
        File from = new File(path);
        String newPath = path.substring(0,path.lastIndexOf("/")+1) + newName + "." +format;
        Log.i("myLog", newPath);
        File to = new File(newPath);
        // The item is updated only if no file has the new name and the rename on disk succeeds,
        // so no other download is overwritten and the list never points at a file that was not
        // moved.
        if(!to.exists() && from.renameTo(to)) {
            items.get(position).setTitle(newName);
            items.get(position).setThumbnail(newPath);
            notifyDataSetChanged();
            Toast.makeText(activity, activity.getResources().getString(R.string.rename) + " " + oldTitle + " to " + newName, Toast.LENGTH_SHORT).show();
            // Scanning both paths lets the media store drop the old entry and index the renamed
            // file.
            MediaScannerConnection.scanFile(activity, new String[]{path, newPath},
                    null, null);
        } else
            Toast.makeText(activity, activity.getResources().getString(R.string.cannot_rename) + " " + oldTitle + " to " + newName, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog is cancellable and its input is trimmed. Only an empty name is rejected, with a
     * warning toast; any other text goes straight into renameItem as the new file name.
     */
    public void showRenameDialog(final int position) {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setPadding(10,15,10,15);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText editText = new EditText(activity);
        editText.setHint("New name...");
        editText.setBackgroundResource(R.drawable.bg_edittext);
        editText.setTextColor(activity.getResources().getColor(R.color.black));
        editText.setPadding(5, 10, 5, 10);
        linearLayout.addView(editText);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setCancelable(true);
        alert.setView(linearLayout);
        alert.setPositiveButton(activity.getResources().getString(R.string.rename),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = editText.getText().toString().trim();
                        if (!name.equals(""))
                            renameItem(position, name);
                        else Toast.makeText(activity, activity.getResources()
                                .getString(R.string.war_new_name), Toast.LENGTH_SHORT).show();
                        // The dialog is dismissed in both branches, so an empty name closes the
                        // dialog instead of letting the user retry.
                        dialog.dismiss();
                    }
                });
        alert.setNegativeButton(activity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        alert.create().show();
    }

    /**
     * MediaUtils.deleteFile decides success. The row leaves the list only if it reports true. The
     * old path is then rescanned so the media store forgets the file.
     */
    public void deleteItem(int position) {
        String title = items.get(position).getTitle();
        String path = items.get(position).getThumbnail();
        if(MediaUtils.deleteFile(path)) {
            MediaScannerConnection.scanFile(activity, new String[]{path},
                    null, null);
            items.remove(position);
            notifyDataSetChanged();
            // On failure the list and the file are left as they were, and only a toast is shown.
            Toast.makeText(activity, title + " " + activity.getResources().getString(R.string.delete), Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(activity, activity.getResources().getString(R.string.cannot_delete) + title, Toast.LENGTH_SHORT).show();
    }

    /**
     * Wraps the file in a content URI from the app's FileProvider, which other apps can open as
     * EXTRA_STREAM under a generic video MIME type. getUriForFile throws IllegalArgumentException
     * for a file outside the provider's configured paths, so the share only works for files stored
     * there.
     */
    public void shareFile(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Authority of the app's FileProvider
        String providerPath = "abd.tube.free.downloader" + ".provider";
        Uri uri = FileProvider.getUriForFile(activity, providerPath, new File(path));
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(Intent.createChooser(intent, "Share using..."));
    }

    /**
     * Caches a row's child views in its tag so a recycled row can be rebound without searching the
     * view tree again.
     */
    private static class ViewHolder {
        ImageView thumbnail;
        LinearLayout infoLayout;
        TextView nameText;
        TextView dateText;
        TextView durationText;
        ImageView shareButton;
        ImageView settingsButton;
    }
}
