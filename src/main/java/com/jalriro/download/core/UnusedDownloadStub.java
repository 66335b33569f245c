/*
 * Declares an empty final class with no fields or methods.
 */
package com.jalriro.download.core;

public final class UnusedDownloadStub {}
