/*
 * Feeds a RecyclerView grid with search results, a loading row and a native ad row, all kept in
 * one list where null entries stand for non-video rows. getItemViewType picks the row type: index
 * 4 is the ad, any other null is the loading row, and everything else is a video bound with Glide.
 * addVideos inserts the ad slot and can fire a delayed data-added callback, while appendVideos
 * adds rows without one. Clicks travel from each video holder back to the adapter, which forwards
 * them to the item click listener.
 */
package tube.free.downloader.search;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import tube.free.downloader.R;
import tube.free.downloader.appsetting.NativeAdViewHolder;
import tube.free.downloader.search.model.SearchResult;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private final List<SearchResult> videos;

  private AdapterView.OnItemClickListener itemClickListener;
  private LoadMoreListener loadMoreListener;
  private OnDataAddedListener dataAddedListener = null;
  private Activity activity;

  private final int TYPE_VIDEO = 0;
  private final int TYPE_LOADING = 1;
  public final int TYPE_AD = 4;

  public VideoAdapter(Activity activity) {
    this.videos = new ArrayList<>();
    this.activity = activity;
    this.itemClickListener = null;
  }

  public interface LoadMoreListener {
    void onLoadMore();
  }

  /**
   * Loading and ad rows span the full width, and video cells take one column.
   */
  public GridLayoutManager.SpanSizeLookup getSpanSizeLookup(final int spanCount) {

    // Pass the same span count the GridLayoutManager uses so that full-width rows fill a whole
    // line; with 2 columns, video cells pair up while the ad or loading row stands alone.
    return new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {

        switch (VideoAdapter.this.getItemViewType(position)) {
          case TYPE_LOADING:
            return spanCount;
          case TYPE_AD:
            return spanCount;
        }

        return 1;
      }
    };
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    RecyclerView.ViewHolder vh;
    switch (viewType) {
      case TYPE_LOADING:
        View loadingLayout = inflater.inflate(R.layout.search_item_loading, parent, false);
        vh = new LoadingViewHolder(loadingLayout);
        break;

      case TYPE_AD:
        View adsLayout = inflater.inflate(R.layout.native_ads, parent, false);
        vh = new NativeAdViewHolder(adsLayout);
        break;
      case TYPE_VIDEO:
      // Unknown types, including the -1 returned for positions past the list, fall back to a video
      // row.
      default:
        View videoLayout = inflater.inflate(R.layout.search_item2, parent, false);
        vh = new VideoViewHolder(videoLayout, this);

        break;
    }
    return vh;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof VideoViewHolder) {
      VideoViewHolder videoViewHolder = (VideoViewHolder) holder;

      SearchResult video = videos.get(position);

      Glide.with(activity).load(video.getThumbnailUrl()).into(videoViewHolder.thumbnail);

      videoViewHolder.title.setText(video.getTitle());
      videoViewHolder.description.setText(video.getDescription());
      videoViewHolder.duration.setText(video.getDuration());
    } else if (holder instanceof LoadingViewHolder) {
      LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;

      loadingViewHolder.progressBar.setIndeterminate(true);
    } else if (holder instanceof NativeAdViewHolder) {}
  }

  @Override
  public long getItemId(int position) {

    // Positions past the list have no stable id; otherwise the id is the result's hash code, so
    // equal results share an id.
    if (position >= videos.size()) return RecyclerView.NO_ID;

    return videos.get(position).hashCode();
  }

  @Override
  public int getItemViewType(int position) {
    // Index 4 is checked before the null test, so the null ad slot is never taken for the loading
    // row; positions past the end get -1.
    if (position >= videos.size()) return -1;
    else if (position == 4) return TYPE_AD;

    final SearchResult currentItem = videos.get(position);
    return ((currentItem == null) ? TYPE_LOADING : TYPE_VIDEO);
  }

  @Override
  public int getItemCount() {
    return videos == null ? 0 : videos.size();
  }

  public SearchResult getVideo(int position) {
    if (position >= videos.size()) return null;
    return videos.get(position);
  }

  /**
   * Appends a batch and then inserts a null at index 4, shifting later items down by one. For
   * example, 10 results added to an empty adapter make 11 entries, and the fifth result moves to
   * index 5. A batch that leaves four or fewer items adds no ad slot.
   */
  public void addVideos(List<SearchResult> videos) {
    this.videos.addAll(videos);
    // null at position 4 is the ad slot
    if (this.videos.size() > 4) this.videos.add(4, null);

    this.notifyDataSetChanged();
    if (dataAddedListener != null && this.videos.size() > 4) {

      // The callback is posted 800 ms later on a Handler tied to the calling thread's looper, so
      // this method must run on a looper thread such as the UI thread.
      new Handler().postDelayed(VideoAdapter.this::notifyDataAdded, 800);
    }
  }

  private void notifyDataAdded() {
    // The listener may have been cleared, for example by a closed screen, before this runs.
    if (dataAddedListener != null) dataAddedListener.onDataAdded();
  }

  public void appendVideos(List<SearchResult> videos) {
    // Adds rows without an ad slot and reports only the new range; with 20 rows and 10 appended,
    // positions 20 through 29 are reported as inserted.
    int start = this.videos.size();

    // add all videos to this
    this.videos.addAll(videos);

    // notify the rows inserted from the start position
    notifyItemRangeInserted(start, videos.size());
  }

  public void clearVideos() {
    this.videos.clear();

    // notify that set data has changed
    this.notifyDataSetChanged();
  }

  // add a null placeholder at the last position to show the loading item
  public void addLoadingItem() {
    this.videos.add(null);
    this.notifyItemInserted(this.videos.size() - 1);
  }

  // remove the loading placeholder from the last position
  public void removeLoadingItem() {
    // Assumes the last entry is the placeholder from addLoadingItem; on an empty list remove
    // throws. After removal the size equals the removed index, so that index is the one reported.
    this.videos.remove(this.videos.size() - 1);
    this.notifyItemRemoved(this.videos.size());
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    this.itemClickListener = listener;
  }

  private void dispatchItemClick(VideoViewHolder holder) {
    if (itemClickListener != null) {

      // No AdapterView exists here, so null is passed as the parent, and the position is the
      // holder's current adapter position.
      itemClickListener.onItemClick(null, holder.itemView, holder.getAdapterPosition(), holder.getItemId());
    }
  }

  protected static class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public View view;
    ImageView thumbnail;
    public TextView title;
    TextView description;
    public TextView duration;
    private VideoAdapter adapter;

    VideoViewHolder(View v, VideoAdapter adapter) {
      super(v);
      v.setOnClickListener(this);
      view = v;
      this.adapter = adapter;
      thumbnail = v.findViewById(R.id.video_thumbnail);
      title = v.findViewById(R.id.video_title);
      description = v.findViewById(R.id.video_description);
      duration = v.findViewById(R.id.video_duration);
    }

    @Override
    public void onClick(View view) {
      adapter.dispatchItemClick(this);
    }
  }

  private static class LoadingViewHolder extends RecyclerView.ViewHolder {
    private ProgressBar progressBar;

    private LoadingViewHolder(View v) {
      super(v);
      progressBar = v.findViewById(R.id.progress_bar);
    }
  }

  public void setLoadMoreListener(LoadMoreListener listener) {
    loadMoreListener = listener;
  }

  public void clearLoadMoreListener() {
    if (loadMoreListener != null) loadMoreListener = null;
  }

  /**
   * Only forwards to the listener; the caller decides when the list needs more results.
   */
  public void loadMore() {
    if (loadMoreListener != null) loadMoreListener.onLoadMore();
  }

  public void setDataAddedListener(OnDataAddedListener listener) {
    this.dataAddedListener = listener;
  }

  public void clearDataAddedListener() {
    if (dataAddedListener != null) dataAddedListener = null;
  }

  public interface OnDataAddedListener {
    void onDataAdded();
  }
}
