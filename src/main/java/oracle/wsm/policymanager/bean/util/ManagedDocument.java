/*
 * Holds one repository document as a DOM tree, together with the search criterion that locates it
 * and an optional session, and checks, compares and cleans it. validate reads the root name
 * attribute and compares it with the criterion; for kinds whose usesPolicies returns true it also
 * looks up each PolicyReference URI through find. recordUsage collects the same references and
 * passes them to the bean, with a resource pattern naming this document. removeDerivedElements
 * strips the retrieval-only root attributes, and equals ignores those same attributes, so a
 * retrieved copy can equal its stored form. The updated flag is written only by validate with fix
 * and read by isDocumentUpdated.
 */
package oracle.wsm.policymanager.bean.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.bean.AbstractBean;
import oracle.wsm.repository.IDocument;
import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * One repository document (policy, template, policy set, attachment, assembly, resource instance or custom
 * document) with its name criterion and the session it belongs to, which may be null.
 */
public class ManagedDocument
{
    /**
     * Namespace of the retrieval-only root attributes; PolicySetBuilder also reads orawsp:provides
     * from policy roots with it.
     */
    static final String ORAWSP = "http://schemas.oracle.com/ws/2006/01/policy";
    /**
     * Document type names used in search criteria; CUSTOM documents are exempt from the type check
     * in validate.
     */
    static final String POLICIES = "policies";
    static final String POLICY_ATTACHMENTS = "policyAttachments";
    static final String CUSTOM = "custom";

    /** Root attributes added on retrieval only (orawsp namespace). */
    private static final Set<String> RETRIEVAL_ATTRIBUTES =
        new HashSet<String>(Arrays.asList("subjectCount", "versionCreator", "versionNumber", "versionTime"));

    /**
     * DOM puts namespace declaration attributes in this namespace; attributes() skips them, so a
     * different prefix declaration does not break equality.
     */
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    private final ISession session;
    private final SearchCriterion criterion;
    private final Document document;
    private final String type;
    /**
     * Becomes true only when validate with fix trims the name; nothing resets it.
     */
    private boolean updated;

    /**
     * A null session is allowed: validate then skips the existence check of referenced policies,
     * and recordUsage returns without recording.
     */
    ManagedDocument(ISession session, SearchCriterion criterion, Document document, String type)
    {
        this.session = session;
        this.criterion = criterion;
        this.document = document;
        this.type = type;
    }

    /**
     * Serializes a DOM to XML text, without XML declaration; null gives null.
     */
    public static String marshall(Document doc)
    {
        if (doc == null)
        {
            return null;
        }
        // Takes the Load and Save serializer from the document's own DOM implementation rather
        // than from a separate factory.
        LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation().getFeature("LS", "3.0"))
            .createLSSerializer();
        // Without this the text would start with an XML declaration before the root element.
        serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
        return serializer.writeToString(doc);
    }

    public SearchCriterion getCriterion()
    {
        return criterion;
    }

    public Document getDocument()
    {
        return document;
    }

    protected ISession getSession()
    {
        return session;
    }

    /**
     * Checks the document and returns the error texts, empty when valid. With {@code fix} the name is trimmed.
     */
    public List<String> validate(boolean fix, Locale locale) throws IOException, URISyntaxException
    {
        List<String> errors = new ArrayList<String>();
        Element root = document.getDocumentElement();
        // DOM returns an empty string for a missing attribute, so a document without a name falls
        // into the empty-name error below.
        String rawName = root.getAttribute("name");
        String name = rawName.trim();
        // The name is written back only when trimming changed it: " p1 " becomes "p1" and sets
        // updated, while "p1" leaves the document untouched.
        if (fix && !name.equals(rawName))
        {
            root.setAttribute("name", name);
            updated = true;
        }

        // The three name checks are exclusive, so at most one name error is reported and the first
        // failing check wins.
        if (name.isEmpty())
        {
            errors.add(message(locale, "The document {0} has no name.", criterion));
        }
        else if (!DocumentManagerUtil.isValidNCNameOrPath("/" + type + "/" + name))
        {
            // The path is built as "/" + type + "/" + name, so type policies and name a/b is
            // checked as "/policies/a/b" by DocumentManagerUtil.
            errors.add(message(locale, "The document name {0} is not a valid path of NCNames.", name));
        }
        else if (!name.equals(criterion.getDocumentURI())
            || !(CUSTOM.equals(type) || type.equals(criterion.getDocumentType())))
        {
            // Reached when the name differs from the criterion's URI, or when the type differs
            // from the criterion's type for any kind other than custom.
            errors.add(message(locale, "The document {0} of type {1} named {2} does not match its location {3}.",
                               root.getTagName(), type, name, criterion));
        }

        // In this class usesPolicies returns false, so reference checks run only where it is
        // overridden.
        if (usesPolicies())
        {
            for (Element reference : policyReferences())
            {
                // The URI is trimmed before any test, so a URI of only blanks counts as missing.
                String uri = reference.getAttribute("URI").trim();
                if (uri.isEmpty())
                {
                    errors.add(message(locale, "A policy reference in {0} has no URI.", criterion));
                }
                else if (session != null && !uri.startsWith("#") && find(POLICIES, uri) == null)
                {
                    // Reached only with a session and a URI that does not start with "#"; such
                    // fragment URIs point inside the document and are never looked up.
                    errors.add(message(locale, "The policy {0} referenced by {1} does not exist.", uri, criterion));
                }
            }
        }
        // Errors come in discovery order: the name error first, then one per bad reference in
        // document order.
        return errors;
    }

    /**
     * True when a {@code validate(true)} changed the document.
     */
    public boolean isDocumentUpdated()
    {
        return updated;
    }

    /**
     * Removes the root attributes added on retrieval (subject count, version information).
     */
    public void removeDerivedElements()
    {
        Element root = document.getDocumentElement();
        for (String attribute : RETRIEVAL_ATTRIBUTES)
        {
            // Removing an attribute that is not there does nothing, so calling this twice is
            // harmless.
            root.removeAttributeNS(ORAWSP, attribute);
        }
    }

    /**
     * No kind has derived content to add, so the document is left unchanged.
     */
    public boolean populateDerivedElements()
    {
        // False tells the caller that nothing was added.
        return false;
    }

    public boolean isDeletable() throws IOException, URISyntaxException
    {
        // In this class every document may be deleted.
        return true;
    }

    /**
     * Writes to documents other than policies and policy sets do not change the repository write timestamp.
     */
    public boolean isSilentUpdate()
    {
        // Example: "policies" or "policysets" gives false; "assemblies" or a null type gives true.
        String documentType = criterion.getDocumentType();
        return !(POLICIES.equals(documentType) || "policysets".equals(documentType));
    }

    /**
     * Brings the documents that depend on this one up to date after it was deleted.
     */
    public void updateReferencedDocuments(Locale locale) throws IOException, URISyntaxException
    {
    }

    /**
     * Records which policies this document uses, for the kinds that reference policies.
     */
    public void recordUsage(AbstractBean bean) throws IOException, URISyntaxException
    {
        // Both conditions must hold: a kind that uses policies and a session to record with.
        if (!usesPolicies() || session == null)
        {
            return;
        }
        // A set system property decides, and any value other than true, ignoring case, disables
        // recording; when it is unset, recording follows the bean's transactionality support.
        String tracking = System.getProperty(AbstractBean.WSM_USAGE_TRACKING);
        if (tracking != null ? !Boolean.parseBoolean(tracking) : !bean.isTransactionalitySupported())
        {
            return;
        }

        // Insertion-ordered set, so a policy referenced twice is recorded once, at the position of
        // its first reference.
        Set<String> uris = new LinkedHashSet<String>();
        for (Element reference : policyReferences())
        {
            String uri = reference.getAttribute("URI").trim();
            if (!uri.isEmpty() && !uri.startsWith("#"))
            {
                uris.add(uri);
            }
        }
        // Stays null when there are no external references, so the bean then gets null rather than
        // an empty expression.
        SearchExpression documents = null;
        if (!uris.isEmpty())
        {
            documents = new SearchExpression();
            for (String uri : uris)
            {
                documents.add(new SearchCriterion(POLICIES, uri));
            }
        }

        // Describes this document itself as the subject, by its document type and URI.
        Map<String, String> terms = new HashMap<String, String>();
        terms.put(ResourcePattern.Term.SUBJECT_TYPE.toString(), ResourcePattern.SubjectType.DOCUMENT.toString());
        terms.put(ResourcePattern.Term.DOCUMENTTYPE.toString(), criterion.getDocumentType());
        terms.put(ResourcePattern.Term.DOCUMENTURI.toString(), criterion.getDocumentURI());
        bean.recordUsage(session, new ResourcePattern(terms), new ArrayList<String>(uris), documents, "unknown");
    }

    /**
     * True for the kinds whose policy references are checked and recorded as usage.
     */
    protected boolean usesPolicies()
    {
        return false;
    }

    /**
     * Returns the found document {@code /<documentType>/<documentURI>} of the session, or null.
     */
    protected IDocument find(String documentType, String documentURI) throws IOException
    {
        List<IDocument> documents =
            session.retrieveDocuments(new SearchExpression().add(new SearchCriterion(documentType, documentURI)), false);
        // Only the first result counts; an empty list or a result not marked found both give null.
        return documents.isEmpty() || !documents.get(0).isFound() ? null : documents.get(0);
    }

    private List<Element> policyReferences()
    {
        List<Element> references = new ArrayList<Element>();
        // The "*" namespace matches PolicyReference elements in any namespace, at any depth, in
        // document order.
        NodeList elements = document.getElementsByTagNameNS("*", "PolicyReference");
        for (int i = 0; i < elements.getLength(); i++)
        {
            references.add((Element) elements.item(i));
        }
        return references;
    }

    private static String message(Locale locale, String pattern, Object... arguments)
    {
        // A null locale falls back to the JVM default locale.
        return new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(arguments);
    }

    /**
     * Identical documents: same kind, same criterion and the same content, ignoring retrieval attributes,
     * comments, whitespace-only text, attribute order and namespace prefixes.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        // The classes must match exactly, so instances of two different classes are never equal,
        // even with the same content.
        if (other == null || other.getClass() != getClass())
        {
            return false;
        }
        ManagedDocument that = (ManagedDocument) other;
        // The criterion is compared first, which skips the DOM walk for documents in different
        // locations.
        return criterion.equals(that.criterion)
            && sameElement(document.getDocumentElement(), that.document.getDocumentElement(), true);
    }

    @Override
    public int hashCode()
    {
        // Hashes the criterion alone, which equals always compares, so equal documents get equal
        // hashes.
        return criterion.hashCode();
    }

    private static boolean sameElement(Element a, Element b, boolean root)
    {
        // Namespace URI and local name are compared, not prefixes; the root flag is true only for
        // the document element, the one place retrieval attributes are ignored.
        if (!same(a.getNamespaceURI(), b.getNamespaceURI()) || !same(a.getLocalName(), b.getLocalName())
            || !attributes(a, root).equals(attributes(b, root)))
        {
            return false;
        }
        List<Object> contentA = content(a);
        List<Object> contentB = content(b);
        // Different numbers of child elements or text runs mean different content, so no pairwise
        // walk is needed.
        if (contentA.size() != contentB.size())
        {
            return false;
        }
        for (int i = 0; i < contentA.size(); i++)
        {
            Object itemA = contentA.get(i);
            Object itemB = contentB.get(i);
            // An element never equals a text run, and text runs compare as trimmed strings.
            boolean equal = itemA instanceof Element
                ? itemB instanceof Element && sameElement((Element) itemA, (Element) itemB, false)
                : itemA.equals(itemB);
            if (!equal)
            {
                return false;
            }
        }
        return true;
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /** Attributes as {namespace}local to value, without namespace declarations (and retrieval attributes on the root). */
    private static Map<String, String> attributes(Element element, boolean root)
    {
        Map<String, String> attributes = new HashMap<String, String>();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Attr attribute = (Attr) nodes.item(i);
            String namespace = attribute.getNamespaceURI();
            // DOM Level 1 attributes have no local name, so the qualified name stands in for it.
            String local = attribute.getLocalName() == null ? attribute.getName() : attribute.getLocalName();
            if (XMLNS.equals(namespace) || (root && ORAWSP.equals(namespace) && RETRIEVAL_ATTRIBUTES.contains(local)))
            {
                continue;
            }
            // Keys look like "{ns}name", or "{}name" for an attribute without a namespace, so the
            // same local name in two namespaces stays apart.
            attributes.put("{" + (namespace == null ? "" : namespace) + "}" + local, attribute.getValue());
        }
        return attributes;
    }

    /** Child elements and non-blank trimmed text runs, in order. */
    private static List<Object> content(Element element)
    {
        List<Object> content = new ArrayList<Object>();
        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // Text and CDATA are merged into one run, and comments do not end the run:
            // "a<!--x-->b" gives the text "ab".
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(child.getNodeValue());
            }
            else if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                // The run is flushed before each child element so that text and elements keep
                // their relative order.
                addText(content, text);
                content.add(child);
            }
        }
        addText(content, text);
        return content;
    }

    private static void addText(List<Object> content, StringBuilder text)
    {
        // Only the ends are trimmed: whitespace-only runs vanish, but "a  b" still differs from "a
        // b".
        String value = text.toString().trim();
        if (!value.isEmpty())
        {
            content.add(value);
        }
        // Clears the buffer so the next run starts empty.
        text.setLength(0);
    }
}
