package com.github.barteksc.pdfviewer.util;

/** Stand-in for AndroidPdfViewer's FitPolicy. */
public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
