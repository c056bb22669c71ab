/*
 * Supplies Italian display text for management operations on a policy document repository:
 * descriptions of bean groups, of their operations and of each operation's parameters. All text
 * lives in one static two-column table of key and message pairs. The class's only behaviour is
 * handing that table to the WsmMessageBundle superclass through getContents, so it holds no other
 * state and needs no call order. Keys ending in _DESC describe a bean or an operation, keys ending
 * in _PARAM describe an argument, and most entries share their prefix with the _MBEAN_DESC entry
 * that precedes them.
 */
package oracle.wsm.resources.cli;

import oracle.wsm.common.logging.WsmMessageBundle;

/**
 * The _it suffix follows the java.util.ResourceBundle naming convention for the Italian variant of
 * a bundle whose base name drops that suffix; if loaded through ResourceBundle, an Italian locale
 * lookup selects this class. Keys are matched as whole strings, so a caller must spell each one
 * exactly as written here, including the double underscore in
 * IUT_RETRIEVE_DOCUMENTS_USAGE__MAP_DESC.
 */
public class PolicyManagerBeanMessageBundle_it extends WsmMessageBundle {
    /**
     * getContents is the hook through which the superclass obtains the key and message pairs. It
     * takes no arguments and does no work beyond handing back the static table, so every instance
     * exposes the same data. Each row is an Object array of length two, with the String key first
     * and the message second; what happens to a row of another shape or a repeated key is decided
     * by the superclass, not here.
     */
    @Override
    protected Object[][] getContents() {
        // Returns the array object held in the static field itself, not a copy, so the superclass
        // reads exactly the rows declared below. The field is final, so the reference never
        // changes, but its elements are still reachable by other code in this package because the
        // field has package access.
        return contents;
    }

    static final Object[][] contents = { //
    { "IDM_MBEAN_DESC", "Set di API, indipendenti dal tipo di documenti, per la gestione dei contenuti del repository dei criteri." }, //
    { "IDM_DELETE_DOCUMENTS_DESC", "Elimina uno o pi\u00F9 documenti dal repository." }, //
    { "IDM_DELETE_DOCUMENT_VERSION_DESC", "Elimina una specifica versione di un documento dal repository." }, //
    { "IDM_PROMOTE_DOCUMENT_TO_TIP_DESC", "Consente l'avanzamento di una specifica versione di un singolo documento da inserire nel repository." }, //
    { "IDM_RETRIEVE_DOCUMENT_NAMES_DESC", "Esegue una query sul repository per ottenere i nomi di uno o pi\u00F9 documenti." }, //
    { "IDM_RETRIEVE_DOCUMENTS_DESC", "Recupera uno o pi\u00F9 documenti." }, //
    { "IDM_RETRIEVE_DOCUMENT_VERSIONS_DESC", "Recupera pi\u00F9 versioni di uno o pi\u00F9 documenti." }, //
    { "IDM_WRITE_DOCUMENTS_DESC", "Scrive uno o pi\u00F9 documenti nel repository." }, //
    { "IDM_WRITE_DOCUMENTS_MAP_DESC", "Scrive uno o pi\u00F9 documenti nella posizione specificata del repository." }, //
    { "IDM_EXPR_DOC_PARAM", "Espressione di ricerca che identifica il documento. " }, //
    { "IDM_EXPR_DOCS_PARAM", "Espressione di ricerca che identifica i documenti. " }, //
    { "IDM_VERSION_PARAM", "Versione del documento." }, //
    { "IDM_FLAGS_PARAM", "Flag che controllano i dati da restituire. " }, //
    { "IDM_DOC_TYPE_PARAM", "Tipo di documento. " + "Se nullo, il tipo verr\u00E0 derivato dal QName del relativo elemento radice. " + "I tipi non riconosciuti vengono considerati come tipo personalizzato." }, //
    { "IDM_LIST_DOCS_PARAM", "Documenti da scrivere." }, //
    { "IDM_MAP_DOCS_PARAM", "Mappa dei documenti da scrivere. " + "La chiave di un elemento sar\u00E0 il percorso di del documento, " + "mentre il valore sar\u00E0 il formato stringa del documento." }, //
    { "IDM_MODE_PARAM", "Modalit\u00E0 di scrittura." }, //

    { "IAP_MBEAN_DESC", "Raccolta di API per l'analisi di documenti, la conversione di tipi di informazioni o l'elaborazione di dati in base a un algoritmo predefinito." }, //
    { "IAP_CALCULATE_EFFECTIVE_POLICIES_DESC", "Calcola il set di criteri effettivamente associato a un oggetto criteri, confermando se l'oggetto \u00E8 protetto e ha una configurazione valida." }, //
    { "IAP_CONVERT_EXPRESSION_STRFORM_DESC", "Converte una mappa di funzioni con valori di argomento in una espressione attachTo." }, //
    { "IAP_CONVERT_EXPRESSION_DESC", "Converte una espressione attachTo nelle corrispondenti funzioni componenti e relativi argomenti." }, //
    { "IAP_CONVERT_RESOURCE_PATTERN_STRFORM_DESC", "Converte una mappa di termini di un pattern di risorsa nel formato stringa corrispondente." }, //
    { "IAP_CONVERT_RESOURCE_PATTERN_DESC", "Converte il formato stringa di un pattern di risorsa nella mappa di termini corrispondente." }, //
    { "IAP_GET_RESOURCE_PATTERN_TERM_DESCRIPTIONS_DESC", "Recupera le descrizioni per ciascun termine che pu\u00F2 apparire in un pattern di risorsa." }, //
    { "IAP_GET_RESOURCE_TYPE_APPLIES_TO_EXPRESSIONS_DESC", "Recupera l'espressione appliesTo per ciascun tipo di risorsa che supporta l'associazione esterna." }, //
    { "IAP_GET_RESOURCE_TYPE_DESCRIPTIONS_DESC", "Recupera le descrizioni per ciascun tipo di risorsa." }, //
    { "IAP_GET_RESOURCE_TYPE_POLICY_EXPRESSIONS_DESC", "Recupera le espressioni che identificano i criteri associabili a ciascun tipo di risorsa che supporta l'associazione esterna." }, //
    { "IAP_GET_RESOURCE_TYPE_TERMS_DESC", "Recupera una lista ordinata di termini per ciascun tipo di risorsa." }, //
    { "IAP_RETRIEVE_SUPPORTED_CATEGORIES_DESC", "Recupera la lista di categorie di criteri supportate per una determinata risorsa." }, //
    { "IAP_VALIDATE_DOCUMENTS_DESC", "Determina se un documento \u00E8 valido." }, //
    { "IAP_VALIDATE_POLICYUSAGES_DESC", "Determina se i criteri associati a una risorsa sono validi." }, //
    { "IAP_RETRIEVE_COMPATIBLE_POLICIES_DESC", "Recupera i criteri client compatibili con quelli associati a una determinata porta nel WSDL di un servizio." }, //
    { "IAP_RETRIEVE_POLICY_OVERRIDE_DESC", "Determina la lista delle sostituzioni di configurazione applicabili per il contesto e il criterio specificati." }, //
    { "IAP_GENERATE_POLICIES_DESC", "Genera i criteri client corrispondenti ai criteri associati a una porta specifica nel WSDL di un servizio." }, //
    { "IAP_POLICY_SUBJECT_MAP_PARAM", "Mappa di termini che identificano un oggetto criteri" }, //
    { "IAP_DIRECT_ATTACHMENTS_PARAM", "Lista dei criteri direttamente associati all'oggetto criteri." }, //
    { "IAP_DIRECT_ATTACHMENTS_MAP_PARAM", "Mappa dei criteri direttamente associati all'oggetto criteri in base alle propriet\u00E0 di sostituzione." }, //
    { "IAP_POLICY_SUBJECT_STRING_PARAM", "Formato stringa del pattern di risorsa che identifica un oggetto criteri." }, //
    { "IAP_TERMS_PARAM", "Mappa di termini del pattern di risorsa" }, //
    { "IAP_RESOURCE_PATTERN_PARAM", "Formato stringa del pattern di risorsa." }, //
    { "IAP_DOCUMENT_PARAM", "Documento da convalidare." }, //
    { "IAP_EXTERNAL_ONLY_PARAM", "Limita i risultati ai soli applicabili a un tipo di risorsa che supporta l'associazione esterna." }, //
    { "IAP_FUNCTIONS_PARAM", "Mappa delle funzioni da convertire." }, //
    { "IAP_EXPRESSION_PARAM", "Espressione attachTo da convertire." }, //
    { "IAP_POLICYUSAGE_MAP_PARAM", "Mappa del formato stringa del pattern di risorsa e lista di URI dei criteri associati al pattern di risorsa." }, //
    { "IAP_WSDL_DEFINITION_STRING_PARAM", "Rappresentazione XML del WSDL." }, //
    { "IAP_SERVICEQNAME_STRING_PARAM", "QName del servizio WSDL." }, //
    { "IAP_PORTNAME_STRING_PARAM", "Nome porta del servizio WSDL." }, //
    { "IAP_CONFIG_OVERRIDE_CONTEXT_PARAM", "Contesto per il quale la sostituzione di configurazione verr\u00E0 recuperata dal criterio specificato." }, //
    { "IAP_POLICY_URI_PARAM", " URI del criterio per il quale deve essere recuperata la sostituzione di configurazione." }, //

    { "IUT_MBEAN_DESC", "Set di API per registrare i documenti utilizzati da una risorsa e gli intenti soddisfatti." }, //
    { "IUT_RECORD_USAGE_DOC_DESC", "Uso dei record di uno o pi\u00F9 documenti da parte di un altro documento." }, //
    { "IUT_RECORD_USAGE_PS_DESC", "Uso dei record di uno o pi\u00F9 documenti da parte di un oggetto criteri." }, //
    { "IUT_RETRIEVE_DOCUMENTS_USED_DESC", "Recupera i documenti utilizzati da un oggetto criteri." }, //
    { "IUT_RETRIEVE_DOCUMENTS_USED_MAP_DESC", "Recupera la mappa contenente i documenti in base al relativo stato utilizzati da un oggetto criteri." }, //
    { "IUT_RETRIEVE_DOCUMENTS_USAGE_DESC", "Recupera le risorse che stanno utilizzando un documento." }, //
    { "IUT_RETRIEVE_DOCUMENTS_USAGE__MAP_DESC", "Recupera le risorse che stanno utilizzando un documento in base al relativo stato." }, //
    { "IUT_RETRIEVE_PROVIDED_INTENTS_DESC", "Determina gli intenti specificati dai criteri associati a un oggetto criteri." }, //
    { "IUT_RETRIEVE_UNSECURED_SUBJECTS_DESC", "Recupera il set di oggetti criteri non protetti." }, //
    { "IUT_DOCS_PARAM", "Espressione che identifica un documento utilizzato da altri documenti." }, //
    { "IUT_EXPR_DOCS_PARAM", "Espressione che identifica un documento che utilizza altri documenti. " + "Una stringa vuota o nulla indica che il documento non sta utilizzando altri documenti, quindi tutti i record del documento " + "devono essere rimossi." }, //
    { "IUT_POLSUB_PARAM", "Pattern di risorsa che identifica l'oggetto criteri che utilizza i documenti." }, //
    { "IUT_EXPR_PS_PARAM", "Espressione che identifica i documenti utilizzati dall'oggetto criteri. " + "Una stringa vuota o nulla indica che l'oggetto criteri non sta utilizzando documenti, quindi tutti i record " + "dell'oggetto criteri devono essere rimossi." }, //
    { "IUT_EXPR_MAP_PS_PARAM", "Mappa contenente il mapping tra gli stati dell'oggetto criteri " + "(abilitato/disabilitato/sconosciuto) e i documenti utilizzati da tale oggetto. Una mappa " + "o una chiave vuota o nulla indica che l'oggetto criteri non sta utilizzando documenti, quindi tutti i " + "record dell'oggetto criteri devono essere rimossi." }, //
    { "IUT_POLSUB_MAP_PARAM", " Mappa di termini che identificano un oggetto criteri." }, //
    { "IUT_DOCS_RES_PARAM", "Espressione che identifica il documento utilizzato dalle risorse." }, //
    { "IUT_INTENTS_PARAM", "Set di QName di intenti specificati dai criteri associati a questo oggetto criteri." }, //
    { "IRI_MBEAN_DESC", "Set di metodi per recuperare le propriet\u00E0 del repository." }, //
    { "IRI_GET_WRITE_TIMESTAMP_DESC", "Recupera l'indicatore orario dell'ultima scrittura effettuata nel repository." }, //
    { "IRI_IS_TRANSACTIONALITY_SUPPORTED_DESC", "Determina se il repository backend supporta la creazione, la modifica o " + "l'eliminazione di pi\u00F9 documenti in un'unica transazione." }, //
    { "IRI_IS_VERSIONING_SUPPORTED_DESC", "Determina se il repository backend supporta il controllo delle versioni dei documenti." }, //

    { "IUM_MBEAN_DESC", "Set di API per l'aggiornamento dei documenti che consentono agli utenti la gestione del repository OWSM." }, //
    { "IUM_IS_SEEDED_DESC", "Quest'API indica lo stato del repository e consente agli utenti di decidere se \u00E8 necessario popolare il repository o meno." }, //
    { "IUM_UPGRADE_WSM_REPOSITORY_DESC", "Aggiorna il repository OWSM con l'aggiunta dei nuovi documenti introdotti dopo l'installazione dell'ultima release." }, //
    { "IUM_RESET_WSM_REPOSITORY_DESC", "Reimposta il repository OWSM rimuovendo tutti i documenti presenti e riaggiungendone la versione pi\u00F9 recente fornita con la release corrente." }, //
    { "IUM_SEED_WSM_REPOSITORY_DESC", "Popola il repository OWSM aggiungendo i documenti presenti in wsm-seed-policies.jar. Questo metodo viene richiamato una volta quando l'applicazione wsm-pm viene avviata ed esegue il popolamento se il repository OWSM non \u00E8 gi\u00E0 popolato, in caso contrario viene restituito senza popolamento." }, //
    { "IUT_MARK_AS_SEEDED_DESC", "Quest'API consente agli utenti di contrassegnare un repository in modo esplicito come popolato, senza in realt\u00E0 popolare i documenti presenti in wsm-seed-policies.jar." }, //
    { "IUM_DELETE_PARTITION_PARAM", "Se impostato su true, tutti i documenti nello spazio della partizione WSM verranno eliminati, inclusi i documenti personalizzati creati dagli utenti. " + "Se impostato su false, verranno rimossi solo i documenti forniti da Oracle." }, //
    { "IUM_LABEL_PARAM", "Etichetta di prodotto utilizzata per popolare il repository." }, //
    };
}
