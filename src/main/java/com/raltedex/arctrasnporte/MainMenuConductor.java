/*
 * Shows a driver's home map and polls a REST endpoint every five seconds for an assigned service.
 * The endpoint is picked by the user's getIdioma value. onCreate wires the views, the FCM token
 * fetch and the polling timer. onMapReady starts GPS and network updates through the inner
 * Localizacion listener, which keeps CoordenadasUser current and makes the camera follow the
 * driver while IsSErvice is 0. conexion posts form parameters with Volley, and its response
 * listener switches on the action name: it parses the first returned service, draws the route
 * through drawRoute, and builds or launches the MainInService intent. IsSErvice, estadoUp,
 * punteroGPSCoordenadas and intentAceptSERVICE are shared between these callbacks, and the timer
 * is paused in onPause and restarted in onResume.
 */
package com.raltedex.arctrasnporte;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEventListener;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.raltedex.Utilidades.Constantes;
import com.raltedex.Utilidades.HTTPConexionHelper;
import com.raltedex.Utilidades.UserDTO;
import com.raltedex.retrofit.DecodePoints;
import com.raltedex.retrofit.GoogleApiProvider;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate hands the map to onMapReady. Every
 * map, location and Volley callback here reads and writes the same instance fields.
 */
public class MainMenuConductor extends AppCompatActivity implements OnMapReadyCallback {
    private final int requestCodePermission = 1;
    /**
     * Matched in onActivityResult to react when the notification settings screen returns.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 1;
    TextView acceptservice =null,destinodireccion=null;
    ImageView punteroGPS=null;
    public UserDTO user=null;
    /**
     * Built in conexion only after a poll returns a service, with the trip coordinates and
     * addresses as string extras; until then it holds null.
     */
    Intent intentAceptSERVICE=null;
    LinearLayout capaSinServicio=null,LayoutinfoService=null,setinggs=null;
    private LatLng GPSCoordinates;
    private GoogleMap mMap;
    private GoogleApiProvider googleApiProvider;
    private LatLng mOriginLatLng;
    private LatLng mDestinoLatLng;
    /**
     * Replaced by each Directions response in drawRoute with the decoded route points.
     */
    private List<LatLng> mPolylineList;
    private PolylineOptions mPolylineOptions;
    /**
     * Holds whatever camaraListener() last built; onMapReady registers the value present at that
     * moment.
     */
    private GoogleMap.OnCameraIdleListener mCamaraListener;
    private String mDestino;
    Context context;
    private Sensor sensor;
    private SensorManager sensorManager;
    private TriggerEventListener triggerEventListener;

    /**
     * Destination as "lat,lng" text copied straight from the service's location_destin parts, e.g.
     * "4.6,-74.1"; read by the punteroGPS tap.
     */
    String miDireccionOrigin,miDireccionDestino,punteroGPSCoordenadas=null;
    /**
     * IsSErvice is 1 while the last successful poll returned a service and 0 otherwise; it gates
     * camera-following in Localizacion. IsStarTimer turns 1 after the first timer tick and gates
     * the restart in onResume.
     */
    int IsSErvice = 0,IsStarTimer=0;
    CountDownTimer timer_Servicios = null;
    SharedPreferences configApp=null;
    int APP_COLOR_HEADER=0;
    /**
     * The state value the next tap on LayoutActividad will send: "1" means the driver goes active,
     * "0" inactive. The tap handler and the domiciliario poll both flip it.
     */
    String estadoUp="1";
    LinearLayout historial_btn=null,LayoutActividad=null;
    TextView textActiidad=null,textUsername=null;
    /**
     * Filled asynchronously by the FCM token task; polls made before it completes send an empty
     * push_token.
     */
    String token="";
    /**
     * Last fix written by Localizacion as "lat, lng"; empty until the first location update
     * arrives.
     */
    String CoordenadasUser = "";
    /**
     * Kept so onDestroy can unregister the same listener that locationStart passed to
     * LocationManager.
     */
    Localizacion Local = null;
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_conductor);
        // The UserDTO must arrive as a Parcelable extra under "user_key"; the next lines and every
        // poll dereference it.
        user = getIntent().getParcelableExtra("user_key");

        acceptservice = findViewById(R.id.acceptservice);
        destinodireccion = findViewById(R.id.destinodireccion);
        capaSinServicio = findViewById(R.id.capaSinServicio);
        LayoutinfoService = findViewById(R.id.LayoutinfoService);
        punteroGPS = findViewById(R.id.punteroGPS);
        setinggs = findViewById(R.id.setinggs);

        historial_btn = findViewById(R.id.historial_btn);
        LayoutActividad = findViewById(R.id.LayoutActividad);
        textActiidad = findViewById(R.id.textActiidad);

        textUsername = findViewById(R.id.textUsername);
        // Shows the first name in brackets, so a name X is displayed as "[X]".
        textUsername.setText("["+user.getPrimerNombre()+"]");

        // The token request runs off the UI flow; on failure it only logs, and token stays "" for
        // the polls.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("FirebaseToken", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                token = task.getResult(); // El token se almacena aquí
                Log.d("FirebaseToken", "Token obtenido");
            }
        });

        configApp = this.getSharedPreferences("configApp", Context.MODE_PRIVATE);
        // The stored value must be a string Color.parseColor accepts, such as "#RRGGBB" or a named
        // color; otherwise parseColor throws and onCreate stops here.
        APP_COLOR_HEADER = Color.parseColor(configApp.getString("header-control-color", ""));
        capaSinServicio.setBackgroundColor(APP_COLOR_HEADER);

        LinearLayout footerMenu = this.findViewById(R.id.footerMenu);
        footerMenu.setBackgroundColor(APP_COLOR_HEADER);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady, so no map or location work can run before that
        // callback.
        mapFragment.getMapAsync(this);
        googleApiProvider = new GoogleApiProvider(MainMenuConductor.this);

        acceptservice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the trip screen with the extras that the last successful getAllServices
                // response put into intentAceptSERVICE.
                startActivity(intentAceptSERVICE);
            }
        });
        LayoutActividad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Sends estadoUp as it stands before the toggle below, so the request carries
                    // the state the label is about to show.
                    Map<String, String> parametros = new HashMap<>();
                    parametros.put("rest", "updateEstadoCondutor");
                    parametros.put("RALTEDEX_EMPRESA_NIT_APP", Constantes.EMPRESA_NIT);
                    parametros.put("idConductor", user.getUsuario());
                    parametros.put("estado", estadoUp);
                    conexion("updateEstadoCondutor",parametros);
                    System.out.println("ESTOS PARAMETROS DE ENVIO::: " + parametros);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The label is switched at once, without waiting for the server reply (the
                // updateEstadoCondutor case ignores the response). Trace: estadoUp "1" is sent,
                // then the label shows Activo and estadoUp becomes "0"; the next tap sends "0",
                // shows Inactivo and sets "1".
                if(estadoUp.equals("0"))
                {
                    LayoutActividad.setBackgroundResource(R.drawable.shape_rectangle_danger);
                    textActiidad.setText("Inactivo");
                    estadoUp = "1";
                }
                else
                {
                    LayoutActividad.setBackgroundResource(R.drawable.shape_rectangle_blue);
                    textActiidad.setText("Activo");
                    estadoUp = "0";
                }

            }
        });

        historial_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same user so the history screen can query by the driver's id.
                Intent intent = new Intent(getApplicationContext(),
                        MainHitorialSeriviciosCondutores.class);
                intent.putExtra("user_key",
                        user);
                startActivity(intent);
            }
        });

        setinggs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen also receives the user under "user_key".
                Intent intent = new Intent(getApplicationContext(),
                        MainSetings.class);
                intent.putExtra("user_key",
                        user);
                startActivity(intent);
            }
        });

        punteroGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation target is punteroGPSCoordenadas, set from the destination of the
                // current service; before any service arrives the tap does nothing.
                Intent intentNavegacion = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+punteroGPSCoordenadas+"&mode=l&avoid=tf"));
                        intentNavegacion.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Restricts the intent to the Google Maps app; if that app is missing,
                // resolveActivity returns null and the tap does nothing.
                intentNavegacion.setPackage("com.google.android.apps.maps");
                // Both checks must pass: a destination must exist and an activity must handle the
                // navigation URI.
                if (punteroGPSCoordenadas != null && intentNavegacion.resolveActivity(getPackageManager()) != null) {
                    startActivity(intentNavegacion);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        });

        // Registered as enabled, so this callback consumes every back press and the activity is
        // not finished by back.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // El botón de retroceso no hace nada en esta pantalla
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // A duration of Long.MAX_VALUE ms means onFinish is not reached in practice. The first
        // tick fires right after start(), then about every 5000 ms while the timer runs.
        timer_Servicios = new CountDownTimer(Long.MAX_VALUE, 5000) {
            public void onTick(long millisUntilFinished) {
                // Consulta los servicios asignados cada 5 segundos
                System.out.println("timer: ------------------------ : getAllServices");

                // The user's getIdioma value chooses the endpoint. "CONDUCTOR-DOMICILIARIO" polls
                // getAllServicesDomiciliarios; any other value polls getAllServices.
                if(user.getIdioma().equals("CONDUCTOR-DOMICILIARIO")) { getAllServicesTRASNPORTE_DOMICILIARIO();}
                else{getAllServicesTRASNPORTE_ESPECIAL();}

                // Marks that the timer has ticked, so onResume knows a restart is allowed.
                IsStarTimer = 1;
            }
            public void onFinish() {
            }
        };
        timer_Servicios.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is handled. The toast reflects whether notifications are enabled
        // now, not the result code.
        if (requestCode == REQUEST_NOTIFICATION_PERMISSIONS) {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                Toast.makeText(this, "Permisos de notificación concedidos", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Los permisos de notificación no se concedieron", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void onPause() {
        super.onPause();
        // Cancelar el temporizador cuando la actividad se pausa
        if (timer_Servicios != null) {
            // Stops polling while the screen is not visible; onResume starts it again.
            timer_Servicios.cancel();
        }
    }
    protected void onResume() {
        super.onResume();
        // Reiniciar el temporizador cuando la actividad se muestra nuevamente
        if (IsStarTimer == 1) {
            // onResume also runs right after onCreate, before the first tick, when IsStarTimer is
            // still 0. That keeps this from calling start() on the timer onCreate just launched;
            // later resumes restart it after onPause cancelled it.
            timer_Servicios.start();
        }
    }
    protected void onDestroy() {
        super.onDestroy();

        // Cancelar el temporizador cuando la actividad se destruye
        if (timer_Servicios != null) {
            // The timer and the location listener both hold this activity, so both are released
            // here.
            timer_Servicios.cancel();
        }
        // Stop the location updates that locationStart registered.
        if (Local != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(Local);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap is null before this callback; drawRoute, animarCamara and setMyLocation all
        // dereference it.
        mMap = googleMap;
        mMap.getUiSettings().setZoomGesturesEnabled(true);// Gestos de zoom activados
        // Registers the listener held in mCamaraListener at this point; a later call to
        // camaraListener() does not re-register it on the map.
        mMap.setOnCameraIdleListener(mCamaraListener);
        // Without either location permission the method returns before enabling the location dot
        // and before locationStart, so no location updates are requested from here.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(true);

        // Starts location updates only after the map exists, because the first fix animates the
        // camera through mMap.
        locationStart();
    }
    private void drawRoute(LatLng mOriginLatLng,LatLng mDestinoLatLng) {

        // Both markers are added before the Directions request, so they remain even if that
        // request fails or its JSON cannot be parsed.
        mMap.addMarker(new MarkerOptions().position(mOriginLatLng).title("Origen").icon(vectorToBitmap( R.drawable.add_location,Color.parseColor("#54EF53"))));

        mMap.addMarker(new MarkerOptions().position(mDestinoLatLng).title("Destino").icon(vectorToBitmap( R.drawable.aware ,Color.parseColor("#54EF53"))));

        // The call is asynchronous. The polyline appears only when onResponse parses the body;
        // onFailure adds nothing.
        googleApiProvider.getDirections(mOriginLatLng, mDestinoLatLng).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    JSONArray jsonArray = jsonObject.getJSONArray("routes");
                    // Uses only the first route. An empty routes array makes getJSONObject throw,
                    // and the catch below logs it without drawing a line.
                    JSONObject route = jsonArray.getJSONObject(0);
                    JSONObject polylines = route.getJSONObject("overview_polyline");
                    String points = polylines.getString("points");

                    // overview_polyline.points is an encoded string; DecodePoints.decodePoly turns
                    // it into the LatLng list the polyline draws.
                    mPolylineList = DecodePoints.decodePoly(points);

                    // Dark gray, 11 px wide, with a square start cap and round joints between
                    // segments.
                    mPolylineOptions = new PolylineOptions();
                    mPolylineOptions.color(Color.DKGRAY);
                    mPolylineOptions.width(11f);
                    mPolylineOptions.startCap(new SquareCap());
                    mPolylineOptions.jointType(JointType.ROUND);
                    mPolylineOptions.addAll(mPolylineList);
                    mMap.addPolyline(mPolylineOptions);

                    JSONArray legs = route.getJSONArray("legs");
                    String distanceText = legs.getJSONObject(0).getJSONObject("distance").getString("text");

                } catch (Exception e) {
                    // Any parse or map error, including a null response body, ends here with only
                    // a log line; the markers added earlier stay on the map.
                    Log.d("Error","Error encontrado " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }
    private BitmapDescriptor vectorToBitmap(int id, int color) {

        // Renders a drawable resource into a bitmap so it can serve as a marker icon, since map
        // markers take a BitmapDescriptor rather than a Drawable.
        Drawable vectorDrawable = ResourcesCompat.getDrawable(
                getResources(), id, null);

        Bitmap bitmap = Bitmap.createBitmap(
                vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Bounds equal the bitmap size, which is the drawable's intrinsic width and height, so the
        // drawable fills the bitmap without scaling.
        vectorDrawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
        // The tint replaces the drawable's own colors with the given color; ARGB_8888 keeps the
        // transparent background around the shape.
        DrawableCompat.setTint(vectorDrawable, color);
        vectorDrawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private void getAllServicesTRASNPORTE_ESPECIAL()
    {
        try {//VERIFICAR SI TIENE UNA COMPRA ACTIVA
            // Parameters for the transport poll: the action name, company NIT and driver id under
            // "iduser". The response is handled in the getAllServices case of conexion.
            Map<String, String> parametros = new HashMap<>();
            parametros.put("rest", "getAllServices");
            parametros.put("RALTEDEX_EMPRESA_NIT_APP", Constantes.EMPRESA_NIT);
            parametros.put("iduser", user.getUsuario());
            conexion("getAllServices",parametros);

            System.out.println("ESTOS PARAMETROS DE ENVIO::: " + parametros);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void getAllServicesTRASNPORTE_DOMICILIARIO()
    {
        try {//VERIFICAR SI TIENE UNA COMPRA ACTIVA
            // The delivery poll identifies the driver as "idConductor" and also reports position,
            // push token and app version on every tick.
            Map<String, String> parametros = new HashMap<>();

            parametros.put("rest", "getAllServicesDomiciliarios");
            parametros.put("RALTEDEX_EMPRESA_NIT_APP", Constantes.EMPRESA_NIT);
            parametros.put("idConductor", user.getUsuario());
            // Sends the last fix from Localizacion, or "" if no update has arrived yet.
            parametros.put("coordenadas",  CoordenadasUser);
            // Empty until the FCM task in onCreate completes successfully.
            parametros.put("push_token",  token);
            parametros.put("operiativeVersionApp",  Constantes.APP_VERCION);

            conexion("getAllServicesDomiciliarios",parametros);

            System.out.println("ESTOS PARAMETROS DE ENVIO::: " + parametros);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    void setMyLocation(){
        // Turns on the location dot and tilt gestures, then centers the camera on the last known
        // fix.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(true);
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(MainMenuConductor.this);
        // getLastLocation is asynchronous, and the camera moves only inside the success listener.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                LatLng miUbicacion=new LatLng(location.getLatitude(), location.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLng(miUbicacion));
                // The instant moveCamera recenters the map first; this animation then adds zoom 14
                // and bearing 90 at the same target.
                CameraPosition cameraPosition = new CameraPosition.Builder().target((miUbicacion)).zoom(14f).bearing(90).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
    }

    public void camaraListener() {

        // Builds the listener but does not attach it. Each time the camera stops, it
        // reverse-geocodes the camera's center into mDestino.
        mCamaraListener = new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                try {
                    Geocoder geocoder = new Geocoder(MainMenuConductor.this);
                    GPSCoordinates = mMap.getCameraPosition().target;
                    // Asks for at most one address. An empty list makes get(0) throw, and the
                    // catch only logs, so mDestino keeps its previous value.
                    List<Address> addressList = geocoder.getFromLocation(GPSCoordinates.latitude, GPSCoordinates.longitude, 1);
                    String city = addressList.get(0).getLocality();
                    String country = addressList.get(0).getCountryName();
                    String address = addressList.get(0).getAddressLine(0);
                    // Address line and locality joined by a space, e.g. "Street 1 City".
                    mDestino = address + " " + city;
                    System.out.println("ESTAS SON LAS COORDENADAS ESCOGIDAS ::: " + GPSCoordinates.latitude + " --- " + GPSCoordinates.longitude);
                } catch (Exception e) {
                    Log.d("error ", "mensaje error: " + e.getMessage());
                }
            }
        };
    }

    /* Aqui empieza la Clase Localizacion */
    public class Localizacion implements LocationListener {
        /**
         * Holds a cast of whatever Context setMainActivity receives; onLocationChanged uses the
         * outer activity's fields directly instead.
         */
        MainMenuConductor mainActivity;

        public MainMenuConductor getMainActivity() {
            return mainActivity;
        }

        public void setMainActivity(Context mainActivity) {
            this.mainActivity = (MainMenuConductor) mainActivity;
        }

        /**
         * Called for every update from both providers registered in locationStart, since they use
         * a 0 ms interval and a 0 m distance.
         */
        @Override
        public void onLocationChanged(Location loc) {
            // Este método se ejecuta cada vez que el GPS recibe nuevas coordenadas
            // debido a la deteccion de un cambio de ubicacion
            // Stored as "lat, lng", e.g. "10.5, -20.25". The domiciliario poll sends whatever the
            // last fix left here.
            CoordenadasUser = ""+loc.getLatitude() + ", " + loc.getLongitude();
            LatLng ubicacion = new LatLng(loc.getLatitude(), loc.getLongitude());

            // While no service is shown, each fix recenters the camera at zoom 19 and restores the
            // no-service layout. Once a poll sets IsSErvice to 1, fixes only update
            // CoordenadasUser.
            if(IsSErvice == 0) {
                animarCamara(ubicacion, "" + loc.getLatitude(), "" + loc.getLongitude(), "19");
                capaSinServicio.setVisibility(View.VISIBLE);
                punteroGPS.setVisibility(View.VISIBLE);
                LayoutinfoService.setVisibility(View.GONE);
            }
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

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only logs the provider status; no state changes for any value.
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
    /* Fin Clase Localizacion */

    private void locationStart() {
        // Registers Localizacion for location updates. If permission is missing it asks for fine
        // location with request code 1000, and onRequestPermissionsResult calls this again once
        // permission is granted.
        LocationManager mlocManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // A new listener is created on each call and replaces the one stored in Local.
        Local = new Localizacion();
        Local.setMainActivity(context);
        // Proceeds if either fine or coarse location is granted; the request below asks only for
        // fine location.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            return;
        }
        // Network and GPS updates go to the same listener, so both kinds of fix feed
        // CoordenadasUser and the camera.
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Local);
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Local);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the code 1000 sent by locationStart is handled. A denial or an empty result array
        // leaves location updates off.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                locationStart();
                return;
            }
        }
    }

    /**
     * zoom is parsed as a float, e.g. "19" gives 19f. The map may apply a smaller tilt
     * than 90 at lower zoom levels.
     */
    private void animarCamara(LatLng ubicacion,String coordenadas_origenLAT,String coordenadas_origenLONG,String zoom)
    {
        // Animates to the target with the zoom parsed from text, bearing 310 and tilt 90. Callers
        // pass "19" to follow the driver and "13" to show a service's origin.
        CameraPosition camPos = new CameraPosition.Builder()
                .target(ubicacion)
                .zoom(Float.valueOf(zoom)) // 19 minimo para ver los edificios en 3d.//11 zoom mas lejos
                .bearing(310)  // orientacion este (east) => 0-90º, sur (south) => 90-180, oeste (west) => 180-270º y norte (north) => 270-360º.
                .tilt(90)  // rango de 0º a 90º.
                .build();
        CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);
        mMap.animateCamera(camUpd);
    }

    /**
     * Sends a form-encoded POST and returns null on every path; the real result is handled later
     * in the response listener, switched on accion. UnsupportedEncodingException is declared, so
     * each caller wraps the call in a try.
     */
    public String conexion(final String accion, final Map<String, String> queryParameters) throws UnsupportedEncodingException {
        // Gets the shared Volley queue from HTTPConexionHelper using the application context, so
        // queued requests do not hold the activity itself.
        RequestQueue queue = HTTPConexionHelper.colaDePeticiones(this.getApplicationContext());

        String URL = "https://api.example/wms/rest/service.rest.php";
        System.out.println("push --------- : " + URL);

            // Volley delivers onResponse and onErrorResponse on the main thread, which is why
            // these listeners can update views directly.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    System.out.println("respuestaVolley: DATA SERVICE ::: " + response);

                    try {

                        // accion must be one of the three names below; any other value sends the
                        // request and ignores the reply.
                        switch (accion) {

                            case "getAllServices":

                                JSONObject respuestaJSONservice = new JSONObject(response);

                                System.out.println("RESPUESTA GET ALL SERVICES::: " + respuestaJSONservice.get("success"));

                                // Compares the text form of "success", so a JSON boolean true and
                                // the string "true" both count as success.
                                if (respuestaJSONservice.get("success").toString().equals("true")) {

                                    JSONArray sitemDATA = respuestaJSONservice.getJSONArray("data");
                                    IsSErvice = 1;

                                    // Only the first element of data is used. Each location is
                                    // "lat,lng" text, e.g. "4.6,-74.1" splits into
                                    // ["4.6","-74.1"].
                                    String[] OriginViaje = sitemDATA.getJSONObject(0).get("location_origin").toString().split(",");
                                    String[] DestinationViaje = sitemDATA.getJSONObject(0).get("location_destin").toString().split(",");
                                    // Double.parseDouble trims whitespace, so "4.6, -74.1" also
                                    // parses. A value without a comma throws
                                    // ArrayIndexOutOfBoundsException, which the JSONException
                                    // catch does not cover.
                                    mOriginLatLng = new LatLng(Double.parseDouble(OriginViaje[0]),Double.parseDouble(OriginViaje[1]));
                                    mDestinoLatLng = new LatLng(Double.parseDouble(DestinationViaje[0]),Double.parseDouble(DestinationViaje[1]));

                                    miDireccionOrigin= sitemDATA.getJSONObject(0).get("origen").toString();
                                    miDireccionDestino= sitemDATA.getJSONObject(0).get("destino").toString();
                                    drawRoute(mOriginLatLng,mDestinoLatLng);
                                    animarCamara(mOriginLatLng, ""+mDestinoLatLng.latitude,""+mDestinoLatLng.longitude,"13");
                                    destinodireccion.setText(""+miDireccionDestino);
                                    // Stored for the navigation tap in the same "lat,lng" form as
                                    // the server sent it.
                                    punteroGPSCoordenadas = DestinationViaje[0]+","+DestinationViaje[1];

                                    // For transport services the driver sees the info panel and
                                    // starts the trip with the acceptservice tap.
                                    capaSinServicio.setVisibility(View.GONE);LayoutinfoService.setVisibility(View.VISIBLE);

                                    // Coordinates travel as strings via ""+double, e.g. 4.6
                                    // becomes "4.6"; MainInService receives them under these keys.
                                    intentAceptSERVICE = new Intent(getApplicationContext(),
                                            MainInService.class);

                                    intentAceptSERVICE.putExtra("origin_mOriginLat",
                                            ""+mOriginLatLng.latitude);intentAceptSERVICE.putExtra("origin_mOriginLng",
                                            ""+mOriginLatLng.longitude);intentAceptSERVICE.putExtra("destination_mDestinoLat",
                                            ""+mDestinoLatLng.latitude);intentAceptSERVICE.putExtra("destination_mDestinoLng",
                                            ""+mDestinoLatLng.longitude);
                                    intentAceptSERVICE.putExtra("origin_mdirecction",
                                            ""+miDireccionOrigin);intentAceptSERVICE.putExtra("destination_mdirecction",
                                            ""+miDireccionDestino);intentAceptSERVICE.putExtra("user_key",
                                            user);

                                }else{IsSErvice = 0;}

                                break;

                            case "getAllServicesDomiciliarios":

                                JSONObject respuestaJSONDomiservicio = new JSONObject(response);
                                // Same parsing as the transport case, but this branch does not
                                // switch layouts and opens the trip screen by itself.
                                if (respuestaJSONDomiservicio.get("success").toString().equals("true")) {


                                    JSONArray sitemDATA = respuestaJSONDomiservicio.getJSONArray("data");
                                    IsSErvice = 1;

                                    String[] OriginViaje = sitemDATA.getJSONObject(0).get("location_origin").toString().split(",");
                                    String[] DestinationViaje = sitemDATA.getJSONObject(0).get("location_destin").toString().split(",");
                                    mOriginLatLng = new LatLng(Double.parseDouble(OriginViaje[0]), Double.parseDouble(OriginViaje[1]));
                                    mDestinoLatLng = new LatLng(Double.parseDouble(DestinationViaje[0]), Double.parseDouble(DestinationViaje[1]));

                                    miDireccionOrigin = sitemDATA.getJSONObject(0).get("origen").toString();
                                    miDireccionDestino = sitemDATA.getJSONObject(0).get("destino").toString();
                                    drawRoute(mOriginLatLng, mDestinoLatLng);
                                    animarCamara(mOriginLatLng, "" + mDestinoLatLng.latitude, "" + mDestinoLatLng.longitude, "13");
                                    destinodireccion.setText("" + miDireccionDestino);
                                    punteroGPSCoordenadas = DestinationViaje[0] + "," + DestinationViaje[1];

                                    // Adds order, customer, branch, icon and total extras on top
                                    // of the transport keys; "ordernumber", "tiporamo" and
                                    // "ValorTotalPedido" are turned into text with ""+
                                    // concatenation.
                                    intentAceptSERVICE = new Intent(getApplicationContext(),
                                            MainInService.class);

                                    intentAceptSERVICE.putExtra("origin_mOriginLat",
                                            "" + mOriginLatLng.latitude);
                                    intentAceptSERVICE.putExtra("origin_mOriginLng",
                                            "" + mOriginLatLng.longitude);
                                    intentAceptSERVICE.putExtra("destination_mDestinoLat",
                                            "" + mDestinoLatLng.latitude);
                                    intentAceptSERVICE.putExtra("destination_mDestinoLng",
                                            "" + mDestinoLatLng.longitude);
                                    intentAceptSERVICE.putExtra("origin_mdirecction",
                                            "" + miDireccionOrigin);
                                    intentAceptSERVICE.putExtra("destination_mdirecction",
                                            "" + miDireccionDestino);
                                    intentAceptSERVICE.putExtra("ordernumber",
                                            "" + sitemDATA.getJSONObject(0).get("ordernumber"));
                                    intentAceptSERVICE.putExtra("descripcion",
                                            "" + sitemDATA.getJSONObject(0).get("tiporamo"));

                                    intentAceptSERVICE.putExtra("idCliente",
                                            "" + sitemDATA.getJSONObject(0).get("idCliente").toString());
                                    intentAceptSERVICE.putExtra("nombrecliente",
                                            "" + sitemDATA.getJSONObject(0).get("nombrecliente").toString());
                                    intentAceptSERVICE.putExtra("telefono",
                                            "" + sitemDATA.getJSONObject(0).get("telefono").toString());

                                    // An empty "origen" falls back to the "nombreSucursal" field;
                                    // otherwise the origin text is sent as the branch name.
                                    if(sitemDATA.getJSONObject(0).get("origen").toString().equals("")) {
                                        intentAceptSERVICE.putExtra("nombreSucursal",
                                                "" + sitemDATA.getJSONObject(0).get("nombreSucursal").toString());
                                    }else{
                                        intentAceptSERVICE.putExtra("nombreSucursal",
                                                "" + sitemDATA.getJSONObject(0).get("origen").toString());
                                    }

                                    intentAceptSERVICE.putExtra("url_icono",
                                            ""+sitemDATA.getJSONObject(0).get("url_icono").toString());

                                    intentAceptSERVICE.putExtra("ValorTotalPedido",
                                            ""+sitemDATA.getJSONObject(0).get("ValorTotalPedido"));

                                    intentAceptSERVICE.putExtra("user_key",
                                            user);

                                    // Launched on every successful poll. Since onPause cancels the
                                    // timer, polling stops while MainInService is in front and
                                    // resumes when this screen returns.
                                    startActivity(intentAceptSERVICE);

                                } else {

                                    // With no pending delivery, the server's estadoConductor
                                    // resyncs the label and estadoUp: "0" shows Inactivo and sets
                                    // estadoUp to "1", so the next tap activates the driver.
                                    IsSErvice = 0;
                                    //estadoConductor = "0" Inactivo || estadoConductor = "1" Activo
                                    if(respuestaJSONDomiservicio.get("estadoConductor").toString().equals("0"))
                                    {
                                        LayoutActividad.setBackgroundResource(R.drawable.shape_rectangle_danger);
                                        textActiidad.setText("Inactivo");
                                        estadoUp = "1";
                                    }
                                    else{
                                        LayoutActividad.setBackgroundResource(R.drawable.shape_rectangle_blue);
                                        textActiidad.setText("Activo");
                                        estadoUp = "0";
                                    }

                                }

                                break;

                            // The state change was already shown in the tap handler, so the reply
                            // needs no handling.
                            case "updateEstadoCondutor":
                                break;

                        }

                    } catch (JSONException e) {
                        // A malformed body or a missing key such as "success" or "estadoConductor"
                        // lands here and leaves all state unchanged.
                        e.printStackTrace();
                    }

                }

            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    System.out.println("ESTE ES EL ERROR :::  " + error);

                    // Prints the server's error body when one exists; timeouts and connection
                    // failures have no networkResponse.
                    if (error.networkResponse != null && error.networkResponse.data != null) {

                        try {

                            String body = new String(error.networkResponse.data, "UTF-8");
                            System.out.println("ESTE ES EL ERROR 2 ::: " + body);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // Every failed request shows this toast, and with polling that can mean one
                    // toast per 5 s tick.
                    Toast.makeText(getApplicationContext(), "No se pudo realizar la solicitud", Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    // These headers are sent with each request; the body itself comes from
                    // getParams below.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("Accept", "application/json");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    // Volley encodes this map as the POST body, so every value must be non-null.
                    return queryParameters;

                }
            };

            // 30000 ms timeout, one retry and backoff multiplier 1.0, so the retry keeps the same
            // 30 s timeout.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));//Tiempo de respuesta
            queue.add(stringRequest);

        // Callers ignore this value; the response is consumed only inside the listeners above.
        return null;
    }
}
