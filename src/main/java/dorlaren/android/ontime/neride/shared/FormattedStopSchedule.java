/*
 * Holds one direction's departures at a stop. MainActivity.showStopTimes matches direction against
 * the requested direction and copies the other three fields into the stop times dialog's
 * arguments.
 */
package dorlaren.android.ontime.neride.shared;

/**
 * The departures of one route at one stop in one direction, formatted for display.
 */
public class FormattedStopSchedule {

	/**
	 * Compared with equals against the Gln's direction, so the two strings must match exactly.
	 */
	private String direction;
	private String departureTimes;
	private String nextDepartureTime;
	/** In milliseconds. */
	private Long nextDepartureEpoch;

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getDepartureTimes() {
		return departureTimes;
	}

	public void setDepartureTimes(String departureTimes) {
		this.departureTimes = departureTimes;
	}

	public String getNextDepartureTime() {
		return nextDepartureTime;
	}

	public void setNextDepartureTime(String nextDepartureTime) {
		this.nextDepartureTime = nextDepartureTime;
	}

	public Long getNextDepartureEpoch() {
		return nextDepartureEpoch;
	}

	public void setNextDepartureEpoch(Long nextDepartureEpoch) {
		this.nextDepartureEpoch = nextDepartureEpoch;
	}
}
