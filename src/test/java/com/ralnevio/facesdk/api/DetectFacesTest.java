/*
 * Sends face-detection requests through ApiRequest.detectFaces and checks the parsed
 * DetectFacesResponse. detect attaches an interceptor that records every HttpURLConnection, waits
 * for the callback through LivenessServiceTest.await and returns the response. The first test runs
 * against the service ServiceStandIn starts and compares boxes and quality results with the drawn
 * pictures. The second feeds fixed bodies from a JDK HttpServer to reach each error code.
 */
package com.ralnevio.facesdk.api;

import static com.ralnevio.facesdk.api.LivenessServiceTest.await;
import static com.ralnevio.facesdk.api.LivenessServiceTest.picture;
import static com.ralnevio.facesdk.enums.DetectFacesErrorCode.*;
import static com.ralnevio.facesdk.enums.ImageQualityCharacteristicName.BACKGROUND_COLOR_MATCH;
import static com.ralnevio.facesdk.enums.ImageQualityCharacteristicName.FACE_WIDTH_RATIO;
import static com.ralnevio.facesdk.enums.ImageQualityResultStatus.FALSE;
import static com.ralnevio.facesdk.enums.ImageQualityResultStatus.TRUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Size;

import com.ralnevio.facesdk.detection.request.DetectFacesConfiguration;
import com.ralnevio.facesdk.detection.request.DetectFacesRequest;
import com.ralnevio.facesdk.detection.request.ImageQualityCharacteristic;
import com.ralnevio.facesdk.detection.request.ImageQualityColorCharacteristic;
import com.ralnevio.facesdk.detection.request.ImageQualityRange;
import com.ralnevio.facesdk.detection.request.OutputImageCrop;
import com.ralnevio.facesdk.detection.request.OutputImageParams;
import com.ralnevio.facesdk.detection.response.DetectFacesResponse;
import com.ralnevio.facesdk.detection.response.ImageQualityResult;
import com.ralnevio.facesdk.enums.DetectFacesAttribute;
import com.ralnevio.facesdk.enums.DetectFacesErrorCode;
import com.ralnevio.facesdk.enums.ImageQualityCharacteristicName;
import com.ralnevio.facesdk.enums.OutputImageCropAspectRatio;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;
import com.ralnevio.service.ServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectFacesTest {
    /**
     * Gets one entry per connection opened, so its size counts the requests that reached the
     * network.
     */
    private final List<HttpURLConnection> seen = new CopyOnWriteArrayList<>();
    private final NetworkInterceptorListener interceptor = seen::add;

    private DetectFacesResponse detect(String url, DetectFacesRequest request) throws Exception {
        ApiRequest api = new ApiRequest(url);
        // The request only gets a WeakReference, and the interceptor field keeps its target
        // reachable for as long as the test object lives.
        api.setNetworkInterceptor(new WeakReference<>(interceptor));
        AtomicReference<DetectFacesResponse> response = new AtomicReference<>();
        api.detectFaces(request, response::set);
        return await(response);
    }

    /**
     * Compares left, top, width and height, allowing 2 pixels of difference on each.
     */
    private static void assertNear(int[] expected, Rect rect) {
        int[] actual = {rect.left, rect.top, rect.width(), rect.height()};
        for (int i = 0; i < 4; i++)
            assertEquals(expected[i], actual[i], 2);
    }

    /**
     * Finds the result for one characteristic; if none is present, the test fails with the name as
     * its message.
     */
    private static ImageQualityResult quality(DetectFacesResponse.Detection face, ImageQualityCharacteristicName name) {
        for (ImageQualityResult result : face.getQuality())
            if (result.getName() == name)
                return result;
        throw new AssertionError(name);
    }

    @Test
    public void scenarioAndConfiguredRequestsFollowThePictures() throws Exception {
        ServiceStandIn service = ServiceStandIn.start(0);
        // A light oval of semi-axes 50x65 at (100, 120) spans x 50 to 150 and y 55 to 185, so
        // counted inclusively its box is {50, 55, 101, 131}.
        Bitmap grey = picture(200, 260, Color.rgb(40, 40, 40), Color.rgb(230, 210, 190), 100, 120, 50, 65, true);
        DetectFacesResponse scenario = detect(service.getUrl(), DetectFacesRequest.qualityFullRequestForImage(grey));
        assertNull(scenario.getError());
        DetectFacesResponse.Detection face = scenario.getDetections().get(0);
        assertNear(new int[]{50, 55, 101, 131}, face.getRect());
        ImageQualityResult ratio = quality(face, FACE_WIDTH_RATIO);
        // A face 101 pixels wide in a 200-pixel picture gives the width ratio of about 0.5.
        assertEquals(0.5, ratio.getValue(), 0.02);
        assertEquals(TRUE, ratio.getStatus());
        assertEquals(FALSE, quality(face, BACKGROUND_COLOR_MATCH).getStatus());

        // A blue picture with a face wearing a dark band across its eyes, right of centre.
        Bitmap blue = picture(240, 200, Color.rgb(20, 40, 160), Color.WHITE, 160, 90, 35, 45, true);
        // The band covers rows 75 to 84 and columns 140 to 179, across the upper part of the face
        // drawn at (160, 90) with semi-axes 35x45.
        for (int y = 75; y < 85; y++)
            for (int x = 140; x < 180; x++)
                blue.setPixel(x, y, Color.rgb(30, 30, 30));
        DetectFacesConfiguration configuration = new DetectFacesConfiguration();
        configuration.setAttributes(Collections.singletonList(DetectFacesAttribute.GLASSES));
        // The background must match the picture's own blue at 0.95 to 1, so it passes; the face is
        // 71 of 240 pixels wide, about 0.3, which falls outside the custom range of 0.1 to 0.2,
        // and the test expects FALSE.
        configuration.setCustomQuality(Arrays.asList(
                new ImageQualityColorCharacteristic(BACKGROUND_COLOR_MATCH,
                        new ImageQualityRange(new double[]{0.95, 1}), Color.rgb(20, 40, 160)),
                new ImageQualityCharacteristic(FACE_WIDTH_RATIO, new ImageQualityRange(new double[]{0.3, 0.7}))
                        .withCustomRange(new ImageQualityRange(new double[]{0.1, 0.2}))));
        // Asks for a square 60x60 crop, which the checks below see as a 60-wide crop with a square
        // original rect.
        configuration.setOutputImageParams(new OutputImageParams(null,
                new OutputImageCrop(OutputImageCropAspectRatio.RATIO_1X1, new Size(60, 60), null, true)));
        DetectFacesResponse configured = detect(service.getUrl(), new DetectFacesRequest(blue, configuration));
        service.stop();

        face = configured.getDetections().get(0);
        // The oval at (160, 90) with semi-axes 35x45 spans x 125 to 195 and y 45 to 135, which
        // gives 71 by 91.
        assertNear(new int[]{125, 45, 71, 91}, face.getRect());
        // The test expects the GLASSES attribute to answer yes for the dark band over the eyes.
        assertEquals("yes", face.getAttributes().get(0).getValue());
        assertEquals(TRUE, quality(face, BACKGROUND_COLOR_MATCH).getStatus());
        assertEquals(FALSE, quality(face, FACE_WIDTH_RATIO).getStatus());
        assertEquals(60, face.getCrop().getWidth());
        assertEquals(face.getOriginalRect().width(), face.getOriginalRect().height());
        // Two detect calls, so exactly two connections reached the interceptor.
        assertEquals(2, seen.size());
    }

    @Test
    public void failuresGiveTheParsersErrors() throws Exception {
        // A request with no image fails as REQUEST_FAILED without the URL ever being contacted, as
        // the empty seen list confirms.
        DetectFacesResponse noImage = detect("http://127.0.0.1:9", new DetectFacesRequest(null, new DetectFacesConfiguration()));
        assertEquals(REQUEST_FAILED, noImage.getError().getErrorCode());
        assertTrue(seen.isEmpty());

        // Answers the service stand-in never gives.
        List<String> answers = new CopyOnWriteArrayList<>(Arrays.asList(
                "{\"code\":5}", "{\"code\":1}", "{\"code\":0}", "{\"results\":[]}"));
        // Port 0 takes a free port; the handler removes the next body from answers for each
        // request, so the four calls below get the bodies in order.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answers.remove(0).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Bitmap picture = picture(40, 40, Color.BLACK, Color.WHITE, 20, 20, 10, 12, true);
        // The bodies in order map to these codes: code 5 gives API_CALL_FAILED, code 1 gives
        // REQUEST_FAILED, code 0 alone gives NO_RESULTS, and an empty results array gives
        // INVALID_RESPONSE.
        for (DetectFacesErrorCode expected : new DetectFacesErrorCode[]{API_CALL_FAILED,
                REQUEST_FAILED, NO_RESULTS, INVALID_RESPONSE}) {
            DetectFacesResponse response = detect(url, DetectFacesRequest.thumbnailRequestForImage(picture));
            assertEquals(expected, response.getError().getErrorCode());
        }
        // stop(0) shuts the server without waiting for open exchanges.
        server.stop(0);
    }
}
