package dorlaren.android.ontime.neride.shared;

/**
 * A route of a client with its stops in order. A stop served in more than one direction has one
 * entry in glns per direction.
 */
public class SimpleRoute {

	private Integer routeId;
	private String routeName;
	private Gln[] glns;

	public Integer getRouteId() {
		return routeId;
	}

	public void setRouteId(Integer routeId) {
		this.routeId = routeId;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public Gln[] getGlns() {
		return glns;
	}

	public void setGlns(Gln[] glns) {
		this.glns = glns;
	}

	/**
	 * A stop of the route in one direction, with where it is.
	 */
	public static class Gln {

		private Long stopId;
		private String stopName;
		private String direction;
		private double latitude;
		private double longitude;

		public Long getStopId() {
			return stopId;
		}

		public void setStopId(Long stopId) {
			this.stopId = stopId;
		}

		public String getStopName() {
			return stopName;
		}

		public void setStopName(String stopName) {
			this.stopName = stopName;
		}

		public String getDirection() {
			return direction;
		}

		public void setDirection(String direction) {
			this.direction = direction;
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}
	}
}
