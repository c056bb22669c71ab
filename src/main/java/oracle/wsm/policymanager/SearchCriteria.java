package oracle.wsm.policymanager;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Criteria of {@code IQueryService.searchPolicies}: attribute values joined with OR (or map) and with AND
 * (and map), the scope (path, policy ID) and what to fetch. Both maps empty selects all policies.
 */
public class SearchCriteria implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Map<IQueryService.Attributes, String> orMap = new LinkedHashMap<IQueryService.Attributes, String>();
    private final Map<IQueryService.Attributes, String> andMap = new LinkedHashMap<IQueryService.Attributes, String>();
    private String path;
    private String id;
    private boolean expandAttachTo;
    private boolean orFinalResult;
    private boolean fetchSlimPolicies;
    private boolean fetchSubjectCount;

    public Map<IQueryService.Attributes, String> getOrMap()
    {
        return orMap;
    }

    public void addOrCriterion(IQueryService.Attributes attribute, String value)
    {
        orMap.put(attribute, value);
    }

    public Map<IQueryService.Attributes, String> getAndMap()
    {
        return andMap;
    }

    public void addAndCriterion(IQueryService.Attributes attribute, String value)
    {
        andMap.put(attribute, value);
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /** Whether an attachTo value also matches the values that apply to it (e.g. binding.any for binding.server). */
    public boolean isExpandAttachTo()
    {
        return expandAttachTo;
    }

    public void setExpandAttachTo(boolean expandAttachTo)
    {
        this.expandAttachTo = expandAttachTo;
    }

    /** With both maps set: true joins the AND part and the OR part with OR, false with AND. */
    public boolean isOrFinalResult()
    {
        return orFinalResult;
    }

    public void setOrFinalResult(boolean orFinalResult)
    {
        this.orFinalResult = orFinalResult;
    }

    public boolean isfetchSlimPolicies()
    {
        return fetchSlimPolicies;
    }

    public void setFetchSlimPolicies(boolean fetchSlimPolicies)
    {
        this.fetchSlimPolicies = fetchSlimPolicies;
    }

    public boolean isFetchSubjectCount()
    {
        return fetchSubjectCount;
    }

    public void setFetchSubjectCount(boolean fetchSubjectCount)
    {
        this.fetchSubjectCount = fetchSubjectCount;
    }
}
