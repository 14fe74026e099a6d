/*
 * Stand-in for the Google Maps web services on maps.googleapis.com (not the real service):
 * the Distance Matrix (JSON) and Directions (XML) answers are computed from the coordinates
 * asked about. The road between two points is taken as the path that first runs north/south to
 * the destination's latitude and then east/west to it; distances are along that path and
 * durations at 30 km/h.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class MapsStandIn implements HttpHandler {
    private static final double KMH = 30;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String path = ex.getRequestURI().getPath();
        if (path.equals("/maps/api/distancematrix/json")) {
            StubServer.send(ex, 200, "application/json", distanceMatrix(q));
        } else if (path.equals("/maps/api/directions/xml")) {
            StubServer.send(ex, 200, "application/xml", directions(q));
        } else {
            StubServer.send(ex, 404, "text/plain", "unknown service " + path);
        }
    }

    private static double[] point(String s) {
        try {
            String[] p = s.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Metres along the meridian, then along the destination's parallel. */
    static double[] legs(double[] a, double[] b) {
        double r = 6371000, rad = Math.PI / 180;
        return new double[]{Math.abs(b[0] - a[0]) * rad * r, Math.abs(b[1] - a[1]) * rad * r * Math.cos(b[0] * rad)};
    }

    private static String text(double metres, double seconds) {
        // Durations are always in whole minutes, as in "1 mins" or "90 mins", where the real text
        // says "1 min" and splits off hours.
        return String.format(Locale.US, "\"distance\":{\"text\":\"%.1f km\",\"value\":%d},\"duration\":{\"text\":\"%d mins\",\"value\":%d}",
                metres / 1000, Math.round(metres), Math.max(1, Math.round(seconds / 60)), Math.round(seconds));
    }

    private String distanceMatrix(Map<String, String> q) {
        if (q.get("origins") == null || q.get("destinations") == null) {
            return "{\"rows\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        StringBuilder rows = new StringBuilder();
        for (String o : q.get("origins").split("\\|")) {
            double[] from = point(o);
            StringBuilder els = new StringBuilder();
            for (String d : q.get("destinations").split("\\|")) {
                double[] to = point(d);
                if (els.length() > 0) els.append(',');
                // Only "lat,lng" pairs are understood, so an address gives NOT_FOUND here, where
                // the real service would look it up.
                if (from == null || to == null) {
                    els.append("{\"status\":\"NOT_FOUND\"}");
                } else {
                    double[] l = legs(from, to);
                    double m = l[0] + l[1];
                    els.append('{').append(text(m, m / (KMH / 3.6))).append(",\"status\":\"OK\"}");
                }
            }
            if (rows.length() > 0) rows.append(',');
            rows.append("{\"elements\":[").append(els).append("]}");
        }
        // Leaves out the origin_addresses and destination_addresses lists that the real answer
        // carries.
        return "{\"rows\":[" + rows + "],\"status\":\"OK\"}";
    }

    private String directions(Map<String, String> q) {
        double[] from = point(String.valueOf(q.get("origin"))), to = point(String.valueOf(q.get("destination")));
        if (from == null || to == null) {
            return "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>";
        }
        double[] corner = {to[0], from[1]};
        double[] l = legs(from, to);
        // The summary echoes the request's mode, and every step says DRIVING, where the real
        // service names the main road and follows the mode.
        return "<DirectionsResponse><status>OK</status><route><summary>" + q.get("mode") + "</summary><leg>"
                + step(from, corner, l[0]) + step(corner, to, l[1])
                + "</leg></route></DirectionsResponse>";
    }

    private static String step(double[] a, double[] b, double metres) {
        double[][] pts = new double[5][];
        for (int i = 0; i < pts.length; i++) {
            double t = i / (pts.length - 1.0);
            pts[i] = new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
        }
        return String.format(Locale.US, "<step><travel_mode>DRIVING</travel_mode>"
                + "<start_location><lat>%.5f</lat><lng>%.5f</lng></start_location>"
                + "<end_location><lat>%.5f</lat><lng>%.5f</lng></end_location>"
                + "<polyline><points>%s</points></polyline>"
                + "<distance><value>%d</value></distance><duration><value>%d</value></duration></step>",
                a[0], a[1], b[0], b[1], encode(pts).replace("&", "&amp;").replace("<", "&lt;"),
                Math.round(metres), Math.round(metres / (KMH / 3.6)));
    }

    /** The encoded polyline format of the service: zig-zag deltas of 1e-5 degrees, 5 bits a character. */
    private static String encode(double[][] pts) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                long z = v < 0 ? ~(v << 1) : v << 1;
                while (z >= 0x20) {
                    sb.append((char) ((0x20 | (z & 0x1f)) + 63));
                    z >>= 5;
                }
                sb.append((char) (z + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }
}
