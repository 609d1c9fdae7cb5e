/*
 * Settings screen that paints its root layout with the preference-driven layered background and
 * turns a text view into a logout control through HTTPConexionHelper.cerrarSesion.
 */
package com.raltedex.arctrasnporte;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.raltedex.Utilidades.HTTPConexionHelper;

public class MainSetings extends AppCompatActivity {

    Context context = this;
    public HTTPConexionHelper httpConexionHelper = null;
    AppCompatTextView txtCloseSession = null;
    SharedPreferences configApp = null;
    LinearLayout setinglayout = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_setings);

        setinglayout = findViewById(R.id.setinglayout);
        // configApp has to be loaded before onColorSetings runs, because that method reads the
        // four gradient colours from it.
        configApp = getSharedPreferences("configApp", Context.MODE_PRIVATE);
        onColorSetings(setinglayout);
        txtCloseSession = findViewById(R.id.txtCloseSession);
        // Built once with this activity as its context and reused by every click.
        httpConexionHelper = new HTTPConexionHelper(context);

        txtCloseSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Everything that closing the session involves, including any navigation, is
                // handled by cerrarSesion.
                httpConexionHelper.cerrarSesion();
            }
        });

    }


    /**
     * Same drawing as MainFinService.onColorSetings: a white curved shape in a 600 by 400 box,
     * covered by a full-size four-colour diagonal gradient. A change to one screen's background
     * needs the matching change here.
     */
    public void onColorSetings(LinearLayout viewG){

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
        // Each of these four keys must hold a colour string that Color.parseColor accepts.
        int colors[] = { Color.parseColor(configApp.getString("gradient-control-color1","")) ,Color.parseColor(configApp.getString("gradient-control-color2","")) ,Color.parseColor(configApp.getString("gradient-control-color3","")) ,Color.parseColor(configApp.getString("gradient-control-color4","")) };
        gradientDrawable.setColors(colors);

        Drawable[] layers = new Drawable[2];
        layers[0] = shapeDrawable;
        layers[1] = gradientDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        viewG.setBackground(layerDrawable);

    }

}
