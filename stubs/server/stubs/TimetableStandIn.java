/*
 * Stand-in for the MMTS timetable service (not the real service), the base address that
 * R.string.mmtsService holds: /trainsbetween/{fromId}/{toId}/{fromTime}/{toTime},
 * /trains/{number} and /trainslist, answered from stubs/data/timetable.txt.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimetableStandIn implements HttpHandler {
    final Timetable timetable = Timetable.load();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        List<String> rows = new ArrayList<>();
        if (p[0].equals("trainsbetween") && p.length == 5) {
            String from = timetable.stationById.get(p[1]), to = timetable.stationById.get(p[2]);
            int start = Timetable.minutes(p[3]), end = Timetable.minutes(p[4]);
            List<Timetable.Train> found = new ArrayList<>();
            for (Timetable.Train tr : timetable.trains) {
                int a = tr.indexOf(from), b = tr.indexOf(to);
                if (a < 0 || b <= a) continue;
                int t = tr.times.get(a) % 1440;
                // a window whose end is before its start runs past midnight
                if (start <= end ? (t >= start && t <= end) : (t >= start || t <= end)) found.add(tr);
            }
            found.sort((x, y) -> Integer.compare(x.times.get(x.indexOf(from)) % 1440, y.times.get(y.indexOf(from)) % 1440));
            for (Timetable.Train tr : found) {
                rows.add("{\"trainname\":" + Timetable.quote(tr.number) + ",\"startstation\":" + Timetable.quote(from)
                        + ",\"stopstation\":" + Timetable.quote(to)
                        + ",\"starttime\":" + Timetable.quote(Timetable.clock(tr.times.get(tr.indexOf(from))))
                        + ",\"stoptime\":" + Timetable.quote(Timetable.clock(tr.times.get(tr.indexOf(to))))
                        + ",\"runsonweekend\":" + Timetable.quote(tr.weekend) + "}");
            }
        } else if (p[0].equals("trains") && p.length == 2) {
            Timetable.Train tr = timetable.train(p[1]);
            for (int i = 0; tr != null && i < tr.stations.size(); i++) {
                rows.add("{\"trainname\":" + Timetable.quote(tr.number) + ",\"stationname\":" + Timetable.quote(tr.stations.get(i))
                        + ",\"arrivaltime\":" + Timetable.quote(Timetable.clock(tr.times.get(i))) + "}");
            }
        } else if (p[0].equals("trainslist") && p.length == 1) {
            for (Timetable.Train tr : timetable.trains) rows.add("{\"trainid\":" + Timetable.quote(tr.number) + "}");
        } else {
            StubServer.send(ex, 404, "text/plain", "no such path");
            return;
        }
        StubServer.send(ex, 200, "application/json", "[" + String.join(",", rows) + "]");
    }
}
