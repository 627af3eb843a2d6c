/*
 * Runs a step whose content is an HTML page in a WebView, where the page decides which navigation
 * buttons show and supplies the answer. initialize stores the step and result. initializeStep then
 * wires the title, the submit bar, the WebView and its JavaScript bridge, and loads the HTML
 * against a base URL in the app's output directory. The page talks back through WebAppInterface:
 * updateSettings shows or hides buttons and controls back navigation, while getStepResult,
 * goForward, goBackward and skip hand values on to the StepCallbacks. Bridge calls arrive off the
 * main thread, so each UI change or callback is posted to the main looper. The editAction field is
 * shared between the submit bar buttons and the bridge, so a validated value is saved, or the edit
 * cancelled, according to the last button pressed.
 */
package com.lorvirix.axon.model.researchstack.steps.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.R;

import java.io.IOException;
import java.io.InputStream;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

public class RSWebViewLayout extends RelativeLayout implements StepLayout {

    public static final String TAG = "RSWebViewLayout";

    public StepCallbacks callbacks;
    public Context context;
    public Resources resources;
    public RSWebViewStep step;
    public StepResult<String> result;
    public WebView webView;
    /**
     * Set by the page through updateSettings; it controls both the action bar and whether a back
     * press saves and leaves the step.
     */
    public boolean allowBackButtonPress = true;
    /**
     * Set through setCancelEditMode and setRemoveFromBackStack; when either is true,
     * onSaveInstanceState does not save the result.
     */
    public boolean isCancelEdit = false;
    /**
     * Mirrors the host's edit mode and selects which submit bar buttons the skip action and
     * updateSettings work with.
     */
    public boolean isEditViewVisible = false;
    public boolean removeFromBackStack = false;
    public SubmitBar submitBar;
    public ProgressBar loadingProgress;
    // 1 = next, 2 = edit cancel, 3 = edit save
    public int editAction = 1;

    /**
     * Every constructor stores the context and its resources and inflates the step layout into
     * this view, which initializeStep then searches by id.
     */
    public RSWebViewLayout(Context context) {
        super(context);
        this.context = context;
        resources = this.context.getResources();
        inflateViews();
    }

    public RSWebViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resources = this.context.getResources();
        inflateViews();
    }

    public RSWebViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        resources = this.context.getResources();
        inflateViews();
    }

    private void inflateViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Attaching to this layout makes the inflated children findable with findViewById on the
        // layout itself.
        layoutInflater.inflate(R.layout.md_layout_webview_step, this, true);
    }

    private void setWebViewSettings(WebSettings settings) {
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // JavaScript must be on for the page scripts and the bridge registered in initializeStep
        // to run.
        settings.setJavaScriptEnabled(true);

        // File URLs may not reach other files or origins, while plain file access stays on so
        // pages under the local base URL can load their files.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
    }

    private void showJavascriptError(final String error) {
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public StepResult getStepResult() {
        return result;
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = (RSWebViewStep) step;
        // A previous result is reused only when it already holds a value; otherwise a fresh result
        // for this step is created.
        if(result != null && result.getResult() != null) {
            this.result = result;
        } else {
            this.result = new StepResult<>(step);
        }
        initializeStep();
    }

    /**
     * Builds the whole UI from the step. It reads step and result, so it runs from initialize only
     * after both are set.
     */
    public void initializeStep() {
        loadingProgress = findViewById(R.id.webview_progress);
        loadingProgress.getIndeterminateDrawable().setColorFilter(step.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        // The spinner stays visible until onPageFinished hides it.
        loadingProgress.setVisibility(VISIBLE);

        // setup Title View
        TextView titleText = findViewById(R.id.title);
        // Title text view
        if (step.getTitle() != null) {
            titleText.setText(step.getTitle());
            titleText.setTextColor(step.getPrincipalTextColor());
        } else {
            titleText.setVisibility(GONE);
        }

        // setup SubmitBar
        submitBar = findViewById(R.id.submit_bar);
        // The bar stays hidden until updateSettings runs, either called by the page or by the
        // no-content branch below.
        submitBar.setVisibility(GONE);

        submitBar.setNegativeTitleColor(step.getPrimaryColor());
        submitBar.setPositiveTitleColor(step.getColorSecondary());
        submitBar.setEditSaveColor(step.getColorSecondary());
        submitBar.setEditCancelColor(step.getPrimaryColor());

        // next button properties
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(context, R.string.rsb_next));
        // Next does not save directly: it records editAction 1 and runs the result script from
        // resources in the page. Saving happens only once a value reaches the bridge's
        // getStepResult, which reads editAction.
        submitBar.setPositiveAction((v) -> {
            editAction = 1;
            webView.loadUrl(resources.getString(R.string.md_webview_javascript_get_result));
        });

        // skip button properties
        if (step.isOptional()) {
            submitBar.setNegativeTitle(LocaleUtils.getLocalizedString(context, R.string.rsb_step_skip));
            submitBar.setNegativeTitleColor(step.getPrimaryColor());
            submitBar.setNegativeAction((v) -> {
                // in edit mode, pass a copy of the previous result along with the cleared one
                if (isEditViewVisible) {
                    try {
                        // The clone keeps the old value because setResult(null) on the next line
                        // clears the live result. If cloning fails, the stack trace is printed and
                        // no callback runs.
                        StepResult stepResult = (StepResult) result.clone();
                        result.setResult(null);

                        callbacks.onSkipStep(step, stepResult, result);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Outside edit mode, the cleared result is saved as a next action.
                    result.setResult(null);
                    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
                    submitBar.clearActions();
                }
            });

        } else {
            // Non-optional steps never show the skip button, and updateSettings also keeps it
            // hidden for them.
            submitBar.getNegativeActionView().setVisibility(GONE);
        }

        // Configure Edit Actions Buttons
        submitBar.setEditCancelAction((v) -> {
            // Cancel and save work like next but record editAction 2 or 3, so setValidatedResult
            // can tell them apart.
            editAction = 2;
            webView.loadUrl(resources.getString(R.string.md_webview_javascript_get_result));
        });

        submitBar.setEditSaveAction((v) -> {
            editAction = 3;
            webView.loadUrl(resources.getString(R.string.md_webview_javascript_get_result));
        });

        // setup WebView
        webView = findViewById(R.id.webview);
        setWebViewSettings(webView.getSettings());
        final WebAppInterface webAppInterface = new WebAppInterface(context);
        // The bridge is exposed to page scripts under the name held in a string resource.
        webView.addJavascriptInterface(webAppInterface,
                resources.getString(R.string.md_webview_javascript_prefix));

        webView.setWebChromeClient(new WebChromeClient() {
            public String UNCAUGHT_ERROR_MESSAGE = "Uncaught ReferenceError:";
            // Messages with the ReferenceError prefix are passed on without it, and one that is
            // empty after stripping is dropped. All other console messages are passed on whole.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // strip the ReferenceError prefix and pass the remaining message on
                if(consoleMessage.message().contains(UNCAUGHT_ERROR_MESSAGE)) {
                    String errorEvaluated = consoleMessage.message().replace(UNCAUGHT_ERROR_MESSAGE, "").trim();

                    if(!errorEvaluated.isEmpty()) {
                        showJavascriptError(errorEvaluated);
                    }
                } else {
                    showJavascriptError(consoleMessage.message());
                }

                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Built from the output directory of the shared Axon instance, the same value used as the
        // base URL in loadDataWithBaseURL, so pages loaded there pass the scheme and host check
        // below.
        final String baseUrl = resources.getString(R.string.md_webview_local_files_base_page_url, ((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only URLs with the same scheme and host as the local base page load in place;
                // any other link opens in an outside app, away from the JavaScript bridge
                Uri target = Uri.parse(url);
                Uri base = Uri.parse(baseUrl);
                if (TextUtils.equals(target.getScheme(), base.getScheme())
                        && TextUtils.equals(target.getHost(), base.getHost())) {
                    return false;
                }
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (ActivityNotFoundException e) {
                    // no app handles the link, so the page stays
                }
                // Returning true keeps the WebView on the current page, whether or not an outside
                // app took the link.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Injecting helper JS functions
                try {
                    // Read Javascript file from assets
                    InputStream stream = context.getAssets().open("js/WebViewScripts.js");

                    byte[] buffer = new byte[stream.available()];
                    stream.read(buffer);
                    stream.close();

                    // The script bytes are Base64-encoded without line breaks and formatted into
                    // the wrapper string resource. The resulting script is then evaluated in the
                    // page with no result callback.
                    String wrapper = resources.getString(R.string.md_webview_javascript_injection_wrapper,
                            Base64.encodeToString(buffer, Base64.NO_WRAP));

                    view.evaluateJavascript(wrapper, null);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // This sits after the catch, so the spinner is hidden even when the script could
                // not be read.
                loadingProgress.setVisibility(GONE);
            }
        });

        String html = step.getHtmlContent();

        if(html != null) {
            // The init script is inserted with the step's optional flag as the literal true or
            // false. In pages that contain a head tag, it replaces the init target string.
            if(html.contains("<head>")) {
                html = "" + html.replace(
                        resources.getString(R.string.md_webview_javascript_init_target),
                        resources.getString(R.string.md_webview_javascript_init_replacement,
                                step.isOptional() ? "true" : "false")
                );
            } else {
                // prepend the init script and close the head section
                html = resources.getString(R.string.md_webview_javascript_init_replacement,
                        step.isOptional() ? "true" : "false") + "</head>" + html;
            }

        } else {
            // Without HTML, a localized notice is shown instead, and the buttons are enabled from
            // Java by calling updateSettings with all three flags true.
            html = LocaleUtils.getLocalizedString(context, R.string.md_webview_no_html_content);

            webAppInterface.updateSettings(true, true, true);

            // This replaces the next handler set earlier, so here next only reports that HTML
            // content is required and never asks the page for a result.
            submitBar.setPositiveAction(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showJavascriptError(LocaleUtils.getLocalizedString(context, R.string.md_webview_html_content_required));
                }
            });
        }

        // The base URL gives relative paths in the HTML the output directory as their root, and
        // the history URL is left null.
        webView.loadDataWithBaseURL(
                resources.getString(R.string.md_webview_local_files_base_page_url, ((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory()),
                html, "text/html",
                "UTF-8", null
        );
    }

    @Override
    public boolean isBackEventConsumed() {
        // When the page allows going back, the step is saved with ACTION_PREV and no result, and
        // false lets the host handle the back press. Otherwise true consumes the press and nothing
        // is saved.
        if(allowBackButtonPress) {
            callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        }
        return (!allowBackButtonPress);
    }

    @Override
    public void isEditView(boolean isEditViewVisible) {
        this.isEditViewVisible = isEditViewVisible;
        // The submit bar switches its own button set to match the mode.
        submitBar.updateView(isEditViewVisible);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Cancelled edits and steps removed from the back stack are not saved here.
        if(!isCancelEdit && !removeFromBackStack) {
            // Save user entered information to be used later when step is restored
            callbacks.onSaveStep(StepCallbacks.ACTION_NONE, step, result);
        }
        return super.onSaveInstanceState();
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
        // allowBackButtonPress starts true, so the action bar is shown until the page calls
        // updateSettings.
        callbacks.setActionbarVisible(allowBackButtonPress);
    }

    @Override
    public void setCancelEditMode(boolean isCancelEdit) {
        this.isCancelEdit = isCancelEdit;
    }

    @Override
    public void setRemoveFromBackStack(boolean removeFromBackStack) {
        this.removeFromBackStack = removeFromBackStack;
    }

    /**
     * Called only from the edit-mode branch of updateSettings, so in practice it enables the save
     * button in the step's secondary color.
     */
    private void showButtonBasedOnEditMode() {
        if(!isEditViewVisible) {
            submitBar.setPositiveActionEnabled(step.getColorSecondary());
        } else {
            submitBar.setEditSaveActionEnabled(step.getColorSecondary());
        }
    }

    /**
     * Javascript Interface for communicating with webpage
     */
    public class WebAppInterface {
        public Context mContext;

        public WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Set the result of the view, and communicate back to the activity the user's choice
         *
         * @param result StepResult value to be returned
         */
        private void setValidatedResult(String result) {
            // The value is stored on the bridge thread, and the callback is posted to the main
            // looper because JavascriptInterface methods are not called on the UI thread.
            RSWebViewLayout.this.result.setResult(result);
            new Handler(Looper.getMainLooper()).post(() -> {
                // editAction 2 (edit cancel) leaves through onEditCancelStep without saving. Any
                // other value is passed straight through as the save action, for example 1 after
                // next or 3 after edit save, and the bar's actions are then cleared.
                if (editAction == 2) {
                    callbacks.onEditCancelStep();
                } else {
                    callbacks.onSaveStep(editAction, step, RSWebViewLayout.this.result);
                    submitBar.clearActions();
                }
            });
        }

        @JavascriptInterface
        public void updateSettings(boolean canGoBackward, boolean canSkip, boolean canGoForward) {
            new Handler(Looper.getMainLooper()).post(() -> {
                View skipView = submitBar.getNegativeActionView();
                // Skip shows only when the page allows it and the step is optional, in both modes.
                skipView.setVisibility((canSkip && step.isOptional()) ? VISIBLE : GONE);

                allowBackButtonPress = canGoBackward;
                callbacks.setActionbarVisible(allowBackButtonPress);

                // Outside edit mode, next follows canGoForward, and the bar shows when next or
                // skip is allowed. In edit mode, save follows canGoForward, cancel follows
                // canGoBackward, and the bar shows when any of the three is allowed.
                if (!isEditViewVisible) {
                    View nextView = submitBar.getPositiveActionView();
                    nextView.setVisibility(canGoForward ? VISIBLE : GONE);
                    submitBar.setVisibility((canGoForward || canSkip) ? VISIBLE : GONE);
                } else {
                    View saveView = submitBar.getEditSaveViewActionView();
                    saveView.setVisibility(canGoForward ? VISIBLE : GONE);

                    View cancelView = submitBar.getEditCancelViewActionView();
                    cancelView.setVisibility(canGoBackward ? VISIBLE : GONE);
                    submitBar.setVisibility((canGoForward || canSkip || canGoBackward) ? VISIBLE : GONE);

                    showButtonBasedOnEditMode();
                }
            });
        }

        @JavascriptInterface
        public void getStepResult(String result) {

            // Instruction steps ignore the page's value and always save "true".
            if (step.getResultType().equals("c_instruction")) {
                setValidatedResult("true");
                return;
            }

            // A non-empty value is checked against the step's result type, and a failed check
            // returns without storing anything.
            if (result != null && !result.isEmpty()) {
                switch (step.getResultType()) {
                    case "c_boolean":
                        if (!result.equals("true") && !result.equals("false")) {
                            showJavascriptError(
                                    LocaleUtils.getLocalizedString(context, R.string.md_webview_result_not_a_boolean)
                            );
                            return;
                        }
                        break;
                    case "c_numeric":
                        boolean notANumber;
                        try {
                            // Letters-only strings, unparsable numbers, NaN and infinities are
                            // rejected. For example, "3.5" passes, "abc" fails the pattern, "12px"
                            // throws and is caught, and "1e400" parses to infinity and fails.
                            notANumber = result.matches("[a-zA-Z]+")
                                    || Double.isNaN(Double.parseDouble(result))
                                    || Double.isInfinite(Double.parseDouble(result));
                        } catch (NumberFormatException e) {
                            notANumber = true;
                        }
                        if (notANumber) {
                            showJavascriptError(
                                    LocaleUtils.getLocalizedString(context, R.string.md_webview_result_not_a_number)
                            );
                            return;
                        }
                        break;
                    // Text and unknown types accept any non-empty value as it is.
                    case "c_text":
                    default:
                        break;
                }
            } else {
                // A null or empty value gets a type-specific message for the three known types and
                // the generic message otherwise, and it is never saved.
                switch (step.getResultType()) {
                    case "c_boolean":
                        showJavascriptError(
                                LocaleUtils.getLocalizedString(context, R.string.md_webview_result_null_boolean)
                        );
                        return;
                    case "c_numeric":
                        showJavascriptError(
                                LocaleUtils.getLocalizedString(context, R.string.md_webview_result_null_numeric)
                        );
                        return;
                    case "c_text":
                        showJavascriptError(
                                LocaleUtils.getLocalizedString(context, R.string.md_webview_result_null_text)
                        );
                        return;
                    default:
                        break;
                }
                showJavascriptError(LocaleUtils.getLocalizedString(context, R.string.md_webview_result_null));
                return;
            }
            setValidatedResult(result);
        }

        @JavascriptInterface
        public void goForward(String result) {
            // Moving forward from the page is validated exactly like getStepResult and uses the
            // current editAction.
            getStepResult(result);
        }

        @JavascriptInterface
        public void goBackward(String result) {
            // Going back saves any non-null value, even an empty one, without the type checks,
            // then posts a save with ACTION_PREV.
            if (result != null) {
                RSWebViewLayout.this.result.setResult(result);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, RSWebViewLayout.this.result);
                    }
                });
            } else {
                showJavascriptError(LocaleUtils.getLocalizedString(context, R.string.md_webview_result_null));
            }
        }

        @JavascriptInterface
        public void skip() {
            // Skipping from the page clears the value and posts a save with ACTION_NEXT.
            RSWebViewLayout.this.result.setResult(null);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, RSWebViewLayout.this.result);
                }
            });
        }
    }
}
