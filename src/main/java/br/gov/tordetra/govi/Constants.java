/*
 * Holds the app's shared string constants: server base addresses and REST path fragments joined by
 * plain concatenation, query-parameter prefixes, payload field names, status and type values,
 * Portuguese user-facing messages, and keys for settings, navigation and broadcasts. Every field
 * of an interface is implicitly public static final, and each one here is a compile-time constant.
 * Its value is therefore inlined into each class that reads it, so a changed value only takes
 * effect once those classes are recompiled. Many constants hold identical text, yet each is
 * separate, and editing one leaves the others unchanged.
 */
package br.gov.tordetra.govi;

/**
 * A class that implements this interface can use the constants unqualified; any other class can
 * still reach them as Constants.NAME without implementing it.
 */
public interface Constants {

    /**
     * Inserted between URL_PREFIX and each resource segment, so changing it moves every versioned
     * path at once; for example URL_INCIDENT is "/servico/rest/" + "v1" + "/incidente", giving
     * /servico/rest/v1/incidente.
     */
    String API_VERSION = "v1";
    /**
     * None of the base addresses ends with a slash, while every URL_PREFIX path starts with one,
     * so base plus path yields a single separator; URL_BASE and URL_OLD_BASE_PRODUCTION below have
     * the same form.
     */
    String URL_BASE_PRODUCTION = "https://prod.service.example";
    /**
     * Ends with a slash so API_VERSION attaches directly after it, and each resource segment then
     * supplies its own leading slash.
     */
    String URL_PREFIX = "/servico/rest/";
    /**
     * Its version segment is a literal rather than API_VERSION, so changing API_VERSION leaves
     * this path unchanged.
     */
    String URL_VERSION_STATUS = URL_PREFIX + "/versao/status/v1";
    /**
     * The query fragments begin with '?' and end with '=', so each goes straight after a path and
     * the value goes straight after it; the value is added as is, so text with reserved URL
     * characters must be encoded first.
     */
    String URL_INCIDENT_NEWERTHAN_PARAMETER = "?atualizado_apos=";
    String URL_INCIDENT = URL_PREFIX + API_VERSION + "/incidente";
    /**
     * Ends with a slash so an identifier follows it, optionally followed by
     * URL_INCIDENT_HISTORY_LIMIT and a count; identifier X with a count of 10 gives
     * /servico/rest/v1/incidente/historico/X?limit=10.
     */
    String URL_INCIDENT_HISTORY = URL_PREFIX + API_VERSION + "/incidente/historico/";
    String URL_INCIDENT_HISTORY_LIMIT = "?limit=";

    /**
     * A search term goes after URL_GROUP_AVAILABLE_PARAMETER, so the full path ends in ?q=
     * followed by the term.
     */
    String URL_GROUP_AVAILABLE = URL_PREFIX + API_VERSION + "/grupo/disponiveis";
    String URL_GROUP_AVAILABLE_PARAMETER = "?q=";
    /**
     * The subscribe and notify paths end with a slash for an identifier and then take a '?v='
     * fragment; URL_GROUP_SUBSCRIBE_PARAMETER and URL_GROUP_NOTIFY_PARAMETER hold the same text
     * but are kept apart, so either can change alone.
     */
    String URL_GROUP_SUBSCRIBE = URL_PREFIX + API_VERSION + "/grupo/assinar/";
    String URL_GROUP_SUBSCRIBED = URL_PREFIX + API_VERSION + "/grupo/inscritos";
    String URL_GROUP_SUBSCRIBE_PARAMETER = "?v=";
    /**
     * Ends with a slash, so a group identifier is appended to complete the path.
     */
    String URL_GROUP_PERSONS = URL_PREFIX + API_VERSION + "/grupo/pessoas/";
    String URL_GROUP_NOTIFY = URL_PREFIX + API_VERSION + "/grupo/ativarnotificacoes/";
    String URL_GROUP_NOTIFY_PARAMETER = "?v=";

    String URL_NOTIFICATION = URL_PREFIX + API_VERSION + "/informe";
    /**
     * Same text as URL_INCIDENT_NEWERTHAN_PARAMETER, so both lists take their filter value after
     * the same query key.
     */
    String URL_NOTIFICATION_NEWERTHAN_PARAMETER = "?atualizado_apos=";

    /**
     * Every ERROR_ message ends with the exact sentence held alone in ERROR_VERIFY_INTERNET, so
     * that wording is repeated in each one and has to be edited in each.
     */
    String ERROR_INCIDENT_CLASSIFICATION = "Falha ao obter incidente. Favor verificar conexão Internet.";
    String ERROR_LOGIN_FAILED = "Falha ao realizar login. Favor verificar conexão Internet.";
    String ERROR_PUBLIC_USER_REGISTER_FAILED = "Falha ao realizar cadastro. Favor verificar conexão Internet.";
    String ERROR_CREATE_TICKET_FAILED = "Falha ao criar acionamento. Favor verificar conexão Internet.";
    String ERROR_MUTE_GROUP_FAILED = "Falha ao silenciar grupo. Favor verificar conexão Internet.";
    String ERROR_UNMUTE_GROUP_FAILED = "Falha ao ativar notificação de grupo. Favor verificar conexão Internet.";
    String ERROR_FORGET_PASSWORD_FAILED = "Falha ao reenviar senha. Favor verificar conexão Internet.";
    String ERROR_SUBSCRIBE_GROUP_FAILED = "Falha ao entrar no grupo. Favor verificar conexão Internet.";
    String ERROR_UNSUBSCRIBE_GROUP_FAILED = "Falha ao sair de grupo. Favor verificar conexão Internet.";

    String ERROR_NOTIFICATION_SUBJECT = "Falha ao obter aviso. Favor verificar conexão Internet.";

    String ERROR_MUDANCA = "Falha ao obter mudança. Favor verificar conexão Internet.";

    String ERROR_PUSH_FAILED = "Falha ao desabilitar notificação. Favor verificar conexão Internet.";
    String ERROR_REVOKE_FAILED = "Falha ao desvincular dispositivo. Favor verificar conexão Internet.";

    String ERROR_VERIFY_INTERNET = "Favor verificar conexão Internet.";

    /**
     * Unlike the ERROR_ messages, none of these four carries the connection sentence.
     */
    String EXCEPTION_GOVIAPI_QRCODE_EXPIRED = "QR Code expirado";
    String EXCEPTION_GOVIAPI_UNAUTHORIZED = "Sem autorização de acesso.";
    String EXCEPTION_GOVIAPI_UNAUTHORIZED_PASSWORD = "CPF ou Senha estão incorretos. Favor verificar.";
    String EXCEPTION_GOVIAPI_PRIVATE_GROUP = "Açao negada. Favor contatar gestor do grupo.";

    /**
     * The identifier key here is identity, while TICKET_CPF, SECURITY_USER_REGISTER_CPF and
     * SETTINGS_PUBLIC_ACCESS_CPF use cpf, so these keys are not interchangeable.
     */
    String PUBLIC_ACCESS_URL = "url";
    String PUBLIC_ACCESS_BODY = "body";
    String PUBLIC_ACCESS_NAME = "nome";
    String PUBLIC_ACCESS_CPF = "identity";

    /**
     * The token key texts match SETTINGS_ACCESS_TOKEN, SETTINGS_REFRESH_TOKEN and the
     * SECURITY_REFRESH_TOKEN pair, but each remains its own constant.
     */
    String LOGIN_ACCESS_TOKEN = "access_token";
    String LOGIN_REFRESH_TOKEN = "refresh_token";
    String LOGIN_DETAIL_USER = "user";
    String LOGIN_DETAIL_USER_COUNTRY_ID = "cpf";
    String LOGIN_DETAIL_USER_ID = "id_usuario";
    String LOGIN_DETAIL_USER_NAME = "nome";
    String LOGIN_ERROR = "login_error";

    /**
     * The three values all differ, so an equals comparison tells them apart.
     */
    String FROM_MAIN_BOTTOM = "from_main_bottom";
    String FROM_PUSH_ROUTER = "from_push_router";
    String FROM_INCIDENT_DETAIL = "from_incident_detail";

    /**
     * The three QRCODE_TYPE_ values all differ; QRCODE_BODY and QRCODE_URL share their text with
     * PUBLIC_ACCESS_BODY and PUBLIC_ACCESS_URL.
     */
    String QRCODE_BODY = "body";
    String QRCODE_TYPE = "tipo";
    String QRCODE_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    String QRCODE_TYPE_CLIENT_PUBLIC = "public_credentials";
    String QRCODE_TYPE_NEW_TICKET = "public_ticket";
    String QRCODE_URL = "url";

    /**
     * These are full addresses, unlike the URL_PREFIX paths, which carry no host and must be
     * joined to one of them.
     */
    String URL_BASE = "https://dev.service.example";
    String URL_OLD_BASE_PRODUCTION = "https://legacy.service.example";
    /**
     * The ticket paths do not start with URL_PREFIX; URL_TICKET ends with a slash so an identifier
     * is appended after it.
     */
    String URL_TICKET_NEW = "/ticket";
    String URL_TICKET = "/tickets/";
    String URL_PUBLIC_BASE = "https://portal.service.example";
    String URL_PUBLIC_BASE_SERVICE = "/SCCDPortalWEB/service/formulario";
    String URL_SECURITY_LOGIN = URL_PREFIX + API_VERSION + "/seguranca/login";
    String URL_SECURITY_TOKEN = URL_PREFIX + API_VERSION + "/seguranca/token";
    String URL_SECURITY_AUTHORIZATION = URL_PREFIX + API_VERSION + "/seguranca/authorization";
    /**
     * URL_SECURITY_USERPROFILE and URL_SECURITY_FORGET_PASSWORD end with a slash, so a value is
     * appended to complete the path.
     */
    String URL_SECURITY_USERPROFILE = URL_PREFIX + API_VERSION + "/seguranca/check/";
    String URL_SECURITY_FORGET_PASSWORD = URL_PREFIX + API_VERSION + "/seguranca/senha/";
    String URL_SECURITY_UPDATE_API_VERSION = URL_PREFIX + API_VERSION + "/seguranca/apiversion";
    String URL_SECURITY_REFRESH_TOKEN = URL_PREFIX + API_VERSION + "/seguranca/refresh";
    /**
     * Written out in full rather than built from URL_PUBLIC_BASE and URL_PUBLIC_BASE_SERVICE,
     * though it equals their concatenation plus a final /usuario segment, so changing those two
     * leaves this address where it is.
     */
    String URL_SECURITY_USER_REGISTER = "https://portal.service.example/SCCDPortalWEB/service/formulario/usuario";

    String URL_JANELAS_MUDANCA = URL_PREFIX + API_VERSION + "/mudanca/janelas";
    /**
     * Ends with a slash for an identifier, while URL_JANELAS_MUDANCA has none.
     */
    String URL_JANELAS_MUDANCA_MUDANCAS = URL_PREFIX + API_VERSION + "/mudanca/janela/";

    //Fields
    String ATIVIDADE_DATA_STATUS = "dataStatus";
    /**
     * ATIVIDADE_DATA_STATUS, ATIVIDADE_STATUS and ATIVIDADE_TICKETID hold the same text as the
     * matching MUDANCA_ keys, and IC_DESCRICAO also repeats descricao.
     */
    String ATIVIDADE_DESCRICAO = "descricao";
    String ATIVIDADE_GRUPO_PROPRIETARIO = "grupoProprietario";
    String ATIVIDADE_STATUS = "status";
    String ATIVIDADE_TICKETID = "ticketId";

    String IC_DESCRICAO = "descricao";
    String IC_NOME = "nome";
    String IC_NUMERO = "numero";

    String GROUPSUBSCRIPTION_ARRAY = "grupos";
    String GROUPSUBSCRIPTION_CONTENT_MANDATORY = "obrigatorio";
    String GROUPSUBSCRIPTION_CONTENT_MUTED = "silenciado";
    String GROUPSUBSCRIPTION_CONTENT_GROUP_NAME = "nome";
    String GROUPSUBSCRIPTION_CONTENT_GROUP_MANAGER = "nomeGestor";
    String GROUPSUBSCRIPTION_CONTENT_GROUP_DESCRIPTION = "descricao";

    String GROUP_NAME = "nome";

    /**
     * The ARRAY constants across the groups (mudancas, janelasMudanca, pessoas, incidentes,
     * historicos, informes, grupos) each hold a different text from one another.
     */
    String MUDANCA_ARRAY = "mudancas";
    String MUDANCA_DEMANDANTE = "demandante";
    String MUDANCA_CATEGORIA = "categoria";
    String MUDANCA_IMPACTO = "impacto";
    String MUDANCA_PRIORIDADE = "prioridade";
    String MUDANCA_STATUS = "status";
    String MUDANCA_DESCRICAO = "descricao";
    String MUDANCA_RESUMO = "resumo";
    String MUDANCA_TICKETID = "ticketId";
    String MUDANCA_DATA_STATUS = "dataStatus";
    String MUDANCA_DATA_INICIO_PROGRAMADO = "dataInicioProgramado";
    String MUDANCA_DATA_TERMINO_PROGRAMADO = "dataTerminoProgramado";
    String MUDANCA_DATA_TERMINO_EFETIVO = "dataTerminoEfetivo";
    String MUDANCA_ATIVIDADES = "atividades";
    String MUDANCA_ICS_IMPACTADOS = "icsimpactados";
    String MUDANCA_ICS_DESTINADOS = "icsdestinados";

    /**
     * Statuses come in masculine and feminine pairs such as Novo and Nova; each is a separate
     * exact string, so an equals comparison against one form misses the other, and accents and
     * case must match too.
     */
    String MUDANCA_STATUS_NOVO = "Novo";
    String MUDANCA_STATUS_NOVA = "Nova";
    String MUDANCA_STATUS_APROVADO = "Aprovado";
    String MUDANCA_STATUS_APROVADA = "Aprovada";
    String MUDANCA_STATUS_REVISAR = "Revisar";
    String MUDANCA_STATUS_EM_ANALISE = "Em Análise";
    String MUDANCA_STATUS_EM_APROVACAO = "Em Aprovação";
    String MUDANCA_STATUS_EM_PLANEJAMENTO = "Em Planejamento";
    String MUDANCA_STATUS_EM_DEMANDA = "Em Demanda";
    String MUDANCA_STATUS_EM_EXECUCAO = "Em Execução";
    String MUDANCA_STATUS_AGUARDANDO_CLIENTE = "Aguardando Cliente";
    String MUDANCA_STATUS_AGUARDANDO_FORNECEDOR = "Aguardando Fornecedor";
    String MUDANCA_STATUS_AGUARDANDO_EXECUCAO = "Aguardando execucao";
    String MUDANCA_STATUS_CANCELADO = "Cancelado";
    String MUDANCA_STATUS_CANCELADA = "Cancelada";
    String MUDANCA_STATUS_FECHADO = "Fechado";
    String MUDANCA_STATUS_FECHADA = "Fechada";
    String MUDANCA_STATUS_CONCLUIDO = "Concluído";
    String MUDANCA_STATUS_CONCLUIDA = "Concluída";

    String JANELA_MUDANCA_ARRAY = "janelasMudanca";
    String JANELA_MUDANCA_ID = "id";
    String JANELA_MUDANCA_NOME = "nome";
    String JANELA_MUDANCA_INTERVALO = "intervalo";
    String JANELA_MUDANCA_DATAINICIO = "dataInicio";
    String JANELA_MUDANCA_DATATERMINO = "dataTermino";
    String JANELA_MUDANCA_DESCRICAO = "descricao";

    String PERSON_ARRAY = "pessoas";
    String GROUP_CONTENT_PERSONS_NAME = "nome";

    /**
     * INCIDENT_RINUMBER, INCIDENT_CONTENT_RINUMBER and INCIDENT_HISTORY_RINUMBER all hold
     * ticketId; the closed, canceled and two waiting statuses repeat MUDANCA_STATUS text exactly.
     */
    String INCIDENT_RINUMBER = "ticketId";
    String INCIDENT_STATUS_CLOSED = "Fechado";
    String INCIDENT_STATUS_WAITING_CUSTOMER = "Aguardando Cliente";
    String INCIDENT_STATUS_WAITING_SUPPLIER = "Aguardando Fornecedor";
    String INCIDENT_STATUS_WAITING_QC = "Aguardando CQ";
    String INCIDENT_STATUS_RUNNING = "Em Atendimento";
    String INCIDENT_STATUS_WAITING_USER = "Aguardando Usuario";
    String INCIDENT_STATUS_FORWARDED = "Encaminhado";
    String INCIDENT_STATUS_CANCELED = "Cancelado";
    String INCIDENT_ARRAY = "incidentes";
    String INCIDENT_CONTENT = "content";
    String INCIDENT_CONTENT_RINUMBER = "ticketId";
    String INCIDENT_CONTENT_DESCRICAOIC = "descricaoIC";
    String INCIDENT_CONTENT_TITULO = "titulo";
    String INCIDENT_CONTENT_STATUS = "status";
    String INCIDENT_CONTENT_DESCRICAO = "descricao";
    String INCIDENT_CONTENT_DATACRIACAO = "dataCriacao";
    String INCIDENT_CONTENT_DATAALTERACAO = "dataAlteracao";
    String INCIDENT_CONTENT_DATAVALIDADE = "dataValidade";
    String INCIDENT_CONTENT_SLAMAXIMO = "slaMaximo";
    String INCIDENT_CONTENT_SLACONSUMIDOATEULTIMOSTATUS = "slaConsumidoAteUltimoStatus";
    String INCIDENT_CONTENT_GRUPOS = "grupos";
    String INCIDENT_HISTORY_ARRAY = "historicos";
    String INCIDENT_HISTORY_ID = "id";
    String INCIDENT_HISTORY_RINUMBER = "ticketId";
    String INCIDENT_HISTORY_DETAIL = "descricao";
    String INCIDENT_HISTORY_GROUP = "grupoProprietario";
    String INCIDENT_HISTORY_POSTEDDATE = "dataCriacao";
    String INCIDENT_HISTORY_PERSONNAME = "criadoPor";


    /**
     * NOTIFICATION_ID and NOTIFICATION_CONTENT_ID both hold id, and NOTIFICATION_CONTENT_GROUPS
     * repeats INCIDENT_CONTENT_GRUPOS.
     */
    String NOTIFICATION_ARRAY = "informes";
    String NOTIFICATION_ID = "id";
    String NOTIFICATION_CONTENT = "content";
    String NOTIFICATION_CONTENT_ID = "id";
    String NOTIFICATION_CONTENT_IS_READ = "lida";
    String NOTIFICATION_CONTENT_SUBJECT = "assunto";
    String NOTIFICATION_CONTENT_MESSAGE = "mensagem";
    String NOTIFICATION_CONTENT_TYPE = "tipo";
    String NOTIFICATION_CONTENT_POSTED_DATE = "dataPostagem";
    String NOTIFICATION_CONTENT_EXPIRES_DATE = "dataValidade";
    String NOTIFICATION_CONTENT_CHANGE_DATE = "dataAlteracao";
    String NOTIFICATION_CONTENT_GROUPS = "grupos";
    /**
     * The incident and warning values match PUSH_CONTENT_TYPE_INCIDENT and
     * PUSH_CONTENT_TYPE_NOTIFICATION; NOTIFICATION_TYPE_CHANGE has no push counterpart among these
     * constants.
     */
    String NOTIFICATION_TYPE_INCIDENT = "INCIDENTE";
    String NOTIFICATION_TYPE_WARNING = "INFORME";
    String NOTIFICATION_TYPE_CHANGE = "MUDANCA";


    String WARNING_INCIDENT_SUBJECT = "Carregando incidente.";
    String WARNING_NOTIFICATION_SUBJECT = "Carregando conteúdo.";
    /**
     * WARNING_NO_RESULTS and WARNING_EMPTY end with a space, so text can be appended without a
     * separator; for example the search term follows WARNING_NO_RESULTS directly.
     */
    String WARNING_NO_RESULTS = "Sem resultados para o termo ";
    String WARNING_EMPTY = "Aguardando novas mensagens ";
    String WARNING_INVALID_FIELD = "Favor verificar este campo. Valor inválido.";
    String WARNING_EMPTY_FIELD = "Favor preencher este campo.";

    String TICKET_SYSTEM = "sistema";
    String TICKET_CATALOG = "catalogo";
    String TICKET_DESCRIPTION = "descricao";
    String TICKET_CPF = "cpf";
    String TICKET_SIGNATURE = "assinatura";
    String TICKET_EXTRA_FIELDS = "camposExtras";
    String TICKET_EXTRA_FIELD_NAME = "pmscoffdialogid";
    String TICKET_EXTRA_FIELD_VALUE = "value";

    /**
     * TICKET_CONTENT, INCIDENT_CONTENT, NOTIFICATION_CONTENT and PUSH_CONTENT all hold content.
     */
    String TICKET_CONTENT = "content";
    String TICKET_CREATED_DATE = "dtEmissao";
    String TICKET_ID = "numero";
    String TICKET_TITLE = "Acionamentos";
    String TICKET_VALID_TIMEOUT = "validTimeout";
    String TICKET_STATUS = "status";

    String TICKET_DETAILS = "ticketDetails";
    String TICKET_OFFER = "offeringNumber";
    String TICKET_CLASSIFICATION = "classificacao";
    String TICKET_TIMESTAMP = "timestamp";
    String TICKET_MESSAGE = "message";
    String TICKET_DETAILS_DEMAND = "detalhamentoDemanda";
    String TICKET_SOLUTION = "solucao";
    String TICKET_FRIENDLY_MESSAGE = "friendlyMessage";

    String SEARCH_QUERY_HINT = "Buscar";
    String WARNING_PASSWORD_SENT = "A nova senha foi encaminhada para seu e-mail.";
    String WARNING_GROUP_SUBSCRIPTION_MUTE_GROUP = "Deseja silenciar grupo?";
    String CHANNEL_ID = "govi_notification";
    String CHANNEL_NAME = "Notificações Govi";
    String CHANNEL_DESCRIPTION = "Avisos a respeito de mudanças, incidentes e informes.";
    String WARNING_GROUP_SUBSCRIPTION_UNMUTE_GROUP = "Deseja ativar notificação do grupo?";
    String WARNING_GROUP_SUBSCRIPTION_SUBSCRIBE_GROUP = "Deseja se inscrever no grupo?";
    /**
     * The eight NAVIGATION_ constants each hold a different string, so an equals comparison tells
     * them apart.
     */
    String NAVIGATION_GROUPSUBSCRIPTIONS = "GROUPSUBSCRIPTIONS";
    String NAVIGATION_NOTIFICATIONS = "NOTIFICATIONS";
    String NAVIGATION_INCIDENTS = "INCIDENTS";
    String NAVIGATION_ACIONAMENTO = "ACIONAMENTO";
    String NAVIGATION_SETTINGS = "SETTINGS";
    String NAVIGATION_PUBLIC_TICKETS = "TICKETS";
    String NAVIGATION_PUBLIC_NEW = "NEW";
    String NAVIGATION_JANELAS_MUDANCA = "JANELAMUDANCA";
    String DATABASE_NAME = "govi.db";
    String PREFERENCES_NAME = "profile_info";
    String NOTIFICATION_SAVED_FILTER = "notification_saved_filter";
    /**
     * The two broadcast strings differ, so each can be matched on its own.
     */
    String BROADCAST_UPDATE_INCIDENTS = "updateIncidents";
    String BROADCAST_UPDATE_NOTIFICATIONS = "updateNotifications";
    String DIALOG_GOVI = "Govi";

    String VERSION_STATUS = "status";
    String WARNING_GROUP_SUBSCRIPTION_UNSUBSCRIBE_GROUP = "Deseja sair do grupo?";
    String PESSOARESUMO_ID = "id";
    String PESSOARESUMO_NOME = "nome";
    String PUSH_CONTENT = "content";
    String PUSH_CONTENT_TYPE = "tipo";
    String PUSH_CONTENT_TYPE_NOTIFICATION = "INFORME";
    String PUSH_CONTENT_TYPE_INCIDENT = "INCIDENTE";
    /**
     * Several SETTINGS_ keys repeat text used elsewhere (access_token, refresh_token, push_id,
     * version, cpf) yet remain distinct constants.
     */
    String SETTINGS_USER_ID = "userid";
    String SETTINGS_ACCESS_TOKEN = "access_token";
    String SETTINGS_REFRESH_TOKEN = "refresh_token";
    String SETTINGS_BASE_URL = "BASE_URL";
    String SETTINGS_USER_COUNTRY_ID = "countryid";
    String SETTINGS_USER_DISPLAY_NAME = "userDisplayName";
    String SETTINGS_PUSH_ID = "push_id";
    String SETTINGS_API_VERSION = "version";
    String SETTINGS_ALLOWED_PUSH = "allowed_push";
    String SETTINGS_PUBLIC_ACCESS_CPF = "cpf";
    /**
     * Begins and ends with a newline, so it sits on its own lines when joined to other text.
     */
    String SETTINGS_ABOUT_DESCRIPTION = "\nExemplo - Empresa Exemplo de Dados\nGovi Mobile\n";
    String SECURITY_TOKEN_PLATFORM = "platform";
    String SECURITY_TOKEN_VERSION = "version";
    String SECURITY_TOKEN_UUID = "UUID";
    String SECURITY_TOKEN_PUSH_ID = "push_id";
    String SECURITY_TOKEN_GRANT_TYPE = "grant_type";
    String SECURITY_TOKEN_DEVICE_INFO = "device_info";
    String SECURITY_TOKEN_NAME = "name";
    String SECURITY_REFRESH_TOKEN_ACCESS_TOKEN = "access_token";
    String SECURITY_REFRESH_TOKEN_REFRESH_TOKEN = "refresh_token";
    /**
     * In the profile check the cpf field is named usuario and the type field is named status; the
     * three values that follow are all different strings.
     */
    String SECURITY_USER_PROFILE_CPF = "usuario";
    String SECURITY_USER_PROFILE_PASSWORD = "pwd";
    String SECURITY_USER_PROFILE_TYPE = "status";
    String SECURITY_USER_PROFILE_INTERNAL = "USUARIO_SCCD";
    String SECURITY_USER_PROFILE_NONEXISTENT = "NAO_EXISTE_SCCD";
    String SECURITY_USER_PROFILE_PUBLIC = "SEM_ACESSO_SCCD";
    /**
     * Registration keys mix upper case (DDDPHONE, PHONENUM) with lower and camel case, and field
     * names compare case-sensitively, so each spelling must be kept exactly.
     */
    String SECURITY_USER_REGISTER_CPF = "cpf";
    String SECURITY_USER_REGISTER_EMAIL = "email";
    String SECURITY_USER_REGISTER_DDD = "DDDPHONE";
    String SECURITY_USER_REGISTER_PHONENUMBER = "PHONENUM";
    String SECURITY_USER_REGISTER_PHONE = "telefone";
    String SECURITY_USER_REGISTER_CEP = "cep";
    String SECURITY_USER_REGISTER_NAME = "nomeIntegralDoUsuario";
    String SECURITY_USER_REGISTER_MESSAGE = "message";
    String SETTINGS_IID = "iid";
}
