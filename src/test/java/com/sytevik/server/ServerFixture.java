/*
 * Shared by every test of a run. start brings up a GreenMail SMTP server on the configured
 * mail.smtp address and then the ApplicationServer, each once; both are kept in static fields and
 * never stopped here. The other helpers reach the running server only from outside: form POSTs to
 * the API port, zipped bot folders dropped into the install folder and then polled for through
 * ServiceBot, mails looked up in GreenMail by recipient, and messages read back from a Graph API
 * listing. start must run first, since these helpers need the server, its configuration and the
 * mail server.
 */
package com.sytevik.server;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sytevik.server.app.ApplicationServer;
import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.deploy.config.ConfigHelper;
import com.sytevik.server.deploy.config.ConfigMailSmtp;
import com.sytevik.server.persistence.global.install.service.ServiceBot;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: starts the program once per test run (ApplicationServer with its servers, as Launcher does)
 * and talks to it the way its users do: HTTP requests and bot packages dropped into bots/files/install.
 */
public final class ServerFixture {

    public static final String TOKEN = "<DEFAULT_TOKEN>";

    private static ApplicationServer __server;
    private static GreenMail __mail;

    private ServerFixture() {
    }

    public static synchronized void start() throws Exception {
        if (null == __server) {
            // The mail server starts before the application, so mails sent while accounts register
            // find an SMTP listener on the configured host and port.
            mail();
            __server = new ApplicationServer(false);
            __server.start();
        }
    }

    /**
     * The mail server (GreenMail) on the settings' mail.smtp host and port, started once per test run: registering
     * an account mails its validation link.
     */
    public static synchronized GreenMail mail() {
        if (null == __mail) {
            final ConfigMailSmtp smtp = ConfigHelper.instance().mailStmp();
            __mail = new GreenMail(new ServerSetup(smtp.connectionPort(), smtp.connectionHost(), ServerSetup.PROTOCOL_SMTP));
            __mail.start();
        }
        return __mail;
    }

    /**
     * The mails received so far for the address.
     */
    public static MimeMessage[] mailsTo(final String address) {
        // Recipients match case-insensitively and every message received during the run counts, so
        // the results grow across tests that share an address.
        return mail().findReceivedMessages(user -> address.equalsIgnoreCase(user.getEmail()), mail -> true)
                .toArray(MimeMessage[]::new);
    }

    public static String apiUrl(final String path) {
        return "http://localhost:" + ConfigHelper.instance().apiPort() + path;
    }

    public static HttpResponse<String> post(final String path, final Map<String, String> params) throws Exception {
        return post(URI.create(apiUrl(path)), params);
    }

    public static HttpResponse<String> post(final URI url, final Map<String, String> params) throws Exception {
        final StringJoiner body = new StringJoiner("&");
        // Keys and values are URL-encoded as UTF-8 and joined with '&', so {a: "x y"} becomes
        // a=x+y.
        params.forEach((k, v) -> body.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        final HttpRequest request = HttpRequest.newBuilder(url)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Registers an account through the API and returns its stored JSON.
     */
    public static JSONObject register(final String email) throws Exception {
        return new JSONObject(post("/api/account/register",
                Map.of("app_token", TOKEN, "username", email, "password", "secret")).body());
    }

    /**
     * Zips a bot folder (model.json + the given files) into bots/files/install and waits until it is installed.
     */
    public static void installBot(final JSONObject model, final Map<String, String> files) throws Exception {
        final String id = model.getString("_key");
        dropBot(new File(IBotConstants.BOT_PATH_BOTS_FILES_INSTALL), model, files);
        // Waits up to 20 seconds, checking every 200 ms, for the bot's _key to show up in
        // ServiceBot. The server installs bots on its own schedule, so this returns only once the
        // bot is stored.
        final long end = System.currentTimeMillis() + 20000;
        while (!ServiceBot.instance().exists(id)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("bot not installed: " + id);
            }
            Thread.sleep(200);
        }
    }

    /**
     * Zips a bot folder (model.json + the given files) and moves the zip, whole, into the install folder.
     */
    public static void dropBot(final File install, final JSONObject model, final Map<String, String> files)
            throws Exception {
        install.mkdirs();
        final String id = model.getString("_key");
        // The zip is written beside the install folder and renamed into it only when complete, so
        // the install folder never holds a half-written zip. A failed rename is turned into an
        // exception.
        final File tmp = new File(install.getParentFile(), id + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp))) {
            // Every entry sits under a folder named after the bot's _key, for example
            // echobot/model.json and echobot/index.js.
            zip.putNextEntry(new ZipEntry(id + "/model.json"));
            zip.write(model.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(id + "/" + file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        if (!tmp.renameTo(new File(install, tmp.getName()))) {
            throw new IllegalStateException("cannot move " + tmp);
        }
    }

    /**
     * The messages (not the sender actions) the Graph API stand-in, listing at messagesUrl, holds for the user.
     */
    public static JSONArray messengerAnswers(final String messagesUrl, final String user) throws Exception {
        final JSONArray answers = new JSONArray();
        final String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(messagesUrl)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        for (Object item : new JSONObject(body).getJSONArray("data")) {
            final JSONObject sent = (JSONObject) item;
            // Keeps only items addressed to the user that hold a "message", which drops entries
            // without one, such as sender actions.
            if (user.equals(sent.getJSONObject("recipient").getString("id")) && sent.has("message")) {
                answers.put(sent.getJSONObject("message"));
            }
        }
        return answers;
    }
}
