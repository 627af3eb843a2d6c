/*
 * Runs a MockWebServer for tests of the Cortex API client. A dispatcher looks each request up in a
 * shared route map and falls back to a 404 fault body, and every request is kept for later checks.
 * The constructor registers default routes for the org info, the schemas, an English bundle and
 * the org record, then starts the server and a global Koin context, so stop must run before
 * another TestServer is built. initialize drives ApiClient.initialize through await, which turns
 * the Robolectric main looper until the callback fires; requestsTo and bodyOf then let a test
 * inspect what the client sent.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvirix.cortex.api.ApiClient;
import com.lorvirix.cortex.callbacks.SuccessOrFaultCallback;
import com.lorvirix.cortex.di.CortexModuleKt;
import com.lorvirix.cortex.model.CortexConfig;
import com.lorvirix.cortex.model.Fault;

import org.jetbrains.annotations.NotNull;
import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.context.GlobalContextKt;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kotlin.Unit;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A stand-in server for the tests: answers "/test-org/v2/<route>" from {@link #routes} ("METHOD
 * route" keys, or the route alone for any method) and records every request. Starts Koin with
 * cortexModule on the Robolectric application.
 */
class TestServer {

    static final String ORG_ID = "5f0000000000000000000001";
    static final String CLIENT_KEY = "client-key-1";
    /**
     * Carries bundleVersion 1 and locale en, which match the bundles/en/1 route the constructor
     * registers.
     */
    static final String PUBLIC_INFO = "{\"_id\":\"" + ORG_ID + "\",\"object\":\"org\",\"name\":\"test-org\","
            + "\"bundleVersion\":\"1\",\"schemasETag\":\"e1\",\"locale\":\"en\"}";
    /**
     * Study schema with properties of type String, Boolean, Number, Date, a nested Document,
     * String[], Reference, File and Any; the schemas route serves it together with ACCOUNT_SCHEMA.
     */
    static final String STUDY_SCHEMA = "{\"name\":\"c_study\",\"label\":\"Study\",\"pluralName\":\"c_studies\",\"extensible\":true,"
            + "\"properties\":[{\"name\":\"c_name\",\"type\":\"String\"},{\"name\":\"c_enabled\",\"type\":\"Boolean\"},"
            + "{\"name\":\"c_count\",\"type\":\"Number\"},{\"name\":\"c_start\",\"type\":\"Date\",\"dateOnly\":false},"
            + "{\"name\":\"c_info\",\"type\":\"Document\",\"properties\":[{\"name\":\"_id\",\"type\":\"ObjectId\"},{\"name\":\"c_title\",\"type\":\"String\"}]},"
            + "{\"name\":\"c_tags\",\"type\":\"String[]\"},{\"name\":\"c_task\",\"type\":\"Reference\"},"
            + "{\"name\":\"c_logo\",\"type\":\"File\"},{\"name\":\"c_extra\",\"type\":\"Any\"}]}";
    static final String ACCOUNT_SCHEMA = "{\"name\":\"account\",\"pluralName\":\"accounts\",\"extensible\":true,"
            + "\"properties\":[{\"name\":\"email\",\"type\":\"String\"}]}";
    static final String ACCOUNT = "{\"_id\":\"5f00000000000000000000a1\",\"object\":\"account\","
            + "\"name\":{\"first\":\"Ann\",\"last\":\"Lee\"},\"email\":\"ann@example.com\"}";

    final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write list because the dispatcher adds to it from the server's threads while the
     * test thread reads it in requestsTo.
     */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Concurrent map so a test can add or replace routes while the server's threads are looking
     * them up.
     */
    final Map<String, Function<RecordedRequest, MockResponse>> routes = new ConcurrentHashMap<>();
    final String baseUrl;

    TestServer() throws IOException {
        // The empty route answers the bare prefix "/test-org/v2/" and also "/".
        routes.put("", r -> json(PUBLIC_INFO));
        routes.put("schemas", r -> json("{\"object\":\"list\",\"data\":[" + STUDY_SCHEMA + "," + ACCOUNT_SCHEMA + "],\"hasMore\":false}"));
        routes.put("bundles/en/1", r -> json("{\"version\":\"1\",\"locale\":\"en\",\"strings\":{}}"));
        routes.put("orgs/" + ORG_ID, r -> json(PUBLIC_INFO));
        server.setDispatcher(new Dispatcher() {
            @NotNull
            @Override
            public MockResponse dispatch(@NotNull RecordedRequest request) {
                requests.add(request);
                String path = request.getRequestUrl().encodedPath();
                // Paths under the org prefix lose the whole prefix and any other path loses only
                // its leading slash, so "/test-org/v2/schemas" and "/schemas" both give "schemas".
                String route = path.startsWith("/test-org/v2/") ? path.substring("/test-org/v2/".length()) : path.substring(1);
                // A method key such as "POST accounts" is tried first, and the bare route key only
                // when no method key matches.
                Function<RecordedRequest, MockResponse> answer = routes.get(request.getMethod() + " " + route);
                if (answer == null) {
                    answer = routes.get(route);
                }
                // An unmatched route gets a 404 whose fault message names the route, so a failing
                // test shows which path had no handler.
                return answer != null ? answer.apply(request) : json("{\"object\":\"fault\",\"name\":\"error\",\"code\":\"kNotFound\","
                        + "\"message\":\"no route " + route + "\"}", 404);
            }
        });
        server.start();
        String url = server.url("/").toString();
        // Drops the trailing slash, so a URL ending in ":41234/" is stored ending in ":41234".
        baseUrl = url.substring(0, url.length() - 1);
        // ApiClient.initialize starts SoLoader, which reads the app's native library folder.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "lib").getPath();
        // Koin holds a single global context, and a second start without stopKoin fails, which is
        // why stop must be called between servers.
        GlobalContextKt.startKoin(app -> {
            KoinExtKt.androidContext(app, RuntimeEnvironment.getApplication());
            app.modules(CortexModuleKt.getCortexModule());
            return Unit.INSTANCE;
        });
    }

    ApiClient apiClient() {
        // Resolved from the global Koin context on each call, so it works only between
        // construction and stop.
        return KoinJavaComponent.get(ApiClient.class);
    }

    void stop() throws IOException {
        GlobalContextKt.stopKoin();
        server.shutdown();
    }

    /** Runs ApiClient.initialize against this server and waits for it to succeed. */
    void initialize(boolean downloadContent) {
        // The org name matches the "/test-org/v2/" prefix that the dispatcher strips, so the
        // client's requests reach the registered routes.
        initialize(new CortexConfig.Builder().baseUrl(baseUrl).orgName("test-org").clientKey(CLIENT_KEY)
                .checkForContentDownload(downloadContent).build());
    }

    /** Runs ApiClient.initialize with the given config (e.g. the backend stand-in's) and waits for it to succeed. */
    void initialize(CortexConfig config) {
        // The callback passes null on success and the fault otherwise; await returns the first of
        // these.
        Fault fault = await(done -> apiClient().initialize(config, new SuccessOrFaultCallback() {
            @Override
            public void onSuccess() {
                done.accept(null);
            }

            @Override
            public void onFault(@NotNull Fault fault) {
                done.accept(fault);
            }
        }));
        // A returned fault fails the test here, and await itself throws if no callback arrives
        // within 15 seconds.
        assertNull(fault);
    }

    List<RecordedRequest> requestsTo(String method, String route) {
        // Compares the full encoded path including the org prefix, so requests that reached a
        // route without the prefix are not counted, and the method is compared case-sensitively,
        // as in "GET".
        return requests.stream()
                .filter(r -> r.getMethod().equals(method) && r.getRequestUrl().encodedPath().equals("/test-org/v2/" + route))
                .collect(Collectors.toList());
    }

    static JsonObject bodyOf(RecordedRequest request) {
        // Reads a clone of the body buffer so the recorded body stays unread for later calls;
        // throws if the body is not a JSON object.
        return JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject();
    }

    static MockResponse json(String body) {
        return json(body, 200);
    }

    static MockResponse json(String body, int code) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Starts an asynchronous call and waits for its callback, running the main looper meanwhile.
     */
    @SuppressWarnings("unchecked")
    static <T> T await(Consumer<Consumer<T>> start) {
        // A private sentinel separates "no callback yet" from a null result, which a successful
        // initialize reports.
        Object none = new Object();
        AtomicReference<Object> result = new AtomicReference<>(none);
        // compareAndSet keeps only the first value, so a later callback cannot overwrite it.
        start.accept(value -> result.compareAndSet(none, value));
        long deadline = System.currentTimeMillis() + 15_000;
        while (result.get() == none) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no callback");
            }
            // Runs the tasks posted to the paused Robolectric main looper, where main-thread
            // callbacks are delivered; the short sleep that follows gives background threads time
            // to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return (T) result.get();
    }
}
