package com.ralnevio.facesdk.fragment;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnevio.common.utils.RegulaLog;

/**
 * Base fragment that takes its listener from the host activity and wires the close button.
 */
public abstract class BaseUiFragment<T extends UiListener> extends Fragment {

    protected T mUiListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        // The cast is unchecked: an activity that implements UiListener but not T is still stored,
        // and the mismatch only fails when a T method is called.
        if (activity instanceof UiListener) {
            //noinspection unchecked
            mUiListener = (T) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detaching are logged instead of reaching an activity that is
        // gone.
        mUiListener = null;
    }

    /**
     * Sets up the fragment's views; called by child classes from onCreateView.
     *
     * <br/>
     * Child classes overriding this should call super's implementation.
     *
     * @param v the fragment view, as created by onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    protected void initUI(View v) {
        View closeBtn = getCloseButton(v);
        if( closeBtn != null ) {
            closeBtn.setOnClickListener(view -> onCloseButtonClicked());
        }
    }

    protected abstract View getCloseButton(View v);

    /**
     * Triggered when the user clicks the close button.
     */
    protected void onCloseButtonClicked() {
        if (mUiListener == null) {
            RegulaLog.e("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        mUiListener.onCloseClicked();
    }
}
