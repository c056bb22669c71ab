// Stand-in for Oracle WSM policy model: a policy attachment (the usage record of a policy).
package oracle.wsm.policy.model;

import java.util.List;

public interface IPolicyAttachment
{
    String getAttachmentName();

    void setAttachmentName(String name);

    /** The live, mutable list of subjects. */
    List<IPolicySubject> getPolicySubjectsObj();

    void setPolicySubjectsObj(List<IPolicySubject> subjects);

    void addPolicySubjectObj(IPolicySubject subject);

    List<IPolicyReference> getPolicyReferences();

    void setPolicyReferences(List<IPolicyReference> references);

    void addPolicyReference(IPolicyReference reference);
}
