package com.ixlator.android.cmmsclient.api;

/**
 * Common base of the objects CmmsApi hands to the application, each built from the parsed reply
 * it stands for.
 */
public abstract class BaseCmmsObject {
}
