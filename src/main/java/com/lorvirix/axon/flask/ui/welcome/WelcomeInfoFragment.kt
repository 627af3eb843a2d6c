/*
 * Shows one welcome info item, either as HTML or a URL in a WebView, or as a plain title and text.
 * newInstance packs the values into the fragment arguments, and onViewCreated reads them once the
 * layout from onCreateView exists, then picks a display path. The WebView paths go through
 * initWebView, which applies settings, installs the client and swaps the text container for the
 * WebView. The client hides the progress bar on finish or error. initialUrlLoaded and initialUrl
 * are shared between onViewCreated and shouldOverrideUrlLoading to decide whether a navigation
 * stays inside the WebView.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.AppUtils

class WelcomeInfoFragment : Fragment() {

    /**
     * Set by the first navigation that passes through shouldOverrideUrlLoading; later navigations
     * to this same URL load in place.
     */
    var initialUrl: String? = null
    /**
     * Once true, every navigation except one matching initialUrl goes to an external app;
     * onViewCreated sets it early for local HTML so that links open outside.
     */
    var initialUrlLoaded: Boolean = false

    /**
     * Looks the WebView up through requireView(), so it can only run after the view has been
     * created.
     */
    private fun setWebViewSettings() {
        requireView().findViewById<WebView>(R.id.resourceWebView).apply {
            this.settings.apply {
                builtInZoomControls = false
                setSupportZoom(false)
                javaScriptEnabled = true
                pluginState = WebSettings.PluginState.ON
                javaScriptCanOpenWindowsAutomatically = true
                allowFileAccess = true
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                domStorageEnabled = true
            }
        }
    }

    private fun initWebView() {
        setWebViewSettings()

        requireView().findViewById<WebView>(R.id.resourceWebView).apply {
            webViewClient = getWebViewClient()
        }

        // Only one of the two views is visible at a time; the plain-text path never calls this.
        requireView().findViewById<LinearLayout>(R.id.textContainer).visibility = View.GONE
        requireView().findViewById<WebView>(R.id.resourceWebView).visibility = View.VISIBLE
    }

    private fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                hideProgressBar()
            }

            /**
             * Stops the spinner and shows a short toast; the page is not retried.
             */
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                hideProgressBar()
                Toast.makeText(context, resources.getString(R.string.welcome_link_receive_error), Toast.LENGTH_SHORT).show()
            }

            // The first load stays in the WebView; any other URL is opened in an external app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Trace: the first call with URL A stores A and returns false. A later call with A
                // returns false and loads in place. A call with B launches ACTION_VIEW and returns
                // true.
                return if (!initialUrlLoaded) {
                    initialUrlLoaded = true
                    initialUrl = url
                    false
                } else {
                    // Any URL other than the first, including every link when initialUrl was never
                    // recorded, is handed to an external app with ACTION_VIEW; if no app handles it,
                    // the navigation is ignored.
                    if (initialUrl == null || initialUrl != url) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        try {
                            view.context.startActivity(i)
                        } catch (e: ActivityNotFoundException) {
                        }
                        true
                    } else {
                        false
                    }
                }
            }
        }
    }

    /**
     * Runs from WebView callbacks and onDestroyView; requireView() needs the fragment's view at
     * that moment.
     */
    private fun hideProgressBar() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideProgressBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments come from newInstance; with no arguments the layout is left as inflated.
        val args = arguments
        if (args != null) {
            val content = args.getString(INFO_CONTENT)
            val urlLink = args.getString(INFO_URL)
            val isHtml = args.getBoolean(INFO_IS_HTML)
            if (isHtml) {
                if (content != null && content.isNotEmpty()) {
                    // HTML for an embedded tweet is loaded with a twitter.com base URL, and
                    // initialUrlLoaded stays false, so the first navigation is kept inside the
                    // WebView.
                    if (content.contains("platform.twitter.com/widgets.js")) {
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                        initWebView()
                        requireView().findViewById<WebView>(R.id.resourceWebView).loadDataWithBaseURL("https://twitter.com", content,"text/html", "UTF-8",null)
                    } else {
                        // Because initialUrl stays null, every link tapped in this local HTML
                        // opens in an external app.
                        initialUrlLoaded = true
                        initWebView()
                        // The base URL is built from the assets directory path through a string
                        // resource, so relative references in the HTML resolve to local files.
                        val baseUrl = AppUtils.getAssetsDirectoryPath(context)
                        requireView().findViewById<WebView>(R.id.resourceWebView).loadDataWithBaseURL(getString(R.string.local_files_base_page_url, baseUrl), content, "text/html", "UTF-8", null)
                    }
                } else if (urlLink != null) {
                    initWebView()
                    requireView().findViewById<WebView>(R.id.resourceWebView).loadUrl(urlLink)
                }
            } else if (urlLink != null && urlLink.isNotEmpty()) {
                initWebView()
                requireView().findViewById<WebView>(R.id.resourceWebView).loadUrl(urlLink)
            } else {
                // Plain-text path: used when the item is not HTML and has no non-empty URL.
                requireView().findViewById<TextView>(R.id.aboutTitle).text = args.getString(INFO_TITLE)
                requireView().findViewById<TextView>(R.id.aboutContent).text = content
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_welcome_info, container, false)
    }

    companion object {

        private const val INFO_ID = "info_id"
        private const val INFO_TITLE = "info_title"
        private const val INFO_CONTENT = "info_content"
        private const val INFO_IS_HTML = "info_is_html"
        private const val INFO_URL = "info_url"

        /**
         * Stores every value in the arguments bundle, so it is kept when the fragment is recreated
         * and read back in onViewCreated.
         */
        fun newInstance(id: String, title: String, content: String?, isHTML: Boolean, url: String?): WelcomeInfoFragment {
            val fragment = WelcomeInfoFragment()
            val args = Bundle()
            args.putString(INFO_ID, id)
            args.putString(INFO_TITLE, title)
            args.putString(INFO_CONTENT, content)
            args.putBoolean(INFO_IS_HTML, isHTML)
            args.putString(INFO_URL, url)
            fragment.arguments = args
            return fragment
        }
    }
}
