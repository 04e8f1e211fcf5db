package com.privitra.gateway.plugin;

/**
 * What a FileUploadingInterface tells of the files of an upload when they are listed.
 */
public class FileProperties {
}
