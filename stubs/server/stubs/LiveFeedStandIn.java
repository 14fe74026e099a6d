/*
 * Stand-in for the MMTS live-position feed and the station arrival/departure boards (not the real
 * services; the app's fixed addresses for them are pointed at http://127.0.0.1/... by the tests):
 * /MMTSLiveeng.html gives, per route code, the trains running now and the last station each has
 * reached by the clock and stubs/data/timetable.txt; /tadsc/getdata.jsp (Secunderabad),
 * getDataHyb.jsp (Hyderabad) and getDataKcg.jsp (Kacheguda) give the next trains at that station,
 * s=a arrivals, s=d departures, s=b both.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveFeedStandIn implements HttpHandler {
    static final String[] ROUTES = { "FL", "LF", "HL", "LH", "FH", "HF", "LS", "SL" };
    /** trains placed on a route by hand (train, station), replacing what the clock gives there */
    static final Map<String, String[]> placed = new LinkedHashMap<>();
    final Timetable timetable = Timetable.load();

    public LiveFeedStandIn() {
        placed.clear();
    }

    /** From now on the feed shows on route only this train, at station. */
    public static void at(String route, String train, String station) {
        placed.put(route, new String[] { train, station });
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        if (path.equals("/MMTSLiveeng.html")) {
            List<String> routes = new ArrayList<>();
            for (String route : ROUTES) {
                List<String> trains = new ArrayList<>();
                if (placed.containsKey(route)) {
                    trains.add(position(placed.get(route)[0], placed.get(route)[1]));
                } else {
                    for (Timetable.Train tr : timetable.trains) {
                        if (!tr.route.equals(route)) continue;
                        for (int day = 0; day <= 1440; day += 1440) {
                            int t = now + day, last = tr.stations.size() - 1;
                            if (t < tr.times.get(0) || t >= tr.times.get(last)) continue;
                            int i = last;
                            while (tr.times.get(i) > t) i--;
                            trains.add(position(tr.number, feedName(tr.stations.get(i))));
                        }
                    }
                }
                routes.add(Timetable.quote(route) + ":[" + String.join(",", trains) + "]");
            }
            StubServer.send(ex, 200, "text/html", "{" + String.join(",", routes) + "}");
            return;
        }
        String station = path.equals("/tadsc/getdata.jsp") ? "Secunderabad"
                : path.equals("/tadsc/getDataHyb.jsp") ? "Hyderabad" : path.equals("/tadsc/getDataKcg.jsp") ? "Kacheguda" : null;
        if (station == null) {
            StubServer.send(ex, 404, "text/plain", "no such path");
            return;
        }
        String type = StubServer.query(ex).getOrDefault("s", "b");
        List<Timetable.Train> board = new ArrayList<>();
        for (Timetable.Train tr : timetable.trains) {
            int i = tr.indexOf(station), last = tr.stations.size() - 1;
            if (i < 0 || (type.equals("a") && i == 0) || (type.equals("d") && i == last)) continue;
            board.add(tr);
        }
        // the next ten to come, by minutes from now
        board.sort((x, y) -> Integer.compare(wait(x, station, now), wait(y, station, now)));
        List<String> rows = new ArrayList<>();
        for (Timetable.Train tr : board.subList(0, Math.min(10, board.size()))) {
            int i = tr.indexOf(station);
            boolean departs = !type.equals("a") && i < tr.stations.size() - 1;
            rows.add("{\"to\":" + Timetable.quote(tr.stations.get(tr.stations.size() - 1))
                    + ",\"tn\":" + Timetable.quote("<b>" + tr.number + "</b> " + tr.stations.get(0) + " - " + tr.stations.get(tr.stations.size() - 1))
                    + ",\"sta\":" + Timetable.quote(departs ? "D" : "A")
                    + ",\"et\":" + Timetable.quote(Timetable.clock(tr.times.get(i)))
                    + ",\"pf\":" + Timetable.quote(tr.platform) + "}");
        }
        StubServer.send(ex, 200, "application/json", rows.isEmpty() ? "{}" : "{\"tadData\":[" + String.join(",", rows) + "]}");
    }

    static int wait(Timetable.Train tr, String station, int now) {
        return ((tr.times.get(tr.indexOf(station)) - now) % 1440 + 1440) % 1440;
    }

    static String position(String train, String station) {
        return "{\"Trainno\":" + Timetable.quote(train) + ",\"Station\":" + Timetable.quote(station) + "}";
    }

    /** the feed spells two stations as the app's route tables do */
    static String feedName(String station) {
        return station.equals("Lingampalli") ? "Lingampally" : station.equals("Hafeezpet") ? "Hafizpet" : station;
    }
}
