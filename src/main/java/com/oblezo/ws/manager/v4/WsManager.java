package com.oblezo.ws.manager.v4;

import com.oblezo.ws.manager.ManagerInterface;
import com.oblezo.ws.manager.UnsupportedCmsManager;

/**
 * The version 4 CMS client. Its (SOAP) protocol is not part of this client: every call returns null
 * and getLastErrorFromCMS says so.
 */
public class WsManager extends UnsupportedCmsManager implements WsManagerInterface {

    /**
     * This holds the shared client. getInstance creates it lazily, and setInstance replaces it.
     */
    private static WsManagerInterface instance;

    private WsManager() {
        super("4");
    }

    public static synchronized WsManagerInterface getInstance() {
        if (instance == null) {
            instance = new WsManager();
        }
        return instance;
    }

    public static void setInstance(ManagerInterface manager) {
        // A manager that is not a WsManagerInterface throws ClassCastException here. Null is
        // accepted, and the next getInstance then builds a new WsManager.
        instance = (WsManagerInterface) manager;
    }
}
