// Stand-in for Oracle WSM search: well-known search criteria.
package oracle.wsm.search;

public class SearchConstants
{
    /** The repository information pseudo-document; string form {@code repositoryInfo()}. */
    public static final SearchCriterion REPOSITORY_INFO_CRITERION = SearchCriterion.repositoryInfo();
}
