/*
 * Robolectric tests of the SDK's Session against the local device-cloud server. Each test starts
 * the SDK and the server, starts a session for one user and waits on the main looper for
 * SessionListener callbacks, which collect into told. The tests check the record as the server
 * stored it and as it was handed back, the restoring of a stored session, a record uploaded with
 * an image, and how the queue answers a 503 versus a 404. tearDown ends the session and stops the
 * server.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;


import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.sun.net.httpserver.HttpServer;

import devicecloud.DeviceCloudStore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionUploadTest {
    final DeviceCloudStore store = new DeviceCloudStore();
    /**
     * Successes add the returned Record and failures add the error, so the size and element types
     * show which callbacks came, in order.
     */
    final List<Object> told = new ArrayList<>();
    HttpServer server;

    final SessionListener listener = new SessionListener() {
        @Override public void didSubmitRecord(Record record) { told.add(record); }

        // Written out in full because Error alone would name com.belnovel.mobile.Error, which this
        // package declares.
        @Override public void didFailToSubmitRecord(Record record, java.lang.Error error) { told.add(error); }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkTests.startServer(SdkTests.startSdk(), store);
    }

    @After
    public void tearDown() {
        // Ends the stored session too; without this, the next test's new Session would restore
        // this user, as storedSessionIsRestoredAtNextStart shows.
        Session.getInstance().endSession();
        server.stop(0);
    }

    @Test
    public void sessionUploadsRecordAndTellsListeners() throws Exception {
        final List<String> connection = new ArrayList<>();
        // Added before the session starts, so the started event is caught.
        Session.getInstance().addSessionConnectionListener(new Session.SessionConnectionListener() {
            @Override public void onSessionStarted(User user) { connection.add("started " + user.getBelnovelUserID()); }

            @Override public void onSessionStopped(User user, List<Record> records) { connection.add("stopped " + user.getBelnovelUserID()); }
        });
        Session.getInstance().startSessionWithUser(new User("org1", "user1", "token1"));
        Session.getInstance().setSessionListener(listener);

        Biometrics reading = new Biometrics();
        reading.setSystolic(new BigDecimal(128));
        reading.setDiastolic(new BigDecimal(82));
        Session.getInstance().submitRecord(reading);
        // Waits for one callback; had the upload failed, the entry would be an error and the cast
        // below would throw.
        SdkTests.await(() -> told.size() == 1);

        Biometrics uploaded = (Biometrics) told.get(0);
        DeviceCloudStore.StoredRecord stored = store.recordsOf("org1", "user1").get(0);
        assertEquals("biometrics", stored.type);
        assertEquals(128, stored.record.get("systolic").getAsInt());
        // The record handed back carries the id the server assigned, while its local identifier is
        // still the one the reading had.
        assertEquals(stored.id(), uploaded.getRecordID());
        assertEquals(reading.getIdentifier(), uploaded.getIdentifier());
        // Removal from the queue can come after the callback, so this waits again before
        // asserting.
        SdkTests.await(() -> Session.getInstance().getQueuedRecords().isEmpty());
        assertTrue(Session.getInstance().getQueuedRecords().isEmpty());

        Session.getInstance().endSession();
        assertNull(Session.getInstance().getUser());
        assertEquals(List.of("started user1", "stopped user1"), connection);
    }

    @Test
    public void storedSessionIsRestoredAtNextStart() {
        Session.getInstance().startSessionWithUser(new User("org1", "user1", "token1"));
        // Only the in-memory singleton is dropped; the new Session from getInstance finds user1 in
        // storage.
        Session.instance = null;
        assertEquals("user1", Session.getInstance().getUser().getBelnovelUserID());
    }

    @Test
    public void recordWithImageUploadsRecordThenMedia() throws Exception {
        Session.getInstance().startSessionWithUser(new User("org1", "user1", "token1"));
        Session.getInstance().setSessionListener(listener);
        Diabetes glucose = new Diabetes();
        glucose.setBloodGlucose(new BigDecimal(104));
        glucose.setMealRelationship(Diabetes.MealRelationship.BEFORE);
        Session.getInstance().submitRecord(glucose, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Two callbacks are awaited; the second is the Diabetes whose first media entry holds the
        // stored record's id.
        SdkTests.await(() -> told.size() == 2);

        DeviceCloudStore.StoredRecord stored = store.recordsOf("org1", "user1").get(0);
        assertEquals("diabetes", stored.type);
        assertEquals("BEFORE", stored.record.get("meal_relationship").getAsString());
        assertTrue(stored.media.length > 0);
        assertEquals(stored.id(), ((Diabetes) told.get(1)).getMedia()[0].id);
    }

    @Test
    public void serverErrorsAreRetriedAndClientErrorsReported() throws Exception {
        Session.getInstance().startSessionWithUser(new User("org1", "user1", "token1"));
        Session.getInstance().setSessionListener(listener);
        // The queue is used directly, so responses are fed in without any network call.
        SessionQueue queue = Session.getInstance().getUserComponent().getSessionQueue();
        Biometrics reading = new Biometrics();
        // Stored first, so its removal after the client error can be observed.
        queue.sessionStorage.putRecord(reading);
        ResponseBody body = ResponseBody.create("{}", MediaType.get("application/json"));

        // The return value separates the two cases: false for a 503, and true for a 404, which is
        // then reported to the listener as the SDK's own Error type and removed from storage.
        assertFalse(queue.onRecordResponse(reading, Response.<SingleRecordResponse>error(503, body)));
        assertTrue(queue.onRecordResponse(reading, Response.<SingleRecordResponse>error(404, body)));
        SdkTests.await(() -> told.size() == 1);
        assertTrue(told.get(0) instanceof com.belnovel.mobile.Error);
        SdkTests.await(() -> queue.sessionStorage.getRecord(reading.getIdentifier()) == null);
        assertNull(queue.sessionStorage.getRecord(reading.getIdentifier()));
    }
}
