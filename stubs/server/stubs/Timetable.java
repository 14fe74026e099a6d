/*
 * The timetable the train stand-ins answer from (not the real railway data): read from
 * stubs/data/timetable.txt; each train's stop times are worked out from its start time and the
 * minutes between stops of its route.
 */
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Timetable {
    public static class Train {
        public String number, route, weekend, platform;
        public List<String> stations = new ArrayList<>();
        /** minutes after midnight at each stop (may pass 1440 for a run past midnight) */
        public List<Integer> times = new ArrayList<>();

        public int indexOf(String station) {
            return stations.indexOf(station);
        }
    }

    public final Map<String, String> stationById = new LinkedHashMap<>();
    public final List<Train> trains = new ArrayList<>();

    public static Timetable load() {
        try {
            Timetable t = new Timetable();
            Map<String, List<String>> routeStations = new LinkedHashMap<>();
            Map<String, List<Integer>> routeMinutes = new LinkedHashMap<>();
            for (String line : Files.readAllLines(Paths.get("stubs/data/timetable.txt"))) {
                String[] f = line.trim().split(" ", 3);
                if (f[0].equals("station")) {
                    t.stationById.put(f[1], f[2]);
                } else if (f[0].equals("route")) {
                    List<String> names = new ArrayList<>();
                    List<Integer> mins = new ArrayList<>();
                    for (String stop : f[2].split("\\|")) {
                        int sp = stop.lastIndexOf(' ');
                        names.add(stop.substring(0, sp));
                        mins.add(Integer.parseInt(stop.substring(sp + 1)));
                    }
                    routeStations.put(f[1], names);
                    routeMinutes.put(f[1], mins);
                } else if (f[0].equals("reverse")) {
                    List<String> names = new ArrayList<>(routeStations.get(f[2]));
                    List<Integer> mins = new ArrayList<>(routeMinutes.get(f[2]));
                    Collections.reverse(names);
                    // the minutes to a stop going back are those of the segment it starts going forward
                    mins.remove(0);
                    Collections.reverse(mins);
                    mins.add(0, 0);
                    routeStations.put(f[1], names);
                    routeMinutes.put(f[1], mins);
                } else if (f[0].equals("train")) {
                    String[] v = line.trim().split(" ");
                    Train tr = new Train();
                    tr.number = v[1];
                    tr.route = v[2];
                    tr.weekend = v[4];
                    tr.platform = v[5];
                    int time = minutes(v[3].replace(":", ""));
                    List<Integer> mins = routeMinutes.get(tr.route);
                    for (int i = 0; i < mins.size(); i++) {
                        time += mins.get(i);
                        tr.stations.add(routeStations.get(tr.route).get(i));
                        tr.times.add(time);
                    }
                    t.trains.add(tr);
                }
            }
            return t;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Train train(String number) {
        for (Train tr : trains) if (tr.number.equals(number)) return tr;
        return null;
    }

    /** "HHmm" or "Hmm" (the hour may come unpadded) as minutes after midnight */
    public static int minutes(String hhmm) {
        int v = Integer.parseInt(hhmm);
        return v / 100 * 60 + v % 100;
    }

    public static String clock(int minutes) {
        int m = ((minutes % 1440) + 1440) % 1440;
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    public static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
