/*
 * Shows an HTML terms page from the app's asset folder inside a scroll view and reports the user's
 * choice to the caller as the activity result: accept gives RESULT_OK, decline gives
 * RESULT_CANCELED. onCreate reads the asset filename from the launching intent and passes it to
 * loadTermsPage, which wires both buttons, a scroll listener and a page-finished callback. The
 * accept button is made visible by showAcceptButtonIfAtBottom once isScrolledToBottom reports the
 * scroll view at its end. This check runs on every scroll change and once shortly after the page
 * has loaded, and nothing here hides the button again.
 */
package com.beltavio.android.backend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;

public class AppTermsOfUseActivity extends Activity {
    /**
     * Intent extra whose string value is a filename relative to the asset folder; if it is absent
     * the activity closes at once.
     */
    public static final String termsAssetFilenameIntentExtraKey = "terms_asset_filename_intent_extra_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, which adds the content, or the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setContentView(LayoutResources.app_terms_of_use_screen_layout);

        Intent callingIntent = getIntent();
        String termsAssetFilename = callingIntent.getStringExtra(termsAssetFilenameIntentExtraKey);
        // Finishing without setResult leaves the default result, so the caller sees
        // RESULT_CANCELED, the same as a decline.
        if (termsAssetFilename == null) {
            //no terms file given, nothing to show
            finish();
            return;
        }
        loadTermsPage(termsAssetFilename);
    }

    private void loadTermsPage(String termsAssetFilename) {
        final View termsLayout = findViewById(IdResources.termsOfUseLayout);
        termsLayout.setVisibility(View.GONE); //hide all controls until load is done

        TextView headlineText = (TextView) findViewById(IdResources.termsHeadlineText);
        headlineText.setText(AppHelper.getAppLabel());

        //accept button sets result to Activity.RESULT_OK
        final View acceptButton = findViewById(IdResources.acceptTermsOfUseButton);
        acceptButton.setClickable(true);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        //decline button sets result to Activity.RESULT_CANCELED
        View declineButton = findViewById(IdResources.declineTermsOfUseButton);
        declineButton.setClickable(true);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        final ScrollView scrollView = (ScrollView) findViewById(IdResources.termsScrollView);
        //detect if we are scrolled to the bottom
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                showAcceptButtonIfAtBottom(scrollView, acceptButton);
            }
        });
        // Starting at the top means a page taller than the view needs scrolling before the accept
        // button can appear.
        scrollView.scrollTo(0, 0);

        //load terms in html
        WebView termsWebView = (WebView) findViewById(IdResources.termsOfUseWebview);
        termsWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        termsWebView.setScrollContainer(false);
        // With focus disabled, the WebView cannot take focus inside the surrounding ScrollView.
        termsWebView.setFocusable(false);
        termsWebView.setFocusableInTouchMode(false);
        termsWebView.loadUrl("file:///android_asset/" + termsAssetFilename);
        termsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webViewToFinish, String url) {
                termsLayout.setVisibility(View.VISIBLE);
                //Check after a short delay: a zero height for both views may also mean
                //that their extent has not been updated yet.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If both heights are still 0 after 300 ms, the check is skipped, and only
                        // a later scroll event can reveal the button.
                        if (scrollView.getHeight() > 0 || termsLayout.getHeight() > 0) {
                            showAcceptButtonIfAtBottom(scrollView, acceptButton);
                        }
                    }
                }, 300);
            }
        });
    }

    /**
     * Package-private rather than private so the anonymous listeners can call it; it only ever
     * shows the button.
     */
    final void showAcceptButtonIfAtBottom(ScrollView scrollView, View acceptButton) {
        if (isScrolledToBottom(scrollView)) {
            acceptButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean isScrolledToBottom(ScrollView scrollView) {
        // diff is the child's bottom minus the visible bottom edge. For example, a child bottom of
        // 2000 with height 800 and scrollY 1200 gives 0, which counts as the bottom, while scrollY
        // 1100 gives 100. Content shorter than the view, such as a bottom of 500 with height 800,
        // gives -300, so the button appears without scrolling.
        View child = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (child.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
        return diff <= 0;
    }
}
