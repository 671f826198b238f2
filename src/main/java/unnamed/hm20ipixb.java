package unnamed;

import java.applet.Applet;

/**
 * Viewer panel of the HotMedia panorama component:  the navigator, under the name its launcher
 * uses.
 *
 * @see       hm20ipix
 * @see       IpixNavigator
 */
public class hm20ipixb extends IpixNavigator {

  /**
   * Adds nothing to IpixNavigator but the class name.
   */
  public hm20ipixb(hm20ipix site, Applet applet, String loadStatusText) {

    super(site, applet, loadStatusText);
  }
}
