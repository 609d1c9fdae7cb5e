/*
 * Holds the fixed strings the app shares: the endpoint that requests are posted to, base addresses
 * for images, intent extra keys, field names expected in server data, and the action and parameter
 * names sent to the server. HTTPConexionHelper posts every request to STRING_URL, stores the
 * logged-in user under KEY_USER, and handles a reply by matching its action argument against
 * ACCION_INICIAR_SESION and ACCION_addPedido. Every value is a compile-time constant, so Java
 * copies it into each class that reads it, and classes using a changed value must be rebuilt. Only
 * constants can be switch case labels, which is why these values work in conexion's switch.
 */
package com.raltedex.Utilidades;

public class Constantes {

    public static final String PAQUETE = "com.raltedex.arctrasnporte";
    public static final String FAIL_CONEXION = "fail_conexion";
    public static final String FAIL_RESPONSE = "fail_response";

    public static final String TYPE_URL = "_method";
    public static final String POST = "POST";

    //User Extras
    public static final String KEY_USER = "user_key";
    /**
     * These keys name intent extras. KEY_USER, just above, is the key under which
     * HTTPConexionHelper attaches the UserDTO when it opens the driver menu, so the receiving
     * screen must read the extra with the same key.
     */
    public static final String KEY_LOGIN_SUCCESS = "login_success_key";
    public static final String KEY_REGISTER_SUCCESS = "register_success_key";


    //APP

    public static final String APP_COLOR_HEADER ="#00578e";



    //PARA SERVIDOR

    public static final String STRING_URL = "https://api.example/wms/rest/service.rest.php";
    /**
     * STRING_URL, just above, is the only address conexion posts to. The accion argument is not
     * added to the URL or the parameters; conexion uses it only to choose how to read the reply.
     */
    public static final String RUTA_IMAGENES_BANER_PUBLICIDAD = "baners";
    /**
     * Each image base address ends in a slash, so a file name can be appended to it directly.
     */
    public static final String STRING_URL_IMG_FACTURAS = "https://api.example/wms/admin/img/documentos/facturas/";
    public static final String STRING_URL_IMG_PRODUCTOS = "https://api.example/wms/admin/img/productos/";
    public static final String STRING_URL_IMG_SUCURSALES = "https://api.example/wms/admin/img/publicidad/";
    public static final String STRING_URL_IMG_CHAT = "https://api.example/wms/admin/img/chat/";
    public static final String EMPRESA_NIT = "13";


    public static final String RALTEDEX_EMPRESA_NIT_APP = "RALTEDEX_EMPRESA_NIT_APP";
    public static final String KEY_IDIOMA = "key_idioma";
    /**
     * compararVersiones splits versions on dots and parses each part as an int, so this value must
     * stay dot-separated whole numbers. Any other form makes parseInt throw.
     */
    public static final String APP_VERCION = "0.3.3";

    //Infor recibido
    public static final String RECIBIDO_ROL = "profile";
    /**
     * These are field names expected in user data received from the server. The login handling in
     * conexion reads its own literal keys ("idConductor", "nombre", "documento", "correo") rather
     * than these.
     */
    public static final String RECIBIDO_USUARIO = "user";
    public static final String RECIBIDO_USUARIO_ID = "id";
    public static final String RECIBIDO_TELEFONO = "user";
    public static final String RECIBIDO_ESTADO = "status";
    public static final String RECIBIDO_CORREO = "email";
    public static final String RECIBIDO_NOMBRES = "name";
    public static final String RECIBIDO_APELLIDOS = "last_name";
    public static final String RECIBIDO_DOCUMENTO = "con_documento";
    public static final String RECIBIDO_FOTO_PERFIL = "photo";


    //Paramétros
    public static final String ACCION_VERSION_ADBapp = "ADBapp";
    /**
     * ACCION_* values name server actions and PARAMETRO_* values name form fields. Of these,
     * conexion parses the reply only for ACCION_INICIAR_SESION and ACCION_addPedido; for any other
     * action it keeps the raw body in rest and nothing else.
     */
    public static final String ACCION = "rest";
    public static final String ACCION_REGISTRO_USUARIO = "add_user";
    public static final String PARAMETRO_TOKEN = "token";
    public static final String PARAMETRO_USUARIO = "usr";
    public static final String PARAMETRO_PASS = "pass";
    public static final String ACCION_INICIAR_SESION = "login";
    public static final String PARAMETRO_NAME = "name";
    public static final String PARAMETRO_DIR = "address";
    public static final String ACCION_EDITAR_FOTO_PERFIL = "editar_foto_usuario";
    public static final String ACCION_TRAER_SUCURSALES_SPINER = "getSucursalesSpiners";
    public static final String ACCION_TRAER_SUCURSALES = "getSucursales";
    public static final String ACCION_TRAER_PRODUCTOS = "getProductos";
    public static final String ACCION_TRAER_CHATS = "getConversaciones";
    public static final String ACCION_GET_PEDIDOS_X_USUARIOS = "getPedidosXUsuario";
    public static final String ACCION_GET_PEDIDOS_X_SUCURSAL = "getPedidosXSucursales";
    public static final String ACCION_CANCELAR_PEDIDOS_X_SUCURSAL = "cancelarPedidoSucursal";
    public static final String ACCION_CANCELAR_PRODUCTO_X_SUCURSAL = "updatePedido";
    public static final String ACCION_GET_PEDIDOS_CHAT_X_SUCURSAL = "getPedidosAndChatsXSucursales";
    public static final String ACCION_CANCELAR_PEDIDOS_X_USUARIOS = "cancelarPedido";
    public static final String ACCION_addPedido = "addPedido";
    public static final String ACCION_GET_CONTADOR_PEDIDOS_X_USUARIOS = "getCountPedidosUsuario";
    public static final String ACCION_CALIFICAR_SERVICIO = "calificar_tramite";
    public static final String ACCION_GET_PEDIDOS_X_CONDUCTOR = "getPedidosXConductor";
    public static final String ACCION_GET_PEDIDOS_X_CONDUCTOR_Activos = "getPedidosXConductorActivos";
    public static final String ACCION_TRAER_CONDUCTORES = "getConductores";

    public static final String ACCION_GET_CONVERSACION_CHAT = "getConversacion";;
    public static final String ACCION_ENVIO_CONVERSACION_CHAT = "addMensajeChat";;

    //Serivicios Conductores
    public static final String ACCION_SESION_AUTORIZATION = "conductor/datosErroneos";
    /**
     * Values containing a slash, such as conductor/agregar, read as resource paths, while the rest
     * are bare names like the actions above.
     */
    public static final String registerUserDriver = "conductor/agregar";
    public static final String getAllCarColors = "color_vehiculo";
    public static final String getAllCarTypes = "tipo_vehiculo";
    public static final String getAllCarBrands = "marca_vehiculo";
    public static final String registerOwnerByDriver = "propietario/agregar";
    public static final String getCategory = "categoria";
    public static final String getTypeServiceByCategory = "sub_categoria";
    public static final String dimension_vehiculo = "dimension_vehiculo";
    public static final String registerCarData = "vehiculo/agregar";
    public static final String addDataService = "addService";
    public static final String postCambiarEstadoService = "servicio/cambiar_estado";
    public static final String getAllServices = "getAllServices";
    public static final String ACCION_ASIGNAR_CONDUCTORES = "addConductorOnService";
    public static final String updateServiceDomiciliariosFin = "updateServiceFin";
    public static final String updateSate = "updateEstadoCondutor";
    public static final String serviceId = "serviceId";

    public static final String getAllServicesDomiciliarios = "getAllServicesDomiciliarios";
    public static final String getDataService = "servicio/ver_datos";
    public static final String postAceptService = "servicio/aceptar";
    public static final String getHistorialService = "servicio/historial";

}
