package tube.free.downloader.permission;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tube.free.downloader.search.extractor.stream.AudioStream;
import tube.free.downloader.search.extractor.stream.FormatDescriptor;
import tube.free.downloader.search.extractor.stream.Stream;

/**
 * Spinner adapter over a StreamList. Each row reads like "MP4 720p 4.0 kB": the format, the
 * resolution or bitrate, and the size once StreamList.load has fetched it. secondaryStreams maps
 * a row index to the audio stream downloaded with it; such a row shows the two sizes added up.
 */
public class StreamAdapter<T extends Stream, U extends Stream> extends BaseAdapter {
    private final Context context;
    private final StreamList<T> streamList;
    private final SparseArray<SelectedStream<U>> secondaryStreams;

    public StreamAdapter(Context context, StreamList<T> streamList, SparseArray<SelectedStream<U>> secondaryStreams) {
        this.context = context;
        this.streamList = streamList;
        this.secondaryStreams = secondaryStreams;
    }

    public StreamAdapter(Context context, StreamList<T> streamList) {
        this(context, streamList, new SparseArray<>(0));
    }

    @Override
    public int getCount() {
        return streamList.getStreams().size();
    }

    @Override
    public T getItem(int position) {
        return getStream(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
        TextView text = row.findViewById(android.R.id.text1);
        text.setText(describe(position));
        return row;
    }

    public T getStream(int position) {
        return streamList.getStreams().get(position);
    }

    public SparseArray<SelectedStream<U>> getSecondaryStreams() {
        return secondaryStreams;
    }

    private String describe(int position) {
        T stream = getStream(position);
        StringBuilder label = new StringBuilder(stream.getFormat().getSuffix().toUpperCase(Locale.ROOT));
        if (stream instanceof FormatDescriptor) {
            label.append(' ').append(((FormatDescriptor) stream).getResolution());
        } else if (stream instanceof AudioStream) {
            label.append(' ').append(((AudioStream) stream).getBitrate()).append(" kbps");
        }
        long size = streamList.getSizeInBytes(position);
        SelectedStream<U> secondary = secondaryStreams.get(position);
        if (size >= 0 && secondary != null) {
            long secondarySize = secondary.getSelectedSize();
            size = secondarySize >= 0 ? size + secondarySize : -1;
        }
        if (size >= 0) {
            label.append(' ').append(Formatter.formatShortFileSize(context, size));
        }
        return label.toString();
    }

    /**
     * Streams plus their sizes in bytes, -1 until load has fetched them.
     */
    public static class StreamList<T extends Stream> {
        private static final int TIMEOUT_MS = 15000;
        private final List<T> streams;
        private final long[] sizes;

        /**
         * The context is not needed here and may be null (the download dialog builds its lists
         * before it is attached).
         */
        public StreamList(List<T> streams, Context context) {
            this.streams = new ArrayList<>(streams);
            this.sizes = new long[this.streams.size()];
            Arrays.fill(sizes, -1L);
        }

        public static <X extends Stream> StreamList<X> empty() {
            return new StreamList<>(Collections.<X>emptyList(), null);
        }

        public List<T> getStreams() {
            return streams;
        }

        public synchronized long getSizeInBytes(int index) {
            return sizes[index];
        }

        private synchronized void setSizeInBytes(int index, long size) {
            sizes[index] = size;
        }

        /**
         * Fetches the size of each stream whose size is not known yet with an HTTP HEAD request,
         * on the calling thread (never the main one). Returns true when every size is known
         * afterwards; a failed request leaves that size at -1.
         */
        public static boolean load(StreamList<?> list) {
            boolean allKnown = true;
            for (int i = 0; i < list.streams.size(); i++) {
                if (list.getSizeInBytes(i) >= 0) {
                    continue;
                }
                long size = fetchSize(list.streams.get(i).getUrl());
                if (size >= 0) {
                    list.setSizeInBytes(i, size);
                } else {
                    allKnown = false;
                }
            }
            return allKnown;
        }

        /** The Content-Length of a HEAD answer, or -1. */
        private static long fetchSize(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (connection.getResponseCode() / 100 != 2) {
                    return -1;
                }
                String length = connection.getHeaderField("Content-Length");
                return length == null ? -1 : Long.parseLong(length.trim());
            } catch (IOException | NumberFormatException e) {
                Log.w("StreamAdapter", "size of " + url + ": " + e);
                return -1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
