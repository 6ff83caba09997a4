/*
 * Stand-in for Android's android.graphics.pdf.PdfRenderer under Robolectric, whose framework
 * renderer does not work there. It hands the PDF work to Apache PDFBox: page count, page size in
 * points, rendering into a Bitmap through the given Matrix, and closing. Registered in
 * src/test/resources/robolectric.properties; not part of the app.
 */
package com.zentatec.mobileprint.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The descriptor stays open: its owner closes it, as with Android's renderer.
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    return Shadow.newInstance(PdfRenderer.Page.class,
        new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {realRenderer, index});
  }

  @Implementation
  protected void close() {
    try {
      document.close();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
      this.index = index;
    }

    private PDRectangle box() {
      return document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
      return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
      return (int) box().getHeight();
    }

    /** Draws the page over what the bitmap holds: where the page is empty, the bitmap shows. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
        throws IOException {
      int width = destination.getWidth();
      int height = destination.getHeight();
      BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = layer.createGraphics();
      // PDFBox clears the page to the background first: a transparent one keeps the layer clear.
      graphics.setBackground(new Color(0, 0, 0, 0));
      if (destClip != null) {
        graphics.clipRect(destClip.left, destClip.top, destClip.width(), destClip.height());
      }
      float[] m = new float[9];
      if (transform != null) {
        transform.getValues(m);
      } else {
        m = new float[] {(float) width / getWidth(), 0, 0, 0, (float) height / getHeight(), 0};
      }
      graphics.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y],
          m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
      new PDFRenderer(document).renderPageToGraphics(index, graphics, 1f, 1f,
          renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
              ? RenderDestination.PRINT : RenderDestination.VIEW);
      graphics.dispose();

      int[] pixels = new int[width * height];
      destination.getPixels(pixels, 0, width, 0, 0, width, height);
      int[] drawn = layer.getRGB(0, 0, width, height, null, 0, width);
      for (int i = 0; i < pixels.length; i++) {
        int alpha = drawn[i] >>> 24;
        int result = (alpha + (pixels[i] >>> 24) * (255 - alpha) / 255) << 24;
        for (int shift = 0; shift < 24; shift += 8) {
          int over = (drawn[i] >> shift) & 0xFF;
          int under = (pixels[i] >> shift) & 0xFF;
          result |= ((over * alpha + under * (255 - alpha)) / 255) << shift;
        }
        pixels[i] = result;
      }
      destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}
  }
}
