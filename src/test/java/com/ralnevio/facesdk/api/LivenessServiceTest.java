/*
 * Runs ApiRequest's liveness calls against a service that ServiceStandIn starts fresh for each
 * test. sendDeviceState opens a transaction and reports it through the capture callback;
 * sendLivenessRequest then sends an encoded picture in that transaction and reports a
 * LivenessResult. prepare and verdict wire up the callback, make the call and wait through await.
 * DetectFacesTest reuses picture and await.
 */
package com.ralnevio.facesdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.ralnevio.facesdk.LivenessHost;
import com.ralnevio.facesdk.R;
import com.ralnevio.facesdk.enums.LivenessErrorCode;
import com.ralnevio.facesdk.enums.LivenessStatus;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;
import com.ralnevio.service.ServiceStandIn;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivenessServiceTest {
    /**
     * Started before and stopped after every test; serviceErrorsEndWithApiCallFailed also stops it
     * partway, so that test calls stop twice.
     */
    private ServiceStandIn service;
    final List<HttpURLConnection> seen = new CopyOnWriteArrayList<>();
    final NetworkInterceptorListener interceptor = seen::add;

    @Before
    public void startService() throws Exception {
        service = ServiceStandIn.start(0);
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * A picture of colour bg with an oval (or box) of colour fg centred at (cx, cy), semi-axes rx, ry.
     */
    static Bitmap picture(int w, int h, int bg, int fg, int cx, int cy, int rx, int ry, boolean oval) {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Distance from the centre in semi-axis units: the oval keeps points with dx²+dy²
                // <= 1 and the box keeps points where both |dx| and |dy| are at most 1. With rx
                // 70, x = cx + 70 lies exactly on the edge and is drawn.
                double dx = (x - cx) / (double) rx, dy = (y - cy) / (double) ry;
                boolean in = oval ? dx * dx + dy * dy <= 1 : Math.abs(dx) <= 1 && Math.abs(dy) <= 1;
                pixels[y * w + x] = in ? fg : bg;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Runs the main looper until the reference is set.
     */
    static <T> T await(AtomicReference<T> reference) {
        LivenessHost.waitFor("the callback's answer", () -> reference.get() != null);
        return reference.get();
    }

    private FaceCaptureResult prepare(ApiRequest api, AtomicReference<FaceCaptureResult> result) throws Exception {
        // The capture callback is assigned straight to the field, not passed in a WeakReference.
        api.captureCallback = result::set;
        // The 80 is the battery level, which deviceStateGivesTransactionOnMainThread finds in the
        // device info the service stored.
        api.sendDeviceState("session-1", 40, 80);
        return await(result);
    }

    private LivenessResult verdict(ApiRequest api, Bitmap picture, String transactionId) throws Exception {
        AtomicReference<LivenessResult> result = new AtomicReference<>();
        // Held in a local that lives until await returns, so the WeakReference handed to the
        // request keeps its target while the answer is awaited.
        ApiRequestFactory.Callbacks.LivenessResultCallback callback = result::set;
        api.setLivenessCallback(new WeakReference<>(callback));
        // The picture is encoded with BitmapEncoder and sent with fixed stage metadata in the
        // given transaction and session-1.
        api.sendLivenessRequest(null, null, BitmapEncoder.encode(picture), "{\"stage\":1}", transactionId, "session-1");
        return await(result);
    }

    @Test
    public void deviceStateGivesTransactionOnMainThread() throws Exception {
        AtomicReference<FaceCaptureResult> result = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        // Records the thread it runs on, so the test can check that the answer arrives on the main
        // looper's thread.
        ApiRequestFactory.Callbacks.FaceCaptureResultCallback callback = r -> {
            thread.set(Thread.currentThread());
            result.set(r);
        };
        // The factory takes the interceptor and callback as WeakReferences; the field and the
        // local above keep both reachable.
        ApiRequest api = (ApiRequest) ApiRequestFactory.createRequestWithCallback(service.getUrl(),
                new WeakReference<>(interceptor), new WeakReference<>(callback));
        api.sendDeviceState("session-1", 40, 80);

        FaceCaptureResult prepared = await(result);
        assertNull(prepared.error);
        assertEquals("session-1", prepared.sessionId);
        assertSame(Looper.getMainLooper().getThread(), thread.get());
        // The transaction id from the answer is the key under which the service stored the posted
        // device info.
        assertTrue(service.getDeviceInfo(prepared.transactionId).contains("\"batteryLevel\":80"));
        assertEquals("/api/v2/liveness/start", seen.get(0).getURL().getPath());
    }

    @Test
    public void verdictFollowsTheCapturedPicture() throws Exception {
        ApiRequest api = new ApiRequest(service.getUrl());
        String transactionId = prepare(api, new AtomicReference<>()).transactionId;

        // A light face-coloured oval on a dark background passes with a final verdict in the same
        // transaction.
        LivenessResult face = verdict(api, picture(240, 320, Color.rgb(30, 30, 30), Color.rgb(220, 200, 180), 120, 150, 70, 95, true), transactionId);
        assertEquals(LivenessStatus.PASSED, face.getResponse().getLiveness());
        assertTrue(face.isFinal());
        assertEquals(transactionId, face.getResponse().getTransactionId());

        // A near-black picture is not final and gives the environment retry reason.
        LivenessResult dark = verdict(api, picture(240, 320, Color.rgb(5, 5, 5), Color.rgb(35, 35, 35), 120, 150, 70, 95, true), transactionId);
        assertFalse(dark.isFinal());
        assertArrayEquals(new int[]{R.string.livenessRetry_text_environment}, dark.getRetryReasons());

        // A box instead of an oval is not final and gives the subject retry reason.
        LivenessResult square = verdict(api, picture(240, 320, Color.rgb(30, 30, 30), Color.WHITE, 120, 150, 70, 95, false), transactionId);
        assertFalse(square.isFinal());
        assertArrayEquals(new int[]{R.string.livenessRetry_text_subject}, square.getRetryReasons());
    }

    @Test
    public void serviceErrorsEndWithApiCallFailed() throws Exception {
        ApiRequest api = new ApiRequest(service.getUrl());
        // An id the service never issued fails with API_CALL_FAILED and ends the attempt with a
        // final result.
        LivenessResult unknown = verdict(api, picture(40, 40, Color.BLACK, Color.WHITE, 20, 20, 10, 12, true), "no-such-transaction");
        assertEquals(LivenessErrorCode.API_CALL_FAILED, unknown.getResponse().getException().getErrorCode());
        assertTrue(unknown.isFinal());

        // With the service stopped, the start call cannot connect, and that failure is reported as
        // API_CALL_FAILED in the capture result's error.
        service.stop();
        FaceCaptureResult stopped = prepare(api, new AtomicReference<>());
        assertEquals(LivenessErrorCode.API_CALL_FAILED, stopped.error.getErrorCode());
    }
}
