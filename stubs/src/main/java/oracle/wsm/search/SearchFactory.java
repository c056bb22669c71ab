// Stand-in for Oracle WSM search: builds the criteria and expressions the policy manager searches with.
package oracle.wsm.search;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import oracle.wsm.policymanager.upgrade.schema.DocEntry;
import oracle.wsm.repository.IDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchFactory
{
    private static final String POLICIES = "policies";
    private static final String[] WS_POLICY_NAMESPACES = {
        "http://schemas.xmlsoap.org/ws/2004/09/policy", "http://www.w3.org/ns/ws-policy"};

    /** The policy named {@code policyURI}. */
    public static SearchCriterion getPolicy(String policyURI)
    {
        return new SearchCriterion(POLICIES, policyURI);
    }

    /** The document an upgrade entry names. */
    public static SearchCriterion getDocument(DocEntry entry)
    {
        return new SearchCriterion(entry.getDocumentType(), entry.getDocumentURI());
    }

    /**
     * The policies referenced by the found documents (the {@code URI} of their WS-Policy
     * {@code PolicyReference} elements, except local {@code #} references), each once.
     */
    public static SearchExpression getRefrencedDocuments(List<IDocument> documents)
        throws IOException, URISyntaxException
    {
        SearchExpression referenced = new SearchExpression();
        for (IDocument document : documents)
        {
            if (!document.isFound())
            {
                continue;
            }
            Element root = document.getDocument().getDocumentElement();
            for (String namespace : WS_POLICY_NAMESPACES)
            {
                NodeList references = root.getElementsByTagNameNS(namespace, "PolicyReference");
                for (int i = 0; i < references.getLength(); i++)
                {
                    String uri = ((Element) references.item(i)).getAttribute("URI").trim();
                    SearchCriterion criterion = new SearchCriterion(POLICIES, uri);
                    if (!uri.isEmpty() && !uri.startsWith("#") && !referenced.contains(criterion))
                    {
                        referenced.add(criterion);
                    }
                }
            }
        }
        return referenced;
    }

    /** The operands of {@code other} that {@code base} does not hold, combined by {@code operator}. */
    public static SearchExpression complement(SearchExpression base, SearchExpression other,
        SearchExpression.Operator operator)
    {
        SearchExpression complement = new SearchExpression(operator);
        for (SearchCriterion criterion : other)
        {
            if (!base.contains(criterion))
            {
                complement.add(criterion);
            }
        }
        return complement;
    }
}
