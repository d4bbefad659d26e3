/*
 * A Serializable holder of two strings, filled only through setters.
 */
package com.ecs.cdslxsds;

import java.io.Serializable;

/**
 * Stand-in for the CVL eSign library's request parameters, outside code that no registry serves:
 * just the members the SDK calls. It travels to ESignActivity as the API_PARAMS extra.
 */
public class ESignLibApiParams implements Serializable {
  private String requestXML;
  private String environment;

  public void setRequestXML(String requestXML) {
    this.requestXML = requestXML;
  }

  public void setEnvironment(String environment) {
    this.environment = environment;
  }
}
