/*
 * Base screen for liveness processing that switches between a processing panel, a retry panel and
 * a verified panel. Subclasses supply the layout id and each view through the abstract getters.
 * onCreateView inflates the layout, then initUI wires retry and cancel to the LivenessUiListener
 * held by BaseUiFragment and caches the three panels. Callers then move between states with
 * showProcessing, showResults and showVerified. These must run after onCreateView, because they
 * use the cached panels.
 */
package com.ralnevio.facesdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

public abstract class BaseFaceLivenessProcessingFragment extends BaseUiFragment<BaseFaceLivenessProcessingFragment.LivenessUiListener> {

    private View processingLayout;
    private View retryLayout;
    private View verifyLayout;

    @Override
    protected void initUI(View v) {
        super.initUI(v);
        View retryBtn = getRetryButton(v);
        if ( retryBtn != null ) {
            // mUiListener is read when the click happens, not when the handler is set. A listener
            // cleared by onDetach therefore only produces a log entry instead of a call.
            retryBtn.setOnClickListener(view -> {
                if (mUiListener == null) {
                    RegulaLog.e("BaseUiFragment#UiListener interface is not implemented in Activity");
                    return;
                }
                mUiListener.onRetryClicked();
            });
        }
        View cancelBtn = getCancelButton(v);
        if ( cancelBtn != null ) {
            cancelBtn.setOnClickListener(view -> {
            if (mUiListener == null) {
                RegulaLog.e("BaseUiFragment#UiListener interface is not implemented in Activity");
                return;
            }
            mUiListener.onCancelClicked();
            });
        }

        // The three panels are cached here and used without null checks by the show methods.
        // Subclasses must return real views from these getters before any show method runs.
        processingLayout = getProcessingLayout(v);
        retryLayout = getRetryLayout(v);
        verifyLayout = getVerifyLayout(v);
    }

    protected abstract View getCancelButton(View v);

    protected abstract View getProcessingLayout(View v);

    protected abstract View getRetryButton(View v);

    protected abstract View getRetryLayout(View v);

    protected abstract View getVerifyLayout(View v);
    protected abstract int getResourceLayoutId();
    protected abstract void faceSdkError(int[] error);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(getResourceLayoutId(), container, false);
        initUI(v);
        return v;
    }

    public interface LivenessUiListener extends UiListener {
        void onRetryClicked();
        void onCancelClicked();
    }

    /**
     * Only the processing and retry panels are touched, so a verify panel made visible earlier
     * stays visible.
     */
    public final void showProcessing() {
        processingLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.INVISIBLE);
    }

    public final void showResults(int[] error) {
        // The subclass receives the error array before the retry panel becomes visible, so it can
        // fill that panel first.
        faceSdkError(error);
        processingLayout.setVisibility(View.INVISIBLE);
        retryLayout.setVisibility(View.VISIBLE);
    }

    public final void showVerified() {
        processingLayout.setVisibility(View.INVISIBLE);
        retryLayout.setVisibility(View.INVISIBLE);
        verifyLayout.setVisibility(View.VISIBLE);
    }
}
