// Stand-in for Oracle WSM policy model: root attributes and assertions shared by policies and assertion templates.
package oracle.wsm.policy.model.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.wsm.policy.model.IAssertion;
import oracle.wsm.policy.model.ISimpleAssertion;
import oracle.wsm.policy.model.IVersionInfo;
import oracle.wsm.policy.parser.PolicyXml;

public abstract class AssertionContainer
{
    public static final QName NAME = new QName("name");
    public static final QName CATEGORY = new QName(PolicyXml.ORAWSP, "category", "orawsp");
    public static final QName STATUS = new QName(PolicyXml.ORAWSP, "status", "orawsp");

    private final QName qname;
    private final Map<QName, String> attributes = new LinkedHashMap<QName, String>();
    private final List<IAssertion> assertions = new ArrayList<IAssertion>();
    private IVersionInfo versionInfo;

    protected AssertionContainer(QName qname)
    {
        this.qname = qname;
    }

    public QName getQName()
    {
        return qname;
    }

    /** The live root attributes, namespace declarations included, as written in the document. */
    public Map<QName, String> getAttributes()
    {
        return attributes;
    }

    public String getAttribute(QName name)
    {
        return attributes.get(name);
    }

    /** Sets a root attribute; null removes it. */
    public void setAttribute(QName name, String value)
    {
        if (value == null)
        {
            attributes.remove(name);
        }
        else
        {
            attributes.put(name, value);
        }
    }

    public String getAttachTo()
    {
        return getAttribute(ISimpleAssertion.attachToAttrQName);
    }

    public List<IAssertion> getAssertions()
    {
        return assertions;
    }

    public void addAssertion(IAssertion assertion)
    {
        assertions.add(assertion);
    }

    public IVersionInfo getVersionInfo()
    {
        return versionInfo;
    }

    public void setVersionInfo(IVersionInfo versionInfo)
    {
        this.versionInfo = versionInfo;
    }

    @Override
    public String toString()
    {
        return qname.getLocalPart() + " " + getAttribute(NAME) + " " + assertions;
    }
}
