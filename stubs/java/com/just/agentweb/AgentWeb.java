// Stand-in for AgentWeb (com.just.agentweb, which no registry serves): the page loads in a platform WebView inside the given parent.
package com.just.agentweb;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class AgentWeb {
    public enum SecurityType { STRICT_CHECK }

    private final WebView webView;
    private final IAgentWebSettings<?> settings;
    private final WebLifeCycle webLifeCycle = new WebLifeCycle();

    private AgentWeb(Builder b) {
        Activity activity = b.activity;
        FrameLayout frame = new FrameLayout(activity);
        b.parent.addView(frame, b.params);
        webView = new WebView(activity);
        frame.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(ColorStateList.valueOf(b.indicatorColor));
        frame.addView(bar, ViewGroup.LayoutParams.MATCH_PARENT, (int) (b.indicatorHeight * activity.getResources().getDisplayMetrics().density));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                bar.setProgress(progress);
                bar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Links stay in this view; other schemes (other apps' pages) are intercepted and not opened.
                String scheme = request.getUrl().getScheme();
                return !"http".equals(scheme) && !"https".equals(scheme);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame() && webView.getVisibility() == View.VISIBLE) {
                    webView.setVisibility(View.GONE);
                    LayoutInflater.from(activity).inflate(b.errorLayout, frame);
                }
            }
        });
        settings = b.settings.toSetting(webView);
        b.settings.bindAgentWebSupport(this);
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        webView.loadUrl(url);
        return this;
    }

    public IAgentWebSettings<?> getAgentWebSettings() {
        return settings;
    }

    public WebLifeCycle getWebLifeCycle() {
        return webLifeCycle;
    }

    /** Back steps through the page history first; true when the key was used. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) return false;
        webView.goBack();
        return true;
    }

    public class WebLifeCycle {
        public void onPause() {
            webView.onPause();
        }

        public void onResume() {
            webView.onResume();
        }

        public void onDestroy() {
            webView.destroy();
        }
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams params;
        private int indicatorColor, indicatorHeight, errorLayout;
        private AbsAgentWebSettings settings;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams params) {
            this.parent = parent;
            this.params = params;
            return this;
        }

        /** A progress bar of this colour, height in dp, over the top of the page. */
        public Builder useDefaultIndicator(int color, int height) {
            indicatorColor = color;
            indicatorHeight = height;
            return this;
        }

        /**
         * The type is ignored here, whereas AgentWeb uses it for its checks on JavaScript
         * interfaces.
         */
        public Builder setSecurityType(SecurityType type) {
            return this;
        }

        /** The layout shown in place of the page when the page fails to load. */
        public Builder setMainFrameErrorView(int layout, int clickId) {
            // clickId is ignored here, so the error layout has no view that reloads the page; in
            // AgentWeb, the view with that id reloads the page on click.
            errorLayout = layout;
            return this;
        }

        /**
         * Ignored here, since this stub never opens other apps under any setting, whereas AgentWeb
         * uses it to decide whether to.
         */
        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        public Builder interceptUnkownUrl() {
            return this;
        }

        public Builder setAgentWebWebSettings(AbsAgentWebSettings settings) {
            this.settings = settings;
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }
}
