/*
 * Holds fixed web addresses; apiUrl is built once from baseUrl when the class loads.
 */
package com.calrenor.tenchistv;

public class AppUrls {

    static public String websiteUrl = "https://www.streaming-site.example/";
    static public String baseUrl = "http://www.backend-server.example";
    static public String apiUrl = AppUrls.baseUrl + "/api/v1/index.php";
}
