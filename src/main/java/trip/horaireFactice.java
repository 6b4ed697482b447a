package trip;

import java.util.Calendar;
import java.util.Hashtable;

public class horaireFactice {
	private static Hashtable<Integer, Calendar> busStops;

	// Fake schedule: the next stop always departs 10 seconds later, whatever the stop.
	public static Calendar donnerHeureDepartStationSuivante(Calendar estimatedDepartureTime, int busStopId) {
		// Mutates the caller's Calendar in place; the returned object is that same instance.
		estimatedDepartureTime.add(Calendar.SECOND, 10);
		return estimatedDepartureTime;
	}
}
