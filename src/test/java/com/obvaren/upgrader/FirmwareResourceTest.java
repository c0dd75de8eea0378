/*
 * Runs the project's web application in an embedded Jetty server and checks the firmware service
 * over real HTTP. The server starts once for the whole class on a loopback port. Before each test,
 * the com.obvaren.upgrader.fw.path property is set to that test's fresh temporary folder. Each
 * test then writes image files into label subfolders with image() and reads the results. get()
 * demands a 200 response and returns the body. status() returns only the response code, so it is
 * the helper used for the error cases.
 */
package com.obvaren.upgrader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploys the project's own web.xml in an embedded Jetty and calls the service over HTTP.
 */
public class FirmwareResourceTest {

    // Header: two unused words, image length, image CRC (little-endian), then the payload
    private static final byte[] IMAGE = {
        1, 2, 3, 4,   5, 6, 7, 8,   0x0D, 0x0C, 0x0B, 0x0A,   (byte) 0xEF, (byte) 0xBE, (byte) 0xAD, (byte) 0xDE,
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h'
    };

    /**
     * Shared by all tests and set only in startServer; base ends in a slash so tests can append
     * label/number/number paths.
     */
    private static Server server;
    private static String base;

    /**
     * Gives every test a new empty root that is deleted afterwards, so image folders never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; the real one is known only after start(), which
        // is why base is built last.
        connector.setPort(0);
        server.addConnector(connector);
        // The webapp path is relative, so the tests depend on running from the project directory.
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/firmware/";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void pointAtRoot() {
        // Reset before every test because the temporary root changes each time and one test
        // repoints the property.
        System.setProperty("com.obvaren.upgrader.fw.path", root.getRoot().getPath());
    }

    @Test
    public void describesTheImageOfTheLabelInXmlAndJson() throws Exception {
        image("board", "board-2.cmf", IMAGE);

        // The label in the URL is upper case while the folder is lower case, so the test expects
        // the two to match regardless of case.
        String xml = new String(get(base + "BOARD/7/0x1234", "application/xml"), "UTF-8");
        assertTrue(xml, xml.contains("<swLabel>board-2.cmf</swLabel>"));
        assertTrue(xml, xml.contains("<swLen>0x0A0B0C0D</swLen>"));
        assertTrue(xml, xml.contains("<swCrc>0xDEADBEEF</swCrc>"));
        assertTrue(xml, xml.contains("/firmware/BOARD/7/0x1234/sw/</swUri>"));

        String json = new String(get(base + "BOARD/7/0x1234", "application/json"), "UTF-8");
        assertTrue(json, json.contains("\"swLabel\":\"board-2.cmf\""));
        assertTrue(json, json.contains("\"swLen\":\"0x0A0B0C0D\""));
        assertTrue(json, json.contains("\"swCrc\":\"0xDEADBEEF\""));
        assertTrue(json, json.contains("/firmware/BOARD/7/0x1234/sw/\""));
    }

    @Test
    public void downloadsTheImageWholeOrInChunks() throws Exception {
        image("board", "board-2.cmf", IMAGE);
        // The download URI is read from the XML description rather than built by hand.
        Matcher uri = Pattern.compile("<swUri>(.*)</swUri>")
                .matcher(new String(get(base + "BOARD/7/0x1234", "application/xml"), "UTF-8"));
        assertTrue(uri.find());
        String sw = uri.group(1);

        assertArrayEquals(IMAGE, get(sw, null));
        // Half-open range: offset 16 with len 3 yields bytes 16, 17 and 18, which are 'a', 'b' and
        // 'c'.
        assertArrayEquals(Arrays.copyOfRange(IMAGE, 16, 19), get(sw + "?offset=16&len=3", null));
        // A len running past the end is cut short: offset 20 on the 24-byte image returns just the
        // last 4 bytes.
        assertArrayEquals(Arrays.copyOfRange(IMAGE, 20, IMAGE.length), get(sw + "?offset=20&len=100", null));
    }

    @Test
    public void answersServerErrorWhenTheImageCannotBeServed() throws Exception {
        image("board", "board-2.cmf", IMAGE);
        // Each image is one failure case: no folder, an empty folder, two files in one folder, and
        // a file shorter than the 16-byte header.
        root.newFolder("empty");
        image("twice", "a.cmf", IMAGE);
        image("twice", "b.cmf", IMAGE);
        image("short", "short.cmf", Arrays.copyOf(IMAGE, 15));

        assertEquals(500, status(base + "NONE/1/0x0"));
        assertEquals(500, status(base + "EMPTY/1/0x0"));
        assertEquals(500, status(base + "TWICE/1/0x0"));
        assertEquals(500, status(base + "SHORT/1/0x0"));
        // An offset of 25 lies beyond the 24-byte image.
        assertEquals(500, status(base + "BOARD/1/0x0/sw?offset=" + (IMAGE.length + 1)));
        assertEquals(500, status(base + "BOARD/1/0x0/sw?len=-2"));

        // Set last so the earlier checks still see the real root; the next @Before restores it.
        System.setProperty("com.obvaren.upgrader.fw.path", new File(root.getRoot(), "missing").getPath());
        assertEquals(500, status(base + "BOARD/1/0x0"));
    }

    private void image(String label, String name, byte[] content) throws Exception {
        File dir = new File(root.getRoot(), label);
        // The result of mkdirs is ignored, so a second call for the same label simply adds another
        // file.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), content);
    }

    private static int status(String url) throws Exception {
        // Returns the code even for error responses and reads no body.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    private static byte[] get(String url, String accept) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (accept != null) {
            conn.setRequestProperty("Accept", accept);
        }
        // Checked first because getInputStream throws on error status codes.
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
