/*
 * Starts an embedded Tomcat on a free loopback port that serves src/test/webapp, then fetches
 * /page over HTTP. The page output is checked line by line against values taken from request
 * parameters and from the attributes that Controller sets. Tomcat is started once for the class
 * and stopped after all tests.
 */
package org.sydavia.utils.web.jsp;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JspPageTest {

    /**
     * Sets the request attributes as a controller does, then forwards to the page.
     */
    public static class Controller extends HttpServlet {
        /**
         * Sets the attributes only when parameter m is present: an error on field name with its
         * message, the message taken from m, and the parameters Ann and 3. Requests without m
         * therefore render the no-error state.
         */
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            if (req.getParameter("m") != null) {
                req.setAttribute("_errors", new HashSet<String>(Arrays.asList("name")));
                req.setAttribute("_error_messages", Collections.singletonMap("name", "Name is required"));
                req.setAttribute("_message", req.getParameter("m"));
                req.setAttribute("_message_params", new Object[] {"Ann", 3});
            }
            req.getRequestDispatcher("/page.jsp").forward(req, resp);
        }
    }

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Tomcat tomcat;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        tomcat = new Tomcat();
        // Tomcat's base directory is placed in the temporary folder, so its work files are removed
        // with it.
        tomcat.setBaseDir(tmp.getRoot().getPath());
        // Port 0 lets the system choose the port; the real port is read from the connector after
        // start.
        tomcat.setPort(0);
        Connector connector = tomcat.getConnector();
        connector.setProperty("address", "127.0.0.1");
        tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath());
        tomcat.start();
        port = connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static String get(String query) throws IOException {
        InputStream in = new URL("http://127.0.0.1:" + port + "/page?" + query).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static void assertLines(String page, String... lines) {
        for (String line : lines) {
            // Each expected line must stand whole between newlines, so for example "name=false:"
            // would not match "name=false:x".
            assertTrue(line + " not in:\n" + page, page.contains("\n" + line + "\n"));
        }
    }

    @Test
    public void functionsReadParametersAndErrors() throws Exception {
        // The parameter m makes the controller mark name as erroneous, so hasErrors is true and
        // name shows its message. age is not in the error set, so it shows false with an empty
        // message. two is sent twice, and the page shows c.
        String page = get("one=1&two=b&two=c&m=x");
        assertLines(page, "one=1", "two=c", "absent=def", "inArray=true,false", "hasErrors=true",
                "name=true:Name is required", "age=false:");
        assertLines(get("one=1"), "hasErrors=false", "name=false:");
    }

    @Test
    public void msgTagPrintsTheMessage() throws Exception {
        // Here m is a literal pattern, and its {0} and {1} become Ann and 3. With m=greeting, the
        // msg line shows the text as given, while the i18n line shows the text that greeting maps
        // to, filled with the same parameters.
        assertLines(get("m=" + URLEncoder.encode("Dear {0}, {1} new", "UTF-8")), "msg=Dear Ann, 3 new");
        assertLines(get("m=greeting"), "msg=greeting", "i18n=Hi, Ann! 3 new");
        // Without m, no message attribute is set and both lines come out empty.
        assertLines(get(""), "msg=", "i18n=");
    }
}
