/*
 * Lets a driver close a delivery order. onCreate reads the user and order extras, paints the
 * screen from colours in the "configApp" preferences and wires the finish button. A user whose
 * getTipo() is "0" goes straight back to MainMenuConductor. A user whose getIdioma() is
 * "CONDUCTOR-DOMICILIARIO" first picks a photo from the gallery or takes one with the camera.
 * onActivityResult loads and scales that photo, encodes it with loadphoto and passes it with the
 * order fields to conexion, whose reply either confirms and returns to the menu or hides the
 * progress panel. imageUri links the camera launch to onActivityResult and survives recreation
 * through onSaveInstanceState.
 */
package com.raltedex.arctrasnporte;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.raltedex.Utilidades.Constantes;
import com.raltedex.Utilidades.HTTPConexionHelper;
import com.raltedex.Utilidades.UserDTO;
import com.raltedex.Utilidades.loadphoto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MainFinService extends AppCompatActivity {

    TextView botonFinalizarServicio = null;
    /**
     * Read from the "user_key" extra in onCreate. Its getTipo and getIdioma values choose the
     * finish flow, and getUsuario is posted as idConductor. The same object is put back into every
     * intent that opens MainMenuConductor.
     */
    public UserDTO user = null;

    /**
     * These three order fields are filled from intent extras only when "ordernumber" is present;
     * otherwise they stay empty strings and are posted that way.
     */
    String ordernumber = "";
    String coordenadasCondutor = "";
    String ValorTotalPedido = "";

    Context context = this;


    LinearLayout finServiceLayou = null;
    LinearLayout panelQRNequi = null;
    LinearLayout panelQRDaviplata = null;
    TextView  numeroOrden = null;
    TextView valorservicio = null;

    TextView textTitleFinserrvicie = null;

    /**
     * Parsed once in onCreate and reused for the header background, the title text and the button
     * shape.
     */
    int APP_COLOR_HEADER = 0;
    SharedPreferences configApp = null;

    /**
     * Holds a decoded photo only while onActivityResult runs; it is cleared before each load and
     * again after the upload is queued.
     */
    Bitmap bitmap = null;
    /**
     * Set by the camera button to the MediaStore row the camera writes into, then read back in the
     * camera branch of onActivityResult.
     */
    private Uri imageUri = null;

    /**
     * Shown once an upload is queued and hidden again only by conexion's error listener; on
     * success the activity finishes instead.
     */
    LinearLayout progressBar = null;

    private static final int REQUEST_IMAGE_CAPTURE = 101;

    /**
     * Request code for the camera flow; the gallery pick uses 1.
     */
    protected static final int CAMERA_REQUEST = 0;

    /**
     * Used to scale bitmaps with RenderImagen and to produce the string sent as imgfactura.
     */
    loadphoto utilidades;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fin_service);

        utilidades = new loadphoto(context);
        // The camera's MediaStore row outlives this activity when the system recreates it.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        finServiceLayou = findViewById(R.id.finServiceLayou);
        botonFinalizarServicio = findViewById(R.id.botonFinalizarServicio);
        panelQRNequi = findViewById(R.id.panelQRNequi);
        panelQRDaviplata = findViewById(R.id.panelQRDaviplata);
        numeroOrden = findViewById(R.id.numeroOrden);
        valorservicio = findViewById(R.id.valorservicio);
        textTitleFinserrvicie = findViewById(R.id.textTitleFinserrvicie);

        progressBar = findViewById(R.id.progressBar);

        // Every colour key read here and in onColorSetings must already hold a string
        // Color.parseColor accepts, such as "#rrggbb", before this screen opens.
        configApp = getSharedPreferences("configApp", Context.MODE_PRIVATE);
        APP_COLOR_HEADER = Color.parseColor(configApp.getString("header-control-color",""));

        LinearLayout headerLayout = findViewById(R.id.headerLayout);
        headerLayout.setBackgroundColor(APP_COLOR_HEADER);
        headerLayout.setVisibility(View.VISIBLE);
        textTitleFinserrvicie.setTextColor(APP_COLOR_HEADER);

        // The corner radius is in raw pixels, so the rounding looks smaller on denser screens.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(15);  // Establecer el radio de esquina en píxeles
        gradientDrawable.setColor(APP_COLOR_HEADER); // Establecer el color

        // Establecer el Drawable como el fondo para TextView
        botonFinalizarServicio.setBackground(gradientDrawable);

        onColorSetings(finServiceLayou);

        user =  getIntent().getParcelableExtra("user_key");
        // Without an "ordernumber" extra the order labels keep their layout text.
        if (getIntent().hasExtra("ordernumber")){
            coordenadasCondutor = getIntent().getStringExtra("coordenadasCondutor");
            ordernumber = getIntent().getStringExtra("ordernumber");
            ValorTotalPedido = getIntent().getStringExtra("ValorTotalPedido");
            numeroOrden.setText("Orden N: [" + ordernumber +"]");
            valorservicio.setText("$" + ValorTotalPedido);
        }

        // Only this role sees the two QR payment panels; for every other user they keep whatever
        // visibility the layout gives them.
        if (user.getIdioma().equals("CONDUCTOR-DOMICILIARIO")){
            panelQRNequi.setVisibility(View.VISIBLE);
            panelQRDaviplata.setVisibility(View.VISIBLE);
        }


        botonFinalizarServicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A getTipo of "0" skips the photo step and opens the menu without finishing this
                // activity. For any other type without the CONDUCTOR-DOMICILIARIO role, the button
                // does nothing.
                if (user.getTipo().equals("0")){
                    Intent intent = new Intent(getApplicationContext(), MainMenuConductor.class);
                    intent.putExtra("user_key",user);
                    startActivity(intent);
                }else{

                    if (user.getIdioma().equals("CONDUCTOR-DOMICILIARIO")){

                        final AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
                        myAlertDialog.setTitle(context.getResources().getString(R.string.opcionCargarFotos));
                        myAlertDialog.setMessage(context.getResources().getString(R.string.comoSubirImagen));

                        // The gallery pick uses request code 1, so onActivityResult takes the
                        // chosen image from data.getData().
                        myAlertDialog.setPositiveButton(context.getResources().getString(R.string.galeria), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent pictureActionIntent = new Intent(
                                        Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(pictureActionIntent, 1);
                            }
                        });

                        myAlertDialog.setNegativeButton(context.getResources().getString(R.string.camara), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // A MediaStore entry is created first and passed as EXTRA_OUTPUT,
                                // so the camera app writes the full-size photo to imageUri rather
                                // than returning it in data.
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, "MyPicture");
                                values.put(MediaStore.Images.Media.DESCRIPTION, "Photo taken on " + System.currentTimeMillis());
                                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                // CAMERA_REQUEST marks the camera flow; onActivityResult treats
                                // every other code as a gallery pick.
                                startActivityForResult(intent, CAMERA_REQUEST);
                            }
                        });
                        myAlertDialog.show();

                    }

                }

            }
        });




    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        System.out.println("camara o galeria::: "+ requestCode);
        // Cancelled or failed picks are ignored, and the driver can press the button again.
        if(resultCode == RESULT_OK){
            Uri imagenSeleccionada = null;

            // CAMERA_REQUEST leaves imagenSeleccionada null, which routes into the camera branch
            // that reads imageUri.
            if (requestCode != CAMERA_REQUEST) {

                // For a gallery pick, the picked image's content Uri arrives as the intent's data.
                imagenSeleccionada = data.getData();
            }

            try {

                bitmap = null;

                if (imagenSeleccionada != null) {

                    InputStream imageStream = getContentResolver().openInputStream(imagenSeleccionada);
                    bitmap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    // The scaled bitmap, not the decoded original, is what gets encoded and sent.
                    bitmap = utilidades.RenderImagen(bitmap,1024);
                    // An empty encoding leaves nothing to send, so the order is not posted and the
                    // progress panel stays hidden.
                    if (!utilidades.getStringImagen(bitmap).equals("")){

                        try {
                            // Form fields for the server's updateServiceFin action. Hashtable
                            // rejects null values, so getUsuario, coordenadasCondutor and
                            // ordernumber must be non-null when they are put.
                            Map<String, String> params = new Hashtable<String, String>();
                            params.put("rest", "updateServiceFin");
                            params.put("RALTEDEX_EMPRESA_NIT_APP", Constantes.EMPRESA_NIT);
                            params.put("idConductor", user.getUsuario());
                            params.put("coordenadasCondutor", coordenadasCondutor);
                            params.put("ordernumber", ordernumber);
                            params.put("imgfactura", utilidades.getStringImagen(bitmap));

                            System.out.println("PARAMETROS DE POST updateServiceDomiciliariosFin ::: "+params);
                            conexion("updateServiceFin", params);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // Volley runs the request asynchronously, so the panel is shown right
                        // after queueing and the reply arrives later on the main thread.
                        progressBar.setVisibility(View.VISIBLE);
                        bitmap=null;


                    }


                }else{

                    // In the camera branch, the photo is read back from the MediaStore row created
                    // before the camera was launched.
                    bitmap = MediaStore.Images.Media
                            .getBitmap(getContentResolver(), imageUri);

                    bitmap = utilidades.RenderImagen(bitmap,1024);



                    // A copy is also written as a JPEG under DCIM/Camera on external storage,
                    // named "imagen" plus a seconds-level timestamp. Two photos taken in the same
                    // second share a name, and the later write replaces the earlier file.
                    String NameOfFolder  ="/DCIM/Camera";
                    String NameOfFile = "imagen";
                    String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + NameOfFolder;
                    String CurrentDateAndTime = getCurrentDateAndTime();
                    File dir = new File(file_path);
                    System.out.println("ESTE ES EL DIR DE LA IMAGEN  :::: "+NameOfFile + CurrentDateAndTime + ".jpg");
                    File file = new File(dir, NameOfFile + CurrentDateAndTime + ".jpg");
                    System.out.println("ESTE ES EL FILE DE LA IMAGEN  :::: "+file);

                    try {
                        FileOutputStream fOut = new FileOutputStream(file);
                        // Quality 85 applies only to this saved copy; the upload encodes the
                        // scaled bitmap separately through getStringImagen.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        fOut.close();

                        AbleToSave();

                        // The upload happens only after the copy is saved. If writing the file
                        // throws, UnableToSave shows a toast and nothing is posted.
                        try {
                            Map<String, String> params = new Hashtable<String, String>();
                            params.put("rest", "updateServiceFin");
                            params.put("RALTEDEX_EMPRESA_NIT_APP", Constantes.EMPRESA_NIT);
                            params.put("idConductor", user.getUsuario());
                            params.put("coordenadasCondutor", coordenadasCondutor);
                            params.put("ordernumber", ordernumber);
                            params.put("imgfactura", utilidades.getStringImagen(bitmap));

                            System.out.println("PARAMETROS DE POST updateServiceDomiciliariosFin ::: "+params);
                            conexion("updateServiceFin", params);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        progressBar.setVisibility(View.VISIBLE);
                        bitmap=null;


                    } catch (FileNotFoundException e) {
                        System.out.println("ESTE ES EL ERROR ::: " +e);
                        UnableToSave();
                    } catch (IOException e) {
                        System.out.println("ESTE ES EL ERROR ::: " +e);
                        UnableToSave();
                    }

                }
            } catch (FileNotFoundException e) {
                // A gallery image that cannot be opened only produces a toast. Other I/O errors
                // are rethrown unchecked and propagate out of onActivityResult.
                e.printStackTrace();
                Toast.makeText(this, "¡No se ha podido abrir la imagen!", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so the camera branch still finds imageUri after the
        // activity is recreated.
        outState.putParcelable("imageUri", imageUri);
    }

    /**
     * Builds the timestamp part of the saved photo's file name, using the device's default time
     * zone.
     */
    private String getCurrentDateAndTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd-HH-mm-\u00adss");
        return df.format(c.getTime());
    }

    private void MakeSureFileWasCreatedThenMakeAvabile(File file){
        MediaScannerConnection.scanFile(this,
                new String[] { file.toString() },null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    private void UnableToSave(){
        Toast.makeText(this, "¡No se ha podido guardar la imagen!", Toast.LENGTH_SHORT).show();
    }

    private void AbleToSave() {
        Toast.makeText(this, "Imagen guardada en la galería.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts queryParameters as form fields to the fixed endpoint. accion only selects the success
     * handling, and only "updateServiceFin" reacts. One RequestQueue serves every call, and the
     * return value is always null.
     */
    public String conexion(final String accion, final Map<String, String> queryParameters) throws UnsupportedEncodingException{

        RequestQueue queue = HTTPConexionHelper.colaDePeticiones(getApplicationContext());

        String URL = "https://backend.example/wms/rest/service.rest.php";
        System.out.println("push --------- : "+URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("respuestaVolley: ACCION_TRAER_CONDUCTORES ::: "+response);
                switch(accion) {
                    case "updateServiceFin":
                        androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
                        // The dialog's only button opens MainMenuConductor with the same user and
                        // finishes this activity, which also removes the visible progress panel.
                        alertBuilder.setTitle("Servicio Finalizado").setMessage("Se se finalizo el servicio con numero de Orden: ["+ ordernumber +"]");
                        alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(getApplicationContext(), MainMenuConductor.class);
                                intent.putExtra("user_key",user);
                                startActivity(intent);
                                finish();
                            }
                        });
                        alertBuilder.create().show();


                        break;


                    default:
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("ESTE ES EL ERROR :::  " +error);

                // A server error body is logged as UTF-8 text when the response carries one;
                // timeouts and connection failures have no networkResponse.
                if(error.networkResponse != null && error.networkResponse.data!=null) {
                    try {
                        String body = new String(error.networkResponse.data,"UTF-8");
                        System.out.println("ESTE ES EL ERROR 2 ::: " +body);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // The order stays open; the spinner goes so the driver can try again.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "No se pudo realizar la solicitud", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Accept", "application/json");
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Volley form-encodes exactly the caller's map, so any field added to the request
                // has to be put into that map before conexion is called.
                return queryParameters;
            }
        };
        // Returns right after queueing; the caller's progress panel covers the wait for the reply.
        queue.add(stringRequest);

        return null;
    }

    /**
     * Builds the screen background as two layers: a white curved shape and a four-colour diagonal
     * gradient.
     */
    public void onColorSetings(LinearLayout viewG){

        // The outline lives in a 600 by 400 reference box: down the left edge, a quadratic curve
        // to the right edge, then up and closed. The curve's midpoint lies at y = 0.25*400 +
        // 0.5*700 + 0.25*400 = 550, below the box, so once PathShape scales to the view the bulge
        // reaches past its bottom edge.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(0, 400);
        path.quadTo(300, 700, 600, 400);
        path.lineTo(600, 0);
        path.lineTo(0, 0);
        path.close();
        ShapeDrawable shapeDrawable = new ShapeDrawable(new PathShape(path,600, 400));
        shapeDrawable.getPaint().setColor(Color.parseColor("#ffffff"));

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setOrientation(GradientDrawable.Orientation.TL_BR);
        gradientDrawable.setGradientCenter(0.1f, 1f);
        // The colours from keys gradient-control-color1 to gradient-control-color4 run from the
        // top-left corner to the bottom-right corner.
        int colors[] = { Color.parseColor(configApp.getString("gradient-control-color1","")) ,Color.parseColor(configApp.getString("gradient-control-color2","")) ,Color.parseColor(configApp.getString("gradient-control-color3","")) ,Color.parseColor(configApp.getString("gradient-control-color4","")) };
        gradientDrawable.setColors(colors);

        Drawable[] layers = new Drawable[2];
        layers[0] = shapeDrawable;
        layers[1] = gradientDrawable;
        // LayerDrawable draws layers in array order, so the gradient, which fills the whole view,
        // covers the white shape wherever its colours are opaque.
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        viewG.setBackground(layerDrawable);

    }


}
