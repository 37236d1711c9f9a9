package com.selbenia.qq.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbenia.qq.R;
import com.selbenia.qq.adapter.AlbumAdapter;
import com.selbenia.qq.listener.AlbumSelectListener;
import com.selbenia.qq.model.Volume;

import java.util.List;

/**
 * One album tab: the photos of volumes grouped by day, selected through the listener. The data
 * comes only from init, so a fragment recreated by the system shows nothing.
 */
public class AlbumFragment extends Fragment {
    private List<Volume> volumes;
    private AlbumSelectListener albumSelectListener;
    private AlbumAdapter albumAdapter;

    /**
     * Must be called before the view is created, or the list stays empty.
     */
    public void init(List<Volume> volumes, AlbumSelectListener albumSelectListener) {
        this.volumes = volumes;
        this.albumSelectListener = albumSelectListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the RecyclerView itself. Passing false lets the fragment manager
        // attach it.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_album, container, false);
        // A new manager for each view, since a RecyclerView cannot share a layout manager with
        // another.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (volumes != null) {
            // Built once and reused by new views; it decodes while a list that shows it is on the window.
            if (albumAdapter == null)
                albumAdapter = new AlbumAdapter(getActivity(), volumes, albumSelectListener);
            recyclerView.setAdapter(albumAdapter);
        }
        return recyclerView;
    }
}
