/*
 * Loads seed policy documents and an update manifest from seed policy jars when the bean is built,
 * then uses them to seed, upgrade or reset a policy repository through writable sessions. The
 * document map and the parsed manifest are shared by every operation; markAsSeeded, reset and
 * upgrade throw IOException when the manifest was not loaded. Each public mutating method first
 * checks access permission. It then runs its internal worker inside an ActionExecutor privileged
 * action when one is available, rethrowing IOException and URISyntaxException from the action's
 * cause. Upgrade and reset gather manifest entries between two versions, fetch the affected
 * documents in one search and create, overwrite, delete or revalidate each one. They then stamp
 * the manifest's current version on the repository and commit.
 */
package oracle.wsm.policymanager.bean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import oracle.security.jps.internal.api.runtime.ActionExecutor;
import oracle.wsm.common.platformsupport.PlatformSupportException;
import oracle.wsm.common.platformsupport.ServerUtils;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.schema.repository.RepositoryInfo;
import oracle.wsm.policymanager.IUpgradeManager;
import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.policymanager.bean.util.DocumentManagerUtil;
import oracle.wsm.policymanager.bean.util.ManagedDocument;
import oracle.wsm.policymanager.bean.util.ManagedDocumentFactory;
import oracle.wsm.policymanager.impl.BuildInfo;
import oracle.wsm.policymanager.logging.PMMessageLogger;
import oracle.wsm.policymanager.upgrade.schema.DocEntry;
import oracle.wsm.policymanager.upgrade.schema.PolicyRepositoryUpdates;
import oracle.wsm.policymanager.upgrade.schema.Update;
import oracle.wsm.policymanager.upgrade.schema.UpdateTypeST;
import oracle.wsm.repository.IDocument;
import oracle.wsm.repository.IRepository;
import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;
import oracle.wsm.search.SearchFactory;
import oracle.wsm.xml.XMLUtils;

import org.w3c.dom.Document;

/**
 * UpgradeManagerBean provides implementations to the IUpgradeManager interface.
 */
public class UpgradeManagerBean
  extends AbstractBean
  implements IUpgradeManager
{
  /**
   * Used only by isRelaxedDuplicate: for listed documents, a repository recorded at the first
   * version is also compared against the seed jar of the second version.
   */
  private static final String _11_1_1_7 = "11.1.1.7";
  private static final String _11_1_1_6 = "11.1.1.6";

  private class VersionComparator implements Comparator<Update>
  {
    private static final String VER_PART_SEPARATOR = ".";

    public VersionComparator()
    {
      super();
    }

    public int compare(Update u1, Update u2)
    {
      // Exactly one null argument sorts the null update after the non-null one.
      if (null == u1 && null != u2)
      {
        return 1;
      }
      else if (null != u1 && null == u2)
      {
        return -1;
      }

      String v1 = u1.getVersion();
      String v2 = u2.getVersion();

      // StringTokenizer skips empty parts, so "11..1" yields the parts 11 and 1.
      StringTokenizer st1 = new StringTokenizer(v1, VER_PART_SEPARATOR);
      StringTokenizer st2 = new StringTokenizer(v2, VER_PART_SEPARATOR);

      String part1 = null;
      String part2 = null;

      while (st1.hasMoreElements() && st2.hasMoreElements())
      {
        part1 = st1.nextToken();
        part2 = st2.nextToken();

        // A non-numeric part makes Integer.valueOf throw NumberFormatException, which leaves
        // compare as an unchecked exception.
        int val1 =
          null != part1 && 0 < part1.trim().length() ? Integer.valueOf(part1.trim()).intValue()
                                                    : 0;
        int val2 =
          null != part2 && 0 < part2.trim().length() ? Integer.valueOf(part2.trim()).intValue()
                                                    : 0;

        if (val1 > val2)
        {
          return 1;
        }

        if (val1 < val2)
        {
          return -1;
        }
      }

      if (st1.hasMoreElements())
      {
        return 1;
      }

      if (st2.hasMoreElements())
      {
        return -1;
      }

      return 0;
    }
  }

  /**
   * Serves both as the logger name and as the source class in every entering/exiting trace.
   */
  private static final String UMB_CLASSNAME =
    UpgradeManagerBean.class.getName();
  private static final Logger LOGGER =
    Logger.getLogger(UMB_CLASSNAME);

  /**
   * Key under which the manifest arrives in the map from loadDocumentsFromSeedJar; it is parsed
   * into repoUpdates and then removed so it is never written as a policy document.
   */
  private static String UPDATE_XML_FILE_NAME = "META-INF/updates.xml";
  /**
   * A reset with deletePartition never deletes a repository document whose URI contains this text.
   */
  private static String META_INF_PATH = "META-INF";
  /**
   * Seed document text keyed by document URI, merged from all seed jars; a URI present in several
   * jars keeps the text from the last jar loaded.
   */
  private Map<String, String> seedDocuments = new HashMap<String, String>();
  /**
   * Parsed manifest; if several jars carry one, the last one parsed successfully wins, and it
   * stays null when none is found or parsing fails.
   */
  private PolicyRepositoryUpdates repoUpdates = null;

  /**
   * Result value for an update entry skipped because the stored document matches no earlier seed
   * release and has therefore been changed in the repository.
   */
  private static final String NOT_UPDATED = "NOT_UPDATED";

  private static final String SEED_POL_NAME_PREFIX = "wsm-seed-policies";
  private static final String JAR_EXTENSION = ".jar";

  /**
   * Directory of the per-release seed jars, relative to the common components home.
   */
  private static final String SEED_POLICIES_DIR =
    "modules" + File.separator + "oracle.wsm.policies_11.1.1";
  
  /**
   * Passed with the method name to checkAccessPermission by each public method.
   */
  private static final String BEAN_NAME = "UpgradeManager";

  /**
   * Jar discovery failure is only logged, so the bean can exist with no seed documents and a null
   * manifest, and later operations fail with IOException instead.
   */
  public UpgradeManagerBean()
  {
    super(UMB_CLASSNAME, LOGGER);
    try
    {
      loadSeedPolicyJar(null);
    }
    catch (IOException e)
    {
      PMMessageLogger.warningUnableToLoadSeedPoliciesJar(e);
    }
  }

  /**
   * Same discovery and failure handling as the default constructor, with the given bean type
   * passed to the base class.
   */
  public UpgradeManagerBean(String beanType)
  {
    super(UMB_CLASSNAME, LOGGER, beanType);
    try
    {
      loadSeedPolicyJar(null);
    }
    catch (IOException e)
    {
      PMMessageLogger.warningUnableToLoadSeedPoliciesJar(e);
    }
  }

  /**
   * Unlike the other constructors, a failure to load the given jar propagates; a null jar falls
   * back to automatic discovery.
   */
  public UpgradeManagerBean(IRepository repository, JarFile seedPoliciesJar) throws IOException
  {
    super(UMB_CLASSNAME, LOGGER, repository, BEAN_ACCESS_LOCAL);
    if (null != seedPoliciesJar)
    {
      List<JarFile> seedPoliciesJarList = new ArrayList<JarFile>();
      seedPoliciesJarList.add(seedPoliciesJar);
      loadSeedPolicyJar(seedPoliciesJarList);
    }
    else
    {
      loadSeedPolicyJar(null);
    }
  }

  private List<DocEntry> findDiff(PolicyRepositoryUpdates repoUpdates,
                                  String repositoryVersion,
                                  String currentVersion)
    throws IllegalArgumentException
  {
    List<DocEntry> updatesSinceRepVersion = new ArrayList<DocEntry>();
    if (null == repoUpdates || null == repositoryVersion || null == currentVersion ||
        0 >= repositoryVersion.trim().length() || 0 >= currentVersion.trim().length())
    {
      PMMessageLogger.severeMessage("WSM-02074");
      throw new IllegalArgumentException(new PolicyManagerException("WSM-02074"
        ).getLocalizedMessage());
    }
    // Sorting a new list leaves the order of the manifest's own update list unchanged.
    List<Update> updates = new ArrayList<Update>(repoUpdates.getUpdate());

    if (null != updates && 0 < updates.size())
    {
      VersionComparator comparator = new VersionComparator();
      Collections.sort(updates, comparator);
      for (Update update : updates)
      {
        // The bounds are wrapped in Update objects only so the same comparator can compare them
        // with each update.
        if (0 < comparator.compare(update, new Update(repositoryVersion)) &&
            0 >= comparator.compare(update, new Update(currentVersion)))
        {
          List<DocEntry> docUpdates = update.getDocEntry();
          if (null == docUpdates)
            continue;

          for (DocEntry entry : docUpdates)
          {
            updatesSinceRepVersion.add(entry);
          }

        }
      }
    }

    return updatesSinceRepVersion;
  }

  /**
   * A read-only session is enough because this only reads the seeded flag.
   */
  public boolean isSeeded() throws IOException
  {
    checkAccessPermission(BEAN_NAME, "isSeeded");

    LOGGER.entering(UMB_CLASSNAME, "isSeeded");

    boolean isSeeded = false;

    try
    {
      ISession session = createSession(false);
      isSeeded = session.isSeeded();
    }
    finally
    {
      LOGGER.exiting(UMB_CLASSNAME, "isSeeded");
    }

    return isSeeded;
  }

  /**
   * Load the updates.xml and seed documents into memory.
   *
   * @param seedPoliciesJars  the seed policies jar files, null or empty if they should be
   * discovered automatically
   * @throws IOException when the seed policies jar files cannot be accessed or loaded
   */
  private void loadSeedPolicyJar(List<JarFile> seedPoliciesJars) throws IOException
  {
    // A null or empty list falls back to DocumentManagerUtil's automatic jar lookup.
    if (seedPoliciesJars == null || seedPoliciesJars.isEmpty())
    {
      LOGGER.log(Level.FINE,
                 "Automatic searching for seed policies jar file as a path to it is not supplied.");
      seedPoliciesJars = DocumentManagerUtil.loadSeedPolicyJars();
    }
    else
    {
      if (LOGGER.isLoggable(Level.FINE))
        LOGGER.log(Level.FINE, "Seed policies jar file path is " + seedPoliciesJars.toString());
    }

    // Each jar's documents are merged into the shared map before the manifest is looked for, so
    // the map scanned here also holds earlier jars' documents.
    for (JarFile seedPoliciesJar : seedPoliciesJars)
    {
      seedDocuments.putAll(DocumentManagerUtil.loadDocumentsFromSeedJar(seedPoliciesJar));

      if (null != seedDocuments && (!seedDocuments.isEmpty()))
      {
        String keyNeedToRemove = null;

        for (Map.Entry<String, String> entry : seedDocuments.entrySet())
        {
          // Only the manifest entry matters here; the loop stops at the first match.
          if (!entry.getKey().equals(UPDATE_XML_FILE_NAME))
            continue;
          else
          {
            keyNeedToRemove = entry.getKey();
            try
            {
              // A manifest that fails to parse is only logged, so repoUpdates keeps whatever an
              // earlier jar set, possibly null.
              repoUpdates =
                  DocumentManagerUtil.convertStrToPolicyRepositoryUpdates(entry.getValue());
            }
            catch (IllegalArgumentException iae)
            {
              PMMessageLogger.warningUnableToLoadSeedPoliciesJar(iae);
            }
            break;
          }
        }
  
        // remove the updates.xml from the seedDocuments as it is metadata (NOT policy data)
        if (null != keyNeedToRemove)
          seedDocuments.remove(keyNeedToRemove);
      }
    }
  }

  /**
   * Records the manifest's current version with the given label as the seed version, but only when
   * the repository is not yet seeded. It returns true when it was already seeded and nothing was
   * written, and false after writing and committing.
   */
  public boolean markAsSeeded(final String label) throws IOException
  {
    checkAccessPermission(BEAN_NAME, "markAsSeeded");

    LOGGER.entering(UMB_CLASSNAME, "markAsSeeded", label);

    Boolean alreadySeeded = null;

    try
    {
      // Without a manifest there is no current version to record.
      if (repoUpdates == null)
      {
        throw new IOException(PMMessageLogger.warningRepoUpdatesNull());
      }

      // Session needs to be non read-only as we would like to update the base
      // line version information
      ISession session = createSession(true);
      if (session.isSeeded())
      {
        alreadySeeded = true;
      }
      else
      {
        session.setSeedVersion(repoUpdates.getCurrentVersion(), label);
        session.commit(false);
        alreadySeeded = false;
      }

      return alreadySeeded;
    }
    finally
    {
      LOGGER.exiting(UMB_CLASSNAME, "markAsSeeded", alreadySeeded);
    }
  }

  /**
   * Public entry for reset: checks permission, then runs resetWSMPolicyRepository_Internal
   * directly or, when an ActionExecutor exists, as a privileged action. The result maps each
   * touched document URI to CREATE, UPDATE or DELETE.
   */
  public Map<String, String> resetWSMPolicyRepository(final boolean deletePartition) throws IOException, URISyntaxException
  {
    checkAccessPermission(BEAN_NAME, "resetWSMPolicyRepository");

    LOGGER.entering(UMB_CLASSNAME, "resetWSMPolicyRepository", new Object[]
                    {Boolean.valueOf(deletePartition)});

    try
    {
      ActionExecutor actionExecutor = getActionExecutor();

      if (null == actionExecutor)
      {
        // No executor: run in the caller's own context.
        return resetWSMPolicyRepository_Internal(deletePartition);
      }

      try
      {
        Map<String, String> docsUpdated = actionExecutor.execute(new PrivilegedExceptionAction<Map<String, String>>()
          {
            public Map<String, String> run() throws IOException, URISyntaxException
            {
              return UpgradeManagerBean.this.resetWSMPolicyRepository_Internal(deletePartition);
            }
          });

        return docsUpdated;
      }
      catch (PrivilegedActionException e)
      {
        // The action's checked exceptions arrive wrapped; the two declared types are rethrown as
        // they are and anything else becomes IllegalStateException.
        Throwable actualException = e.getCause();
        if (actualException instanceof IOException)
        {
          throw ((IOException) actualException);
        }
        else if (actualException instanceof URISyntaxException)
        {
          throw ((URISyntaxException) actualException);
        }
        else
        {
          throw (new IllegalStateException(PMMessageLogger.severeInvalidException(actualException)));
        }
      }
    }
    finally
    {
      LOGGER.exiting(UMB_CLASSNAME, "resetWSMPolicyRepository");
    }
  }

  /**
   * Has two modes. With deletePartition, it deletes every stored document that is neither a seed
   * nor under META-INF and rewrites all seeds. Without it, it reapplies the manifest entries from
   * the base version up to the repository's recorded version. Either way it finally stamps the
   * manifest's current version and commits.
   */
  private Map<String, String> resetWSMPolicyRepository_Internal(boolean deletePartition) throws IOException, URISyntaxException
  {
    // True once any write or policy revalidation in this method reports true; it decides the
    // commit argument.
    boolean updateTimestamp = false;

    Map<String, String> docsUpdated = new HashMap<String, String>();

    if (repoUpdates == null)
    {
      throw new IOException(PMMessageLogger.warningRepoUpdatesNull());
    }

    // Session needs to be non read-only as we would like to update the base
    // line version information
    ISession session = createSession(true);

    List<IDocument>   documentList = null;

    if(deletePartition)
    {
      // A search with a single empty criterion is how the delete mode lists the whole repository.
      SearchExpression expression = new SearchExpression();
      SearchCriterion  criterion = new SearchCriterion();

      expression.add(criterion);

      documentList = retrieveDocuments(session, expression, true, false);

      SearchCriterion docCriterion = null;
      String documentURI = null;
      for( IDocument  document : documentList)
      {
        docCriterion = document.getCriterion();
        documentURI  = docCriterion.getDocumentURI();

        // Only documents that exist, have no seed with the same URI and lie outside META-INF are
        // removed.
        if(!seedDocuments.containsKey(documentURI) && document.isFound() && !documentURI.contains(META_INF_PATH))
        {
          document.delete();
          docsUpdated.put(documentURI, UpdateTypeST.DELETE.toString());
        }

      }

      // Every seed is reported as CREATE even if it already existed, since all of them are
      // rewritten below.
      for(String documentName : seedDocuments.keySet())
      {
        docsUpdated.put(documentName, UpdateTypeST.CREATE.toString());
      }

      try
      {
        // WRITE_ALWAYS overwrites existing copies, so any repository changes to seed documents are
        // lost in this mode.
        updateTimestamp = writeDocuments(null, seedDocuments.values(), "WRITE_ALWAYS", session, true);
      }
      catch (JAXBException e)
      {
        throw (new IOException(e));
      }

    }
    else
    {
      RepositoryInfo   reposInfo = session.getRepositoryInfo();
      String           repositoryVersion = reposInfo.getRepositoryVersion();

      // An unrecorded repository version is treated as the base version, so the range below is
      // empty.
      if (null == repositoryVersion || repositoryVersion.isEmpty())
           repositoryVersion = repoUpdates.getBaseList().getVersion();

      // The range runs from the base version to the repository's own version, restoring seeds to
      // the state that version expects rather than moving to the current one.
      List<DocEntry> updates =
       findDiff(repoUpdates, repoUpdates.getBaseList().getVersion(), repositoryVersion);

      Map<SearchCriterion, ManagedDocument>
                newDocMap = new HashMap<SearchCriterion, ManagedDocument>();
      Map<SearchCriterion, ManagedDocument>
                updateDocMap = new HashMap<SearchCriterion, ManagedDocument>();

      List<SearchCriterion>
                deletedDocs = new ArrayList<SearchCriterion>();

      // Construct expression to retrieve documents defined by updates.
      SearchExpression expression = new SearchExpression();

      String docName = null;
      for (DocEntry update : updates)
      {
        SearchCriterion criterion = SearchFactory.getDocument(update);
        docName = criterion.getDocumentURI();

        expression.add(criterion);

        // Entries whose document text is missing from the seed jars produce no ManagedDocument and
        // are dropped from the create and update maps.
        if (update.getUpdateType() == UpdateTypeST.CREATE)
        {
          ManagedDocument managedDoc =
            createManagedDocument(session, seedDocuments.get(docName));
          if (null != managedDoc)
          {
            newDocMap.put(criterion, managedDoc);
          }
        }
        else if (update.getUpdateType() == UpdateTypeST.UPDATE)
        {
          ManagedDocument managedDoc =
            createManagedDocument(session, seedDocuments.get(docName));
          if (null != managedDoc)
          {
            updateDocMap.put(criterion, managedDoc);
          }
        }
        else
        if (update.getUpdateType() == UpdateTypeST.DELETE)
        {
          deletedDocs.add(criterion);
        }
      }
      List<IDocument>
        documents = retrieveDocuments(session, expression, false, true);

      String documentURI = null;
      for (IDocument document : documents)
      {

        SearchCriterion criterion = document.getCriterion();
        documentURI = criterion.getDocumentURI();
        if (document.isFound())
        {
          // Unlike upgrade, an UPDATE entry here overwrites the stored copy without checking
          // whether it was changed in the repository.
          if (deletedDocs.contains(criterion))
          {
            document.delete();
            docsUpdated.put(documentURI, UpdateTypeST.DELETE.toString());
          }
          else
          if (updateDocMap.containsKey(criterion))
          {
            updateTimestamp |=
                writeDocument(document, updateDocMap.get(criterion),
                              "WRITE_EXISTING", session, true);
            docsUpdated.put(documentURI, UpdateTypeST.UPDATE.toString());
          }
          else
          {
            // Found documents not named by any entry are only revalidated and rewritten if
            // validation altered them.
            updateTimestamp |= updateExistingForRuntimeChange(docsUpdated, session, criterion,
              document);
          }
        }
        else if (newDocMap.containsKey(criterion))
        {
          updateTimestamp |=
              writeDocument(document, newDocMap.get(criterion),
                            "WRITE_ALWAYS", session, true);
          docsUpdated.put(documentURI, UpdateTypeST.CREATE.toString());
        }
        else if (updateDocMap.containsKey(criterion))
        {
          // An UPDATE entry whose document is absent is recreated from the seed.
          updateTimestamp |=
              writeDocument(document, updateDocMap.get(criterion),
                            "WRITE_ALWAYS", session, true);
          docsUpdated.put(documentURI, UpdateTypeST.UPDATE.toString());
        }
      }
    }

    session.setSeedVersion(repoUpdates.getCurrentVersion(), BuildInfo.VIEW_LABEL);

    // Commit does not update repository if there is no change.
    session.commit(!updateTimestamp);

    return docsUpdated;
  }
  /**
   * Parses seed text into a ManagedDocument bound to the session, returning null when the text is
   * null (no seed for that URI); a JAXBException is rethrown as IOException.
   */
  private ManagedDocument createManagedDocument(ISession session, String doc)
    throws IOException, URISyntaxException
  {
    ManagedDocument managedDoc = null;
    if (null != doc)
    {
      try
      {
        managedDoc =
            ManagedDocumentFactory.createManagedDocument(session, doc);
      }
      catch (JAXBException e)
      {
        throw (new IOException(e));
      }
    }
    return managedDoc;
  }

  /**
   * Seed the repository with the default policies and assertion templates, and
   * policy sets.
   */
  public void seedWSMPolicyRepository() throws IOException, URISyntaxException
  {
    // Public entry for initial seeding; same permission check and privileged-action handling as
    // reset and upgrade, but nothing is returned.
    checkAccessPermission(BEAN_NAME, "seedWSMPolicyRepository");

    LOGGER.entering(UMB_CLASSNAME, "seedWSMPolicyRepository");

    try
    {
      ActionExecutor actionExecutor = getActionExecutor();

      if (null != actionExecutor)
      {
        try
        {
          actionExecutor.execute(new PrivilegedExceptionAction<Object>()
            {
              public Object run() throws IOException, URISyntaxException
              {
                UpgradeManagerBean.this.seedWSMPolicyRepository_Internal();

                return null;
              }
            });
        }
        catch (PrivilegedActionException e)
        {
          Throwable actualException = e.getCause();
          if (actualException instanceof IOException)
          {
            throw ((IOException) actualException);
          }
          else if (actualException instanceof URISyntaxException)
          {
            throw ((URISyntaxException) actualException);
          }
          else
          {
            throw (new IllegalStateException(PMMessageLogger.severeInvalidException(actualException)));
          }
        }
      }
      else
      {
        seedWSMPolicyRepository_Internal();
      }
    }
    finally
    {
      LOGGER.exiting(UMB_CLASSNAME, "seedWSMPolicyRepository");
    }
  }

  /**
   * Does nothing on an already seeded repository; otherwise writes every seed with WRITE_NEW, sets
   * the seed version to the manifest's current version and commits.
   */
  private void seedWSMPolicyRepository_Internal() throws IOException, URISyntaxException
  {
    // Session needs to be non read-only as the seed documents and the seed
    // version are written
    ISession session = createSession(true);
    if (session.isSeeded())
    {
      return;
    }
    try
    {
      writeDocuments(null, seedDocuments.values(), "WRITE_NEW", session, false);
    }
    catch (JAXBException e)
    {
      throw (new IOException(e));
    }

    // Set seed version to match current version.
    session.setSeedVersion(repoUpdates.getCurrentVersion(), BuildInfo.VIEW_LABEL);

    session.commit(false);
  }

  /**
   * Public entry for upgrade: checks permission, then runs upgradeWSMPolicyRepository_Internal
   * directly or as a privileged action. The result maps each document URI to CREATE, UPDATE,
   * DELETE or NOT_UPDATED.
   */
  public Map<String, String> upgradeWSMPolicyRepository() throws IOException,
                                                                 URISyntaxException
  {
    checkAccessPermission(BEAN_NAME, "upgradeWSMPolicyRepository");

    LOGGER.entering(UMB_CLASSNAME, "upgradeWSMPolicyRepository");

    try
    {
      ActionExecutor actionExecutor = getActionExecutor();

      if (null == actionExecutor)
      {
        return upgradeWSMPolicyRepository_Internal();
      }

      try
      {
        Map<String, String> updatesMade = actionExecutor.execute(new PrivilegedExceptionAction<Map<String, String>>()
          {
            public Map<String, String> run() throws IOException, URISyntaxException
            {
              return UpgradeManagerBean.this.upgradeWSMPolicyRepository_Internal();
            }
          });

        return updatesMade;
      }
      catch (PrivilegedActionException e)
      {
        Throwable actualException = e.getCause();
        if (actualException instanceof IOException)
        {
          throw ((IOException) actualException);
        }
        else if (actualException instanceof URISyntaxException)
        {
          throw ((URISyntaxException) actualException);
        }
        else
        {
          throw (new IllegalStateException(PMMessageLogger.severeInvalidException(actualException)));
        }
      }
    }
    finally
    {
      LOGGER.exiting(UMB_CLASSNAME, "upgradeWSMPolicyRepository");
    }
  }

  /**
   * Moves the repository from its recorded version to the manifest's current version. It creates
   * new seeds and deletes removed ones. It overwrites updated seeds only where the stored copy
   * still equals some earlier shipped seed, and revalidates every other found document.
   */
  private Map<String, String> upgradeWSMPolicyRepository_Internal() throws IOException,
                                                                           URISyntaxException
  {
    Map<String, String> updatesMade = new HashMap<String, String>();
    boolean updateTimestamp = false;

    if (repoUpdates == null)
    {
      throw (new IOException(PMMessageLogger.warningRepoUpdatesNull()));
    }

    // Session needs to be non read-only as we would like to update the base
    // line version information
    ISession session = createSession(true);

    RepositoryInfo reposInfo = session.getRepositoryInfo();
    String repositoryVersion = reposInfo.getRepositoryVersion();

    // A repository without a recorded version is treated as being at the manifest's base version.
    if (null == repositoryVersion || repositoryVersion.isEmpty())
      repositoryVersion = repoUpdates.getBaseList().getVersion();

    String currentVersion = repoUpdates.getCurrentVersion();

    List<DocEntry> updates =
      findDiff(repoUpdates, repositoryVersion, currentVersion);

    // Releases whose seeds an unmodified stored document could still equal: from the repository
    // version up to, but not including, the current one.
    Set<String> releaseVersions =
      findDiffReleaseVersions(repoUpdates, repositoryVersion, currentVersion);

    // Construct expression to retrieve documents defined by updates.
    SearchExpression expression = new SearchExpression();
    // The empty criterion makes the search return the whole repository, so documents named by no
    // entry, including those to delete, come back as well.
    SearchCriterion defaultCriterion = new SearchCriterion();
    expression.add(defaultCriterion);

    Map<SearchCriterion, ManagedDocument> newDocMap =
      new HashMap<SearchCriterion, ManagedDocument>();
    Map<SearchCriterion, ManagedDocument> updateDocMap =
      new HashMap<SearchCriterion, ManagedDocument>();
    List<SearchCriterion> deleteDocList =
      new ArrayList<SearchCriterion>();

    String docName = null;
    for (DocEntry update : updates)
    {
      SearchCriterion criterion = SearchFactory.getDocument(update);
      docName = criterion.getDocumentURI();
      if (UpdateTypeST.CREATE == update.getUpdateType())
      {
        ManagedDocument managedDoc =
          createManagedDocument(session, seedDocuments.get(docName));
        if (null != managedDoc)
        {
          newDocMap.put(criterion, managedDoc);
        }
        expression.add(criterion);
      }
      else
      if (UpdateTypeST.UPDATE == update.getUpdateType())
      {
        ManagedDocument managedDoc =
          createManagedDocument(session, seedDocuments.get(docName));
        if (null != managedDoc)
        {
          updateDocMap.put(criterion, managedDoc);
        }
        expression.add(criterion);
      }
      else
      if (UpdateTypeST.DELETE == update.getUpdateType())
      {
        // Delete entries are not added to the expression; they are matched among the documents the
        // empty criterion returns.
        deleteDocList.add(criterion);
      }
    }

    List<IDocument> documents =
      retrieveDocuments(session, expression, false, true);

    SearchCriterion criterion = null;
    String documentURI = null;
    for (IDocument document : documents)
    {
      criterion = document.getCriterion();
      documentURI = criterion.getDocumentURI();

      // Contribution documents are skipped entirely: never deleted, overwritten or revalidated.
      if (criterion.getDocumentType().equals("contributions")) continue;

      if (document.isFound())
      {
        if (deleteDocList.contains(criterion))
        {
          document.delete();
          updatesMade.put(documentURI, UpdateTypeST.DELETE.toString());
        }
        else
        if (updateDocMap.containsKey(criterion))
        {
          // The stored copy is re-parsed so it can be compared with each earlier release's seed
          // document.
          ManagedDocument reposManagedDoc = null;

          try
          {
            reposManagedDoc =
                  ManagedDocumentFactory.createManagedDocument(session,
                                                               ManagedDocument.marshall(document.getDocument()));
          }
          catch (JAXBException e)
          {
            throw (new IOException(e));
          }

          // If the stored copy equals no earlier seed, even under the relaxed rule, it was changed
          // in the repository and is left as it is.
          if ((!isDuplicate(session, reposManagedDoc, releaseVersions, criterion)) &&
              (!isRelaxedDuplicate(session, reposManagedDoc, repositoryVersion, criterion, documentURI)))
          {
            updatesMade.put(documentURI, NOT_UPDATED);
            
            continue;
          }

          updateTimestamp |=
              writeDocument(document, updateDocMap.get(criterion),
                            "WRITE_ALWAYS", session, true);
          updatesMade.put(documentURI, UpdateTypeST.UPDATE.toString());
        }
        else
        {
          updateTimestamp |= 
            updateExistingForRuntimeChange(updatesMade, session, criterion, document);
        }
      }
      else if (newDocMap.containsKey(criterion))
      {
        // WRITE_NEW is used for documents the search did not find.
        updateTimestamp |=
            writeDocument(document, newDocMap.get(criterion),
                          "WRITE_NEW", session, true);
        updatesMade.put(documentURI, UpdateTypeST.CREATE.toString());
      }
      else
      if (updateDocMap.containsKey(criterion))
      {
        // An updated seed missing from the repository is written as a fresh copy.
        updateTimestamp |=
            writeDocument(document, updateDocMap.get(criterion),
                          "WRITE_ALWAYS", session, true);
        updatesMade.put(documentURI, UpdateTypeST.UPDATE.toString());
      }
    }

    session.setSeedVersion(repoUpdates.getCurrentVersion(), BuildInfo.VIEW_LABEL);

    // Commit does not update repository if there is no change.
    session.commit(!updateTimestamp);

    return updatesMade;
  }

  private boolean isRelaxedDuplicate(ISession session, ManagedDocument reposManagedDoc, String repositoryVersion, 
                                   SearchCriterion criterion, String documentURI) 
                                   throws IOException, URISyntaxException
  {
    List<String> documentsForRelaxedCondition = new ArrayList<String>();
    
    documentsForRelaxedCondition.add("oracle/wss11_saml_token_identity_switch_with_message_protection_client_policy");
    documentsForRelaxedCondition.add("oracle/wss11_saml_token_with_message_protection_client_template"); 
    documentsForRelaxedCondition.add("oracle/wss11_username_token_with_message_protection_client_policy"); 
    documentsForRelaxedCondition.add("oracle/wss11_username_token_with_message_protection_client_template"); 

    documentsForRelaxedCondition.add("oracle/wss_saml_token_bearer_over_ssl_client_policy"); 
    documentsForRelaxedCondition.add("oracle/wss_saml_token_bearer_over_ssl_client_template"); 
    documentsForRelaxedCondition.add("oracle/wss_username_token_client_policy"); 
    documentsForRelaxedCondition.add("oracle/wss_username_token_client_template"); 
    documentsForRelaxedCondition.add("oracle/wss_username_token_over_ssl_client_policy"); 
    documentsForRelaxedCondition.add("oracle/wss_username_token_over_ssl_client_template"); 

    documentsForRelaxedCondition.add("oracle/wss10_saml20_token_with_message_protection_client_template"); 
    documentsForRelaxedCondition.add("oracle/wss10_saml20_token_with_message_protection_service_template"); 
    documentsForRelaxedCondition.add("oracle/wss10_saml_token_with_message_protection_client_template"); 
    documentsForRelaxedCondition.add("oracle/wss10_saml_token_with_message_protection_service_template"); 
    documentsForRelaxedCondition.add("oracle/wss10_username_token_with_message_protection_client_template"); 
    documentsForRelaxedCondition.add("oracle/wss10_username_token_with_message_protection_service_template"); 

    if (_11_1_1_7.equals(repositoryVersion) && documentsForRelaxedCondition.contains(documentURI))
    { 
      Set<String> releaseVersions = new TreeSet<String>();
      releaseVersions.add(_11_1_1_6);
      
      return isDuplicate(session, reposManagedDoc, releaseVersions, criterion);
    }
    
    return false;  
  }

  private Set<String> findDiffReleaseVersions(PolicyRepositoryUpdates repoUpdates,
                                              String repositoryVersion, String currentVersion)
  {
    Set<String> versions = new TreeSet<String>();
    List<Update> updates = new ArrayList<Update>(repoUpdates.getUpdate());
    String baseVersion = repoUpdates.getBaseList().getVersion();

    if (0 == baseVersion.compareTo(repositoryVersion))
    {
      versions.add(baseVersion);
    }

    if (null != updates && 0 < updates.size())
    {
      VersionComparator comparator = new VersionComparator();
      for (Update update : updates)
      {
        String updateVersion = update.getVersion();
        if (0 <= comparator.compare(update, new Update(repositoryVersion))
            && 0 > comparator.compare(update, new Update(currentVersion)))
        {
          versions.add(updateVersion);
        }
      }
    }

    return versions;
  }

  /**
   * Re-parses a stored document with its criterion and validates it, which may change it. If it
   * changed, the new content is written back through document.update. It returns true only when
   * the changed document is a policy or policy set, so other changed types are written without
   * affecting the commit flag.
   */
  private boolean updateExistingForRuntimeChange(Map<String, String> updatesMade,
                                              ISession session,
                                              SearchCriterion documentCriterion,
                                              IDocument document)
    throws IOException, URISyntaxException
  {
    ManagedDocument reposManagedDoc = null;
    String          docType = null;

    try
    {
      reposManagedDoc =
          ManagedDocumentFactory.createManagedDocument(session,
                                                       ManagedDocument.marshall(document.getDocument()),
                                                       documentCriterion);
    }
    catch (JAXBException e)
    {
      throw (new IOException(e));
    }

   // The flag checked next reflects changes made by this validation pass.
   reposManagedDoc.validate(true, Locale.getDefault());
   if(reposManagedDoc.isDocumentUpdated())
   {
     document.update(reposManagedDoc.getDocument());

     docType = documentCriterion.getDocumentType();
     if("policies".equals(docType) || "policysets".equals(docType))
     {
       return true;
     }
   }

   return false;
  }

  /**
   * True at the first release whose seed jar holds a document with the same criterion equal to the
   * stored one; false for an empty version set or when no release seed is found.
   */
  private boolean isDuplicate(ISession session, ManagedDocument reposDocument,
                              Set<String> diffVersions, SearchCriterion criterion) 
                              throws IOException, URISyntaxException
  {
    boolean isDuplicate = false;
    for (String version : diffVersions)
    {
      ManagedDocument reposVerSeedDoc = getDocsForRelease(session, version, criterion);

      if(reposVerSeedDoc != null && reposDocument.equals(reposVerSeedDoc))
      {
        isDuplicate = true;
        break;
      }
    }

    return isDuplicate;
  }

  /**
   * Finds the seed document matching criterion in the release jar
   * common-home/modules/oracle.wsm.policies_11.1.1/wsm-seed-policies_version.jar. It returns null
   * when the home is null, the jar is empty or no entry matches. A jar that cannot be opened
   * throws IOException from the JarFile constructor, which ends the whole upgrade.
   */
  private ManagedDocument getDocsForRelease(ISession session, String repositoryVersion,
                                            SearchCriterion criterion) throws IOException,
                                                                              URISyntaxException
  {
    ManagedDocument managedDoc       = null;
    Document        document         = null;

    JarEntry        entry            = null;
    Enumeration<JarEntry>
                    entries          = null;
    InputStream     istream          = null;
    JarFile         seedJar          = null;

    String          reposReleaseSeedJar = SEED_POL_NAME_PREFIX+"_"+repositoryVersion + JAR_EXTENSION;
    String          commonHomeDir       = null;
    File            seedJarPath         = null;

    try
    {
      // A failure to resolve the home is rethrown as IOException, not treated as a missing jar.
      commonHomeDir = ServerUtils.getCommonComponentsHome();
    }
    catch(PlatformSupportException e)
    {
      if(LOGGER.isLoggable(Level.FINEST))
      {
        LOGGER.log(Level.FINEST,
                  "Failed to retrive the oracle common component home property for locating the "+reposReleaseSeedJar);
      }

      throw (new IOException(e));
    }

    if(null != commonHomeDir)
    {
      seedJarPath    = new File(commonHomeDir,SEED_POLICIES_DIR + File.separator + reposReleaseSeedJar);
    }
    else
      return managedDoc;

    if(LOGGER.isLoggable(Level.FINE))
    {
      LOGGER.log(Level.FINE,
        "Loading archive  : "+seedJarPath.getAbsolutePath());
    }

    seedJar = new JarFile(seedJarPath);

    try
    {
      if(null != seedJar)
      {
          entries = seedJar.entries();
      }
      else
        return managedDoc;

      if(null == entries || !(entries.hasMoreElements())) return managedDoc;

      String      entryName = null;

      // Linear scan: every remaining entry is parsed until one has an equal criterion.
      while (entries.hasMoreElements())
      {
        entry = entries.nextElement();
        if (entry.isDirectory())
        {
          continue;
        }

        entryName = entry.getName();

        try
        {
          // Policy sets, the manifest file and the updates manifest are excluded by substring
          // match on the entry name.
          if(entryName.contains("policysets") || entryName.contains("MANIFEST.MF")
            || entryName.contains("updates.xml"))
          {
            continue;
          }
          else
          {
            istream  = seedJar.getInputStream(entry);

            managedDoc =
              ManagedDocumentFactory.createManagedDocument(session,
                ManagedDocument.marshall(XMLUtils.getDocFromInputStream(istream, true)));

            if(!criterion.equals(managedDoc.getCriterion())) continue;
  
            return managedDoc;
          }

        }
        catch (IOException ioe)
        {
          if(LOGGER.isLoggable(Level.FINEST))
          {
            LOGGER.log(Level.FINEST,
                       "Error while getting input stream from seed policy jar " +
                       entryName);
          }

          // Not stopping for this failure
        }
        catch (PolicyParseFailedException pp)
        {
          if(LOGGER.isLoggable(Level.FINEST))
          {
            LOGGER.log(Level.FINEST,
                       "Error while parsing policy from SeedJar "+entryName);
          }
        }
        catch (JAXBException e)
        {
          throw (new IOException(e));
        }
        finally
        {
          if (istream != null)
          {
            try
            {
              istream.close();
            }
            catch (IOException ioe)
            {
              if(LOGGER.isLoggable(Level.FINEST))
              {
                LOGGER.log(Level.FINEST,
                           "Error while closing InputStream from SeedJar");
              }
            }
          }
        }
      }
    }
    finally
    {
      // The jar is closed on every path, including the early returns and the match return inside
      // the try.
      seedJar.close();
    }

    return null;
  }
}
