package trip;

/**
 * The Class BusStop is a stop of a bus line.
 */
public class BusStop {

	/** Line-and-stop id: the line's id * 1000 + idBusStop. */
	public int id;
	public int idNode;
	/** The stop number, from the role stop_N of the line's relation. */
	public int idBusStop;
}
