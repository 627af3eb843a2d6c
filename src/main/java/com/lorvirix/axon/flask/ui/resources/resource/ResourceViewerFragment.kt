/*
 * Shows one Resource, handed in through the fragment arguments under "resourceKey", either in a
 * WebView or as plain text in a scrolling TextView. onViewCreated subscribes a renderer to each of
 * the view model's four events. onActivityCreated then passes the resource to the view model,
 * which posts to at most one of those events. The three WebView renderers share the same settings,
 * client and progress dialog. The dialog opens before loading and closes when the page finishes or
 * fails, and a failure also closes the host activity.
 */
package com.lorvirix.axon.flask.ui.resources.resource

import android.annotation.SuppressLint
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
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.dialogs.FlaskProgressDialog
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.observe
import org.koin.android.viewmodel.ext.android.getViewModel

class ResourceViewerFragment : Fragment() {

  /**
   * Resolved lazily through Koin on first use, which is the addObserver call in onCreate.
   */
  private val viewModel by lazy {
    getViewModel<ResourceViewerViewModel>()
  }

  /**
   * Lazy because requireContext throws until the fragment is attached. The three WebView renderers
   * and the client callbacks all share this one dialog instance.
   */
  private val flaskProgress: FlaskProgressDialog by lazy {
    FlaskProgressDialog.dialog(requireContext())
  }

  /**
   * The base URL is formatted from a string resource and the app's assets directory path, so
   * relative references inside the HTML resolve against that location.
   */
  private fun createHtmlResource(content: String) {
    with(requireView().findViewById<WebView>(R.id.webview)) {
      visibility = View.VISIBLE
      setWebViewSettings()
      webViewClient = this@ResourceViewerFragment.getWebViewClient()
      // Passing false makes the dialog non-cancellable, so only the client's onPageFinished or
      // onReceivedError closes it.
      showProgressDialog(this@ResourceViewerFragment.resources.getString(R.string.resource_loading), false)
      val path = getString(R.string.local_files_base_page_url, AppUtils.getAssetsDirectoryPath(requireContext()))
      requireView().findViewById<WebView>(R.id.webview).loadDataWithBaseURL(path, content, "text/html", "UTF-8", null)
    }
  }

  private fun createTextResource(content: String) {
    requireView().findViewById<TextView>(R.id.textView).text = content
    requireView().findViewById<ScrollView>(R.id.contentContainer).visibility = View.VISIBLE
  }

  /**
   * Gives the inline HTML the twitter.com origin instead of a local one, so the embedded widget
   * script loads as it would on that site.
   */
  private fun createTwitterVideoResource(html: String) {
    with(requireView().findViewById<WebView>(R.id.webview)) {
      visibility = View.VISIBLE
      setWebViewSettings()
      webViewClient = this@ResourceViewerFragment.getWebViewClient()
      showProgressDialog(this@ResourceViewerFragment.resources.getString(R.string.resource_loading), false)
      requireView().findViewById<WebView>(R.id.webview).loadDataWithBaseURL("https://twitter.com", html, "text/html", "UTF-8", null)
    }
  }

  /**
   * Only this first load stays inside the WebView; later navigations are sent to
   * shouldOverrideUrlLoading.
   */
  private fun createWebResource(url: String) {
    with(requireView().findViewById<WebView>(R.id.webview)) {
      visibility = View.VISIBLE
      setWebViewSettings()
      webViewClient = this@ResourceViewerFragment.getWebViewClient()
      showProgressDialog(this@ResourceViewerFragment.resources.getString(R.string.resource_loading), false)
      requireView().findViewById<WebView>(R.id.webview).loadUrl(url)
    }
  }

  /**
   * The isShowing check keeps a second dismissal from running when both client callbacks fire for
   * the same load.
   */
  private fun dismissProgressDialog() {
    if (flaskProgress.isShowing) {
      flaskProgress.dismiss()
    }
  }

  private fun getWebViewClient(): WebViewClient {
    return object : WebViewClient() {

      override fun onPageFinished(view: WebView, url: String) {
        dismissProgressDialog()
      }

      /**
       * Any reported load error shows a short toast and finishes the whole host activity, not only
       * this fragment.
       */
      override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        dismissProgressDialog()
        Toast.makeText(requireContext(), resources.getString(R.string.resource_web_link_receive_error), Toast.LENGTH_SHORT).show()
        requireActivity().finish()
      }

      // Every navigation is handed off to an external app.
      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Returning true keeps the WebView on its current page. If no installed app handles the
        // URI, the navigation is ignored.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
          view.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
        return true
      }
    }
  }

  /**
   * JavaScript and DOM storage are on for scripted pages such as the tweet widget. File access is
   * allowed, but pages loaded from file URLs cannot read other files or other origins.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private fun setWebViewSettings() {
    with(requireView().findViewById<WebView>(R.id.webview)) {
      settings.apply {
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

  private fun showProgressDialog(message: String, isCancellable: Boolean) {
    flaskProgress.createDetailOnly(message, isCancellable)
  }

  //region lifecycle methods

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    lifecycle.addObserver(viewModel)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      parent: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_resource, parent, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // The cast throws if the arguments or the key are missing. This runs after onViewCreated, so
    // the observers are already registered when the event is posted.
    viewModel.setResource(arguments?.getSerializable("resourceKey") as Resource)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    viewModel.apply {
      // Each event maps to exactly one renderer. The web event carries a URL, and the other three
      // carry HTML or text content.
      this@ResourceViewerFragment.observe(webResourceType, ::createWebResource)
      this@ResourceViewerFragment.observe(twitterResourceType, ::createTwitterVideoResource)
      this@ResourceViewerFragment.observe(htmlResourceType, ::createHtmlResource)
      this@ResourceViewerFragment.observe(textResourceType, ::createTextResource)
    }
  }

  //endregion
}
