/*
 * Shows a dialog for choosing which stream of a video to download and under what file name.
 * newInstance sorts the video streams, picks a default index and keeps the stream info in the
 * arguments. onCreate rebuilds that state after a recreation, pairs each video-only stream with an
 * audio stream, and builds one spinner adapter per type. onViewCreated fills the name field, picks
 * the type, loads both stream lists on background threads, posts spinner updates back to the main
 * thread and loads an ad. The yes button turns the chosen stream, plus any paired audio, into one
 * or two queued downloads.
 */
package tube.free.downloader.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;
import tube.free.downloader.appsetting.AdManager;
import tube.free.downloader.appsetting.AppController;
import tube.free.downloader.appsetting.AppData;
import tube.free.downloader.appsetting.AppTracker;
import tube.free.downloader.appsetting.NativeAdManager;
import tube.free.downloader.search.extractor.stream.AudioStream;
import tube.free.downloader.search.extractor.stream.FormatDescriptor;
import tube.free.downloader.search.extractor.stream.Stream;
import tube.free.downloader.search.extractor.stream.StreamInfo;

/**
 * 新建下载弹窗
 */
public class DownloadDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener,
                                                         RadioGroup.OnCheckedChangeListener {

    private Context context;
    private Activity activity;
    private Dialog dialog;
    private RadioGroup typeGroup;
    /**
     * Starts as an empty list in the constructor, so onCreate can loop over it even when
     * newInstance got no stream info.
     */
    private StreamAdapter.StreamList<AudioStream> audioItems;
    private StreamAdapter<FormatDescriptor, AudioStream> videoAdapter;
    private StreamAdapter<AudioStream, Stream> audioAdapter;
    private StreamAdapter.StreamList<FormatDescriptor> videoItems;
    private StreamInfo streamInfo;
    private EditText fileNameInput;
    private Spinner qualitySpinner;
    /**
     * Each type keeps its own spinner index, so switching between video and audio restores the
     * last choice made for that type.
     */
    private int videoPosition;
    private int audioPosition;
    /**
     * Bound to the main looper so the background loaders can hand spinner updates back to the UI
     * thread.
     */
    private Handler handler;
    /**
     * Created only by initAdManager, so it can stay null; releaseAds checks for that.
     */
    private AdManager adManager;
    private View rootView;


    public DownloadDialogFragment() {
        this.audioItems = StreamAdapter.StreamList.empty();
        this.videoItems = StreamAdapter.StreamList.empty();
        videoPosition = 0;
        audioPosition = 0;
        handler = new Handler(Looper.getMainLooper());
    }
    /**
     * 新建下载弹窗
     * @param context 上下文
     * @param streamInfo 视频简介
     * @return 新建下载弹窗
     */
    public static DownloadDialogFragment newInstance(Context context, StreamInfo streamInfo) {
        DownloadDialogFragment dialog = new DownloadDialogFragment();
        if (streamInfo != null) {
            ArrayList<FormatDescriptor> sortedVideoStreams = new ArrayList<>(
                    DownloadHelper.getSortedVideoStreams(context, streamInfo.getVideoStreams(),
                            streamInfo.getVideoOnlyStreams(), false));
            // The default index refers to sortedVideoStreams, the same order the video spinner
            // later shows.
            int pos = DownloadHelper.getDefaultVideoIndex(context, sortedVideoStreams);
            dialog.setStreamInfo(streamInfo);
            dialog.setVideoList(sortedVideoStreams);
            dialog.setVideoPosition(pos);
            // The audio position is seeded with the video index, but onViewCreated replaces it
            // with the default audio index before either spinner is shown.
            dialog.setAudioPosition(pos);
            dialog.setAudioList(streamInfo.getAudioStreams());
            // Kept in the arguments too, which survive when the system recreates the dialog.
            Bundle arguments = new Bundle();
            arguments.putSerializable("stream_info", streamInfo);
            dialog.setArguments(arguments);
        }
        dialog.setStyle(STYLE_NO_TITLE, R.style.LightDialogTheme);
        return dialog;
    }
    /**
     * 设置视频简介
     * @param streamInfo 新的视频简介
     */
    private void setStreamInfo(StreamInfo streamInfo) {
        this.streamInfo = streamInfo;
    }
    /**
     * 设置音频列表，保存为 StreamList 对象
     * @param audioStreams 音频列表，List 类型
     */
    private void setAudioList(List<AudioStream> audioStreams) {
        // Called on a dialog that is not yet attached, so the context passed here is whatever
        // getContext returns at that point.
        setAudioItems(new StreamAdapter.StreamList<>(audioStreams, getContext()));
    }
    /**
     * 设置音频列表
     * @param audioItems 音频列表，StreamList 类型
     */
    private void setAudioItems(StreamAdapter.StreamList<AudioStream> audioItems) {
        this.audioItems = audioItems;
    }
    /**
     * 设置视频列表，保存为 StreamList 对象
     * @param videoStreams 视频列表，List 类型
     */
    private void setVideoList(List<FormatDescriptor> videoStreams) {
        setVideoItems(new StreamAdapter.StreamList<>(videoStreams, getContext()));
    }
    /**
     * 设置视频流列表
     * @param videoItems StreamList 类型视频流列表
     */
    private void setVideoItems(StreamAdapter.StreamList<FormatDescriptor> videoItems) {
        this.videoItems = videoItems;
    }
    /**
     * 设置所选视频流的位置
     * @param selectedVideoItem 视频流位置
     */
    private void setVideoPosition(int selectedVideoItem) {
        videoPosition = selectedVideoItem;
    }
    /**
     * 设置所选音频流的位置
     * @param selectedAudioItem 音频流位置
     */
    private void setAudioPosition(int selectedAudioItem) {
        audioPosition = selectedAudioItem;
    }
    /**
     * 在视频适配器中套用默认音频
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        if (streamInfo == null && getArguments() != null) {
            // Recreated by the system, for example after a rotation: the fields that newInstance
            // set are built again from the stream info kept in the arguments.
            DownloadDialogFragment saved = newInstance(context, (StreamInfo) getArguments().getSerializable("stream_info"));
            setStreamInfo(saved.streamInfo);
            setVideoItems(saved.videoItems);
            setAudioItems(saved.audioItems);
            // audioPosition is not copied because onViewCreated sets it again from the default
            // audio index.
            setVideoPosition(saved.videoPosition);
        }
        // Maps a video index to the audio stream paired with it; 4 is only the initial capacity.
        SparseArray<SelectedStream<AudioStream>> selectedStreams = new SparseArray<>(4);
        List<FormatDescriptor> vItems = videoItems.getStreams();
        for (int i = 0; i < vItems.size(); i++) {
            FormatDescriptor v = vItems.get(i);
            // Only video-only streams get a partner; a stream that already carries audio has no
            // entry, so a later lookup for it returns null.
            if (v.isVideoOnly()) {
                // This part is responsible for selecting the correct audio stream for a given video item.
                AudioStream audio = SelectedStream.pickAudioStream(this.audioItems.getStreams(), v);
                // When no audio stream fits, the index is left out and that video is downloaded
                // alone. For example, with videos [360p with audio, 720p video-only] and a match
                // found, only key 1 is stored.
                if (audio != null) {
                    selectedStreams.append(i, new SelectedStream<>(audioItems, audio));
                }
            }
        }

        // The video adapter gets the pairing map, which startDownload reads back through
        // getSecondaryStreams.
        videoAdapter = new StreamAdapter<>(context, videoItems, selectedStreams);
        audioAdapter = new StreamAdapter<>(context, audioItems);
    }
    /**
     * 加载并设置弹窗布局
     * @param inflater the LayoutInflater service used to inflate
     * @param container 父布局
     * @param savedInstanceState InstanceState
     * @return 弹窗基础布局
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.download_dialog, container);
        // Both the dialog and its window are checked because getDialog is null when the fragment
        // is not shown as a dialog.
        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.light_shape);
        }
        return view;
    }
    /**
     * 初始化布局并搜索推流
     * @param view 根布局
     * @param savedInstanceState InstanceState
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity = getActivity();
        dialog = getDialog();
        fileNameInput = view.findViewById(R.id.file_name);
        // streamInfo must be set by newInstance, or again by onCreate from the arguments, before
        // this point, since its name is read directly.
        fileNameInput.setText(AppHelper.sanitizeFileName(getContext(),streamInfo.getName()));
        // The default comes from the stream info's own audio list, the same list that setAudioList
        // wrapped for the audio adapter.
        int selectedAudioIndex = DownloadHelper.getDefaultAudioIndex(getContext(), streamInfo.getAudioStreams());
        audioPosition = selectedAudioIndex;
        qualitySpinner = view.findViewById(R.id.quality_spinner);
        qualitySpinner.setOnItemSelectedListener(this);
        typeGroup = view.findViewById(R.id.video_audio_group);
        // The listener is set before updateTypeSelection, so the setChecked call there also runs
        // onCheckedChanged and fills the spinner.
        typeGroup.setOnCheckedChangeListener(this);
        // Must run after typeGroup and qualitySpinner are set, since it reads the adapters and can
        // dismiss the dialog when neither type has streams.
        updateTypeSelection();

        view.findViewById(R.id.no).setOnClickListener(v -> onCancelClick(v));
        view.findViewById(R.id.yes).setOnClickListener(v->onYesClick(v));
        view.findViewById(R.id.rate).setOnClickListener(v->onRateClick(view,v));
        // Started after typeGroup exists, because the background loaders read its checked id when
        // they finish.
        loadStreams();
        loadAds();
    }
    /**
     * Also releases the ads when the dialog closes with back or a tap outside it; onViewCreated
     * loads them again for a recreated view.
     */
    @Override
    public void onDestroyView() {
        releaseAds();
        super.onDestroyView();
    }

    /**
     * 取消下载
     * @param view 取消按钮
     */

    private void onCancelClick(View view) {
        // Ads are released before dismissing; dismiss then reaches onDestroyView, which calls
        // releaseAds again.
        releaseAds();
        dialog.dismiss();
        AppTracker.getInstance().track(getActivity(), true);
    }

    /**
     * 确定下载
     * @param view 确认按钮
     */

    private void  onYesClick(View view) {
        releaseAds();
        AppTracker.getInstance().track(getActivity(), true);

        // startDownload dismisses the dialog only after queuing. If a file with that name exists,
        // the dialog stays open and shows a toast.
        startDownload();

    }

    /**
     * 加载广告
     */
    private void loadAds(){
        // Flag 1 takes precedence: the native ad is tried first, the AdManager only when flag 1 is
        // off and flag 2 is on, and no ad at all otherwise.
        if (AppData.getInstance().getShowAd(1))
            loadNativeAd(rootView.findViewById(R.id.adContainer));
        else if (AppData.getInstance().getShowAd(2))
            initAdManager();

    }

    /**
     * 初始化广告
     */

    private void initAdManager() {
        adManager = new AdManager(activity, rootView.findViewById(R.id.adContainer));
        // Each event the manager reports is passed back to the same manager through onAdEvent,
        // together with this dialog's ad container.
        adManager.setAdListener((id, data)->onAdEvent(id, data));
        adManager.setAutoShow(true);
        adManager.loadAd(250);
    }

    /**
     * 广告状况
     * @param id 广告编号
     * @param data 编号数据
     */

    private void onAdEvent(int id, Object data) {
        adManager.showAd(id, data, rootView.findViewById(R.id.adContainer));
    }

    /**
     * 载入原生广告
     * @param nativeAdLayout nativeAdLayout
     */
    private void loadNativeAd(RelativeLayout nativeAdLayout) {
        // No native ad is requested while either of these app-wide flags is set.
        if (AppController.getInstance().inReview || AppController.getInstance().adsRemoved)
            return;
        NativeAdManager.getInstance().attach(activity);
        // The listener is set before loadAd, so a load result reported at any point reaches
        // showNativeAd with this dialog's container.
        NativeAdManager.getInstance().setAdListener((int type) -> showNativeAd( nativeAdLayout, type));
        NativeAdManager.getInstance().loadAd(true);
    }

    /**
     * 显示原生广告
     * @param nativeAdLayout nativeAdLayout
     * @param type int
     */
    private void showNativeAd(RelativeLayout nativeAdLayout, int type) {
        NativeAdManager.getInstance().placeAd(activity, nativeAdLayout, type);
    }

    /**
     * 释放广告
     */
    private void releaseAds() {
        // NativeAdManager is a shared singleton, and it is released whether or not this dialog
        // loaded a native ad through it.
        NativeAdManager.getInstance().release();
        if (adManager != null) {
            adManager.release();
        }
    }
    /**
     * 打开应用商店页面
     * @param view 根布局
     * @param rate 评分按钮
     */
    private void onRateClick(final View view, View rate) {

        releaseAds();
        dialog.dismiss();
        // Ads are released and the dialog closed before leaving for the store page.
        AppHelper.openInPlayStore(view.getContext(), "abd.tube.free.downloader");
    }
    /**
     * 加载视频流
     */
    private void loadStreams() {
        // AsyncTask.execute runs both tasks off the main thread on AsyncTask's default serial
        // executor, so the video list finishes loading before the audio list starts.
        AsyncTask.execute(this::loadVideoItems);
        AsyncTask.execute(this::loadAudioItems);
    }
    /**
     * 在后台加载视频流列表，选中视频时刷新选择框
     */
    private void loadVideoItems() {
        try {
            // The list is loaded in place, so videoAdapter, which was built on the same list, sees
            // the result.
            StreamAdapter.StreamList.load(videoItems);
        } finally {
            // The finally block refreshes the spinner even if loading throws. The refresh is
            // posted only when video is the checked type at the moment loading ends.
            if (typeGroup.getCheckedRadioButtonId() == R.id.video_button)
                handler.post(this::showVideoStreams);
        }
    }
    /**
     * 在后台加载音频流列表，选中音频时刷新选择框
     */
    private void loadAudioItems() {
        try {
            StreamAdapter.StreamList.load(audioItems);
        } finally {
            // Same rule as the video loader: the refresh happens even on failure, but only when
            // audio is the checked type.
            if (typeGroup.getCheckedRadioButtonId() == R.id.audio_button){
                handler.post(this::showAudioStreams);
            }
        }
    }
    /**
     * 显示音频流
     */
    private void showAudioStreams() {
        // A posted refresh can run after the fragment is detached; returning early keeps it from
        // touching views that no longer belong to an attached fragment.
        if (getContext() == null) {
            return;
        }
        qualitySpinner.setAdapter(audioAdapter);
        // Restores this type's last index; the spinner then reports it through onItemSelected,
        // which stores the same value back.
        qualitySpinner.setSelection(audioPosition);
        // Re-enables the type buttons that updateTypeSelection disabled.
        setTypeButtonsEnabled(true);
    }
    /**
     * 显示视频流
     */
    private void showVideoStreams() {
        if (getContext() == null) {
            return;
        }
        qualitySpinner.setAdapter(videoAdapter);
        qualitySpinner.setSelection(videoPosition);
        setTypeButtonsEnabled(true);
    }
    /**
     * 显示所选视频或者音频流
     * @param radioGroup 视频或者音频流
     * @param checkedId 选中按钮的编号
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Any other id leaves the spinner unchanged.
        switch (checkedId) {
            case R.id.audio_button:
                showAudioStreams();
                break;
            case R.id.video_button:
                showVideoStreams();
                break;
            default:
                break;
        }
    }
    /**
     * 维护选择之间现有的值
     * @param parent parent
     * @param view view
     * @param position position
     * @param id id
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored for whichever type is checked now, because the spinner is shared
        // between the two adapters.
        switch (typeGroup.getCheckedRadioButtonId()) {
            case R.id.audio_button:
                audioPosition = position;
                break;
            case R.id.video_button:
                videoPosition = position;
                break;
            default:
                break;
        }
    }
    /**
     * 选择时无处理
     * @param parent parent
     */

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
    /**
     * 如果没有视频/音频流要显示，则隐藏相应的单选按钮；如果两者都没有要显示的内容，则提示并关闭弹窗
     */
    private void updateTypeSelection() {
        // The buttons stay disabled only if neither type has streams; otherwise the show call
        // below enables them again.
        setTypeButtonsEnabled(false);
        RadioButton radioVideo = typeGroup.findViewById(R.id.video_button);
        RadioButton radioAudio = typeGroup.findViewById(R.id.audio_button);
        // The counts come from the adapters built in onCreate, before the background loads have
        // run.
        boolean isVideoAvailable = videoAdapter.getCount() > 0;
        boolean isAudioAvailable = audioAdapter.getCount() > 0;

        radioAudio.setVisibility(isAudioAvailable ? View.VISIBLE : View.GONE);
        radioVideo.setVisibility(isVideoAvailable ? View.VISIBLE : View.GONE);

        // Video is preferred: audio is picked only when there are no video streams.
        if (isVideoAvailable) {
            radioVideo.setChecked(true);
            showVideoStreams();
        } else if (isAudioAvailable) {
            radioAudio.setChecked(true);
            showAudioStreams();
        } else {
            Toast.makeText(getContext(), R.string.no_streams_available_download, Toast.LENGTH_SHORT)
                    .show();
            // With nothing to download, the dialog closes straight after the toast.
            dialog.dismiss();
        }
    }
    /**
     * 启用或禁用视频或音频单选按钮
     * @param enabled 布尔值
     */

    private void setTypeButtonsEnabled(boolean enabled) {
        typeGroup.findViewById(R.id.audio_button).setEnabled(enabled);
        typeGroup.findViewById(R.id.video_button).setEnabled(enabled);
    }
    /**
     * 获取文件名
     * @return 文件名
     */
    private String getFileName() {
        String fileName = fileNameInput.getText().toString().trim();
        // A name that is empty after trimming falls back to the stream's name; for example "   "
        // gives the video title, and either way the result is sanitized.
        if (fileName.isEmpty()) fileName = streamInfo.getName();
        return AppHelper.sanitizeFileName(context, fileName);
    }
    /**
     * 开始下载
     */

    private void startDownload() {
        String url2 = null;
        String resolution = null;
        String extension = null;
        String fileExtension2 = null;
        Stream selectedStream;
        // The type stays 'v' unless the audio button is checked.
        char downloadType = 'v';
        switch (typeGroup.getCheckedRadioButtonId()) {
            case R.id.audio_button:
                downloadType = 'a';
                selectedStream = audioAdapter.getStream(audioPosition);
                extension = selectedStream.getFormat().getSuffix();
                fileExtension2 = null;
                url2 = null;
                break;
            case R.id.video_button:
                selectedStream = videoAdapter.getStream(videoPosition);
                // The pairing is found by the stream's index in videoItems, which matches the keys
                // built in onCreate. A stream with no entry gives null and is downloaded without
                // separate audio.
                SelectedStream<AudioStream> audio = videoAdapter.getSecondaryStreams()
                        .get(videoItems.getStreams().indexOf(selectedStream));
                // The cast holds because the video adapter lists only FormatDescriptor items.
                resolution = ((FormatDescriptor) selectedStream).getResolution();
                extension = selectedStream.getFormat().getSuffix();
                if (audio != null) {
                    url2 = audio.getSelected().getUrl();
                    fileExtension2 = audio.getSelected().getFormat().getSuffix();
                } else {
                    fileExtension2 = null;
                    url2 = null;
                }
                break;
            default:
                // With no type checked, nothing is downloaded and the dialog stays open.
                return;
        }
        // For example, name "Clip", resolution "720p" and suffix "mp4" give "Clip-720p.mp4". A
        // paired audio stream with suffix "m4a", or a chosen audio stream, is saved as "Clip.m4a".
        String fileName1 = getFileName() + (resolution == null ? "" : "-" + resolution) + "." + extension;
        String[] fileNames;
        String[] urls;
        // The second URL and file name exist only for a video stream that has a paired audio
        // stream.
        if (url2 == null) {
            urls = new String[] {selectedStream.getUrl()};
            fileNames = new String[] {fileName1};
        } else {
            urls = new String[] {selectedStream.getUrl(), url2};
            fileNames = new String[] {fileName1, getFileName() + "." + fileExtension2};
        }
        // Determine whether a file with the same name exists
        boolean fileExists = AppHelper.getDownloadFile(context, fileNames[0]).exists();
        if (fileExists){
            Toast.makeText(getActivity(), getString(R.string.msg_exists), Toast.LENGTH_LONG).show();
            return;
        }
        // Start downloads
        queueDownload(urls, fileNames, downloadType);
        Toast.makeText(getActivity(), "Video Downloading Starts", Toast.LENGTH_LONG).show();
        // The dialog closes only after a download has been queued.
        dismiss();
    }

    /**
     * 加入下载进程
     * @param urls 视频地址
     * @param fileName 文件名
     * @param downloadType char
     */

    private void queueDownload(String[] urls, String[] fileName, char downloadType) {

        // The first call passes true and any second call passes false. Both get getFileName() as
        // well as their own file name.
        String cacheKey = "" + AppHelper.enqueueDownload(context,urls[0], getFileName(), fileName[0], true);
        if (downloadType == 'v') {
            // Only a video with a paired audio stream queues two downloads. If the two calls
            // return 12 and 13, the key becomes "12-13" and a cache file is created for it; a
            // single download creates no cache file.
            if (urls.length > 1) {
                cacheKey += "-";
                cacheKey += AppHelper.enqueueDownload(context,urls[1], getFileName(), fileName[1], false);
                AppHelper.createCacheFile(cacheKey);
            }
        }
    }
}
