/*
 * Liveness processing and retry screen that gives BaseFaceLivenessProcessingFragment its layout
 * and the view ids it needs, and shows retry hints from string resource ids. faceSdkError picks
 * one of two displays: a single reason, with its icon chosen from the id, or both the subject and
 * lighting rows. onCreateView must have bound the four hint views before faceSdkError runs.
 */
package com.ralnevio.facesdk.api;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.R;
import com.ralnevio.facesdk.fragment.BaseFaceLivenessProcessingFragment;

public final class LivenessProcessingFragment extends BaseFaceLivenessProcessingFragment {
    private ImageView expressionImage;
    private TextView expressionText;
    private ImageView lightingImage;
    private TextView lightingText;

    @Override
    protected void faceSdkError(int[] errIds) {
        // With no ids both reasons are assumed, which leads to the two-row display below.
        if (errIds == null) {
            errIds = new int[]{R.string.livenessRetry_text_environment, R.string.livenessRetry_text_subject};

            RegulaLog.e("Not defined error caught");
        }

        // With one id the lighting row is hidden and the expression row shows that id. For
        // example, the environment id shows the environment text with the lighting icon, and any
        // other id shows the expression icon.
        if (errIds.length == 1) {
            lightingImage.setVisibility(View.INVISIBLE);
            lightingText.setVisibility(View.INVISIBLE);

            expressionText.setText(errIds[0]);

            if (errIds[0] == R.string.livenessRetry_text_environment) {
                expressionImage.setImageResource(R.drawable.facesdk_lighting);
            } else {
                expressionImage.setImageResource(R.drawable.facesdk_expression);
            }
        } else {
            // Two or more ids, and also an empty array, land here. Neither row shows the given
            // ids: the expression row always shows the subject text, and the lighting row keeps
            // what the layout gives it.
            lightingImage.setVisibility(View.VISIBLE);
            lightingText.setVisibility(View.VISIBLE);

            expressionImage.setImageResource(R.drawable.facesdk_expression);
            expressionText.setText(R.string.livenessRetry_text_subject);
        }
    }

    @Override
    protected View getCancelButton(View view) {
        // These overrides give the base class views from the inflated layout by id; findViewById
        // returns null when an id is missing.
        return view.findViewById(R.id.cancelBtn);
    }

    @Override
    protected View getCloseButton(View view) {
        return view.findViewById(R.id.exitBtn);
    }

    @Override
    protected View getProcessingLayout(View view) {
        return view.findViewById(R.id.processingLayout);
    }

    @Override
    protected int getResourceLayoutId() {
        return R.layout.facesdk_fragment_liveness_processing;
    }

    @Override
    protected View getRetryButton(View view) {
        return view.findViewById(R.id.retryBtn);
    }

    @Override
    protected View getRetryLayout(View view) {
        return view.findViewById(R.id.resultLayout);
    }

    @Override
    protected View getVerifyLayout(View view) {
        return view.findViewById(R.id.verifiedLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // If the base class does not supply a view, the hint views stay unbound.
        if (view == null) {
            return null;
        }

        expressionImage = view.findViewById(R.id.imgExpression);
        expressionText = view.findViewById(R.id.textViewExpression);

        lightingImage = view.findViewById(R.id.imgLighting);
        lightingText = view.findViewById(R.id.textViewLighting);

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        // SRC_ATOP tints only the spinner's drawn pixels with the theme colour.
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.facesdk_progress_bar), PorterDuff.Mode.SRC_ATOP);

        return view;
    }
}
