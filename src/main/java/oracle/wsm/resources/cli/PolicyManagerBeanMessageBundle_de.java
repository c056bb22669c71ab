/*
 * Holds the German text for the operations and parameters of several management beans as one fixed
 * table of string pairs. Each pair joins a key with its German text. The key is built from a bean
 * prefix (IDM, IAP, IUT, IRI or IUM), an operation or parameter name, and a DESC or PARAM suffix.
 * For example, IDM_DOC_TYPE_PARAM splits into the IDM prefix, the DOC_TYPE name and the PARAM
 * suffix. The class extends WsmMessageBundle, and getContents returns the static contents table.
 * The table is built once, when the class is initialized, so every instance reads the same data
 * and carries no state of its own.
 */
package oracle.wsm.resources.cli;

import oracle.wsm.common.logging.WsmMessageBundle;

/**
 * This class contains the German descriptions and help text for the
 * policy manager MBeans and their parameters.
 */
public class PolicyManagerBeanMessageBundle_de extends WsmMessageBundle
{

  /**
   * Takes no arguments and sets nothing, because all the text lives in the static contents table
   * that every instance shares. Nothing needs to run before getContents can be called.
   */
  public PolicyManagerBeanMessageBundle_de() {
  }
    
    
  /**
   * Returns the key and text table for this class. Because the method is protected, only this
   * class, its subclasses and classes in the same package can call it directly. It does no work of
   * its own and has no failure case: it returns the same array on every call.
   */
  protected Object[][] getContents() {
    // Returns the array reference itself, not a copy. A caller that writes into an outer slot or a
    // row therefore changes the text that every instance returns from then on, so callers should
    // only read from it.
    return contents;
  }

  /**
   * Each row in the table has exactly two elements. Index 0 holds the String key and index 1 holds
   * the German String text. The final modifier fixes only the reference, not the contents of the
   * arrays. Because the field has package access, other classes in this package can read the
   * table, and write into it, without calling getContents. The key is the only thing that ties a
   * row to what it describes. When a text changes, edit only index 1 and keep the key exactly as
   * written, including unusual spellings such as the double underscore in
   * IUT_RETRIEVE_DOCUMENTS_USAGE__MAP_DESC. Quotation marks inside a text are written as escaped
   * \" sequences so the Java string literal stays valid.
   */
  static final Object[][] contents =
  {
        //   Message bundle that contains the descriptions of different messages.
  {"IDM_MBEAN_DESC", "Eine Gruppe von sich Dokumenttypen gegenüber agnostisch verhaltenden APIs zur Verwaltung des Policy Repository-Inhalts."},
  {"IDM_DELETE_DOCUMENTS_DESC", "Eines oder mehrere Dokumente aus dem Repository löschen."},
  {"IDM_DELETE_DOCUMENT_VERSION_DESC", "Eine bestimmte Version eines Dokuments aus dem Repository löschen."},
  {"IDM_PROMOTE_DOCUMENT_TO_TIP_DESC", "Eine bestimmte Version eines einzelnen Dokuments an die Spitze des Repositorys versetzen."},
  {"IDM_RETRIEVE_DOCUMENT_NAMES_DESC", "Repository nach den Namen eines oder mehrerer Dokumente abfragen."},
  {"IDM_RETRIEVE_DOCUMENTS_DESC", "Ein oder mehrere Dokumente abrufen."},
  {"IDM_RETRIEVE_DOCUMENT_VERSIONS_DESC", "Mehrere Versionen eines oder mehrerer Dokumente abrufen."},
  {"IDM_WRITE_DOCUMENTS_DESC", "Ein oder mehrere Dokumente in das Repository schreiben."},
  {"IDM_WRITE_DOCUMENTS_MAP_DESC", "Mindestens ein Dokument im angegebenen Verzeichnis in das Repository schreiben."},

        //   Parameters
  {"IDM_EXPR_DOC_PARAM", "Suchausdruck, der das Dokument identifiziert. "},
  {"IDM_EXPR_DOCS_PARAM", "Suchausdruck, der die Dokumente identifiziert. "},
  {"IDM_VERSION_PARAM", "Dokumentversion."},
  {"IDM_FLAGS_PARAM", "Kennzeichen zum Überwachen der zurückzugebenden Daten. "},
  {"IDM_DOC_TYPE_PARAM", "Dokumenttyp. Bei Null wird der Typ vom QName seines Root-Elements abgeleitet. Nicht erkannte Typen werden wie \"benutzerdefinierte\" Typen behandelt."},
  {"IDM_LIST_DOCS_PARAM", "Zu schreibende Dokumente."},
  {"IDM_MAP_DOCS_PARAM", "Zuordnung der zu schreibenden Dokumente. Der Schlüssel für ein Element ist der Pfad des Dokuments, während der Wert der Zeichenfolgenform des Dokuments entspricht."},
  {"IDM_MODE_PARAM", "Schreibzugriffsmodus."},

        //  This section contains descriptions for issues from the IAP bean
  {"IAP_MBEAN_DESC", "Eine Sammlung von APIs zur Analyse von Dokumenten, Konvertierung von Datentypen oder zur anderweitigen Verarbeitung von Daten gemäß einem vordefinierten Algorithmus."},
  {"IAP_CALCULATE_EFFECTIVE_POLICIES_DESC", "Die gültige Gruppe von Policys berechnen, die einem Policy Subject zugeordnet sind, und Angabe, ob das Subject gesichert ist und eine gültige Konfiguration hat."},
  {"IAP_CONVERT_EXPRESSION_STRFORM_DESC", "Eine Zuordnung von Funktionen mit Argumentwerten in einen attachTo-Ausdruck konvertieren."},
  {"IAP_CONVERT_EXPRESSION_DESC", "Einen attachTo-Ausdruck in seine Komponentenfunktionen und die zugehörigen Argumente konvertieren."},
  {"IAP_CONVERT_RESOURCE_PATTERN_STRFORM_DESC", "Eine Zuordnung von Begriffen für ein Ressourcenmuster in die entsprechende Zeichenfolgenform konvertieren."},
  {"IAP_CONVERT_RESOURCE_PATTERN_DESC", "Die Zeichenfolgenform eines Ressourcenmusters in die entsprechende Zuordnung von Begriffen konvertieren."},
  {"IAP_GET_RESOURCE_PATTERN_TERM_DESCRIPTIONS_DESC", "Beschreibungen für jeden Begriff abrufen, der in einem Ressourcenmuster vorkommen kann."},
  {"IAP_GET_RESOURCE_TYPE_APPLIES_TO_EXPRESSIONS_DESC", "appliesTo-Ausdruck für jeden Ressourcentyp abrufen, der externe Anhänge unterstützt."},
  {"IAP_GET_RESOURCE_TYPE_DESCRIPTIONS_DESC", "Beschreibungen für jeden Ressourcentyp abrufen."},
  {"IAP_GET_RESOURCE_TYPE_POLICY_EXPRESSIONS_DESC", "Ausdrücke zur Identifikation von Policys abrufen, die allen Ressourcentypen zugeordnet werden können, die externe Anhänge unterstützen."},
  {"IAP_GET_RESOURCE_TYPE_TERMS_DESC", "Für jeden Ressourcentyp eine sortierte Liste von Begriffen abrufen."},
  {"IAP_RETRIEVE_SUPPORTED_CATEGORIES_DESC", "Rufen Sie die Liste der unterstützten Policy-Kategorien für eine bestimmte Ressource ab."},
  {"IAP_VALIDATE_DOCUMENTS_DESC", "Bestimmen, ob ein Dokument gültig ist."},
  {"IAP_VALIDATE_POLICYUSAGES_DESC", "Bestimmen Sie, ob die mit einer Ressource verknüpften Policys gültig sind."},
  {"IAP_RETRIEVE_COMPATIBLE_POLICIES_DESC", "Rufen Sie die Client-Policys ab, die mit den Policys kompatibel sind, die ihrerseits mit einem bestimmten WSDL-Port eines Service verknüpft sind."},
  {"IAP_RETRIEVE_POLICY_OVERRIDE_DESC", "Bestimmen Sie die Liste der Konfigurationsalternativen, die bei einem bestimmten Kontext und einer bestimmten Policy gelten."},
  {"IAP_GENERATE_POLICIES_DESC", "Generieren Sie die Client-Policys, die den Policys entsprechen, die einem bestimmten Port in der WSDL eines Service zugeordnet sind."},

        //  Parameters
  {"IAP_POLICY_SUBJECT_MAP_PARAM", "Zuordnung von Begriffen, die ein Policy Subject identifizieren"},
  {"IAP_DIRECT_ATTACHMENTS_PARAM", "Liste von Policys, die dem Policy Subject direkt zugeordnet werden."},
  {"IAP_DIRECT_ATTACHMENTS_MAP_PARAM", "Zuordnung von Policys, die dem Policy Subject gegen die Override-Eigenschaften direkt zugeordnet sind."},
  {"IAP_POLICY_SUBJECT_STRING_PARAM", "Zeichenfolgenform eines Ressourcenmusters zur Identifikation eines Policy Subjects."},
  {"IAP_TERMS_PARAM", "Zuordnung von Begriffen für Ressourcenmuster"},
  {"IAP_RESOURCE_PATTERN_PARAM", "Zeichenfolgenform von Ressourcenmuster,"},
  {"IAP_DOCUMENT_PARAM", "Zu validierendes Dokument."},
  {"IAP_EXTERNAL_ONLY_PARAM", "Nur diejenigen Ergebnisse zulassen, die einen Ressourcentyp darstellen, der externe Anhänge unterstützt."},
  {"IAP_FUNCTIONS_PARAM", "Zuordnung von zu konvertierenden Funktionen."},
  {"IAP_EXPRESSION_PARAM", "Zu konvertierender attachTo-Ausdruck."},
  {"IAP_POLICYUSAGE_MAP_PARAM", "Zuordnung der Zeichenfolgenform des Ressourcenmusters und Liste der mit dem Ressourcenmuster verknüpften Policy-URIs."},
  {"IAP_WSDL_DEFINITION_STRING_PARAM", "XML-Darstellung der WSDL."},
  {"IAP_SERVICEQNAME_STRING_PARAM", "WSDL-Service-QName."},
  {"IAP_PORTNAME_STRING_PARAM", "WSDL-Service-Portname."},
  {"IAP_CONFIG_OVERRIDE_CONTEXT_PARAM", "Kontext, für den die Konfigurationsalternative von einer bestimmten Policy abgerufen wird."},
  {"IAP_POLICY_URI_PARAM", "Policy-URI, für den die Konfigurationsalternative abgerufen werden soll."},


        //   This section contains descriptions for issues from the IUT bean
  {"IUT_MBEAN_DESC", "Eine Gruppe von APIs zur Überwachung von Dokumenten, die von einer Ressource verwendet werden, sowie von Absichten, die erfüllt werden."},
  {"IUT_RECORD_USAGE_DOC_DESC", "Die Verwendung eines oder mehrerer Dokumente durch ein anderes Dokument aufzeichnen."},
  {"IUT_RECORD_USAGE_PS_DESC", "Die Verwendung eines oder mehrerer Dokumente durch ein Policy Subject aufzeichnen."},
  {"IUT_RETRIEVE_DOCUMENTS_USED_DESC", "Die Dokumente abrufen, die von einem Policy Subject verwendet werden."},
  {"IUT_RETRIEVE_DOCUMENTS_USED_MAP_DESC", "Die Zuordnung abrufen, die Dokumente gegen deren Status enthält, die von einem Policy Subject verwendet werden."},
  {"IUT_RETRIEVE_DOCUMENTS_USAGE_DESC", "Die Ressourcen abrufen, die ein Dokument verwenden."},
  {"IUT_RETRIEVE_DOCUMENTS_USAGE__MAP_DESC", "Die Ressourcen abrufen, die ein Dokument entgegen deren Status verwenden."},
  {"IUT_RETRIEVE_PROVIDED_INTENTS_DESC", "Die Absichten bestimmen, die von den einem Policy Subject zugeordneten Policys angegeben werden."},
  {"IUT_RETRIEVE_UNSECURED_SUBJECTS_DESC", "Die Gruppe der nicht gesicherten Policy Subjects abrufen."},

        //  Parameters
  {"IUT_DOCS_PARAM", "Ausdruck, der das von anderen Dokumenten verwendete Dokument identifiziert."},
  {"IUT_EXPR_DOCS_PARAM", "Ausdruck zur Identifikation von Dokumenten, die andere Dokumente verwenden. Leere Zeichenfolgen oder Nullzeichenfolgen geben an, dass das betreffende Dokument keine anderen Dokumente verwendet. Daher sollten alle Datensätze des Dokuments entfernt werden."},
  {"IUT_POLSUB_PARAM", "Ressourcenmuster zur Identifikation des Policy Subjects, das Dokumente verwendet."},
  {"IUT_EXPR_PS_PARAM", "Ausdruck zur Identifikation von Dokumenten, die von einem Policy Subject verwendet werden. Leere Zeichenfolgen oder Nullzeichenfolgen geben an, dass das Policy Subject keine Dokumente verwendet. Daher sollten alle Datensätze des Policy Subjects entfernt werden."},
  {"IUT_EXPR_MAP_PS_PARAM", "Zuordnung enthält Zuordnung zwischen Policy-Subject-Status (aktiviert/deaktiviert/unbekannt) und Dokumenten, die von diesem Subject verwendet werden. Leere Zeichenfolgen oder Nullzeichenfolgen geben an, dass das Policy Subject keine Dokumente verwendet. Daher sollten alle Datensätze des Policy Subjects entfernt werden."},
  {"IUT_POLSUB_MAP_PARAM", "Zuordnung von Begriffen, die ein Policy Subject identifizieren."},
  {"IUT_DOCS_RES_PARAM", "Ausdruck, der das von Ressourcen verwendete Dokument identifiziert."},
  {"IUT_INTENTS_PARAM", "Die Absichtengruppe QNames, die von den Policys angegeben wird, die diesem Policy Subject zugeordnet sind."},

        //   This section contains descriptions for issues from the IRI bean
  {"IRI_MBEAN_DESC", "Gruppe von Methoden zum Abrufen der Repository-Eigenschaften."},
  {"IRI_GET_WRITE_TIMESTAMP_DESC", "Zeitstempel abrufen, der den Zeitpunkt angibt, an dem zuletzt in das Repository geschrieben wurde."},
  {"IRI_IS_TRANSACTIONALITY_SUPPORTED_DESC", "Bestimmen, ob das Backend Repository das Erstellen, Ändern oder Löschen von mehreren Dokumenten in einer einzigen Transaktion unterstützt."},
  {"IRI_IS_VERSIONING_SUPPORTED_DESC", "Bestimmen, ob das Backend Repository Dokumentversionierung unterstützt."},

        //   This section contains descriptions for issues from the IUM bean
  {"IUM_MBEAN_DESC", "Eine Gruppe von APIs zum Upgraden der Dokumente, mit denen die Benutzer das OWSM-Repository verwalten können."},
  {"IUM_IS_SEEDED_DESC", "Diese API gibt den Status des Repository an. Außerdem können Benutzer anhand der API entscheiden, ob sie das Repository vordefinieren möchten."},
  {"IUM_UPGRADE_WSM_REPOSITORY_DESC", "Das OWSM-Repository upgraden, um Dokumente hinzuzufügen, die seit dem letzten installierten Release neu eingeführt wurden."},
  {"IUM_RESET_WSM_REPOSITORY_DESC", "Das OWSM-Repository zurücksetzen, indem alle darin enthaltenen Dokumente entfernt werden und die letzte im Lieferumfang des aktuellen Release enthaltene Version neu hinzugefügt wird."},
  {"IUM_SEED_WSM_REPOSITORY_DESC", "Definiert das OWSM-Repository vor, indem in wsm-seed-policies.jar vorhandene Dokumente hinzugefügt werden. Diese Methode wird beim Starten der Anwendung wsm-pm einmal aufgerufen, und das OWSM-Repository wird vordefiniert. Falls das OWSM-Repository bereits vordefiniert war, erfolgt keine Vordefinition."},
{"IUT_MARK_AS_SEEDED_DESC", "Mit dieser API können Benutzer ein Repository ausdrücklich als vordefiniert markieren, ohne dass in wsm-seed-policies.jar vorhandene Dokumente tatsächlich vordefiniert werden."},

  {"IUM_DELETE_PARTITION_PARAM", "Bei der Einstellung \"wahr\" werden alle Dokumente im WSM-Partitionsspeicherplatz gelöscht. Dazu gehören auch die von Benutzern erstellten benutzerdefinierten Dokumente. Bei der Einstellung \"falsch\" werden nur die von Oracle mitgelieferten Dokumente entfernt."},
  {"IUM_LABEL_PARAM", "Produkt-Label für die Vordefinition des Repositorys."},
  };


}
