/*
 * Shows a chapter's PDF in a PDFView and saves the reading position as a bookmark on pause.
 * onActivityCreated takes the chapter from a pending bookmark or from a shared ViewModel
 * selection. initView then updates the title, loads the bytes from the chapter, its parent or the
 * controller's sqlLiteManager, refreshes the buttons and wires the listeners. A custom scroll
 * handle records positions into lastScrollProgress, which onPause writes out. scrollToProgress
 * holds a bookmark position until loadComplete applies it.
 */
package com.velbetra.reader.view.page.book;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velbetra.reader.FileManager;
import com.velbetra.reader.R;
import com.velbetra.reader.model.Chapter;
import com.velbetra.reader.model.book.ChapterSharedViewModel;
import com.velbetra.reader.model.book.PdfBookmark;
import com.velbetra.reader.view.base.BaseFragment;

public class PdfBookPageViewFragment extends BaseFragment implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {

    private Chapter chapter;

    private PDFView pdfView;

    private FloatingActionButton topButton;
    private FloatingActionButton closeOpenButton;
    private FloatingActionButton zoomInImageView;
    private FloatingActionButton zoomOutImageView;

    private TextView nextTextView;
    private TextView prevTextView;

    /**
     * Zoom change per tap: from zoom 1.0, zoom in asks for 1.5, capped at the view's max zoom, and
     * zoom out is floored at its min zoom.
     */
    private final float zoomStep = 0.5f;

    private View progressBar;

    /**
     * Last position passed to the scroll handle's setScroll, written into the bookmark by onPause;
     * it stays 0 until the view reports a scroll.
     */
    private float lastScrollProgress = 0f;
    /**
     * -1 means no pending jump. A bookmark sets it to its saved progress, and loadComplete resets
     * it to -1 after applying it once.
     */
    private float scrollToProgress = -1f;

    /**
     * Whether the top and zoom buttons are shown; toggled by closeOpenButton.
     */
    private boolean isExpanded = false;

    @Override
    public String getScreenTitle() {
        // chapter is null until onActivityCreated resolves it, so an empty title is returned
        // before then.
        if (chapter != null) {
            return chapter.getTitle();
        } else {
            return "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.pdf_book_page_layout, null);

        pdfView = fragmentLayout.findViewById(R.id.pdfView);

        closeOpenButton = fragmentLayout.findViewById(com.krutilvertel.vaz_2108_2109_21099.R.id.closeOpenButton);
        topButton = fragmentLayout.findViewById(com.krutilvertel.vaz_2108_2109_21099.R.id.topButton);
        zoomInImageView = fragmentLayout.findViewById(com.krutilvertel.vaz_2108_2109_21099.R.id.zoomInImageView);
        zoomOutImageView = fragmentLayout.findViewById(com.krutilvertel.vaz_2108_2109_21099.R.id.zoomOutImageView);

        nextTextView = fragmentLayout.findViewById(com.krutilvertel.vaz_2108_2109_21099.R.id.nextTextView);
        prevTextView = fragmentLayout.findViewById(com.krutilvertel.vaz_2108_2109_21099.R.id.prevTextView);

        progressBar = fragmentLayout.findViewById(R.id.progressBar);

        return fragmentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A pending bookmark takes priority over the shared selection. It is cleared after use, so
        // the next time this screen opens it follows the ViewModel again.
        PdfBookmark bookmark = controller.getPdfBookmark();
        if (bookmark == null) {
            // The ViewModel is scoped to the controller activity, so the selection is shared with
            // other screens of that activity. Each new value reloads the view while this
            // fragment's view lifecycle is active.
            ChapterSharedViewModel viewModel = ViewModelProviders.of(controller).get(ChapterSharedViewModel.class);
            viewModel.getSelected().observe(getViewLifecycleOwner(), new Observer<Chapter>() {
                @Override
                public void onChanged(Chapter value) {

                    chapter = value;
                    initView();
                }
            });
        } else {
            this.chapter = controller.getChapter(bookmark.getChapterId());
            this.scrollToProgress = bookmark.getProgress();

            initView();

            controller.setPdfBookmark(null);
        }
    }

    /**
     * Requires a non-null chapter. Every chapter switch reruns the whole sequence, and
     * setOnClickListener replaces the earlier listeners instead of adding more.
     */
    private void initView() {

        controller.updateScreenTitle(chapter.getTitle());

        loadPdf();

        updateComponents();

        addListeners();
    }

    private void addListeners() {
        closeOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isExpanded = !isExpanded;
                updateFabComponents();
            }
        });

        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pdfView.jumpTo(0, true);
            }
        });

        zoomInImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                float zoom = Math.min(pdfView.getZoom() + zoomStep, pdfView.getMaxZoom());

                pdfView.zoomWithAnimation(zoom);
            }
        });

        zoomOutImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                float zoom = Math.max(pdfView.getZoom() - zoomStep, pdfView.getMinZoom());

                pdfView.zoomWithAnimation(zoom);
            }
        });

        prevTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prevChapter();
            }
        });

        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                nextChapter();
            }
        });
    }

    /**
     * Moves to the following chapter by index. With no next chapter, a non-pro account gets the
     * pro dialog, and a pro account gets nothing.
     */
    private void nextChapter() {

        Chapter nextChapter = controller.getNextChapter(chapter.getIndex());

        if (nextChapter != null) {
            chapter = nextChapter;

            initView();
        } else {
            if (!controller.isProAccount()) {
                controller.showProAccountDialog();
            }
        }
    }

    private void prevChapter() {

        Chapter prevChapter = controller.getPrevChapter(chapter.getIndex());

        if (prevChapter != null) {
            chapter = prevChapter;

            initView();
        }
    }

    private void updateComponents() {

        updateFabComponents();

        // Dims a button to half opacity when there is no chapter in that direction. Next stays
        // fully opaque for non-pro users at the end, because tapping it then opens the pro dialog.
        prevTextView.setAlpha(controller.getPrevChapter(chapter.getIndex()) == null ? 0.5f : 1f);
        nextTextView.setAlpha((controller.getNextChapter(chapter.getIndex()) == null && controller.isProAccount()) ? 0.5f : 1f);
    }

    /**
     * The icon shows close while expanded and menu while collapsed, and the three action buttons
     * show or hide together.
     */
    private void updateFabComponents() {

        closeOpenButton.setImageResource(isExpanded ? R.drawable.ic_close : R.drawable.ic_menu);
        if (isExpanded) {
            topButton.show();
            zoomInImageView.show();
            zoomOutImageView.show();
        } else {
            topButton.hide();
            zoomInImageView.hide();
            zoomOutImageView.hide();
        }
    }

    private void loadPdf() {
        try {
            // A chapter without its own PDF data reads its parent's document, starting at its own
            // start page. A chapter with data opens at page 0, while a child with start page 12
            // opens the parent's PDF at page 12.
            Chapter pdfChapter = chapter.isHasPdfData() ? chapter : controller.getChapter(chapter.getParentId());

            int startPage = chapter.isHasPdfData() ? 0 : chapter.getStartPage();

            System.out.println("START_PAGE: " + chapter.getStartPage());

            byte[] pdfData = pdfChapter.getPdfData();
            // The bytes are fetched from the database only when absent and are stored on the
            // chapter object, so later visits skip the query.
            if (pdfData == null) {
                pdfChapter.setPdfData(controller.sqlLiteManager.getChapterData(pdfChapter));
                pdfData = pdfChapter.getPdfData();
            }

            pdfView.fromBytes(pdfData)
                    .defaultPage(startPage)
                    .onPageChange(this)
                    .enableAnnotationRendering(true)
                    .onLoad(this)             // called after document is loaded and starts to be rendered
                    .scrollHandle(new ScrollHandle() {
                        @Override
                        public void setupLayout(PDFView parent) {

                        }

                        @Override
                        public void destroyLayout() {

                        }

                        @Override
                        public void setPageNum(int pageNum) {

                        }

                        @Override
                        public boolean shown() {
                            return false;
                        }

                        @Override
                        public void show() {

                        }

                        @Override
                        public void hide() {

                        }

                        @Override
                        public void hideDelayed() {

                        }

                        @Override
                        public void setScroll(float position) {

                            lastScrollProgress = position;
                        }
                    }).spacing(10) // in dp
                    .onPageError(this)
                    .nightMode(!controller.isWhiteTheme())
                    .enableDoubletap(true)
                    .pageFitPolicy(FitPolicy.BOTH)
                    .load();

        } catch (Exception ex) {
            // Any exception while reading or loading is printed and not rethrown, so the screen
            // stays open.
            ex.printStackTrace();
        }
    }

    @Override
    public void loadComplete(int nbPages) {

        // The bookmark position is applied 50 ms after the load callback, on the main looper.
        // Resetting it to -1 keeps later loads, such as chapter switches, from jumping there
        // again.
        if (scrollToProgress > -1f) {
            Handler handler = new Handler(controller.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    pdfView.setPositionOffset(scrollToProgress, true);
                    scrollToProgress = -1f;
                }
            }, 50);
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the chapter id and the last scroll position under the key BOOKMARK each time the
        // screen pauses. This is skipped if no chapter was ever resolved.
        if (chapter != null) {
            PdfBookmark bookmark = new PdfBookmark(chapter.getId(), lastScrollProgress);
            FileManager.saveObject(controller, "BOOKMARK", bookmark);
        }
    }
}
