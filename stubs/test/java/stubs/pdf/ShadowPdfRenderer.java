/*
 * Stand-in for Android's PdfRenderer under Robolectric, which cannot run its native code: these
 * shadows hand the work to Apache PDFBox. Page sizes are in points, and a page is drawn over the
 * whole Bitmap on a white background, as Android's renderer gives. robolectric.properties
 * registers them for every run.
 */
package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * These shadows read the whole descriptor into a PDFBox document, and each page shadow takes that
 * document from its renderer's shadow to size and draw pages.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private ParcelFileDescriptor input;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // This does not check the index range or whether a page is already open, unlike Android, which
    // throws on either.
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
    input.close();
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
      this.index = index;
    }

    private PDRectangle size() {
      return document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
      return (int) size().getWidth();
    }

    @Implementation
    protected int getHeight() {
      return (int) size().getHeight();
    }

    /**
     * This ignores destClip, transform and renderMode and always fills the whole bitmap, whereas
     * Android applies them.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
      int width = destination.getWidth();
      int height = destination.getHeight();
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = image.createGraphics();
      graphics.setBackground(Color.WHITE); // PDFBox clears the page with it
      try {
        new PDFRenderer(document).renderPageToGraphics(index, graphics,
            width / size().getWidth(), height / size().getHeight());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      graphics.dispose();
      destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}
  }
}
