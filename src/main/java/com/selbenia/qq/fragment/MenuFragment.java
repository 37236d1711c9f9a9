package com.selbenia.qq.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbenia.qq.R;
import com.selbenia.qq.activity.MainActivity;

/**
 * Tab 2, the publish panel. Its buttons call MainActivity's open* handlers through android:onClick;
 * it hides the tab bar while shown, and close brings back the last tab through reset.
 */
public class MenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        ((MainActivity) getActivity()).hideFragmentTabHost();
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).reset();
            }
        });
        return view;
    }
}
