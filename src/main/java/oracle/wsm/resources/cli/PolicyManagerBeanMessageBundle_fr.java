/*
 * Supplies French text for the descriptions of several management beans, of their operations and
 * of those operations' parameters, each stored under a fixed identifier key. The class adds no
 * logic of its own. Its constructor only delegates to the superclass, and its getContents override
 * hands back a single static two-column table, so every instance serves the same key/text pairs.
 * Keys share a prefix naming the bean they describe (IDM, IAP, IUT, IRI, IUM) and a suffix giving
 * their role: _DESC for a bean or operation description, _PARAM for a parameter description.
 */
package oracle.wsm.resources.cli;

import oracle.wsm.common.logging.WsmMessageBundle;

/**
 * Nothing here chooses which language is used; the class only carries the French strings, and the
 * _fr suffix on its name follows the locale-suffix naming that resource bundles use to tell
 * language variants apart. Adding a message means adding one row to the table below; no method
 * needs to change.
 */
public class PolicyManagerBeanMessageBundle_fr extends WsmMessageBundle {

  /**
   * Public and argument-free, so the bundle can be created without any setup. It builds no
   * per-instance state: all text lives in the shared static table, and each instance reads that
   * same table.
   */
  public PolicyManagerBeanMessageBundle_fr() {
      // Java would call the no-argument superclass constructor implicitly anyway, so this line
      // only makes the delegation visible; whatever setup the superclass does runs here, before
      // the instance is used.
      super();
  }
  
  /**
   * Hands the static table back directly instead of a copy, so every call on every instance
   * returns the same array object. The field is final, but the outer array and its rows stay
   * mutable, so writing into a row through this result would change the text that every later
   * caller sees. The field is also package-private, so classes in the same package can reach the
   * same array without going through this method.
   */
  protected Object[][] getContents() {
    // The field is declared below this method, which Java allows because static fields are set
    // when the class is initialised, before any instance exists to call this. The field is
    // assigned a literal and is final, so the result is never null.
    return contents;
  }
  
  /**
   * Each row is a two-element array holding the key String at index 0 and its French text at index
   * 1; for example, the row for IDM_VERSION_PARAM pairs that key with the text for the document
   * version. Keys are matched exactly, so renaming one here without renaming it where it is looked
   * up breaks the match. Values are kept verbatim: the IDM_EXPR_DOC_PARAM, IDM_EXPR_DOCS_PARAM and
   * IDM_FLAGS_PARAM texts end with a space, and the IAP_POLICY_URI_PARAM and IUT_POLSUB_MAP_PARAM
   * texts begin with one, and those spaces are part of what readers get.
   */
  static final Object[][] contents = {
    // Descriptions for Mbeans
    {"IDM_MBEAN_DESC", "Ensemble d'API fonctionnant avec tout type de document et permettant de gérer le contenu du référentiel de stratégies."},
    {"IDM_DELETE_DOCUMENTS_DESC", "Supprimer des documents du référentiel."},
    {"IDM_DELETE_DOCUMENT_VERSION_DESC", "Supprimer du référentiel une version spécifique d'un document."},
    {"IDM_PROMOTE_DOCUMENT_TO_TIP_DESC", "Promouvoir au rang de dernière version une version spécifique d'un document unique dans le référentiel."},
    {"IDM_RETRIEVE_DOCUMENT_NAMES_DESC", "Rechercher les noms de documents dans le référentiel."},
    {"IDM_RETRIEVE_DOCUMENTS_DESC", "Extraire des documents."},
    {"IDM_RETRIEVE_DOCUMENT_VERSIONS_DESC", "Extraire plusieurs versions de documents."},
    {"IDM_WRITE_DOCUMENTS_DESC", "Ecrire des documents dans le référentiel."},
    {"IDM_WRITE_DOCUMENTS_MAP_DESC", "Ecrire des documents dans le référentiel à l'emplacement indiqué."},
    // Parameter descriptions for IDM Mbean
    {"IDM_EXPR_DOC_PARAM", "Recherchez l'expression identifiant le document. "},
    {"IDM_EXPR_DOCS_PARAM", "Recherchez l'expression identifiant les documents. "},
    {"IDM_VERSION_PARAM", "Version du document."},
    {"IDM_FLAGS_PARAM", "Indicateurs contrôlant les données à renvoyer. "},
    {"IDM_DOC_TYPE_PARAM", "Type de document. Si la valeur est NULL, ce type sera dérivé du QName de l'élément racine correspondant. Les types non reconnus seront traités en tant que type personnalisé."},
    {"IDM_LIST_DOCS_PARAM", "Documents à écrire."},
    {"IDM_MAP_DOCS_PARAM", "Correspondance des documents à écrire. La clé d'un élément est le chemin du document tandis que la valeur est le format de type chaîne du document."},
    {"IDM_MODE_PARAM", "Mode d'écriture."},
    
    // Descriptions for IAP Mbean
    {"IAP_MBEAN_DESC", "Ensemble d'API permettant d'analyser des documents, de convertir des types d'information ou de traiter des données selon un algorithme prédéfini."},
    {"IAP_CALCULATE_EFFECTIVE_POLICIES_DESC", "Calculer l'ensemble réel de stratégies attachées à un sujet de stratégie pour indiquer si ce dernier est sécurisé et doté d'une configuration valide."},
    {"IAP_CONVERT_EXPRESSION_STRFORM_DESC", "Convertir une correspondance de fonctions avec des valeurs d'argument en expression attachTo."},
    {"IAP_CONVERT_EXPRESSION_DESC", "Convertir une expression attachTo en fonctions de composant et arguments correspondants."},
    {"IAP_CONVERT_RESOURCE_PATTERN_STRFORM_DESC", "Convertir une correspondance de termes d'un modèle de ressource en type chaîne correspondant."},
    {"IAP_CONVERT_RESOURCE_PATTERN_DESC", "Convertir le format de type chaîne d'un modèle de ressource en correspondance de termes associée."},
    {"IAP_GET_RESOURCE_PATTERN_TERM_DESCRIPTIONS_DESC", "Obtenir la description de chaque terme pouvant apparaître dans un modèle de ressource."},
    {"IAP_GET_RESOURCE_TYPE_APPLIES_TO_EXPRESSIONS_DESC", "Obtenir l'expression appliesTo pour chaque type de ressource prenant en charge les pièces jointes externes."},
    {"IAP_GET_RESOURCE_TYPE_DESCRIPTIONS_DESC", "Obtenir la description de chaque type de ressource."},
    {"IAP_GET_RESOURCE_TYPE_POLICY_EXPRESSIONS_DESC", "Obtenir les expressions qui identifient les stratégies pouvant être attachées à chaque type de ressource qui prend en charge les pièces jointes externes."},
    {"IAP_GET_RESOURCE_TYPE_TERMS_DESC", "Obtenir la liste triée de termes pour chaque type de ressource."},
    {"IAP_RETRIEVE_SUPPORTED_CATEGORIES_DESC", "Extraire la liste des catégories de stratégie prises en charge pour une ressource donnée."},
    {"IAP_VALIDATE_DOCUMENTS_DESC", "Déterminer si un document est valide."},
    {"IAP_VALIDATE_POLICYUSAGES_DESC", "Déterminer si les stratégies attachées à une ressource sont valides."},
    {"IAP_RETRIEVE_COMPATIBLE_POLICIES_DESC", "Extraire les stratégies client compatibles avec les stratégies attachées à un port spécifique dans le WSDL d'un service."},
    {"IAP_RETRIEVE_POLICY_OVERRIDE_DESC", "Déterminer la liste des remplacements de configuration applicables pour le contexte et la stratégie donnés."},
    {"IAP_GENERATE_POLICIES_DESC", "Générez les stratégies client correspondant aux stratégies attachées à un port spécifique dans le WSDL d'un service."},
    
  // Parameter descriptions for IAP Mbean
    {"IAP_POLICY_SUBJECT_MAP_PARAM", "Correspondance de termes identifiant un sujet de stratégie"},
    {"IAP_DIRECT_ATTACHMENTS_PARAM", "Liste de stratégies attachées directement au sujet de stratégie."},
    {"IAP_DIRECT_ATTACHMENTS_MAP_PARAM", "Correspondance de stratégies attachées directement au sujet de stratégie en fonction des propriétés de remplacement."},
    {"IAP_POLICY_SUBJECT_STRING_PARAM", "Format de type chaîne du modèle de ressource identifiant un sujet de stratégie."},
    {"IAP_TERMS_PARAM", "Correspondance de termes du modèle de ressource"},
    {"IAP_RESOURCE_PATTERN_PARAM", "Format de type chaîne du modèle de ressource."},
    {"IAP_DOCUMENT_PARAM", "Document à valider."},
    {"IAP_EXTERNAL_ONLY_PARAM", "Restreindre les résultats uniquement à ceux qui s'appliquent à un type de ressource prenant en charge les pièces jointes externes."},
    {"IAP_FUNCTIONS_PARAM", "Correspondance de fonctions à convertir."},
    {"IAP_EXPRESSION_PARAM", "Expression attachTo à convertir."},
    {"IAP_POLICYUSAGE_MAP_PARAM", "Correspondance du format de type chaîne du modèle de ressource et liste des URI de stratégie attachés au modèle de ressource."},
    {"IAP_WSDL_DEFINITION_STRING_PARAM", "Représentation XML du WSDL."},
    {"IAP_SERVICEQNAME_STRING_PARAM", "QName du WSDL."},
    {"IAP_PORTNAME_STRING_PARAM", "Nom du port du service WSDL."},
    {"IAP_CONFIG_OVERRIDE_CONTEXT_PARAM", "Contexte pour lequel le remplacement de configuration sera extrait de la stratégie donnée."},
    {"IAP_POLICY_URI_PARAM", " URI de stratégie pour lequel le remplacement de configuration doit être extrait."},
    
  //Descriptions for IUT Mbean
    {"IUT_MBEAN_DESC", "Ensemble d'API permettant de suivre les documents utilisés par une ressource et les intentions satisfaites."},
    {"IUT_RECORD_USAGE_DOC_DESC", "Enregistrer l'utilisation de documents par un autre document."},
    {"IUT_RECORD_USAGE_PS_DESC", "Enregistrer l'utilisation de documents par un sujet de stratégie."},
    {"IUT_RETRIEVE_DOCUMENTS_USED_DESC", "Extraire les documents utilisés par un sujet de stratégie."},
    {"IUT_RETRIEVE_DOCUMENTS_USED_MAP_DESC", "Extraire la correspondance contenant les documents utilisés par un sujet de stratégie en fonction de leur statut."},
    {"IUT_RETRIEVE_DOCUMENTS_USAGE_DESC", "Extraire les ressources utilisant un document."},
    {"IUT_RETRIEVE_DOCUMENTS_USAGE__MAP_DESC", "Extraire les ressources utilisant un document en fonction de son statut."},
    {"IUT_RETRIEVE_PROVIDED_INTENTS_DESC", "Déterminer les intentions fournies par les stratégies attachées à un sujet de stratégie."},
    {"IUT_RETRIEVE_UNSECURED_SUBJECTS_DESC", "Extraire l'ensemble de sujets de stratégie non sécurisés."},
   
  //Parameter descriptions for IUT Mbean 
    {"IUT_DOCS_PARAM", "Expression identifiant le document utilisé par d'autres documents."},
    {"IUT_EXPR_DOCS_PARAM", "Expression identifiant les documents utilisant d'autres documents. Toute chaîne vide ou NULL indique que ce document n'utilise aucun autre document. Par conséquent, tous les enregistrements du document doivent être enlevés."},
    {"IUT_POLSUB_PARAM", "Modèle de ressource identifiant le sujet de stratégie utilisant des documents."},
    {"IUT_EXPR_PS_PARAM", "Expression identifiant les documents utilisés par un sujet de stratégie. Toute chaîne vide ou NULL indique que le sujet de stratégie n'utilise aucun document. Par conséquent, tous les enregistrements du sujet de stratégie doivent être enlevés."},
    {"IUT_EXPR_MAP_PS_PARAM", "Correspondance entre le statut du sujet de stratégie (activé/désactivé/inconnu) et les documents utilisés par ce sujet. Une correspondance ou une clé vide ou NULL indiquent que le sujet de stratégie n'utilise aucun document. Par conséquent, tous les enregistrements du sujet de stratégie doivent être enlevés."},
    {"IUT_POLSUB_MAP_PARAM", " Correspondance de termes identifiant un sujet de stratégie."},
    {"IUT_DOCS_RES_PARAM", "Expression identifiant le document utilisé par des ressources."},
    {"IUT_INTENTS_PARAM", "Ensemble d'éléments QName d'intention fournis par les stratégies attachées à ce sujet de stratégie."},
    
    //Descriptions for IRI Mbean
    {"IRI_MBEAN_DESC", "Ensemble de méthodes visant à obtenir les propriétés du référentiel."},
    {"IRI_GET_WRITE_TIMESTAMP_DESC", "Obtenir l'horodatage indiquant la dernière fois qu'une opération d'écriture a été effectuée dans le référentiel."},
    {"IRI_IS_TRANSACTIONALITY_SUPPORTED_DESC", "Déterminer si le référentiel back-end prend en charge la création, la modification ou la suppression de plusieurs documents dans une même transaction."},
    {"IRI_IS_VERSIONING_SUPPORTED_DESC", "Déterminer si le référentiel back-end prend en charge la gestion des versions de document."},
    
    //Descriptions for IUM Mbean
    {"IUM_MBEAN_DESC", "Ensemble d'API permettant de mettre à niveau les documents grâce auxquels l'utilisateur peut gérer le référentiel OWSM."},
    {"IUM_IS_SEEDED_DESC", "Cette API indique l'état du référentiel et permet à l'utilisateur de choisir si les données de départ de ce référentiel doivent être saisies."},
    {"IUM_UPGRADE_WSM_REPOSITORY_DESC", "Mettre à niveau le référentiel OWSM pour ajouter des documents nouvellement intégrés depuis la dernière version installée."},
    {"IUM_RESET_WSM_REPOSITORY_DESC", "Réinitialiser le référentiel OWSM en enlevant tous les documents qu'il contient, puis en rajoutant la dernière version fournie avec la version en cours."},
    {"IUM_SEED_WSM_REPOSITORY_DESC", "Saisit les données de départ du référentiel OWSM en ajoutant les documents présents dans le fichier wsm-seed-policies.jar. Cette méthode est appelée une fois lorsque l'application wsm-pm démarre et elle procède à la saisie des données de départ du référentiel OWSM si cela n'a pas déjà été fait. Sinon, les résultats sont renvoyés sans ce type de saisie."},
    {"IUT_MARK_AS_SEEDED_DESC", "Cette API permet à l'utilisateur de marquer explicitement un référentiel comme ayant fait l'objet d'une saisie des données de départ, sans que cette opération ait réellement été effectuée pour les documents présents dans le fichier wsm-seed-policies.jar."},
    
  //Parameter descriptions for IUM Mbean
    {"IUM_DELETE_PARTITION_PARAM", "Si ce paramètre est défini sur True, tous les documents de l'espace de partition WSM seront supprimés. Cela inclut les documents personnalisés créés par les utilisateurs. S'il est défini sur False, seuls les documents fournis par Oracle seront enlevés."},
    {"IUM_LABEL_PARAM", "Libellé de produit permettant de saisir les données de départ du référentiel."},
  };

}
