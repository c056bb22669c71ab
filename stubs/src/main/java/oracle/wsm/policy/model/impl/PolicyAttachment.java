// Stand-in for Oracle WSM policy model: a policy attachment: subjects and the policy references attached to them.
package oracle.wsm.policy.model.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySubject;

public class PolicyAttachment implements IPolicyAttachment
{
    private String name;
    private List<IPolicySubject> subjects = new ArrayList<IPolicySubject>();
    private List<IPolicyReference> references = new ArrayList<IPolicyReference>();

    public String getAttachmentName()
    {
        return name;
    }

    public void setAttachmentName(String name)
    {
        this.name = name;
    }

    public List<IPolicySubject> getPolicySubjectsObj()
    {
        return subjects;
    }

    public void setPolicySubjectsObj(List<IPolicySubject> subjects)
    {
        this.subjects = subjects == null ? new ArrayList<IPolicySubject>() : new ArrayList<IPolicySubject>(subjects);
    }

    public void addPolicySubjectObj(IPolicySubject subject)
    {
        subjects.add(subject);
    }

    public List<IPolicyReference> getPolicyReferences()
    {
        return references;
    }

    public void setPolicyReferences(List<IPolicyReference> references)
    {
        this.references = references == null ? new ArrayList<IPolicyReference>() : new ArrayList<IPolicyReference>(references);
    }

    public void addPolicyReference(IPolicyReference reference)
    {
        references.add(reference);
    }

    @Override
    public String toString()
    {
        return "PolicyAttachment " + name + " " + references + " " + subjects;
    }
}
