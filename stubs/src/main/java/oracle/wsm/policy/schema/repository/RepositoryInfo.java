// Stand-in for Oracle WSM policy schema: JAXB binding of the repository information document (/last_update).
package oracle.wsm.policy.schema.repository;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Repository information: times in milliseconds, the seed version and label, and saved query mappings.
 * A new repository has null strings, zero times and no mappings.
 */
@XmlRootElement(name = "repositoryInfo", namespace = "http://xmlns.oracle.com/wsm/repository")
@XmlAccessorType(XmlAccessType.FIELD)
public class RepositoryInfo
{
    private long timestamp;
    private long repositoryCreationTimestamp;
    private String repositoryVersion;
    private String buildInfo;
    @XmlElement(name = "queryMapping")
    private List<QueriesToCriteriaMapping> queryMappings = new ArrayList<QueriesToCriteriaMapping>();

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public long getRepositoryCreationTimestamp()
    {
        return repositoryCreationTimestamp;
    }

    public void setRepositoryCreationTimestamp(long repositoryCreationTimestamp)
    {
        this.repositoryCreationTimestamp = repositoryCreationTimestamp;
    }

    public String getRepositoryVersion()
    {
        return repositoryVersion;
    }

    public void setRepositoryVersion(String repositoryVersion)
    {
        this.repositoryVersion = repositoryVersion;
    }

    public String getBuildInfo()
    {
        return buildInfo;
    }

    public void setBuildInfo(String buildInfo)
    {
        this.buildInfo = buildInfo;
    }

    /** The live list of query mappings. */
    public List<QueriesToCriteriaMapping> getQueryMappings()
    {
        return queryMappings;
    }
}
