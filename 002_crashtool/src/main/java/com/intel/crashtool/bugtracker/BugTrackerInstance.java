/*
 * A mutable bean of one bug tracker's settings: its id and name, URL, two pairs of credentials,
 * connector class, bug path, two flags and field mappers. All state is in private fields with a
 * getter and setter each; nothing here checks or links the values.
 */
package com.intel.crashtool.bugtracker;

import java.util.List;

/**
 * Mutable settings bean describing one bug tracker: where it is, how to log in and which connector
 * class talks to it.
 */
public class BugTrackerInstance {
  private String id;
  private String name;
  private String url;
  private String username;
  private String password;
  /**
   * This second user and password pair is kept apart from username and password; the bean alone
   * does not say where each pair is used.
   */
  private String httpUser;
  private String httpPassword;
  /**
   * The field is set through setConnectorClass, whose name differs from the getter's.
   */
  private String connectorClassName;
  private String bugPath;
  private boolean checkSSLCertDNS;
  private boolean connectionActive;
  /**
   * A single mapper and a list of mappers are stored side by side, and neither one is derived from
   * the other.
   */
  private BugTrackerMapper mapper;
  private List<BugTrackerMapper> mappers;

  /**
   * All fields start as null or false until their setters are called.
   */
  public BugTrackerInstance() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getHttpUser() {
    return httpUser;
  }

  public void setHttpUser(String httpUser) {
    this.httpUser = httpUser;
  }

  public String getHttpPassword() {
    return httpPassword;
  }

  public void setHttpPassword(String httpPassword) {
    this.httpPassword = httpPassword;
  }

  /**
   * @return the class name given to {@link #setConnectorClass(String)}
   */
  public String getConnectorClassName() {
    return connectorClassName;
  }

  public void setConnectorClass(String connectorClassName) {
    this.connectorClassName = connectorClassName;
  }

  public String getBugPath() {
    return bugPath;
  }

  public void setBugPath(String bugPath) {
    this.bugPath = bugPath;
  }

  public boolean isCheckSSLCertDNS() {
    return checkSSLCertDNS;
  }

  public void setCheckSSLCertDNS(boolean checkSSLCertDNS) {
    this.checkSSLCertDNS = checkSSLCertDNS;
  }

  public boolean isConnectionActive() {
    return connectionActive;
  }

  public void setConnectionActive(boolean connectionActive) {
    this.connectionActive = connectionActive;
  }

  public BugTrackerMapper getMapper() {
    return mapper;
  }

  public void setMapper(BugTrackerMapper mapper) {
    this.mapper = mapper;
  }

  public List<BugTrackerMapper> getMappers() {
    return mappers;
  }

  public void setMappers(List<BugTrackerMapper> mappers) {
    this.mappers = mappers;
  }
}
