package com.github.barteksc.pdfviewer.listener;

/** Stand-in for AndroidPdfViewer's OnPageErrorListener. */
public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
