package com.ibm.media.bean.multiplayer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Media bean that owns the related links of its players.
 */
public class MultiPlayerBean {

  /**
   * Resolves a link: a full URL as written, otherwise the name of an existing file. Gives null
   * when it is neither.
   */
  public URL getURL(String s) {
    // Any string with a known protocol is taken as given, even if nothing exists there.
    try {
      return new URL(s);
    } catch (MalformedURLException e) {
    }
    File f = new File(s);
    if (!f.exists())
      return null;
    try {
      return f.toURI().toURL();
    } catch (MalformedURLException e) {
      return null;
    }
  }
}
