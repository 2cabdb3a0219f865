/*
 * Lets a caller set the page number and the scroll position, and apply layout settings to a
 * PDFView.
 */
package pdfview;

import com.github.barteksc.pdfviewer.PDFView;

public interface PdfViewController {
  void setPageNum(int pageNum);

  void setScroll(float scroll);

  void setupLayout(PDFView pdfView);
}
