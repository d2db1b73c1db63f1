package com.pelvarix.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Stand-in for the ad server, not the real service: a MockWebServer on 127.0.0.1 that the
 * example and the tests start on this machine and point AdConfig.adServerUrl at.
 * <ul>
 * <li>{@code /mob?adUnitId=UNIT}: with a file {@code UNIT.xml} in its VAST folder, the ad as
 * {@code {"status":"ok","errorMessage":"","ads":[{"content": VAST}]}}; otherwise
 * {@code {"status":"no_bid",...}}.</li>
 * <li>{@code /vast/UNIT}: that VAST file alone, as a wrapper's VASTAdTagURI asks for it.</li>
 * <li>anything else (tracking, media, landing page): 200 with an empty body.</li>
 * </ul>
 * In the VAST files {@code ${BASE}} stands for this server's address, so that their URLs point
 * back here. Every request it gets is recorded, path and query.
 */
public class AdServerStub {
    private final MockWebServer server = new MockWebServer();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File vastFolder;

    public AdServerStub(File vastFolder) {
        this.vastFolder = vastFolder;
    }

    public void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath());
                HttpUrl url = request.getRequestUrl();
                try {
                    if (url.encodedPath().equals("/mob")) {
                        String vast = vast(url.queryParameter("adUnitId"));
                        if (vast == null) {
                            return new MockResponse().setBody("{\"status\":\"no_bid\",\"errorMessage\":\"no ad for this unit\",\"ads\":[]}");
                        }
                        return new MockResponse().setBody("{\"status\":\"ok\",\"errorMessage\":\"\",\"ads\":[{\"content\":"
                                + JSONObject.quote(vast) + "}]}");
                    }
                    if (url.encodedPath().startsWith("/vast/")) {
                        String vast = vast(url.pathSegments().get(1));
                        return vast == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(vast);
                    }
                    return new MockResponse();
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The VAST file of this ad unit with its URLs pointing here, or null when there is none. */
    private String vast(String adUnitId) throws IOException {
        File file = new File(vastFolder, adUnitId + ".xml");
        if (adUnitId == null || adUnitId.contains("/") || !file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${BASE}", url(""));
    }

    /** An address on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** Path and query of every request so far, in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
