package com.folioreader.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for FolioReader's FolioActivity (com.folioreader:folioreader 0.3.x), which is not
 * served: a plain Activity that shows the EPUB it was asked to open, its title and the text of its
 * chapters in reading order, in a scrolling text view built in code.
 * <p>
 * The callers pass the file name under {@link #INTENT_EPUB_SOURCE_PATH} with
 * {@link EpubSourceType#ASSESTS}. The name is looked up in the app's assets first, as the library
 * does, and then among the app's own files (where the app downloads its books). A book that can't
 * be found or read is reported with a toast and the screen finishes.
 */
public class FolioActivity extends Activity {

    public static final String INTENT_EPUB_SOURCE_PATH = "com.folioreader.epub_asset_path";
    public static final String INTENT_EPUB_SOURCE_TYPE = "epub_source_type";

    private static final String TAG = "FolioActivity";
    /** How deep the app's own folders are searched for the book's file name. */
    private static final int MAX_SEARCH_DEPTH = 6;

    public enum EpubSourceType {
        ASSESTS
    }

    private String bookTitle;
    private String bookText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(INTENT_EPUB_SOURCE_PATH);
        try {
            Map<String, byte[]> entries = readZip(openEpub(path));
            readBook(entries);
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + path, e);
            Toast.makeText(getApplicationContext(), "خطا در باز کردن کتاب", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setTitle(bookTitle);
        setContentView(buildView());
    }

    /** The book's title as read from its package document (for the screen and for tests). */
    public String getBookTitle() {
        return bookTitle;
    }

    /** The plain text of the book's chapters, in reading order. */
    public String getBookText() {
        return bookText;
    }

    private ScrollView buildView() {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());

        TextView titleView = new TextView(this);
        titleView.setText(bookTitle);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(0xFF000000);
        titleView.setPadding(0, 0, 0, padding);

        TextView textView = new TextView(this);
        textView.setText(bookText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(0xFF212121);
        textView.setLineSpacing(0, 1.3f);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.addView(titleView);
        content.addView(textView);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(0xFFFFFFFF);
        scrollView.addView(content);
        return scrollView;
    }

    /**
     * Opens the book by its name: from the assets, or else the file of that name among the app's
     * own files. An absolute path to an existing file is also accepted.
     */
    private InputStream openEpub(String path) throws IOException {
        if (path == null || path.length() == 0)
            throw new IOException("no epub path given");
        try {
            return getAssets().open(path);
        } catch (IOException notAnAsset) {
            // not bundled: look for the downloaded file below
        }
        File direct = new File(path);
        if (direct.isAbsolute() && direct.isFile())
            return new FileInputStream(direct);

        String name = direct.getName();
        List<File> roots = new ArrayList<>();
        roots.add(new File(getApplicationInfo().dataDir));
        roots.add(getFilesDir());
        File external = getExternalFilesDir(null);
        if (external != null)
            roots.add(external);
        for (File root : roots) {
            File found = find(root, name);
            if (found != null)
                return new FileInputStream(found);
        }
        throw new IOException("epub not found: " + path);
    }

    /** Breadth-first, so a file near the root (such as downloads/books/x.epub) is found first. */
    private static File find(File root, String name) {
        if (root == null || !root.isDirectory())
            return null;
        ArrayDeque<File> dirs = new ArrayDeque<>();
        ArrayDeque<Integer> depths = new ArrayDeque<>();
        dirs.add(root);
        depths.add(0);
        while (!dirs.isEmpty()) {
            File dir = dirs.poll();
            int depth = depths.poll();
            File candidate = new File(dir, name);
            if (candidate.isFile())
                return candidate;
            if (depth >= MAX_SEARCH_DEPTH)
                continue;
            File[] children = dir.listFiles();
            if (children == null)
                continue;
            for (File child : children) {
                if (child.isDirectory()) {
                    dirs.add(child);
                    depths.add(depth + 1);
                }
            }
        }
        return null;
    }

    private static Map<String, byte[]> readZip(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(in);
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory())
                    continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = zip.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                entries.put(entry.getName(), out.toByteArray());
            }
        } finally {
            zip.close();
        }
        if (entries.isEmpty())
            throw new IOException("not a zip file or empty");
        return entries;
    }

    /**
     * Follows the EPUB structure: META-INF/container.xml names the package document (OPF), whose
     * metadata holds the title, whose manifest maps ids to files and whose spine gives the
     * reading order.
     */
    private void readBook(Map<String, byte[]> entries) throws Exception {
        byte[] container = entries.get("META-INF/container.xml");
        if (container == null)
            throw new IOException("no META-INF/container.xml");
        Element rootfile = first(parse(container).getDocumentElement(), "rootfile");
        if (rootfile == null)
            throw new IOException("no rootfile in container.xml");
        String opfPath = rootfile.getAttribute("full-path");
        byte[] opfBytes = entries.get(opfPath);
        if (opfBytes == null)
            throw new IOException("package document missing: " + opfPath);
        String baseDir = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";

        Element opf = parse(opfBytes).getDocumentElement();
        Element title = first(opf, "title");
        bookTitle = title != null ? title.getTextContent().trim() : "";

        Map<String, String> hrefs = new HashMap<>();
        for (Element item : all(opf, "item"))
            hrefs.put(item.getAttribute("id"), item.getAttribute("href"));

        StringBuilder text = new StringBuilder();
        for (Element itemref : all(opf, "itemref")) {
            String href = hrefs.get(itemref.getAttribute("idref"));
            if (href == null)
                continue;
            int hash = href.indexOf('#');
            if (hash >= 0)
                href = href.substring(0, hash);
            byte[] chapter = entries.get(resolve(baseDir, URLDecoder.decode(href, "UTF-8")));
            if (chapter == null)
                continue;
            String chapterText = toPlainText(new String(chapter, "UTF-8"));
            if (chapterText.length() == 0)
                continue;
            if (text.length() > 0)
                text.append("\n\n");
            text.append(chapterText);
        }
        if (bookTitle.length() == 0 && text.length() == 0)
            throw new IOException("the book has no title and no text");
        bookText = text.toString();
    }

    /** Resolves a manifest href against the package document's folder ("a/../b" and "./"). */
    private static String resolve(String baseDir, String href) {
        List<String> parts = new ArrayList<>();
        for (String part : (baseDir + href).split("/")) {
            if (part.length() == 0 || part.equals("."))
                continue;
            if (part.equals("..")) {
                if (!parts.isEmpty())
                    parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            if (path.length() > 0)
                path.append('/');
            path.append(part);
        }
        return path.toString();
    }

    private static final Pattern DROPPED = Pattern.compile(
            "(?is)<head[\\s>].*?</head>|<script[\\s>].*?</script>|<style[\\s>].*?</style>|<!--.*?-->");
    private static final Pattern BREAK = Pattern.compile(
            "(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr|blockquote|section|title)\\s*>");
    private static final Pattern TAG_PATTERN = Pattern.compile("(?s)<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

    /** XHTML to plain text: tags are stripped, block ends become line breaks, entities decoded. */
    static String toPlainText(String xhtml) {
        String s = DROPPED.matcher(xhtml).replaceAll("");
        s = BREAK.matcher(s).replaceAll("\n");
        s = TAG_PATTERN.matcher(s).replaceAll("");
        s = decodeEntities(s);
        StringBuilder out = new StringBuilder();
        for (String line : s.split("\n")) {
            String trimmed = line.replaceAll("[ \\t\\r\\u00A0]+", " ").trim();
            if (trimmed.length() == 0)
                continue;
            if (out.length() > 0)
                out.append('\n');
            out.append(trimmed);
        }
        return out.toString();
    }

    private static String decodeEntities(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String replacement;
            if (name.startsWith("#x") || name.startsWith("#X"))
                replacement = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            else if (name.startsWith("#"))
                replacement = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            else if (name.equals("amp"))
                replacement = "&";
            else if (name.equals("lt"))
                replacement = "<";
            else if (name.equals("gt"))
                replacement = ">";
            else if (name.equals("quot"))
                replacement = "\"";
            else if (name.equals("apos"))
                replacement = "'";
            else if (name.equals("nbsp"))
                replacement = " ";
            else
                replacement = m.group(0);
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(xml));
    }

    private static String localName(Node node) {
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static List<Element> all(Element root, String localName) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (localName.equals(localName(node)))
                found.add((Element) node);
        }
        return found;
    }

    private static Element first(Element root, String localName) {
        List<Element> found = all(root, localName);
        return found.isEmpty() ? null : found.get(0);
    }
}
