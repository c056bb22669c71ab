/*
 * Supplies Spanish text for a set of message keys that describe repository and policy operations
 * and their parameters. The whole class is one static table of key and text pairs, handed to the
 * inherited WsmMessageBundle machinery through getContents. Nothing here does lookup, formatting
 * or locale selection; this class only holds data. Changing a text is a local edit, but renaming
 * or dropping a key affects every caller that asks for it by that exact string.
 */
package oracle.wsm.resources.cli;

import oracle.wsm.common.logging.WsmMessageBundle;

/**
 * The _es suffix follows the Java ResourceBundle naming pattern, where a base name plus a locale
 * suffix marks the Spanish variant of a bundle. The class adds no state of its own beyond the
 * static table and declares no constructor, so only the compiler-supplied no-argument one exists.
 * It therefore has no instance data that could differ between objects, and every instance exposes
 * the same rows. A new key added here only helps callers if the same key string is also used
 * wherever the text is requested.
 */
public class PolicyManagerBeanMessageBundle_es extends WsmMessageBundle {
  
  /**
   * Returns the static contents array itself, not a copy, so every call on every instance yields
   * the same object. A caller that writes into the returned rows would change the text seen by all
   * later readers of this bundle. The method does no filtering, sorting or validation; whatever
   * rows the table holds, including any with leading or trailing spaces in their text, are passed
   * through unchanged. Because contents is initialised when the class is initialised, this method
   * never returns null.
   */
  @Override 
  protected Object[][] getContents() {
    return contents;
  }
  
  static final Object[][] contents =
      {
        {"IDM_MBEAN_DESC", "Juego de API agn\u00F3sticas de tipo de documento " +
                           "para gestionar el contenido del repositorio de " +
                           "pol\u00EDticas."},
        {"IDM_DELETE_DOCUMENTS_DESC", "Permite suprimir uno o varios " +
                                      "documentos del repositorio."},
        {"IDM_DELETE_DOCUMENT_VERSION_DESC", "Permite suprimir una versi\u00F3n " +
                                             "espec\u00EDfica de un documento " +
                                             "del repositorio."},
        {"IDM_PROMOTE_DOCUMENT_TO_TIP_DESC", "Permite ascender una versi\u00F3n " +
                                             "espec\u00EDfica de un documento " +
                                             "para incluirla en el repositorio."},
        {"IDM_RETRIEVE_DOCUMENT_NAMES_DESC", "Permite realizar una consulta " +
                                             "al repositorio para obtener los " +
                                             "nombres de uno o varios " +
                                             "documentos."},
        {"IDM_RETRIEVE_DOCUMENTS_DESC", "Permite recuperar uno o varios " +
                                        "documentos."},
        {"IDM_RETRIEVE_DOCUMENT_VERSIONS_DESC", "Permite recuperar varios versiones " +
                                                "de uno o varios documentos."},
        {"IDM_WRITE_DOCUMENTS_DESC", "Permite escribir uno o varios documentos " +
                                     "en el repositorio."},
        {"IDM_WRITE_DOCUMENTS_MAP_DESC", "Permite escribir uno o varios documentos " +
                                         "en el repositorio en la ubicaci\u00F3n " +
                                         "especificada."},
        {"IDM_EXPR_DOC_PARAM", "Expresi\u00F3n de b\u00FAsqueda que identifica " +
                               "el documento. "},
        {"IDM_EXPR_DOCS_PARAM", "Expresi\u00F3n de b\u00FAsqueda que identifica " +
                                "los documentos. "},
        {"IDM_VERSION_PARAM", "Versi\u00F3n del documento."},
        {"IDM_FLAGS_PARAM", "Indicadores que controlan los datos que se " +
                            "van a devolver. "},
        {"IDM_DOC_TYPE_PARAM", "Tipo de documento. Si es nulo, el " +
                               "tipo se derivar\u00E1 del nombre " +
                               "de cola del elemento ra\u00EDz. " +
                               "Los tipos no reconocidos se " +
                               "tratar\u00E1n como si fueran " +
                               "tipos \"personalizados\"."},
        {"IDM_LIST_DOCS_PARAM", "Documentos que se van a escribir."},
        {"IDM_MAP_DOCS_PARAM", "Asignaci\u00F3n de los documentos que se " +
                               "van a escribir. La clave de un elemento " +
                               "ser\u00E1 la ruta del documento, mientras " +
                               "que el valor ser\u00E1 el formato de " +
                               "cadena del documento."},
        {"IDM_MODE_PARAM", "Modo de escritura."},
        
        {"IAP_MBEAN_DESC","Recopilaci\u00F3n de API para analizar " +
                            "documentos, convertir tipos de informaci\u00F3n " +
                            "o procesar datos a partir de un algoritmo " +
                            "predefinido."},
        {"IAP_CALCULATE_EFFECTIVE_POLICIES_DESC", "Permite calcular el juego " +
                                                    "de pol\u00EDticas " +
                                                    "efectivas que se adjuntar\u00E1n " +
                                                    "a un asunto de pol\u00EDtica. " +
                                                    "Tambi\u00E9n deber\u00E1 indicar " +
                                                    "si el asunto est\u00E1 " +
                                                    "protegido y si su configuraci\u00F3n " +
                                                    "es v\u00E1lida." },
        {"IAP_CONVERT_EXPRESSION_STRFORM_DESC", "Permite convertir una asignaci\u00F3n " +
                                                  "de funciones con valores de argumentos " +
                                                  "en una expresi\u00F3n attachTo." },
        {"IAP_CONVERT_EXPRESSION_DESC", "Permite convertir una expresi\u00F3n attachTo " +
                                          "en las funciones de sus componentes y sus " +
                                          "argumentos correspondientes." },              
        {"IAP_CONVERT_RESOURCE_PATTERN_STRFORM_DESC", "Permite convertir una asignaci\u00F3n de " +
                                                        "t\u00E9rminos para un patr\u00F3n " +
                                                        "de recursos en el formato de cadena " +
                                                        "correspondiente." },
        {"IAP_CONVERT_RESOURCE_PATTERN_DESC", "Permite convertir el formato de cadena de un " +
                                                "patr\u00F3n de recursos en la asignaci\u00F3n " +
                                                "de t\u00E9rminos correspondiente." },
        
        {"IAP_GET_RESOURCE_PATTERN_TERM_DESCRIPTIONS_DESC", "Permite obtener descripciones de " +
                                                              "cada t\u00E9rmino que pueda " +
                                                              "aparecer en un patr\u00F3n " +
                                                              "de recursos."},
                                                      
        {"IAP_GET_RESOURCE_TYPE_APPLIES_TO_EXPRESSIONS_DESC", "Permite obtener la " +
                                                                "expresi\u00F3n appliesTo " +
                                                                "para cada tipo de recurso " +
                                                                "que soporte el uso de anexos " +
                                                                "externos." },
        {"IAP_GET_RESOURCE_TYPE_DESCRIPTIONS_DESC", "Permite obtener descripciones " +
                                                      "para cada tipo de recurso."},
              
        {"IAP_GET_RESOURCE_TYPE_POLICY_EXPRESSIONS_DESC", "Permite obtener expresiones " +
                                                            "que identifiquen aquellas " +
                                                            "pol\u00EDticas que se puedan " +
                                                            "adjuntar a cada tipo de " +
                                                            "recurso que soporte el uso " +
                                                            "de anexos externos."},
      
        {"IAP_GET_RESOURCE_TYPE_TERMS_DESC", "Permite obtener una lista ordenada de " +
                                               "t\u00E9rminos para cada tipo de recurso."},
                                    
        {"IAP_RETRIEVE_SUPPORTED_CATEGORIES_DESC", "Permite recuperar la lista de " +
                                                     "categor\u00EDas de pol\u00EDticas " +
                                                     "soportadas por un recurso determinado."},
              
        {"IAP_VALIDATE_DOCUMENTS_DESC", "Permite determinar si un documento " +
                                          "es v\u00E1lido."},
      
        {"IAP_VALIDATE_POLICYUSAGES_DESC", "Permite determinar si las pol\u00EDticas " +
                                             "adjuntas a un recurso son v\u00E1lidas." },
              
        {"IAP_RETRIEVE_COMPATIBLE_POLICIES_DESC", "Permite recuperar las pol\u00EDticas " +
                                                    "de cliente que son compatibles con " +
                                                    "las pol\u00EDticas adjuntas a un " +
                                                    "puerto espec\u00EDfico en un WSDL " +
                                                    "de servicio." },
        
        {"IAP_RETRIEVE_POLICY_OVERRIDE_DESC", "Determina la lista de sustituciones de " +
                                                "configuraci\u00F3n aplicables para " +
                                                "un contexto y pol\u00EDtica determinados."},
        
        {"IAP_GENERATE_POLICIES_DESC", "Permite generar las pol\u00EDticas de cliente " +
                                         "correspondientes a las pol\u00EDticas adjuntas " +
                                         "a un puerto espec\u00EDfico en un WSDL de servicio." },
        
        {"IAP_POLICY_SUBJECT_MAP_PARAM", "Asignaci\u00F3n de t\u00E9rminos que " +
                                         "identifican un asunto de pol\u00EDtica" },                                                            
        {"IAP_DIRECT_ATTACHMENTS_PARAM", "Lista de pol\u00EDticas adjuntas " +
                                         "directamente al asunto de pol\u00EDtica." }, 
        {"IAP_DIRECT_ATTACHMENTS_MAP_PARAM", "Mapa de pol\u00EDticas adjuntas directamente " +
                                             "al asunto de pol\u00EDtica en las propiedades " +
                                             "de sustituci\u00F3n." },
        
        {"IAP_POLICY_SUBJECT_STRING_PARAM", "Formato de cadena de un patr\u00F3n " +
                                           "de recursos que identifica a un asunto de " +
                                           "pol\u00EDtica." },
        {"IAP_TERMS_PARAM", "Asignaci\u00F3n de t\u00E9rminos para un patr\u00F3n " +
                            "de recursos"},
        {"IAP_RESOURCE_PATTERN_PARAM", "Formato de cadena de un patr\u00F3n " +
                                       "de recursos."},
              
        {"IAP_DOCUMENT_PARAM", "Documento que se va a validar."},
        {"IAP_EXTERNAL_ONLY_PARAM", "Permite restringir los resultados a " +
                             "aquellos que se apliquen a un tipo de recurso" +
                             " que soporte el uso de anexos externos."},
        {"IAP_FUNCTIONS_PARAM", "Asignaci\u00F3n de funciones que se van a convertir." },
        {"IAP_EXPRESSION_PARAM", "Expresi\u00F3n attachTo que se va a convertir." },
        {"IAP_POLICYUSAGE_MAP_PARAM", "Asignaci\u00F3n del formato de cadena del patr\u00F3n " +
                                      "de recursos y lista de URI de pol\u00EDtica adjuntos " +
                                      "al patr\u00F3n de recursos."},
              
        {"IAP_WSDL_DEFINITION_STRING_PARAM", "Presentaci\u00F3n XML del WSDL."},
        {"IAP_SERVICEQNAME_STRING_PARAM", "Qname del servicio WSDL."},
        {"IAP_PORTNAME_STRING_PARAM", "Nombre de puerto de servicio WSDL."},
        {"IAP_CONFIG_OVERRIDE_CONTEXT_PARAM", "Contexto para el que se recuperar\u00E1 la " +
                                               "sustituci\u00F3n de configuraci\u00F3n " +
                                               "de una pol\u00EDtica determinada."},
        {"IAP_POLICY_URI_PARAM", " URI de pol\u00EDtica para el que se debe recuperar la " +
                                 "sustituci\u00F3n de la configuraci\u00F3n."},
        {"IUT_MBEAN_DESC", "Juego de API para realizar un seguimiento de " +
                           "los documentos que utiliza un recurso y los " +
                           "intentos que se han llevado a cabo satisfactoriamente." },
        {"IUT_RECORD_USAGE_DOC_DESC", "Permite registrar el uso de uno o " +
                                      "varios documentos por parte de otro." },
        {"IUT_RECORD_USAGE_PS_DESC", "Permite registrar el uso de uno o " +
                                     "varios documentos por parte de un " +
                                     "asunto de pol\u00EDtica." },
        {"IUT_RETRIEVE_DOCUMENTS_USED_DESC", "Permite recuperar los documentos " +
                                             "que utiliza un asunto de pol\u00EDtica." },
        {"IUT_RETRIEVE_DOCUMENTS_USED_MAP_DESC", "Permite recuperar la asignaci\u00F3n " +
                                                 "que contiene los documentos con su " +
                                                 "estado que un asunto de pol\u00EDtica utiliza." },
        {"IUT_RETRIEVE_DOCUMENTS_USAGE_DESC", "Permite recuperar los recursos que est\u00E1 " +
                                              "usando un documento." },
        {"IUT_RETRIEVE_DOCUMENTS_USAGE__MAP_DESC", "Permite recuperar los recursos que " +
                                        "utilizan un documento con su estado." },
                             
        {"IUT_RETRIEVE_PROVIDED_INTENTS_DESC","Permite determinar los intentos proporcionados " +
                                              "por las pol\u00EDticas adjuntas a un asunto de pol\u00EDtica."},
              
        {"IUT_RETRIEVE_UNSECURED_SUBJECTS_DESC","Permite recuperar el juego de asuntos de" +
                                                 " pol\u00EDtica que a\u00FAn no se han protegido."},
        
        {"IUT_DOCS_PARAM", "Expresi\u00F3n que identifica un documento que utiliza " +
                           "otros documentos." },
        {"IUT_EXPR_DOCS_PARAM", "Expresi\u00F3n que identifica los documentos que est\u00E1n " +
                                "utilizando otros. Una cadena nula o vac\u00EDa indica que " +
                                "el documento no est\u00E1 utilizando ning\u00FAn otro, por " +
                                "lo que se eliminar\u00E1n todos los registros del mismo."},
        {"IUT_POLSUB_PARAM", "Patr\u00F3n de recursos que identifica un asunto de pol\u00EDtica " +
                             "que est\u00E1 usando documentos."},
        {"IUT_EXPR_PS_PARAM", "Expresi\u00F3n que identifica los documentos que utiliza un " +
                              "asunto de pol\u00EDtica. Una cadena nula o vac\u00EDa indica que " +
                              "el asunto de pol\u00EDtica no est\u00E1 usando ning\u00FAn " +
                              "documento, por lo que se eliminar\u00E1n todos los registros " +
                              "del asunto de pol\u00EDtica."},
        {"IUT_EXPR_MAP_PS_PARAM", "Asignaci\u00F3n entre el estado del asunto de pol\u00EDtica " +
                                   "(activado/desactivado/desconocido) y los documentos que " +
                                   "est\u00E1 utilizando ese sujeto. Las asignaciones o claves " +
                                    "vac\u00EDas o nulas indican que el asunto de pol\u00EDtica " +
                                    "no est\u00E1 utilizando ning\u00FAn documento, por lo que " +
                                    "deben eliminarse todos los registros del asunto de pol\u00EDtica."},
       {"IUT_POLSUB_MAP_PARAM", " Asignaci\u00F3n de t\u00E9rminos que identifican un asunto " +
                                 "de pol\u00EDtica."},
        {"IUT_DOCS_RES_PARAM", "Expresi\u00F3n que identifica el documento que utilizan los " +
                              "recursos."},
        {"IUT_INTENTS_PARAM", "Juego de nombres de cola de intentos que proporcionan las " +
                              "pol\u00EDticas adjuntas a este asunto de pol\u00EDtica."},
        
        {"IRI_MBEAN_DESC", "Juego de m\u00E9todos para obtener las propiedades del " +
                           "repositorio." },
        {"IRI_GET_WRITE_TIMESTAMP_DESC", "Permite obtener el registro de hora que " +
                                         "indica la \u00FAltima vez que se escribi\u00F3 " +
                                         "en el repositorio."},
        {"IRI_IS_TRANSACTIONALITY_SUPPORTED_DESC", "Permite determinar si el repositorio de " +
                                                   "backend soporta la creaci\u00F3n, " +
                                                   "modificaci\u00F3n o supresi\u00F3n de " +
                                                   "varios documentos en una sola transacci\u00F3n."},
        {"IRI_IS_VERSIONING_SUPPORTED_DESC", "Permite determinar si el repositorio de backend " +
                                             "soporta el control de versiones de documentos."},
        {"IUM_MBEAN_DESC", "Juego de API para actualizar los documentos que permiten a un usuario" +
                           " gestionar el repositorio OWSM."},
      
        {"IUM_IS_SEEDED_DESC", "Esta API indica el estado del repositorio y permite al usuario decidir " +
                                "si es necesario iniciar el repositorio o no."},
        
        {"IUM_UPGRADE_WSM_REPOSITORY_DESC", "Permite actualizar el repositorio OWSM para agregar documentos que" +
                                             " se han introducido desde la \u00FAltima instalaci\u00F3n."},
        
        {"IUM_RESET_WSM_REPOSITORY_DESC", "Restablezca el repositorio OWSM. Para ello, elimine todos sus documentos y " +
                                            "vuelva a agregar la versi\u00F3n m\u00E1s reciente que se haya suministrado con la actual."},
        
        {"IUM_SEED_WSM_REPOSITORY_DESC", "Inicia el repositorio OWSM mediante la adici\u00F3n de documentos a wsm-seed-policies.jar." +
                                        " Se llama una vez a este m\u00E9todo al iniciar la aplicaci\u00F3n wsm-pm; y el inicio se " +
                                       "llevar\u00E1 a cabo si a\u00FAn no se ha iniciado el repositorio OWSM. De lo " +
                                        "contrario, se devolver\u00E1 sin haberse iniciado."},
        
        {"IUT_MARK_AS_SEEDED_DESC", "Con esta API, un usuario podr\u00E1 marca de forma expl\u00EDcita un " +
                                    "repositorio como iniciado, sin que se inicien los documentos de wsm-seed-policies.jar."},
        
        {"IUM_DELETE_PARTITION_PARAM", "Si se define en true, se suprimir\u00E1n todos los documentos del espacio" +
                                      " de la partici\u00F3n WSM. Esto incluye a los documentos personalizados que " +
                                      "hayan creado los usuarios. Si se define en false, s\u00F3lo se eliminar\u00E1n" +
                                      " los documentos que haya suministrado Oracle."},
        
        {"IUM_LABEL_PARAM", "Etiqueta de producto utilizada para iniciar el repositorio."}
    
      };
}
