/*
 * Tests the MDS-backed Repository and its Session: creating, updating, versioning, deleting and
 * searching documents, commit and abort, read-only and closed sessions, conflicts between
 * sessions, and repository information. Every session opens a new Repository over the same temp
 * directory, so changes pass between sessions only through commits. A null creator gives a
 * read-only session. Helpers build a namespace-aware document with a category attribute and a text
 * body, address single names under the policies type, and render search results as URIs with "?"
 * marking misses.
 */
package oracle.wsm.repository.mds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.mds.core.MDSInstance;

import oracle.wsm.policy.model.IVersionInfo;
import oracle.wsm.policy.schema.repository.RepositoryInfo;
import oracle.wsm.repository.IDocument;
import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchCriterion.Comparator;
import oracle.wsm.search.SearchExpression;
import oracle.wsm.search.SearchExpression.Operator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class SessionTest
{
    /**
     * Empty namespace, matching the unprefixed category attribute that doc() writes on the root.
     */
    private static final QName CATEGORY = new QName("", "category");

    @TempDir
    File home;

    private ISession session(String creator) throws Exception
    {
        // A new Repository over the shared home for each session, so one session's pending changes
        // cannot be seen through another's objects.
        return new Repository(home, null).createSession(creator, Locale.ENGLISH);
    }

    private static Document doc(String text, String category) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The text goes inside p:body and the category is an attribute, so text() returns exactly
        // the body text.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(
            "<p:policy xmlns:p='urn:test' category='" + category + "'><p:body>" + text + "</p:body></p:policy>")));
    }

    private static SearchCriterion name(String uri)
    {
        // A name criterion under the policies type; the result's URI is /policies/ plus the name,
        // e.g. t/a gives /policies/t/a.
        return new SearchCriterion("policies", uri);
    }

    /** The one document of a single-name search, from a fresh read-only session. */
    private IDocument read(String uri) throws Exception
    {
        // A single-name search returns one entry even when the document is missing, so get(0) is
        // always there and isFound tells the cases apart.
        return session(null).retrieveDocuments(new SearchExpression().add(name(uri)), false).get(0);
    }

    private static String text(Document document)
    {
        return document.getDocumentElement().getTextContent();
    }

    /** Commits a new version of the document in its own session. */
    private void write(String creator, String uri, String text, String category) throws Exception
    {
        ISession session = session(creator);
        // update adds a version or creates the document; commit(true) is the silent commit that
        // leaves the repository timestamp alone.
        session.retrieveDocuments(new SearchExpression().add(name(uri)), false).get(0).update(doc(text, category));
        session.commit(true);
    }

    private static List<String> uris(List<IDocument> documents)
    {
        List<String> uris = new ArrayList<>();
        // Misses stay in the list with "?" appended, so tests can check where in the order they
        // fall.
        documents.forEach(d -> uris.add(d.getCriterion().getString() + (d.isFound() ? "" : "?")));
        return uris;
    }

    @Test
    void writeSessionCreatesAndUpdatesVersionsThatAppearOnlyAtCommit() throws Exception
    {
        ISession alice = session("alice");
        // The created document and its text are visible at once through the returned object.
        IDocument created = alice.createDocument(name("t/a"), doc("one", "x"));
        // writeDocument takes the full path rather than a criterion, yet the same session finds it
        // by name.
        alice.writeDocument("/policies/t/b", doc("bee", "x"));
        assertEquals("one", text(created.getDocument()));
        assertTrue(alice.retrieveDocuments(new SearchExpression().add(name("t/b")), false).get(0).isFound());
        assertFalse(read("t/a").isFound(), "nothing reaches the store before commit");
        // An empty expression with true matches everything; the store is still empty before the
        // commit.
        assertTrue(uris(session(null).retrieveDocuments(new SearchExpression(), true)).isEmpty());
        alice.commit(true);
        // A commit ends the session.
        assertFalse(alice.isReady());
        assertEquals("bee", text(read("t/b").getDocument()));

        long before = System.currentTimeMillis();
        ISession bob = session("bob");
        // Results come back in criterion order: t/a exists, t/c does not.
        List<IDocument> found = bob.retrieveDocuments(new SearchExpression().add(name("t/a")).add(name("t/c")), false);
        assertTrue(found.get(0).update(doc("two", "x")), "an existing document is updated");
        assertFalse(found.get(1).update(doc("see", "x")), "a missing one is created");
        assertEquals("two", text(bob.retrieveDocuments(new SearchExpression().add(name("t/a")), false).get(0)
            .getDocument()), "the session sees its own change");
        bob.commit(true);

        IDocument a = read("t/a");
        // Bob's update added version 2 on top of alice's version 1.
        assertEquals(List.of(1L, 2L), a.getVersionList());
        IVersionInfo tip = a.getVersionInfo();
        assertEquals(2L, tip.getVersion());
        assertEquals("bob", tip.getCreator());
        assertTrue(tip.getDate() >= before && tip.getDate() <= System.currentTimeMillis());
        // The document timestamp is the date of its newest version.
        assertEquals(tip.getDate(), a.getTimestamp());
        assertEquals("alice", a.getVersionInfo(1).getCreator());
        assertEquals("one", text(a.getDocument(1)));
        assertEquals("two", text(a.getDocument()));
        List<String> all = new ArrayList<>();
        a.getDocumentVersions().forEach((info, d) -> all.add(info.getVersion() + info.getCreator() + text(d)));
        // Sorted because the order of getDocumentVersions is not part of what is checked.
        all.sort(null);
        assertEquals(List.of("1aliceone", "2bobtwo"), all);
        // The document created by update starts its history at version 1.
        assertEquals(List.of(1L), read("t/c").getVersionList());

        ISession again = session("carol");
        // Creating a name that already exists throws IOException, ends the session and leaves the
        // stored versions untouched.
        assertThrows(IOException.class, () -> again.createDocument(name("t/a"), doc("dup", "x")));
        assertFalse(again.isReady(), "a failed write aborts the session");
        assertEquals(List.of(1L, 2L), read("t/a").getVersionList());
        // A space in the name is rejected as a URI syntax error, and a pattern criterion (third
        // argument true) cannot name a new document.
        assertThrows(URISyntaxException.class, () -> session("carol").createDocument(name("t/bad name"), doc("", "x")));
        assertThrows(IllegalArgumentException.class,
            () -> session("carol").createDocument(new SearchCriterion("policies", "t/%", true), doc("", "x")));

        // Both sessions read t/c at the same version; the first commit wins and the second is
        // refused with WSM-04671, so x's c2 stays.
        ISession first = session("x");
        ISession second = session("y");
        first.retrieveDocuments(new SearchExpression().add(name("t/c")), false).get(0).update(doc("c2", "x"));
        second.retrieveDocuments(new SearchExpression().add(name("t/c")), false).get(0).update(doc("c3", "x"));
        first.commit(true);
        IOException conflict = assertThrows(IOException.class, () -> second.commit(true));
        assertTrue(conflict.getMessage().startsWith("WSM-04671"), conflict.getMessage());
        assertEquals("c2", text(read("t/c").getDocument()));
        assertEquals("x", read("t/c").getVersionInfo().getCreator());
    }

    @Test
    void deleteRemovesOneVersionOlderVersionsOrTheDocument() throws Exception
    {
        // Builds versions 1 to 5 of t/a with texts v1 to v5, each in its own committed session.
        for (int i = 1; i <= 5; i++)
        {
            write("u" + i, "t/a", "v" + i, "x");
        }
        write("u", "t/b", "b", "x");
        ISession session = session("dave");
        IDocument a = session.retrieveDocuments(new SearchExpression().add(name("t/a")), false).get(0);
        // delete(2) removes version 2 alone; after the commit versions 1, 3, 4 and 5 remain.
        a.delete(2);
        a.delete(0);
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L), read("t/a").getVersionList(), "pending until commit");
        session.commit(true);
        assertEquals(List.of(1L, 3L, 4L, 5L), read("t/a").getVersionList());
        assertEquals("v3", text(read("t/a").getDocument(3)));

        session = session("dave");
        // delete(-2) drops all but the two newest versions: from 1, 3, 4, 5 only 4 and 5 stay.
        session.retrieveDocuments(new SearchExpression().add(name("t/a")), true).get(0).delete(-2);
        session.commit(true);
        IDocument kept = read("t/a");
        assertEquals(List.of(4L, 5L), kept.getVersionList(), "delete(-2) keeps the two newest");
        assertEquals("v5", text(kept.getDocument()));

        session = session("dave");
        // With exactly two versions left, delete(-2) removes nothing.
        session.retrieveDocuments(new SearchExpression().add(name("t/a")), true).get(0).delete(-2);
        session.commit(true);
        assertEquals(List.of(4L, 5L), read("t/a").getVersionList(), "no more than two: nothing deleted");

        session = session("dave");
        // delete() with no argument removes the whole document; t/b is unaffected, and recreating
        // t/a starts a new history credited to eve.
        session.retrieveDocuments(new SearchExpression().add(name("t/a")), false).get(0).delete();
        session.commit(true);
        assertFalse(read("t/a").isFound());
        assertTrue(read("t/b").isFound());
        write("eve", "t/a", "again", "x");
        assertEquals("again", text(read("t/a").getDocument()));
        assertEquals("eve", read("t/a").getVersionInfo().getCreator());
    }

    @Test
    void abortDropsChangesAndReadOnlyOrClosedSessionsRefuse() throws Exception
    {
        write("u", "t/a", "one", "x");
        ISession session = session("alice");
        session.createDocument(name("t/new"), doc("n", "x"));
        session.retrieveDocuments(new SearchExpression().add(name("t/a")), false).get(0).update(doc("two", "x"));
        // abort discards both the new document and the update; the store still holds version 1
        // with text one.
        session.abort();
        assertFalse(session.isReady());
        assertFalse(read("t/new").isFound());
        assertEquals(List.of(1L), read("t/a").getVersionList());
        assertEquals("one", text(read("t/a").getDocument()));

        // With a null creator reads succeed, but every write, including setSeedVersion, throws
        // IllegalStateException.
        ISession readOnly = session(null);
        IDocument readable = readOnly.retrieveDocuments(new SearchExpression().add(name("t/a")), false).get(0);
        assertEquals("one", text(readable.getDocument()), "reads work");
        assertThrows(IllegalStateException.class, () -> readOnly.createDocument(name("t/b"), doc("b", "x")));
        assertThrows(IllegalStateException.class, () -> readable.update(doc("two", "x")));
        assertThrows(IllegalStateException.class, () -> readable.delete());
        assertThrows(IllegalStateException.class, () -> readOnly.setSeedVersion("1", "L"));

        ISession closed = session("alice");
        IDocument a = closed.retrieveDocuments(new SearchExpression().add(name("t/a")), false).get(0);
        // Committing closes the session even with nothing changed; the session and documents
        // retrieved from it then refuse every call.
        closed.commit(false);
        IllegalStateException refused = assertThrows(IllegalStateException.class,
            () -> closed.retrieveDocuments(new SearchExpression(), false));
        assertTrue(refused.getMessage().startsWith("WSM-04696"), refused.getMessage());
        assertThrows(IllegalStateException.class, a::getDocument);
        assertThrows(IllegalStateException.class, a::isFound);
        assertThrows(IllegalStateException.class, () -> closed.createDocument(name("t/b"), doc("b", "x")));
        // No repository information was written by that empty commit, so the store is still
        // unseeded.
        assertFalse(session(null).isSeeded(), "a commit with no change writes nothing");
    }

    @Test
    void retrieveDocumentsByNamesPatternsExpressionsAndEverything() throws Exception
    {
        write("u", "t/a", "alpha", "security");
        write("u", "t/b", "beta", "mgmt");
        write("u", "u/c", "gamma", "security");
        ISession other = session("u");
        // A document under a second type, assertiontemplates, committed with commit(false).
        other.createDocument(new SearchCriterion("assertiontemplates", "t/d"), doc("delta", "mgmt"));
        other.commit(false);
        ISession session = session(null);

        // Name criteria keep their given order and include the miss.
        assertEquals(List.of("/policies/t/b", "/policies/t/zz?", "/policies/t/a"), uris(session.retrieveDocuments(
            new SearchExpression().add(name("t/b")).add(name("t/zz")).add(name("t/a")), false)));
        // The third argument true makes t/% a pattern; matches come back sorted by path.
        assertEquals(List.of("/policies/t/a", "/policies/t/b"),
            uris(session.retrieveDocuments(new SearchExpression().add(new SearchCriterion("policies", "t/%", true)), true)));
        // This form with two null arguments matches every policy document.
        assertEquals(List.of("/policies/t/a", "/policies/t/b", "/policies/u/c"), uris(session.retrieveDocuments(
            new SearchExpression().add(new SearchCriterion("policies", true, null, null)), false)));
        // AND keeps only the policies whose category equals security.
        assertEquals(List.of("/policies/t/a", "/policies/u/c"), uris(session.retrieveDocuments(
            new SearchExpression(Operator.AND).add(new SearchCriterion("policies", true, null, null))
                .add(new SearchCriterion(CATEGORY, Comparator.EQUALS, "security")), false)));
        // The "u" argument narrows to names under u; the nested expression, OR by default, matches
        // text LIKE gam% or category mgmt, so only u/c is left.
        assertEquals(List.of("/policies/u/c"), uris(session.retrieveDocuments(new SearchExpression(Operator.AND)
            .add(new SearchCriterion("policies", true, "u", null))
            .add(new SearchCriterion(new SearchExpression().add(new SearchCriterion("gam%", Comparator.LIKE))
                .add(new SearchCriterion(CATEGORY, Comparator.EQUALS, "mgmt")))), false)));
        // With the default OR, the name match comes first, followed by the category LIKE matches
        // from both types.
        assertEquals(List.of("/policies/u/c", "/assertiontemplates/t/d", "/policies/t/b"),
            uris(session.retrieveDocuments(new SearchExpression().add(name("u/c"))
                .add(new SearchCriterion(CATEGORY, Comparator.LIKE, "mg%")), false)));
        // A criterion built from a value and a comparator alone matches on the document text.
        assertEquals(List.of("/policies/t/a"), uris(session.retrieveDocuments(
            new SearchExpression().add(new SearchCriterion("alpha", Comparator.EQUALS)), false)));
        // A category criterion with an array matches any of the listed values.
        assertEquals(List.of("/assertiontemplates/t/d", "/policies/t/b"), uris(session.retrieveDocuments(
            new SearchExpression().add(new SearchCriterion(CATEGORY, new String[] {"mgmt", "none"})), false)));

        List<IDocument> all = session.retrieveDocuments(new SearchExpression(), false);
        // The repository-information document is excluded, and results are ordered by path.
        assertEquals(List.of("/assertiontemplates/t/d", "/policies/t/a", "/policies/t/b", "/policies/u/c"), uris(all),
            "every document but the repository information");
        assertEquals("delta", text(all.get(0).getDocument()));
        // The returned list can be modified by the caller.
        all.remove(0);
        // Unlike the empty commit in the abort test, these commits with changes leave repository
        // information, so the store counts as seeded.
        assertTrue(session(null).isSeeded());
    }

    @Test
    void repositoryInfoRecordsSeedVersionLabelAndWriteTimes() throws Exception
    {
        ISession fresh = session("admin");
        assertFalse(fresh.isSeeded());
        // Before seeding there is no repository version.
        assertEquals(null, fresh.getRepositoryInfo().getRepositoryVersion());
        long before = System.currentTimeMillis();
        fresh.setSeedVersion("12.2.1", "LABEL_1");
        fresh.commit(false);

        ISession reader = session(null);
        assertTrue(reader.isSeeded());
        RepositoryInfo info = reader.getRepositoryInfo();
        assertEquals("12.2.1", info.getRepositoryVersion());
        assertEquals("LABEL_1", info.getBuildInfo());
        // Creation time is taken at the first commit of repository information, so it is no
        // earlier than before.
        assertTrue(info.getRepositoryCreationTimestamp() >= before, "created " + info.getRepositoryCreationTimestamp());
        assertTrue(info.getTimestamp() >= info.getRepositoryCreationTimestamp());
        long seeded = info.getTimestamp();

        // The pause lets a later write get a strictly larger millisecond timestamp.
        Thread.sleep(20);
        ISession silent = session("admin");
        silent.createDocument(name("t/a"), doc("a", "x"));
        silent.commit(true);
        // commit(true) adds a document but keeps the repository timestamp.
        assertEquals(seeded, session(null).getRepositoryInfo().getTimestamp(), "a silent commit keeps the time");

        Thread.sleep(20);
        ISession loud = session("admin");
        loud.createDocument(name("t/b"), doc("b", "x"));
        // commit(false) advances the timestamp and keeps version, label and creation time.
        loud.commit(false);
        RepositoryInfo after = session(null).getRepositoryInfo();
        assertTrue(after.getTimestamp() > seeded, after.getTimestamp() + " > " + seeded);
        assertEquals("12.2.1", after.getRepositoryVersion());
        assertEquals("LABEL_1", after.getBuildInfo());
        assertEquals(info.getRepositoryCreationTimestamp(), after.getRepositoryCreationTimestamp());

        ISession same = session("admin");
        same.setSeedVersion("12.2.1", "LABEL_1");
        same.commit(true);
        // Setting the same version and label again leaves the timestamp as it was.
        assertEquals(after.getTimestamp(), session(null).getRepositoryInfo().getTimestamp(), "an unchanged seed writes nothing");
        ISession relabel = session("admin");
        // A null version keeps the stored one; only the label changes.
        relabel.setSeedVersion(null, "LABEL_2");
        relabel.commit(true);
        RepositoryInfo relabelled = session(null).getRepositoryInfo();
        assertEquals("12.2.1", relabelled.getRepositoryVersion());
        assertEquals("LABEL_2", relabelled.getBuildInfo());
    }

    @Test
    void aStoreWithoutVersioningShowsASparseDocumentAsItsOneVersion() throws Exception
    {
        write("u", "t/a", "one", "x");
        write("u", "t/a", "two", "x");
        // A Session built directly over an MDS session, with false as its second argument; the
        // document already has two committed versions.
        ISession plain = new Session(MDSInstance.getInstance(home).createSession("u"), false, null, "u", Locale.ENGLISH);
        SearchExpression a = new SearchExpression().add(name("t/a"));
        // Through this session version 1 returns the newest text, two.
        assertEquals("two", text(plain.retrieveDocuments(a, true).get(0).getDocument(1)));
        assertEquals(1L, plain.retrieveDocuments(a, true).get(0).getVersionInfo().getVersion());
        assertEquals(1L, plain.retrieveDocuments(a, true).get(0).getVersionInfo(1).getVersion());
        List<String> all = new ArrayList<>();
        plain.retrieveDocuments(a, true).get(0).getDocumentVersions().forEach((info, d) -> all.add(info.getVersion() + text(d)));
        // Only one version is listed, and it carries the newest text.
        assertEquals(List.of("1two"), all);
    }
}
