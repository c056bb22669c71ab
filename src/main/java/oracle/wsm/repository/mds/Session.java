/*
 * Provides a single-use repository session over an MDS metadata store that reads, creates,
 * modifies and deletes XML documents named by search criteria, with optional per-document
 * versioning. Callers get MDSDocument handles that load their metadata object and version info
 * lazily through the enclosing session, so every operation shares its assertState checks, its MDS
 * session and its update map. Each write is recorded per criterion by trackUpdate, which merges
 * successive operations on the same document. commit flushes the MDS changes and audits each
 * recorded update once. abort, or any failure reported with an update type, cancels tracked
 * changes and closes the session. A repository-info record stored under a fixed name carries
 * version, build label and timestamps, and commit rewrites it when the session seeds the
 * repository or commits non-silently.
 */
package oracle.wsm.repository.mds;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import oracle.dms.context.DMSContextManager;
import oracle.dms.context.ExecutionContext;
import oracle.mds.core.ConcurrentMOChangeException;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataExistsException;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.core.MetadataObject;
import oracle.mds.core.ValidationException;
import oracle.mds.exception.InvalidNamespaceException;
import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.exception.ReadOnlyStoreException;
import oracle.mds.exception.UnsupportedUpdateException;
import oracle.mds.mopart.MOPart;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.InvalidReferenceTypeException;
import oracle.mds.naming.PackageName;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.PManager;
import oracle.mds.persistence.PPackage;
import oracle.mds.persistence.PTransaction;
import oracle.mds.persistence.ResourceLockedException;
import oracle.mds.query.Condition;
import oracle.mds.query.ConditionFactory;
import oracle.mds.query.MOQuery;
import oracle.mds.query.MOResult;
import oracle.mds.query.QueryFactory;
import oracle.mds.versioning.Version;
import oracle.mds.versioning.VersionHelper;
import oracle.mds.versioning.VersionInfo;
import oracle.mds.versioning.VersioningNotSupportedException;
import oracle.mds.versioning.persistence.PTransactionVersionSupport;
import oracle.security.jps.service.audit.AuditContext;
import oracle.security.jps.service.audit.AuditEvent;
import oracle.wsm.audit.AuditException;
import oracle.wsm.audit.Auditor;
import oracle.wsm.common.logging.CallLogger;
import oracle.wsm.common.util.CommonUtil;
import oracle.wsm.policy.model.IVersionInfo;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.IPolicyWriter;
import oracle.wsm.policy.schema.repository.RepositoryInfo;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.repository.IDocument;
import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchConstants;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;
import oracle.wsm.xml.XMLUtils;

import org.w3c.dom.Document;

/**
 * A repository session.
 * 
 */
public class Session implements ISession {
  /**
   * READY from construction; commit, abort and any failure routed through handleFailure with an
   * update type move it to CLOSED, and no code moves it back, so each session serves one unit of
   * work.
   */
  private enum SessionState {CLOSED, READY};
  
  /**
   * Handle for one document, identified by its criterion. The metadata object and version info
   * start null unless retrieveDocuments supplied the object, are fetched on first need by
   * populateMetadataObject and populateVersionInfo, and are then reused for the life of the
   * handle. Every operation delegates to the enclosing Session, so it shares that session's state
   * checks, update tracking and MDS session.
   */
  private class MDSDocument implements IDocument {
    private final SearchCriterion criterion;
    private MetadataObject metadataObject;
    /**
     * Filled by populateVersionInfo; stays null when versioning is off or the store gave no
     * version info for the first part, and several readers then treat the document as a single
     * version 1.
     */
    VersionInfo versionInfo = null;

    /*
     * Private constructor prevents instantiation without the required information
     */
    private MDSDocument (
      final SearchCriterion criterion,
      final MetadataObject metadataObject) {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "MDSDocument",//$NON-NLS-1$
        new Object[] {criterion, metadataObject});
      this.criterion = criterion;
      this.metadataObject = metadataObject;
      LOGGER.exiting (
        MDSDOCUMENT_CLASSNAME,
        "MDSDocument",//$NON-NLS-1$
        this);
    }

    /**
     * Deletes the whole metadata object rather than a version range: passing null versions makes
     * deleteMetadataObject take its MOReference branch. assertState runs first with isWrite true,
     * so a closed or read-only session, or the repository info criterion, fails before anything is
     * tracked.
     */
    @Override
    public void delete (
    ) throws IOException, URISyntaxException {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "delete");//$NON-NLS-1$
      try {
        assertState (
          criterion,
          "delete",//$NON-NLS-1$
          true);

        deleteMetadataObject (criterion, null, null);
      } finally {
        LOGGER.exiting (
          MDSDOCUMENT_CLASSNAME,
          "delete");//$NON-NLS-1$
      }
    }

    /**
     * A positive number deletes exactly that version, a negative number keeps the newest versions
     * and deletes older ones up to the latest version plus number, and zero does nothing. For
     * example with ten versions, -2 passes the range 0 to 8 to deleteMetadataObject. Negative
     * values are ignored without error on a store that does not version.
     */
    @Override
    public void delete (
      final long number
    ) throws IOException, URISyntaxException {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "delete(long)",//$NON-NLS-1$
        Long.valueOf (number));
      try {
        assertState (
          criterion,
          "delete(long)",//$NON-NLS-1$
          true);
        
        if (0L == number) {
          // Zero delete
          if (LOGGER.isLoggable (Level.FINEST)) {
            LOGGER.log (Level.FINEST, "No version to delete.");//$NON-NLS-1$
          }
          return;
        } else if (!isVersioningSupported && 0L > number) {
          // Negative delete on a non versioning store
          if (LOGGER.isLoggable (Level.FINEST)) {
            LOGGER.log (
              Level.FINEST,
              "Versioning not supported, skipping purge of old versions.");//$NON-NLS-1$
          }
          return;
        }
        
        // Get the version info, requiring it to be present only when a
        // positive version is being deleted.
        populateVersionInfo (null, 0L < number);

        // Set defaults for finding from/to versions
        long fromVersion;
        long toVersion;
        
        // When number is positive a version info must exist, otherwise populateVersionInfo has
        // already thrown UnsupportedOperationException; for negative values a missing version info
        // is tolerated and handled below as a single version.
        if (0L < number) {
          // Positive delete.
          toVersion = number;
          fromVersion = number;
        } else {
          fromVersion = 0L;
          
          long highVersion;

          // versionInfo is only null here when versioning is on but the store gave no version
          // info. With highVersion 1, any negative number gives a toVersion of 0 or less, so the
          // check below always skips the deletion in this case.
          if (null == versionInfo) {
            // Has to be version 1 here as versioning is not supported
            highVersion = 1;
          } else {
            // Find the version number of the latest version (i.e. the
            // highest version number)
            callLogger.start();
            Version version = versionInfo.getVersion ();
            callLogger.finish(
              version,
              versionInfo,
              "getVersion");//$NON-NLS-1$
            highVersion = version.getVersionNumber ();
          }
          
          // Find the highest version number to delete based on the
          // negative delete value (e.g. 10 versions and deleting
          // -2 gives last version of 8 to be deleted)
          toVersion = highVersion + number;
          
          // fromVersion is 0, so this skips whenever highVersion + number is 0 or less; for
          // example three versions with -3 gives toVersion 0 and nothing is deleted.
          if (fromVersion >= toVersion) {
            if (LOGGER.isLoggable (Level.FINEST)) {
              LOGGER.log (
                Level.FINEST,
                "Only " + highVersion + //$NON-NLS-1$
                " version(s) exist, skipping deletion.");//$NON-NLS-1$
            }
            return;
          }
        }

        // Both the positive and negative cases reach here with a non-null fromVersion after
        // autoboxing, which selects the version-range branch of deleteMetadataObject.
        deleteMetadataObject (criterion, fromVersion, toVersion);
      } finally {
        LOGGER.exiting (
          MDSDOCUMENT_CLASSNAME,
          "delete(long)");//$NON-NLS-1$
      }
    }

    @Override
    public SearchCriterion getCriterion (
    ) {
      return criterion;
    }

    /**
     * Returns the current document. The repository info criterion is served from the in-memory
     * RepositoryInfo marshalled into a fresh DOM rather than from the stored object. For real
     * documents a missing store document arrives from MDS as a runtime exception, and the loop
     * below turns it into an IOException so callers see the same checked failure as other
     * not-found cases.
     */
    @Override
    public Document getDocument (
    ) throws IOException, URISyntaxException {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "getDocument");//$NON-NLS-1$
      Document document = null;
      try {
        assertState (
          criterion,
          "getDocument",//$NON-NLS-1$
          false);

        if (SearchConstants.REPOSITORY_INFO_CRITERION.equals (criterion)) {
          // Special criterion for repository info
          getRepositoryInfo ();
          // getRepositoryInfo above ensures repositoryInfo is set before marshalling; the null
          // update type means a marshalling failure neither aborts the session nor is audited.
          document = marshallRepositoryInfo (null);
        } else {
          populateMetadataObject (null);

          callLogger.start();
          try {
            document = metadataObject.getDocument ();
          } catch (MDSRuntimeException mre) {
            // Check if the cause is DOCUMENT_NOT_EXIST.
            Throwable t = mre;

            // Check all nested causes to see if there's
            // any that indicate a non-existent document
            // error.
            while (null != t) {
              // Walks the full cause chain because the DOCUMENT_NOT_EXIST key may be wrapped
              // several levels deep; the first match ends the walk with an IOException, and a
              // chain with no match rethrows the original runtime exception unchanged.
              if (t instanceof MDSException &&
                ((MDSException)t).getErrorMsgKey().equals (
                  MDSExceptionKey.DOCUMENT_NOT_EXIST)) {
                final String message =
                  CommonUtil.getLocalizedMessage (
                    "mds",//$NON-NLS-1$
                    locale,
                    "WSM-04695",//$NON-NLS-1$
                    true,
                    new Object [] {
                      metadataObject.getName(),
                      t
                    });
                throw new IOException (message);
              }
              
              t = t.getCause ();
            }
            
            // No exception found in chain so can't assume
            // it is a non-existent document error so
            // propagate the exception.
            throw mre;
          }
          callLogger.finish(
            document,
            metadataObject,
            "getDocument");//$NON-NLS-1$

          // Return the document with its own node tree
          document = (Document) document.cloneNode (true);
        }
      } finally {
        LOGGER.exiting(
          MDSDOCUMENT_CLASSNAME,
          "getDocument",//$NON-NLS-1$
          document);
      }
      return  document;
    }

    /**
     * Cases in order: the repository info criterion returns the marshalled info whatever the
     * number; without versioning, version 1 returns the current document; zero returns null; any
     * other number is looked up in listVersions and yields null when no version has that number.
     * Without versioning and a number other than 0 or 1, populateVersionInfo throws
     * UnsupportedOperationException.
     */
    @Override
    public Document getDocument (
      final long number
    ) throws IOException, URISyntaxException {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "getDocument(long)",//$NON-NLS-1$
        Long.valueOf (number));
      Document document = null;
      try {
        assertState (
          criterion,
          "getDocument(long)",//$NON-NLS-1$
          false);

        if (SearchConstants.REPOSITORY_INFO_CRITERION.equals (criterion)) {
          // Special criterion for repository info
          getRepositoryInfo ();
          document = marshallRepositoryInfo (null);
        } else {
          if (!isVersioningSupported && 1L == number) {
            // We're not versioning the store, so just return the metadata
            // object's document
            populateMetadataObject (null);
            callLogger.start();
            document = metadataObject.getDocument ();
            callLogger.finish(
              document,
              metadataObject,
              "getDocument");//$NON-NLS-1$
          } else if (0L != number) {
            // Get the version info when the requested version is not zero;
            // it is only required for versions other than 1
            populateVersionInfo (null, 1L != number);

            // versionInfo can only be null here when number is 1, since checkVersionInfo was
            // false, and a versioning store returned no version info, so the current document
            // stands in for version 1.
            if (null != versionInfo) {
              // Process each version stored in the database for this
              // metadata object
              for (Version version : versionInfo.listVersions ()) {
                // Linear scan; the first version whose number matches wins, and its document is
                // read through a version-overridden view of the metadata object.
                if (number == version.getVersionNumber ()) {
                  // If it's the right version, return its document
                  MetadataObject objectVersion =
                    retrieveMetadataObjectVersion (metadataObject, version);
                  
                  callLogger.start();
                  document = objectVersion.getDocument ();
                  callLogger.finish(
                    document,
                    objectVersion,
                    "getDocument");//$NON-NLS-1$
                  
                  break;
                }
              }
            } else {
              // Hopefully a no versioning store
              callLogger.start();
              document = metadataObject.getDocument ();
              callLogger.finish(
                document,
                metadataObject,
                "getDocument");//$NON-NLS-1$
            }
          }
          
          // document stays null for number 0 or an unmatched version, so the clone is skipped and
          // null is returned.
          if (null != document) {
            // Return the document with its own node tree
            document = (Document) document.cloneNode (true);
          }
        }
      } finally {
        LOGGER.exiting (
          MDSDOCUMENT_CLASSNAME,
          "getDocument(long)",//$NON-NLS-1$
          document);
      }
      return document;
    }

    /**
     * Builds a map from version info to a deep copy of each version's document. The
     * UnsupportedOperationException from populateVersionInfo signals a store without version info,
     * in which case the map holds one entry, version 1, stamped with the object's last-modified
     * time and the unknown creator. The returned HashMap has no defined iteration order, so
     * callers must not rely on it being sorted by version.
     */
    @Override
    public Map<IVersionInfo, Document> getDocumentVersions (
    ) throws IOException, URISyntaxException {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "getDocumentVersions");//$NON-NLS-1$
      Map<IVersionInfo, Document> documentVersions = null;
      try {
        assertState (
          criterion,
          "getDocumentVersions",//$NON-NLS-1$
          false);

        if (SearchConstants.REPOSITORY_INFO_CRITERION.equals (criterion)) {
          // Special criterion for repository info
          getRepositoryInfo ();
          
          // The repository info has no version history, so it is reported as a single version 1
          // with the info's own timestamp and no comment.
          documentVersions = new HashMap<IVersionInfo, Document>(1);

          documentVersions.put (
            new oracle.wsm.policy.model.impl.VersionInfo (
              1L,
              repositoryInfo.getTimestamp (),
              null,
              UNKNOWN_CREATOR),
            marshallRepositoryInfo (null));
        } else {
          try {
            // Throws UnsupportedOperationException if versioning is not
            // supported
            populateVersionInfo (null, true);
            
            callLogger.start();
            List<Version> versionList = versionInfo.listVersions ();
            callLogger.finish(
              versionList,
              versionInfo,
              "listVersions");//$NON-NLS-1$
            
            documentVersions = new HashMap<IVersionInfo, Document>(
              versionList.size ());
          
            // Every version listed is included, with no filtering by number, and each is read
            // through its own version-overridden view.
            for (Version version : versionList) {
              MetadataObject objectVersion =
                retrieveMetadataObjectVersion (metadataObject, version);
              callLogger.start();
              Document document = objectVersion.getDocument ();
              callLogger.finish(
                document,
                objectVersion,
                "getDocument");//$NON-NLS-1$
     
              // Return the document with its own node tree
              document = (Document) document.cloneNode (true);
              
              documentVersions.put (
                new oracle.wsm.policy.model.impl.VersionInfo (
                  version.getVersionNumber (),
                  version.getCreationTime (),
                  version.getComment (),
                  version.getCreator ()),
                document);
            }
          } catch (UnsupportedOperationException uoe) {
            // Versioning not supported
            documentVersions = new HashMap<IVersionInfo, Document>(1);
            // The metadata object may not be loaded yet, because populateVersionInfo throws before
            // fetching it when versioning is off.
            populateMetadataObject (null);
            
            callLogger.start();
            Document document = metadataObject.getDocument ();
            callLogger.finish(
              document,
              metadataObject,
              "getDocument");//$NON-NLS-1$

            document = (Document) document.cloneNode (true);
            
            documentVersions.put (
              new oracle.wsm.policy.model.impl.VersionInfo (
                1L,
                metadataObject.lastModified (),
                null,
                UNKNOWN_CREATOR),
              document);
          }
        }
      } finally {
        LOGGER.exiting (
          MDSDOCUMENT_CLASSNAME,
          "getDocumentVersions",//$NON-NLS-1$
          documentVersions);
      }
      return documentVersions;
    }

    /**
     * The initial current time only appears in the exit log when something throws; on success it
     * is replaced by the repository info timestamp or by the metadata object's lastModified with
     * both flags set to true.
     */
    @Override
    public long getTimestamp (
    ) throws IOException, URISyntaxException {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "getTimestamp");//$NON-NLS-1$

      long timestamp = new Date ().getTime ();

      try {
        assertState (
          criterion,
          "getTimestamp",//$NON-NLS-1$
          false);

        if (SearchConstants.REPOSITORY_INFO_CRITERION.equals (criterion)) {
          // Special criterion for repository info
          getRepositoryInfo ();
          timestamp = repositoryInfo.getTimestamp ();
        } else {
          populateMetadataObject (null);

          timestamp = metadataObject.lastModified (true, true);
        }
      } finally {
        LOGGER.exiting (
          MDSDOCUMENT_CLASSNAME,
          "getTimestamp",//$NON-NLS-1$
          Long.valueOf (timestamp));
      }

      return timestamp;
    }

    /**
     * Describes the latest version through versionInfo.getVersion; when versioning is unavailable,
     * the caught UnsupportedOperationException falls back to version 1 with the object's
     * last-modified time, the same shape getDocumentVersions uses.
     */
    @Override
    public IVersionInfo getVersionInfo (
    ) throws IOException, URISyntaxException {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "getVersionInfo");//$NON-NLS-1$
      IVersionInfo versionInformation = null;
      try {
        assertState (
          criterion,
          "getVersionInfo",//$NON-NLS-1$
          false);
  
        if (SearchConstants.REPOSITORY_INFO_CRITERION.equals (criterion)) {
          // Special criterion for repository info
          getRepositoryInfo ();
  
          versionInformation = new oracle.wsm.policy.model.impl.VersionInfo (
            1L,
            repositoryInfo.getTimestamp (),
            null,
            UNKNOWN_CREATOR);
        } else {
          try {
            // Throws UnsupportedOperationException if versioning is not
            // supported
            populateVersionInfo (null, true);
            
            callLogger.start();
            Version version = versionInfo.getVersion ();
            callLogger.finish(
              version,
              versionInfo,
              "getVersion");//$NON-NLS-1$
            
            versionInformation = new oracle.wsm.policy.model.impl.VersionInfo (
              version.getVersionNumber (),
              version.getCreationTime (),
              version.getComment (),
              version.getCreator ());
          } catch (UnsupportedOperationException uoe) {
            // Versioning not supported
            populateMetadataObject (null);
            versionInformation = new oracle.wsm.policy.model.impl.VersionInfo (
              1L,
              metadataObject.lastModified (),
              null,
              UNKNOWN_CREATOR);
          }
        }
      } finally {
        LOGGER.exiting (
          MDSDOCUMENT_CLASSNAME,
          "getVersionInfo",//$NON-NLS-1$
          versionInformation);
      }
      return versionInformation;
    }

    /**
     * Mirrors getDocument(long): repository info is always version 1, a non-versioning store
     * answers only number 1, zero returns null, and other numbers are matched against
     * listVersions, returning null when none matches.
     */
    @Override
    public IVersionInfo getVersionInfo (
      final long number
    ) throws IOException, URISyntaxException {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "getVersionInfo(long)",//$NON-NLS-1$
        Long.valueOf (number));
      IVersionInfo versionInformation = null;
      try {
        assertState (
          criterion,
          "getVersionInfo(long)",//$NON-NLS-1$
          false);
  
        if (SearchConstants.REPOSITORY_INFO_CRITERION.equals (criterion)) {
          // Special criterion for repository info
          getRepositoryInfo ();
  
          versionInformation = new oracle.wsm.policy.model.impl.VersionInfo (
            1L,
            repositoryInfo.getTimestamp (),
            null,
            UNKNOWN_CREATOR);
        } else if (!isVersioningSupported && 1L == number) {
          // Not versioning the store
          populateMetadataObject (null);
          // Checked before populateVersionInfo so a non-versioning store can still answer for
          // version 1 without throwing.
          versionInformation = new oracle.wsm.policy.model.impl.VersionInfo (
            1L,
            metadataObject.lastModified (),
            null,
            UNKNOWN_CREATOR);
        } else if (0L != number) {
          // Get the version info when the requested version is not zero
          populateVersionInfo (null, 1L != number);

          if (null != versionInfo) {
            // Versioning is supported so ...
            callLogger.start();
            List<Version> versions = versionInfo.listVersions ();
            callLogger.finish(
              versions,
              versionInfo,
              "listVersions");//$NON-NLS-1$
          
            // ... process each version stored in the metadata store
            for (Version version : versions) {
              if (number == version.getVersionNumber ()) {
                // If it's the correct version, return its information
                versionInformation =
                  new oracle.wsm.policy.model.impl.VersionInfo (
                    version.getVersionNumber (),
                    version.getCreationTime (),
                    version.getComment (),
                    version.getCreator ());
  
                break;
              }
            }
          } else {
            // Hopefully a no versioning store
            versionInformation = new oracle.wsm.policy.model.impl.VersionInfo (
              1L,
              metadataObject.lastModified (),
              null,
              UNKNOWN_CREATOR);
          }
        }
      } finally {
        LOGGER.exiting (
          MDSDOCUMENT_CLASSNAME,
          "getVersionInfo(long)",//$NON-NLS-1$
          versionInformation);
      }

      return versionInformation;
    }

    /**
     * Returns version numbers in the order listVersions gives them; the repository info and any
     * store without version info both report the single list containing 1.
     */
    @Override
    public List<Long> getVersionList (
    ) throws IOException, URISyntaxException {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "getVersionList");//$NON-NLS-1$
      List<Long> versionList = null;
      try {
        assertState (
          criterion,
          "getVersionList",//$NON-NLS-1$
          false);
  
        if (SearchConstants.REPOSITORY_INFO_CRITERION.equals (criterion)) {
          // Special criterion for repository info
          versionList = new ArrayList<Long>(1);
          versionList.add (Long.valueOf (1L));
        } else {
          try {
            // Throws UnsupportedOperationException if versioning is not
            // supported
            populateVersionInfo (null, true);
  
            callLogger.start();
            List<Version> versions = versionInfo.listVersions ();
            callLogger.finish(
              versions,
              versionInfo,
              "listVersions");//$NON-NLS-1$
  
            versionList = new ArrayList<Long>(versions.size ());
            
            for (Version version : versions) {
              versionList.add (Long.valueOf (version.getVersionNumber ()));
            }
          } catch (UnsupportedOperationException uoe) {
            // Versioning not supported
            versionList = new ArrayList<Long>(1);
            versionList.add (Long.valueOf (1L));
          }
        }
      } finally {
        LOGGER.exiting (
          MDSDOCUMENT_CLASSNAME,
          "getVersionList",//$NON-NLS-1$
          versionList);
      }
      return versionList;
    }

    /**
     * assertState is outside any catch, so a closed session throws IllegalStateException instead
     * of returning false. A lookup failure is swallowed and leaves metadataObject null, which is
     * what makes the result false; a later call retries, because populateMetadataObject only skips
     * when the object is already set.
     */
    @Override
    public boolean isFound (
    ) {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "isFound");//$NON-NLS-1$
      assertState (
        criterion,
        "isFound",//$NON-NLS-1$
        false);

      final boolean isFound;
      
      // The repository info handle reports found even on a store that has never been seeded.
      if (SearchConstants.REPOSITORY_INFO_CRITERION.equals (criterion)) {
        // Special document always found
        isFound = true;
      } else {
        try {
          populateMetadataObject (null);
        } catch (IOException ioe) {
          // Consume exception as we return false
        } catch (URISyntaxException urie) {
          // Consume exception as we return false
        }
        
        isFound = null != metadataObject;
      }
      
      LOGGER.exiting (
        MDSDOCUMENT_CLASSNAME,
        "isFound",//$NON-NLS-1$
        Boolean.valueOf (isFound));
      
      return isFound;
    }

    /**
     * Touches neither the store nor the session state: a handle is valid once its object is
     * loaded, or when its criterion string passes DocumentName's absolute document name check.
     */
    @Override
    public boolean isValid (
    ) {
      return 
        null != metadataObject ||
          DocumentName.isValidAbsoluteDocName (criterion.getString ());
    }

    /**
     * Get the metadata object if not already fetched.
     * 
     * @param updateType Optional update type for failure audit
     */
    private void populateMetadataObject (
      final UpdateType updateType
    ) throws IOException, URISyntaxException {
      // Loads at most once per handle; a failed lookup leaves the field null so the next call
      // tries again. updateType is passed through so a reference failure is audited against the
      // caller's operation.
      if (null == metadataObject) {
        metadataObject = retrieveMetadataObject (updateType, criterion);
      }
    }

    /**
     * Get the version information if not already fetched, fetching the
     * metadata object first if required.
     * 
     * @param updateType Optional update type for failure audit
     * @param checkVersionInfo If true asserts that the version information is
     *        not null.
     */
    private void populateVersionInfo (
      final UpdateType updateType,
      final boolean checkVersionInfo
    ) throws IOException, URISyntaxException {
      // Cached after the first success. Without versioning it throws before touching the store;
      // otherwise it loads the metadata object and reads version info from its first part only,
      // the same part retrieveMetadataObjectVersion overrides.
      if (null == versionInfo) {
        if (!isVersioningSupported) {
          // Not supporting versioning; callers may handle this exception.
          throw new UnsupportedOperationException (
            handleFailure (
              "WSM-04693",//$NON-NLS-1$
              updateType,
              criterion,
              null,
              null,
              null));
        }

        // Version info is required so get the metadata object
        populateMetadataObject (updateType);

        // Versioning is supported so ...
        callLogger.start();
        MOPart moPart = metadataObject.getParts ().get (0);
        callLogger.finish(
          moPart,
          metadataObject,
          "getParts().get",//$NON-NLS-1$
          new Object[] {Integer.valueOf (0)});
        
        callLogger.start();
        versionInfo = VersionHelper.getVersionInfo(moPart);
        callLogger.finish(
          versionInfo,
          VersionHelper.class,
          "getVersionInfo",//$NON-NLS-1$
          moPart);
        
        // With checkVersionInfo false a null result is kept, so the next call repeats the part
        // lookup, and callers treat null as a single current version.
        if (checkVersionInfo) {
          // We need version info
          if (null == versionInfo) {
            // Versioning not supported
            throw new UnsupportedOperationException (
              handleFailure (
                "WSM-04693",//$NON-NLS-1$
                updateType,
                criterion,
                null,
                null,
                null));
          }
        }
      }
    }
    
    /**
     * Creates the document and returns false when no stored object is found, otherwise replaces
     * the root element of a mutable copy and returns true. A lookup IOException is swallowed and
     * taken as not found, while a URISyntaxException still propagates. Each branch records STARTED
     * then COMPLETED through trackUpdate, so a failure in between leaves a STARTED entry for abort
     * to drop.
     */
    @Override
    public boolean update (
      final Document document
    ) throws IOException, URISyntaxException {
      LOGGER.entering (
        MDSDOCUMENT_CLASSNAME,
        "update",//$NON-NLS-1$
        document);
      Boolean updated = null;
      try {
        assertState (
          criterion,
          "update",//$NON-NLS-1$
          true);
  
        try {
          populateMetadataObject (UpdateType.MODIFY);
        } catch (IOException ioe) {
          // Consume exception; the document is created below if not found.
        }
  
        // Still null when the swallowed lookup found nothing; the new object is then kept on the
        // handle so later calls through it see the created document.
        if (null == metadataObject) {
          // No MO already persisted
          trackUpdate (
            UpdateType.CREATE,
            UpdateStatus.STARTED,
            criterion,
            1L,
            null);
          // createMetadataObject failures reach handleFailure with CREATE, which aborts the
          // session and audits the failed create before the exception surfaces here.
          metadataObject = createMetadataObject (criterion, document);
          trackUpdate (
            UpdateType.CREATE,
            UpdateStatus.COMPLETED,
            criterion,
            1L,
            null);
          updated = false;
        } else {
          // With versioning on, the version recorded for auditing is taken from getVersionInfo on
          // this handle; without versioning it is always 1.
          trackUpdate (
            UpdateType.MODIFY,
            UpdateStatus.STARTED,
            criterion,
            isVersioningSupported ?
              getVersionInfo ().getVersion () : 1L,
            null);
          // Based on previous line the MO is already known to exist
          MetadataObject mutableObject =
            retrieveMutableObject (criterion, metadataObject);
          // Only the document element is swapped, so the mutable object keeps its own Document
          // node; importNode with deep set to true copies the caller's tree into it instead of
          // attaching the caller's nodes.
          Document mutableDocument = mutableObject.getDocument ();
          
          // Replace the top level element with the new document content
          mutableDocument.removeChild (mutableDocument.getDocumentElement ());
          mutableDocument.appendChild (
            mutableDocument.importNode (document.getDocumentElement (), true));
  
          trackUpdate (
            UpdateType.MODIFY,
            UpdateStatus.COMPLETED,
            criterion,
            isVersioningSupported ?
              getVersionInfo ().getVersion () : 1L,
            null);
          updated = true;
        }
      } finally {
        LOGGER.exiting (
          MDSDOCUMENT_CLASSNAME,
          "update",//$NON-NLS-1$
          updated);
      }
      // updated is set on both branches before a normal exit, so unboxing cannot meet null; any
      // exception leaves the method before this line.
      return updated.booleanValue ();
    }
  }
  
  /**
   * Record of one tracked change per criterion, held in Session.updates and exposed read-only
   * through getUpdateList. Type, criterion and version range are fixed when it is built; only the
   * status and the audited flag change, the latter set by flush so each update is audited there at
   * most once. The private constructor means only Session creates these.
   */
  public static class UpdateInfo {
    private final SearchCriterion criterion;
    private boolean isAudited = false;
    /**
     * Upper end of a version-range delete; null for creates, modifies and whole-object deletes.
     */
    private final Long toVersion;
    private final UpdateType updateType;
    private UpdateStatus updateStatus; 
    /**
     * 1 for creates, the tracked version number for modifies, the start of the range for version
     * deletes, and null for whole-object deletes.
     */
    private final Long version;
    
    private UpdateInfo (
      final UpdateType updateType,
      final UpdateStatus updateStatus,
      final SearchCriterion criterion,
      final Long version,
      final Long toVersion
    ) {
      this.updateType = updateType;
      this.updateStatus = updateStatus;
      this.criterion = criterion;
      this.version = version;
      this.toVersion = toVersion;
    }
    
    public UpdateStatus getUpdateStatus (
    ) {
      return updateStatus;
    }
    
    public void setUpdateStatus (
      final UpdateStatus updateStatus
    ) {
      this.updateStatus = updateStatus;
    }
    
    public SearchCriterion getCriterion (
    ) {
      return criterion;
    }
    
    public Long getToVersion (
    ) {
      return toVersion;
    }
   
    public UpdateType getUpdateType (
    ) {
      return updateType;
    }
   
    public Long getVersion (
    ) {
      return version;
    }
    
    public boolean isAudited (
    ) {
      return isAudited;
    }

    private void setAudited (
    ) {
      isAudited = true;
    }
  }
  
  /**
   * Drives both the merge rules in trackUpdate and the audit event chosen in auditEvent.
   */
  public enum UpdateType {
    CREATE,
    DELETE,
    MODIFY
  }
  
  /**
   * STARTED is recorded before a store call and COMPLETED after it succeeds; abort drops entries
   * still STARTED.
   */
  public enum UpdateStatus {
    COMPLETED,
    STARTED
  }

  private static final String CLASSNAME = Session.class.getName ();
  
  /**
   * Separate logger handed to the CallLogger instance that brackets each MDS call with start and
   * finish.
   */
  private static final Logger CALLLOGGER = CallLogger.getLogger(CLASSNAME);
  
  private static final String LAST_UPDATE_PATH = "/";//$NON-NLS-1$
  
  private static final String LAST_UPDATE_DOCUMENT = "last_update"; //$NON-NLS-1$

  /**
   * Store name of the repository info object, the path and document name joined as /last_update;
   * retrieveMetadataObject maps the repository info criterion to it and retrieveDocuments drops it
   * from query results.
   */
  private static final String LAST_UPDATE =
    LAST_UPDATE_PATH + LAST_UPDATE_DOCUMENT;

  private static final Logger LOGGER = Logger.getLogger (CLASSNAME);

  private static final String MDSDOCUMENT_CLASSNAME =
    MDSDocument.class.getName ();

  /**
   * Used as creator when none is given to the constructor, and for version entries built without
   * store version history.
   */
  private static final String UNKNOWN_CREATOR = "unknown";//$NON-NLS-1$

  /**
   * Optional; when null auditEvent returns at once, so updates are still tracked but never
   * audited.
   */
  private final Auditor auditor;
  private final CallLogger callLogger = new CallLogger (CALLLOGGER);
  /**
   * Recorded as the initiator of every audit event this session emits.
   */
  private String creator;
  /**
   * True from construction when no creator is given, and set later when the store raises
   * ReadOnlyStoreException; assertState then rejects every write.
   */
  private boolean isReadOnly;
  /**
   * Set by setSeedVersion when the version or label changes; makes commit store the repository
   * info even when no updates were tracked.
   */
  private boolean isSeedSession = false;
  /**
   * Fixed at construction; when false every version lookup fails fast in populateVersionInfo
   * without touching the store.
   */
  private final boolean isVersioningSupported;
  /**
   * Locale for messages thrown and logged; audit event messages are formatted with a null locale
   * instead.
   */
  private final Locale locale;
  /**
   * Parses stored repository info documents; writer below serializes repository info back into DOM
   * documents.
   */
  private final IPolicyReader reader = PolicySerializerDeSerializerFactory.getPolicyReader (1);
  /**
   * Loaded once by getRepositoryInfo and cached; repositoryInfoMO is the stored object it came
   * from and stays null when none exists, which is how isSeeded and writeRepositoryInfo tell a new
   * repository from an existing one.
   */
  private RepositoryInfo repositoryInfo = null;
  private MetadataObject repositoryInfoMO = null;
  private final MDSSession session;
  private SessionState state = SessionState.READY;
  /**
   * One entry per criterion, relying on SearchCriterion equality; trackUpdate merges successive
   * operations on the same document into that single entry.
   */
  private final Map<SearchCriterion,UpdateInfo> updates =
    new HashMap<SearchCriterion,UpdateInfo>();
  private final IPolicyWriter writer = PolicySerializerDeSerializerFactory.getPolicyWriter (2);

  /**
   * Creates a new instance with a reference to the MDS session
   * and whether or not versioning is supported.
   *
   * @param session The MDS session
   * @param isVersioningSupported True if the underlying store supports
   *                              versioning and policies should be
   *                              versioned
   * @param auditor The auditor (optional)
   * @param creator Used to indicate application, machine, user, etc.
   *                to persisted policies
   * @param locale Localization override (optional)
   */
  public Session (
    final MDSSession session,
    final boolean isVersioningSupported,
    final Auditor auditor,
    final String creator,
    final Locale locale
  ) {
    LOGGER.entering (
      CLASSNAME,
      "Session",//$NON-NLS-1$
      new Object[] {session, auditor, creator, locale});
    this.session = session;
    this.isVersioningSupported = isVersioningSupported;
    this.auditor = auditor;
    
    // A null or blank creator makes the whole session read-only, so every write check in
    // assertState fails for it.
    if (null == creator || creator.trim().isEmpty()) {
      this.creator = UNKNOWN_CREATOR;
      isReadOnly = true;
    } else {
      this.creator = creator;
      isReadOnly = false;
    }
    
    this.locale = locale;
    LOGGER.exiting (
      CLASSNAME,
      "Session",//$NON-NLS-1$
      this);
  }
  
  /**
   * Closes the session first, so the state is CLOSED even if cancelChanges throws. MDS changes are
   * cancelled only when something was tracked. Entries that reached COMPLETED are kept and STARTED
   * ones removed, so getUpdateList afterwards still shows what completed before the abort.
   */
  @Override
  public void abort (
  ) {
    LOGGER.entering (
      CLASSNAME,
      "abort");//$NON-NLS-1$
    state = SessionState.CLOSED;
    
    if (!updates.isEmpty ()) {
      // We don't expect this to fail but if it does
      // we propagate the error.
      callLogger.start ();
      session.cancelChanges ();
      callLogger.finish(session, "cancelChanges");//$NON-NLS-1$
      
      // Remove any started updates from the map
      final Iterator<UpdateInfo> updateInfoIter =
        updates.values ().iterator ();
      while (updateInfoIter.hasNext ()) {
        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // map values.
        if (UpdateStatus.STARTED == updateInfoIter.next ().updateStatus) {
          updateInfoIter.remove ();
        }
      }
    }
    
    LOGGER.exiting (
      CLASSNAME,
      "abort");//$NON-NLS-1$
  }
  
  /**
   * Checks in a fixed order: a closed session fails first with IllegalStateException, then a write
   * on a read-only session with IllegalStateException, then a write aimed at the repository info
   * criterion with UnsupportedOperationException. A null criterion picks the message variant
   * without a document name; reads on a ready session always pass.
   */
  private void assertState (
    final SearchCriterion criterion,
    final String operation,
    final boolean isWrite
  ) {
    if (SessionState.CLOSED == state) {
      String message = null;
      
      if (null == criterion) {
        message = CommonUtil.getLocalizedMessage (
          "mds",//$NON-NLS-1$
          locale,
          "WSM-04696",//$NON-NLS-1$
          true,
          new Object [] {operation});
      } else {
        message = CommonUtil.getLocalizedMessage (
          "mds",//$NON-NLS-1$
          locale,
          "WSM-04641",//$NON-NLS-1$
          true,
          new Object [] {operation, criterion.getString()});
      }
      LOGGER.log (Level.FINE, message);
      throw new IllegalStateException (message);
    }
    
    if (isWrite && isReadOnly) {
      String message = null;
      
      if (null == criterion) {
        message = CommonUtil.getLocalizedMessage (
          "mds",//$NON-NLS-1$
          locale,
          "WSM-04697",//$NON-NLS-1$
          true,
          new Object [] {operation});
      } else {
        message = CommonUtil.getLocalizedMessage (
          "mds",//$NON-NLS-1$
          locale,
          "WSM-04642",//$NON-NLS-1$
          true,
          new Object [] {operation, criterion.getString()});
      }
      LOGGER.log (Level.FINE, message);
      throw new IllegalStateException (message);
    }
    
    // Document-level writes on the repository info criterion are rejected here; commit updates
    // that record through writeRepositoryInfo instead.
    if (isWrite && SearchConstants.REPOSITORY_INFO_CRITERION.equals (
      criterion)) {
      final String message =
        CommonUtil.getLocalizedMessage (
          "mds",//$NON-NLS-1$
          locale,
          "WSM-04643",//$NON-NLS-1$
          true,
          new Object [] {operation, criterion.getString()});
      LOGGER.log (Level.FINE, message);
      throw new UnsupportedOperationException (message);
    }
  }
  
  /**
   * Emits one audit event for an update when an auditor is set, with a null errorCode meaning
   * success. The document type picks the event category, and the update type picks the event type
   * and message key; types other than the four handled are logged at FINE and not audited. Audit
   * errors are logged and swallowed, so a failed audit never fails the update.
   */
  private void auditEvent (
    final String errorCode,
    final UpdateType updateType,
    final SearchCriterion criterion,
    final Long version,
    final Long toVersion
  ) {
    if (auditor == null) {
      return;
    }
    // The start, preparation and check dates are taken at successive stages and passed to
    // isEnabled and log as the event's timing points.
    final Date startDate = new Date ();
    final boolean eventStatus = errorCode == null;
    String eventCategory = null;
    String eventType = null;
    String messageID = null;
    if ("policies".equals (criterion.getDocumentType ())) {//$NON-NLS-1$
      // Process Policy auditing
      eventCategory = "PolicyAuthoring";//$NON-NLS-1$
      switch (updateType) {
        case CREATE:
          eventType = "CreatePolicy";//$NON-NLS-1$
          messageID = eventStatus ?
                "POLICY_CREATE_SUCCEEDED" : "POLICY_CREATE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        case DELETE:
          eventType = "DeletePolicy";//$NON-NLS-1$
          messageID = eventStatus ?
                "POLICY_DELETE_SUCCEEDED" : "POLICY_DELETE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        case MODIFY:
          eventType = "ModifyPolicy";//$NON-NLS-1$
          messageID = eventStatus ?
                "POLICY_UPDATE_SUCCEEDED" : "POLICY_UPDATE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        default: ;
      }
    } else if ("assertiontemplates".equals (criterion.getDocumentType ())) {//$NON-NLS-1$
      // Process Assertion Template auditing
      eventCategory = "AssertionTemplateAuthoring";//$NON-NLS-1$
      switch (updateType) {
        case CREATE:
          eventType = "CreateAssertionTemplate";//$NON-NLS-1$
          messageID = eventStatus ?
                "ASSERTIONTEMPLATE_CREATE_SUCCEEDED" : "ASSERTIONTEMPLATE_CREATE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        case DELETE:
          eventType = "DeleteAssertionTemplate";//$NON-NLS-1$
          messageID = eventStatus ?
                "ASSERTIONTEMPLATE_DELETE_SUCCEEDED" : "ASSERTIONTEMPLATE_DELETE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        case MODIFY:
          eventType = "ModifyAssertionTemplate";//$NON-NLS-1$
          messageID = eventStatus ?
                "ASSERTIONTEMPLATE_UPDATE_SUCCEEDED" : "ASSERTIONTEMPLATE_UPDATE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        default: ;
      }
    } else if ("policysets".equals (criterion.getDocumentType ())) {//$NON-NLS-1$
      // Process Policy Set auditing
      eventCategory = "PolicySetAuthoring";//$NON-NLS-1$
      switch (updateType) {
        case CREATE:
          eventType = "CreatePolicySet";//$NON-NLS-1$
          messageID = eventStatus ?
                "POLICYSET_CREATE_SUCCEEDED" : "POLICYSET_CREATE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        case DELETE:
          eventType = "DeletePolicySet";//$NON-NLS-1$
          messageID = eventStatus ?
                "POLICYSET_DELETE_SUCCEEDED" : "POLICYSET_DELETE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        case MODIFY:
          eventType = "ModifyPolicySet";//$NON-NLS-1$
          messageID = eventStatus ?
                "POLICYSET_UPDATE_SUCCEEDED" : "POLICYSET_UPDATE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        default: ;
      }
    } else if ("intents".equals (criterion.getDocumentType ())) {//$NON-NLS-1$
      // Process Intent auditing
      eventCategory = "IntentAuthoring";//$NON-NLS-1$
      switch (updateType) {
        case CREATE:
          eventType = "CreateIntent";//$NON-NLS-1$
          messageID = eventStatus ?
                "INTENT_CREATE_SUCCEEDED" : "INTENT_CREATE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        case DELETE:
          eventType = "DeleteIntent";//$NON-NLS-1$
          messageID = eventStatus ?
                "INTENT_DELETE_SUCCEEDED" : "INTENT_DELETE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        case MODIFY:
          eventType = "ModifyIntent";//$NON-NLS-1$
          messageID = eventStatus ?
                "INTENT_UPDATE_SUCCEEDED" : "INTENT_UPDATE_FAILED";//$NON-NLS-1$//$NON-NLS-2$
          break;
        default: ;
      }
    } else {
      if (LOGGER.isLoggable (Level.FINE)) {
        LOGGER.log (
          Level.FINE,
          "Auditing not required for "+ //$NON-NLS-1$
          (eventStatus ? "SUCCESS" : "FAILURE") +//$NON-NLS-1$//$NON-NLS-2$
          " event for " + updateType + " of resource " +//$NON-NLS-1$//$NON-NLS-2$
            criterion +
            (null != version ? ":" + version : "") + //$NON-NLS-1$//$NON-NLS-2$
            (null != toVersion ? "-" + toVersion : ""));//$NON-NLS-1$//$NON-NLS-2$
      }
      
      // Don't audit anything else
      return;
    }

    try {
      final Date prepDate = new Date();
      
      // The auditor decides from event type and outcome whether to record; when it declines, no
      // event object is built.
      if (auditor.isEnabled (
        eventType,
        eventStatus,
        null,
        startDate,
        prepDate)) {
        final Date checkDate = new Date ();

        // When a DMS execution context is active its id goes into the audit context, linking the
        // record to it; otherwise the id is null.
        final ExecutionContext eCtx = DMSContextManager.getActiveContext ();
        String ecid = null;
        
        if (null != eCtx) {
          // Use the execution context ID if available
          ecid = eCtx.getIDasString ();
        }
        
        final AuditContext aCtx = new AuditContext (ecid);
        final AuditEvent event = new AuditEvent (
          aCtx,
          eventType,
          eventCategory,
          eventStatus,
          CommonUtil.getLocalizedMessage (
            "mds",//$NON-NLS-1$
            null,
            messageID,
            false,
            new Object[] {criterion.getDocumentURI ()}));
        // The session creator, or unknown when none was given, becomes the initiator.
        event.setInitiator (creator);
        event.setFailureCode (errorCode);
        event.setResource (criterion.getDocumentURI ());
        
        // Version and range end are attached only when present, so whole-object deletes carry
        // neither attribute.
        if (null != version) {
          event.setAttributeLong ("Version", version);//$NON-NLS-1$
        }
  
        if (null != toVersion) {
          event.setAttributeLong ("ToVersion", toVersion);//$NON-NLS-1$
        }
  
        auditor.log (
          event,
          startDate,
          prepDate,
          checkDate);
      }
    } catch (AuditException e) {
      if (LOGGER.isLoggable (Level.FINE)) {
        LOGGER.log (
          Level.FINE,
          "Auditing failed for "+ //$NON-NLS-1$
          (eventStatus ? "SUCCESS" : "FAILURE") +//$NON-NLS-1$//$NON-NLS-2$
          " event for " + updateType + " of resource " +  //$NON-NLS-1$//$NON-NLS-2$
            criterion +
            (null != version ? ":" + version  : "") + //$NON-NLS-1$//$NON-NLS-2$
            (null != toVersion ? "-" + toVersion : ""), //$NON-NLS-1$//$NON-NLS-2$
          e);
      }
    }
  }

  /**
   * Order matters: a seed session writes repository info before the first flush so it goes out
   * with the tracked updates; a non-silent ordinary commit writes it afterwards and flushes again,
   * ignoring failures there so commit does not throw after the main flush succeeded. With no
   * updates and no seed nothing is written. The finally always closes the session, even when the
   * flush fails.
   */
  @Override
  public void commit (
    final boolean silent
  ) throws IOException {
    LOGGER.entering (
      CLASSNAME,
      "commit",//$NON-NLS-1$
      Boolean.valueOf (silent));
    try {
      if (isSeedSession || !updates.isEmpty ()) {
        if (isSeedSession) {
          // Try and write the repository information.  We don't expect this
          // to fail but if it does we propagate the error.
          try {
            writeRepositoryInfo ();
          } catch (URISyntaxException urie) {
            // commit only declares IOException, so a naming failure while writing repository info
            // is wrapped.
            throw new IOException (urie);
          }
        }
        
        // Flush the changes, which also audits the tracked updates.
        flush ();
        
        if (!silent && !isSeedSession) {
          // Try and write the repository info.  If for some reason the
          // update fails the failure is ignored.
          try {
            writeRepositoryInfo ();
            flush ();
          } catch (IOException ioe) {
            // Consume the exception
          } catch (URISyntaxException urie) {
            // Consume the exception
          }
        }
      }
    } finally {
      state = SessionState.CLOSED;
      LOGGER.exiting (
        CLASSNAME,
        "commit");//$NON-NLS-1$
    }
  }
  
  /**
   * Only NAME criteria are accepted; the type check runs before assertState and reports through
   * handleFailure with CREATE, which aborts the session. The returned handle already holds the new
   * metadata object, so no lookup is needed on it.
   */
  @Override
  public IDocument createDocument (
    final SearchCriterion criterion,
    final Document document
  ) throws IOException, URISyntaxException {
    LOGGER.entering (
      CLASSNAME,
      "createDocument",//$NON-NLS-1$
      new Object[] { criterion, document });
    IDocument mdsDocument = null;
    try {
      if (SearchCriterion.Type.NAME != criterion.getType ()) {
        throw new IllegalArgumentException (
          handleFailure (
            "WSM-04651",//$NON-NLS-1$
            UpdateType.CREATE,
            criterion,
            null,
            null,
            null));
      }
      
      assertState (
        criterion,
        "createDocument",//$NON-NLS-1$
        true);
      // STARTED is recorded before the store call, so a failure there leaves an entry that the
      // abort inside handleFailure removes.
      trackUpdate (
        UpdateType.CREATE,
        UpdateStatus.STARTED,
        criterion,
        1L,
        null);
      MetadataObject metadataObject = createMetadataObject (criterion, document);
      mdsDocument = new MDSDocument (criterion, metadataObject);
      trackUpdate (
        UpdateType.CREATE,
        UpdateStatus.COMPLETED,
        criterion,
        1L,
        null);
    } finally {
      LOGGER.exiting (
        CLASSNAME,
        "close",//$NON-NLS-1$
        mdsDocument);
    }
    return mdsDocument;
  }
  
  /**
   * Creates the object under the criterion's string and maps MDS failures to IOException, or to
   * URISyntaxException for a bad reference. Each goes through handleFailure with CREATE, so the
   * session is aborted and the failure audited before the exception is thrown.
   */
  private MetadataObject createMetadataObject (
    final SearchCriterion criterion,
    final Document document
  ) throws IOException, URISyntaxException {
    try {
      // Create the metadata object
      MetadataObject metadataObject = null;
      try {
        callLogger.start();
        metadataObject = session.createMetadataObject(
          criterion.getString (),
          document);
      } finally {
        // finish runs in finally so the call is logged even when creation throws, with a null
        // result.
        callLogger.finish(
          metadataObject,
          session,
          "createMetadataObject",//$NON-NLS-1$
          new Object[] {criterion, document});
      }
      
      return metadataObject;
    } catch (ReadOnlyStoreException e) {
      // Flipping the flag makes every later write in this session fail in assertState instead of
      // reaching the store again.
      isReadOnly = true;
      throw new IOException (
        handleFailure (
          "WSM-04653",//$NON-NLS-1$
          UpdateType.CREATE,
          criterion,
          null,
          e,
          null));
    } catch (MetadataExistsException e) {
      throw new IOException (
        handleFailure (
          "WSM-04652",//$NON-NLS-1$
          UpdateType.CREATE,
          criterion,
          null,
          e,
          null));
    } catch (ReferenceException e) {
      throw new URISyntaxException (
        criterion.getString (),
        handleFailure (
          "WSM-04654",//$NON-NLS-1$
          UpdateType.CREATE,
          criterion,
          null,
          e,
          null));
    } catch (UnsupportedUpdateException e) {
      throw new IOException (
        handleFailure (
          "WSM-04657",//$NON-NLS-1$
          UpdateType.CREATE,
          criterion,
          null,
          e,
          null));
    }
  }

  /**
   * Delete the metadata object specified by the criterion, or the given
   * range of its versions when a from version is passed in.
   * 
   * @param criterion The criterion for deletion
   * @param fromVersion The version to start deleting from
   * @param toVersion The version to delete to
   * @throws IOException
   * @throws URISyntaxException
   */
  private void deleteMetadataObject (
    final SearchCriterion criterion,
    final Long fromVersion,
    final Long toVersion
  ) throws IOException, URISyntaxException {
    // Tracks the delete as STARTED before touching the store, so an exception leaves a STARTED
    // entry that abort removes. A null fromVersion deletes the whole object through its
    // MOReference; otherwise the version range is deleted through the persistence layer. Either
    // way unused parent packages are purged before the delete is marked COMPLETED.
    try {
      trackUpdate (
        UpdateType.DELETE,
        UpdateStatus.STARTED,
        criterion,
        fromVersion,
        toVersion);

      if (null == fromVersion) {
        MOReference reference = null;
        try {
          callLogger.start();
          // A bad name surfaces from here as ReferenceException, which the catch below turns into
          // URISyntaxException.
          reference = session.getMOReference (criterion.getString ());
        } finally {
          callLogger.finish(
            reference,
            session,
            "getMOReference",//$NON-NLS-1$
            new Object [] {criterion.getString ()});
        }
        
        // Delete the metadata object
        try {
          callLogger.start();
          session.deleteMetadataObject (reference);
        } finally {
          callLogger.finish(
            session,
            "deleteMetadataObject",//$NON-NLS-1$
            new Object[] {reference});
        }
      } else {
        // The range branch works below the metadata-object API: it resolves the persistence
        // manager, the current transaction's version support, the document name and the context,
        // then deletes versions on the persisted document.
        PManager pManager = null;
        try {
          callLogger.start();
          pManager = session.getPersistenceManager ();
        } finally {
          callLogger.finish(
            pManager,
            session,
            "getPersistenceManager");//$NON-NLS-1$
        }
        
        PTransactionVersionSupport ptransVersionSupport = null;
        try {
          callLogger.start();
          ptransVersionSupport = session.getPTransaction ().getVersionSupport ();
        } finally {
          callLogger.finish(
            ptransVersionSupport,
            session,
            "getPTransaction");//$NON-NLS-1$
        }
        
        DocumentName documentName = null;
        try {
          callLogger.start();
          documentName = DocumentName.create (criterion.getString ());
        } finally {
          callLogger.finish(
            documentName,
            DocumentName.class,
            "create",//$NON-NLS-1$
            new Object[] {criterion.getString ()});
        }
        
        // The write lock is best effort; a VersioningNotSupportedException here is logged and the
        // deletion still proceeds.
        try {
          ptransVersionSupport.acquireWriteLock(documentName);
        } catch (final VersioningNotSupportedException vnse) {
          if (LOGGER.isLoggable (Level.FINE)) {
            LOGGER.log (
              Level.FINE,
              "Failed to acquire a write lock",//$NON-NLS-1$
              vnse);
          }
          
          // We don't consider this a show stopper.  Just log that the
          // lock could not be acquired.
        }
                    
        PContext pContext = null;
        try {
          callLogger.start();
          pContext = session.getPContext ();
        } finally {
          callLogger.finish(
            pContext,
            pManager,
            "createPContext");//$NON-NLS-1$
        }
        
        PDocument pDocument = null;
        try {
          callLogger.start();
          pDocument = pManager.getDocument (pContext, documentName);
        } finally {
          callLogger.finish(
            pDocument,
            pManager,
            "getDocument",//$NON-NLS-1$
            new Object[] {pContext, documentName});
        }
        
        try {
          callLogger.start();
          ptransVersionSupport.deleteVersions(pDocument, fromVersion, toVersion);
        } finally {
          callLogger.finish(
            ptransVersionSupport,
            "deleteVersions",//$NON-NLS-1$
            new Object[] {pDocument, fromVersion, toVersion});
        }
      }
      // Look for the associated metadata labels and purge them (if unused)
      // as well.
      
      purgeMetadataLabels(criterion);
      // Reached only when deletion and purging succeeded; trackUpdate then marks or merges the
      // entry as a completed delete.
      trackUpdate (
        UpdateType.DELETE,
        UpdateStatus.COMPLETED,
        criterion,
        fromVersion,
        toVersion);
      return;
    } catch (ReferenceException e) {
      throw new URISyntaxException (
        criterion.getString (),
        handleFailure (
          "WSM-04662",//$NON-NLS-1$
          UpdateType.DELETE,
          criterion,
          fromVersion,
          e,
          toVersion));
    } catch (ReadOnlyStoreException e) {
      // As in createMetadataObject, a read-only store makes later writes fail fast in assertState.
      isReadOnly = true;
      throw new IOException (
        handleFailure (
        "WSM-04661",//$NON-NLS-1$
        UpdateType.DELETE,
        criterion,
        fromVersion,
        e,
        toVersion));
    } catch (UnsupportedUpdateException e) {
      throw new IOException (
        handleFailure (
        "WSM-04663",//$NON-NLS-1$
        UpdateType.DELETE,
        criterion,
        fromVersion,
        e,
        toVersion));
    } catch (ResourceLockedException rle) {
      throw new IOException (
        handleFailure (
        "WSM-04699",//$NON-NLS-1$
        UpdateType.DELETE,
        criterion,
        fromVersion,
        rle,
        toVersion));
    } catch (MDSIOException e) {
      throw new IOException (
        handleFailure (
        "WSM-04698",//$NON-NLS-1$
        UpdateType.DELETE,
        criterion,
        fromVersion,
        e,
        toVersion));
    } catch (final InvalidNamespaceException e) {
      throw new URISyntaxException (
          criterion.getString (),
          handleFailure (
            "WSM-04665",//$NON-NLS-1$
            UpdateType.DELETE,
            criterion,
            fromVersion,
            e,
            toVersion));
    }
  }
  
  /* Look for the associated metadata labels and purge them (if unused) */
  private void purgeMetadataLabels(SearchCriterion criterion) throws IOException, InvalidReferenceException,
      InvalidReferenceTypeException, InvalidNamespaceException, MDSIOException, UnsupportedUpdateException {
    // Walks up the document URI one segment at a time. At each parent it checks for documents
    // under parent/%; if any remain it stops, otherwise it deletes the package built from the type
    // and that parent and moves up. For example x/y/z checks x/y/%, and if empty deletes
    // /type/x/y, then checks x/% and may delete /type/x; the loop ends once no slash is left.
    String path = criterion.getDocumentURI();
    while (path.contains("/")) {
      int index = path.lastIndexOf("/");
      path = path.substring(0, index);
      SearchCriterion cr = new SearchCriterion(criterion.getDocumentType(), path + "/" + "%", true);
      // Sparse retrieval is enough since only whether any document remains matters;
      // retrieveDocuments also applies assertState, so this needs a ready session.
      List<IDocument> documents = retrieveDocuments(new SearchExpression().add(cr), true);
      if ((documents != null) && (!documents.isEmpty())) {
        // found label objects, no more purging needed
        break;
      }

      // purge the package / label
      PManager pManager = session.getPersistenceManager();
      // The package name is rebuilt with a leading slash from the document type and the current
      // parent path.
      PPackage pPackage = pManager.getPackage(session.getPContext(), PackageName.createPackageName("/" + criterion.getDocumentType() + "/" + path));
      PTransaction pTransaction = session.getPTransaction();
      pTransaction.deletePackage(pPackage, true);
    }
  }

  /**
   * Flushes pending MDS changes and, in the finally block, audits each tracked update not yet
   * audited, passing the caught failure's error code or null on success. Each update is then
   * marked audited, so the second flush of a non-silent commit skips those already done. The three
   * handled MDS failures become IOExceptions with a localized message naming the offending object.
   */
  private void flush (
  ) throws IOException {
    // Stays null unless a handled MDS failure occurs; that null is what auditEvent reads as
    // success.
    String errorCode = null;
    try {
      try {
        callLogger.start();
        session.flushChanges ();
      } finally {
        callLogger.finish(
          session,
          "flushChanges");//$NON-NLS-1$
      }
    } catch (ValidationException ve) {
      // One or more changes in this session do not conform to the
      // defined validation rules.
      errorCode = "WSM-04674";//$NON-NLS-1$
      
      // The arguments put the failing object's absolute name first and leave the version slot
      // null, matching the order handleFailure uses for the same message bundle.
      final String message = CommonUtil.getLocalizedMessage (
        "mds",//$NON-NLS-1$
        locale,
        errorCode,
        true,
        new Object[] {
          ve.getMOName ().getAbsoluteName (),
          null,
          ve});
      LOGGER.log (Level.FINE, message, ve);
      throw new IOException (message);
    } catch (final MDSIOException e) {
      errorCode = "WSM-04672";//$NON-NLS-1$
      final String message =
        CommonUtil.getLocalizedMessage (
          "mds",//$NON-NLS-1$
          locale,
          errorCode,
          true,
          new Object[] {
            e.getResourceName ().getAbsoluteName (),
            null, 
            e});
      LOGGER.log (
        Level.FINE,
        message,
        e);
      throw new IOException (message);
    } catch (final ConcurrentMOChangeException cmce) {
      errorCode = "WSM-04671";//$NON-NLS-1$
      final String message =
        CommonUtil.getLocalizedMessage (
          "mds",//$NON-NLS-1$
          locale,
          errorCode,
          true,
          new Object[] {
            cmce.getConflictingChange ().
              getMOReference ().
                getMOName ().
                  getAbsoluteName (),
            null,
            cmce});
      LOGGER.log (Level.FINE, message, cmce);
      throw new IOException (message);
    } finally {
      // Runs on success and failure alike, so every tracked update gets an audit outcome for this
      // flush.
      for (final Map.Entry<SearchCriterion, UpdateInfo> entry :
        updates.entrySet ()) {
        final UpdateInfo updateInfo = entry.getValue ();
        
        if (!updateInfo.isAudited ()) {
          auditEvent (
            errorCode,
            updateInfo.updateType,
            updateInfo.criterion,
            updateInfo.version,
            updateInfo.toVersion);
          updateInfo.setAudited ();
        }
      }
    }
  }

  /**
   * Loads and caches the repository info on first call. assertState runs only on that first load,
   * so a cached value is returned even from a closed session. A missing store object or an
   * unparsable document both fall back to a new RepositoryInfo; the timestamp is the object's
   * last-modified time when the object exists, else the current time.
   */
  @Override
  public RepositoryInfo getRepositoryInfo (
  ) {
    LOGGER.entering (
      CLASSNAME,
      "getRepositoryInfo");//$NON-NLS-1$
    
    if (null == repositoryInfo) {
      assertState (
        SearchConstants.REPOSITORY_INFO_CRITERION,
        "getRepositoryInfo", //$NON-NLS-1$
        false);
      
      // Look for repository info document
      long timestamp = new Date ().getTime ();
      try {
        repositoryInfoMO = retrieveMetadataObject (
          null,
          SearchConstants.REPOSITORY_INFO_CRITERION);
      } catch (IOException ioe) {
        // Consume exception as this just means no repository info found
      } catch (URISyntaxException urie) {
        // Consume exception; the repository info name is fixed so this
        // should never happen.
      }
      
      // repositoryInfoMO stays set even if parsing fails below, so isSeeded still reports true and
      // a later write modifies rather than creates the stored object.
      if (null != repositoryInfoMO) {
        // Found repository info document
        timestamp = repositoryInfoMO.lastModified (true, true);
        
        try {
          // Get the repository info document
          callLogger.start();
          Document document = repositoryInfoMO.getDocument ();
          callLogger.finish(
            document,
            repositoryInfoMO,
            "getDocument");//$NON-NLS-1$
          // A deep copy is parsed so the reader never works on the node tree held by the metadata
          // object.
          document = (Document) document.cloneNode (true);
          
          // Create repository info from document
          repositoryInfo = reader.parseRepositoryInfo (document);
        } catch (JAXBException jaxbe) {
          // Ignored; a new repository info is created below.
        }
      }
      
      if (null == repositoryInfo) {
        // Create from scratch marked as a new repository
        repositoryInfo = new RepositoryInfo ();
      }
          
      // The timestamp is applied even to an info parsed from the document, replacing whatever
      // value it held.
      repositoryInfo.setTimestamp (timestamp);
    }
    
    LOGGER.exiting (
      CLASSNAME,
      "getRepositoryInfo",//$NON-NLS-1$
      repositoryInfo);
    
    return repositoryInfo;
  }

  /**
   * Read-only view over the live map, so it reflects later tracking and abort's removals.
   */
  public Map<SearchCriterion,UpdateInfo> getUpdateList (
  ) {
    return Collections.unmodifiableMap (updates);
  }
  
  /**
   * Central failure path: with an update type it aborts the session, cancelling tracked changes
   * and closing it, then audits the failure; without one it only formats and logs. Message
   * arguments are the document name, or the fixed repository info name for that criterion, then
   * version, cause and toVersion. The message is returned for the caller to wrap in its own
   * exception.
   */
  private String handleFailure (
    final String errorCode,
    final UpdateType updateType,
    final SearchCriterion criterion,
    final Long version,
    final Exception cause,
    final Long toVersion
  ) throws IOException {
    // Lookups pass a null type, so a plain not-found neither closes the session nor produces an
    // audit record.
    if (null != updateType) {
      // Audit failure if we have an update type
      abort ();
      auditEvent (errorCode, updateType, criterion, version, toVersion);
    }
    
    final String message =
      CommonUtil.getLocalizedMessage (
        "mds",//$NON-NLS-1$
        locale,
        errorCode,
        true,
        new Object[] {
          SearchConstants.REPOSITORY_INFO_CRITERION.equals (criterion)
            ? LAST_UPDATE : criterion.getString (),
          version,
          cause,
          toVersion});
    
    LOGGER.log (
      Level.FINE,
      message,
      cause);
    
    return message;
  }
  
  @Override
  public boolean isReady (
  ) {
    // False once commit or abort has run, or after any failure that went through handleFailure
    // with an update type.
    return SessionState.READY == state;
  }
  
  /**
   * True only when a repository info object exists in the store; a RepositoryInfo built fresh in
   * memory does not count.
   */
  @Override
  public boolean isSeeded (
  ) {
    // This loads the repository info if not already loaded
    getRepositoryInfo ();
    
    return null != repositoryInfoMO;
  }

  /**
   * Expects repositoryInfo to be loaded already. updateType only affects failure handling: read
   * paths pass null so a failure just throws, while writeRepositoryInfo passes CREATE so the
   * session is aborted and the failure audited.
   */
  private Document marshallRepositoryInfo (
    final UpdateType updateType
  ) throws IOException {
    Document document = null; 
    try {
      // Create a document for the repository info
      document = XMLUtils.getEmptyDocument (true);
    } catch (ParserConfigurationException pce) {
      // No DOM implementation is available or
      // the JAXP factory is not configured properly
      throw new IOException (
        handleFailure (
          "WSM-04655",//$NON-NLS-1$
          updateType,
          SearchConstants.REPOSITORY_INFO_CRITERION,
          null,
          pce,
          null),
        pce);
    }
    
    try {
      // Marshall the repository information into the document
      writer.write (repositoryInfo, document);
    } catch (final JAXBException jaxbe) {
      // Should not happen
      throw new IOException (
        handleFailure (
          "WSM-04656",//$NON-NLS-1$
          updateType,
          SearchConstants.REPOSITORY_INFO_CRITERION,
          null,
          jaxbe,
          null),
        jaxbe);
    }
    
    return document;
  }
  
  /**
   * Turns a search expression into document handles. A non-empty list of names is used as is.
   * Otherwise the store is queried: with OR, non-name criteria move into a new query expression
   * while name criteria stay in the result list beside the matches; with AND, only the matches are
   * kept. With sparse set, or for the repository info criterion, handles load lazily; otherwise
   * each loads now, and a load failure yields a handle with a null object instead of an error.
   */
  @Override
  public List<IDocument> retrieveDocuments (
    SearchExpression expression,
    final boolean sparse
  ) throws IOException {
    LOGGER.entering (
      CLASSNAME,
      "retrieveDocuments",//$NON-NLS-1$
      new Object[] {
        expression,
        Boolean.valueOf (sparse)});
    // Capacity is only a hint; a query can return more documents than the expression has criteria.
    final List<IDocument> documents = new ArrayList<IDocument> (
      expression.size ());
    try {
      assertState (
        null,
        "retrieveDocuments",//$NON-NLS-1$
        false);
      List<SearchCriterion> criteria = expression.getCriteria ();
  
      // If the expression is empty or it is not a list of names then a query
      // has to be done to find all the documents matching the expression's
      // search criteria.
      if (!expression.isNameList () || expression.isEmpty ()) {
        // An empty expression skips the rework and is turned into a condition as it stands.
        if (!expression.isEmpty ()) {
          if (SearchExpression.Operator.OR == expression.getOperator ()) {
            // "OR" operator - move the non-name criteria into a new
            // expression for the query, keeping the name criteria
            expression = new SearchExpression ();
            for (Iterator<SearchCriterion> iterator =
                  criteria.listIterator ();
                iterator.hasNext ();) {
              SearchCriterion criterion = iterator.next ();
              
              // Removal through the iterator leaves only name criteria in the list, which then
              // receives the query matches below.
              if (!SearchCriterion.Type.NAME.equals (criterion.getType ())) {
                iterator.remove ();
                expression.add (criterion);
              }
            }
          } else {
            // "AND" operator - only the query results are used
            criteria.clear ();
          }
        }
        
        // Convert the criteria to a condition and create the MO query.
        final Condition condition =
          MDSConditionFactory.getCondition (
            expression);
        if (LOGGER.isLoggable (Level.FINEST)) {
          LOGGER.log (
            Level.FINEST,
            "Generated condition {0} for expression {1}",//$NON-NLS-1$
            new Object[] {
              condition,
              expression.getString ()});
        }
        final MOQuery query = QueryFactory.createMOQuery (session,
          condition);
        
        // Execute the query and convert results to search criterion
        callLogger.start();
        final Iterator<MOResult> results = query.execute ();
        callLogger.finish(
          results,
          query,
          "execute");//$NON-NLS-1$
    
        while (results.hasNext ()) {
          MOResult result = results.next ();
          
          try {
            final String moResult = result.getMOName ().getAbsoluteName ();
            
            // Don't publish last update document
            if (moResult.equals (LAST_UPDATE)) {
              continue;
            }
            
            // Matches are appended to the same list that holds any kept name criteria, so OR
            // results combine both.
            SearchCriterion criterion = SearchCriterion.fromString (moResult);
            
            criteria.add (criterion);
          } catch (ParseException pe) {
            // Ignore a bad document name as this should not happen
          }
        }
        
        callLogger.start();
        query.close ();
        callLogger.finish(
          results,
          query,
          "close");//$NON-NLS-1$
      }
      
      // Create a List of IDocuments corresponding to the list of
      // criteria.
      for (SearchCriterion criterion : criteria) {
        if (sparse ||
          SearchConstants.REPOSITORY_INFO_CRITERION.equals (criterion)) {
          documents.add (new MDSDocument (criterion, null));
        } else {
          try {
            documents.add (new MDSDocument (
              criterion,
              retrieveMetadataObject (null, criterion)));
          } catch (IOException ioe) {
            // A handle with a null object retries the lookup on first use through
            // populateMetadataObject.
            documents.add (new MDSDocument (criterion, null));
          } catch (URISyntaxException urie) {
            // Locations should not have bad URIs.  Return a sparse criterion
            // document here anyway.
            documents.add (new MDSDocument (criterion, null));
          }
        }
      }
    } finally {
      LOGGER.exiting (
        CLASSNAME,
        "retrieveDocuments",//$NON-NLS-1$
        documents);
    }
    return documents;
  }

  /**
   * Returns the session's or store's object for the criterion; a non-stale object returns at once.
   * If the session reports it missing, a query checks the store: no match throws IOException, a
   * match falls through. Both that case and a stale object end by clearing the MDS cache and
   * fetching again to get the committed version. A second not-found or a bad reference also
   * becomes an exception.
   */
  private MetadataObject retrieveMetadataObject (
    final UpdateType updateType,
    final SearchCriterion criterion
  ) throws IOException, URISyntaxException {
    // The object's name is the same as the criterion, except for
    // repository information which is fixed.
    try {
      MetadataObject metadataObject = null;
      final String name =
        SearchConstants.REPOSITORY_INFO_CRITERION.equals (criterion) ?
          LAST_UPDATE : criterion.getString ();
      
      try {
        try {
          // This gets the object from the session or the store.  If not
          // found a MetadataNotFoundException is raised.
          callLogger.start();
          metadataObject = session.getMetadataObject(name);
        } finally {
          callLogger.finish(
            metadataObject,
            session,
            "getMetadataObject",//$NON-NLS-1$
            new Object [] {name});
        }
        
        // A stale object falls through to the cache clear and refetch below.
        if (!metadataObject.isStale ()) {
          return metadataObject;
        }
      } catch (MetadataNotFoundException mnfe) {
        // If not found perform a search to check whether the object exists
        // in the store
        final Condition condition = SearchConstants.REPOSITORY_INFO_CRITERION
          .equals (criterion) ?
            ConditionFactory.createNameCondition (LAST_UPDATE_PATH,
              LAST_UPDATE_DOCUMENT)
              : MDSConditionFactory.getCondition (criterion);
        
        if (LOGGER.isLoggable (Level.FINEST)) {
          LOGGER.log (
            Level.FINEST,
            "Generated condition {0} for criterion {1}",//$NON-NLS-1$
            new Object[] {
              condition,
              criterion.getString ()});
        }
        
        final MOQuery query = QueryFactory.createMOQuery (
          session,
          condition);
        
        Iterator<MOResult> results = null;
        try {
          callLogger.start();
          results = query.execute ();
          callLogger.finish(
            results,
            query,
            "execute");//$NON-NLS-1$
        } finally {
          callLogger.start();
          query.close ();
          callLogger.finish(
            results,
            query,
            "close");//$NON-NLS-1$
        }

        // A null iterator counts as no match.
        final boolean objectFound = null != results ? results.hasNext () : false;
        
        // handleFailure gets no update type here, so not-found never aborts or audits; update and
        // isFound rely on this to treat absence as an ordinary outcome.
        if (!objectFound) {
          // This is a new MO not found
          throw new IOException (
            handleFailure (
              "WSM-04691",//$NON-NLS-1$
              null,
              criterion,
              null,
              mnfe,
              null));
        }
      }

      // If there was a stale cached MO, clear the cache and pull from the new
      // committed version.
      callLogger.start();
      session.getMDSInstance ().clearCache ();
      callLogger.finish(
        session,
        "getMDSInstance().clearCache");//$NON-NLS-1$

      try {
        callLogger.start();
        // This second lookup can still raise MetadataNotFoundException, caught below as not in the
        // store.
        metadataObject = session.getMetadataObject(name);
      } finally {
        callLogger.finish(
          metadataObject,
          session,
          "getMetadataObject",//$NON-NLS-1$
          new Object [] {name});
      }
      return metadataObject;
    } catch (MetadataNotFoundException mnfe) {
      // If not found the MO isn't in the store
      throw new IOException (
        handleFailure (
          "WSM-04691",//$NON-NLS-1$
          null,
          criterion,
          null,
          mnfe,
          null));
    } catch (ReferenceException e) {
      // Unlike not-found, a bad reference goes through handleFailure with the caller's update
      // type, so during a write it aborts the session.
      throw new URISyntaxException (
        criterion.getString (),
        handleFailure (
          "WSM-04692",//$NON-NLS-1$
          updateType,
          criterion,
          null,
          e,
          null));
    }
  }
  
  /**
   * Builds a view of the object at a given version by overriding only its first part, the same
   * part populateVersionInfo reads version info from, and asking the session's version support for
   * the resulting object.
   */
  private MetadataObject retrieveMetadataObjectVersion (
    final MetadataObject originalObject,
    final Version version
  ) {
    final Map<MOPart,Version> versionOverrides = new HashMap<MOPart,Version>();
    
    versionOverrides.put (originalObject.getParts ().get (0), version);
    
    callLogger.start();
    MetadataObject metadataObject =
      session.getVersionSupport ().getMetadataObject (
        originalObject,
        versionOverrides);
    callLogger.finish(
      metadataObject,
      session,
      "getVersionSupport().getMetadataObject",//$NON-NLS-1$
      new Object[] {originalObject, versionOverrides});
    return metadataObject;
  }
  
  /**
   * Returns an object the session can change: the given one if already mutable, otherwise a
   * mutable copy obtained from the session by reference. Failures are reported as MODIFY, aborting
   * the session and auditing a failed modify.
   */
  private MetadataObject retrieveMutableObject (
    final SearchCriterion criterion,
    final MetadataObject metadataObject
  ) throws IOException {
    if (metadataObject.isMutable ()) {
      // Already mutable in this session
      return metadataObject;
    }
    
    MetadataObject mutableObject = null;
    
    try {
      MOReference reference = metadataObject.getReference ();
      
      try {
        callLogger.start();
        mutableObject = session.getMutableMO (reference);
      } finally {
        callLogger.finish(
          mutableObject,
          session,
          "getMutableMO",//$NON-NLS-1$
          new Object[] {reference});
      }
      
      return mutableObject;
    } catch (MetadataNotFoundException e) {
      throw new IOException (
        handleFailure (
          "WSM-04681",//$NON-NLS-1$
          UpdateType.MODIFY,
          criterion,
          null,
          e,
          null));
    } catch (UnsupportedUpdateException ue) {
      throw new IOException (
        handleFailure (
          "WSM-04682",//$NON-NLS-1$
          UpdateType.MODIFY,
          criterion,
          null,
          ue,
          null));
    }
  }

  /**
   * Marks the session as a seed session when a non-blank version or label differs from the
   * repository info, updating the cached info in memory only; the store changes when commit calls
   * writeRepositoryInfo. The write check applies, so a read-only or closed session throws here.
   */
  @Override
  public void setSeedVersion (
    final String version,
    final String label
  ) throws IOException {
    LOGGER.entering (
      CLASSNAME,
      "setSeedVersion",//$NON-NLS-1$
      new Object[] {version, label});
    try {
      assertState (
        null,
        "setSeedVersion",//$NON-NLS-1$
        true);
      getRepositoryInfo ();
      
      final String repoVersion = repositoryInfo.getRepositoryVersion ();
      final String buildLabel = repositoryInfo.getBuildInfo ();
      
      // Blank or unchanged values are ignored; passing the stored version again leaves the session
      // unmarked.
      if (null != version && !version.trim ().isEmpty () &&
        !version.equals (repoVersion)) {
        // The specified version is not empty and new ...
        repositoryInfo.setRepositoryVersion (version);
        isSeedSession = true;
      }

      if (null != label && !label.trim ().isEmpty () &&
        !label.equals (buildLabel)) {
        // The specified label is not empty and new ...
        repositoryInfo.setBuildInfo (label);
        isSeedSession = true;
      }
    } finally {
      LOGGER.exiting (
        CLASSNAME,
        "setSeedVersion");//$NON-NLS-1$
    }
  }
  
  /**
   * Merges a new event into the single entry for the criterion; with no entry the event is stored
   * as given. Otherwise the entry's original type decides: a completed delete after a create drops
   * the entry, a completed create after a delete becomes a completed modify, a completed delete
   * after a modify replaces it with a delete, and the same type going from STARTED to COMPLETED
   * updates the status. Other pairings leave the entry unchanged, so a modify after a create is
   * still audited as a create.
   */
  private void trackUpdate (
    final UpdateType updateType,
    final UpdateStatus updateStatus,
    final SearchCriterion criterion,
    final Long version,
    final Long toVersion
  ) {
    if (updates.containsKey (criterion)) {
      final UpdateInfo updateInfo = updates.get (criterion);
      
      switch (updateInfo.updateType) {
        case CREATE:
          // If successfully deleted after being created then remove the
          // document from the list.
          if (UpdateType.DELETE == updateType &&
            UpdateStatus.COMPLETED == updateStatus) {
            updates.remove (criterion);
          }
          
          // If successfully created after creation started, change its
          // status to COMPLETED
          if (UpdateType.CREATE == updateType &&
            UpdateStatus.STARTED == updateInfo.getUpdateStatus () &&
            UpdateStatus.COMPLETED == updateStatus) {
            updateInfo.setUpdateStatus (updateStatus);
          }
          break;
          
        case DELETE:
          // If created after being deleted then the document is being
          // modified.
          if (UpdateType.CREATE == updateType &&
            UpdateStatus.COMPLETED == updateStatus) {
            // The new entry carries the create call's version, which is 1 on every create path in
            // this class.
            updates.put (
              criterion,
              new UpdateInfo (
                UpdateType.MODIFY,
                updateStatus,
                criterion,
                version,
                toVersion));
          }
          
          // If deletion completed after it was started, change its
          // status to COMPLETED
          if (UpdateType.DELETE == updateType &&
            UpdateStatus.STARTED == updateInfo.getUpdateStatus () &&
            UpdateStatus.COMPLETED == updateStatus) {
            updateInfo.setUpdateStatus (updateStatus);
          }
          break;
          
        case MODIFY:
          // If deleted after being modified then delete is all that is needed.
          if (UpdateType.DELETE == updateType &&
            UpdateStatus.COMPLETED == updateStatus) {
            updates.put (
              criterion,
              new UpdateInfo (
                UpdateType.DELETE,
                updateStatus,
                criterion,
                version,
                toVersion));
          }
          
          // If modification completed after it was started, change its
          // status to COMPLETED
          if (UpdateType.MODIFY == updateType &&
            UpdateStatus.STARTED == updateInfo.getUpdateStatus () &&
            UpdateStatus.COMPLETED == updateStatus) {
            updateInfo.setUpdateStatus (updateStatus);
          }
          break;
      }
    } else {
      updates.put (
        criterion,
        new UpdateInfo (
          updateType,
          updateStatus,
          criterion,
          version,
          toVersion));
    }
  }
  
  /**
   * Refreshes the timestamp and stores the repository info. With no stored object yet, it also
   * sets the creation timestamp, fills a default build label when none is set, and creates the
   * object under the fixed name; otherwise it rewrites the existing object's document in a mutable
   * copy. Creation failures go through handleFailure with CREATE and the repository info
   * criterion, aborting the session.
   */
  private void writeRepositoryInfo (
  ) throws IOException, URISyntaxException {
    // This may create the repository information if missing (i.e. this is a
    // first time write)
    
    getRepositoryInfo ();
    // Set before the create or modify split so both paths store this write's time.
    repositoryInfo.setTimestamp (new Date ().getTime ());

    if (null == repositoryInfoMO) {
      // On a first write the creation timestamp equals this write's timestamp.
      repositoryInfo.setRepositoryCreationTimestamp (
        repositoryInfo.getTimestamp ());
      
      // Only the build info gets a default; the repository version may stay null.
      if (null == repositoryInfo.getBuildInfo ()) {
        // The version does not need to be set, but the build info
        // should be.
        repositoryInfo.setBuildInfo ("ENTSEC_11.1.1.9.0_GENERIC_150218.0845");//$NON-NLS-1$
      }
      
      // This is a new record so create the metadata object for it.
      Document document = marshallRepositoryInfo (UpdateType.CREATE);
      
      try {
        // Create the metadata object
        MetadataObject metadataObject = null;
        try {
          callLogger.start();
          metadataObject = session.createMetadataObject(
            LAST_UPDATE,
            document);
        } finally {
          callLogger.finish(
            metadataObject,
            session,
            "createMetadataObject",//$NON-NLS-1$
            new Object[] {LAST_UPDATE, document});
        }
      } catch (ReadOnlyStoreException e) {
        isReadOnly = true;
        throw new IOException (
          handleFailure (
            "WSM-04653",//$NON-NLS-1$
            UpdateType.CREATE,
            SearchConstants.REPOSITORY_INFO_CRITERION,
            null,
            e,
            null));
      } catch (MetadataExistsException e) {
        throw new IOException (
          handleFailure (
            "WSM-04652",//$NON-NLS-1$
            UpdateType.CREATE,
            SearchConstants.REPOSITORY_INFO_CRITERION,
            null,
            e,
            null));
      } catch (ReferenceException e) {
        throw new URISyntaxException (
          LAST_UPDATE,
          handleFailure (
            "WSM-04654",//$NON-NLS-1$
            UpdateType.CREATE,
            SearchConstants.REPOSITORY_INFO_CRITERION,
            null,
            e,
            null));
      } catch (UnsupportedUpdateException e) {
        throw new IOException (
          handleFailure (
            "WSM-04657",//$NON-NLS-1$
            UpdateType.CREATE,
            SearchConstants.REPOSITORY_INFO_CRITERION,
            null,
            e,
            null));
      }
    } else {
      // Based on previous line the MO is already known to exist
      repositoryInfoMO = retrieveMutableObject (
        SearchConstants.REPOSITORY_INFO_CRITERION,
        repositoryInfoMO);
      
      callLogger.start();
      Document document = repositoryInfoMO.getDocument ();
      callLogger.finish(
        document,
        repositoryInfoMO,
        "getDocument");//$NON-NLS-1$
      
      try {
        // The old content is removed as the first child so writer.write fills an emptied document
        // with the new root.
        document.removeChild (document.getFirstChild ());
        writer.write (repositoryInfo, document);
      } catch (JAXBException jaxbe) {
        // Should not happen
        throw new IOException (
          handleFailure (
            "WSM-04656",//$NON-NLS-1$
            UpdateType.MODIFY,
            SearchConstants.REPOSITORY_INFO_CRITERION,
            null,
            jaxbe,
            null),
          jaxbe);
      }
    }
  }
  
  /**
   * Creates a document from a raw name without passing through assertState, parsing the name into
   * a criterion only for update tracking and failure messages. A name that fails to parse throws
   * ParseException before anything is tracked or created. Store failures map as in
   * createMetadataObject, including setting the read-only flag.
   */
  public void writeDocument (
    final String name,
    final Document doc
  ) throws IOException, URISyntaxException,ParseException {
    SearchCriterion criterion = null;
    try {
      criterion = SearchCriterion.fromString (name);
      
      trackUpdate (
        UpdateType.CREATE,
        UpdateStatus.STARTED,
        criterion,
        1L,
        null);
    
      // Create the metadata object
      session.createMetadataObject(name, doc);
    
      trackUpdate (
        UpdateType.CREATE,
        UpdateStatus.COMPLETED,
        criterion,
        1L,
        null);
    } catch (ReadOnlyStoreException e) {
      isReadOnly = true;
      throw new IOException (
        handleFailure (
          "WSM-04653",//$NON-NLS-1$
          UpdateType.CREATE,
          criterion,
          null,
          e,
          null));
    } catch (MetadataExistsException e) {
      throw new IOException (
        handleFailure (
          "WSM-04652",//$NON-NLS-1$
          UpdateType.CREATE,
          criterion,
          null,
          e,
          null));
    } catch (ReferenceException e) {
      throw new URISyntaxException (
        name,
        handleFailure (
          "WSM-04654",//$NON-NLS-1$
          UpdateType.CREATE,
          criterion,
          null,
          e,
          null));
    } catch (UnsupportedUpdateException e) {
      throw new IOException (
        handleFailure (
          "WSM-04657",//$NON-NLS-1$
          UpdateType.CREATE,
          criterion,
          null,
          e,
          null));
    }
  }
}
