package com.github.barteksc.pdfviewer.listener;

/** Stand-in for AndroidPdfViewer's OnLoadCompleteListener. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
