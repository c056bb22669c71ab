// Stand-in for Oracle WSM policy model: a leaf assertion kept as its DOM element.
package oracle.wsm.policy.model.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.wsm.policy.model.IAssertion;
import oracle.wsm.policy.model.IAssertionBindings;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.ISimpleOracleAssertion;
import oracle.wsm.policy.parser.PolicyXml;

public class SimpleAssertion implements ISimpleOracleAssertion
{
    private final Element element;

    public SimpleAssertion(Element element)
    {
        this.element = element;
    }

    public Element getElement()
    {
        return element;
    }

    public QName getQName()
    {
        String ns = element.getNamespaceURI();
        return new QName(ns == null ? "" : ns, element.getLocalName());
    }

    public IAssertionBindings getBindings()
    {
        Element bindings = bindingsElement();
        return bindings == null ? null : new AssertionBindings(bindings);
    }

    /** The orawsp:Property elements inside the assertion's orawsp:bindings, in document order. */
    public List<Element> getProperties()
    {
        List<Element> result = new ArrayList<Element>();
        Element bindings = bindingsElement();
        NodeList properties = bindings == null ? null : bindings.getElementsByTagNameNS(PolicyXml.ORAWSP, "Property");
        for (int i = 0; properties != null && i < properties.getLength(); i++)
        {
            result.add((Element) properties.item(i));
        }
        return result;
    }

    private Element bindingsElement()
    {
        for (Element child : PolicyXml.children(element))
        {
            if (PolicyXml.is(child, PolicyXml.ORAWSP, "bindings"))
            {
                return child;
            }
        }
        return null;
    }

    /** The leaf assertions among the given ones, looking through operators and nested policies. */
    public static List<SimpleAssertion> leaves(List<IAssertion> assertions)
    {
        List<SimpleAssertion> result = new ArrayList<SimpleAssertion>();
        for (IAssertion a : assertions)
        {
            if (a instanceof SimpleAssertion)
            {
                result.add((SimpleAssertion) a);
            }
            else if (a instanceof CompositeAssertion)
            {
                result.addAll(leaves(((CompositeAssertion) a).getAssertions()));
            }
            else if (a instanceof IPolicy)
            {
                result.addAll(leaves(((IPolicy) a).getAssertions()));
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        return getQName().toString();
    }
}
