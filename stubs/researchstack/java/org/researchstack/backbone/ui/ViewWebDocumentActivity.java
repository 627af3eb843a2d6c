/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows a document (a URL or file path, or HTML text) in a WebView under a title. */
public class ViewWebDocumentActivity extends AppCompatActivity {
    private static final String EXTRA_TITLE = "ViewWebDocumentActivity.ExtraTitle";
    private static final String EXTRA_PATH = "ViewWebDocumentActivity.ExtraPath";
    private static final String EXTRA_HTML = "ViewWebDocumentActivity.ExtraHtml";

    public static Intent newIntentForContent(Context context, String title, String path) {
        return new Intent(context, ViewWebDocumentActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_PATH, path);
    }

    public static Intent newIntentForHtml(Context context, String title, String html) {
        return new Intent(context, ViewWebDocumentActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_HTML, html);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        String html = getIntent().getStringExtra(EXTRA_HTML);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else if (path != null) {
            webView.loadUrl(path.contains(":") ? path : "file://" + path);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
