/*
 * Exercises the Ralrinex SDK end to end against the backend started by BackendTestCase. It covers
 * users, sessions, plain entities and entities created with the occ flag, permissions, devices and
 * notifications, events, emails, hosted code, server time and batched requests. Each area is
 * called both synchronously, reading hasError, getResult or getErrorResult from the returned
 * response, and asynchronously through Await.call. Assertions then read what the backend recorded,
 * such as codes sent, users, devices, events, emails and notifications, to check what actually
 * reached it. The backend is emptied before each test and the session is removed after it.
 */
package com.ralrinex.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ralrinex.org.batch.RalrinexBatch;
import com.ralrinex.org.batch.RalrinexRequest;
import com.ralrinex.org.code.RalrinexCode;
import com.ralrinex.org.devices.RalrinexDevice;
import com.ralrinex.org.emails.RalrinexEmail;
import com.ralrinex.org.entities.RalrinexEntity;
import com.ralrinex.org.events.RalrinexEvent;
import com.ralrinex.org.events.RalrinexEventController;
import com.ralrinex.org.notifications.RalrinexNotifications;
import com.ralrinex.org.timestamp.RalrinexTimestamp;
import com.ralrinex.org.users.RalrinexAuthNode;
import com.ralrinex.org.users.RalrinexAuthNode.AuthType;
import com.ralrinex.org.users.RalrinexSession;
import com.ralrinex.org.users.RalrinexUser;
import com.ralrinex.org.users.RalrinexUser.OperationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import testsupport.Await;
import testsupport.BackendTestCase;

@RunWith(RobolectricTestRunner.class)
public class SdkTest extends BackendTestCase {

    /**
     * Returns a mutable ArrayList copy, since the SDK methods called here take ArrayList
     * parameters.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @Test
    public void usersRegisterLogInChangeAndDeleteByEmail() throws Exception {
        // The + in the address must survive encoding; codeSentTo returns null if the backend
        // recorded the code under a different address.
        assertFalse(RalrinexUser.requestCode(OperationType.REGISTER_EMAIL, "a+b@x.com").hasError());
        String code = backend.codeSentTo("a+b@x.com");
        assertNotNull("the + must reach the backend encoded", code);

        RalrinexUser user = new RalrinexUser();
        user.setFullName("Ana");
        // Registration uses the code the backend generated for the earlier requestCode call.
        assertFalse(user.registerByEmail("a+b@x.com", "pw", code).hasError());
        RalrinexSession session = RalrinexSession.openByEmail("a+b@x.com", "pw").getResult();
        assertEquals(user.getId(), session.getUserId());

        RalrinexUser read = new RalrinexUser();
        assertFalse(read.get(user.getId()).hasError());
        assertEquals("Ana", read.getFullName());
        assertEquals("a+b@x.com", read.getAuthenticators().getAuthenticator(AuthType.EMAIL).getEmail());
        // Parsing a response whose custom field is null must not wipe the full name already read.
        read.parseRestResponse("{\"custom\":null}");
        assertEquals("Ana", read.getFullName());
        RalrinexAuthNode node = new RalrinexAuthNode("a+b@x.com");
        node.setPassword("s3cret-pw");
        // The auth node's toString must not reveal the password set on it.
        assertFalse(node.toString().contains("s3cret-pw"));

        read.setFullName("Ana B");
        assertFalse(read.replace().hasError());
        RalrinexQuery query = new RalrinexQuery();
        // Querying by email matches on the authenticators list; the first result shows that
        // replace reached the backend.
        query.whereAuthenticatorsAreEqualTo(list("a+b@x.com"));
        assertEquals("Ana B", RalrinexUser.queryByEmail(query).getResult().get(0).getFullName());

        assertFalse(read.changePassword("pw2", "pw").hasError());
        // After the change, the old password fails and the new one logs in.
        assertTrue(RalrinexSession.openByEmail("a+b@x.com", "pw").hasError());
        assertFalse(RalrinexSession.openByEmail("a+b@x.com", "pw2").hasError());

        // Changing email takes two steps: request a code for the new address, then call
        // updateEmail with that code and the password used to log in afterwards.
        RalrinexUser.requestCode(OperationType.CHANGE_EMAIL, "c@x.com", "change", "es");
        assertFalse(read.updateEmail("c@x.com", "pw3", backend.codeSentTo("c@x.com")).hasError());
        assertFalse(RalrinexSession.openByEmail("c@x.com", "pw3").hasError());

        String tokenTwo = RalrinexUser.getInternalTokenTwo().getResult();
        // The second internal token opens a session for the same user id, even after the email
        // change.
        assertEquals(user.getId(), RalrinexSession.openByInternalTokenTwo(tokenTwo).getResult().getUserId());

        assertFalse(read.delete().hasError());
        // After delete, fetching the same id yields an error response with status 404.
        assertEquals(404, new RalrinexUser().get(user.getId()).getErrorResult().getStatusCode());
    }

    @Test
    public void usersAsyncByFacebookAndInternalToken() {
        // Await.call passes in the listener and blocks until it answers; here the result is the
        // opened session.
        Await.Answer<RalrinexSession> facebook = Await.call(l -> new RalrinexUser().registerAndLoginByFacebookAsync("fb-1", "fb-token", l));
        assertNotNull(facebook.result.getSessionToken());
        RalrinexQuery query = new RalrinexQuery();
        query.whereAuthenticatorsAreEqualTo(list("fb-1"));
        Await.Answer<ArrayList<RalrinexUser>> found = Await.call(l -> RalrinexUser.queryByFacebookAsync(query, l));
        assertEquals(facebook.result.getUserId(), found.result.get(0).getId());

        Await.Answer<RalrinexUser> internal = Await.call(l -> new RalrinexUser().registerByInternalTokenAsync("secret", "600000000", l));
        assertNotNull(internal.result.getId());
        // The authenticators JSON gains an internalToken entry for this kind of registration.
        assertTrue(internal.result.getAuthenticators().toJson().has("internalToken"));
        // The same internal user again: the backend refuses it with 403, and logging in works.
        Await.Answer<RalrinexUser> again = Await.call(l -> new RalrinexUser().registerByInternalTokenAsync("secret", "600000000", l));
        assertEquals(403, again.error.getStatusCode());
        Await.Answer<RalrinexSession> login = Await.call(l -> RalrinexSession.openByInternalTokenAsync("secret", "600000000", l));
        assertEquals(internal.result.getId(), login.result.getUserId());

        // The method reference works because getInternalTokenTwoAsync takes only the listener.
        Await.Answer<String> tokenTwo = Await.call(RalrinexUser::getInternalTokenTwoAsync);
        assertNotNull(tokenTwo.result);
    }

    @Test
    public void usersAsyncInvalidEmailIsRefusedWithoutARequest() {
        // The listener receives an error, and the backend holds no user afterwards.
        Await.Answer<RalrinexUser> answer = Await.call(l -> new RalrinexUser().registerByEmailAsync("not-an-email", "pw", "0", l));
        assertNotNull(answer.error);
        assertTrue(backend.allUsers().isEmpty());
    }

    @Test
    public void sessionsOpenGetExpireAndClose() {
        new RalrinexUser().registerByInternalToken("secret", "611111111");
        RalrinexSession opened = RalrinexSession.openByInternalToken("secret", "611111111").getResult();
        assertTrue(RalrinexSession.getSession(opened.getSessionToken()).getResult().isActive());

        // Expiring leaves the session readable: getSession still answers, only with isActive
        // false.
        backend.expireSessions();
        Await.Answer<RalrinexSession> expired = Await.call(l -> RalrinexSession.getSessionAsync(opened.getSessionToken(), l));
        assertFalse(expired.result.isActive());

        // A wrong secret for the same internal user is rejected.
        assertTrue(RalrinexSession.openByInternalToken("wrong", "611111111").hasError());
        assertFalse(RalrinexSession.close().hasError());
        // After close, the token opened above yields 404.
        assertEquals(404, RalrinexSession.getSession(opened.getSessionToken()).getErrorResult().getStatusCode());
    }

    @Test
    public void entitiesPlainAndOcc() {
        RalrinexEntity entity = new RalrinexEntity("profile", false);
        entity.getCustomData().put("userId", "u1");
        entity.getCustomData().put("name", "Ana");
        assertFalse(entity.save().hasError());
        // A second profile is saved without a userId, so the query below has to filter rather than
        // return every profile.
        new RalrinexEntity("profile", new HashMap<String, Object>(), false).save();

        RalrinexQuery query = new RalrinexQuery();
        // The where clause is a JSON-like string with single quotes, passed as it is.
        query.where("{'userId': 'u1' }");
        ArrayList<RalrinexEntity> found = RalrinexEntity.query("profile", query, false).getResult();
        assertEquals(1, found.size());
        // The acl field must end up in the permissions, not in the custom data.
        assertFalse("acl is not custom data", found.get(0).getCustomData().containsKey("acl"));
        assertNotNull(found.get(0).getPermissions());
        assertEquals(Integer.valueOf(1), RalrinexEntity.count("profile", query, false).getResult());

        RalrinexEntity listed = found.get(0);
        listed.getCustomData().put("name", "Ana B");
        assertFalse(listed.replace().hasError());
        assertEquals("Ana B", new RalrinexEntity("profile", false).get("profile", entity.getId()).getResult().getCustomData().get("name"));
        // A Date value makes replace fail, and the stored name stays Ana B, so the failed replace
        // changed nothing on the backend.
        listed.getCustomData().put("seen", new Date());
        assertTrue(listed.replace().hasError());
        assertEquals("Ana B", new RalrinexEntity("profile", false).get("profile", entity.getId()).getResult().getCustomData().get("name"));
        // Removing the Date makes the entity replaceable again for the ACL steps.
        listed.getCustomData().remove("seen");

        RalrinexPermissions permissions = new RalrinexPermissions();
        // A new permissions object starts with a null version.
        assertNull(permissions.getVersion());
        permissions.setUserPermissions(RalrinexPermissions.AccessType.READ, RalrinexPermissions.PermissionType.LIST, Arrays.asList("u2"));
        // Setting READ to NONE after LIST overwrites it, which is why the ACL read back reports
        // NONE.
        permissions.setUserPermissions(RalrinexPermissions.AccessType.READ, RalrinexPermissions.PermissionType.NONE, null);
        assertFalse(listed.replaceACL(permissions).hasError());
        Await.Answer<RalrinexPermissions> acl = Await.call(listed::getACLAsync);
        assertEquals(RalrinexPermissions.PermissionType.NONE, acl.result.getReadPermissionType());

        assertFalse(RalrinexEntity.deleteEntitiesByIds("profile", list(entity.getId())).hasError());
        // Deleting by id leaves only the second profile, so the unfiltered count is 1.
        assertEquals(Integer.valueOf(1), RalrinexEntity.count("profile", new RalrinexQuery(), false).getResult());

        // An entity created with the second flag true: a copy fetched before a later replace must
        // then fail with 409.
        RalrinexEntity occ = new RalrinexEntity("counter", true);
        occ.getCustomData().put("n", 1);
        Await.Answer<RalrinexEntity> saved = Await.call(occ::saveAsync);
        assertNull(saved.error);
        RalrinexEntity stale = new RalrinexEntity("counter", true).get("counter", occ.getId()).getResult();
        // occ replaces first, so stale still holds the earlier state and its own replace gets 409.
        assertFalse(occ.replace().hasError());
        assertEquals(409, stale.replace().getErrorResult().getStatusCode());
        assertFalse(occ.delete().hasError());
        assertTrue(backend.entitiesOf("counter").isEmpty());
    }

    @Test
    public void devicesAndNotifications() {
        // The token the backend records contains the sender id passed in.
        assertTrue(RalrinexNotifications.registerCurrentDevice(RuntimeEnvironment.getApplication(), "sender-1"));
        JsonObject device = backend.allDevices().get(0);
        assertTrue(device.get("notificationToken").getAsString().contains("sender-1"));

        RalrinexDevice read = new RalrinexDevice();
        assertFalse(read.get(device.get("id").getAsString()).hasError());
        // Registering again returns the same device id, and the backend still holds a single
        // device.
        Await.Answer<RalrinexDevice> again = Await.call(l -> RalrinexNotifications.registerCurrentDeviceAsync(RuntimeEnvironment.getApplication(), "sender-1", l));
        assertEquals(device.get("id").getAsString(), again.result.getId());
        assertEquals(1, backend.allDevices().size());

        assertFalse(RalrinexNotifications.send("Hola", list("u1", "u2")).hasError());
        // The async result is discarded; the count of 2 and the second body show both sends
        // arrived, in order.
        Await.<String>call(l -> RalrinexNotifications.sendAsync("Adiós", list("u3"), l));
        assertEquals(2, backend.notifications.size());
        assertEquals("Adiós", backend.notifications.get(1).get("bodyMessage").getAsString());

        assertFalse(read.delete().hasError());
        assertTrue(backend.allDevices().isEmpty());
    }

    @Test
    public void eventsThroughTheSdkAndTheEventsController() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("k", "v");
        assertFalse(new RalrinexEvent("u1", "custom_type", System.currentTimeMillis(), data).save(RuntimeEnvironment.getApplication()).hasError());
        assertEquals("custom_type", backend.events.get(0).get("type").getAsString());
        Await.<String>call(l -> new RalrinexEvent("u1", "async_type", System.currentTimeMillis(), data).saveAsync(RuntimeEnvironment.getApplication(), l));
        assertEquals("async_type", backend.events.get(1).get("type").getAsString());

        // The event is generated through the controller, and the test polls with Await.until
        // rather than asserting at once.
        RalrinexEventController.init(1, 0).generateCustomEvent("bds_type", "u2", 0, null);
        Await.until(() -> backend.events.size() == 3);
        assertEquals("bds_type", backend.events.get(2).get("type").getAsString());
        // The Basic authorization user of that request, as BackendStub.basicUser reads it, must be
        // the app id.
        assertEquals(Ralrinex.getAppId(), stubs.BackendStub.basicUser(backend.eventAuthorizations.get(2)));
    }

    @Test
    public void emailsHostedCodeAndCurrentTime() {
        // The fourth argument matters: the same email with null there fails to send.
        RalrinexEmail email = new RalrinexEmail("Asunto", "Cuerpo", null, "plain", RalrinexEmail.Language.ES, list("a@x.com"));
        assertFalse(email.send().hasError());
        // Language.ES reaches the backend as lowercase es.
        assertEquals("es", backend.emails.get(0).get("language").getAsString());
        assertNull(Await.call(email::sendAsync).error);
        assertEquals(2, backend.emails.size());
        assertTrue(new RalrinexEmail("Asunto", "Cuerpo", null, null, RalrinexEmail.Language.ES, list("a@x.com")).send().hasError());

        // The backend echoes the function name and its arguments joined by commas. " a b" comes
        // back without its leading space, and the & in "c&d" arrives intact.
        assertEquals("sum(a b,c&d)", RalrinexCode.makeGetRequest("sum", new String[]{" a b", "c&d"}).getResult().getResult());
        Await.Answer<RalrinexCode> post = Await.call(l -> RalrinexCode.makePostRequestAsync("join", new String[]{"x"}, l));
        assertEquals("join(x)", post.result.getResult());

        long before = System.currentTimeMillis();
        // Server time must not be earlier than the local time taken before the call.
        assertTrue(RalrinexTimestamp.getCurrentTime().getResult().getTimeInMillisFrom1970() >= before);
        assertTrue(Await.call(RalrinexTimestamp::getCurrentTimeAsync).result.getTimeInMillisFrom1970() >= before);
    }

    @Test
    public void batchSendsItsQueueOnce() {
        // After start, save only queues the request and returns null; nothing reaches the backend
        // until the batch is requested.
        RalrinexBatch.start();
        RalrinexEntity entity = new RalrinexEntity("note", false);
        entity.getCustomData().put("text", "uno");
        assertNull(entity.save());
        assertTrue(backend.entitiesOf("note").isEmpty());

        assertFalse(RalrinexBatch.request().hasError());
        assertEquals(1, backend.entitiesOf("note").size());
        // Sending empties the buffer, so a second request fails with this description and no
        // duplicate note is stored.
        assertEquals("Requests buffer was void", RalrinexBatch.request().getErrorResult().getDescription());
        assertEquals(1, backend.entitiesOf("note").size());

        RalrinexBatch.start();
        entity.getCustomData().put("text", "dos");
        entity.save();
        // requestAsync sends the second queued save, after which the backend holds two notes.
        assertNull(Await.call(RalrinexBatch::requestAsync).error);
        assertEquals(2, backend.entitiesOf("note").size());

        HashMap<String, Object> body = new HashMap<>();
        body.put("name", "Ana Pérez, 3");
        // A body holding non-ASCII characters and a comma must come out of toJson unchanged.
        RalrinexRequest request = new RalrinexRequest(KRestClient.RequestMethod.POST, "/v1/x", new HashMap<String, String>(), body);
        assertEquals("Ana Pérez, 3", request.toJson().optJSONObject("body").optString("name"));
    }
}
