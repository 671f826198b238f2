package com.ibm.media.bean.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.MalformedURLException;

import org.junit.Test;

public class RelatedLinkTest {

  @Test
  public void resolvesLinksThroughTheBean() throws Exception {
    MultiPlayerBean bean = new MultiPlayerBean();
    RelatedLink link = new RelatedLink("http://127.0.0.1/help.html", 10, 20, bean);
    assertEquals("http://127.0.0.1/help.html", link.uLink.toString());
    assertEquals(10, link.startTime);
    assertEquals(20, link.stopTime);

    File f = File.createTempFile("link", ".html");
    f.deleteOnExit();
    // A plain path is turned into its file URL, while link keeps the text as given.
    link.setLink(f.getPath());
    assertEquals(f.toURI().toURL(), link.uLink);
    assertEquals(f.getPath(), link.link);
  }

  @Test
  public void unresolvableLinks() throws Exception {
    MultiPlayerBean bean = new MultiPlayerBean();
    try {
      // The constructor throws for a link it can't turn into a URL.
      new RelatedLink("no such file.html", 0, 0, bean);
      throw new AssertionError("accepted");
    } catch (MalformedURLException e) {
    }
    RelatedLink link = new RelatedLink("http://127.0.0.1/a.html", 0, 0, bean);
    // setLink does not throw for the same text: it keeps it and leaves uLink null.
    link.setLink("no such file.html");
    assertNull(link.uLink);
    assertEquals("no such file.html", link.link);
  }
}
