/*
 * Shows the orders the backend returns for the current user as conductor, with a monthly summary
 * and a detail popup. onCreate applies the stored brand colour, wires navigation, sends the order
 * request through conexion, and prepares the number format and month dates. Volley's callback
 * hands the JSON array to inflarPedidos, which builds one card per run of consecutive rows sharing
 * an order number and adds to the count and total fields. Each card's click handler rebuilds the
 * popup from the same array, merging consecutive rows of one product. From the popup the user can
 * open the in-service screen or confirm a cancellation, which is sent back through conexion.
 */
package com.raltedex.arctrasnporte;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.raltedex.Utilidades.Constantes;
import com.raltedex.Utilidades.HTTPConexionHelper;
import com.raltedex.Utilidades.UserDTO;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainHitorialSeriviciosCondutores extends AppCompatActivity {

    /**
     * Read from the starting intent under "user_key". Its getUsuario() value goes into the order
     * query and the cancel request, and the object itself is passed on to the settings and
     * in-service screens.
     */
    public UserDTO user  = null;

    TextView cantidadServicios;
    TextView valorTrodamientos;
    TextView corteuno;
    TextView cortedos;

    String idusuarioUno = "";
    String nombreusuarioUno = "";
    String tablaUsuarioUno = "";
    String idusuarioDos = "";
    String tablaUsuarioDos = "";
    TextView nombreSucursal = null;
    TextView valortotalpedido = null;
    TextView tipodepago = null;
    TextView nombreCliente = null;
    TextView telefonoCliente = null;
    TextView txtTituloDetalle = null;
    TextView direccionpedido = null;
    ImageView imgefectivo = null;
    ImageView imgnequi = null;
    ImageView imgdaviplata = null;
    ImageView roketDetallePedido = null;
    ImageView imageView14 = null;
    /**
     * Refers to the activity itself. The inflater, colour lookups, Glide and the cancel dialog all
     * use it.
     */
    Context context = this;
    TextView cancelarservicio = null;
    TextView continueservice = null;
    LinearLayout layout_inflate_pedidos = null;
    LinearLayout detallePedidoInflater = null;
    LinearLayout chatsbacios = null;
    LinearLayout setinggs = null;
    LinearLayout home_ = null;
    RelativeLayout detallePedidoPopup = null;

    SharedPreferences configApp = null;
    /**
     * Brand colour parsed once in onCreate. It is reused to tint the header, footer, buttons,
     * cards and popup header, so every tint needs the earlier parse to have succeeded.
     */
    int APP_COLOR_HEADER = 0;

    /**
     * Point at the quantity and value texts of the detail line opened most recently in the popup,
     * so later rows of the same product can be added into that line. Both are reset to null at the
     * start of each popup rebuild.
     */
    TextView indicadorCantidad;
    TextView indicadorValor;
    LayoutInflater mInflater;
    NumberFormat numberFormat;

    Calendar calendar;
    /**
     * First and last day of the current month, formatted once in onCreate and copied into the
     * summary by inflarPedidos.
     */
    String primerCorte = "";
    String segundoCorte = "";

    ImageView imgservice = null;
    /**
     * Running count of cards and sum of valorRodamiento across all cards. Nothing in inflarPedidos
     * sets them back to zero, so every call on the same instance adds to the values left by the
     * previous call.
     */
    Integer cant_service = 0;
    Integer Total_services = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_hitorial_serivicios_condutores);

        // The launching intent must carry a UserDTO under "user_key", because the order request
        // below calls user.getUsuario().
        user   = getIntent().getParcelableExtra("user_key");

        //SETEO DE COLOR PRINCIPAL DE LA APP
        configApp = getSharedPreferences("configApp", Context.MODE_PRIVATE);
        // The stored "header-control-color" must be text that Color.parseColor accepts, such as
        // "#RRGGBB". parseColor throws IllegalArgumentException on text it does not recognise, so
        // a missing or malformed value stops onCreate at this line.
        APP_COLOR_HEADER  =  Color.parseColor(configApp.getString("header-control-color",""));
        LinearLayout headerLayout = findViewById(R.id.headerLayout);
        headerLayout.setBackgroundColor(APP_COLOR_HEADER);
        LinearLayout footerMenu = findViewById(R.id.footerMenu);
        footerMenu.setBackgroundColor(APP_COLOR_HEADER);


        //CREO EL FONDO DEL BOTON CONTINUAR SERVICIO.
        GradientDrawable gradientDrawableBtn = new GradientDrawable();
        gradientDrawableBtn.setShape(GradientDrawable.RECTANGLE);
        gradientDrawableBtn.setCornerRadius(15.0f);
        gradientDrawableBtn.setColor(APP_COLOR_HEADER);
        cancelarservicio                      = findViewById(R.id.cancelarservicio);
        continueservice                      = findViewById(R.id.continueservice);
        continueservice.setBackground(gradientDrawableBtn);




        nombreSucursal                     = findViewById(R.id.nombreSucursal);
        chatsbacios                        = findViewById(R.id.chatsbacios);
        mInflater                         = LayoutInflater.from(context);
        layout_inflate_pedidos             = findViewById(R.id.layout_inflate_pedidos);
        detallePedidoInflater              = findViewById(R.id.detallePedidosInflater);
        detallePedidoPopup                 = findViewById(R.id.detallePedidoPopup);
        valortotalpedido                   = findViewById(R.id.valortotalpedido);
        tipodepago                         = findViewById(R.id.tipodepago);
        nombreCliente                      = findViewById(R.id.nombreCliente);
        telefonoCliente                    = findViewById(R.id.telefonoCliente);
        txtTituloDetalle                   = findViewById(R.id.txtTituloDetalle);
        direccionpedido                    = findViewById(R.id.direccionpedido);
        imgefectivo                        = findViewById(R.id.imgefectivo);
        imgnequi                           = findViewById(R.id.imgnequi);
        imgdaviplata                       = findViewById(R.id.imgdaviplata);
        roketDetallePedido                 = findViewById(R.id.roketDetallePedido);
        imageView14                        = findViewById(R.id.imageView14);

        setinggs = findViewById(R.id.setinggs);
        home_ = findViewById(R.id.home_);
        home_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to whatever activity is below it in the back
                // stack.
                finish();
            }
        });
        setinggs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen receives the same user under the same key this screen was
                // started with.
                Intent intent = new Intent(getApplicationContext(), MainSetings.class);
                intent.putExtra("user_key", user);
                startActivity(intent);
            }
        });


        cantidadServicios                        = findViewById(R.id.cantidadServicios);
        valorTrodamientos                        = findViewById(R.id.valorTrodamientos);
        corteuno                                 = findViewById(R.id.corteuno);
        cortedos                                 = findViewById(R.id.cortedos);
        imgservice                              = findViewById(R.id.imgservice);




        // The request is queued here, before numberFormat and the month dates are set further
        // down. Volley delivers the response on the main thread, which is still busy running
        // onCreate, so inflarPedidos cannot run before those fields exist.
        try {
            /*PREPARANDO POST DE PEDIDOS DEL CONDUCTOR*/
            Map<String, String> params = new Hashtable<String, String>();
            // "rest" selects the backend action. The cancel request uses the same key set, with
            // "cancelarPedido" as the action.
            params.put("rest","getPedidosXConductor");
            params.put("RALTEDEX_EMPRESA_NIT_APP", Constantes.EMPRESA_NIT);
            params.put("idConductor", user.getUsuario());
            System.out.println("PARAMETROS DE POST ACCION_GET_PEDIDOS_X_USUARIOS ::: " + params);
            conexion("getPedidosXConductor",params);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        //PREPAR EL FORMATO DE SEPARADOR DE MIL .
        numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(true);


        /*CALCULAR PRIMER DIA Y ULTIMO DIA DEL MES ACTUAL*/
        calendar = Calendar.getInstance();
        SimpleDateFormat formatoFecha = new SimpleDateFormat("dd MMMM yyyy");

        // Primer día del mes actual
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        primerCorte += formatoFecha.format(calendar.getTime());

        // Último día del mes actual
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        segundoCorte += formatoFecha.format(calendar.getTime());

        // The first back press hides an open detail popup, and only a back press with the popup
        // hidden closes the screen. Registering with this activity as owner ties the callback to
        // the activity's lifecycle.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                if (detallePedidoPopup.getVisibility() == View.VISIBLE) {
                    detallePedidoPopup.setVisibility(View.GONE);
                }else{
                    finish();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);


    }


    /*WEB SERVICE*/
    public String conexion(String accion, Map<String, String> queryParameters)  throws UnsupportedEncodingException {
        /*CREO CONEXION PARA IR A TRAER DATOS AL WS*/
        RequestQueue queue = HTTPConexionHelper.colaDePeticiones(getApplicationContext());
        // Sends queryParameters as a form-encoded POST to the fixed backend endpoint. It returns
        // before any answer arrives, and the listeners below handle the result later, using accion
        // to choose what to do. Only "getPedidosXConductor" updates the screen. A "cancelarPedido"
        // response is ignored, so the order list is not reloaded after a cancellation.
        String URL= "https://backend.example/wms/rest/servicio.rest.php";
        System.out.println("push --------- : " + URL);
        StringRequest stringRequest= new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                System.out.println("respuestaVolley: ACCION_GET_PEDIDOS_X_SUCURSAL ::: " + response);

                // accion is the parameter captured from the enclosing call. An action with no
                // matching case falls through with its response only logged.
                switch (accion){
                    case "getPedidosXConductor":

                        inflarPedidos(response);
                        break;
                    case "cancelarPedido":
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure logs the status body when the server sent one, decoded as UTF-8, and
                // then shows the same toast whatever the action was. The order list stays as it
                // was.
                System.out.println("ESTE ES EL ERROR :::  " + error);
                // handle the error
                if(error.networkResponse != null && error.networkResponse.data!=null) {
                    try {
                        String body = new String(error.networkResponse.data,"UTF-8");
                        System.out.println("ESTE ES EL ERROR 2 ::: " + body);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                Toast.makeText(getApplicationContext(), "No se pudo realizar la solicitud", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Accept", "application/json");
                return params;
            }
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                // Volley form-encodes this map into the POST body. The caller's map is used as
                // given, without a copy.
                return queryParameters;
            }
        };
        queue.add(stringRequest);
        // Always null. Callers ignore the return value and rely on the listeners above.
        return  null;
    }

    /**
     * Expects a JSON array of order rows, where rows of one order carry the same ordernumber and,
     * for the popup, consecutive rows of one product carry the same idProducto. It builds the card
     * list and the summary and attaches each card's popup handler.
     */
    public void inflarPedidos(String response){

        try {
            // Parsing happens before the list is cleared, so a body that is not a JSON array
            // throws here, jumps to the final catch, and leaves the cards from an earlier call
            // untouched.
            JSONArray respuestaJSON = new JSONArray(response);

            /*REINICIO LA LISTA DE PEDIDOS*/
            layout_inflate_pedidos.removeAllViewsInLayout();

            //SI NO HAY PEDIDOS MUESTRO EL AVISO DE LISTA VACIA.
            if(respuestaJSON.length() > 0){
                // The empty-list notice shows only when the array has no elements.
                chatsbacios.setVisibility(View.GONE);
            }else{
                chatsbacios.setVisibility(View.VISIBLE);
            }
            /*RECORRO LOS ITEMS, UNA TARJETA POR NUMERO DE ORDEN*/

            System.out.println("ESTOS SON LOS RESULTADOS DE array cliente DE SALA CHATS -- ::: " + respuestaJSON);
            // Only consecutive rows are collapsed. For example, order numbers A, A, B, A produce
            // three cards (A, B, A), because the comparison is with the previous row only.
            String ordernumberAnt = "";
            for(int i = 0; i < respuestaJSON.length(); i++){
                // Each element is turned back into text and parsed again, so obj is a separate
                // object that the click handler below can capture.
                final JSONObject obj =  new JSONObject(respuestaJSON.get(i).toString());
                if(!obj.get("ordernumber").toString().equals(ordernumberAnt)) {

                    ordernumberAnt = obj.get("ordernumber").toString();

                    // INFLAMOS LA VISTA CON UN LINEARLAYOUT
                    final View view = mInflater.inflate(R.layout.item_pedido_conductor, layout_inflate_pedidos, false);

                    LinearLayout contenedorSalaPedidos = view.findViewById(R.id.contenedorSalaPedidos);

                    //numero de orden
                    TextView numeroOrden = view.findViewById(R.id.numeroOrden);
                    //nombre del cliente

                    TextView textoTrabajoActivo = view.findViewById(R.id.textoNombrechat);

                    //estado del pedido
                    TextView nombreTrabajo = view.findViewById(R.id.nombreTrabajo);
                    //valor del rodamiento
                    TextView numsinleer = view.findViewById(R.id.numsinleer);
                    //TEXTO CON COLOR DE MARCA
                    TextView textTitleCAntidadProducto = view.findViewById(R.id.textTitleCAntidadProducto);
                    //FONDO CON COLOR DE MARCA
                    LinearLayout sinleeramarillo = view.findViewById(R.id.sinleeramarillo);
                    //ICONO DE ESTADO
                    ImageView roketPerdido                          = view.findViewById(R.id.roketPerdido);
                    //DATOS DE ORIGEN DE LA CARRERA
                    TextView origentext                             = view.findViewById(R.id.origentext);
                    //DATOS DE DESTINO DE LA CARRERA
                    TextView destinotext                             = view.findViewById(R.id.destinotext);
                    TextView textofecha                             = view.findViewById(R.id.textofecha);

                    //inflo ahora todos los datos del pedido en los campos correctos


                    numeroOrden.setText( "N° Orden: [" + obj.get("ordernumber") + "]");
                    textoTrabajoActivo.setText(""+obj.get("nombrecliente"));
                    numsinleer.setText("$"+ obj.get("valorRodamiento"));


                    // Only the first row of each order group is counted. valorRodamiento must be
                    // plain integer text, because parseInt throws NumberFormatException, which the
                    // JSONException handler does not catch. For example, groups with values 8000
                    // and 12000 leave Total_services at 20000.
                    Total_services = Total_services + Integer.parseInt(obj.get("valorRodamiento").toString());
                    textofecha.setText(""+obj.get("fecha"));
                    origentext.setText(""+obj.get("origen"));
                    destinotext.setText(""+obj.get("destino"));

                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setCornerRadius(55.0f);
                    gradientDrawable.setColor(APP_COLOR_HEADER);
                    sinleeramarillo.setBackground(gradientDrawable);
                    textTitleCAntidadProducto.setTextColor(APP_COLOR_HEADER);

                    ///1 PENDIENTE, 2 ASIGNADO, 3 ENTREGADO, 4 CANCELADO
                    if (obj.get("estado").equals("1") && obj.get("idConductor").equals("0")) {
                        nombreTrabajo.setText("Estado pedido: [Pendiente]");
                        nombreTrabajo.setTextColor(APP_COLOR_HEADER);
                        roketPerdido.setColorFilter(APP_COLOR_HEADER, PorterDuff.Mode.SRC_IN);
                    }else if (obj.get("estado").equals("2") && !obj.get("idConductor").equals("0")) {
                        nombreTrabajo.setText("Estado pedido: [Asignado]");
                        nombreTrabajo.setTextColor(context.getColor(R.color.orangebase));
                        roketPerdido.setColorFilter(context.getColor(R.color.orangebase), PorterDuff.Mode.SRC_IN);
                    }else if (obj.get("estado").equals("3")) {
                        nombreTrabajo.setText("Estado pedido: [Entregado]");
                        nombreTrabajo.setTextColor(context.getColor(R.color.greenDarkbase));
                        roketPerdido.setColorFilter(context.getColor(R.color.greenDarkbase), PorterDuff.Mode.SRC_IN);
                    }else if (obj.get("estado").equals("4")) {
                        nombreTrabajo.setText("Estado pedido: [Cancelado]");
                        nombreTrabajo.setTextColor(context.getColor(R.color.redbase));
                        roketPerdido.setColorFilter(context.getColor(R.color.redbase), PorterDuff.Mode.SRC_IN);
                    }




                    // Captures this card's first row and the whole response array. Every click
                    // rebuilds the popup from them, so opening another card replaces the detail
                    // lines.
                    contenedorSalaPedidos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            //RE INFLAR
                            if(detallePedidoPopup.getVisibility() == View.GONE) {
                                //ABRO EL POPUP DE DETALLE
                                detallePedidoPopup.setVisibility(View.VISIBLE);
                            }

                            // Clears the lines of the previously opened order before new ones are
                            // added.
                            detallePedidoInflater.removeAllViewsInLayout();
                            JSONArray jsonArray = new JSONArray();
                            String idProductoAnt = "";

                             // Cleared so the merge branch can never add into lines left over from
                             // another order.
                             indicadorCantidad = null;
                             indicadorValor = null;



                            //VALIDO SI ES EL ID DEL PEDIDO PARA TOMAR EL MISMO ITEM.
                            for(int o = 0; o < respuestaJSON.length(); o++){
                                // Scans the whole array, not just this card's run, so rows of the
                                // same order that are not adjacent still appear in the popup. A
                                // row that throws JSONException is skipped, and the scan goes on.
                                try {
                                    JSONObject obj_item_pedido =  new JSONObject(respuestaJSON.get(o).toString());
                                    // Compares the row's ordernumber text with the clicked row's
                                    // raw value. This matches only when that value is a JSON
                                    // string. A numeric ordernumber would leave the popup empty.
                                    if(obj_item_pedido.get("ordernumber").toString().equals(obj.get("ordernumber"))  ) {


                                        /*PROCESO PARA MOSTRAR EL DETALLE DEL PEDIDO, SEPARAMOS Y VALIDAMOS POR ID DE PRODUCTO*/
                                        // INFLAMOS LA VISTA CON UN LINEARLAYOUT
                                        final View view_detalle_pedido = mInflater.inflate(R.layout.item_detalle_pedido, detallePedidoInflater, false);

                                        //si el idproducto es diferente a la repeticion hagas lo siguiente.
                                        if(!obj_item_pedido.get("idProducto").toString().equals(idProductoAnt)){

                                            //soyo reemplazo el anterior con el nuevo
                                            idProductoAnt = obj_item_pedido.get("idProducto").toString();

                                            // Reached when this row's idProducto differs from the
                                            // previous matching row. It opens a new detail line
                                            // with quantity 1 and the row's valorItem. Matching
                                            // rows with the same idProducto that follow directly
                                            // take the else branch and are added into this line.
                                            LinearLayout contenedorSalaPedidos = view_detalle_pedido.findViewById(R.id.contenedorSalaPedidos);

                                            //numero de orden
                                            TextView numeroOrden = view_detalle_pedido.findViewById(R.id.numeroOrden);

                                            //tipo de ramo
                                            TextView textoTrabajoActivo = view_detalle_pedido.findViewById(R.id.textoNombrechat);

                                            //valor del producto
                                            TextView valorProductoDetalle = view_detalle_pedido.findViewById(R.id.valorProductoDetalle);
                                            //cantidad del producto
                                            TextView numsinleer = view_detalle_pedido.findViewById(R.id.numsinleer);


                                            //titulo del valor de cada producto
                                            TextView titulovalordEtallePedido = view_detalle_pedido.findViewById(R.id.titulovalordEtallePedido);
                                            //TEXTO CON COLOR DE MARCA
                                            TextView textTitleCAntidadProducto = view_detalle_pedido.findViewById(R.id.textTitleCantidad);
                                            //FONDO CON COLOR DE MARCA
                                            LinearLayout sinleeramarillo = view_detalle_pedido.findViewById(R.id.sinleeramarillo);

                                            CircleImageView fotoProfesor                                 = view_detalle_pedido.findViewById(R.id.fotoProfesor);
                                            ImageView imgthrahsDetalle = view_detalle_pedido.findViewById(R.id.imgthrahsDetalle);

                                            //inflo ahora todos los datos del item en los campos correctos
                                            numeroOrden.setText("N° Orden: [" + obj_item_pedido.get("ordernumber") +"]");
                                            textoTrabajoActivo.setText("[" + obj_item_pedido.get("tiporamo") + "]");
                                            // The value is written as "[$" + valorItem + "]". The
                                            // merge branch strips exactly these markers before
                                            // parsing, so both places must keep the same format.
                                            valorProductoDetalle.setText("[$" + obj_item_pedido.get("valorItem") + "]");
                                            // The quantity starts at the text "1". The merge
                                            // branch parses it back and adds one for each further
                                            // row of the product.
                                            numsinleer.setText("1");
                                            //TEXT CANTIADA DE ITEM
                                            indicadorCantidad = numsinleer;
                                            //TEXT VALOR DE ITEM
                                            indicadorValor = valorProductoDetalle;
                                            // Hides the trash icon on every line.
                                            imgthrahsDetalle.setVisibility(View.GONE);

                                            //PINTAMOS EL ENCABEZADO DEL DETALLE CON COLOR DE MARCA.
                                            txtTituloDetalle.setTextColor(APP_COLOR_HEADER);
                                            // Tints the popup header in the brand colour. This is
                                            // repeated for each new product line and has the same
                                            // effect every time.
                                            roketDetallePedido.setColorFilter(APP_COLOR_HEADER, PorterDuff.Mode.SRC_IN);
                                            imageView14.setColorFilter(APP_COLOR_HEADER, PorterDuff.Mode.SRC_IN);
                                            GradientDrawable gradientDrawableBtn = new GradientDrawable();
                                            gradientDrawableBtn.setShape(GradientDrawable.RECTANGLE);
                                            gradientDrawableBtn.setCornerRadius(15.0f);
                                            gradientDrawableBtn.setColor(APP_COLOR_HEADER);



                                            //PINTAMOS LOS CAMPOS DE LOS VALORES Y CANTIDADES.
                                            valorProductoDetalle.setTextColor(APP_COLOR_HEADER);
                                            titulovalordEtallePedido.setTextColor(APP_COLOR_HEADER);
                                            textTitleCAntidadProducto.setTextColor(APP_COLOR_HEADER);
                                            GradientDrawable gradientDrawable = new GradientDrawable();
                                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                            gradientDrawable.setCornerRadius(55.0f);
                                            gradientDrawable.setColor(APP_COLOR_HEADER);
                                            sinleeramarillo.setBackground(gradientDrawable);


                                            //ARMO EL JSON DEL ITEM.
                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("ordernumber", obj_item_pedido.get("ordernumber"));
                                                jsonObject.put("producto", obj_item_pedido.get("tiporamo"));
                                                jsonObject.put("nombrecliente", obj_item_pedido.get("nombrecliente"));
                                                jsonObject.put("telefono", obj_item_pedido.get("telefono"));
                                                jsonObject.put("location_origin", obj_item_pedido.get("location_origin"));
                                                jsonObject.put("location_destin", obj_item_pedido.get("location_destin"));
                                                jsonObject.put("ValorTotalPedido", obj_item_pedido.get("ValorTotalPedido"));
                                                jsonArray.put(jsonObject);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }


                                            // Button visibility follows the same state mapping as
                                            // the card. Pending shows both buttons, assigned shows
                                            // only continue, and delivered or cancelled hides
                                            // both. Any other combination leaves the buttons as
                                            // the previously opened order left them.
                                            if(obj.get("estado").equals("1") && obj.get("idConductor").equals("0")){
                                                cancelarservicio.setVisibility(View.VISIBLE);
                                                continueservice.setVisibility(View.VISIBLE);
                                            }
                                            else if(obj.get("estado").equals("2") && !obj.get("idConductor").equals("0")){
                                                continueservice.setVisibility(View.VISIBLE);
                                                cancelarservicio.setVisibility(View.GONE);
                                            }else if(obj.get("estado").equals("3") ||
                                                    obj.get("estado").equals("4")){
                                                continueservice.setVisibility(View.GONE);
                                                cancelarservicio.setVisibility(View.GONE);
                                            }


                                            // The listeners are replaced for each new product
                                            // line, so after the scan they hold the row of the
                                            // last new line. All matched rows share the
                                            // ordernumber, but the in-service screen receives that
                                            // last row in full.
                                            continueservice.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        // Builds the intent from the row and the user. A
                                                        // JSONException from that call is rethrown
                                                        // unchecked.
                                                        startActivity(MainInService.intentPedido(getApplicationContext(), obj_item_pedido, user));
                                                    } catch (JSONException e) {
                                                        throw new RuntimeException(e);
                                                    }
                                                }
                                            });
                                            cancelarservicio.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    //CONFIRMO LA CANCELACION DEL PEDIDO.
                                                    AlertDialog.Builder alerta = new AlertDialog.Builder(context);

                                                    try {
                                                        // The message includes the order number so the user
                                                        // can confirm which order is being cancelled.
                                                        alerta.setTitle("Cancelar pedido?").setMessage("Si usas el botón Aceptar, cancelaras el pedido con N. de orden ["+obj_item_pedido.get("ordernumber").toString()+"]");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }


                                                    // Confirming sends a "cancelarPedido" POST with the
                                                    // user's getUsuario() value as idCliente and the
                                                    // row's ordernumber. The response is ignored in
                                                    // conexion, and a failure shows the generic toast.
                                                    alerta.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                    /*POST DE CANCELACION DEL PEDIDO*/
                                                            try {
                                                                Map<String, String> params = new Hashtable<String, String>();
                                                                params.put("rest","cancelarPedido");
                                                                params.put("RALTEDEX_EMPRESA_NIT_APP", Constantes.EMPRESA_NIT);
                                                                params.put("idCliente", user.getUsuario());
                                                                params.put("ordernumber", obj_item_pedido.get("ordernumber").toString());
                                                                System.out.println("PARAMETROS DE POST ACCION_CANCELAR_PEDIDOS_X_USUARIOS ::: " + params);
                                                                conexion("cancelarPedido",params);
                                                            } catch (UnsupportedEncodingException e) {
                                                                e.printStackTrace();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }



                                                        }
                                                    });
                                                    // Cancel does nothing beyond the dialog's own
                                                    // dismissal.
                                                    alerta.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                        }
                                                    });

                                                    alerta.create().show();




                                                }
                                            });

                                            // The popup summary is overwritten by each new product
                                            // line, so the last one wins. The rows of one order
                                            // are expected to carry the same total, payment type,
                                            // customer and destination.
                                            valortotalpedido.setText("$" + obj_item_pedido.get("ValorTotalPedido"));
                                            tipodepago.setText("" + obj_item_pedido.get("tipoPago"));
                                            nombreCliente.setText("" + obj_item_pedido.get("nombrecliente"));
                                            telefonoCliente.setText("" + obj_item_pedido.get("telefono"));
                                            direccionpedido.setText("" + obj_item_pedido.get("destino"));


                                            // Glide loads the invoice image asynchronously from a
                                            // fixed base path followed by the row's imgfactura
                                            // value. Each new line may start a new load into the
                                            // same view.
                                            Glide.with(context).load("https://backend.example/wms/admin/img/documentos/facturas/"+obj_item_pedido.get("imgfactura")).into(imgservice);
                                            System.out.println("imagen  de factura ::: " + "https://backend.example/wms/admin/img/documentos/facturas/"+obj_item_pedido.get("imgfactura"));
                                            // Exactly one payment icon is shown for each of the
                                            // three payment-type strings handled here. Any other
                                            // tipoPago value leaves the icons as the previously
                                            // opened order set them.
                                            if (obj_item_pedido.get("tipoPago").equals("Efectivo")) {
                                                imgefectivo.setVisibility(View.VISIBLE);
                                                imgnequi.setVisibility(View.GONE);
                                                imgdaviplata.setVisibility(View.GONE);
                                            } else if (obj_item_pedido.get("tipoPago").equals("Nequi")) {
                                                imgnequi.setVisibility(View.VISIBLE);
                                                imgefectivo.setVisibility(View.GONE);
                                                imgdaviplata.setVisibility(View.GONE);
                                            } else if (obj_item_pedido.get("tipoPago").equals("Daviplata")) {
                                                imgdaviplata.setVisibility(View.VISIBLE);
                                                imgnequi.setVisibility(View.GONE);
                                                imgefectivo.setVisibility(View.GONE);
                                            }
                                            // Only lines for a new product are added. Views
                                            // inflated for merged rows are never attached.
                                            detallePedidoInflater.addView(view_detalle_pedido);
                                        }else {


                                            // Here indicadorCantidad points at the line opened
                                            // earlier in this rebuild, so the first matching row
                                            // must open a line. For example, two consecutive rows
                                            // for product P at 5000 each end with quantity "2" and
                                            // value "[$10000]".
                                            int CantidadProducto = Integer.parseInt(indicadorCantidad.getText().toString()) + 1;
                                            indicadorCantidad.setText("" + CantidadProducto);


                                            // Strips the "[$" and "]" markers, then parses the
                                            // number. valorItem must be integer text here as well.
                                            int ValorProducto = Integer.parseInt(indicadorValor.getText().toString().replace("[$", "").replace("]", "")) + Integer.parseInt(obj_item_pedido.get("valorItem").toString());
                                            indicadorValor.setText("[$" + ValorProducto + "]");
                                        }
                                    }

                                } catch (JSONException e) {
                                    // A bad row is only logged, and the scan continues with the
                                    // next row.
                                    e.printStackTrace();
                                }
                            }



                        }
                    });



                    //CUENTO EL SERVICIO
                    cant_service += 1;
                    // Counts the card and adds it to the list, so cant_service follows the number
                    // of cards built.
                    layout_inflate_pedidos.addView(view);

                }
                // Runs inside the row loop, so the summary is rewritten after every row and the
                // last pass sets its final text. With an empty array the loop never runs, and the
                // summary keeps its previous text.
                cantidadServicios.setText("["+cant_service+"]");
                
                // Forces a dot as the thousands separator. For example, with comma grouping,
                // 1234567 becomes "1,234,567" and is shown as "$1.234.567". Locales that already
                // group with dots go through the else branch unchanged.
                if(numberFormat.format(Total_services).contains(",")){
                    valorTrodamientos.setText("$"+numberFormat.format(Total_services).replace(",","."));
                }else {
                    valorTrodamientos.setText("$" + numberFormat.format(Total_services));
                }
                // Shows the month range computed in onCreate next to the totals.
                corteuno.setText("" + primerCorte);
                cortedos.setText("" + segundoCorte);

            }




        } catch (JSONException e) {
            // A missing key or bad JSON anywhere in the card loop stops the rest of the rows from
            // being shown. The error is only logged, and no toast appears.
            e.printStackTrace();
        }

    }


}
