/*
 * Fragment that only inflates its layout.
 */
package com.raldedex.gcszs.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.raldedex.gcszs.R;

/**
 * 其他功能页 Fragment，仅加载布局。
 */
public class OtherFeaturesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_other, container, false);
    }
}
