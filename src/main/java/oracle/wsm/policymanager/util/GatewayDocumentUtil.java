package oracle.wsm.policymanager.util;

import oracle.wsm.policymanager.bean.util.ManagedDocument;

/**
 * Recognizes documents of the API gateway by their {@code orawsp:model} root attribute ({@code "Gateway"}).
 */
public final class GatewayDocumentUtil
{
    private static final String ORAWSP_NS = "http://schemas.oracle.com/ws/2006/01/policy";

    private GatewayDocumentUtil()
    {
    }

    /** The root's {@code orawsp:model} attribute; empty when absent. */
    public static String getModel(ManagedDocument doc)
    {
        return doc.getDocument().getDocumentElement().getAttributeNS(ORAWSP_NS, "model");
    }
}
