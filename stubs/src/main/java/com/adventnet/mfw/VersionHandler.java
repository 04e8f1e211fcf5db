package com.adventnet.mfw;

/** Stand-in for the framework's VersionHandler: gives the product's build number. */
public interface VersionHandler {
    String getCurrentBuildNumber() throws Exception;
}
