/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the signed consent document of a task as a PDF: the document's text, then the signer's
 * name, the signature image and the date, on A4 pages in Helvetica.
 */
public class RSHTMLPDFWriter {
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 40;
    private static final int FONT_SIZE = 11;
    private static final int LEADING = 14;
    /** Characters per line at about half an em per character of Helvetica. */
    private static final int LINE_CHARS = (PAGE_WIDTH - 2 * MARGIN) * 2 / FONT_SIZE;
    private static final int PAGE_LINES = (PAGE_HEIGHT - 2 * MARGIN) / LEADING;
    private static final int SIGNATURE_HEIGHT = 100;

    private RSHTMLPDFWriter() {
    }

    /** Where the signed consent PDF of the task is kept. */
    public static String getPDFPath(Context context, String taskId) {
        File dir = new File(context.getFilesDir(), "consent");
        return new File(dir, taskId + ".pdf").getAbsolutePath();
    }

    public static void writePDF(Context context, String taskId, String html, String name,
                                Bitmap signature, String date) throws IOException {
        List<String> lines = new ArrayList<>();
        String text = html == null ? "" : Html.fromHtml(html).toString();
        for (String paragraph : text.split("\n")) {
            wrap(paragraph.trim(), lines);
        }
        if (name != null) {
            lines.add("");
            wrap(name, lines);
        }
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < lines.size(); i += PAGE_LINES) {
            pages.add(lines.subList(i, Math.min(lines.size(), i + PAGE_LINES)));
        }
        int footerLines = (signature != null ? SIGNATURE_HEIGHT / LEADING + 1 : 0) + 2;
        if (pages.isEmpty() || pages.get(pages.size() - 1).size() + footerLines > PAGE_LINES) {
            pages.add(new ArrayList<>());
        }

        Pdf pdf = new Pdf();
        int catalog = pdf.reserve();
        int pagesId = pdf.reserve();
        int font = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        int image = signature != null ? pdf.addImage(signature) : 0;
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages.size(); p++) {
            List<String> pageLines = pages.get(p);
            StringBuilder content = new StringBuilder();
            content.append("BT /F1 ").append(FONT_SIZE).append(" Tf ").append(LEADING).append(" TL ")
                    .append(MARGIN).append(' ').append(PAGE_HEIGHT - MARGIN - FONT_SIZE).append(" Td\n");
            for (String line : pageLines) {
                content.append('(').append(escape(line)).append(") Tj T*\n");
            }
            content.append("ET\n");
            if (p == pages.size() - 1) {
                int y = PAGE_HEIGHT - MARGIN - (pageLines.size() + 1) * LEADING;
                if (signature != null) {
                    int height = SIGNATURE_HEIGHT;
                    int width = Math.min(PAGE_WIDTH - 2 * MARGIN, signature.getWidth() * height / Math.max(1, signature.getHeight()));
                    y -= height;
                    content.append("q ").append(width).append(" 0 0 ").append(height).append(' ')
                            .append(MARGIN).append(' ').append(y).append(" cm /Im1 Do Q\n");
                }
                if (date != null) {
                    content.append("BT /F1 ").append(FONT_SIZE).append(" Tf ").append(MARGIN).append(' ')
                            .append(y - 2 * LEADING).append(" Td (").append(escape(date)).append(") Tj ET\n");
                }
            }
            int contents = pdf.addStream("", content.toString().getBytes(StandardCharsets.ISO_8859_1));
            String resources = "<< /Font << /F1 " + font + " 0 R >>" + (image != 0 ? " /XObject << /Im1 " + image + " 0 R >>" : "") + " >>";
            int page = pdf.add("<< /Type /Page /Parent " + pagesId + " 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT
                    + "] /Resources " + resources + " /Contents " + contents + " 0 R >>");
            kids.append(page).append(" 0 R ");
        }
        pdf.set(pagesId, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        pdf.set(catalog, "<< /Type /Catalog /Pages " + pagesId + " 0 R >>");

        File file = new File(getPDFPath(context, taskId));
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdf.toBytes(catalog));
        }
    }

    /** Breaks a paragraph into lines of at most LINE_CHARS characters, at spaces where possible. */
    private static void wrap(String paragraph, List<String> lines) {
        String rest = paragraph;
        while (rest.length() > LINE_CHARS) {
            int cut = rest.lastIndexOf(' ', LINE_CHARS);
            if (cut <= 0) {
                cut = LINE_CHARS;
            }
            lines.add(rest.substring(0, cut));
            rest = rest.substring(cut).trim();
        }
        lines.add(rest);
    }

    /** A PDF string literal's text; characters outside Latin-1 become '?'. */
    private static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') {
                sb.append('\\').append(c);
            } else if (c < 32 || c > 255) {
                sb.append(c == '\t' ? ' ' : '?');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The objects of a PDF file, numbered from 1. */
    private static class Pdf {
        private final List<byte[]> objects = new ArrayList<>();

        int reserve() {
            objects.add(null);
            return objects.size();
        }

        void set(int id, String dictionary) {
            objects.set(id - 1, dictionary.getBytes(StandardCharsets.ISO_8859_1));
        }

        int add(String dictionary) {
            int id = reserve();
            set(id, dictionary);
            return id;
        }

        int addStream(String entries, byte[] data) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("<< " + entries + " /Length " + data.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
            out.write("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
            objects.add(out.toByteArray());
            return objects.size();
        }

        /** The bitmap as an RGB image, deflated. */
        int addImage(Bitmap bitmap) throws IOException {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                for (int pixel : pixels) {
                    out.write(pixel >> 16);
                    out.write(pixel >> 8);
                    out.write(pixel);
                }
            }
            return addStream("/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", deflated.toByteArray());
        }

        byte[] toBytes(int root) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
            long[] offsets = new long[objects.size()];
            for (int i = 0; i < objects.size(); i++) {
                offsets[i] = out.size();
                out.write(((i + 1) + " 0 obj\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(objects.get(i));
                out.write("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            int xref = out.size();
            StringBuilder trailer = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (long offset : offsets) {
                trailer.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
            }
            trailer.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root ").append(root)
                    .append(" 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            out.write(trailer.toString().getBytes(StandardCharsets.ISO_8859_1));
            return out.toByteArray();
        }
    }
}
