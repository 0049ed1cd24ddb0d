/*
 * Reopens the PDF file and renders the requested page on every page change, unlike the library,
 * which keeps the opened document and draws pages itself.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Stand-in for AndroidPdfViewer's PDFView: renders a page of a PDF file with Apache PDFBox and shows it as a
 * bitmap (no zoom, no scrolling animation). A horizontal swipe shows the next or previous page. The listeners
 * are called on the main thread.
 */
public class PDFView extends RelativeLayout {

    private final ImageView mImageView;
    private int mPageCount;
    private int mCurrentPage;
    private Bitmap mBitmap;
    private Configurator mConfigurator;
    private float mDownX;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return mPageCount;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** The shown page as a bitmap, or null before a page has loaded. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP && mConfigurator != null) {
            float distance = event.getX() - mDownX;
            int page = mCurrentPage + (distance < -getWidth() / 4f ? 1 : distance > getWidth() / 4f ? -1 : 0);
            if (page != mCurrentPage && page >= 0 && page < mPageCount) {
                mConfigurator.show(page);
            }
        }
        return true;
    }

    public class Configurator {

        private final File mFile;
        private int mDefaultPage;
        private OnLoadCompleteListener mOnLoad;
        private OnPageChangeListener mOnPageChange;
        private OnPageErrorListener mOnPageError;

        private Configurator(File file) {
            mFile = file;
        }

        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        /**
         * This and the other option setters through scrollHandle ignore their argument and only
         * return this, whereas AndroidPdfViewer applies each option to the view.
         */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        /** The page is always shown fitted into the view. */
        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            mOnLoad = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            mOnPageChange = onPageChangeListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            mOnPageError = onPageErrorListener;
            return this;
        }

        public void load() {
            mConfigurator = this;
            // Opens and renders the file synchronously on the calling thread, while the library
            // decodes the document in a background task before calling loadComplete.
            if (show(mDefaultPage)) {
                post(() -> {
                    if (mOnLoad != null) mOnLoad.loadComplete(mPageCount);
                });
            }
        }

        /** Renders the page at about 144 dpi; false when the file can't be rendered. */
        private boolean show(int index) {
            try (PDDocument document = Loader.loadPDF(mFile)) {
                mPageCount = document.getNumberOfPages();
                mCurrentPage = Math.max(0, Math.min(index, mPageCount - 1));
                BufferedImage image = new PDFRenderer(document).renderImageWithDPI(mCurrentPage, 144);
                int width = image.getWidth();
                int height = image.getHeight();
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                mBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                mImageView.setImageBitmap(mBitmap);
                post(() -> {
                    if (mOnPageChange != null) mOnPageChange.onPageChanged(mCurrentPage, mPageCount);
                });
                return true;
            } catch (Exception e) {
                post(() -> {
                    if (mOnPageError != null) mOnPageError.onPageError(mCurrentPage, e);
                });
                return false;
            }
        }
    }
}
