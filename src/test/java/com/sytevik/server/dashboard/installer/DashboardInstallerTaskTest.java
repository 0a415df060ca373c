/*
 * Drops two application zips into the install folder, one valid and one whose app_uid climbs out
 * with '..', forces the installer task to run, and waits until both have left the folder. The
 * valid package is then checked three ways: moved to installed/, served over HTTP with
 * ##APP_NAME## replaced by its app_name, and recorded for the company of the registered account.
 * The refused one must end as installed/evilapp.zip.failed, with nothing written where its app_uid
 * points.
 */
package com.sytevik.server.dashboard.installer;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.deploy.DeployController;
import com.sytevik.server.deploy.config.ConfigHelper;
import com.sytevik.server.persistence.storecompany.service.ServiceApplication;

import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A dashboard application package dropped in dashboard/install is installed by the scheduled installer task: its
 * files are served by the web server (templates filled in) and the application is recorded for every company.
 */
class DashboardInstallerTaskTest {

    @Test
    void aDroppedApplicationPackageIsServedAndRecorded() throws Exception {
        ServerFixture.start();
        final String company = ServerFixture.register("dash-owner@example.com").getString("company_uid");
        // the launcher's deploy puts the default install.json in dashboard/install
        DeployController.instance().deploy();
        final Path install = Path.of(IDashboardInstallerConstants.PATH_INSTALL);
        // Name and app_uid match, so the files land under applications/dashapp.
        drop(install, "dashapp", "dashapp");
        // refused: an app_uid leading out of the applications folder
        drop(install, "evilapp", "../evilapp");

        // the task runs when opened, then every 30 s: reopening it runs it now
        DashboardInstallerTask.instance().open();
        final long end = System.currentTimeMillis() + 10000;
        // Both zips leaving the install folder shows the task has handled them, installed or
        // refused.
        while ((Files.exists(install.resolve("dashapp.zip")) || Files.exists(install.resolve("evilapp.zip")))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(install.resolve("installed/dashapp.zip")), "package moved to installed/");

        final HttpResponse<String> js = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                        "http://localhost:" + ConfigHelper.instance().webPort() + "/dashboard/applications/dashapp/js/app.js"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // app.js was packed as "var app = '##APP_NAME##';" and install.json gave app_name Dash, so
        // this body proves the template was filled.
        assertEquals("var app = 'Dash';", js.body());
        assertNotNull(ServiceApplication.instance(company).getByUid("dashapp"));
        // A refused package is kept with .failed appended rather than deleted.
        assertTrue(Files.exists(install.resolve("installed/evilapp.zip.failed")));
        // applications/../evilapp would resolve to this folder, so its absence shows the app_uid
        // was refused before anything was written.
        assertFalse(Files.exists(Path.of("htdocs/dashboard/evilapp")));
    }

    private static void drop(final Path install, final String name, final String app_uid) throws Exception {
        // Built beside the install folder and moved in whole, so the task never picks up a zip
        // that is still being written.
        final Path tmp = install.resolveSibling(name + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp.toFile()))) {
            // Entries sit under a folder named after the package: install.json carries app_uid and
            // app_name, app.js holds the placeholder to fill.
            zip.putNextEntry(new ZipEntry(name + "/install.json"));
            zip.write(new JSONObject(Map.of("app_uid", app_uid, "app_name", "Dash")).toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(name + "/js/app.js"));
            zip.write("var app = '##APP_NAME##';".getBytes(StandardCharsets.UTF_8));
        }
        Files.move(tmp, install.resolve(name + ".zip"));
    }
}
