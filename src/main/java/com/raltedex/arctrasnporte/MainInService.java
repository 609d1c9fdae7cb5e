/*
 * Shows one order's route on a map for the user passed in as "user_key", and keeps a list of that
 * user's active orders up to date. onCreate reads the origin and destination coordinates and the
 * optional order details from the launching Intent, fills the header and cards, and picks the
 * controls by the user's type. When the map is ready, onMapReady places the markers, draws the
 * route from a directions request, and starts location updates that follow the device with the
 * camera. A CountDownTimer polls every five seconds through conexion, and inflarPedidos rebuilds
 * the order cards from the reply. Each card reopens this screen through intentPedido, and the
 * lifecycle callbacks cancel or restart the timer.
 */
package com.raltedex.arctrasnporte;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.raltedex.Utilidades.Constantes;
import com.raltedex.Utilidades.HTTPConexionHelper;
import com.raltedex.Utilidades.UserDTO;
import com.raltedex.retrofit.DecodePoints;
import com.raltedex.retrofit.GoogleApiProvider;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity registers itself as the OnMapReadyCallback, so getMapAsync(this) in onCreate leads
 * to onMapReady. Its fields hold the Intent extras as strings, the views looked up once in
 * onCreate, and the state that the map, location, timer and network callbacks share.
 */
public class MainInService extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Built in onCreate from the four coordinate strings. onMapReady uses them for the markers and
     * the first camera target, and drawRoute sends them as the directions endpoints.
     */
    private LatLng mOriginLatLng;
    private LatLng mDestinoLatLng;
    /**
     * Stays null until onMapReady. drawRoute, animarCamara and the Glide marker callback all touch
     * it, and each of them is reached only from onMapReady or from listeners that it starts.
     */
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    /**
     * These raw extras go through Double.parseDouble in onCreate. Each one must be present and
     * numeric, or onCreate throws before the screen appears.
     */
    private String mOriginLat;
    private String mOriginLng;
    private String mDestinoLa;
    private String mDestinoLng;
    /**
     * These defaults are replaced by Intent extras only when the launching Intent has an
     * "ordernumber" extra.
     */
    String nombrecliente = "";
    String telefonoCliente = "";
    String idCliente = "";
    String destination_mdirecction = "";
    String nombreSucursal = "";
    String url_icono = "";
    TextView nombreClienteService = null;
    TextView valorPedidoServicio = null;
    TextView calificarservicio = null;
    ImageView sta1 = null;
    ImageView sta2 = null;
    ImageView sta3 = null;
    ImageView sta4 = null;
    ImageView sta5 = null;
    RelativeLayout Calificacion = null;
    String ordernumber = "";
    String descripcion = "";
    String ValorTotalPedido = "";
    /**
     * Holds the star count chosen with sta1 to sta5, "1" through "5", as a string. It starts at
     * "1".
     */
    String calificacion = "1";
    String userPerfil = "0";
    ConstraintLayout infotrayecto = null;
    Context context;
    AppCompatButton btnContinuarConductor = null;
    public UserDTO user = null;
    CardView cardConductor = null;
    CardView cardDetallepedido = null;

    SharedPreferences configApp = null;
    /**
     * Stays 0 until the ordernumber branch of onCreate parses the stored header color.
     * inflarPedidos paints its badges and titles with it, so without that branch they get color
     * int 0, which is fully transparent.
     */
    int APP_COLOR_HEADER = 0;
    Toolbar toolbar = null;
    LinearLayout headerLayout = null;
    TextView txtOrigi = null;
    TextView txtDestino = null;

    ConstraintLayout marcadorTEll = null;
    /**
     * Written as "lat,lng" with no space by Localizacion, for example "4.61,-74.08". The continue
     * button passes it to MainFinService, and it is still empty if no location fix has arrived
     * yet.
     */
    String coordenadasCondutor = "";
    private GoogleApiProvider googleApiProvider;
    /**
     * Set by drawRoute from the decoded overview polyline of the first route.
     */
    private List<LatLng> mPolylineList;
    private PolylineOptions mPolylineOptions;

    private Sensor sensor;
    private SensorManager sensorManager;
    private TriggerEventListener triggerEventListener;
    LayoutInflater mInflater;
    LinearLayout layout_inflate_pedidos = null;
    RelativeLayout listadeservicios = null;
    LinearLayout btn_servicios_activos = null;
    Intent intentAceptSERVICE = null;

    /**
     * Polls the active orders. onPause cancels it, onResume restarts it, and onDestroy cancels it.
     */
    CountDownTimer timer_Servicios = null;

    /**
     * Set to 1 on the first tick. onResume restarts the timer only after this has happened.
     */
    int IsStarTimer = 0;
    TextView nserviciosAvtivos = null;

    /**
     * inflarPedidos adds each new card's valorRodamiento to this running sum.
     */
    Integer Total_services = 0;
    /**
     * The listener that locationStart registers. onDestroy passes it to removeUpdates when it is
     * not null.
     */
    MainInService.Localizacion Local = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those calls return null.
        setContentView(R.layout.activity_main_in_service);

        // Must be present: the role check and every polling request call methods on it without a
        // null check.
        user = getIntent().getParcelableExtra("user_key");

        calificarservicio = findViewById(R.id.calificarservicio);
        marcadorTEll = findViewById(R.id.marcadorTEll);
        nombreClienteService = findViewById(R.id.nombreClienteService);
        valorPedidoServicio = findViewById(R.id.valorPedidoServicio);
        infotrayecto = findViewById(R.id.infotrayecto);
        Calificacion = findViewById(R.id.Calificacion);
        txtOrigi = findViewById(R.id.txtOrigi);
        txtDestino = findViewById(R.id.txtDestino);
        btnContinuarConductor = findViewById(R.id.btnContinuarConductor);

        sta1 = findViewById(R.id.sta1);
        sta2 = findViewById(R.id.sta2);
        sta3 = findViewById(R.id.sta3);
        sta4 = findViewById(R.id.sta4);
        sta5 = findViewById(R.id.sta5);


        mInflater = LayoutInflater.from(this);
        layout_inflate_pedidos = findViewById(R.id.iflateservicios);
        listadeservicios = findViewById(R.id.listadeservicios);
        btn_servicios_activos = findViewById(R.id.btn_servicios_activos);

        cardConductor = findViewById(R.id.cardConductor);
        cardDetallepedido = findViewById(R.id.cardDetallepedido);


        toolbar = findViewById(R.id.toolbar);
        headerLayout = findViewById(R.id.headerLayout);
        nserviciosAvtivos = findViewById(R.id.nserviciosAvtivos);

        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady. Until then mMap is null.
        mMapFragment.getMapAsync(this);

        // drawRoute uses this provider to request directions between the two LatLngs.
        googleApiProvider = new GoogleApiProvider(MainInService.this);

        mOriginLat = getIntent().getStringExtra("origin_mOriginLat");
        mOriginLng = getIntent().getStringExtra("origin_mOriginLng");
        mDestinoLa = getIntent().getStringExtra("destination_mDestinoLat");
        mDestinoLng = getIntent().getStringExtra("destination_mDestinoLng");
        // The presence of "ordernumber" picks the layout. With it, the order details, a colored
        // header and a dial shortcut are shown. Without it, the plain toolbar is shown and the
        // order fields keep their "" defaults.
        if (getIntent().hasExtra("ordernumber")) {
            nombrecliente = getIntent().getStringExtra("nombrecliente");
            telefonoCliente = getIntent().getStringExtra("telefono");
            idCliente = getIntent().getStringExtra("idCliente");
            destination_mdirecction = getIntent().getStringExtra("destination_mdirecction");
            nombreSucursal = getIntent().getStringExtra("nombreSucursal");
            ordernumber = getIntent().getStringExtra("ordernumber");
            descripcion = getIntent().getStringExtra("descripcion");
            ValorTotalPedido = getIntent().getStringExtra("ValorTotalPedido");
            // With an empty client name, the phone number takes its place above the description.
            if (nombrecliente.equals("")) {
                nombreClienteService.setText(telefonoCliente + "\n\nDescripcion:\n" + descripcion);
            } else {
                nombreClienteService.setText(nombrecliente + "\n\nDescripcion:\n" + descripcion);
            }
            valorPedidoServicio.setText("Valor Pedido: $" + ValorTotalPedido);
            txtOrigi.setText("" + nombreSucursal);
            // Client ids "57" and "58" show the destination address. Any other id shows the phone
            // with a "+57 " prefix, so telefono "123" becomes "+57 123".
            if (idCliente.equals("57") || idCliente.equals("58")) {
                txtDestino.setText(" " + destination_mdirecction);
            } else {
                txtDestino.setText("+57 " + telefonoCliente);
            }

            marcadorTEll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number already filled in and does not
                    // place the call. The resolveActivity check skips startActivity when no app
                    // can handle it, which avoids ActivityNotFoundException.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:+57" + telefonoCliente));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });


            configApp = getSharedPreferences("configApp", Context.MODE_PRIVATE);
            // Color.parseColor throws IllegalArgumentException on the "" default. The
            // "header-control-color" preference must hold a valid color string such as "#RRGGBB"
            // before this screen opens with an order.
            APP_COLOR_HEADER = Color.parseColor(configApp.getString("header-control-color", ""));
            headerLayout.setBackgroundColor(APP_COLOR_HEADER);
            headerLayout.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);

            // The continue button gets a rounded rectangle, radius 15 px, in the header color.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(15);
            gradientDrawable.setColor(APP_COLOR_HEADER);
            btnContinuarConductor.setBackground(gradientDrawable);
        } else {
            headerLayout.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        }

        // Parsing happens here, after both branches, so every launch needs all four coordinate
        // extras, whether or not it carries an order.
        mOriginLatLng = new LatLng(Double.parseDouble(mOriginLat), Double.parseDouble(mOriginLng));
        mDestinoLatLng = new LatLng(Double.parseDouble(mDestinoLa), Double.parseDouble(mDestinoLng));

        // Users with tipo "0" or idioma "CONDUCTOR-DOMICILIARIO" lose the trip info and rating
        // panel and get the continue button. Everyone else keeps the panel and the button stays as
        // the layout defines it.
        if (user.getTipo().equals("0") || user.getIdioma().equals("CONDUCTOR-DOMICILIARIO")) {
            infotrayecto.setVisibility(View.GONE);
            Calificacion.setVisibility(View.GONE);
            btnContinuarConductor.setVisibility(View.VISIBLE);
            btnContinuarConductor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands the user, the latest "lat,lng" fix, the order number and the order
                    // total to MainFinService.
                    Intent intent = new Intent(getApplicationContext(), MainFinService.class);
                    intent.putExtra("user_key", user);
                    intent.putExtra("coordenadasCondutor", coordenadasCondutor);
                    intent.putExtra("ordernumber", ordernumber);
                    intent.putExtra("ValorTotalPedido", ValorTotalPedido);
                    startActivity(intent);
                }
            });

            // Within that role, this idioma value swaps the conductor card for the order detail
            // card.
            if (user.getIdioma().equals("CONDUCTOR-DOMICILIARIO")) {
                cardConductor.setVisibility(View.GONE);
                cardDetallepedido.setVisibility(View.VISIBLE);

            }
        }

        // Shows the order list and sends the same active-orders request the timer sends, so the
        // list fills without waiting for the next tick.
        btn_servicios_activos.setOnClickListener((v) -> {
            listadeservicios.setVisibility(View.VISIBLE);
            try {
                // Hashtable rejects null values, so user.getUsuario() must not be null, or put
                // throws NullPointerException here and in getPedidosActivos.
                Map<String, String> params = new Hashtable<String, String>();
                params.put("rest", "getPedidosXConductorActivos");
                params.put("RALTEDEX_EMPRESA_NIT_APP", Constantes.EMPRESA_NIT);
                params.put("idConductor", user.getUsuario());

                System.out.println("PARAMETROS DE POST ACCION_GET_PEDIDOS_X_USUARIOS ::: " + params);

                conexion("getPedidosXConductorActivos", params);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });

        // Opens MainFinService with only the user. No order or coordinates are passed.
        calificarservicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MainFinService.class);
                intent.putExtra("user_key", user);
                startActivity(intent);
            }
        });

        // Each star handler fills stars 1 to n, greys the rest, and stores n. For example, tapping
        // sta3 fills sta1 to sta3, greys sta4 and sta5, and sets calificacion to "3".
        sta1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sta1.setBackground(getResources().getDrawable(R.drawable.starr));

                sta2.setBackground(getResources().getDrawable(R.drawable.starrgris));
                sta3.setBackground(getResources().getDrawable(R.drawable.starrgris));
                sta4.setBackground(getResources().getDrawable(R.drawable.starrgris));
                sta5.setBackground(getResources().getDrawable(R.drawable.starrgris));
                calificacion = "1";
            }
        });
        sta2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sta1.setBackground(getResources().getDrawable(R.drawable.starr));
                sta2.setBackground(getResources().getDrawable(R.drawable.starr));
                sta3.setBackground(getResources().getDrawable(R.drawable.starrgris));
                sta4.setBackground(getResources().getDrawable(R.drawable.starrgris));
                sta5.setBackground(getResources().getDrawable(R.drawable.starrgris));
                calificacion = "2";
            }
        });
        sta3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sta1.setBackground(getResources().getDrawable(R.drawable.starr));
                sta2.setBackground(getResources().getDrawable(R.drawable.starr));
                sta3.setBackground(getResources().getDrawable(R.drawable.starr));
                sta4.setBackground(getResources().getDrawable(R.drawable.starrgris));
                sta5.setBackground(getResources().getDrawable(R.drawable.starrgris));
                calificacion = "3";
            }
        });

        sta4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sta1.setBackground(getResources().getDrawable(R.drawable.starr));
                sta2.setBackground(getResources().getDrawable(R.drawable.starr));
                sta3.setBackground(getResources().getDrawable(R.drawable.starr));
                sta4.setBackground(getResources().getDrawable(R.drawable.starr));
                sta5.setBackground(getResources().getDrawable(R.drawable.starrgris));
                calificacion = "4";
            }
        });

        sta5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sta1.setBackground(getResources().getDrawable(R.drawable.starr));
                sta2.setBackground(getResources().getDrawable(R.drawable.starr));
                sta3.setBackground(getResources().getDrawable(R.drawable.starr));
                sta4.setBackground(getResources().getDrawable(R.drawable.starr));
                sta5.setBackground(getResources().getDrawable(R.drawable.starr));
                calificacion = "5";
            }
        });


        // Created enabled and registered against this activity's lifecycle, so back presses reach
        // handleOnBackPressed. It hides the order list when the list is showing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (listadeservicios.getVisibility()==View.VISIBLE) {
                    listadeservicios.setVisibility(View.GONE);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // A duration of Long.MAX_VALUE with a 5000 ms interval makes onTick fire every five
        // seconds for as long as the timer runs. onFinish is left empty.
        timer_Servicios = new CountDownTimer(Long.MAX_VALUE, 5000) {
            public void onTick(long millisUntilFinished) {
                System.out.println("timer: ------------------------ : getAllServices");
                getPedidosActivos();
                IsStarTimer = 1;
            }

            public void onFinish() {
            }
        }.start();

    }

    /**
     * Builds the same three form fields as the list button. The UnsupportedEncodingException only
     * exists because conexion declares it.
     */
    private void getPedidosActivos() {
        try {
            Map<String, String> params = new Hashtable<String, String>();
            params.put("rest", "getPedidosXConductorActivos");
            params.put("RALTEDEX_EMPRESA_NIT_APP", Constantes.EMPRESA_NIT);
            params.put("idConductor", user.getUsuario());

            System.out.println("PARAMETROS DE POST ACCION_GET_PEDIDOS_X_USUARIOS ::: " + params);

            conexion("getPedidosXConductorActivos", params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for directions from the origin to the destination and, on a reply, draws the first
     * route's overview polyline on mMap.
     */
    private void drawRoute() {

        googleApiProvider.getDirections(mOriginLatLng, mDestinoLatLng).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                try {
                    // Any parse problem ends in the catch below and is only logged. That covers a
                    // missing body, a missing key, or an empty routes array where getJSONObject(0)
                    // throws, and no line is drawn in those cases.
                    JSONObject enerJson = new JSONObject(response.body());
                    JSONArray jsonRoutes = enerJson.getJSONArray("routes");
                    JSONObject route = jsonRoutes.getJSONObject(0);
                    JSONObject polilines = route.getJSONObject("overview_polyline");
                    String point = polilines.getString("points");
                    // Decodes the encoded overview polyline string into the LatLng points the
                    // polyline is built from.
                    mPolylineList = DecodePoints.decodePoly(point);
                    mPolylineOptions = new PolylineOptions();
                    mPolylineOptions.color(Color.DKGRAY);
                    mPolylineOptions.width(11f);
                    mPolylineOptions.startCap(new SquareCap());
                    mPolylineOptions.jointType(JointType.ROUND);
                    mPolylineOptions.addAll(mPolylineList);
                    mMap.addPolyline(mPolylineOptions);

                    // Reads the first leg's distance text. The value is not shown in any view.
                    JSONArray legs = route.getJSONArray("legs");
                    JSONObject leg = legs.getJSONObject(0);
                    JSONObject distance = leg.getJSONObject("distance");
                    String distanceText = distance.getString("text");


                } catch (Exception e) {
                    Log.d("Error", "Error encontrado " + e.getMessage());
                }
            }

            // A network failure leaves the map without a route.
            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // intentPedido always puts "url_icono", so screens opened from an order card always take
        // this branch, even when the value is empty. The origin marker is added only when Glide
        // delivers the 70×70 bitmap, so a failed load leaves no origin marker.
        if (getIntent().hasExtra("url_icono")) {
            url_icono = getIntent().getStringExtra("url_icono");

            String uri = "https://store.example/wms/admin/img/publicidad/" + url_icono;
            Glide.with(this.getApplicationContext()).asBitmap().load(uri).into(new SimpleTarget<Bitmap>(70, 70) {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    // Marcador de origen con el icono de la sucursal
                    mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(resource)).title("[" + nombreSucursal + "]").position(mOriginLatLng));
                }
            });
        } else {
            // Without an icon URL, the origin gets the tinted location vector instead.
            mMap.addMarker(new MarkerOptions().position(mOriginLatLng).title("Origen").icon(vectorToBitmap(R.drawable.add_location, Color.parseColor("#54EF53"))));
        }
        mMap.addMarker(new MarkerOptions().position(mDestinoLatLng).title("Destino").icon(vectorToBitmap(R.drawable.aware, Color.parseColor("#54EF53"))));
        // Starts centered on the origin at zoom 14. Location fixes re-center the camera later
        // through animarCamara.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(mOriginLatLng)
                .zoom(14f)
                .build()));
        // Both calls come after mMap is assigned, because the route drawing and the camera moves
        // made by the location listener need the map.
        drawRoute();
        locationStart();


    }

    /**
     * Draws the vector resource at its intrinsic size into an ARGB_8888 bitmap, tints it with the
     * given color, and wraps it as a marker icon. The drawable needs positive intrinsic width and
     * height, or Bitmap.createBitmap throws.
     */
    private BitmapDescriptor vectorToBitmap(int id, int color) {
        Drawable vectorDrawable = ResourcesCompat.getDrawable(getResources(), id, null);
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        DrawableCompat.setTint(vectorDrawable, color);
        vectorDrawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);

    }

    /**
     * Registers a new Localizacion with both the network and GPS providers, using a minimum time
     * and distance of 0 so that every fix is delivered. If neither location permission is held, it
     * asks for fine location with request code 1000 instead, and onRequestPermissionsResult calls
     * this method again once permission is granted.
     */
    private void locationStart() {
        LocationManager mlocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Local = new MainInService.Localizacion();
        Local.setMainActivity(context);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
        } else {
            // These calls are made on the main thread, so the listener callbacks arrive on the
            // main looper and can move the map camera directly.
            mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Local);
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Local);
            Toast.makeText(this, "Localización agregada", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * As an inner class, this listener writes coordenadasCondutor and calls animarCamara on the
     * enclosing activity directly.
     */
    public class Localizacion implements LocationListener {
        /**
         * setMainActivity casts its argument, so any Context that is not a MainInService throws
         * ClassCastException.
         */
        MainInService mainActivity;

        public MainInService getMainActivity() {
            return mainActivity;
        }

        public void setMainActivity(Context mainActivity) {
            this.mainActivity = (MainInService) mainActivity;
        }

        @Override
        public void onLocationChanged(Location loc) {

            // Este metodo se ejecuta cada vez que el GPS recibe nuevas coordenadas
            // debido a la deteccion de un cambio de ubicacion

            coordenadasCondutor = loc.getLatitude() + "," + loc.getLongitude();

            // Each fix moves the camera to the device's position.
            LatLng ubicacion = new LatLng(loc.getLatitude(), loc.getLongitude());
            animarCamara(ubicacion);


        }

        @Override
        public void onProviderDisabled(String provider) {
            // Este metodo se ejecuta cuando el GPS es desactivado
            Toast.makeText(getApplicationContext(), "GPS Desactivado", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Este metodo se ejecuta cuando el GPS es activado
            Toast.makeText(getApplicationContext(), "GPS Activado", Toast.LENGTH_LONG).show();
        }

        /**
         * Only logs the provider status. Nothing else changes.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Log.d("debug", "LocationProvider.AVAILABLE");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts only to the request code that locationStart uses. If the first result is denied
        // or the result array is empty, location tracking stays off.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationStart();

            }
        }
    }

    private void animarCamara(LatLng ubicacion) {

        // Centra la cámara en la ubicación recibida, con zoom, orientación e inclinación fijas
        CameraPosition camPos = new CameraPosition.Builder()
                .target(ubicacion)
                .zoom(16)
                .bearing(310)
                .tilt(90)
                .build();

        // Each new fix starts a new camera animation toward it, with zoom 16, bearing 310 and tilt
        // 90.
        CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);

        mMap.animateCamera(camUpd);
    }


    /**
     * Posts queryParameters as a form to the orders endpoint through the shared Volley queue and
     * returns null at once. The result arrives later, on the main thread, where accion chooses
     * what is done with the reply. "getPedidosXConductorActivos" rebuilds the cards, and
     * "cancelarPedido" does nothing.
     */
    public String conexion(String accion, Map<String, String> queryParameters) throws UnsupportedEncodingException {
        RequestQueue queue = HTTPConexionHelper.colaDePeticiones(this.getApplicationContext());

        String URL = "https://store.example/wms/rest/pedidos.rest.php";
        System.out.println("push --------- : " + URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("respuestaVolley: ACCION_GET_PEDIDOS_X_SUCURSAL ::: " + response);


                switch (accion) {
                    case "getPedidosXConductorActivos":
                        inflarPedidos(response);
                        break;

                    case "cancelarPedido":
                        break;

                }


            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("ESTE ES EL ERROR :::  " + error);
                // networkResponse is null when no HTTP reply arrived, such as on a timeout or no
                // connection. Only then is the server's error body skipped.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        System.out.println("ESTE ES EL ERROR 2 ::: " + body);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Every error, with or without a body, ends in this short toast.
                Toast.makeText(getApplicationContext(), "No se pudo realizar la solicitud", Toast.LENGTH_SHORT).show();

            }
        }) {
            // StringRequest encodes the map from getParams as a form body, which matches the form
            // Content-Type sent here.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Accept", "application/json");
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // The caller's map becomes the request body, so every value in it must be
                // non-null.
                return queryParameters;
            }
        };

        queue.add(stringRequest);
        return null;
    }


    /**
     * Parses the reply as a JSON array and rebuilds the card list from it. A row whose ordernumber
     * equals the one before it is skipped, so repeats collapse only when they are adjacent: orders
     * A, A, B, A give three cards. With an empty array, the list is cleared and the count label
     * keeps its earlier value.
     */
    public void inflarPedidos(String response) {
        try {
            JSONArray respuestaJSON = new JSONArray(response);

            // Clears the previous poll's cards so the list is rebuilt rather than appended to.
            layout_inflate_pedidos.removeAllViewsInLayout();
            System.out.println("ESTOS SON LOS RESULTADOS DE array cliente DE SALA CHATS -- ::: " + respuestaJSON);
            String ordernumberAnt = "";
            Integer cant_service = 0;

            for (int i = 0; i < respuestaJSON.length(); i++) {


                // Each element is parsed into its own JSONObject, so the click listener of each
                // card captures that card's row.
                JSONObject obj = new JSONObject(respuestaJSON.get(i).toString());

                if (!obj.get("ordernumber").toString().equals(ordernumberAnt)) {
                    ordernumberAnt = obj.get("ordernumber").toString();
                    final View view = mInflater.inflate(R.layout.item_pedido_conductor_selector, layout_inflate_pedidos, false);
                    LinearLayout contenedorSalaPedidos = view.findViewById(R.id.contenedorSalaPedidos);
                    TextView numeroOrden = view.findViewById(R.id.numeroOrden);
                    TextView textoTrabajoActivo = view.findViewById(R.id.textoNombrechat);
                    TextView nombreTrabajo = view.findViewById(R.id.nombreTrabajo);
                    TextView numsinleer = view.findViewById(R.id.numsinleer);
                    TextView textTitleCAntidadProducto = view.findViewById(R.id.textTitleCAntidadProducto);

                    LinearLayout sinleeramarillo = view.findViewById(R.id.sinleeramarillo);
                    ImageView roketPerdido = view.findViewById(R.id.roketPerdido);
                    TextView origentext = view.findViewById(R.id.origentext);
                    TextView destinotext = view.findViewById(R.id.destinotext);
                    TextView textofecha = view.findViewById(R.id.textofecha);

                    numeroOrden.setText("N° Orden: [" + obj.get("ordernumber") + "]");
                    textoTrabajoActivo.setText("" + obj.get("nombrecliente"));
                    numsinleer.setText("$" + obj.get("valorRodamiento"));
                    // valorRodamiento must be an integer string. Integer.parseInt throws
                    // NumberFormatException on something like "1500.50", and the catch below
                    // handles only JSONException.
                    Total_services = Total_services + Integer.parseInt(obj.get("valorRodamiento").toString());
                    textofecha.setText("" + obj.get("fecha"));

                    origentext.setText("" + obj.get("origen"));
                    destinotext.setText("" + obj.get("destino"));


                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setCornerRadius(55);
                    gradientDrawable.setColor(APP_COLOR_HEADER);
                    sinleeramarillo.setBackground(gradientDrawable);

                    textTitleCAntidadProducto.setTextColor(APP_COLOR_HEADER);

                    // 1- PEDIDO AUN NO PROCESADO  0 SIN CONDUCTOR
                    // 2- PEDIDO PROCESADO ASINGADO AL CONDUCTOD
                    // 3- PEDIDO ENTREGADO
                    // 4- PEDIDO CANCELADO
                    if (obj.get("estado").equals("1") && obj.get("idConductor").equals("0")) {
                        nombreTrabajo.setText("Estado pedido: [Pendiente]");
                        nombreTrabajo.setTextColor(APP_COLOR_HEADER);
                        roketPerdido.setColorFilter(APP_COLOR_HEADER, PorterDuff.Mode.SRC_IN);
                    } else if (obj.get("estado").equals("2") && !obj.get("idConductor").equals("0")) {
                        nombreTrabajo.setText("Estado pedido: [Asignado]");
                        nombreTrabajo.setTextColor(getColor(R.color.orangebase));
                        roketPerdido.setColorFilter(getColor(R.color.orangebase), PorterDuff.Mode.SRC_IN);
                    } else if (obj.get("estado").equals("3")) {
                        nombreTrabajo.setText("Estado pedido: [Entregado]");
                        nombreTrabajo.setTextColor(getColor(R.color.greenDarkbase));
                        roketPerdido.setColorFilter(getColor(R.color.greenDarkbase), PorterDuff.Mode.SRC_IN);
                    } else if (obj.get("estado").equals("4")) {
                        nombreTrabajo.setText("Estado pedido: [Cancelado]");
                        nombreTrabajo.setTextColor(getColor(R.color.redbase));
                        roketPerdido.setColorFilter(getColor(R.color.redbase), PorterDuff.Mode.SRC_IN);
                    }


                    // Opens this same activity for the tapped row. A JSONException from a missing
                    // key is rethrown unchecked.
                    contenedorSalaPedidos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                intentAceptSERVICE = intentPedido(getApplicationContext(), obj, user);
                                startActivity(intentAceptSERVICE);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }


                        }
                    });

                    // The label shows the number of cards built so far, so after the loop it holds
                    // the number of distinct consecutive orders.
                    cant_service++;
                    nserviciosAvtivos.setText("" + cant_service);
                    layout_inflate_pedidos.addView(view);

                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not in the foreground.
        if (timer_Servicios != null) {
            timer_Servicios.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CountDownTimer.start restarts the countdown, so polling resumes at the five-second
        // interval.
        if (IsStarTimer == 1) {
            timer_Servicios.start();

        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so no tick calls getPedidosActivos after the activity is gone.
        super.onDestroy();
        if (timer_Servicios != null) {
            timer_Servicios.cancel();
        }
        // The location updates that locationStart registered stop with the screen.
        if (Local != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(Local);
        }

    }


    /**
     * The Intent that opens this screen for one order row of the orders endpoints: the active-orders
     * cards here and the continue button of the history use it.
     */
    static Intent intentPedido(Context context, JSONObject obj, UserDTO user) throws JSONException {
        // Location strings must be split by a comma followed by a space.
        // For example, "4.61, -74.08" gives ["4.61", "-74.08"], and
        // without the space index 1 does not exist. Every key read here
        // must be present in the row, because JSONObject.get throws
        // otherwise.
        String origin_latlng[] = obj.get("location_origin").toString().split(", ");
        // The destination string follows the same ", " format as the origin.
        String destin_latlng[] = obj.get("location_destin").toString().split(", ");

        // The Intent targets MainInService itself, and onCreate reads these extra keys.
        Intent intentAceptSERVICE = new Intent(context, MainInService.class);
        intentAceptSERVICE.putExtra("origin_mOriginLat", "" + origin_latlng[0]);
        intentAceptSERVICE.putExtra("origin_mOriginLng", "" + origin_latlng[1]);
        intentAceptSERVICE.putExtra("destination_mDestinoLat", "" + destin_latlng[0]);
        intentAceptSERVICE.putExtra("destination_mDestinoLng", "" + destin_latlng[1]);
        intentAceptSERVICE.putExtra("origin_mdirecction", "" + obj.get("origen"));
        intentAceptSERVICE.putExtra("destination_mdirecction", "" + obj.get("destino"));
        intentAceptSERVICE.putExtra("ordernumber", "" + obj.get("ordernumber"));
        intentAceptSERVICE.putExtra("descripcion", "" + obj.get("descripcion"));
        intentAceptSERVICE.putExtra("idCliente", "" + obj.get("idCliente"));
        intentAceptSERVICE.putExtra("nombrecliente", "" + obj.get("nombrecliente"));
        intentAceptSERVICE.putExtra("telefono", "" + obj.get("telefono"));
        // The origin text doubles as the branch name. Only an empty origen falls back to the
        // nombreSucursal field: origen "" gives nombreSucursal, and any other origen is used as it
        // is.
        if (obj.get("origen").toString().equals("")) {
            intentAceptSERVICE.putExtra("nombreSucursal", "" + obj.get("nombreSucursal").toString());
        } else {
            intentAceptSERVICE.putExtra("nombreSucursal", "" + obj.get("origen").toString());
        }
        // This key is always put, which is why onMapReady always loads an icon for screens opened
        // this way.
        intentAceptSERVICE.putExtra("url_icono", "" + obj.get("url_icono").toString());
        intentAceptSERVICE.putExtra("ValorTotalPedido", "" + obj.get("ValorTotalPedido"));

        // The user goes along as a Parcelable under "user_key", which onCreate needs for its role
        // check and for the polling requests.
        intentAceptSERVICE.putExtra("user_key", user);
        return intentAceptSERVICE;
    }
}
