package com.lorvirix.axon;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.axon.di.AxonModuleKt;
import com.lorvirix.axon.managers.response.ResponseUploader;
import com.lorvirix.axon.model.base.AxonNotification;
import com.lorvirix.axon.managers.task.FetchResponse;
import com.lorvirix.axon.managers.task.TasksResult;
import com.lorvirix.axon.model.AxonConfig;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.di.CortexModuleKt;
import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.Account;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.context.GlobalContextKt;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.ui.task.TaskActivity;
import org.researchstack.backbone.ui.task.TaskActivityModuleKt;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import stubserver.StudyServer;

/**
 * The SDK as the app gets it: Koin started with cortexModule, axonModule and the survey library's
 * module on the Robolectric application, pointed at the backend stand-in seeded from
 * stubs/server/seed.
 */
final class AxonTestBed {

    static final String STUDY = "5e0000000000000000000010";
    static final String EMAIL = "participant@example.com";
    static final String PASSWORD = "Password1!";
    static final String ELIGIBILITY_TASK = "5e0000000000000000000030";
    static final String CONSENT_TASK = "5e0000000000000000000031";
    static final String SURVEY_TASK = "5e0000000000000000000033";

    StudyServer server;
    final Application app = RuntimeEnvironment.getApplication();

    AxonTestBed() throws IOException {
        server = StudyServer.start(0, Paths.get("stubs/server/seed"));
        // ApiClient.initialize starts SoLoader, which reads the app's native library folder.
        app.getApplicationInfo().nativeLibraryDir = new File(app.getFilesDir().getParentFile(), "lib").getPath();
        GlobalContextKt.startKoin(koin -> {
            KoinExtKt.androidContext(koin, app);
            koin.modules(Arrays.asList(CortexModuleKt.getCortexModule(), AxonModuleKt.getAxonModule(),
                    TaskActivityModuleKt.getTaskActivityModule()));
            return Unit.INSTANCE;
        });
    }

    /** Stops the stand-in and starts a fresh one (from the seed) on the same port. */
    void restartServer(Runnable whileDown) throws IOException {
        int port = server.port();
        server.stop();
        whileDown.run();
        server = StudyServer.start(port, Paths.get("stubs/server/seed"));
    }

    void stop() {
        // LocalBroadcastManager outlives Koin: unregister this test's receivers (the uploader's too), so none hears the next test
        NotificationCenter center = NotificationCenter.defaultCenter();
        for (Object observer : new ArrayList<>(center.objectsHandlersMap.keySet())) {
            center.removeObserver(observer);
        }
        GlobalContextKt.stopKoin();
        server.stop();
    }

    Axon axon() {
        return (Axon) Axon.sharedInstance();
    }

    /** MDAxon.initialize with an AxonConfig of the stand-in's settings. */
    void initialize() {
        AxonConfig config = new AxonConfig.Builder().studyId(STUDY).baseUrl(server.baseUrl()).orgName(server.orgName())
                .clientKey(server.clientKey()).build();
        Fault fault = await(done -> axon().initialize(app, config, callback(done)));
        assertNull(fault == null ? null : fault.getCode() + ": " + fault.getMessage(), fault);
    }

    Account logIn(String email, String password) {
        Object result = await(done -> axon().logIn(email, password, null, objectOrFault(done)));
        if (result instanceof Fault) {
            throw new AssertionError("login fault " + ((Fault) result).getCode());
        }
        return (Account) result;
    }

    /** Initialized and logged in as the seeded participant. */
    void loggedIn() {
        initialize();
        logIn(EMAIL, PASSWORD);
    }

    /** Initialized as an anonymous public user of the study (requiresInvite creates one). */
    void anonymous() {
        initialize();
        Object requires = await(done -> axon().requiresInvite(objectOrFault(done)));
        if (!Boolean.FALSE.equals(requires)) {
            throw new AssertionError("requiresInvite gave " + requires);
        }
    }

    /** UserTaskManager.fetchTasks, run off the main thread while the main looper is idled. */
    TasksResult fetchTasks() {
        FetchResponse<TasksResult, Fault> response = await(done -> new Thread(() -> {
            try {
                done.accept(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, continuation) -> axon().getTaskManager().fetchTasks(continuation)));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }).start());
        assertNull(response.getFault());
        return response.getData();
    }

    static Task find(List<Task> tasks, String id) {
        for (Task task : tasks) {
            if (task.getId().stringRepresentation().equals(id)) {
                return task;
            }
        }
        throw new AssertionError("no task " + id + " in " + tasks.size() + " tasks");
    }

    /**
     * Takes the eligibility task in TaskActivity as the SDK's intent starts it: Next on the
     * instruction, Yes or No on the age question, Next, Done; returns the activity's TaskResult.
     */
    TaskResult takeEligibility(Task task, boolean adult) {
        Intent intent = axon().getTaskActivityIntent(app, task);
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        next(activity.getCurrentView());
        activity.getCurrentView().findViewById(adult ? R.id.answer_yes : R.id.answer_no).performClick();
        next(activity.getCurrentView());
        next(activity.getCurrentView());
        ShadowActivity shadow = shadowOf(activity);
        if (!activity.isFinishing() || shadow.getResultCode() != Activity.RESULT_OK) {
            throw new AssertionError("the task did not finish");
        }
        return (TaskResult) shadow.getResultIntent().getSerializableExtra(TaskActivity.EXTRA_TASK_RESULT);
    }

    /** ResponseUploader.sendResponse; waits for the completed notice (null) or the failed one (its fault, described). */
    String upload(Task task, TaskResult result) {
        return uploadNotice(() -> axon().getResponseUploader().sendResponse(task, result));
    }

    /** Runs an action that sends a response; waits for the uploader's completed (null) or failed notice. */
    String uploadNotice(Runnable action) {
        return await(done -> {
            axon().getResponseUploader().addObserverToAllNotifications(this, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ResponseUploader.NotificationCompletedSendResponseToTask.equals(intent.getAction())) {
                        done.accept(null);
                    } else if (ResponseUploader.NotificationFailedToSendResponseToTask.equals(intent.getAction())) {
                        Fault fault = ((AxonNotification) intent.getSerializableExtra("object")).getFault();
                        done.accept("failed: " + (fault == null ? null : fault.getCode() + " " + fault.getMessage()));
                    }
                }
            });
            action.run();
        });
    }

    /** The stand-in's stored objects of a type (read from its store: it does not render non-file c_value answers). */
    @SuppressWarnings("unchecked")
    List<JsonObject> stored(String type) {
        try {
            Field field = StudyServer.class.getDeclaredField("store");
            field.setAccessible(true);
            Object store = field.get(server);
            Method all = store.getClass().getDeclaredMethod("all", String.class);
            all.setAccessible(true);
            synchronized (server) {
                return new ArrayList<>((Collection<JsonObject>) all.invoke(store, type));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A stored reference: an id, or an object with _id. */
    static String idOf(JsonElement e) {
        return e == null ? null : e.isJsonObject() ? e.getAsJsonObject().get("_id").getAsString() : e.getAsString();
    }

    static SuccessOrFaultCallback callback(Consumer<Fault> done) {
        return new SuccessOrFaultCallback() {
            @Override
            public void onSuccess() {
                done.accept(null);
            }

            @Override
            public void onFault(Fault fault) {
                done.accept(fault);
            }
        };
    }

    /** Passes the object, or the fault, to done. */
    static <T> ObjectOrFaultCallback<T> objectOrFault(Consumer<Object> done) {
        return new ObjectOrFaultCallback<T>() {
            @Override
            public void onObject(T object) {
                done.accept(object);
            }

            @Override
            public void onFault(Fault fault) {
                done.accept(fault);
            }
        };
    }

    /** Clicks the positive (Next/Done) button of the first SubmitBar in the view tree. */
    static void next(View root) {
        SubmitBar bar = find(root, SubmitBar.class);
        if (bar == null) {
            throw new AssertionError("no submit bar");
        }
        bar.getPositiveActionView().performClick();
        idle();
    }

    static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an asynchronous call and waits (at most 10 s) for its callback, idling the main looper. */
    @SuppressWarnings("unchecked")
    static <T> T await(Consumer<Consumer<T>> start) {
        Object none = new Object();
        AtomicReference<Object> result = new AtomicReference<>(none);
        start.accept(value -> result.compareAndSet(none, value));
        long deadline = System.currentTimeMillis() + 10_000;
        while (result.get() == none) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no callback");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return (T) result.get();
    }
}
