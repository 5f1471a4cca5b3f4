/*
 * Shows a privacy policy page bundled with the app in a WebView, choosing the ua or ru HTML asset
 * from controller.isUA(). The WebView is found in onCreateView and loaded in onActivityCreated, so
 * that order must hold.
 */
package com.velbetra.reader.view.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velbetra.reader.R;
import com.velbetra.reader.view.base.BaseFragment;

public class PrivacyPolicyViewFragment extends BaseFragment {

    private WebView webView;

    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.privacy_policy_short);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.privacy_policy_layout, null);

        webView = fragmentLayout.findViewById(R.id.webView);

        return fragmentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        webView.getSettings().setJavaScriptEnabled(true);

        String url = "file:///android_asset/privacy_policy_" + (controller.isUA() ? "ua" : "ru") + ".html";
        webView.loadUrl(url);
    }
}
