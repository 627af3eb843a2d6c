/*
 * Declares the internal concrete Axon, which passes its thirteen collaborators straight to the
 * Axon base constructor and adds nothing of its own. It has no body, fields or overrides, so every
 * behaviour it shows comes from Axon itself.
 */
package com.lorvirix.axon.di

import android.app.Application

import com.lorvirix.axon.Axon
import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.assets.AssetDownloader
import com.lorvirix.axon.managers.localization.ErrorMessageRepository
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader
import com.lorvirix.axon.model.researchstack.ResearchStackConverter
import com.lorvirix.axon.utils.DateTimeFormatFactory
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.model.contextobjects.CortexUtils

/**
 * Because the class is internal, it can only be constructed inside this module. Arguments reach
 * Axon by position, so this parameter list has to keep the same order as Axon's constructor,
 * especially where two parameters could share a type.
 */
internal class InternalAxon(
		context: Application,
		sessionInfo: AxonSessionInfo,
		apiClient: ApiClient,
		cortexUtils: CortexUtils,
		notificationManager: UserNotificationManager,
		userTaskManager: UserTaskManager,
		responseUploader: ResponseUploader,
		assetDownloader: AssetDownloader,
		googleFitUploader: GoogleFitUploader,
		researchStackConverter: ResearchStackConverter,
		axonObjectFactory: AxonObjectFactory,
		errorMessageRepository: ErrorMessageRepository,
		dateTimeFormatFactory: DateTimeFormatFactory
) : Axon(
		context,
		sessionInfo,
		apiClient,
		cortexUtils,
		notificationManager,
		userTaskManager,
		responseUploader,
		assetDownloader,
		googleFitUploader,
		researchStackConverter,
		axonObjectFactory,
		errorMessageRepository,
		dateTimeFormatFactory
)
