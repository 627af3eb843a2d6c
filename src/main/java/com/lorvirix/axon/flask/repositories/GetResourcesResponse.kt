package com.lorvirix.axon.flask.repositories

import com.lorvirix.axon.flask.models.Resource

/**
 * Outcome of downloading the study's resources; resources is null when the download failed.
 */
class GetResourcesResponse(
    val success: Boolean,
    val resources: List<Resource>?
)
