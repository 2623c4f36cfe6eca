/*
 * Drives the example application over HTTP to check the library's login, remember-me, access
 * filters, upload and download, answer wrapping, exception handling, input escaping and access
 * log. One server runs for the whole class, and a list appender collects the access-log events.
 * Each test instance gets its own cookie-holding client, so every test starts without a session.
 * Helpers build form logins, hand-made multipart uploads and JSON reads; tests that change shared
 * state restore it.
 */
package com.ixtafen.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtafen.common.example.ExampleApplication;
import com.ixtafen.common.example.ExampleUserStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Every job of the library, driven over HTTP against the example application.
 */
class SecurityJobsTest {

    private static final String AJAX = "X-Requested-With";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A logback event's MDC and thread data are read lazily, so this captures them on the
     * request's thread before the test reads them later.
     */
    private static final ListAppender<ILoggingEvent> LOG = new ListAppender<>() {
        @Override
        protected void append(ILoggingEvent event) {
            event.prepareForDeferredProcessing();
            super.append(event);
        }
    };

    private static Server server;

    /**
     * Fresh for each test instance, so sessions and remember-me cookies do not leak between tests.
     */
    private final CookieManager cookies = new CookieManager();

    private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port; base reads the one actually bound.
        server = ExampleApplication.start(0);
        // An appender that has not been started drops events; this one listens to the web-access
        // logger and the interceptor package's loggers.
        LOG.start();
        ((Logger) LoggerFactory.getLogger("web-access")).addAppender(LOG);
        ((Logger) LoggerFactory.getLogger("com.ixtafen.common.web.spring.interceptor")).addAppender(LOG);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String base(Server server) {
        // The first connector is the one created from the InetSocketAddress in
        // ExampleApplication.start.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base(server) + path));
        // Headers come as name, value pairs; HttpRequest.Builder.headers rejects an empty array,
        // hence the check.
        return send(client, headers.length > 0 ? request.headers(headers) : request);
    }

    private HttpResponse<String> login(String account, String password, boolean rememberMe) throws Exception {
        // Values go into the form without URL encoding, which the plain test accounts and
        // passwords do not need.
        String form = "account=" + account + "&password=" + password + "&rememberMe=" + rememberMe;
        return send(client, HttpRequest.newBuilder(URI.create(base(server) + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    private HttpResponse<String> upload(Map<String, byte[]> files) throws Exception {
        // nanoTime gives each upload a fresh boundary.
        String boundary = "jobs" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Each part uses the map key as both the field name and the file name.
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
                    + file.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
            body.writeBytes(file.getValue());
            body.writeBytes("\r\n".getBytes(UTF_8));
        }
        // The closing boundary ends with two extra dashes.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(UTF_8));
        return send(client, HttpRequest.newBuilder(URI.create(base(server) + "/admin/upload"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(HttpResponse<String> response) throws Exception {
        // Raw Map: Jackson reads small JSON numbers as Integer, which is why tests compare ids
        // with 1, not 1L.
        return MAPPER.readValue(response.body(), Map.class);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> files(HttpResponse<String> response) throws Exception {
        return MAPPER.readValue(response.body(), List.class);
    }

    private String rememberMeCookie() {
        // HttpCookie.toString gives name=value for these cookies, ready to send as a Cookie
        // header; it throws when no rememberMe cookie was set.
        return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("rememberMe")).findFirst().orElseThrow().toString();
    }

    @Test
    void loginAnswersSuccessAndLogsTheUserIn() throws Exception {
        HttpResponse<String> response = login("admin", "admin123", false);
        assertEquals(200, response.statusCode());
        assertEquals("success", json(response).get("type"));
        // This call succeeds only through the session cookie the client kept from the login.
        assertEquals(200, get("/me").statusCode());
    }

    @Test
    void wrongPasswordAndUnknownAccountAreRefused() throws Exception {
        for (String[] attempt : new String[][]{{"admin", "wrong"}, {"nobody", "admin123"}}) {
            // A refused login answers 500, and the ajax call to /me then gets 401, which shows
            // that no session was made.
            assertEquals(500, login(attempt[0], attempt[1], false).statusCode());
            assertEquals(401, get("/me", AJAX, "XMLHttpRequest").statusCode());
        }
    }

    @Test
    void onlyTheUserWithThePermissionMayUpload() throws Exception {
        login("guest", "guest123", false);
        // The guest lacks upload, so perms answers 401; logging in as admin on the same client
        // then gives access.
        assertEquals(401, upload(Map.of("a.txt", new byte[1])).statusCode());
        login("admin", "admin123", false);
        assertEquals(200, upload(Map.of("a.txt", new byte[1])).statusCode());
        // A .jsp file name is refused even for admin.
        assertEquals(500, upload(Map.of("page.jsp", new byte[1])).statusCode());
    }

    @Test
    void currentUserIsHandedToTheController() throws Exception {
        login("admin", "admin123", false);
        Map<String, Object> me = json(get("/me"));
        assertEquals(1, me.get("principalId"));
        assertEquals(1, me.get("id"));
        assertEquals("Administrator", me.get("name"));
        assertEquals("admin", me.get("account"));
        assertEquals("user", me.get("userEntity"));
        assertEquals("LoginModeType", me.get("loginModeType"));
        assertTrue(me.containsKey("missing"));
        assertNull(me.get("missing"));
    }

    @Test
    void rememberedUserReturnsWithTheCookieAlone() throws Exception {
        login("admin", "admin123", true);
        // A new client has no session cookie, so only the rememberMe cookie can log the user in.
        HttpResponse<String> response = send(HttpClient.newHttpClient(),
                HttpRequest.newBuilder(URI.create(base(server) + "/me")).header("Cookie", rememberMeCookie()));
        assertEquals(200, response.statusCode());
        assertEquals("admin", json(response).get("account"));
    }

    @Test
    void rememberedUserFailingTheCheckIsForgotten() throws Exception {
        login("guest", "guest123", true);
        // put returns the old hash; PASSWORDS is static and shared with the running server, so the
        // finally block restores it for later tests.
        String stored = ExampleUserStore.PASSWORDS.put(2L, "changed");
        try {
            HttpResponse<String> response = send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(base(server) + "/me"))
                    .header("Cookie", rememberMeCookie()).header(AJAX, "XMLHttpRequest"));
            assertEquals(401, response.statusCode());
            // Shiro marks a removed rememberMe cookie with the value deleteMe.
            assertTrue(response.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("rememberMe=deleteMe")));
        } finally {
            ExampleUserStore.PASSWORDS.put(2L, stored);
        }
    }

    @Test
    void filtersAnswerAjaxWith401JsonAndRedirectPagesToLogin() throws Exception {
        HttpResponse<String> ajax = get("/me", AJAX, "XMLHttpRequest");
        assertEquals(401, ajax.statusCode());
        // Ajax callers get a JSON Message with error code "401" instead of a redirect.
        assertEquals("401", json(ajax).get("errorCode"));
        assertEquals("No login or unauthorized", json(ajax).get("content"));
        HttpResponse<String> page = get("/me?from=mail&x=1");
        assertEquals(302, page.statusCode());
        // The redirect keeps the original query string.
        assertTrue(page.headers().firstValue("Location").orElseThrow().endsWith("/login?from=mail&x=1"));
    }

    @Test
    void uploadSavesFilesAndMeasuresImages() throws Exception {
        login("admin", "admin123", false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 PNG gives known dimensions to check.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        List<Map<String, Object>> files = files(upload(Map.of("pic.png", png.toByteArray(), "notes.TXT", new byte[2048])));
        Map<String, Object> image = files.stream().filter(f -> f.get("originalFileName").equals("pic.png")).findFirst().orElseThrow();
        Map<String, Object> text = files.stream().filter(f -> f.get("originalFileName").equals("notes.TXT")).findFirst().orElseThrow();
        assertEquals(3, image.get("width"));
        assertEquals(2, image.get("height"));
        assertFalse(text.containsKey("width"));
        // fileSize 2 for 2048 bytes matches a size counted in units of 1024 bytes.
        assertEquals(2, text.get("fileSize"));
        // The saved name ends in .txt, though the upload was named notes.TXT.
        assertTrue(text.get("newFileName").toString().endsWith(".txt"));
        // fileId is the Base64 of the saved file's path, which must sit directly in
        // target/uploads.
        Path saved = Path.of(new String(Base64.getDecoder().decode(image.get("fileId").toString())));
        assertEquals(Path.of("target/uploads").toAbsolutePath().normalize(), saved.getParent().normalize());
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(saved));
    }

    @Test
    void downloadSendsAnUploadedFileAndRefusesOthers() throws Exception {
        login("admin", "admin123", false);
        byte[] content = "hello".getBytes(UTF_8);
        String fileId = files(upload(Map.of("a.txt", content))).get(0).get("fileId").toString();
        // fileName renames the download: the header says b.txt for a file uploaded as a.txt.
        HttpResponse<byte[]> file = client.send(HttpRequest.newBuilder(URI.create(base(server) + "/admin/download?fileId=" + fileId + "&fileName=b.txt")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(content, file.body());
        assertEquals("attachment; filename=\"b.txt\"", file.headers().firstValue("Content-Disposition").orElseThrow());
        // A fileId that points at a file outside the upload folder gets the refusal text instead
        // of the file.
        String outside = Base64.getEncoder().encodeToString(Path.of("pom.xml").toAbsolutePath().toString().getBytes(UTF_8));
        assertEquals("您下载的文件不存在！", get("/admin/download?fileId=" + outside).body());
    }

    @Test
    void mobileClientsGetTheWrappedAnswer() throws Exception {
        login("admin", "admin123", false);
        // A platform header of Android or wp wraps the answer in a success Message with errorCode
        // "0" and the original body as its first result.
        Map<String, Object> wrapped = json(get("/me", "platform", "Android"));
        assertEquals("success", wrapped.get("type"));
        assertEquals("0", wrapped.get("errorCode"));
        assertEquals("admin", ((Map<?, ?>) ((List<?>) wrapped.get("results")).get(0)).get("account"));
        assertEquals(List.of("hello"), json(get("/hello", "platform", "wp")).get("results"));
    }

    @Test
    void otherPlatformsAndMessagesPassUnwrapped() throws Exception {
        login("admin", "admin123", false);
        // web and ios get the body as it is; a Message from /echo, or the subclass from /notice,
        // is not wrapped again, and its errorCode stays unset.
        assertEquals("admin", json(get("/me", "platform", "web")).get("account"));
        Map<String, Object> message = json(get("/echo?text=hi", "platform", "ios"));
        assertEquals("hi", message.get("content"));
        assertNull(message.get("errorCode"));
        assertEquals("notice", json(get("/notice", "platform", "ios")).get("content"));
        // Without a platform header, a record that is not Serializable still comes back as plain
        // JSON.
        assertEquals("hello", json(get("/greeting")).get("text"));
    }

    @Test
    void exceptionsGiveTheErrorViewOrJsonForAjax() throws Exception {
        login("admin", "admin123", false);
        HttpResponse<String> page = get("/fail");
        assertEquals(500, page.statusCode());
        // Pages get the error view's plain text; ajax gets a JSON error Message with the same key.
        assertEquals("common.message.error", page.body());
        Map<String, Object> ajax = json(get("/fail", AJAX, "XMLHttpRequest"));
        assertEquals("error", ajax.get("type"));
        assertEquals("common.message.error", ajax.get("content"));
    }

    @Test
    void accessLogCarriesTheRequestInTheMdc() throws Exception {
        LOG.list.clear();
        login("admin", "admin123", false);
        // The first event belongs to the login; its parameters are logged as JSON with the
        // password masked.
        assertTrue(LOG.list.get(0).getMDCPropertyMap().get("requestParams").contains("\"password\":[\"******\"]"));
        LOG.list.clear();
        get("/me?q=a", "X-Forwarded-For", "203.0.113.9, 198.51.100.1", "platform", "web");
        // The request sent two X-Forwarded-For addresses; the first must become requestIp.
        Map<String, String> mdc = LOG.list.get(0).getMDCPropertyMap();
        // The user name field joins id, name and account with commas.
        assertEquals("1,Administrator,admin", mdc.get("loginUserName"));
        assertTrue(mdc.get("logId").matches("[0-9a-f]{32}"));
        assertFalse(mdc.get("sessionId").isEmpty());
        assertEquals("/me", mdc.get("requestURI"));
        assertEquals("203.0.113.9", mdc.get("requestIp"));
        assertTrue(mdc.get("requestHeaders").contains("platform:web "));
        // The Cookie header is left out of the logged headers.
        assertFalse(mdc.get("requestHeaders").contains("Cookie"));
        // Parameters are logged as a JSON map of value arrays.
        assertEquals("{\"q\":[\"a\"]}", mdc.get("requestParams"));
    }

    @Test
    void accessLogFlagsLeaveOutTheDetailAndSlowRequestsWarn() throws Exception {
        String prefix = "common.web.spring.interceptor.log.";
        // Set before start and cleared right after it, so these must be read while the server
        // starts; -1 makes every request count as slow.
        System.setProperty(prefix + "print.detail", "false");
        System.setProperty(prefix + "slow.request.millis", "-1");
        Server quiet = ExampleApplication.start(0);
        System.clearProperty(prefix + "print.detail");
        System.clearProperty(prefix + "slow.request.millis");
        try {
            LOG.list.clear();
            send(client, HttpRequest.newBuilder(URI.create(base(quiet) + "/login")).header(AJAX, "XMLHttpRequest")
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("account=admin&password=admin123")));
            Map<String, String> mdc = LOG.list.get(0).getMDCPropertyMap();
            // The first event is logged before anyone is logged in, and with print.detail off it
            // lacks requestURI.
            assertEquals("游客", mdc.get("loginUserName"));
            assertFalse(mdc.containsKey("requestURI"));
            // The second event is the slow-request warning for /login.
            assertTrue(LOG.list.get(1).getFormattedMessage().startsWith("记录慢请求！请求路径：/login"));
        } finally {
            quiet.stop();
        }
    }

    @Test
    void boundTextIsEscapedAndBlankIsNull() throws Exception {
        login("admin", "admin123", false);
        // %3Cb%3Ehi%3C/b%3E decodes to <b>hi</b>, which is HTML-escaped when bound.
        assertEquals("&lt;b&gt;hi&lt;/b&gt;", json(get("/echo?text=%3Cb%3Ehi%3C/b%3E")).get("content"));
        // Two encoded spaces bind as null, not as blank text.
        assertNull(json(get("/echo?text=%20%20")).get("content"));
    }
}
