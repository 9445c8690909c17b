/*
 * Shows a plain processing screen with a tinted indeterminate spinner; it returns null from
 * getCloseButton because it has no close button.
 */
package com.ralnevio.facesdk.api;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ralnevio.facesdk.R;
import com.ralnevio.facesdk.fragment.BaseUiFragment;

public final class ProcessingFragment extends BaseUiFragment {
    @Override
    protected View getCloseButton(View view) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container only supplies layout parameters; the
        // fragment system attaches the returned view.
        View view = inflater.inflate(R.layout.facesdk_fragment_capture_processing, container, false);

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.facesdk_progress_bar), PorterDuff.Mode.SRC_ATOP);

        return view;
    }
}
