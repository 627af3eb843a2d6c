/*
 * Sorts a Resource into one display kind and posts its URL or content to the matching event, which
 * the viewer fragment observes.
 */
package com.lorvirix.axon.flask.ui.resources.resource

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository

class ResourceViewerViewModel constructor(private val studyRepository: StudyRepository) : ViewModel(), LifecycleObserver {

  val webResourceType = SingleLiveEvent<String>()
  val twitterResourceType = SingleLiveEvent<String>()
  val htmlResourceType = SingleLiveEvent<String>()
  val textResourceType = SingleLiveEvent<String>()

  /**
   * A non-empty webLink wins over content. HTML content that includes the tweet widget script goes
   * to the twitter event, and other HTML to the html event. HTML with null or empty content posts
   * nothing, so nothing is shown. Non-HTML posts its content even when it is null or empty.
   */
  private fun determineResourceType(resource: Resource) {
    if (resource.webLink?.isNotEmpty() == true) {
      webResourceType.postValue(resource.webLink)
    } else if (resource.isHtml) {
      if (resource.content?.isNotEmpty() == true) {
        if (resource.content!!.contains("platform.twitter.com/widgets.js")) {
          twitterResourceType.postValue(resource.content)
        } else {
          htmlResourceType.postValue(resource.content)
        }
      }
    } else {
      textResourceType.postValue(resource.content)
    }
  }

  /**
   * Throws IllegalStateException when the repository returns null.
   */
  fun getStudyConfiguration(): StudyConfiguration {
    return studyRepository.getStudyConfiguration()
        ?: throw IllegalStateException("studyConfiguration cannot be null.")
  }

  fun setResource(resource: Resource) {
    determineResourceType(resource)
  }
}
