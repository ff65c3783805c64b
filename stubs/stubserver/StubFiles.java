/*
 * Does the file work of the stub server with static helpers and no shared state. formPart finds
 * the boundary in the content type, then walks the body from delimiter to delimiter and returns
 * the bytes of the first part whose headers carry the given name. imageExtension and contentType
 * judge types from leading bytes or a file's extension. solidPng deflates unfiltered rows of one
 * RGB colour into IHDR, IDAT and IEND chunks, each closed by a CRC-32 over its type and data. epub
 * writes the uncompressed mimetype entry first, then the container, one right-to-left XHTML page
 * per chapter, the package file and the NCX table of contents, escaping every title and line
 * through xml.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the file side of the app's API server, which can't be had: reads the one file part
 * of an upload (multipart/form-data), draws the plain placeholder pictures of the seed data and
 * builds the EPUB files that books and novels are downloaded as. Used by {@link StubApiServer}.
 */
final class StubFiles {

    private StubFiles() {
    }

    /** One chapter of an EPUB: its title and plain text (paragraphs split by newlines). */
    static final class Chapter {
        String title;
        String text;

        Chapter() {
        }

        Chapter(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    // ---------------------------------------------------------------- multipart

    /**
     * Returns the content of the form part called {@code name}, or null when the body has no such
     * part or the content type names no boundary.
     */
    static byte[] formPart(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersFrom = start + delimiter.length + 2;
            int headersTo = indexOf(body, headerEnd, headersFrom);
            if (headersTo < 0) {
                return null;
            }
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersTo + 4);
            if (next < 0) {
                return null;
            }
            String headers = new String(body, headersFrom, headersTo - headersFrom, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\"")) {
                byte[] content = new byte[next - (headersTo + 4)];
                System.arraycopy(body, headersTo + 4, content, 0, content.length);
                return content;
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** File extension for picture bytes, judged by their first bytes. */
    static String imageExtension(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return ".png";
        }
        if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return ".jpg";
        }
        if (data.length > 11 && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') {
            return ".webp";
        }
        return ".img";
    }

    static String contentType(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".epub")) return "application/epub+zip";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- PNG

    /** A plain PNG of one colour, the placeholder picture of a seed name. */
    static byte[] solidPng(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
                for (int y = 0; y < height; y++) {
                    z.write(0); // filter: none
                    for (int x = 0; x < width; x++) {
                        z.write(rgb >> 16 & 0xff);
                        z.write(rgb >> 8 & 0xff);
                        z.write(rgb & 0xff);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width);
            writeInt(header, height);
            header.write(new byte[]{8, 2, 0, 0, 0}); // 8 bit, RGB, deflate, no filter, no interlace
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A colour picked from the name, so different seed pictures look different. */
    static int colourFor(String name) {
        int[] palette = {0x5C6BC0, 0x26A69A, 0xEF6C00, 0x8D6E63, 0xAB47BC, 0x42A5F5, 0x9CCC65, 0xEC407A};
        return palette[Math.floorMod(name.hashCode(), palette.length)];
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24 & 0xff);
        out.write(value >>> 16 & 0xff);
        out.write(value >>> 8 & 0xff);
        out.write(value & 0xff);
    }

    // ---------------------------------------------------------------- EPUB

    /**
     * A minimal EPUB 2 book: the stored mimetype entry first, the container, the package file, the
     * table of contents and one XHTML file per chapter.
     */
    static byte[] epub(String identifier, String title, String author, List<Chapter> chapters) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
                byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
                ZipEntry entry = new ZipEntry("mimetype");
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(mimetype.length);
                CRC32 crc = new CRC32();
                crc.update(mimetype);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(mimetype);
                zip.closeEntry();

                put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                        + "  <rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
                        + "</container>\n");

                StringBuilder manifest = new StringBuilder();
                StringBuilder spine = new StringBuilder();
                StringBuilder navPoints = new StringBuilder();
                for (int i = 0; i < chapters.size(); i++) {
                    Chapter chapter = chapters.get(i);
                    String id = "chapter" + (i + 1);
                    manifest.append("    <item id=\"").append(id).append("\" href=\"").append(id)
                            .append(".xhtml\" media-type=\"application/xhtml+xml\"/>\n");
                    spine.append("    <itemref idref=\"").append(id).append("\"/>\n");
                    navPoints.append("    <navPoint id=\"nav").append(i + 1).append("\" playOrder=\"").append(i + 1)
                            .append("\"><navLabel><text>").append(xml(chapter.title)).append("</text></navLabel><content src=\"")
                            .append(id).append(".xhtml\"/></navPoint>\n");
                    put(zip, "OEBPS/" + id + ".xhtml", chapterXhtml(chapter));
                }

                put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n"
                        + "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                        + "    <dc:title>" + xml(title) + "</dc:title>\n"
                        + "    <dc:creator>" + xml(author) + "</dc:creator>\n"
                        + "    <dc:language>fa</dc:language>\n"
                        + "    <dc:identifier id=\"bookid\">" + xml(identifier) + "</dc:identifier>\n"
                        + "  </metadata>\n"
                        + "  <manifest>\n"
                        + "    <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
                        + manifest
                        + "  </manifest>\n"
                        + "  <spine toc=\"ncx\">\n" + spine + "  </spine>\n"
                        + "</package>\n");

                put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
                        + "  <head><meta name=\"dtb:uid\" content=\"" + xml(identifier) + "\"/></head>\n"
                        + "  <docTitle><text>" + xml(title) + "</text></docTitle>\n"
                        + "  <navMap>\n" + navPoints + "  </navMap>\n"
                        + "</ncx>\n");
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String chapterXhtml(Chapter chapter) {
        StringBuilder paragraphs = new StringBuilder();
        for (String line : String.valueOf(chapter.text).split("\n")) {
            if (!line.trim().isEmpty()) {
                paragraphs.append("  <p>").append(xml(line.trim())).append("</p>\n");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"fa\" dir=\"rtl\">\n"
                + "<head><title>" + xml(chapter.title) + "</title></head>\n"
                + "<body>\n  <h1>" + xml(chapter.title) + "</h1>\n" + paragraphs + "</body>\n</html>\n";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String xml(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
