import org.apache.chemistry.opencmis.commons.definitions.MutableDocumentTypeDefinition;
import org.apache.chemistry.opencmis.inmemory.storedobj.impl.StoreManagerImpl;

/**
 * Stand-in for the repository server: the in-memory CMIS server's store, with {@code cmis:document}
 * made versionable so that documents can be created as major versions, checked out and checked in.
 */
public class VersionableDocumentStoreManager extends StoreManagerImpl {

  @Override
  public void createAndInitRepository(String repositoryId, String typeCreatorClassName) {
    super.createAndInitRepository(repositoryId, typeCreatorClassName);
    ((MutableDocumentTypeDefinition) getTypeManager(repositoryId).getTypeById("cmis:document")
        .getTypeDefinition()).setIsVersionable(true);
  }
}
