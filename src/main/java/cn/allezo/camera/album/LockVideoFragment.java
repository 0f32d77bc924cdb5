/*
 * A fragment whose view is a single TextView built in code with fixed text.
 */
package cn.allezo.camera.album;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LockVideoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setText("222");
        return textView;
    }

    /**
     * No arguments bundle is set, so each instance is identical and onCreateView needs no saved
     * state.
     */
    public static LockVideoFragment newInstance() {
        LockVideoFragment fragment = new LockVideoFragment();

        return fragment;
    }

}
