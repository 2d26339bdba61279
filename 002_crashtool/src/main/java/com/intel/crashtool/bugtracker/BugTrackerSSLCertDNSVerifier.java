package com.intel.crashtool.bugtracker;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Verify SSL certificate DNS matching
 *
 */
public class BugTrackerSSLCertDNSVerifier implements HostnameVerifier {

  private List<String> notCheckedHosts = new ArrayList<String>();

  public void dontCheck(String fullurl) {
    if (fullurl.startsWith("http://")) {
      fullurl = fullurl.replace("http://", "");
    }
    if (fullurl.startsWith("https://")) {
      fullurl = fullurl.replace("https://", "");
    }
    // verify is given the bare host name, so the path and the port are dropped
    notCheckedHosts.add(StringUtils.substringBefore(StringUtils.substringBefore(fullurl, "/"), ":"));
  }

  @Override
  public boolean verify(String hostname, SSLSession session) {
    // Only accept a certificate DNS mismatch for urls explicitly excluded from checking
    return notCheckedHosts.contains(hostname);
  }
}
