package com.elvalio.itelmobiledialer.util;

import androidx.core.content.FileProvider;

/**
 * Shares the app's files (attachments, call recordings) with other apps as content URIs;
 * the manifest declares it under "<package>.my.package.name.provider".
 */
public class GenericFileProvider extends FileProvider {
}
