// Stand-in for the Google Maps MapView (the real one needs Play services on the device): a plain view that draws
// the map's lines and markers scaled into the camera area, on a plain background, with no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These lifecycle calls do nothing here, unlike the real view, which needs them passed on to
     * work.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE0));
        if (map.camera == null) return;
        LatLngBounds b = map.camera.bounds;
        float pad = map.camera.padding;
        double spanX = Math.max(b.northeast.longitude - b.southwest.longitude, 1e-6);
        double spanY = Math.max(b.northeast.latitude - b.southwest.latitude, 1e-6);
        // one scale for both axes, so the route keeps its shape, centred in the view
        double scale = Math.min((getWidth() - 2 * pad) / spanX, (getHeight() - 2 * pad) / spanY);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        double midX = (b.northeast.longitude + b.southwest.longitude) / 2, midY = (b.northeast.latitude + b.southwest.latitude) / 2;
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        for (PolylineOptions line : map.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth() * density);
            for (int i = 1; i < line.getPoints().size(); i++) {
                LatLng p = line.getPoints().get(i - 1), q = line.getPoints().get(i);
                canvas.drawLine(cx + (float) ((p.longitude - midX) * scale), cy - (float) ((p.latitude - midY) * scale),
                        cx + (float) ((q.longitude - midX) * scale), cy - (float) ((q.latitude - midY) * scale), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(14 * density);
        for (MarkerOptions m : map.markers) {
            float x = cx + (float) ((m.getPosition().longitude - midX) * scale);
            float y = cy - (float) ((m.getPosition().latitude - midY) * scale);
            paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
            canvas.drawCircle(x, y, 6 * density, paint);
            paint.setColor(Color.BLACK);
            // Titles are always drawn beside the dot, while the real map shows a title only in the
            // info window after a tap.
            if (m.getTitle() != null) canvas.drawText(m.getTitle(), x + 8 * density, y - 8 * density, paint);
        }
    }
}
