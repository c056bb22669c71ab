/*
 * Runs the policy manager from the command line against one repository folder. main builds one
 * Repository and hands it to an upgrade bean, a document bean and an algorithm bean in turn, so
 * all three work on the same store. It seeds the store when needed, then writes any policy files
 * given, then lists stored names, then prints the effective policies of the given pattern.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.wsm.policymanager.bean.AlgorithmProcessorBean;
import oracle.wsm.policymanager.bean.DocumentManagerBean;
import oracle.wsm.policymanager.bean.UpgradeManagerBean;
import oracle.wsm.policymanager.util.PolicyMgrUtil;
import oracle.wsm.repository.mds.Repository;

/**
 * Does the host's part for the policy manager library: creates the local beans over a repository folder, seeds it,
 * writes the given policy files, lists the stored documents and prints the effective policies of a resource pattern.
 * Usage: PolicyManagerExample <repository folder> <resource pattern> [policy.xml ...]
 */
public class PolicyManagerExample
{
    /**
     * Every failure of the library calls or file reads leaves main as an exception, since main
     * declares throws Exception.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: PolicyManagerExample <repository folder> <resource pattern> [policy.xml ...]");
            // Exits before args[0] and args[1] are read, which would otherwise throw on a short
            // argument list.
            System.exit(2);
        }
        // This single instance is shared by every bean below.
        Repository repository = new Repository(new File(args[0]), null);

        UpgradeManagerBean upgradeManager = new UpgradeManagerBean(repository, PolicyMgrUtil.loadSeedPolicyJar());
        // Seeding only when isSeeded is false lets the program be run again on an already seeded
        // folder.
        if (!upgradeManager.isSeeded())
        {
            upgradeManager.seedWSMPolicyRepository();
            System.out.println("Seeded the repository.");
        }

        DocumentManagerBean documentManager = new DocumentManagerBean(repository);
        List<String> documents = new ArrayList<String>();
        // Policy files start at index 2; with exactly two arguments the list stays empty and the
        // write below is skipped.
        for (int i = 2; i < args.length; i++)
        {
            // Each file is read whole and decoded as UTF-8, and the text, not the path, is what
            // gets written.
            documents.add(new String(Files.readAllBytes(Path.of(args[i])), StandardCharsets.UTF_8));
        }
        if (!documents.isEmpty())
        {
            // Passes a null type and WRITE_ALWAYS, one of the three modes IDocumentManager names.
            documentManager.writeDocuments(null, documents, "WRITE_ALWAYS");
            System.out.println("Wrote " + documents.size() + " document(s).");
        }

        System.out.println("Documents in the repository:");
        // Prints whatever names the bean returns for an empty search expression.
        for (String name : documentManager.retrieveDocumentNames(""))
        {
            System.out.println("  " + name);
        }

        System.out.println("Effective policies of " + args[1] + ":");
        // Passes an empty list, so no direct attachments are given for the pattern.
        Map<String, String> effective =
            new AlgorithmProcessorBean(repository).calculateEffectivePolicies(args[1], new ArrayList<String>());
        // Output order follows the iteration order of the returned map.
        for (Map.Entry<String, String> entry : effective.entrySet())
        {
            System.out.println("  " + entry.getKey() + " = " + entry.getValue());
        }
    }
}
