/*
 * Wraps the ApiClient held in cortex in a study-participation API: it initializes the client, logs
 * users in, downloads study, task, group and step records, fetches signed consent documents,
 * checks invitations and leaves a study. Most public methods are asynchronous. They build route
 * paths and parameters, issue a request, then turn the JSON or ObjectInstance results into model
 * objects through objectFactory before calling the caller's callback. State shared across calls
 * lives in sessionInfo: study id, cached Study, current group id, public user and token, and
 * invitation token. initialize must run first: its success callback stores the study id, clears
 * the cached study and registers the login and logout receivers that emit account-state
 * notifications.
 */
package com.lorvirix.axon;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.lorvirix.axon.callbacks.GroupTasksFlowRulesCallback;
import com.lorvirix.axon.callbacks.JSonObjectParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectInstanceListParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.callbacks.ObjectsListOrFaultCallback;
import com.lorvirix.axon.callbacks.PasswordStrengthCallback;
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException;
import com.lorvirix.axon.exceptions.ObjectCreationException;
import com.lorvirix.axon.managers.assets.AssetDownloader;
import com.lorvirix.axon.managers.localization.ErrorMessageRepository;
import com.lorvirix.axon.managers.notification.UserNotificationManager;
import com.lorvirix.axon.managers.response.ResponseUploader;
import com.lorvirix.axon.managers.task.UserTaskManager;
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader;
import com.lorvirix.axon.model.AxonConfig;
import com.lorvirix.axon.model.PublicUser;
import com.lorvirix.axon.model.group.Group;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.researchstack.ResearchStackConverter;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.study.SignedConsentInfo;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.axon.model.task.TaskType;
import com.lorvirix.axon.response.PasswordResponse;
import com.lorvirix.axon.utils.AxonAssert;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.axon.utils.DateTimeFormatFactory;
import com.lorvirix.cortex.api.APIParameterFactory;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.api.APIPathFactory;
import com.lorvirix.cortex.api.ApiClient;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.callbacks.ObjectsListCallback;
import com.lorvirix.cortex.callbacks.SuccessOrFaultCallback;
import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.LocalFault;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.model.primitives.Reference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.ui.ConsentTaskActivity;
import org.researchstack.backbone.ui.task.TaskActivity;
import org.researchstack.backbone.utils.LocaleUtils;

/**
 * Every collaborator is injected through the constructor and exposed as a public final field.
 * sharedInstance resolves the single registered MDAxon from the Koin container.
 */
public class Axon implements MDAxon, MDAxonInternal {
  public static String TAG = "Axon";
  /**
   * Mutable session state read and written by most methods; changes made here are visible to every
   * later call on this instance.
   */
  public final AxonSessionInfo sessionInfo;
  public final ApiClient cortex;
  public final CortexUtils cortexUtils;
  public final ResponseUploader responseUploader;
  public final AssetDownloader assetDownloader;
  public final UserTaskManager taskManager;
  public final UserNotificationManager notificationManager;
  public final GoogleFitUploader googleFitUploader;
  public final ErrorMessageRepository errorMessageRepository;
  public final DateTimeFormatFactory dateTimeFormatFactory;
  public final Resources resources;
  public final ResearchStackConverter researchStackConverter;
  public final AxonObjectFactory objectFactory;
  /**
   * When this flag is true, downloadStudyInformation returns at once without calling its callback.
   * No code in this class sets it.
   */
  public final AtomicBoolean isStudyInformationDownloadInProgress = new AtomicBoolean(false);

  public Axon(Application app, AxonSessionInfo sessionInfo, ApiClient cortex, CortexUtils cortexUtils, UserNotificationManager notificationManager,
       UserTaskManager taskManager, ResponseUploader responseUploader, AssetDownloader assetDownloader, GoogleFitUploader googleFitUploader,
       ResearchStackConverter researchStackConverter, AxonObjectFactory objectFactory, ErrorMessageRepository errorMessageRepository,
       DateTimeFormatFactory dateTimeFormatFactory) {

    // Only the Resources of the application are kept; they supply the generic error text in
    // extractMessageFrom.
    this.resources = app.getResources();
    this.sessionInfo = sessionInfo;
    this.cortex = cortex;
    this.cortexUtils = cortexUtils;
    this.notificationManager = notificationManager;
    this.taskManager = taskManager;
    this.responseUploader = responseUploader;
    this.assetDownloader = assetDownloader;
    this.googleFitUploader = googleFitUploader;
    this.researchStackConverter = researchStackConverter;
    this.objectFactory = objectFactory;
    this.errorMessageRepository = errorMessageRepository;
    this.dateTimeFormatFactory = dateTimeFormatFactory;
  }

  /**
   * A filename that does not resolve strictly inside the current user's consent folder counts as
   * absent, so the existence check runs only on contained paths.
   */
  private boolean containsConsentFile(String filename) {
    if (!isFileInsideFolder(getResponseUploader().getConsentDocumentsPathForCurrentUser(), filename)) {
      return false;
    }
    // getUriForConsentFile parses a plain path with no scheme, so getPath gives back the same path
    // string to test on disk.
    File file = new File(getUriForConsentFile(filename)
        .getPath());
    return file.exists();
  }

  /**
   * Returns false for a null folder or name, and when canonical path resolution throws
   * IOException.
   */
  private static boolean isFileInsideFolder(String folder, String fileName) {
    if (folder == null || fileName == null) {
      return false;
    }
    try {
      // Canonical paths resolve "..", "." and symlinks before comparing. For example, folder
      // /data/c with name ../x becomes /data/x, which fails the prefix test.
      File base = new File(folder).getCanonicalFile();
      File target = new File(base, fileName).getCanonicalFile();
      // The trailing separator keeps a sibling such as /data/cx from matching /data/c, and it
      // rejects a name like "." that resolves to the folder itself. Name a.pdf gives
      // /data/c/a.pdf, which passes.
      return target.getPath().startsWith(base.getPath() + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Asks the server for the task's signed consent records, then serves the file from the local
   * consent folder if it is already there, or downloads it first.
   */
  private void downloadConsentForTask(ObjectId taskId, final ObjectOrFaultCallback<SignedConsentInfo> callback) {

    requestConsentDocumentsUrlByFileForTask(taskId, new ObjectOrFaultCallback<List<SignedConsentInfo.Builder>>() {

      @Override
      public void onFault(Fault fault) {
        callback.onFault(fault);
      }

      @Override
      public void onObject(List<SignedConsentInfo.Builder> consentInfoList) {
        // Only a single matching record is handled. Zero records, more than one record, or a null
        // list all end in onObject(null), not a fault.
        if (consentInfoList != null && consentInfoList.size() == 1) {
          final SignedConsentInfo.Builder scBuilder = consentInfoList.get(0);

          // A file already on disk is reused without a network download; its Uri is built from the
          // same folder and filename.
          if (containsConsentFile(scBuilder.getFilename())) {
            scBuilder.setUri(getUriForConsentFile(scBuilder.getFilename()));
            callback.onObject(scBuilder.build());
          } else {
            downloadConsentFromUrlToFile(scBuilder.getUrl(), scBuilder.getFilename(), new ObjectOrFaultCallback<Uri>() {
              @Override
              public void onFault(Fault fault) {
                callback.onFault(fault);
              }

              @Override
              public void onObject(Uri fileUri) {
                scBuilder.setUri(fileUri);
                callback.onObject(scBuilder.build());
              }
            });
          }
        } else {
          callback.onObject(null);
        }
      }
    });
  }

  /**
   * Reports faults synchronously for setup problems and asynchronously for download failures, so
   * the callback can run either on the caller's thread or on the new worker thread.
   */
  private void downloadConsentFromUrlToFile(final String consentUrl, final String fileName, final ObjectOrFaultCallback<Uri> callback) {

    final String consentDocumentsPathForCurrentUser = getResponseUploader().getConsentDocumentsPathForCurrentUser();
    final String filePath = consentDocumentsPathForCurrentUser + "/" + fileName;

    // Without a consent folder for the current user there is nowhere to write, so
    // FAULT_NO_PUBLIC_INFO is reported before any thread starts.
    if (consentDocumentsPathForCurrentUser == null) {
      callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_NO_PUBLIC_INFO", null));
      return;
    }

    // Rejects file names that would resolve outside the consent folder before a file is created or
    // written.
    if (!isFileInsideFolder(consentDocumentsPathForCurrentUser, fileName)) {
      callback.onFault(AxonUtils.createLegacyAxonFault("ILLEGAL_PARAMETERS", null));
      return;
    }

    /* Download the file in background */
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The callback is called on this thread once downloadFileFromUrl returns, with a fault if
        // the download failed.
        if (AxonUtils.downloadFileFromUrl(consentUrl, new File(filePath))) {
          // The Uri is parsed from the plain file path, matching the form getUriForConsentFile
          // produces for cached files.
          callback.onObject(Uri.parse(filePath));
        } else {
          callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_DOWNLOAD_FAILED", null));
        }
      }
    }).start();
  }

  /**
   * Combines reason and message without duplication. For example, reason "Bad" and message "Bad"
   * give "Bad"; reason "Bad" and message "Oops" give "Bad\nOops"; if both are null, the
   * generic_error string resource is used.
   */
  @NonNull
  private String extractMessageFrom(@NotNull Fault fault) {
    String errMessage = fault.getMessage();
    String errReason = fault.getReason();

    if (errReason != null && errReason.equals(errMessage)) {
      return errReason;
    } else if (errReason != null && errMessage != null) {
      return errReason + "\n" + errMessage;
    } else if (errReason != null) {
      return errReason;
    } else if (errMessage != null) {
      return errMessage;
    } else {
      return resources.getString(R.string.generic_error);
    }
  }

  /**
   * Returns null when a user is logged in, so callers treat a non-null result as the fault to
   * report.
   */
  private Fault getFaultIfUserIsNotLoggedIn() {
    if (cortex.getCurrentUser() == null) {
      return AxonUtils.createLegacyAxonFault("FAULT_NOT_LOGGED_IN", null);
    }
    return null;
  }

  /*
   * Gets a list of Group Tasks (TaskAssignments) from a group
   */
  private List<TaskAssignment> getFlowRulesFromGroup(Group group) {
    TaskAssignment flowRule;
    List<TaskAssignment> flowRules;

    // A null group yields null rather than an empty list.
    if (group == null) {
      return null;
    }

    // Each c_group_tasks entry is expected to be a Reference whose expanded object is present, so
    // the group must have been fetched with that path expanded.
    List<PropertyInstance> tasks = (List<PropertyInstance>) group.valueForPropertyWithName("c_group_tasks");
    flowRules = new LinkedList<>();

    for (PropertyInstance pi : tasks) {
      ObjectInstance oi = ((Reference) pi.getValue()).getExpandedObjectReference();
      flowRule = objectFactory.createTaskAssignment(oi);
      // References the factory cannot turn into a TaskAssignment are dropped, so the result can be
      // shorter than c_group_tasks.
      if (flowRule != null)
        flowRules.add(flowRule);
    }

    return flowRules;
  }

  /**
   * Builds a Task from each rule's expanded task reference, so the rule list must come from
   * expanded data.
   */
  private List<Task> getTasksFromRules(List<TaskAssignment> rules) {
    List<Task> tasks = new LinkedList<>();

    for (TaskAssignment ta : rules) {
      ObjectInstance oi = ta.getTask().getExpandedObjectReference();
      try {
        tasks.add(objectFactory.createTask(oi));
      } catch (InstanceObjectTypeNotFoundException e) {
        e.printStackTrace();
      }
    }

    return tasks;
  }

  /**
   * Produces folder + "/" + name with no containment check; callers run isFileInsideFolder first
   * when the name comes from the server.
   */
  private Uri getUriForConsentFile(String hashUrlFileName) {
    String consentDocumentsPathForCurrentUser = getResponseUploader().getConsentDocumentsPathForCurrentUser();
    return Uri.parse(consentDocumentsPathForCurrentUser + "/" + hashUrlFileName);
  }

  /**
   * Posts kAuthEntityChangedNotification with "old" and "new" keys. The values used in this class
   * are noAuthEntity, publicUser and account.
   */
  private void notifyAccountStatusChange(String oldStatus, String newStatus) {
    HashMap<String, String> hm = new HashMap<>();
    hm.put("old", oldStatus);
    hm.put("new", newStatus);
    NotificationCenter.defaultCenter().postNotification("kAuthEntityChangedNotification", hm);
  }

  /**
   * Connects the login and logout receivers declared at the end of the class; this is called from
   * the initialization success callback.
   */
  private void registerForAccountNotifications(NotificationCenter notificationCenter) {
    notificationCenter.registerObserver(this, "kMDNotificationUserDidLogin", handleUserDidLoginReceiver);
    notificationCenter.registerObserver(this, "kMDNotificationUserDidLogout", handleUserDidLogoutReceiver);
  }

  /**
   * The study and task variants differ only in the filter key, c_study or c_task, that they put
   * into the shared query.
   */
  private void requestConsentDocumentsUrlByFileForStudy(@NonNull final ObjectId studyId,
                                                        @NonNull final ObjectOrFaultCallback<List<SignedConsentInfo.Builder>> callback) {
    final JsonObject query = new JsonObject();
    query.addProperty("c_study", studyId.stringRepresentation());
    requestConsentDocumentsUrlByFileFromServer(query, callback);
  }

  private void requestConsentDocumentsUrlByFileForTask(@NonNull final ObjectId taskId,
                                                       @NonNull final ObjectOrFaultCallback<List<SignedConsentInfo.Builder>> callback) {
    final JsonObject query = new JsonObject();
    query.addProperty("c_task", taskId.stringRepresentation());
    requestConsentDocumentsUrlByFileFromServer(query, callback);
  }

  /**
   * Adds the caller's identity to the query, calls the get_signed_docs route and returns one
   * builder per record that has a c_file, each with filename, url and created date.
   */
  private void requestConsentDocumentsUrlByFileFromServer(final JsonObject query,
                                                          @NonNull final ObjectOrFaultCallback<List<SignedConsentInfo.Builder>> callback) {
    // A logged-in account takes precedence; the public user token is used only when there is no
    // current account.
    String accountId = cortex.getCurrentUser() != null ? cortex.getCurrentUser().getId().stringRepresentation() : "";
    String publicUserId = getPublicUserToken();

    // With neither identity present, no request is sent and FAULT_NO_PUBLIC_INFO is reported.
    if (!accountId.isEmpty()) {
      query.addProperty("c_account", accountId);
    } else if (!publicUserId.isEmpty()) {
      query.addProperty("c_public_user", publicUserId);
    } else {
      if (callback != null)
        callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_NO_PUBLIC_INFO", null));
      return;
    }

    final APIParameters parameters = APIParameterFactory.parametersWithCustomParameters(query);
    String path = cortexUtils.routeFromComponents("routes", "get_signed_docs");
    cortex.get(path, parameters, new ObjectFaultCallback<Response>() {
      @Override
      public void call(Response response, Fault fault) {
        List<SignedConsentInfo.Builder> consents = new ArrayList<>();

        // A transport fault goes straight to the caller, and the consents list is left unused.
        if (fault != null) {
          callback.onFault(fault);
        } else {
          /** Method returns an empty Array if there are no files in the responses, so no need to verify for it **/
          JsonObject responseJson = KoinJavaComponent.get(CortexParser.class).parseOkHttpResponse(response);
          if (responseJson != null) {
            /** Parse and fill out each individual file **/
            JsonElement dataList = responseJson.get("data");
            if (dataList != null) {
              for (JsonElement signInfo : dataList.getAsJsonArray()) {
                JsonElement file = signInfo.getAsJsonObject().get("c_file");
                // Records without a c_file are skipped. A c_file missing filename or url would
                // throw inside this callback rather than become a fault.
                if (file != null) {
                  // The date stays null when created is missing or unparseable; the builder still
                  // gets filename and url.
                  Date date = null;
                  try {
                    date = KoinJavaComponent.get(CortexParser.class).dateFromString(signInfo.getAsJsonObject().get("created")
                        .getAsString(), DateParseFormat.Long);
                  } catch (Exception e) {
                    Log.d(TAG, "Unable to parse date metadata from signed consent");
                  }
                  SignedConsentInfo.Builder consentInfo = new SignedConsentInfo.Builder();
                  consentInfo.setFilename(file.getAsJsonObject().get("filename").getAsString());
                  consentInfo.setDate(date);
                  consentInfo.setUrl(file.getAsJsonObject().get("url").getAsString());
                  consents.add(consentInfo);
                }
              }
            }
          }
          // Reached with an empty list when the body is unparseable or has no data, so callers see
          // success with zero consents in those cases.
          callback.onObject(consents);
        }
      }
    });
  }

  /**
   * Calls the study_subject_information route for the configured study, optionally with the public
   * user token, an email and access code pair, or an invitation token.
   */
  private void requestStudySubjectInfo(@Nullable String email, @Nullable String accessCode, @Nullable String invitationToken,
                                       final ObjectFaultCallback<JsonObject> callback) {

    String path = cortexUtils.routeFromComponents("routes", "study_subject_information");

    APIParameters params = new APIParameters();
    params.addParameters(APIParameterFactory.parametersWithCustomParameters("c_study", sessionInfo.getStudyId()));

    if (!getPublicUserToken().isEmpty()) {
      params.addParameters(APIParameterFactory.parametersWithCustomParameters("c_public_user", getPublicUserToken()));
    }

    // Email and access code are sent only together; a lone value for either one is ignored.
    if (email != null && accessCode != null) {
      params.addParameters(APIParameterFactory.parametersWithCustomParameters("c_email", email));
      params.addParameters(APIParameterFactory.parametersWithCustomParameters("c_access_code", accessCode));
    }

    if (invitationToken != null) {
      params.addParameters(APIParameterFactory.parametersWithCustomParameters("c_invite_token", invitationToken));
    }

    // As a side effect, a c_public_user object in the response replaces the session's public user
    // through setPublicUser before the caller's callback runs.
    ObjectFaultCallback<Response> cb = (response, fault) -> {

      try {
        if (fault == null) {
          String json = response.body().string();
          JsonObject root = new Gson().fromJson(json, JsonObject.class);
          JsonObject dataObj = root.getAsJsonObject("data");
          JsonObject publicUserObject = dataObj.getAsJsonObject("c_public_user");
          // If data is missing, dataObj is null and the next call throws, which the catch below
          // turns into FAULT_PARSE_ERROR.
          if (publicUserObject != null) {
            ObjectInstance objectInstance = KoinJavaComponent.get(CortexParser.class).createObjectInstance(publicUserObject);
            setPublicUser(new PublicUser(objectInstance));
          }

          callback.call(root, fault);
        } else {
          callback.call(null, fault);
        }
      } catch (Exception e) {
        e.printStackTrace();
        callback.call(null, AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null));
      }
    };
    cortex.get(path, params, cb);
  }

  /**
   * Links the logged-in account to the configured study through the research_auth route. On
   * success it records the group id returned by the server and returns the same Account object
   * that was current when the call started.
   */
  private void researchAuthentication(final ObjectOrFaultCallback<Account> callback) {

    final Account account = cortex.getCurrentUser();
    final String studyId = sessionInfo.getStudyId();

    // Requires a current account with an id and a configured study id; otherwise
    // kResearchAuthenticationError is reported without a request.
    if (account != null && account.getId().stringRepresentation() != null && studyId != null) {

      String path = cortexUtils.routeFromComponents("routes", "research_auth");

      JsonObject params = new JsonObject();
      params.addProperty("c_study", studyId);

      params.addProperty("account", account.getId().stringRepresentation());
      /** add public user only if it exists **/
      if (!getPublicUserToken().isEmpty()) {
        params.addProperty("c_public_user", getPublicUserToken());
      }

      ObjectFaultCallback<Response> cb = new ObjectFaultCallback<Response>() {
        @Override
        public void call(Response response, Fault fault) {
          if (fault != null) {
            callback.onFault(fault);
          } else {
            AxonUtils.getJSonObjectFromResponseBody(response, new JSonObjectParseResponseCallback() {
              @Override
              public void onFaultResult(Fault fault) {
                if (callback != null)
                  callback.onFault(fault);
              }

              @Override
              public void onObjectResult(JsonObject json) {

                // A JSON null c_group leaves the stored group id unchanged rather than clearing
                // it. A missing c_group gives null here, so the cast below yields null as well.
                JsonElement group = json.getAsJsonObject("data").get("c_group");
                JsonObject groupJson = (group instanceof JsonNull) ? null : (JsonObject) group;

                if (groupJson != null) {
                  sessionInfo.setCurrentGroupId(groupJson.get("_id").getAsString());
                }

                if (callback != null) {
                  // The account passed on is the one captured before the request, not a refreshed
                  // copy; logIn refreshes it afterwards.
                  callback.onObject(account);
                }
              }
            });
          }
        }
      };

      cortex.post(path, null, params, cb);
    } else {
      if (callback != null)
        callback.onFault(AxonUtils.createLegacyAxonFault("kResearchAuthenticationError", null));
    }
  }

  /**
   * The kStudySettedNotification notification is posted only for a non-null study, so clearing the
   * study is silent.
   */
  private void setUserStudy(Study study) {
    sessionInfo.setStudy(study);

    if (study != null) {
      NotificationCenter.defaultCenter().postNotification("kStudySettedNotification", null);
    }
  }

  public static MDAxon sharedInstance() {
    return KoinJavaComponent.<MDAxon>get(MDAxon.class);
  }

  /**
   * Starts the fit uploader only when an account is logged in and the client has an app API key;
   * otherwise assertDebugMode is called with a message and the uploader is not started.
   */
  private void startGoogleFitUploader() {
    if (cortex.getCurrentUser() == null) {
      AxonUtils.assertDebugMode("Do not configure sample uploader if there is no account associated");
      return;
    }

    if (cortex.getAppApiKey() == null) {
      AxonUtils.assertDebugMode("There is no App API Key in Cortex, did you initialize it?");
      return;
    }

    googleFitUploader.start();
  }

  /**
   * Studies without a localized error map leave the repository's current messages unchanged.
   */
  private void updateLocalizedErrorRepositoryWith(@NonNull final Study study) {
    Map<String, Map<String, String>> localizedErrorMap = study.getLocalizedErrorMap();
    if (localizedErrorMap != null)
      this.errorMessageRepository.updateLocalizedMap(study, localizedErrorMap);
  }

  /**
   * The study comes from one of three places: the cached session study, the public-information
   * download for anonymous users, or the c_studies object fetched with c_tasks included for
   * logged-in users.
   */
  @Override
  public void downloadStudyInformation(@NonNull final ObjectOrFaultCallback<Study> callback) {
    if (this.isStudyInformationDownloadInProgress.get()) {
      return;
    }

    if (this.cortex.getCurrentUser() == null) {
      // Anonymous users with a cached study get it back at once without a network call.
      if (getUserStudy() == null) {
        taskManager.downloadPublicInformation(new GroupTasksFlowRulesCallback() {
          @Override
          public void onFault(Fault fault) {
            callback.onFault(fault);
          }

          @Override
          public void onResult(List<Task> tasks, List<TaskAssignment> flowRules) {
            // The study is read from the session after the public download finishes. If the
            // session still has no study, the caller gets FAULT_EMPTY_OBJECT.
            final Study study = getUserStudy();
            if (study == null) {
              Fault fault = AxonUtils.createLegacyAxonFault("FAULT_EMPTY_OBJECT", null);
              callback.onFault(fault);
              return;
            }
            updateLocalizedErrorRepositoryWith(study);
            callback.onObject(study);
          }
        });
      } else {
        callback.onObject(getUserStudy());
      }
    } else {
      // The logged-in path always refetches, even when a study is cached, and includes the c_tasks
      // path in the response.
      APIParameters params = APIParameterFactory.parametersWithIncludePaths(null, "c_tasks");

      cortex.getObject("c_studies", new ObjectId(sessionInfo.getStudyId()), params, (instance, fault) -> {
        if (fault != null) {
          callback.onFault(fault);
        } else {
          if (instance != null) {
            Study study = objectFactory.createStudy(instance);
            setUserStudy(study);
            updateLocalizedErrorRepositoryWith(study);
          }
          // If the server returns no instance, the previously cached study, which may be null, is
          // passed on instead of a fault.
          callback.onObject(getUserStudy());
        }
      });
    }
  }

  @Override
  public AssetDownloader getAssetDownloader() {
    return assetDownloader;
  }

  @Override
  public void getConsentDocumentForTask(@NonNull ObjectId taskId, @NonNull final ObjectOrFaultCallback<SignedConsentInfo> callback) {

    // A null task id is reported as FAULT_INCOMPLETE_PARAMS rather than passed on to the request.
    if (taskId == null) {
      if (callback != null)
        callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_INCOMPLETE_PARAMS", null));
      return;
    }

    downloadConsentForTask(taskId, callback);
  }

  /**
   * Collects every signed consent for the cached study, reusing local files and downloading the
   * others, and calls onResult once after the last one is ready.
   */
  @Override
  public void getConsentDocumentsForCurrentStudy(@NonNull final ObjectsListOrFaultCallback<SignedConsentInfo> callback) {
    final Study study = getUserStudy();
    final ObjectId studyId = study == null ? null : study.getId();

    if (study == null) {
      callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_NO_STUDY", null), false);
      return;
    }

    requestConsentDocumentsUrlByFileForStudy(studyId, new ObjectOrFaultCallback<List<SignedConsentInfo.Builder>>() {
      @Override
      public void onFault(Fault fault) {
        callback.onFault(fault, false);
      }

      @Override
      public void onObject(List<SignedConsentInfo.Builder> consentInfoList) {

        // The counter and synchronized list are needed because downloads complete on separate
        // worker threads. For example, with three records, one cached and two downloaded, the
        // count goes 3 to 2 at once, and the last download to finish takes it to 0 and calls
        // onResult.
        final AtomicInteger consentsRequired = new AtomicInteger(consentInfoList.size());
        final List<SignedConsentInfo> signedConsents = Collections.synchronizedList(new ArrayList<SignedConsentInfo>());

        // An empty server list completes at once with an empty result instead of waiting on the
        // counter.
        if (consentInfoList.size() == 0)
          callback.onResult(Collections.<SignedConsentInfo>emptyList(), false);
        else {
          for (final SignedConsentInfo.Builder scBuilder : consentInfoList) {
            final String filename = scBuilder.getFilename();
            final String url = scBuilder.getUrl();

            // Files already present are counted down synchronously inside this loop, so if every
            // file is cached, onResult runs before this method returns.
            if (containsConsentFile(scBuilder.getFilename())) {
              scBuilder.setUri(getUriForConsentFile(scBuilder.getFilename()));
              signedConsents.add(scBuilder.build());
              if (consentsRequired.decrementAndGet() == 0) {
                callback.onResult(signedConsents, false);
              }
            } else {
              // Each download runs on its own thread, so the order of signedConsents follows
              // completion order, not server order.
              downloadConsentFromUrlToFile(url, filename, new ObjectOrFaultCallback<Uri>() {
                @Override
                public void onFault(Fault fault) {
                  // A failed download reports a fault and does not decrement the counter, so
                  // onResult is not reached for that batch. Each failure produces its own onFault
                  // call.
                  callback.onFault(fault, false);
                }

                @Override
                public void onObject(Uri fileUri) {
                  scBuilder.setUri(fileUri);
                  signedConsents.add(scBuilder.build());
                  if (consentsRequired.decrementAndGet() == 0) {
                    callback.onResult(signedConsents, false);
                  }
                }
              });
            }
          }
        }
      }
    });
  }

  @Override
  public ApiClient getCortex() {
    return cortex;
  }

  @Override
  public String getCurrentGroupId() {
    return sessionInfo.getCurrentGroupId();
  }

  /**
   * Returns null when the client has no Context; otherwise it delegates to the static variant,
   * which also creates the directory.
   */
  @Nullable
  @Override
  public String getGeneralOutputDirectory() {
    if (cortex.getContext() != null) {
      return getGeneralOutputDirectory(cortex.getContext());
    }
    return null;
  }

  @Nullable
  @Override
  public String getInvitationToken() {
    return sessionInfo.getInvitationToken();
  }

  /**
   * Looks up the fault's error code in the localized repository and falls back to the fault's own
   * reason and message text; returns null for a null fault or a fault without a code.
   */
  @Nullable
  @Override
  public String getLocalizedError(@Nullable Fault fault, @Nullable String locale) {
    String errCode = fault == null ? null : fault.getErrCode();

    if (errCode == null) {
      return null;
    }

    // A non-null locale changes the repository's locale for all later lookups, not just this one.
    if (locale != null) {
      errorMessageRepository.setLocale(locale);
    }

    // An empty localized string counts as missing and falls through to extractMessageFrom.
    String message = errorMessageRepository.getMessage(errCode);
    if (message != null && !message.isEmpty()) {
      return message;
    } else {
      return extractMessageFrom(fault);
    }
  }

  /**
   * Builds the per-user output folder under the general directory, named by the account id or, for
   * anonymous users, by the public user token. Returns null when neither id is available.
   */
  @Nullable
  @Override
  public String getOutputDirectoryForCurrentUser() {
    String publicUserId;

    if (cortex.getCurrentUser() != null) {
      publicUserId = cortex.getCurrentUser().getId().stringRepresentation();
    } else {
      publicUserId = getPublicUserToken();
    }

    if (publicUserId.isEmpty()) {
      return null;
    }

    return getGeneralOutputDirectory() + "/" + publicUserId;
  }

  @Nullable
  @Override
  public PublicUser getPublicUser() {
    return sessionInfo.getPublicUser();
  }

  @Override
  public String getPublicUserToken() {
    return sessionInfo.getPublicUserToken();
  }

  @Override
  public ResponseUploader getResponseUploader() {
    return responseUploader;
  }

  /**
   * A null task id or callback returns silently without any callback; a logged-out user gets
   * FAULT_NOT_LOGGED_IN.
   */
  @Override
  public void getTask(@NonNull ObjectId taskId, @NonNull final ObjectOrFaultCallback<Task> callback) {
    if (taskId == null || callback == null)
      return;

    Fault fault = getFaultIfUserIsNotLoggedIn();
    if (fault != null) {
      callback.onFault(fault);
      return;
    }

    JsonObject orderBody = new JsonObject();
    // The sort block sets c_order to 1 for the c_steps path, while c_steps and c_branches are
    // requested as includes on the task.
    orderBody.addProperty("c_order", 1);
    APIParameters parameters = APIParameterFactory.parametersWithParameters(APIParameterFactory.parametersWithIncludePaths(null, "c_steps", "c_branches"),
        APIParameterFactory.parametersWithSort(orderBody, "c_steps"));

    cortex.getObject("c_tasks", taskId, parameters, new ObjectFaultCallback<ObjectInstance>() {

      @Override
      public void call(ObjectInstance object, Fault fault) {
        if (fault == null)
          try {
            callback.onObject(objectFactory.createTask(object));
          } catch (InstanceObjectTypeNotFoundException e) {
            callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_OBJECT_CREATION_ERROR", null));
          }
        else
          callback.onFault(fault);
      }
    });
  }

  /**
   * Adapts the client's SuccessOrFaultCallback to the Axon callback type and runs session setup
   * before and after the caller's onSuccess.
   */
  @VisibleForTesting
  public SuccessOrFaultCallback getSuccessToFaultCallback(AxonConfig axonConfig, com.lorvirix.axon.callbacks.SuccessOrFaultCallback callback) {
    return new SuccessOrFaultCallback() {

      @Override
      public void onFault(@NotNull Fault fault) {
        callback.onFault(fault);
      }

      @Override
      public void onSuccess() {
        // The study id comes from the config after setupStudyId has had a chance to fill it from
        // the manifest.
        sessionInfo.setStudyId(axonConfig.getStudyId());
        sessionInfo.setStudy(null); /** Don't use old study info **/

        // The caller's onSuccess runs before the login and logout observers are registered, so a
        // login notification posted from inside onSuccess would not reach them.
        callback.onSuccess();

        if (NotificationCenter.defaultCenter() != null) {
          registerForAccountNotifications(NotificationCenter.defaultCenter());
        }

        // An anonymous session that restored a public user token announces the noAuthEntity to
        // publicUser transition at startup.
        if (cortex.getCurrentUser() == null && !getPublicUserToken().isEmpty()) {
          notifyAccountStatusChange("noAuthEntity", "publicUser");
        }
      }
    };
  }

  /**
   * Consent tasks open ConsentTaskActivity with the session's general output directory; every
   * other task type opens TaskActivity. Both receive the task after ResearchStack conversion.
   */
  @Override
  public Intent getTaskActivityIntent(@NonNull Context context, @NonNull Task axonTask) {
    return axonTask.getType() == TaskType.Consent ? ConsentTaskActivity.Companion.newIntent(context, researchStackConverter.convertLorvirixTaskToRSTask(axonTask), sessionInfo.getGeneralOutputDirectory())
        : TaskActivity.Companion.newIntent(context, researchStackConverter.convertLorvirixTaskToRSTask(axonTask));
  }

  /**
   * Builds the same intent as the two-argument overload and adds the previous TaskResult under the
   * TaskActivity.ExtraTaskResult key.
   */
  @Override
  public Intent getTaskActivityIntent(@NonNull Context context, @NonNull Task axonTask, @NonNull TaskResult taskResult) {
    final Intent taskActivityIntent = getTaskActivityIntent(context, axonTask);
    taskActivityIntent.putExtra("TaskActivity.ExtraTaskResult", taskResult);
    return taskActivityIntent;
  }

  @Override
  public UserTaskManager getTaskManager() {
    return taskManager;
  }

  @Override
  public Study getUserStudy() {
    return sessionInfo.getStudy();
  }

  /**
   * Runs setupStudyId before initializeCortex so the config's study id is in place before the
   * success callback reads it. initializeCortex runs even when setupStudyId has already reported a
   * fault.
   */
  @Override
  public void initialize(Application application, AxonConfig axonConfig, com.lorvirix.axon.callbacks.SuccessOrFaultCallback callback) {

    setupStudyId(application, axonConfig, callback);
    initializeCortex(axonConfig, getSuccessToFaultCallback(axonConfig, callback));
  }

  /**
   * Throws RuntimeException when no ApiClient was injected; otherwise it passes the client part of
   * the config to the client's own initialize.
   */
  @VisibleForTesting
  public void initializeCortex(AxonConfig axonConfig, SuccessOrFaultCallback successOrFaultCallback) {
    if (this.cortex == null) {
      throw new RuntimeException("Cortex should not be null.");
    }

    this.cortex.initialize(axonConfig.getCortexConfig(), successOrFaultCallback);
  }

  /**
   * Asks the server to remove the current account or public user from the cached study. On success
   * it cancels scheduled local notifications and stops the fit uploader before telling the caller.
   */
  @Override
  public void leaveStudy(final com.lorvirix.axon.callbacks.SuccessOrFaultCallback callback) {

    final com.lorvirix.axon.callbacks.SuccessOrFaultCallback leaveStudyHandler = new com.lorvirix.axon.callbacks.SuccessOrFaultCallback() {

      @Override
      public void onFault(Fault fault) {
        callback.onFault(fault);
      }

      @Override
      public void onSuccess() {
        // Local cleanup runs only after the server confirms, or directly when there is no
        // identity, so a server fault leaves notifications and uploads running.
        notificationManager.cancelCurrentScheduledLocalNotifications(cortex.getContext());
        googleFitUploader.stop();
        callback.onSuccess();
      }
    };

    String identifierKey, identifierValue;
    // The account id takes precedence over the public user token as the identity sent under the
    // account or c_public_user key.
    if (cortex.getCurrentUser() != null) {
      identifierKey = "account";
      identifierValue = cortex.getCurrentUser().getId().stringRepresentation();
    } else {
      // With no account and no public user token, nothing is sent and local cleanup plus onSuccess
      // happen at once, even if no study is cached.
      if (getPublicUserToken().isEmpty()) {
        leaveStudyHandler.onSuccess(); //If there is no account or public user continue with study leaving process
        return;
      } else {
        identifierKey = "c_public_user";
        identifierValue = getPublicUserToken();
      }
    }

    // An identity without a cached study is reported as ILLEGAL_PARAMETERS, because the request
    // needs the study id.
    if (getUserStudy() == null || identifierKey.isEmpty() || identifierValue.isEmpty()) {
      callback.onFault(AxonUtils.createLegacyAxonFault("ILLEGAL_PARAMETERS", null));
      return;
    }

    JsonObject params = new JsonObject();
    params.addProperty("c_study", getUserStudy().getId().stringRepresentation());
    params.addProperty(identifierKey, identifierValue);

    String routeName = cortexUtils.routeFromComponents("routes", "leave_study");
    cortex.post(routeName, null, params, new ObjectFaultCallback<Response>() {

      @Override
      public void call(Response object, Fault fault) {
        if (fault != null) {
          leaveStudyHandler.onFault(fault);
        } else {
          leaveStudyHandler.onSuccess();
        }
      }
    });
  }

  /**
   * Like the other list methods, this passes the server's hasMoreObjects flag through unchanged
   * and converts objects with processList.
   */
  @Override
  public void listGroups(APIParameters parameters, @NonNull final ObjectsListOrFaultCallback<Group> callback) {

    cortex.listObjects("c_groups", parameters, new ObjectsListCallback<ObjectInstance>() {

      @Override
      public void call(List<ObjectInstance> objectList, boolean hasMoreObjects, Fault fault) {
        if (fault != null) {
          callback.onFault(fault, hasMoreObjects);
        } else {
          processList(objectList, Group.class, hasMoreObjects, callback);
        }
      }
    });
  }

  @Override
  public void listSteps(APIParameters parameters, @NonNull final ObjectsListOrFaultCallback<Step> callback) {
    cortex.listObjects("c_steps", parameters, new ObjectsListCallback<ObjectInstance>() {

      @Override
      public void call(List<ObjectInstance> objectList, boolean hasMoreObjects, Fault fault) {
        if (fault != null) {
          callback.onFault(fault, hasMoreObjects);
        } else {
          processList(objectList, Step.class, hasMoreObjects, callback);
        }
      }
    });
  }

  @Override
  public void listStudies(APIParameters parameters, @NonNull final ObjectsListOrFaultCallback callback) {

    if (callback == null)
      return;

    cortex.listObjects("c_studies", parameters, (objectList, hasMoreObjects, fault) -> {
      if (fault != null) {
        callback.onFault(fault, hasMoreObjects);
      } else {
        processList(objectList, Study.class, hasMoreObjects, callback);
      }
    });
  }

  /**
   * A null callback returns silently, and a null study completes with onResult(null, false)
   * instead of a fault.
   */
  @Override
  public void listStudyTasks(@NonNull Study study, @NonNull final ObjectsListOrFaultCallback<Task> callback) {

    if (callback == null)
      return;

    if (study == null) {
      callback.onResult(null, false);
      return;
    }

    // The sort applies c_order set to 1 on the path built from c_task and c_steps, and c_steps and
    // c_branches are expanded.
    String sortPath = APIPathFactory.createPathWithComponents("c_task", "c_steps");
    JsonObject orderBlock = new JsonObject();
    orderBlock.addProperty("c_order", 1);
    APIParameters parameters = APIParameterFactory.parametersWithParameters(APIParameterFactory.parametersWithExpandPaths(null, "c_steps", "c_branches"),
        APIParameterFactory.parametersWithSort(orderBlock, sortPath));

    // Uses a route nested under the study id, c_studies/id/c_tasks, and parses the raw response
    // body instead of using listObjects.
    String query = cortexUtils.routeFromComponents("c_studies", study.getId().stringRepresentation(), "c_tasks");

    cortex.get(query, parameters, new ObjectFaultCallback<Response>() {

      @Override
      public void call(Response object, Fault fault) {
        if (fault != null) {
          callback.onFault(fault, false);
        } else {
          AxonUtils.getObjectInstanceListFromResponseBody(object, new ObjectInstanceListParseResponseCallback() {

            @Override
            public void onFaultResult(Fault fault) {
              callback.onFault(fault, false);
            }

            @Override
            public void onObjectResult(List<ObjectInstance> object, Boolean hasMoreObjects) {
              processList(object, Task.class, hasMoreObjects, new ObjectsListOrFaultCallback<Task>() {
                @Override
                public void onFault(Fault fault, boolean hasMoreObjects) {
                  callback.onFault(fault, hasMoreObjects);
                }

                @Override
                public void onResult(List<Task> result, boolean hasMoreObjects) {
                  callback.onResult(result, hasMoreObjects);

                }
              });
            }
          });
        }
      }
    });
  }

  @Override
  public void listTaskAssignment(APIParameters parameters, @NonNull final ObjectsListOrFaultCallback<TaskAssignment> callback) {

    cortex.listObjects("c_group_tasks", parameters, new ObjectsListCallback<ObjectInstance>() {

      @Override
      public void call(List<ObjectInstance> objectList, boolean hasMoreObjects, Fault fault) {
        if (fault != null) {
          callback.onFault(fault, hasMoreObjects);
        } else {
          processList(objectList, TaskAssignment.class, hasMoreObjects, callback);
        }
      }
    });
  }

  /**
   * Lists steps whose c_task equals the task's id by delegating to listSteps. The sort parameters
   * are built with null block and path.
   */
  @Override
  public void listTaskSteps(@NonNull Task task, ObjectsListOrFaultCallback<Step> callback) {

    JsonObject query = new JsonObject();
    query.addProperty("c_task", task.getId().stringRepresentation());

    APIParameters parametersWhere = APIParameterFactory.parametersWithWhere(query, null);
    APIParameters parameters = APIParameterFactory.parametersWithParameters(parametersWhere, APIParameterFactory.parametersWithSort(null, null));

    listSteps(parameters, callback);
  }

  @Override
  public void listTasks(@NonNull APIParameters parameters, @NonNull final ObjectsListOrFaultCallback<Task> callback) {

    if (callback == null)
      return;

    cortex.listObjects("c_tasks", parameters, new ObjectsListCallback<ObjectInstance>() {

      @Override
      public void call(List<ObjectInstance> objectList, boolean hasMoreObjects, Fault fault) {
        if (fault != null) {
          callback.onFault(fault, hasMoreObjects);
        } else {
          processList(objectList, Task.class, hasMoreObjects, callback);
        }
      }
    });
  }

  /**
   * Chains three calls: client login, research authentication for the configured study, then a
   * refresh of the account that includes c_public_users. The first fault at any stage ends the
   * chain.
   */
  @Override
  public void logIn(@NonNull String username, @NonNull String password, @Nullable String orgCode, @NonNull final ObjectOrFaultCallback<Account> callback) {

    // A missing callback is rejected up front through AxonAssert.existsOrThrow.
    AxonAssert.existsOrThrow(callback, "You must supply a callback");

    // The false argument is passed through to the client's login call as given.
    cortex.login(username, password, orgCode, false, (account, fault) -> {
      if (fault != null) {
        callback.onFault(fault);
      } else {
        researchAuthentication(new ObjectOrFaultCallback<Account>() {
          @Override
          public void onFault(Fault fault) {
            callback.onFault(fault);
          }

          @Override
          public void onObject(Account object) {
            // The account is re-synchronized with c_public_users included after authentication,
            // and that refreshed object is cast to Account for the caller.
            APIParameters includeParameters = APIParameterFactory.parametersWithIncludePaths(null, "c_public_users");
            cortex.synchronizeObject(object, includeParameters, (object1, fault1) -> {
              if (fault1 != null) {
                callback.onFault(fault1);
              } else {
                callback.onObject((Account) object1);
              }
            });
          }
        });
      }
    });
  }

  /**
   * Converts every ObjectInstance to typeClass through the factory in one call. Any creation
   * failure discards the whole list and reports FAULT_OBJECT_CREATION_ERROR, with hasMoreObjects
   * kept.
   */
  @Override
  public <Type> void processList(List<ObjectInstance> objectList, Class typeClass, boolean hasMoreObjects, ObjectsListOrFaultCallback<Type> callback) {
    try {
      List<Type> tasks = objectFactory.createInstances(typeClass, objectList);
      callback.onResult(tasks, hasMoreObjects);
    } catch (ObjectCreationException e) {
      Fault fault = AxonUtils.createLegacyAxonFault("FAULT_OBJECT_CREATION_ERROR", null);
      callback.onFault(fault, hasMoreObjects);
    }
  }

  /**
   * Uses the stored invitation token, which may be null, to read the study's c_requires_invite
   * flag from study_subject_information.
   */
  @Override
  public void requiresInvite(@NonNull final ObjectOrFaultCallback<Boolean> callback) {

    ObjectFaultCallback<JsonObject> cb = (jsonObject, fault) -> {
      if (fault != null) {
        callback.onFault(fault);
      } else {
        try {
          JsonObject json = jsonObject.getAsJsonObject("data");
          JsonObject studyObject = json.getAsJsonObject("c_study");

          // A study object without c_requires_invite counts as not requiring an invite.
          boolean requiresInvite = false;
          if (studyObject.has("c_requires_invite")) {
            requiresInvite = studyObject.get("c_requires_invite").getAsBoolean();
          }

          callback.onObject(requiresInvite);
        } catch (Exception e) {
          callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null));
          e.printStackTrace();
        }
      }
    };

    requestStudySubjectInfo(null, null, getInvitationToken(), cb);
  }

  /**
   * Posts the email to the resend_pin route; the response body is not read, and any non-fault
   * reply counts as success.
   */
  @Override
  public void resendVerificationPin(@NonNull String email, @NonNull final com.lorvirix.axon.callbacks.SuccessOrFaultCallback callback) {
    String route = cortexUtils.routeFromComponents("routes", "resend_pin");

    JsonObject params = new JsonObject();
    params.addProperty("c_email", email);

    cortex.post(route, null, params, (response, fault) -> {
      if (fault != null) {
        callback.onFault(fault);
      } else {
        callback.onSuccess();
      }
    });
  }

  @Override
  public void setInvitationToken(@NonNull String token) {
    this.sessionInfo.setInvitationToken(token);
  }

  /**
   * Applies the locale to ResearchStack, the error repository and the client, then has the date
   * formatter reload, so formats are rebuilt after the other components have the new locale.
   */
  @Override
  public void setPreferredLocale(@NonNull Context context, @NonNull String locale) {
    if (this.cortex == null) {
      throw new RuntimeException("Cortex should not be null.");
    }
    LocaleUtils.setPreferredLocale(context, locale);
    errorMessageRepository.setLocale(locale);
    cortex.setPreferredLocale(locale);
    dateTimeFormatFactory.reloadPreferredLocale();
  }

  /**
   * Stores the user and, when its id differs from the stored token ignoring case, updates the
   * token. A null user maps to an empty id.
   */
  @Override
  public void setPublicUser(PublicUser user) {
    sessionInfo.setPublicUser(user);
    // The previous token is read after the new user has been stored in the session.
    String prevPublicUserId = this.sessionInfo.getPublicUserToken();
    String publicUserId = user == null ? "" : user.getId().stringRepresentation();

    // The transition is labelled by emptiness. For example, a previous token of "" and a new id of
    // "abc" post noAuthEntity to publicUser, and a later null user posts publicUser to
    // noAuthEntity.
    if (prevPublicUserId != null && !prevPublicUserId.equalsIgnoreCase(publicUserId)) {
      sessionInfo.setPublicUserToken(publicUserId);
      // We report about public user changes only if user is not logged in
      if (cortex.getCurrentUser() == null)
        notifyAccountStatusChange(prevPublicUserId.isEmpty() ? "noAuthEntity" : "publicUser", publicUserId.isEmpty() ? "noAuthEntity" : "publicUser");
    }
  }

  /**
   * Only used when the config has no study id, which is then read from the "lorvirix.StudyId"
   * manifest meta-data. A missing key leaves the id null. NameNotFoundException reports a
   * LocalFault.
   */
  @VisibleForTesting
  public void setupStudyId(Application application, AxonConfig axonConfig, com.lorvirix.axon.callbacks.SuccessOrFaultCallback callback) {
    if (axonConfig.getStudyId() == null) {
      try {
        ApplicationInfo ai = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;
        axonConfig.setStudyId(bundle != null ? bundle.getString("lorvirix.StudyId") : null);
      } catch (PackageManager.NameNotFoundException e) {
        callback.onFault(LocalFault.createLocalFault("AxonInitialization", "Please configure the study id", null));
        return;
      }
    }
  }

  /**
   * Passes the six colour values straight to TaskActivity's theming for the given intent.
   */
  @Override
  public void themeTaskIntent(
      @NonNull Intent intent,
      int primary,
      int primaryDark,
      int accent,
      int primaryText,
      int secondaryText,
      int navigation) {
    TaskActivity.Companion.themeIntent(
        intent,
        primary, primaryDark, accent, primaryText, secondaryText, navigation
    );
  }

  /**
   * Posts the password to the password_strength route and reports valid, or not valid with the
   * server's warning and suggestions.
   */
  @Override
  public void validatePasswordStrength(@NonNull String password, @NonNull PasswordStrengthCallback callback) {
    // A leading "/" component is passed to routeFromComponents here, unlike the other routes in
    // this class.
    String path = cortexUtils.routeFromComponents("/", "routes", "password_strength");
    JsonObject params = new JsonObject();
    params.addProperty("password", password);

    cortex.post(path, null, params, new ObjectFaultCallback<Response>() {

      @Override
      public void call(Response object, Fault fault) {
        if (fault != null) {
          callback.onFault(fault);
        } else {
          AxonUtils.getObjectFromDataFieldInResponseBody(object, PasswordResponse.class, new ObjectOrFaultCallback<PasswordResponse>() {
            @Override
            public void onFault(Fault fault) {
              callback.onFault(fault);
            }

            @Override
            public void onObject(PasswordResponse passwordResponse) {
              if (passwordResponse.isValid) {
                callback.isValid();
              } else {
                String message = passwordResponse.feedback.warning;
                // When the server gives no warning text, the invalid_password string resource is
                // shown instead.
                message = message == null ? cortex.getContext().getResources().getString(R.string.invalid_password) : message;
                callback.isNotValid(message, passwordResponse.feedback.suggestions);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Empty or null arguments throw IllegalArgumentException at once instead of reaching the
   * callback.
   */
  @Override
  public void verifyInvitationPin(@NonNull String email, @NonNull String accessCode, @NonNull final com.lorvirix.axon.callbacks.SuccessOrFaultCallback callback) {

    if (email == null || email.isEmpty()) {
      throw new IllegalArgumentException("Email cannot be null or empty");
    }

    if (accessCode == null || accessCode.isEmpty()) {
      throw new IllegalArgumentException("Access code cannot be null or empty");
    }

    // Success only means the server accepted the email and code. A public user in the reply is
    // also stored through requestStudySubjectInfo.
    requestStudySubjectInfo(email, accessCode, null, (jsonObject, fault) -> {
      if (fault != null) {
        callback.onFault(fault);
      } else {
        callback.onSuccess();
      }
    });
  }

  /**
   * Validates the given token against the server without storing it; setInvitationToken is a
   * separate call.
   */
  @Override
  public void verifyToken(@NonNull String invitationToken, @NonNull final com.lorvirix.axon.callbacks.SuccessOrFaultCallback callback) {

    requestStudySubjectInfo(null, null, invitationToken, (jsonObject, fault) -> {
      if (fault != null) {
        callback.onFault(fault);
      } else {
        callback.onSuccess();
      }
    });
  }

  /**
   * Returns the axon folder under the app's internal files directory, or null for a null context.
   */
  @Nullable
  public static String getGeneralOutputDirectory(Context context) {

    if (context != null) {
      // mkdir creates only this last folder level; the path is returned whether or not creation
      // succeeded.
      String directory = context.getFilesDir().getPath() + "/axon";
      File dir = new File(directory);
      if (!dir.exists()) {
        dir.mkdir();
      }
      return directory;
    } else {
      return null;
    }
  }

  /**
   * Registered after initialization for the user-did-login notification. It announces the change
   * to account, clears the public user and starts the fit uploader.
   */
  public BroadcastReceiver handleUserDidLoginReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      // The previous state is taken from the public user token before setPublicUser(null) clears
      // it below.
      String oldAuthEntity = getPublicUserToken().isEmpty() ? "noAuthEntity" : "publicUser";

      notifyAccountStatusChange(oldAuthEntity, "account");
      // Clearing the public user after login means later account-state changes are labelled from
      // the account, not a leftover token.
      setPublicUser(null);

      startGoogleFitUploader();
    }
  };

  /**
   * On logout it announces the change from account to publicUser or noAuthEntity, depending on the
   * stored token, and stops the fit uploader.
   */
  public BroadcastReceiver handleUserDidLogoutReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      notifyAccountStatusChange("account", getPublicUserToken().isEmpty() ? "noAuthEntity" : "publicUser");

      googleFitUploader.stop();
    }
  };
}
