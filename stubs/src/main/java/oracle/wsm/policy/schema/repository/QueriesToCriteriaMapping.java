// Stand-in for Oracle WSM policy schema: JAXB binding of a search query and the criteria it found.
package oracle.wsm.policy.schema.repository;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class QueriesToCriteriaMapping
{
    private String searchQuery;
    private List<String> criterion = new ArrayList<String>();

    public void setSearchQuery(String searchQuery)
    {
        this.searchQuery = searchQuery;
    }

    /** The live list of criterion strings. */
    public List<String> getCriterion()
    {
        return criterion;
    }
}
