// Stand-in for Oracle WSM policy model: the orawsp:bindings element of an assertion, with its configs and config references.
package oracle.wsm.policy.model.impl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import oracle.wsm.policy.model.IAssertionBindings;
import oracle.wsm.policy.model.IConfig;
import oracle.wsm.policy.model.IConfigReference;
import oracle.wsm.policy.parser.PolicyXml;

public class AssertionBindings implements IAssertionBindings
{
    private final Element element;

    public AssertionBindings(Element element)
    {
        this.element = element;
    }

    public List<IConfigReference> getConfigReferences()
    {
        List<IConfigReference> result = new ArrayList<IConfigReference>();
        for (Element child : PolicyXml.children(element))
        {
            if (PolicyXml.is(child, PolicyXml.ORAWSP, "ConfigReference"))
            {
                String uri = PolicyXml.attr(child, PolicyXml.ORAWSP, "URI");
                result.add(() -> uri);
            }
        }
        return result;
    }

    /** Appends a copy of the config's element to the bindings. */
    public void addConfig(IConfig config)
    {
        element.appendChild(element.getOwnerDocument().importNode(((Config) config).getElement(), true));
    }

    public void removeAllConfigReferences()
    {
        for (Element child : PolicyXml.children(element))
        {
            if (PolicyXml.is(child, PolicyXml.ORAWSP, "ConfigReference"))
            {
                element.removeChild(child);
            }
        }
    }

    /** An orawsp:Config element. */
    public static class Config implements IConfig
    {
        private final Element element;

        public Config(Element element)
        {
            this.element = element;
        }

        public Element getElement()
        {
            return element;
        }
    }
}
