/*
 * Fades the splash logo out and then moves the controller to the CONTENT state once. onCreateView
 * finds the logo, onActivityCreated arms the one-shot flag, and init starts the fade. When the
 * fade ends, the listener goes through animationCanceled to tryOpenMenu, which changes the state
 * only while the flag is still set.
 */
package com.velbetra.reader.view.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetra.reader.R;
import com.velbetra.reader.view.base.BaseFragment;
import com.velbetra.reader.viewstate.ViewStateEnum;

public class SplashViewFragment extends BaseFragment {

    private FrameLayout leftStroke;
    private FrameLayout rightStroke;

    private ImageView logoImageView;
    private TextView messageTextView;

    /**
     * One-shot guard: set true in onActivityCreated and cleared after the first state change, so a
     * later animation end does not set CONTENT again.
     */
    private boolean isAnimationFirstStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.splash_layout, null);

        logoImageView = fragmentLayout.findViewById(com.krutilvertel.vaz_2108_2109_21099.R.id.logoImageView);

        return fragmentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isAnimationFirstStarted = true;
    }

    @Override
    public void init() {
        startAnimation();
    }

    /**
     * The logo is reset to fully opaque first, so a repeated call fades from full visibility. The
     * fade waits 750 ms and runs 2000 ms, so the state change comes about 2.75 s after init.
     */
    private void startAnimation() {
        logoImageView.setVisibility(View.VISIBLE);
        logoImageView.setAlpha(1.0f);
        ViewPropertyAnimator animator = logoImageView.animate()
                .alpha(0.0f)
                .setStartDelay(750)
                .setDuration(2000);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                animationCanceled();
            }
        });
        animator.start();
    }

    private void animationCanceled() {
        tryOpenMenu();
    }

    private void tryOpenMenu() {
        if (isAnimationFirstStarted) {
            controller.setState(ViewStateEnum.CONTENT);
            isAnimationFirstStarted = false;
        }
    }
}
