/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the signed consent document of a task as a PDF. */
public class RSHTMLPDFWriter {
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 40;

    private RSHTMLPDFWriter() {
    }

    /** Where the signed consent PDF of the task is kept. */
    public static String getPDFPath(Context context, String taskId) {
        File dir = new File(context.getFilesDir(), "consent");
        return new File(dir, taskId + ".pdf").getAbsolutePath();
    }

    /**
     * Writes the document text (HTML), followed by the signer's name, the signature image (may be
     * null) and the signing date, over as many A4 pages as needed.
     */
    public static void writePDF(Context context, String taskId, String html, String name,
                                Bitmap signature, String date) throws IOException {
        StringBuilder sb = new StringBuilder(html == null ? "" : html);
        if (name != null) {
            sb.append("<p>").append(Html.escapeHtml(name)).append("</p>");
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(11);
        int width = PAGE_WIDTH - 2 * MARGIN;
        StaticLayout text = new StaticLayout(Html.fromHtml(sb.toString()), paint, width,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        PdfDocument document = new PdfDocument();
        int usable = PAGE_HEIGHT - 2 * MARGIN;
        int line = 0;
        int pageNumber = 1;
        PdfDocument.Page page;
        int y;
        do {
            page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber++).create());
            Canvas canvas = page.getCanvas();
            int top = text.getLineCount() > 0 ? text.getLineTop(line) : 0;
            int last = line;
            while (last < text.getLineCount() && text.getLineBottom(last) - top <= usable) {
                last++;
            }
            if (last == line && line < text.getLineCount()) {
                last++;
            }
            canvas.save();
            canvas.translate(MARGIN, MARGIN - top);
            canvas.clipRect(0, top, width, last > 0 ? text.getLineBottom(last - 1) : top);
            text.draw(canvas);
            canvas.restore();
            y = MARGIN + (last > 0 ? text.getLineBottom(last - 1) - top : 0);
            line = last;
            if (line < text.getLineCount()) {
                document.finishPage(page);
            }
        } while (line < text.getLineCount());

        int signatureHeight = signature != null ? 100 : 0;
        if (y + signatureHeight + 30 > PAGE_HEIGHT - MARGIN) {
            document.finishPage(page);
            page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create());
            y = MARGIN;
        }
        Canvas canvas = page.getCanvas();
        if (signature != null) {
            int w = Math.min(width, signature.getWidth() * signatureHeight / Math.max(1, signature.getHeight()));
            canvas.drawBitmap(signature, null, new Rect(MARGIN, y + 10, MARGIN + w, y + 10 + signatureHeight), null);
            y += 10 + signatureHeight;
        }
        if (date != null) {
            canvas.drawText(date, MARGIN, y + 20, paint);
        }
        document.finishPage(page);

        File file = new File(getPDFPath(context, taskId));
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
        } finally {
            document.close();
        }
    }
}
