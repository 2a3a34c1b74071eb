/*
 * Connects to a CMIS repository over AtomPub, creates a folder under the root and a document from
 * a local text file, then checks it out and back in twice with new contents to build three major
 * versions. It then reads the version history, fetches the content of the first update and
 * compares it with the local file, printing a message if they differ. One session and the reused
 * fis and cos variables carry each step, and every stream is closed in a finally block. Input
 * files are resolved against the working directory under testFiles.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class TestVersioningTemp {


  @SuppressWarnings({ "deprecation", "unused", "rawtypes" })
  public static void main(String[] args) {

    SessionFactory factory = SessionFactoryImpl.newInstance();
    Map<String, String> parameter = new HashMap<String, String>();
    parameter.put(SessionParameter.USER, "admin");
    parameter.put(SessionParameter.PASSWORD, "<password>");
    parameter.put(SessionParameter.ATOMPUB_URL, "http://localhost:8080/secure-repo/atom11");
    parameter.put(SessionParameter.BINDING_TYPE,
        BindingType.ATOMPUB.value());

    List<Repository> repositories = factory.getRepositories(parameter);
    // Uses the first repository the endpoint reports; an empty list makes get(0) throw.
    Repository repository = repositories.get(0);
    Session session = repository.createSession();
    // With caching off, each getObject call below reads the object's current state from the
    // repository rather than a copy held by the session.
    session.getDefaultContext().setCacheEnabled(false);

    Map<String, Object> folderProperties = new HashMap<String, Object>();
    folderProperties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
    folderProperties.put(PropertyIds.NAME, "test");

    Folder folder = session.getRootFolder().createFolder(folderProperties);

    String fileNameInitial = "testFiles/initial.txt";
    File fileInitial = new File(fileNameInitial);
    Map<String, Object> fileProperties = new HashMap<String, Object>();

    fileProperties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
    fileProperties.put(PropertyIds.NAME, fileInitial.getName());
    fileProperties.put(PropertyIds.VERSION_LABEL, "initial");

    InputStream fis = null;
    ContentStream cos = null;
    Document initialDoc = null;
    try {
      fis = new FileInputStream(fileInitial);
      cos = session.getObjectFactory().createContentStream(fileNameInitial,
          fileInitial.length(), "text/plain", fis);
      // MAJOR makes the created document the first major version of its series.
      initialDoc = folder.createDocument(fileProperties, cos, VersioningState.MAJOR);
    } catch (IOException e1) {
      throw new RuntimeException(e1);
    } finally {
      IOUtils.closeQuietly(fis);
      // Also closes the stream inside the content stream; when cos is still null, closeQuietly is
      // handed null and does nothing.
      IOUtils.closeQuietly(cos != null ? cos.getStream() : null);
    }

    // Checking out yields the id of a private working copy, which is fetched as a Document so it
    // can be checked in.
    ObjectId checkOutDocId = initialDoc.checkOut();
    Document checkOutDoc = (Document) session.getObject(checkOutDocId);
    String fileNameFirstVersion = "testFiles/version1.txt";
    File fileVersion1 = new File(fileNameFirstVersion);
    try {
      fis = new FileInputStream(fileVersion1);
      cos = session.getObjectFactory().createContentStream(fileNameFirstVersion,
          fileVersion1.length(), "text/plain", fis);
      // true checks in a major version, null leaves properties unchanged, and the last argument is
      // the check-in comment.
      checkOutDoc.checkIn(true, null, cos, "version1");
    } catch (Throwable th) {
      throw new RuntimeException(th);
    } finally {
      IOUtils.closeQuietly(fis);
      IOUtils.closeQuietly(cos != null ? cos.getStream() : null);
    }

    // Checks out again through the same document object that was created first.
    checkOutDocId = initialDoc.checkOut();
    checkOutDoc = (Document) session.getObject(checkOutDocId);
    String fileNameSecondVersion = "testFiles/version2.txt";
    File fileVersion2 = new File(fileNameSecondVersion);
    try {
      fis = new FileInputStream(fileVersion2);
      cos = session.getObjectFactory().createContentStream(fileNameSecondVersion,
          fileVersion2.length(), "text/plain", fis);
      checkOutDoc.checkIn(true, null, cos, "version2");
    } catch (Throwable th) {
      throw new RuntimeException(th);
    } finally {
      IOUtils.closeQuietly(fis);
      IOUtils.closeQuietly(cos != null ? cos.getStream() : null);
    }

    // CMIS lists a version series newest first, so with three versions index 1 is the version1
    // check-in, between version2 at 0 and the initial document at 2.
    List<Document> versions = initialDoc.getAllVersions();
    try {
      fis = new FileInputStream(fileVersion1);
      String versID = versions.get(1).getId();
      Document versDoc = (Document) session.getObject(versID);
      cos = versDoc.getContentStream();
      String returnedContent = IOUtils.toString(cos.getStream());
      // The local file is read in full to give the expected text.
      String expectedContent = IOUtils.toString(fis);
      // StringUtils.equals treats two nulls as equal and a single null as unequal instead of
      // throwing.
      if (!StringUtils.equals(returnedContent, expectedContent)) {
        System.out.println(String.format(
            "Content from the first update doesn't match, Expected %s, Returned %s",
            expectedContent, returnedContent));
      }

    } catch (IOException io) {
      // Read failures here are only printed, so the program ends normally instead of throwing like
      // the earlier steps.
      io.printStackTrace();
    } finally {
      IOUtils.closeQuietly(fis);
      IOUtils.closeQuietly(cos != null ? cos.getStream() : null);
    }

  }

}
