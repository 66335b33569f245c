/*
 * Declares a final class with no members.
 */
package com.jalriro.download.core;

public final class DownloadCoreUtils {
}
