/*
 * Starts a repository server from stubs/pom.xml as a child Maven process before the test and stops
 * it afterwards, polling its AtomPub endpoint until it answers. The test runs
 * TestVersioningTemp.main with standard output captured and requires it to print nothing. It then
 * opens its own CMIS session and reads back the version history of /test/initial.txt. Each version
 * must be major, carry the expected check-in comment and hold the same text as the matching file
 * under testFiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the versioning check against the stand-in repository server, which it starts from stubs/,
 * and reads back what the check stored.
 */
public class TestVersioningTempTest {

  /**
   * Serves both the readiness poll and the session that reads the versions back.
   */
  private static final String ATOMPUB_URL = "http://localhost:8080/secure-repo/atom11";

  private static Process server;

  @BeforeClass
  public static void startServer() throws Exception {
    // Writing the child's output to a file means no unread pipe can fill up and stall it, and the
    // assertion messages point to that log.
    server = new ProcessBuilder("mvn", "-q", "-f", "stubs/pom.xml", "jetty:run-war")
        .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
    // The first start downloads the server's dependencies.
    long deadline = System.currentTimeMillis() + 10 * 60 * 1000;
    // The liveness check comes first, so a crashed server fails at once instead of waiting out the
    // ten-minute deadline; polling every two seconds allows about 300 rounds.
    while (!serverAnswers()) {
      assertTrue("the stand-in server stopped; see target/stub-server.log", server.isAlive());
      assertTrue("the stand-in server did not answer in time",
          System.currentTimeMillis() < deadline);
      Thread.sleep(2000);
    }
  }

  @AfterClass
  public static void stopServer() throws InterruptedException {
    // Still null if starting the process threw.
    if (server != null) {
      server.destroy();
      server.waitFor();
    }
  }

  private static boolean serverAnswers() {
    try {
      // A refused connection while the server is still starting counts as not ready; only status
      // 200 counts as ready.
      return ((HttpURLConnection) new URL(ATOMPUB_URL).openConnection()).getResponseCode() == 200;
    } catch (IOException e) {
      return false;
    }
  }

  @Test
  public void storesTwoMajorVersionsAndFindsTheFirstOneUnchanged() throws Exception {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(printed, true));
    try {
      TestVersioningTemp.main(new String[0]);
    } finally {
      // Restoring in finally keeps System.out usable even when main throws.
      System.setOut(stdout);
    }
    // Any printed output fails the test.
    assertEquals("", printed.toString());

    Map<String, String> parameter = new HashMap<String, String>();
    parameter.put(SessionParameter.USER, "admin");
    parameter.put(SessionParameter.ATOMPUB_URL, ATOMPUB_URL);
    parameter.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
    // Uses the first repository the endpoint lists.
    Session session = SessionFactoryImpl.newInstance().getRepositories(parameter).get(0)
        .createSession();
    List<Document> versions =
        ((Document) session.getObjectByPath("/test/initial.txt")).getAllVersions();

    // getAllVersions lists the newest version first, so index 0 is the last check-in; the
    // initially created version has no check-in comment, hence null.
    String[] files = { "version2.txt", "version1.txt", "initial.txt" };
    String[] comments = { "version2", "version1", null };
    // Checking the count first turns an extra or missing version into a clear failure instead of
    // an index error.
    assertEquals(files.length, versions.size());
    for (int i = 0; i < files.length; i++) {
      Document version = versions.get(i);
      assertTrue(version.isMajorVersion());
      assertEquals(comments[i], version.getCheckinComment());
      assertEquals(
          FileUtils.readFileToString(new File("testFiles", files[i]), StandardCharsets.UTF_8),
          IOUtils.toString(version.getContentStream().getStream(), StandardCharsets.UTF_8));
    }
  }
}
