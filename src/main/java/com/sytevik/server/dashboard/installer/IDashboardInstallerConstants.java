/*
 * Relative path and URL strings for the dashboard install location and its applications.
 */
package com.sytevik.server.dashboard.installer;

public interface IDashboardInstallerConstants {

    String PATH_INSTALL = "./dashboard/install";
    String DEFAULT_PATH_INSTALL = "./htdocs/dashboard/applications/"; // 반드시 / 로 끝나야 함.
    String DEFAULT_URL_APPLICATIONS = "./applications";

}
