package oracle.wsm.policymanager.util;

import oracle.wsm.policymanager.bean.util.ManagedDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Recognizes documents of the API gateway by their {@code model} root attribute ({@code "Gateway"}).
 */
public final class GatewayDocumentUtil
{
    private static final String ORAWSP_NS = "http://schemas.oracle.com/ws/2006/01/policy";

    private GatewayDocumentUtil()
    {
    }

    /** The root's {@code model} attribute (unqualified, else {@code orawsp:model}); null when absent. */
    public static String getModel(ManagedDocument doc)
    {
        Document dom = doc == null ? null : doc.getDocument();
        Element root = dom == null ? null : dom.getDocumentElement();
        if (root == null)
        {
            return null;
        }
        if (root.hasAttributeNS(null, "model"))
        {
            return root.getAttributeNS(null, "model");
        }
        return root.hasAttributeNS(ORAWSP_NS, "model") ? root.getAttributeNS(ORAWSP_NS, "model") : null;
    }
}
