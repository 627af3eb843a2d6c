/*
 * Exercises ApiClient over real HTTP in two ways. Most tests use TestServer, whose routes map keys
 * of "METHOD path" or a bare path to responses, and then read back the recorded requests to check
 * headers, query parameters and JSON bodies. Tests that need the server to remember effects, such
 * as registrations, invitations, deletes or org changes, start a StudyServer seeded from
 * stubs/server/seed and point the client at it. Every asynchronous callback is turned into a
 * return value by TestServer.await, and tearDown stops whichever servers a test started.
 */
package com.lorvirix.cortex;

import static com.lorvirix.cortex.TestServer.ACCOUNT;
import static com.lorvirix.cortex.TestServer.CLIENT_KEY;
import static com.lorvirix.cortex.TestServer.ORG_ID;
import static com.lorvirix.cortex.TestServer.await;
import static com.lorvirix.cortex.TestServer.bodyOf;
import static com.lorvirix.cortex.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.APIParameterFactory;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.api.ApiClient;
import com.lorvirix.cortex.api.helpers.Body;
import com.lorvirix.cortex.api.helpers.FastBodyProperty;
import com.lorvirix.cortex.api.helpers.FileBodyProperty;
import com.lorvirix.cortex.callbacks.FaultCallback;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.model.ACLLevel;
import com.lorvirix.cortex.model.AccountInfo;
import com.lorvirix.cortex.model.ConnectionState;
import com.lorvirix.cortex.model.CortexConfig;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.Gender;
import com.lorvirix.cortex.model.SessionInfo;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.Connection;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.Org;
import com.lorvirix.cortex.model.contextobjects.SchemaManager;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.notifications.Notification;
import com.lorvirix.cortex.notifications.NotificationType;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import android.app.Application;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import stubserver.StudyServer;

/**
 * The cortex jobs through ApiClient, with the classes as cortexModule joins them, against a
 * stand-in server: the requests' form against MockWebServer, the calls' effects against the
 * backend stand-in (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // Koin is started with cortexModule alone, not the app's modules
public class CortexApiTest {

    /**
     * Built in the constructor, and JUnit makes a new instance for each test, so every test gets
     * its own TestServer.
     */
    private final TestServer test;
    /**
     * Only initializeWithStandIn sets this; it stays null otherwise, which is why tearDown checks
     * it.
     */
    private StudyServer standIn;

    public CortexApiTest() throws Exception {
        test = new TestServer();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping both servers after each test frees their ports and threads for the next one.
        test.stop();
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** ApiClient initialized against the backend stand-in, seeded from stubs/server/seed. */
    private ApiClient initializeWithStandIn() throws IOException {
        // Port 0 takes any free port, so the client is configured from the started server's
        // baseUrl, orgName and clientKey, not from fixed values.
        standIn = StudyServer.start(0, Paths.get("stubs/server/seed"));
        test.initialize(new CortexConfig.Builder().baseUrl(standIn.baseUrl()).orgName(standIn.orgName())
                .clientKey(standIn.clientKey()).checkForContentDownload(true).build());
        return test.apiClient();
    }

    private Account logIn(String email, String password) {
        // Only the value is handed back; the fault is ignored. The cast picks the callback type
        // for the lambda.
        return await(done -> test.apiClient().login(email, password, null, false,
                (ObjectFaultCallback<Account>) (value, fault) -> done.accept(value)));
    }

    private List<Notification> notifications() {
        // Returns the first page only; the hasMore flag and any fault are ignored.
        return await(done -> test.apiClient().listNotifications(new APIParameters(), (list, more, fault) -> done.accept(list)));
    }

    /** A c_events instance created under the logged-in participant's account. */
    private ObjectInstance followUpCallOfTheParticipant(ApiClient api) {
        // Logs in as the participant account the seed is expected to hold, and passes that Account
        // to createListObject with the c_title field.
        Account pat = logIn("participant@example.com", "Password1!");
        return await(done -> api.createListObject("c_events", Collections.singletonMap("c_title", "Follow-up call"), pat,
                (value, f) -> done.accept(value)));
    }

    /**
     * One listObjects result: the parsed instances and the server's hasMore flag.
     */
    private static final class Page {
        final List<ObjectInstance> list;
        final boolean more;

        Page(List<ObjectInstance> list, boolean more) {
            this.list = list;
            this.more = more;
        }
    }

    /**
     * Fails the test on any fault before returning the page.
     */
    private Page list(APIParameters parameters) {
        return await(done -> test.apiClient().listObjects("c_studies", parameters, (list, more, fault) -> {
            assertNull(fault);
            done.accept(new Page(list, more));
        }));
    }

    /**
     * Returns the fault the callback reports; the tests read null as success. done::accept adapts
     * await's consumer to FaultCallback.
     */
    private static Fault faultOf(Consumer<FaultCallback> call) {
        return await(done -> call.accept(done::accept));
    }

    @Test
    public void initializeReadsThePublicOrgInfoThenBundleAndSchemas() {
        // The org id, bundle version and schemas ETag asserted below come from the responses
        // TestServer gives for the public org info, the bundle and the schemas.
        test.initialize(true);

        SessionInfo sessionInfo = KoinJavaComponent.get(SessionInfo.class);
        assertEquals(new ObjectId(ORG_ID), sessionInfo.getOrgId());
        assertEquals("1", sessionInfo.getBundleVersion());
        assertEquals("e1", sessionInfo.getSchemasETag());
        // The org info request is a GET on the root path and must carry the client key header.
        assertEquals(CLIENT_KEY, test.requestsTo("GET", "").get(0).getHeader("Lorvirix-Client-Key"));
        assertEquals(1, test.requestsTo("GET", "bundles/en/1").size());
        // The schema for the singular c_study gives c_studies as the name used in API paths.
        assertEquals("c_studies", KoinJavaComponent.get(SchemaManager.class).getDefinition("c_study").pluralNameForAPICalls());
    }

    @Test
    public void loginKeepsTheSessionCookieAndCsrfTokenForLaterCalls() {
        // The login response sets a session cookie and a CSRF header, which the client must send
        // back on later calls.
        test.routes.put("POST accounts/login", r -> json(ACCOUNT)
                .addHeader("Set-Cookie", "sid=s3cr3t; Path=/").addHeader("Lorvirix-Csrf-Token", "csrf-1"));
        test.routes.put("accounts/me", r -> json(ACCOUNT));
        test.routes.put("routes/ping", r -> json("{\"object\":\"result\",\"data\":true}"));
        test.initialize(false);

        // The true passed here shows up as location.singleUse in the login body.
        Account account = await(done -> test.apiClient().login("ann@example.com", "pw", null, true,
                (ObjectFaultCallback<Account>) (value, fault) -> done.accept(value)));
        assertEquals("ann@example.com", account.getEmail());
        assertEquals("Ann Lee", account.fullName());
        JsonObject login = bodyOf(test.requestsTo("POST", "accounts/login").get(0));
        assertEquals("pw", login.get("password").getAsString());
        assertTrue(login.getAsJsonObject("location").get("singleUse").getAsBoolean());

        Account me = await(done -> test.apiClient().currentAccount((value, fault) -> done.accept(value)));
        // currentAccount, read from accounts/me, must equal the account returned by login.
        assertEquals(account, me);
        Response ping = await(done -> test.apiClient().get("routes/ping", null, (value, fault) -> done.accept(value)));
        assertEquals(200, ping.code());
        // Both later GETs, to an account route and a custom route, carry the saved cookie and CSRF
        // token.
        for (String route : Arrays.asList("accounts/me", "routes/ping")) {
            RecordedRequest later = test.requestsTo("GET", route).get(0);
            assertEquals("sid=s3cr3t", later.getHeader("Cookie"));
            assertEquals("csrf-1", later.getHeader("Lorvirix-Csrf-Token"));
        }
    }

    @Test
    public void listObjectsParsesPagesIntoTypedInstances() throws Exception {
        // One study JSON covers each value kind read below: string, boolean, number, date, nested
        // document, array, reference, file and plain object.
        String study = "{\"_id\":\"5f00000000000000000000b1\",\"object\":\"c_study\",\"created\":\"2024-05-01T12:00:00.000Z\","
                + "\"c_name\":\"Sleep\",\"c_enabled\":true,\"c_count\":3,\"c_start\":\"2024-05-02T08:30:00.000Z\","
                + "\"c_info\":{\"_id\":\"5f00000000000000000000d1\",\"c_title\":\"About\"},\"c_tags\":[\"a\",\"b\"],"
                + "\"c_task\":{\"_id\":\"5f00000000000000000000c1\",\"object\":\"c_task\",\"path\":\"/c_tasks/5f00000000000000000000c1\"},"
                + "\"c_logo\":{\"path\":\"/c_studies/5f00000000000000000000b1/c_logo\",\"name\":\"content\",\"filename\":\"logo.png\",\"state\":2},"
                + "\"c_extra\":{\"k\":\"v\"}}";
        // The route pages by the skip parameter: without it two studies and hasMore true, with it
        // one study and hasMore false.
        test.routes.put("GET c_studies", r -> r.getRequestUrl().queryParameter("skip") == null
                ? json("{\"object\":\"list\",\"data\":[" + study + "," + study + "],\"hasMore\":true}")
                : json("{\"object\":\"list\",\"data\":[" + study + "],\"hasMore\":false}"));
        test.initialize(true);

        JsonObject where = new JsonObject();
        where.addProperty("c_enabled", true);
        // Custom and where parameters are merged into one set; the where object reaches the query
        // as compact JSON.
        Page first = list(APIParameterFactory.parametersWithParameters(
                APIParameterFactory.parametersWithCustomParameters("limit", "2"),
                APIParameterFactory.parametersWithWhere(where, null)));
        assertEquals(2, first.list.size());
        assertTrue(first.more);
        HttpUrl url = test.requestsTo("GET", "c_studies").get(0).getRequestUrl();
        assertEquals("2", url.queryParameter("limit"));
        assertEquals("{\"c_enabled\":true}", url.queryParameter("where"));

        // skip=2 takes the route's second branch, giving the last page.
        Page next = list(APIParameterFactory.parametersWithCustomParameters("skip", "2"));
        assertEquals(1, next.list.size());
        assertFalse(next.more);

        ObjectInstance instance = next.list.get(0);
        // The expected date is parsed with the same CortexParser, so both sides come from one
        // parsing.
        CortexParser parser = KoinJavaComponent.get(CortexParser.class);
        assertEquals("Sleep", instance.stringValueWithPropertyName("c_name"));
        assertTrue(instance.booleanValueWithPropertyName("c_enabled"));
        assertEquals(3, instance.numberValueWithPropertyName("c_count").intValue());
        assertEquals(parser.dateFromString("2024-05-02T08:30:00.000Z"), instance.dateValueWithPropertyName("c_start", parser));
        // A dotted path reaches into the nested c_info document.
        assertEquals("About", instance.valueForPropertyAtPath("c_info.c_title"));
        assertEquals(Arrays.asList("a", "b"), instance.arrayValueForPropertyWithName("c_tags"));
        assertEquals(new ObjectId("5f00000000000000000000c1"), instance.referenceValueWithPropertyName("c_task").getId());
        // The file value is read by its facet name, here content.
        assertEquals("logo.png", instance.fileValueWithPropertyName("c_logo").getFacet("content").getFilename());
        assertEquals("v", ((JsonObject) instance.anyValueWithPropertyName("c_extra")).get("k").getAsString());
    }

    @Test
    public void aFaultBodyBecomesAFaultWithItsCode() {
        // A 404 fault body with a nested fault becomes a Fault carrying both its code and a
        // subfault.
        test.routes.put("GET c_studies/5f00000000000000000000ff", r -> json("{\"object\":\"fault\",\"name\":\"error\","
                + "\"code\":\"kNotFound\",\"message\":\"Not found\",\"faults\":[{\"object\":\"fault\",\"name\":\"error\","
                + "\"code\":\"kInvalidArgument\",\"message\":\"bad id\"}]}", 404));
        // A custom route's 403 fault body is turned into a Fault the same way.
        test.routes.put("routes/secret", r -> json("{\"object\":\"fault\",\"name\":\"error\",\"code\":\"kAccessDenied\","
                + "\"message\":\"Access denied\"}", 403));
        test.initialize(false);

        Fault fault = await(done -> test.apiClient().getObject("c_studies", new ObjectId("5f00000000000000000000ff"),
                new APIParameters(), (value, f) -> done.accept(f)));
        assertEquals("kNotFound", fault.getCode());
        assertEquals("kInvalidArgument", fault.getSubfaults().get(0).getCode());

        Fault routeFault = await(done -> test.apiClient().get("routes/secret", null, (value, f) -> done.accept(f)));
        assertEquals("kAccessDenied", routeFault.getCode());
    }

    @Test
    public void registerAndPasswordResetSendWhatTheServerNeeds() {
        test.routes.put("POST accounts/register", r -> json(ACCOUNT));
        test.routes.put("POST accounts/request-password-reset", r -> json("{\"object\":\"result\",\"data\":true}"));
        test.routes.put("POST accounts/reset-password", r -> json("{\"object\":\"result\",\"data\":true}"));
        test.initialize(false);

        // Gender.Female must be sent as the lowercase string female.
        AccountInfo info = new AccountInfo("Ann", "Lee", "ann@example.com", "pw", "+15550100", Gender.Female, "1990-01-31");
        JsonObject custom = new JsonObject();
        custom.addProperty("c_study", "5f00000000000000000000b1");
        // A 4 by 4 bitmap is enough to give the registration a picture.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Account account = await(done -> test.apiClient().registerAccount(info, picture, custom, (value, f) -> done.accept(value)));
        assertEquals("ann@example.com", account.getEmail());
        JsonObject register = bodyOf(test.requestsTo("POST", "accounts/register").get(0));
        assertEquals("Ann", register.getAsJsonObject("name").get("first").getAsString());
        assertEquals("Lee", register.getAsJsonObject("name").get("last").getAsString());
        assertEquals("ann@example.com", register.get("email").getAsString());
        assertEquals("pw", register.get("password").getAsString());
        assertEquals("female", register.get("gender").getAsString());
        assertEquals("1990-01-31", register.get("dob").getAsString());
        // The register body names the picture by file name, image.jpg, under image.content.
        assertEquals("image.jpg", register.getAsJsonObject("image").get("content").getAsString());
        // Custom properties are merged into the top level of the register body.
        assertEquals("5f00000000000000000000b1", register.get("c_study").getAsString());
        // A location name is sent even though the test gives no location.
        assertNotNull(register.getAsJsonObject("location").get("locationName"));

        // A null fault means the request succeeded; its body must carry the email.
        assertNull(faultOf(callback -> test.apiClient().requestPasswordReset("ann@example.com", callback)));
        assertEquals("ann@example.com", bodyOf(test.requestsTo("POST", "accounts/request-password-reset").get(0)).get("email").getAsString());
        // The reset body carries the token and the new password under their own keys.
        assertNull(faultOf(callback -> test.apiClient().resetPassword("reset-token", "new-pw", callback)));
        JsonObject reset = bodyOf(test.requestsTo("POST", "accounts/reset-password").get(0));
        assertEquals("reset-token", reset.get("token").getAsString());
        assertEquals("new-pw", reset.get("password").getAsString());
    }

    @Test
    public void aFileAttachmentIsUploadedToItsUploadSlot() throws Exception {
        // The upload slot points back at the same MockWebServer, so the upload is recorded with
        // the other requests.
        String uploadUrl = test.server.url("/upload/slot-1").toString();
        // The create response announces an upload slot for the c_logo content facet, with its
        // method and form fields.
        test.routes.put("POST c_studies", r -> json("{\"_id\":\"5f00000000000000000000b2\",\"object\":\"c_study\",\"c_name\":\"New\","
                + "\"c_logo\":{\"path\":\"/c_studies/5f00000000000000000000b2/c_logo\",\"uploads\":[{\"name\":\"content\","
                + "\"filename\":\"logo.png\",\"uploadUrl\":\"" + uploadUrl + "\",\"uploadMethod\":\"POST\",\"state\":0,"
                + "\"fields\":[{\"key\":\"content-type\",\"value\":\"image/png\"},{\"key\":\"key\",\"value\":\"slot-key\"}]}]}}"));
        test.routes.put("upload/slot-1", r -> new MockResponse().setResponseCode(201));
        test.initialize(true);

        JsonObject fields = new JsonObject();
        fields.addProperty("c_name", "New");
        Body body = new Body();
        body.addProperty(new FastBodyProperty(fields));
        // The file property names the property, the facet, the file name and the content to
        // upload.
        body.addProperty(new FileBodyProperty("c_logo", "content", "logo.png", "PNG-BYTES"));
        ObjectInstance created = await(done -> test.apiClient().createObject("c_studies", body, (value, f) -> done.accept(value)));
        assertEquals("New", created.stringValueWithPropertyName("c_name"));
        // The create body holds only the file name under c_logo.content; the bytes go in a
        // separate upload.
        assertEquals("logo.png", bodyOf(test.requestsTo("POST", "c_studies").get(0)).getAsJsonObject("c_logo").get("content").getAsString());

        // The upload runs on its own after createObject reports, so a thread polls the recorded
        // requests every 10 ms for up to 10 seconds and hands the first upload to await.
        RecordedRequest upload = await(done -> new Thread(() -> {
            long deadline = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < deadline) {
                for (RecordedRequest request : test.requests) {
                    if (request.getPath().equals("/upload/slot-1")) {
                        done.accept(request);
                        return;
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends polling without handing over a request.
                    return;
                }
            }
        }).start());
        assertEquals("POST", upload.getMethod());
        String multipart = upload.getBody().readUtf8();
        // The multipart body carries the slot's form field value, the file name and the file
        // content.
        assertTrue(multipart.contains("slot-key"));
        assertTrue(multipart.contains("filename=\"logo.png\""));
        assertTrue(multipart.contains("PNG-BYTES"));
    }

    @Test
    public void aConnectionInvitationReachesItsTargetWhoAcceptsItThenRemovesIt() throws Exception {
        ApiClient api = initializeWithStandIn();
        AccountInfo sam = new AccountInfo("Sam", "Lee", "sam@example.com", "Password2!", "+15550101", Gender.Male, "1985-02-03");
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Registering the invitee, with no custom properties, must return an account.
        assertNotNull(await(done -> api.registerAccount(sam, picture, new JsonObject(), (value, f) -> done.accept(value))));
        Account pat = logIn("participant@example.com", "Password1!");
        // The participant invites by email in the accounts context under its own id, then logs out
        // so the invitee can log in.
        assertNull(faultOf(callback -> api.inviteByEmail("sam@example.com", "Sam", "Lee", "accounts", pat.getId(), ACLLevel.Connected, callback)));
        assertNull(faultOf(api::logout));
        logIn("sam@example.com", "Password2!");

        // The invitee sees exactly one notification, of the Connection type.
        List<Notification> notifications = notifications();
        assertEquals(1, notifications.size());
        assertEquals(NotificationType.Connection, notifications.get(0).getTypeEnumerated());
        JsonObject pending = new JsonObject();
        // The where filter keeps only connections whose state is Pending, sent as its number.
        pending.addProperty("state", ConnectionState.Pending.numVal);
        List<Connection> invitations = await(done -> api.listConnections(APIParameterFactory.parametersWithWhere(pending, null),
                (list, more, f) -> done.accept(list)));
        assertEquals(1, invitations.size());
        Connection invitation = invitations.get(0);
        // The invitation's context is the inviter's account, the notification points at the
        // invitation, and its target is the logged-in user.
        assertEquals(pat.getId(), invitation.getContext().getId());
        assertEquals(invitation.getId(), notifications.get(0).getContext().getId());
        assertTrue(invitation.getTarget().isTargetingCurrentUser());

        // Accepting by the invitation's token makes the connection Active.
        assertNull(faultOf(callback -> api.acceptConnection(invitation.getToken(), callback)));
        Connection accepted = await(done -> api.getConnectionById(invitation.getId(), new APIParameters(), (value, f) -> done.accept(value)));
        assertEquals(ConnectionState.Active, accepted.getState());
        // Clearing the Connection notifications for this connection leaves the list empty.
        assertNull(faultOf(callback -> api.clearNotifications(NotificationType.Connection, "connections", invitation.getId(), callback)));
        assertEquals(Collections.emptyList(), notifications());

        // Once removed, reading the connection by id gives a kNotFound fault.
        assertNull(faultOf(callback -> api.removeConnection(invitation.getId(), callback)));
        Fault removed = await(done -> api.getConnectionById(invitation.getId(), new APIParameters(), (value, f) -> done.accept(f)));
        assertEquals("kNotFound", removed.getCode());
    }

    @Test
    public void aTeamInvitationIsPostedToItsContextAndAConnectionListThatCannotBeSentIsAFault() throws Exception {
        String study = "5f00000000000000000000b2";
        // An empty JSON object is enough for the post to count as success.
        test.routes.put("POST c_studies/" + study + "/connections", r -> json("{}"));
        test.initialize(false);
        ObjectId team = new ObjectId("5f00000000000000000000c3");
        assertNull(faultOf(callback -> test.apiClient().inviteByTeamId(team, "c_studies", new ObjectId(study), ACLLevel.Connected,
                Collections.emptyList(), null, callback)));
        // The invitation is posted to the study's connections path, with the team as its first
        // target.
        JsonObject target = bodyOf(test.requestsTo("POST", "c_studies/" + study + "/connections").get(0)).getAsJsonArray("targets").get(0).getAsJsonObject();
        assertEquals("team", target.get("object").getAsString());
        assertEquals(team.stringRepresentation(), target.get("_id").getAsString());

        // After the server shuts down the request cannot be sent, and listConnections must report
        // a fault.
        test.server.shutdown();
        Fault fault = await(done -> test.apiClient().listConnections("c_studies", new ObjectId(study), new APIParameters(), (value, f) -> done.accept(f)));
        assertNotNull(fault);
    }

    @Test
    public void aListObjectCreatedUnderTheAccountIsGoneAfterADeleteWithoutBody() throws Exception {
        ApiClient api = initializeWithStandIn();
        ObjectInstance event = followUpCallOfTheParticipant(api);
        assertEquals("Follow-up call", event.stringValueWithPropertyName("c_title"));

        String path = "c_events/" + event.getId().stringRepresentation();
        // A delete with a null body must return 200.
        Response deleted = await(done -> api.delete(path, null, (value, f) -> done.accept(value)));
        assertEquals(200, deleted.code());
        Fault gone = await(done -> api.getObject("c_events", event.getId(), new APIParameters(), (value, f) -> done.accept(f)));
        // Reading the deleted event afterwards gives a kNotFound fault.
        assertEquals("kNotFound", gone.getCode());
    }

    @Test
    public void updateOrgChangesTheOrgThatIsReadNext() throws Exception {
        ApiClient api = initializeWithStandIn();
        logIn("participant@example.com", "Password1!");
        // The org id comes from SessionInfo, filled during initialization.
        ObjectId orgId = KoinJavaComponent.get(SessionInfo.class).getOrgId();
        JsonObject name = new JsonObject();
        name.addProperty("name", "Renamed Org");
        Body body = new Body();
        // FastBodyProperty carries plain JSON fields as the update body.
        body.addProperty(new FastBodyProperty(name));
        Org updated = await(done -> api.updateOrg(orgId, body, (value, f) -> done.accept(value)));
        assertEquals("Renamed Org", updated.getName());
        // A fresh read of the org must return the new name as well, not only the update's reply.
        Org read = await(done -> api.getOrg(orgId, new APIParameters(), (value, f) -> done.accept(value)));
        assertEquals("Renamed Org", read.getName());
    }

    @Test
    public void aPropertyReadThenChangedByItsPathIsReadBackWithItsNewValue() throws Exception {
        ApiClient api = initializeWithStandIn();
        ObjectInstance event = followUpCallOfTheParticipant(api);
        // The title is read through its property path before and after the change.
        assertTrue(propertyValue(api, event).contains("\"Follow-up call\""));
        // The property at path /c_title is set to a new value; the reply must be 200.
        Response changed = await(done -> api.modifyPropertyValue(event, "/c_title", "Second call", (value, f) -> done.accept(value)));
        assertEquals(200, changed.code());
        assertTrue(propertyValue(api, event).contains("\"Second call\""));
    }

    /**
     * Returns the raw response body; the checks look for quoted values because the body is JSON.
     */
    private static String propertyValue(ApiClient api, ObjectInstance event) throws IOException {
        Response read = await(done -> api.getPropertyValue(event, "/c_title", new APIParameters(), (value, f) -> done.accept(value)));
        assertEquals(200, read.code());
        return read.body().string();
    }
}
