package com.evtator;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches a route from the directions web service as XML and reads its points.
 */
public class DirectionsClient {

    /**
     * Blocking; call it off the main thread. Returns null when the request or the parse fails.
     */
    public Document fetchRouteDocument(LatLng from, LatLng to, String mode) {
        String url = "https://maps.googleapis.com/maps/api/directions/xml?origin=" + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude + "&units=metric&mode=" + mode + "&key=YOUR_API_KEY";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The points of the first route, step by step in travel order: each step's polyline, or its
     * start and end when it has none. Empty when the document holds no route.
     */
    public ArrayList<LatLng> parseRoutePoints(Document doc) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        NodeList routes = doc.getElementsByTagName("route");
        if (routes.getLength() == 0) {
            return points;
        }
        NodeList steps = ((Element) routes.item(0)).getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            NodeList polyline = step.getElementsByTagName("points");
            if (polyline.getLength() > 0) {
                points.addAll(decodePolyline(polyline.item(0).getTextContent().trim()));
            } else {
                points.add(readLocation(step, "start_location"));
                points.add(readLocation(step, "end_location"));
            }
        }
        return points;
    }

    private LatLng readLocation(Element step, String tag) {
        Element location = (Element) step.getElementsByTagName(tag).item(0);
        return new LatLng(Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent().trim()),
                Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent().trim()));
    }

    // The service's encoded polyline format: zig-zag deltas of 1e-5 degrees in 5-bit chunks.
    private ArrayList<LatLng> decodePolyline(String encoded) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
